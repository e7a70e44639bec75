/*
 * Checks how SourceListHelper.completeBillInfo fills in source list bills. On the bill it covers
 * status, the enable flag, and the audit, disable and last-update stamps. On each row it covers
 * type, control flags, units, the material master and the base quantities, which are derived
 * through the bolt's box-to-pcs rate, taken as 12 in the expected numbers. setUp builds one
 * unsaved pm_sourcelist for the purchasing org and a supplier, and each test adds entryentity rows
 * and reads fields back. The helper returns the completed rows, and a param map may name another
 * field as the packing quantity key.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.TestWorld;

class SourceListHelperTest {
    TestWorld w;
    DynamicObject bill;

    @BeforeEach
    void setUp() {
        w = TestWorld.create();
        bill = newObject("pm_sourcelist", "org", w.purOrg, "supplier", w.acme);
    }


    /**
     * Reads the primary key of a DynamicObject passed as Object, giving 0 for null so that missing
     * references compare as 0.
     */
    static long id(Object o) {
        return o == null ? 0L : (Long) ((DynamicObject) o).getPkValue();
    }

    /**
     * Runs the helper on the shared bill alone with the given param map.
     */
    List<DynamicObject> complete(Map<String, Object> param) {
        return SourceListHelper.completeBillInfo(Collections.singletonList(bill), param);
    }

    @Test
    void completesAuditedDisabledBillAndItsRows() {
        // Status C with enable 0: the assertions below expect w.user as auditor, disabler and last
        // updater, with all three times set.
        bill.set("status", "C");
        bill.set("enable", "0");
        DynamicObject m = row(bill, "entryentity", "material", w.bolt, "maxbillqty", dec("2.5"), "minbillqty", dec("1"),
                "packingqty", dec("0.5"));
        // A row that brings its own purchase unit, which must survive completion.
        DynamicObject own = row(bill, "entryentity", "material", w.bolt, "purchaseunit", w.pcs, "maxbillqty", dec("24"));
        // A type B row with packing quantities but no material; it is still returned, and its
        // packing fields are reset to 0.
        DynamicObject g = row(bill, "entryentity", "type", "B", "packingqty", dec("5"), "packagebatchqty", dec("5"));
        List<DynamicObject> rows = complete(new HashMap<>());
        // All three rows come back, in entry order.
        assertEquals(Arrays.asList(m, own, g), rows);
        long user = id(w.user);
        assertEquals(user, id(bill.get("auditor")));
        assertEquals(user, id(bill.get("disabler")));
        assertEquals(user, id(bill.get("lastupdateuser")));
        assertNotNull(bill.get("audittime"));
        assertNotNull(bill.get("disabledate"));
        assertNotNull(bill.get("lastupdatetime"));
        assertEquals("0", bill.getString("enable"));
        // The material row gets type A, bill control A, source type A and isvmi false, none of
        // which it was given.
        assertEquals("A", m.getString("type"));
        assertEquals("A", m.getString("billcontrol"));
        assertEquals("A", m.getString("srctype"));
        assertFalse(m.getBoolean("isvmi"));
        assertEquals(LocalDate.of(2099, 12, 31),
                m.getDate("expirydate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        // With no purchase unit given, the row takes box as its purchase unit and pcs as its base
        // unit from the bolt.
        assertEquals(id(w.box), id(m.get("purchaseunit")));
        assertEquals(id(w.pcs), id(m.get("baseunit")));
        assertEquals(id(w.bolt.get("masterid")), id(m.get("materialmasterid")));
        eq("30", m.getBigDecimal("maxbillbaseqty")); // 2.5 box x 12
        eq("12", m.getBigDecimal("minbillbaseqty"));
        eq("1", m.getBigDecimal("packagebatchqty")); // 0.5 of a pack still makes one batch
        eq("6", m.getBigDecimal("packingbaseqty")); // 0.5 x 12
        assertEquals(id(w.pcs), id(own.get("purchaseunit"))); // the row's own unit is kept
        eq("24", own.getBigDecimal("maxbillbaseqty"));
        eq("0", g.getBigDecimal("packingqty"));
        eq("0", g.getBigDecimal("packagebatchqty"));
        eq("0", g.getBigDecimal("packingbaseqty"));
    }

    /**
     * Sets status and enable, writes one user into auditor, disabler and last updater and one time
     * into both dates, then completes the bill, so each call overwrites the last.
     */
    void stamp(String status, String enable, DynamicObject user, Date time) {
        for (String[] f : new String[][] {{"status", status}, {"enable", enable}}) {
            bill.set(f[0], f[1]);
        }
        for (String f : new String[] {"auditor", "disabler", "lastupdateuser"}) {
            bill.set(f, user);
        }
        bill.set("audittime", time);
        bill.set("disabledate", time);
        complete(new HashMap<>());
    }

    @Test
    void statusAndEnableRules() {
        DynamicObject other = save("bos_user", "number", "U02");
        Date past = date(-10);
        // A null status and a blank enable flag become A and 1.
        stamp(null, " ", null, null);
        assertEquals("A", bill.getString("status"));
        assertEquals("1", bill.getString("enable"));
        for (String status : new String[] {"A", "B"}) { // not audited: audit and disable data cleared, enabled again
            stamp(status, "0", other, past);
            for (String f : new String[] {"auditor", "audittime", "disabler", "disabledate"}) {
                assertNull(bill.get(f), f);
            }
            assertEquals("1", bill.getString("enable"));
            assertEquals(id(other), id(bill.get("lastupdateuser")));
        }
        stamp("C", "1", other, past); // audited and enabled: given auditor kept, disable data cleared
        assertEquals(id(other), id(bill.get("auditor")));
        assertEquals(past, bill.getDate("audittime"));
        assertNull(bill.get("disabler"));
        assertNull(bill.get("disabledate"));
        stamp("C", "0", other, past); // audited and disabled: given disabler kept
        assertEquals(id(other), id(bill.get("disabler")));
        assertEquals(past, bill.getDate("disabledate"));
    }

    @Test
    void packingQuantities() {
        DynamicObject whole = row(bill, "entryentity", "material", w.bolt, "packingqty", dec("2.7"));
        // A row with no packing quantity gets 0 for both derived values.
        DynamicObject none = row(bill, "entryentity", "material", w.bolt);
        complete(new HashMap<>());
        eq("2", whole.getBigDecimal("packagebatchqty")); // 2.7 rounded down
        eq("32", whole.getBigDecimal("packingbaseqty")); // 2.7 x 12 = 32.4 -> pcs precision 0
        eq("0", none.getBigDecimal("packagebatchqty"));
        eq("0", none.getBigDecimal("packingbaseqty"));
        // another packing key: its quantity becomes the packing quantity, the batch quantity is left alone
        Map<String, Object> param = new HashMap<>();
        // Naming packagebatchqty as the key makes its value, set to 3 below, the packing quantity,
        // so the base packing quantity becomes 3 x 12 = 36.
        param.put("packqtykey", "packagebatchqty");
        whole.set("packagebatchqty", dec("3"));
        complete(param);
        eq("3", whole.getBigDecimal("packingqty"));
        eq("3", whole.getBigDecimal("packagebatchqty"));
        eq("36", whole.getBigDecimal("packingbaseqty")); // 3 x 12
    }

    @Test
    void skippedBillsAndRows() {
        // Both a null list and an empty list give null, not an empty list.
        assertNull(SourceListHelper.completeBillInfo(null, new HashMap<>()));
        assertNull(SourceListHelper.completeBillInfo(new ArrayList<>(), new HashMap<>()));
        // A row without a material still gets bill control A but is not among the returned rows.
        DynamicObject noMaterial = row(bill, "entryentity", "type", "A");
        // A VMI row that already has source type B and its own expiry date keeps all three values.
        DynamicObject vmi = row(bill, "entryentity", "material", w.nut, "isvmi", true, "srctype", "B",
                "expirydate", date(30));
        // A bill without an org is skipped whole: its status stays null and its row gets no base
        // unit.
        DynamicObject noOrg = newObject("pm_sourcelist");
        DynamicObject orphan = row(noOrg, "entryentity", "material", w.nut);
        List<DynamicObject> rows = SourceListHelper.completeBillInfo(Arrays.asList(noOrg, bill), new HashMap<>());
        assertEquals(Collections.singletonList(vmi), rows); // a material row without material is left out
        assertEquals("A", noMaterial.getString("billcontrol"));
        assertTrue(vmi.getBoolean("isvmi"));
        assertEquals("B", vmi.getString("srctype"));
        assertEquals(date(30), vmi.getDate("expirydate"));
        assertNull(noOrg.getString("status"));
        assertNull(orphan.get("baseunit"));
    }
}
