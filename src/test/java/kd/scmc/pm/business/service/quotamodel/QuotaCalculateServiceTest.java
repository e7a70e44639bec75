/*
 * Runs the purchase quota calculation against an in-memory world from TestWorld. setUp saves a
 * third supplier, three more materials and scheme QS1 assigned to the bolt, plus the bolt's source
 * lists and orders, and builds an unsaved apply bill with one bolt row. Each test then changes the
 * scheme or the bill and gets a service from QuotaStrategyImpl.invokeQuotaServiceImpl. It checks
 * the per-supplier shares of apply rows (calculate, assertResults), of a micro-service request
 * (ms, assertLines) or of auxiliary quantities (assertAux). setType saves each change to the
 * scheme before the next call reads it, and every field is rebuilt before each test, so no change
 * carries over.
 */
package kd.scmc.pm.business.service.quotamodel;

import static kd.scmc.pm.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.TestWorld;
import kd.scmc.pm.business.pojo.InvokeResult;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateResultDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInDetailDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInParamterDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsOutParamterDTO;
import kd.scmc.pm.business.service.quotamodel.quotacalculateservice.QuotaCalculateService;

/**
 * Jobs 29-31: quota for purchase apply rows, the quota check and the quota micro-service.
 * Scheme QS1 on Bolt in P01: rank 1 Acme 30 %, Globex 70 %; rank 2 Initech 100 %; yearly cycle. Source lists (boxes of
 * 12 pcs): Acme at most 4 (48 pcs), Globex 2 (24), Initech 5 (60). Orders this year: Globex 30, Initech 10 pcs.
 * The apply row asks for 10 boxes (120 pcs) of which 2 (24 pcs) are linked: 8 boxes = 96 pcs remain.
 */
class QuotaCalculateServiceTest {

    /**
     * Rebuilt for every test. It supplies the orgs, the pcs and box units, suppliers acme and
     * globex, and the materials bolt and nut.
     */
    private TestWorld w;
    /**
     * Tests change qs1 and bill in place and then save them again. setUp gives washer, screw and
     * pin no quota assignment.
     */
    private DynamicObject initech, qs1, washer, screw, pin, bill;

    /** The customer extension: another scheme chosen by number, its own history (Acme 100). */
    public static class Ext implements QuotaExtPlugin {
        /**
         * Ignores all four arguments and reports 100 for the supplier numbered SUP01 only.
         * Whatever bill or scheme it is asked about, that supplier therefore holds the whole
         * history, in place of the globex and initech orders from setUp.
         */
        @Override
        public HashMap<Long, BigDecimal> calculateHistoryPurchaseBillQty(Long billId, Long orgid, DynamicObject material,
                DynamicObject quotaSchema) {
            HashMap<Long, BigDecimal> history = new HashMap<>();
            history.put((Long) loadSupplier("SUP01").getPkValue(), new BigDecimal(100));
            return history;
        }

        /**
         * Ignores the view. The filter on number QS-EXT is what the extension test expects to make
         * the calculation pick QS-EXT over QS1, and the materials entry is an empty set.
         */
        @Override
        public Map<String, Object> getOtherQueryQuotaInfo(IFormView view) {
            Map<String, Object> info = new HashMap<>();
            info.put("quotafilter", new QFilter("number", "=", "QS-EXT"));
            info.put("materials", new HashSet<Long>());
            return info;
        }

        /**
         * Takes the first supplier loaded with that number.
         */
        private static DynamicObject loadSupplier(String number) {
            return kd.bos.servicehelper.BusinessDataServiceHelper.load("bd_supplier", "number",
                    new QFilter("number", "=", number).toArray())[0];
        }
    }

