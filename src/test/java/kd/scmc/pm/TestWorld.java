/*
 * Builds one linked set of master data for purchase tests, starting from ORM.reset() and then
 * saving currencies, organisations, a user and operator, bill and business types, units,
 * materials, payment terms and suppliers in dependency order. Every builder funnels into fill,
 * which sets alternating key/value pairs, and most end in save, which writes through
 * SaveServiceHelper and returns the same object. Later records point at earlier saved ones, so
 * create must run before a test reads any field, and it also sets the request's current user. The
 * assertion helpers compare decimals by value and references by primary key.
 */
package kd.scmc.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The test world: an emptied platform stand-in with one set of master data saved into it, and helpers to save more.
 * Purchase org P01 relates to settlement org S01 (02 -> 10), warehouse W01 (02 -> 05) and department D01 (15 -> 01);
 * it asks itself for requests (01 -> 02). Settlement org S01 pays itself (10 -> 08) and settles for W01 (10 -> 05).
 * Units: pcs (precision 0) and box (precision 2), 1 box = 12 pcs for Bolt. Currencies CNY (local) and USD, with a
 * direct rate USD -> CNY of 7 in table ERT01. Purchase info shares the id of its material.
 */
public class TestWorld {

    /**
     * Saved records a test can read; create sets every one of them, so none is usable before
     * create returns.
     */
    public DynamicObject cny, usd, exRateTable, purOrg, settleOrg, warehouse, dept, user, group, operator;
    public DynamicObject lineType, bizType, orderBillType, applyBillType, pcs, box, vat, bolt, nut;
    public DynamicObject payCond, settleType, acme, globex, acmeLinkman;

    /**
     * Order matters here: each record may only point at objects saved before it, so the rate needs
     * both currencies and the table, and the purchase org needs the table.
     */
    public static TestWorld create() {
        ORM.reset();
        TestWorld w = new TestWorld();
        w.cny = save("bd_currency", "number", "CNY", "amtprecision", 2, "priceprecision", 4);
        w.usd = save("bd_currency", "number", "USD", "amtprecision", 2, "priceprecision", 4);
        w.exRateTable = save("bd_exratetable", "number", "ERT01");
        // The rate's valid window runs from a year before today to a year after, so a lookup dated
        // on whatever day the test runs falls inside it.
        save("bd_exrate", "exratetable", w.exRateTable, "orgcur", w.usd, "cur", w.cny, "excval", 7, "exchangetype", "D",
                "effectdate", date(-365), "expirydate", date(365));
        w.purOrg = save("bos_org", "number", "P01", "currency", w.cny, "exratetable", w.exRateTable);
        w.settleOrg = save("bos_org", "number", "S01");
        w.warehouse = save("bos_org", "number", "W01");
        w.dept = save("bos_org", "number", "D01");
        relate(w.purOrg, "01", w.purOrg, "02");
        relate(w.purOrg, "02", w.settleOrg, "10");
        relate(w.purOrg, "02", w.warehouse, "05");
        relate(w.settleOrg, "10", w.warehouse, "05");
        relate(w.settleOrg, "10", w.settleOrg, "08");
        // W01 and S01 get the same department link as P01, so each of the three orgs reaches D01
        // through view 15.
        for (DynamicObject org : new DynamicObject[] {w.purOrg, w.warehouse, w.settleOrg}) {
            relate(org, "15", w.dept, "01");
        }
        w.user = save("bos_user", "number", "U01", "dept", w.dept);
        // Makes U01 the current user of the request, so code that reads the current user id sees
        // this user, whose department is D01.
        RequestContext.get().setCurrUserId((Long) w.user.getPkValue());
        // The group is built unsaved so its member row can be added first and both go to the store
        // in one save.
        w.group = newObject("bd_operatorgroup", "number", "G01", "org", w.purOrg, "operatorgrouptype", "A", "enable", "1");
        DynamicObject member = row(w.group, "entryentity", "operator", w.user);
        save(w.group);
        // The operator takes the member row's key as its own id, tying the operator record to that
        // row of the group.
        w.operator = save("bd_operator", "id", member.getPkValue(), "number", "OP01", "operatorid", w.user,
                "operatorgrpid", w.group);
        w.lineType = save("bd_linetype", "number", "010");
        w.bizType = save("bd_biztype", "number", "110", "linetype", w.lineType);
        w.orderBillType = save("bos_billtype", "number", "PO01", "billformid", "pm_purorderbill", "isdefault", true);
        w.applyBillType = save("bos_billtype", "number", "PA01", "billformid", "pm_purapplybill", "isdefault", true);
        // Each bill type is tied to business type 110 through its own parameter record.
        save("pm_billtypeparameter", "billtype", w.orderBillType, "biztype", w.bizType);
        save("pm_billtypeparameter", "billtype", w.applyBillType, "biztype", w.bizType);
        w.pcs = save("bd_measureunits", "number", "pcs", "precision", 0);
        w.box = save("bd_measureunits", "number", "box", "precision", 2);
        w.vat = save("bd_taxrate", "number", "VAT13", "taxrate", 13);
        w.bolt = material("M01", w.pcs, w.box, w.vat);
        // Nut uses pcs for both units and has no tax rate, and no unit conversion is saved for it.
        w.nut = material("M02", w.pcs, w.pcs, null);
        // Keyed on the material master through masterid rather than on the purchase info;
        // numerator 12 over denominator 1 means one box is 12 pcs.
        save("bd_measureunitconv", "material", w.bolt.get("masterid"), "srcunit", w.box, "desunit", w.pcs, "numerator", 12,
                "denominator", 1);
        // The two payment rows are 30 and 70 percent: the first is flagged as prepay, the second
        // carries 30 days.
        w.payCond = newObject("bd_paycondition", "number", "PC01", "orderbill", true, "ispayrate", true);
        row(w.payCond, "entryentity", "payname", "Advance", "rate", 30, "isprepay", true);
        row(w.payCond, "entryentity", "payname", "Balance", "rate", 70, "days", 30);
        save(w.payCond);
        w.settleType = save("bd_settlementtype", "number", "ST01", "isdefault", true, "enable", "1");
        // Globex is saved first because Acme names it as invoice supplier.
        w.globex = save("bd_supplier", "number", "SUP02", "bizfunction", "1,2,3");
        w.acme = newObject("bd_supplier", "number", "SUP01", "bizfunction", "1,2,3", "settlementcyid", w.cny,
                "paycond", w.payCond, "invoicesupplierid", w.globex);
        // The default linkman row is kept so its key can become the id of the separate linkman
        // record saved after Acme.
        DynamicObject linkman = row(w.acme, "entry_linkman", "contactperson", "Ann", "isdefault_linkman", true);
        save(w.acme);
        w.acmeLinkman = save("bd_supplierlinkman", "id", linkman.getPkValue(), "number", "LM01", "supplier", w.acme);
        // The address points at the supplier by its raw primary key value, not by the object.
        save("bd_address", "supplierid", w.acme.getPkValue(), "default", true, "detailaddress", "1 Harbour Road");
        return w;
    }

