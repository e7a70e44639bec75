/*
 * Tests for QuotaCalculImpHelper: bounding one supplier's quantity by its source list, and summing
 * audited purchase order quantities over a quota cycle per supplier. They also cover turning those
 * sums into percentage rates, finding quarter start dates and converting pieces to an auxiliary
 * unit. Tests build source lists and purchase orders in a fresh TestWorld and compare results with
 * eq. The cycle rules are checked twice: once up to today, and once up to a fixed date through the
 * MS methods, which take that date as an argument.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.TestWorld;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;

/** Job 28: QuotaCalculImpHelper. */
class QuotaCalculImpHelperTest {

    /**
     * Read once when the class loads; the expected first days of the cycles below are derived from
     * it.
     */
    private static final LocalDate TODAY = LocalDate.now();
    private TestWorld w;
    /**
     * Keys of the purchase org, of the material Bolt and of Bolt's master record, refreshed by
     * setUp.
     */
    private long org, bolt, boltMaster;

    @BeforeEach
    void setUp() {
        w = TestWorld.create();
        org = (Long) w.purOrg.getPkValue();
        bolt = (Long) w.bolt.getPkValue();
        boltMaster = (Long) w.bolt.getDynamicObject("masterid").getPkValue();
    }

    /**
     * Midnight of the given day in the JVM default zone, the form in which order stores biztime.
     */
    private static Date at(LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Status, enable and frozen state are parameters so the filtering test can break one condition
     * at a time; max and min are in boxes, and pack is in pieces.
     */
    private void sourceList(DynamicObject supplier, String status, String enable, String frozen, int from, int to, int max,
            int min, int pack) {
        DynamicObject sl = newObject("pm_sourcelist", "org", w.purOrg, "supplier", supplier, "status", status, "enable", enable);
        row(sl, "entryentity", "material", w.bolt, "purchaseunit", w.box, "frozenstatus", frozen, "effectdate", date(from),
                "expirydate", date(to), "maxbillqty", max, "minbillqty", min, "packingbaseqty", pack);
        save(sl);
    }

    /**
     * Keeps only the bounded base quantity, in pieces, from the returned DTO.
     */
    private BigDecimal bounded(DynamicObject supplier, String qty) {
        return QuotaCalculImpHelper.calculateQuotaQty((Long) supplier.getPkValue(), org, bolt, dec(qty), w.pcs, boltMaster)
                .getQuotaBaseQty();
    }



    @Test
    void sourceListBoundsTheQuantity() {
        sourceList(w.acme, "C", "1", "A", -10, 30, 5, 1, 10); // 60 pcs at most, 12 at least, batches of 10
        QuotaCalculateDTO dto = QuotaCalculImpHelper.calculateQuotaQty((Long) w.acme.getPkValue(), org, bolt, dec("100"),
                w.pcs, boltMaster);
        // 100 pieces exceeds the 60-piece maximum and is cut to 60; the DTO reports the limits
        // already converted to pieces.
        eq("60", dto.getQuotaBaseQty());
        eq("60", dto.getMaxbillqty());
        eq("12", dto.getMinbillqty());
        eq("10", dto.getPackagebatchqty());
        eq("30", bounded(w.acme, "25")); // between the bounds: rounded up to whole batches
        // 12 equals the minimum and is kept even though it is not a whole batch of 10, while 5 is
        // raised to the minimum of 12.
        eq("12", bounded(w.acme, "12"));
        eq("12", bounded(w.acme, "5"));
        eq("100", bounded(w.globex, "100")); // no source list
    }

    @Test
    void onlyAuditedEnabledUnfrozenListsInForceCount() {
        DynamicObject[] s = new DynamicObject[5];
        for (int i = 0; i < s.length; i++) {
            s[i] = save("bd_supplier", "number", "S" + i);
        }
        // Each list fails exactly one condition: s[0] has status "B", s[1] is disabled, s[2] is
        // frozen, s[3] has expired and s[4] is not yet effective.
        sourceList(s[0], "B", "1", "A", -10, 30, 1, 0, 0);
        sourceList(s[1], "C", "0", "A", -10, 30, 1, 0, 0);
        sourceList(s[2], "C", "1", "B", -10, 30, 1, 0, 0);
        sourceList(s[3], "C", "1", "A", -30, -1, 1, 0, 0);
        sourceList(s[4], "C", "1", "A", 10, 20, 2, 0, 0);
        // None of the lists bounds the quantity, so every supplier keeps its 100.
        for (DynamicObject supplier : s) {
            eq("100", bounded(supplier, "100"));
        }
        // on a business date within its validity the future list bounds the quantity to 2 boxes
        eq("24", QuotaCalculImpHelper.calculateMSQuotaQty((Long) s[4].getPkValue(), org, bolt, dec("100"), w.pcs, date(15),
                boltMaster).getQuotaBaseQty());
    }

    /**
     * Orders of Bolt in P01: Acme 1 on the cycle's start, 10 the day before, 100 on the end day, 1000 the day after;
     * Globex 2 on the start; and orders that never count (not audited, other org, other material).
     */
    private DynamicObject cycle(String calculatecycle, String startField, Object start, LocalDate from, LocalDate end) {
        // Resets the world so that each loop iteration starts without the orders of earlier
        // iterations, which would otherwise be summed again.
        setUp();
        order(w.acme, "C", w.purOrg, w.bolt, from, 1);
        order(w.acme, "C", w.purOrg, w.bolt, from.minusDays(1), 10);
        order(w.acme, "C", w.purOrg, w.bolt, end, 100);
        order(w.acme, "C", w.purOrg, w.bolt, end.plusDays(1), 1000);
        order(w.globex, "C", w.purOrg, w.bolt, from, 2);
        // The large quantities 10000, 20000 and 40000 would show in any sum that counted the
        // unaudited order, the other org or the other material.
        order(w.acme, "B", w.purOrg, w.bolt, end, 10000);
        order(w.acme, "C", w.settleOrg, w.bolt, end, 20000);
        order(w.acme, "C", w.purOrg, w.nut, end, 40000);
        // Only calculatecycle and, when startField is given, its start value are set on the quota,
        // which is not saved.
        DynamicObject quota = newObject("pm_quota", "number", "Q", "calculatecycle", calculatecycle);
        if (startField != null) {
            quota.set(startField, start);
        }
        return quota;
    }

    /**
     * Each order has one entry line, and its biztime is midnight of day.
     */
    private void order(DynamicObject supplier, String status, DynamicObject org, DynamicObject material, LocalDate day, int qty) {
        DynamicObject o = newObject("pm_purorderbill", "billstatus", status, "org", org, "supplier", supplier, "biztime", at(day));
        row(o, "billentry", "material", material, "baseqty", qty);
        save(o);
    }

    @Test
    void historyQuantityAndRateForEachCycleUpToToday() {
        // The last 28th on or before today: this month's if today is the 28th or later, otherwise
        // last month's. For example, on 10 March the cycle starts on 28 February.
        LocalDate monthly28 = TODAY.getDayOfMonth() >= 28 ? TODAY.withDayOfMonth(28) : TODAY.minusMonths(1).withDayOfMonth(28);
        String todayWeekday = String.valueOf(TODAY.getDayOfWeek().getValue());
        // Weekdays are ISO values from 1 for Monday to 7 for Sunday. A week that starts on
        // tomorrow's weekday began six days ago: on a Wednesday, the Thursday before.
        String tomorrowWeekday = String.valueOf(TODAY.plusDays(1).getDayOfWeek().getValue());
        // For "D" the quarter starts in month (m - 1) / 3 * 3 + 1; May gives 4 / 3 * 3 + 1 = 4, so
        // 1 April. "E" starts on 1 January, and "F" starts on the stored date.
        Object[][] cycles = { // cycle, start field, start value, first day counted
                {"B", "startweekday", todayWeekday, TODAY}, {"B", "startweekday", tomorrowWeekday, TODAY.minusDays(6)},
                {"C", "startmonthday", "1", TODAY.withDayOfMonth(1)}, {"C", "startmonthday", "28", monthly28},
                {"D", null, null, LocalDate.of(TODAY.getYear(), (TODAY.getMonthValue() - 1) / 3 * 3 + 1, 1)},
                {"E", null, null, LocalDate.of(TODAY.getYear(), 1, 1)},
                {"F", "startotherday", at(TODAY.minusDays(5)), TODAY.minusDays(5)}};
        for (Object[] c : cycles) {
            LocalDate from = (LocalDate) c[3];
            // The cycle ends today, so Acme's 100 placed today counts, while its 1000 tomorrow and
            // its 10 on the day before from do not.
            DynamicObject quota = cycle((String) c[0], (String) c[1], c[2], from, TODAY);
            String msg = c[0] + " " + c[2] + " from " + from;
            Map<Long, BigDecimal> got = QuotaCalculImpHelper.calculateHistoryPurchaseBillQty(org, w.bolt, quota, w.pcs);
            // Exactly Acme and Globex: the excluded orders must not add keys to the map.
            assertEquals(2, got.size(), msg + got);
            eq("101", got.get(w.acme.getPkValue()), msg); // 1 + 100
            eq("2", got.get(w.globex.getPkValue()), msg);
            // Acme 101 of 103 -> 98.06 %, Globex 2 of 103 -> 1.94 %
            eq("98.06", QuotaCalculImpHelper.calculateHistoryQuotaRate(org, w.bolt, quota, w.acme, w.pcs, dec("103")), msg);
            eq("1.94", QuotaCalculImpHelper.calculateHistoryQuotaRate(org, w.bolt, quota, w.globex, w.pcs, dec("103")), msg);
        }
        // "A": only the start day itself
        DynamicObject quota = cycle("A", "startday", at(TODAY.minusDays(3)), TODAY.minusDays(3), TODAY);
        Map<Long, BigDecimal> got = QuotaCalculImpHelper.calculateHistoryPurchaseBillQty(org, w.bolt, quota, w.pcs);
        assertEquals(2, got.size(), "" + got);
        eq("1", got.get(w.acme.getPkValue()));
        eq("2", got.get(w.globex.getPkValue()));
        eq("33.33", QuotaCalculImpHelper.calculateHistoryQuotaRate(org, w.bolt, quota, w.acme, w.pcs, dec("3"))); // 1/3 -> 33.33 %
    }

    @Test
    void historyQuantityAndRateForEachCycleUpToAGivenDate() {
        // Fixed dates make the weekday and month-day cases independent of the day the test runs.
        LocalDate wed = LocalDate.of(2024, 5, 22); // a Wednesday
        Object[][] cycles = { // cycle, start field, start value, date, first day counted
                {"A", "startday", at(LocalDate.of(2024, 5, 20)), wed, LocalDate.of(2024, 5, 20)},
                {"B", "startweekday", "5", wed, LocalDate.of(2024, 5, 17)}, // the Friday before
                {"B", "startweekday", "1", wed, LocalDate.of(2024, 5, 20)},
                {"C", "startmonthday", "20", LocalDate.of(2024, 3, 10), LocalDate.of(2024, 2, 20)},
                {"C", "startmonthday", "5", LocalDate.of(2024, 3, 10), LocalDate.of(2024, 3, 5)},
                {"D", null, null, wed, LocalDate.of(2024, 4, 1)},
                {"E", null, null, wed, LocalDate.of(2024, 1, 1)},
                {"F", "startotherday", at(LocalDate.of(2024, 2, 3)), wed, LocalDate.of(2024, 2, 3)}};
        for (Object[] c : cycles) {
            LocalDate day = (LocalDate) c[3];
            // The orders are placed around the expected first day c[4] and the given day, which
            // serves both as the cycle end and as the date passed to the MS calls.
            DynamicObject quota = cycle((String) c[0], (String) c[1], c[2], (LocalDate) c[4], day);
            boolean exact = "A".equals(c[0]);
            // all suppliers: 1 + 100 + 2 = 103 (A: 1 + 2 = 3); Acme's share 101/103 -> 98.06 % (A: 1/3 -> 33.33 %)
            String msg = c[0] + " " + c[2] + " on " + day;
            // Unlike calculateHistoryPurchaseBillQty, this returns one total over all suppliers
            // rather than a map.
            eq(exact ? "3" : "103", QuotaCalculImpHelper.calculateMSHistoryPurchaseBillQty(org, w.bolt, quota, w.pcs, day), msg);
            eq(exact ? "33.33" : "98.06", QuotaCalculImpHelper.calculateMSHistoryQuotaRate(org, w.bolt, quota, w.acme, w.pcs,
                    dec(exact ? "3" : "103"), day), msg);
        }
    }

    @Test
    void quarterStartDates() {
        // A leap day and quarter-end days map back to the quarter's first day, and 1 July is its
        // own start.
        assertEquals(LocalDate.of(2024, 1, 1), QuotaCalculImpHelper.getQuarterStartDate(LocalDate.of(2024, 2, 29)));
        assertEquals(LocalDate.of(2024, 4, 1), QuotaCalculImpHelper.getQuarterStartDate(LocalDate.of(2024, 6, 30)));
        assertEquals(LocalDate.of(2024, 7, 1), QuotaCalculImpHelper.getQuarterStartDate(LocalDate.of(2024, 7, 1)));
        assertEquals(LocalDate.of(2024, 10, 1), QuotaCalculImpHelper.getQuarterStartDate(LocalDate.of(2024, 12, 31)));
        // Integer division: for November, (11 - 1) / 3 = 3 and 3 * 3 + 1 = 10, so the quarter
        // starts on 1 October.
        assertEquals(LocalDate.of(TODAY.getYear(), (TODAY.getMonthValue() - 1) / 3 * 3 + 1, 1),
                QuotaCalculImpHelper.getCurrentQuarterStartDate());
    }

    @Test
    void auxiliaryQuantityConvertsThroughTheMaterial() {
        eq("2.50", QuotaCalculImpHelper.changeAuxQty(w.bolt, w.box, w.pcs, dec("30"))); // 30 pcs / 12 = 2.50 box
        // The test expects zero, not an exception, when the material or the auxiliary unit is
        // null.
        eq("0", QuotaCalculImpHelper.changeAuxQty(null, w.box, w.pcs, dec("30")));
        eq("0", QuotaCalculImpHelper.changeAuxQty(w.bolt, null, w.pcs, dec("30")));
    }
}