    /**
     * Order matters: initech is saved before scheme refers to it, and the scheme is saved before
     * assign links it to the bolt. All source lists and orders concern the bolt under w.purOrg.
     */
    @BeforeEach
    void setUp() {
        w = TestWorld.create();
        initech = save("bd_supplier", "number", "SUP03", "bizfunction", "1,2,3");
        washer = material("M03", w.pcs, w.pcs, null);
        screw = material("M04", w.pcs, w.pcs, null);
        pin = material("M05", w.pcs, w.pcs, null);
        // After the enable flag come the validity window in days from today (10 days ago to 365
        // ahead) and then supplier, rank and rate triples: acme rank 1 at 30, globex rank 1 at 70,
        // initech rank 2 at 100.
        qs1 = scheme("QS1", "A", "C", "1", -10, 365, w.acme, 1, 30, w.globex, 1, 70, initech, 2, 100);
        assign(w.bolt, qs1);
        // Bounds are counted in boxes of the purchase unit: 4, 2 and 5 boxes are 48, 24 and 60 pcs
        // at 12 pcs a box.
        sourceList(w.acme, 4);
        sourceList(w.globex, 2);
        sourceList(initech, 5);
        // History for the dynamic type is 30 + 10 = 40 pcs, so globex holds 75 % and initech 25 %.
        order(w.globex, 30);
        order(initech, 10);
        // Left unsaved here. calculate saves it, so rows a test adds or clears are stored before
        // the query.
        bill = newObject("pm_purapplybill", "org", w.purOrg, "billstatus", "C");
        // 10 boxes of 12 make 120 base pcs. With 2 boxes (24 pcs) already joined, 96 pcs remain to
        // split, the figure every bolt expectation starts from.
        row(bill, "billentry", "material", w.bolt, "unit", w.box, "baseunit", w.pcs, "qty", 10, "baseqty", 120, "joinqty", 2,
                "joinbaseqty", 24, "reqdate", date(0));
    }

    /**
     * Builds one pm_quota with calculate cycle E and a single validity row spanning from..to days
     * around today. It adds one sub-row per triple of the varargs and returns the saved scheme; a
     * varargs length that is not a multiple of three ends in an ArrayIndexOutOfBoundsException.
     */
    private DynamicObject scheme(String number, String type, String status, String enable, int from, int to,
            Object... supplierRankRate) {
        DynamicObject q = newObject("pm_quota", "number", number, "quotatype", type, "status", status, "enable", enable,
                "calculatecycle", "E");
        DynamicObject validity = row(q, "entryentity", "effectdate", date(from), "expirydate", date(to));
        for (int i = 0; i < supplierRankRate.length; i += 3) {
            row(validity, "subentryentity", "supplier", supplierRankRate[i], "supplyrank", supplierRankRate[i + 1],
                    "quotarate", supplierRankRate[i + 2]);
        }
        return save(q);
    }

    /**
     * Always assigns under w.purOrg; the extension test writes its own assignment under
     * w.settleOrg.
     */
    private void assign(DynamicObject material, DynamicObject quota) {
        save("pm_quotaassign", "org", w.purOrg, "material", material, "quota", quota);
    }

    /**
     * Each list covers the bolt alone and is valid from 10 days ago to 30 days ahead, so a request
     * dated 60 days ahead finds none of them in force.
     */
    private void sourceList(DynamicObject supplier, int maxBoxes) {
        DynamicObject sl = newObject("pm_sourcelist", "org", w.purOrg, "supplier", supplier, "status", "C", "enable", "1");
        row(sl, "entryentity", "material", w.bolt, "purchaseunit", w.box, "frozenstatus", "A", "effectdate", date(-10),
                "expirydate", date(30), "maxbillqty", maxBoxes);
        save(sl);
    }

    /**
     * Each order is dated today, has status C and holds one bolt row of the given base quantity in
     * pcs.
     */
    private void order(DynamicObject supplier, int baseQty) {
        DynamicObject o = newObject("pm_purorderbill", "billstatus", "C", "org", w.purOrg, "supplier", supplier, "biztime", date(0));
        row(o, "billentry", "material", w.bolt, "baseqty", baseQty);
        save(o);
    }

