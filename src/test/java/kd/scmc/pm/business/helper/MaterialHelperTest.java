/*
 * Tests two material helpers against a fresh TestWorld: the default tax rate chosen from a
 * supplier and a material, and the query filters built for a bill type, business type and line
 * type. setUp adds a 9% supplier and two VMI-enabled purchase infos, M03 (also a farm product) and
 * M04. It also adds two line types with service attributes 2 and 1, and service-attribute rows
 * written straight into t_bd_mtsserviceattribute. The filter checks load purchase infos or
 * material masters through the built filters and compare their sorted numbers, so every
 * expectation depends on that setup.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.TestWorld;
import kd.scmc.pm.pre.BizTypePreConst;

class MaterialHelperTest {
    /**
     * Bill type id for which, per the assertions below, the filters keep only the farm-product
     * material M03.
     */
    static final Long FARM_BILL_TYPE = 1436823955376715776L;
    TestWorld w;
    DynamicObject vat9, supplier, farm, service;
    /**
     * Primary keys of three line types: the world's default one and the two saved in setUp with
     * service attributes 2 and 1.
     */
    long plain, attr2, attr1;

    @BeforeEach
    void setUp() {
        w = TestWorld.create();
        vat9 = save("bd_taxrate", "number", "VAT9", "taxrate", 9);
        supplier = save("bd_supplier", "number", "SUP09", "taxrate", vat9);
        DynamicObject m = save("bd_material", "number", "M03", "enablevmi", true, "farmproducts", true);
        // The purchase info reuses its master's primary key as its own id and points back to it
        // through masterid.
        farm = save("bd_materialpurchaseinfo", "id", m.getPkValue(), "number", "M03", "masterid", m);
        // M04 is VMI-enabled but not a farm product, which separates it from M03 in the farm
        // bill-type case.
        m = save("bd_material", "number", "M04", "enablevmi", true);
        service = save("bd_materialpurchaseinfo", "id", m.getPkValue(), "number", "M04", "masterid", m);
        plain = (Long) w.lineType.getPkValue();
        attr2 = (Long) save("bd_linetype", "number", "020", "serviceattribute", 2L).getPkValue();
        attr1 = (Long) save("bd_linetype", "number", "030", "serviceattribute", 1L).getPkValue();
        // materials M02 and M04 carry service attribute 2, M01 attribute 1
        for (DynamicObject p : new DynamicObject[] {w.nut, service}) {
            // Rows go in through raw SQL on the basedata route, keyed by the purchase info's
            // primary key; no entity save is involved.
            DB.execute(DBRoute.basedata, "insert into t_bd_mtsserviceattribute values (?, 2)", p.getPkValue());
        }
        DB.execute(DBRoute.basedata, "insert into t_bd_mtsserviceattribute values (?, 1)", w.bolt.getPkValue());
    }

    static Object rate(DynamicObject taxRate) {
        // Reduces a tax-rate object to its integer percentage so assertions compare plain numbers,
        // e.g. VAT9 gives 9; a null result stays null.
        return taxRate == null ? null : taxRate.getBigDecimal("taxrate").intValue();
    }

    @Test
    void defaultTaxRate() {
        assertEquals(13, rate(MaterialHelper.getDefaultTaxRate(supplier, w.bolt))); // the material's rate first
        assertEquals(9, rate(MaterialHelper.getDefaultTaxRate(supplier, w.nut))); // none on the material
        // A null material falls back to the supplier's VAT9.
        assertEquals(9, rate(MaterialHelper.getDefaultTaxRate(supplier, null)));
        // An empty new purchase info carries no rate and behaves like a null material.
        assertEquals(9, rate(MaterialHelper.getDefaultTaxRate(supplier, newObject("bd_materialpurchaseinfo"))));
        assertEquals(13, rate(MaterialHelper.getDefaultTaxRate(null, w.bolt)));
        // With neither w.acme nor w.nut giving a rate in this world, the result is null.
        assertNull(MaterialHelper.getDefaultTaxRate(w.acme, w.nut));
        assertNull(MaterialHelper.getDefaultTaxRate(null, null));
    }

    /** Numbers of the purchase infos (or masters) the filters let through. */
    static Set<String> pick(List<QFilter> filters, boolean info) {
        // A TreeSet sorts and deduplicates the numbers, so comparing with set(...) ignores load
        // order.
        Set<String> s = new TreeSet<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(info ? "bd_materialpurchaseinfo" : "bd_material", "id,number",
                filters.toArray(new QFilter[0]))) {
            s.add(o.getString("number"));
        }
        return s;
    }

    static Set<String> set(String... s) {
        return new TreeSet<>(Arrays.asList(s));
    }

    /** What the filters of that bill type, business type and line type let through, on purchase infos or masters. */
    static Set<String> pick(Long billType, Long bizType, Long lineType, boolean info) {
        // Every call builds filters for the purchase-order entity key pm_purorderbill.
        return pick(MaterialHelper.getQFilterByLineType(billType, bizType, lineType, "pm_purorderbill", info), info);
    }

    @Test
    void filtersByBillTypeBusinessTypeAndLineType() {
        Long billType = (Long) w.orderBillType.getPkValue(), bizType = (Long) w.bizType.getPkValue();
        Long vmiPur = BizTypePreConst.BIZTYPE_VMI_PUR_ID;
        Set<String> all = set("M01", "M02", "M03", "M04");
        // Each expectation runs twice, once on purchase infos and once on masters, and must hold
        // for both.
        for (boolean info : new boolean[] {true, false}) {
            assertEquals(all, pick(billType, bizType, plain, info));
            // Both VMI business types narrow the result to the VMI-enabled M03 and M04.
            assertEquals(set("M03", "M04"), pick(billType, vmiPur, plain, info));
            assertEquals(set("M03", "M04"), pick(billType, BizTypePreConst.BIZTYPE_VMI_PURRETURN_ID, plain, info));
            assertEquals(set("M03"), pick(FARM_BILL_TYPE, bizType, plain, info));
            assertEquals(set("M02", "M04"), pick(billType, bizType, attr2, info)); // the line type's service attribute 2
            assertEquals(all, pick(billType, bizType, attr1, info)); // attribute 1 narrows nothing
            // The conditions combine: VMI (M03, M04) together with attribute 2 (M02, M04) leaves
            // only M04.
            assertEquals(set("M04"), pick(billType, vmiPur, attr2, info));
            assertEquals(set(), pick(FARM_BILL_TYPE, vmiPur, attr2, info)); // farm M03 lacks attribute 2
        }
        // A null bill type, a zero business type or a null line type each make the helper return
        // null rather than an empty filter list.
        assertNull(MaterialHelper.getQFilterByLineType(null, bizType, plain, "pm_purorderbill", true));
        assertNull(MaterialHelper.getQFilterByLineType(billType, 0L, plain, "pm_purorderbill", true));
        assertNull(MaterialHelper.getQFilterByLineType(billType, bizType, null, "pm_purorderbill", true));
    }
}