    /** A material and its purchase info, which shares its id. */
    public static DynamicObject material(String number, DynamicObject baseUnit, DynamicObject purchaseUnit, DynamicObject taxRate) {
        // The name repeats the number; the tax rate may be null, as it is for nut.
        DynamicObject master = save("bd_material", "number", number, "name", number, "baseunit", baseUnit, "taxrate", taxRate);
        return save("bd_materialpurchaseinfo", "id", master.getPkValue(), "number", number, "masterid", master,
                "purchaseunit", purchaseUnit);
    }

    /**
     * Every relation is saved as the default one for its pair of views.
     */
    public static void relate(DynamicObject fromOrg, String fromView, DynamicObject toOrg, String toView) {
        save("bos_org_biz_relation", "fromorg", fromOrg, "fromviewtype", fromView, "toorg", toOrg, "toviewtype", toView,
                "isdefault", true);
    }

    /** A new, unsaved object of the entity with the given field values. */
    public static DynamicObject newObject(String entity, Object... keysAndValues) {
        // Values pass through fill, so keys and values must alternate.
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), keysAndValues);
    }

    /** A new row of the object's entry (or of a row's sub-entry). */
    public static DynamicObject row(DynamicObject parent, String entry, Object... keysAndValues) {
        // Adds the row to the parent's collection first, then fills it and returns it so callers
        // can set more fields or read its key.
        return fill(parent.getDynamicObjectCollection(entry).addNew(), keysAndValues);
    }

    /**
     * Builds with newObject and saves in one step.
     */
    public static DynamicObject save(String entity, Object... keysAndValues) {
        return save(newObject(entity, keysAndValues));
    }

    public static DynamicObject save(DynamicObject obj) {
        // Saves a one-element array and hands back the same object, so callers can chain calls or
        // read its key.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Midnight of today plus the given days. */
    public static Date date(int daysFromToday) {
        // Midnight is taken in the system default time zone, so the instant differs between
        // machines in different zones.
        return Date.from(LocalDate.now().plusDays(daysFromToday).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /** Asserts a decimal equal in value to the expected text. */
    public static void eq(String expected, Object actual) {
        eq(expected, actual, "");
    }

    public static void eq(String expected, Object actual, String what) {
        assertNotNull(actual, what + " expected " + expected);
        // Uses compareTo, so scale is ignored and 2.60 equals 2.6; a non-BigDecimal actual fails
        // with ClassCastException.
        assertEquals(0, dec(expected).compareTo((BigDecimal) actual), what + " expected " + expected + " but was " + actual);
    }

    /** Asserts that a reference is the expected saved object. */
    public static void is(DynamicObject expected, Object actual) {
        assertNotNull(actual, "expected " + expected.get("number"));
        // Only primary keys are compared, so another instance with the same key passes; actual
        // must be a DynamicObject.
        assertEquals(expected.getPkValue(), ((DynamicObject) actual).getPkValue());
    }

    /**
     * Reads pairs at i and i + 1, so an odd count throws ArrayIndexOutOfBoundsException on the
     * last key and a non-String key throws ClassCastException.
     */
    private static DynamicObject fill(DynamicObject obj, Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            obj.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return obj;
    }
}