    /**
     * Saves at once, so the change is in place before the next calculate or ms call.
     */
    private void setType(DynamicObject quota, String type) {
        quota.set("quotatype", type);
        save(quota);
    }

    /**
     * Ids are read only after save(bill), which calculate does first; they follow the rows' order
     * in the bill.
     */
    private List<Long> entryIds() {
        List<Long> ids = new ArrayList<>();
        bill.getDynamicObjectCollection("billentry").forEach(r -> ids.add((Long) r.getPkValue()));
        return ids;
    }

    private QuotaCalculateDTO calculate() {
        return calculate("A");
    }

    /**
     * The bill is saved first, then its entry ids are queried for w.purOrg on today's date. The
     * type picks the service implementation, and tests pair each setType with a calculate of the
     * same type.
     */
    private QuotaCalculateDTO calculate(String serviceType) {
        save(bill);
        QuotaCalculateService service = QuotaStrategyImpl.invokeQuotaServiceImpl(serviceType);
        return service.quotaCalculateService(service.queryQuotaCalculateRawdata(entryIds(), w.purOrg.getPkValue(), date(0), null));
    }

    /** Expected results as supplier, base quantity, quantity in the row's unit, remaining quantity before the share. */
    private static void assertResults(List<QuotaCalculateResultDTO> got, Object... expected) {
        // Checks the count first, so a missing or extra share fails with the whole result list in
        // the message.
        assertEquals(expected.length / 4, got.size(), "" + got);
        for (int i = 0; i < got.size(); i++) {
            QuotaCalculateResultDTO r = got.get(i);
            assertEquals(((DynamicObject) expected[4 * i]).getPkValue(), r.getSupplier().getPkValue(), "" + r);
            // compareTo ignores scale, so "2" matches 2.00 and "29" matches 29.000.
            assertEquals(0, dec((String) expected[4 * i + 1]).compareTo(r.getBaseqty()), "" + r);
            assertEquals(0, dec((String) expected[4 * i + 2]).compareTo(r.getQty()), "" + r);
            assertEquals(0, dec((String) expected[4 * i + 3]).compareTo(r.getRemainQty()), "" + r);
        }
    }

    @Test
    void applyRowIsSplitByEachSchemeType() {
        // A: Acme 96 x 30 % = 28.8 -> 29; Globex the rest 67 -> 24 (max); Initech, rank 2, 96 - 53 = 43.  Boxes: /12
        QuotaCalculateDTO a = calculate();
        assertEquals(1, a.getBillCount());
        assertEquals(1, a.getEntryCount());
        assertEquals(3, a.getResultCount());
        // The remaining column is in the row's boxes and drops by each share: 8, then 8 - 2.42 =
        // 5.58, then 5.58 - 2 = 3.58. Quantities convert at 12 pcs a box, so 29 / 12 = 2.4166
        // gives 2.42.
        assertResults(a.getCalculateResult(), w.acme, "29", "2.42", "8", w.globex, "24", "2", "5.58", initech, "43", "3.58", "3.58");
        // Each result carries the scheme it came from.
        assertEquals(qs1.getPkValue(), a.getCalculateResult().get(0).getQuotaSchema().getPkValue());
        // B: by rank, each to its source list's bound: Acme 48, Globex 24, Initech the last 24
        setType(qs1, "B");
        // Remaining boxes drop from 8 to 4 to 2. Initech takes the last 24 pcs although its list
        // allows 60.
        assertResults(calculate("B").getCalculateResult(), w.acme, "48", "4", "8", w.globex, "24", "2", "4", initech, "24", "2", "2");
        // C: history Globex 30/40 = 75 % (5 over 70), Initech 25 % (75 under), Acme 0 % (30 under):
        // Initech first, bounded to 60; Acme the other 36
        setType(qs1, "C");
        // Globex, above its rate, gets no share, so only two results come back. Initech's 60 pcs
        // leave 96 - 60 = 36 pcs, or 3 boxes, for acme.
        assertResults(calculate("C").getCalculateResult(), initech, "60", "5", "8", w.acme, "36", "3", "3");
    }

