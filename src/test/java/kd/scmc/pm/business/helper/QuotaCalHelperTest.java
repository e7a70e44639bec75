/*
 * Tests for QuotaCalHelper.calQuotaQty, which splits one base quantity among the suppliers of a
 * quota scheme and returns a map from supplier id to quantity. Each test saves source lists
 * through TestWorld and reads them back into the keyed map the helper takes. It then builds scheme
 * rows of supplier, rank and rate, and checks the returned split with assertSplit. A fresh world
 * is created before every test, so source lists saved in one test never bound quantities in
 * another.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.TestWorld;

/** Job 27: QuotaCalHelper.calQuotaQty, fixed ("A") and dynamic ("C"), bounded by source lists. */
class QuotaCalHelperTest {

    /**
     * Rebuilt in setUp before every test; supplies the purchase org, the suppliers acme and
     * globex, and the materials and units used below.
     */
    private TestWorld w;
    /**
     * Third supplier, so that schemes can give rank 2 to a supplier other than the world's two.
     */
    private DynamicObject initech;

    @BeforeEach
    void setUp() {
        w = TestWorld.create();
        initech = save("bd_supplier", "number", "SUP03", "bizfunction", "1,2,3");
    }

    /**
     * Primary keys here are Long; the cast throws ClassCastException for any other key type.
     */
    private long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    /**
     * from and to are day offsets passed to date for the entry's effective and expiry dates; max
     * and min are in the purchase unit. The list is saved with status "C", enabled and with an
     * entry in frozen state "A", so only its dates decide whether the tests expect it to count.
     */
    private void sourceList(DynamicObject supplier, DynamicObject material, DynamicObject unit, int from, int to,
            int max, int min, int pack) {
        DynamicObject sl = newObject("pm_sourcelist", "org", w.purOrg, "supplier", supplier, "status", "C", "enable", "1");
        row(sl, "entryentity", "material", material, "purchaseunit", unit, "frozenstatus", "A", "effectdate", date(from),
                "expirydate", date(to), "maxbillqty", max, "minbillqty", min, "packagebatchqty", pack);
        save(sl);
    }

    /** The source list rows the way the fixed quota plug-in reads them, keyed org_supplier_material. */
    private Map<String, DynamicObject> sourceLists(DynamicObject material) {
        Map<String, DynamicObject> map = new HashMap<>();
        // The query filters by supplier and material only, and the key always takes its org part
        // from w.purOrg. A supplier with no list is left out of the map, and the tests then expect
        // its share to stay unbounded.
        for (DynamicObject s : new DynamicObject[] {w.acme, w.globex, initech}) {
            DynamicObject sl = QueryServiceHelper.queryOne("pm_sourcelist", "entryentity.effectdate,entryentity.expirydate,"
                    + "entryentity.maxbillqty,entryentity.minbillqty,entryentity.packagebatchqty,entryentity.purchaseunit",
                    new QFilter("supplier", "=", s.getPkValue()).and(new QFilter("entryentity.material", "=", material.getPkValue()))
                            .toArray());
            if (sl != null) {
                map.put(id(w.purOrg) + "_" + id(s) + "_" + id(material), sl);
            }
        }
        return map;
    }

    /**
     * The source row that gets split: the base quantity as a BigDecimal in pieces, plus the org,
     * material and material master ids. incompleteInputGivesNoSplit shows that a non-BigDecimal
     * baseqty yields null.
     */
    private Map<String, Object> src(DynamicObject material, String qty) {
        Map<String, Object> m = new HashMap<>();
        m.put("baseqty", dec(qty));
        m.put("baseunit", w.pcs);
        m.put("orgid", id(w.purOrg));
        m.put("material", id(material));
        m.put("materialmasterid", id(material.getDynamicObject("masterid")));
        return m;
    }

    /**
     * Arguments come as flat triples of supplier, rank and rate. For example, scheme(acme, 1, 60,
     * globex, 1, 40) gives two subentry rows. A count not divisible by three throws
     * ArrayIndexOutOfBoundsException, and no arguments give an empty collection.
     */
    private DynamicObjectCollection scheme(Object... supplierRankRate) {
        DynamicObject entry = row(newObject("pm_quota"), "entryentity");
        for (int i = 0; i < supplierRankRate.length; i += 3) {
            row(entry, "subentryentity", "supplier", supplierRankRate[i], "supplyrank", supplierRankRate[i + 1], "quotarate",
                    supplierRankRate[i + 2]);
        }
        return entry.getDynamicObjectCollection("subentryentity");
    }