    @Test
    void fixedQuotaServesSupplyRanksInAscendingOrder() {
        // ranks 10, 10 and 20 split as ranks 1, 1 and 2 (a hash-order walk served rank 20 first)
        qs1.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity")
                .forEach(r -> r.set("supplyrank", r.getInt("supplyrank") * 10));
        save(qs1);
        // The apply-row path and the micro-service path are both held to the expectations for
        // unscaled ranks.
        assertResults(calculate().getCalculateResult(), w.acme, "29", "2.42", "8", w.globex, "24", "2", "5.58", initech, "43", "3.58", "3.58");
        assertLines(ms(LocalDate.now(), w.bolt, 96), w.acme, "29", "96", w.globex, "24", "67", initech, "43", "43");
    }

    @Test
    void extensionPluginChoosesTheSchemeAndTheHistory() {
        // QS-EXT is assigned under w.settleOrg, not the bill's org, and the plug-in is registered
        // in pm_quotaplugin by Ext's class name. The test expects the scheme to be chosen through
        // the plug-in's filter.
        DynamicObject ext = scheme("QS-EXT", "C", "C", "1", -10, 30, w.acme, 1, 50, w.globex, 2, 50);
        save("pm_quotaassign", "org", w.settleOrg, "material", w.bolt, "quota", ext);
        save("pm_quotaplugin", "number", "EXT", "pluginname", Ext.class.getName(), "enable", "1");
        // the plug-in's history gives Acme 100 %: Globex (50 under) first, 24 (max); then Acme 48 (max)
        List<QuotaCalculateResultDTO> got = calculate().getCalculateResult();
        // Both shares stop at their source list bounds, so 96 - 24 - 48 = 24 pcs stay unassigned,
        // and remaining boxes drop from 8 to 6.
        assertResults(got, w.globex, "24", "2", "8", w.acme, "48", "4", "6");
        assertEquals("QS-EXT", got.get(0).getQuotaSchema().getString("number"));
    }

    @Test
    void dynamicQuotaCountsEarlierRowsOfTheBatch() {
        // The nut has no source list, so no share is bounded. Two rows of 10 pcs, dated today and
        // tomorrow, replace the bolt row.
        assign(w.nut, scheme("QS-N", "C", "C", "1", -10, 30, w.acme, 1, 50, w.globex, 2, 50));
        bill.getDynamicObjectCollection("billentry").clear();
        for (int day = 0; day < 2; day++) {
            row(bill, "billentry", "material", w.nut, "unit", w.pcs, "baseunit", w.pcs, "qty", 10, "baseqty", 10,
                    "reqdate", date(day));
        }
        // no history: the first row goes to Acme (lower rank); then Acme has 100 % and the second row goes to Globex
        QuotaCalculateDTO got = calculate();
        // The rows use pcs as their unit, so each share and its remaining quantity equal the row's
        // 10.
        assertResults(got.getCalculateResult(), w.acme, "10", "10", "10", w.globex, "10", "10", "10");
        assertEquals(2, got.getEntryCount());
        assertEquals(1, got.getBillCount());
    }

    @Test
    void aLaterValidityRowSplitsWhatTheEarlierLeft() {
        // two rows in force: Acme takes 48 (4 boxes) of the 96 pcs, Initech the other 48 (its list would allow 60)
        DynamicObject second = row(qs1, "entryentity", "effectdate", date(-5), "expirydate", date(5));
        row(second, "subentryentity", "supplier", initech, "supplyrank", 1, "quotarate", 100);
        qs1.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").removeIf(
                r -> !w.acme.getPkValue().equals(r.getDynamicObject("supplier").getPkValue()));
        for (String type : new String[] {"A", "B"}) {
            setType(qs1, type);
            // 48 + 48 = 96, so initech's bound of 60 pcs is never reached, and remaining boxes go
            // from 8 to 4.
            assertResults(calculate(type).getCalculateResult(), w.acme, "48", "4", "8", initech, "48", "4", "4");
        }
    }

    @Test
    void schemeWithoutTypeFailsAndExpiredSchemeGivesNothing() {
        // An empty type makes the whole calculation report failure rather than an empty result.
        setType(qs1, "");
        assertFalse(calculate().isSuccess());
        DynamicObject old = scheme("QS-OLD", "A", "C", "1", -30, -1, w.acme, 1, 100);
        assign(w.nut, old);
        // Restores type A before the second half, which leaves only the nut's expired scheme and
        // the washer's missing assignment in play; neither row has a reqdate.
        setType(qs1, "A");
        bill.getDynamicObjectCollection("billentry").clear();
        row(bill, "billentry", "material", w.nut, "unit", w.pcs, "baseunit", w.pcs, "qty", 5, "baseqty", 5);
        row(bill, "billentry", "material", washer, "unit", w.pcs, "baseunit", w.pcs, "qty", 5, "baseqty", 5);
        QuotaCalculateDTO got = calculate();
        assertTrue(got.isSuccess());
        assertTrue(got.getCalculateResult().isEmpty());
        // Neither row counts as a calculated entry.
        assertEquals(0, got.getEntryCount());
    }

    @Test
    void validateQuotasNamesMaterialsWithoutQuotaAndUnusableSchemes() {
        // QS-W has status B, QS-S has enable 0 and QS-P's window ended yesterday, so each fails
        // validation for a different reason.
        assign(washer, scheme("QS-W", "A", "B", "1", -10, 30, w.acme, 1, 100));
        assign(screw, scheme("QS-S", "A", "C", "0", -10, 30, w.acme, 1, 100));
        assign(pin, scheme("QS-P", "A", "C", "1", -30, -1, w.acme, 1, 100));
        // These four rows join the bolt row from setUp, giving five entries; the bolt row, with
        // QS1 valid, adds no line.
        for (DynamicObject m : new DynamicObject[] {w.nut, washer, screw, pin}) {
            row(bill, "billentry", "material", m, "qty", 1);
        }
        save(bill);
        QuotaCalculateService service = QuotaStrategyImpl.invokeQuotaServiceImpl("A");
        // Lines are joined by newlines and come in no fixed order, so they are compared as a set.
        // They report material M02 without an assignment and QS-W not audited, QS-S disabled and
        // QS-P expired.
        String msg = service.validateQuotas(new HashSet<>(entryIds()), w.purOrg);
        assertEquals(Set.of("物料：M02所选物料未进行配额分配。", "配额方案：QS-W未审核", "配额方案：QS-S已禁用", "配额方案：QS-P已过期"),
                new HashSet<>(Arrays.asList(msg.split("\n"))));
        // A set would hide a repeated line, so the count is checked too.
        assertEquals(4, msg.split("\n").length);
        // The bolt row alone gives an empty string, not null.
        assertEquals("", service.validateQuotas(Set.of(entryIds().get(0)), w.purOrg));
    }

    /**
     * Each varargs pair is a material and an int base quantity. Entries carry source bill 7 and
     * entry ids 70, 72 and so on as i steps by two, and the service is always the type A one,
     * whatever type the scheme holds.
     */
    private InvokeResult ms(LocalDate day, Object... materialQty) {
        QuotamsInParamterDTO dto = new QuotamsInParamterDTO();
        dto.setPurchaseOrgId((Long) w.purOrg.getPkValue());
        dto.setBizDate(day.toString());
        for (int i = 0; i < materialQty.length; i += 2) {
            dto.getBillentry().add(new QuotamsInDetailDTO(7L, 70L + i, (Long) ((DynamicObject) materialQty[i]).getPkValue(),
                    new BigDecimal((Integer) materialQty[i + 1])));
        }
        return QuotaStrategyImpl.invokeQuotaServiceImpl("A").invokeQuotaCalculateMSService(dto);
    }

    /** Expected lines as supplier, base quantity, base quantity remaining before the share. */
    private static void assertLines(InvokeResult result, Object... expected) {
        // Asserts success first, so failed results are checked directly by the tests instead.
        assertTrue(result.isSuccess(), result.getMessage());
        List<?> got = (List<?>) result.getData();
        assertEquals(expected.length / 3, got.size(), "" + got);
        for (int i = 0; i < got.size(); i++) {
            QuotamsOutParamterDTO line = (QuotamsOutParamterDTO) got.get(i);
            assertEquals(((DynamicObject) expected[3 * i]).getPkValue(), line.getSupplierId(), "" + line);
            assertEquals(0, dec((String) expected[3 * i + 1]).compareTo(line.getQuotaBaseQty()), "" + line);
            assertEquals(0, dec((String) expected[3 * i + 2]).compareTo(line.getBaseRemainQty()), "" + line);
        }
    }

    @Test
    void microServiceSplitsByEachSchemeTypeOnTheGivenDate() {
        LocalDate today = LocalDate.now();
        // The 96 pcs are passed as the base quantity itself; no joined quantity is deducted here.
        InvokeResult a = ms(today, w.bolt, 96);
        // A full success carries no message.
        assertNull(a.getMessage());
        assertLines(a, w.acme, "29", "96", w.globex, "24", "67", initech, "43", "43"); // as for the apply row
        QuotamsOutParamterDTO first = (QuotamsOutParamterDTO) ((List<?>) a.getData()).get(0);
        // The first line echoes the request's source bill 7 and entry 70, and adds the org, the
        // base unit pcs, the scheme and the pattern A.
        assertEquals(List.of(7L, 70L, w.bolt.getPkValue(), w.purOrg.getPkValue(), w.pcs.getPkValue(), qs1.getPkValue(), "A"),
                List.of(first.getSrcBillId(), first.getSrcBillEntryId(), first.getMaterialId(), first.getOrgId(),
                        first.getBaseUnitId(), first.getQuotaId(), first.getQuotaPattern()));
        setType(qs1, "B");
        // The service asked for is still type A, yet the split follows the stored type B;
        // remaining pcs drop from 96 to 48 to 24.
        assertLines(ms(today, w.bolt, 96), w.acme, "48", "96", w.globex, "24", "48", initech, "24", "24");
        // in 60 days the source lists have expired: Acme, first, takes all
        assertLines(ms(today.plusDays(60), w.bolt, 96), w.acme, "96", "96");
        setType(qs1, "C");
        // Same split as calculate("C") on the apply row.
        assertLines(ms(today, w.bolt, 96), initech, "60", "96", w.acme, "36", "36");
        // fixed, in 60 days: today's source lists bound nothing, a list in force only then bounds Acme to 2 boxes
        setType(qs1, "A");
        // No list bounds anything at 60 days ahead, so globex takes all 67 pcs left and nothing
        // remains for initech.
        assertLines(ms(today.plusDays(60), w.bolt, 96), w.acme, "29", "96", w.globex, "67", "67");
        // Runs from day 40 to day 90, so it is in force at day 60. Acme's 2 boxes are 24 pcs, and
        // globex takes 96 - 24 = 72.
        DynamicObject later = newObject("pm_sourcelist", "org", w.purOrg, "supplier", w.acme, "status", "C", "enable", "1");
        row(later, "entryentity", "material", w.bolt, "purchaseunit", w.box, "frozenstatus", "A", "effectdate", date(40),
                "expirydate", date(90), "maxbillqty", 2);
        save(later);
        assertLines(ms(today.plusDays(60), w.bolt, 96), w.acme, "24", "96", w.globex, "72", "72");
    }

    @Test
    void microServiceReportsMissingAndExpiredSchemes() {
        LocalDate today = LocalDate.now();
        // Only the pin gets a scheme, an expired one; the nut has no assignment at all.
        assign(pin, scheme("QS-P", "A", "C", "1", -30, -1, w.acme, 1, 100));
        String noQuota = "物料“[M02]”不存在配额分配，无法进行配额服务计算。";
        // The bolt's lines still come back and the result still succeeds, while the message names
        // the nut.
        InvokeResult partial = ms(today, w.bolt, 96, w.nut, 5);
        assertLines(partial, w.acme, "29", "96", w.globex, "24", "67", initech, "43", "43");
        assertEquals(noQuota, partial.getMessage());
        partial = ms(today, w.bolt, 96, pin, 5);
        // The pin adds no line, so there are still the bolt's three.
        assertEquals(3, ((List<?>) partial.getData()).size());
        assertEquals("配额方案:[QS-P]已过期。", partial.getMessage());
        partial = ms(today, w.bolt, 96, pin, 5, w.nut, 5);
        // Both messages are joined with no separator, the expired scheme first.
        assertEquals("配额方案:[QS-P]已过期。" + noQuota, partial.getMessage());

        // With no material split at all, the result fails and carries the same messages.
        InvokeResult failed = ms(today, w.nut, 5);
        assertFalse(failed.isSuccess());
        assertEquals(noQuota, failed.getMessage());
        failed = ms(today, pin, 5);
        assertFalse(failed.isSuccess());
        assertEquals("配额方案:[QS-P]已过期。", failed.getMessage());
        failed = ms(today, pin, 5, w.nut, 5);
        assertFalse(failed.isSuccess());
        assertEquals("配额方案:[QS-P]已过期。" + noQuota, failed.getMessage());

        QuotamsInParamterDTO tooMany = new QuotamsInParamterDTO();
        tooMany.setPurchaseOrgId((Long) w.purOrg.getPkValue());
        tooMany.setBizDate(today.toString());
        // i runs from 0 to 100000 inclusive, which makes 100001 entries, one over the limit in the
        // message.
        for (long i = 0; i <= 100000; i++) {
            tooMany.getBillentry().add(new QuotamsInDetailDTO(1L, i, (Long) w.bolt.getPkValue(), BigDecimal.ONE));
        }
        failed = QuotaStrategyImpl.invokeQuotaServiceImpl("A").invokeQuotaCalculateMSService(tooMany);
        assertFalse(failed.isSuccess());
        assertEquals("数据量不能大于 100000，请缩小数据范围。", failed.getMessage());
    }

    @Test
    void eachShareGetsItsAuxiliaryQuantity() {
        bill.getDynamicObjectCollection("billentry").clear();
        // The row is in pcs with boxes as its auxiliary unit: 96 pcs equal 8 boxes, and nothing is
        // joined.
        row(bill, "billentry", "material", w.bolt, "unit", w.pcs, "baseunit", w.pcs, "auxunit", w.box, "qty", 96, "baseqty", 96,
                "auxqty", 8, "reqdate", date(0));
        // fixed: 29, 24 and 43 pcs = 2.42, 2.00 and 3.58 boxes
        assertAux(calculate().getCalculateResult(), "2.42", "2", "3.58");
        // dynamic: Initech 60 and Acme 36 pcs = 5 and 3 boxes
        setType(qs1, "C");
        assertAux(calculate("C").getCalculateResult(), "5", "3");
    }

    /**
     * Each share must carry the box as auxiliary unit, and its auxiliary quantity is compared by
     * value, ignoring scale.
     */
    private void assertAux(List<QuotaCalculateResultDTO> got, String... aux) {
        assertEquals(aux.length, got.size(), "" + got);
        for (int i = 0; i < aux.length; i++) {
            assertEquals(0, dec(aux[i]).compareTo(got.get(i).getAuxQty()), "" + got.get(i).getAuxQty());
            assertEquals(w.box.getPkValue(), got.get(i).getAuxUnit().getPkValue());
        }
    }
}