    /**
     * Arguments are pairs of supplier and expected quantity as a string. The size check rejects
     * extra suppliers in the result, and compareTo ignores scale, so "60" matches 60.00.
     */
    private void assertSplit(Map<Long, BigDecimal> got, Object... supplierQty) {
        assertEquals(supplierQty.length / 2, got.size(), "" + got);
        for (int i = 0; i < supplierQty.length; i += 2) {
            BigDecimal q = got.get(id((DynamicObject) supplierQty[i]));
            assertNotNull(q, "" + got);
            assertEquals(0, q.compareTo(dec((String) supplierQty[i + 1])), "" + got);
        }
    }

    @Test
    void fixedQuotaSplitsByRankGroupAndRate() {
        sourceList(w.globex, w.bolt, w.box, -10, 30, 2, 0, 0); // at most 2 boxes = 24 pcs
        // Acme and Globex share rank 1 at 60 % and 40 %; Initech alone holds rank 2 at 100 %.
        DynamicObjectCollection s = scheme(w.acme, 1, 60, w.globex, 1, 40, initech, 2, 100);
        // rank 1: Acme 100 x 60% = 60; Globex, the last, the rest 40 -> bounded to 24; rank 2: Initech 100 - 84 = 16
        assertSplit(QuotaCalHelper.calQuotaQty(src(w.bolt, "100"), s, null, "A", sourceLists(w.bolt)),
                w.acme, "60", w.globex, "24", initech, "16");
    }

    @Test
    void fixedQuotaAppliesMinimumAndPackingBatchAndIgnoresListsOutOfDate() {
        sourceList(w.acme, w.bolt, w.box, -10, 30, 0, 3, 0); // at least 3 boxes = 36 pcs
        sourceList(w.globex, w.bolt, w.box, -10, 30, 0, 0, 10); // whole batches of 10 pcs
        DynamicObjectCollection s = scheme(w.acme, 1, 25, w.globex, 1, 75, initech, 2, 100);
        // Acme 25 -> raised to 36; Globex 100 - 36 = 64 -> rounded up to 70; 106 given, nothing left for rank 2
        assertSplit(QuotaCalHelper.calQuotaQty(src(w.bolt, "100"), s, null, "A", sourceLists(w.bolt)),
                w.acme, "36", w.globex, "70");
        sourceList(w.acme, w.nut, w.pcs, -30, -1, 1, 0, 0); // expired
        sourceList(w.globex, w.nut, w.pcs, 1, 30, 1, 0, 0); // not yet in force
        // Both nut lists fall outside their validity, so the split falls back to the plain rates
        // of 25 and 75, and rank 2 again gets nothing.
        assertSplit(QuotaCalHelper.calQuotaQty(src(w.nut, "100"), s, null, "A", sourceLists(w.nut)),
                w.acme, "25", w.globex, "75");
    }

    @Test
    void dynamicQuotaServesTheSupplierFurthestBelowItsRateFirst() {
        sourceList(w.globex, w.bolt, w.box, -10, 30, 2, 0, 0);
        DynamicObjectCollection s = scheme(w.acme, 1, 50, w.globex, 2, 50);
        // Past quantity per supplier id; dynamic mode "C" compares each supplier's share of it
        // with that supplier's rate.
        Map<Long, BigDecimal> history = new HashMap<>();
        history.put(id(w.acme), dec("30"));
        history.put(id(w.globex), dec("10"));
        // history 30/40 = 75% and 25%: Globex is 25 points short, served first up to 24; Acme gets the other 76
        assertSplit(QuotaCalHelper.calQuotaQty(src(w.bolt, "100"), s, history, "C", sourceLists(w.bolt)),
                w.globex, "24", w.acme, "76");
        // no history: both short by 50, the lower rank (Acme) takes all 100
        assertSplit(QuotaCalHelper.calQuotaQty(src(w.bolt, "100"), s, new HashMap<>(), "C", sourceLists(w.bolt)),
                w.acme, "100");
    }

    @Test
    void incompleteInputGivesNoSplit() {
        DynamicObjectCollection s = scheme(w.acme, 1, 100);
        Map<String, Object> src = src(w.bolt, "100");
        // Each null case removes one input in turn: the source row, the scheme rows, the quota
        // type (blank) and, for "C", the history (empty).
        assertNull(QuotaCalHelper.calQuotaQty(null, s, null, "A", null));
        assertNull(QuotaCalHelper.calQuotaQty(src, scheme(), null, "A", null));
        assertNull(QuotaCalHelper.calQuotaQty(src, s, null, " ", null));
        assertNull(QuotaCalHelper.calQuotaQty(src, s, null, "C", new HashMap<>()), "dynamic needs the history");
        // The same map, now with baseqty boxed as an Integer.
        src.put("baseqty", 100);
        assertNull(QuotaCalHelper.calQuotaQty(src, s, null, "A", null), "base quantity must be a BigDecimal");
        // Type "B" with otherwise complete input gives an empty map, not null.
        assertTrue(QuotaCalHelper.calQuotaQty(src(w.bolt, "100"), s, null, "B", null).isEmpty());
    }
}
