/*
 * Checks how ReqApplyBillHelper fills in the unit, base unit and quantity of requirement
 * application rows. Each test builds unsaved rows on one pm_requirapplybill of the purchasing org,
 * runs one helper method over a list of bills, and then compares each row with check. The sum
 * logic moves a row to its base unit and base quantity. The default logic keeps the unit and
 * divides the base quantity by the material's box-to-pcs rate, which the expected numbers take as
 * 12.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.TestWorld;

class ReqApplyBillHelperTest {
    TestWorld w;
    /**
     * noBase is a saved material with only a number, used for rows where no base unit can be
     * found.
     */
    DynamicObject bill, boltMaster, nutMaster, noBase;

    @BeforeEach
    void setUp() {
        w = TestWorld.create();
        bill = newObject("pm_requirapplybill", "org", w.purOrg);
        boltMaster = w.bolt.getDynamicObject("masterid");
        nutMaster = w.nut.getDynamicObject("masterid");
        noBase = save("bd_material", "number", "M05");
    }

    /**
     * Adds one billentry row to the shared bill, with quantities given as text through dec; a null
     * unit or base unit leaves that field empty.
     */
    DynamicObject line(DynamicObject master, DynamicObject unit, DynamicObject baseUnit, String qty, String baseQty) {
        return row(bill, "billentry", "materialmasterid", master, "unit", unit, "baseunit", baseUnit, "qty", dec(qty),
                "baseqty", dec(baseQty));
    }

    /**
     * Compares primary keys rather than objects, and quantities with compareTo so that 2.50 equals
     * 2.5; the unit is read without a null check, so the row must still have a unit.
     */
    static void check(DynamicObject row, DynamicObject unit, DynamicObject baseUnit, String qty) {
        assertEquals(unit == null ? null : unit.getPkValue(), row.getDynamicObject("unit").getPkValue());
        assertEquals(baseUnit == null ? null : baseUnit.getPkValue(),
                row.get("baseunit") == null ? null : row.getDynamicObject("baseunit").getPkValue());
        BigDecimal actual = row.getBigDecimal("qty");
        assertEquals(0, dec(qty).compareTo(actual), qty + " vs " + actual);
    }

    @Test
    void sumLogicTakesBaseUnitAndQuantity() {
        DynamicObject noUnit = line(boltMaster, null, null, "4", "48"); // skipped, the rows after it are not
        DynamicObject fromMaster = line(boltMaster, w.box, null, "2.5", "30");
        DynamicObject given = line(nutMaster, w.box, w.pcs, "1", "12");
        DynamicObject none = line(noBase, w.box, null, "2", "24");
        ReqApplyBillHelper.calSumReqApplyLogical(Collections.singletonList(bill));
        check(fromMaster, w.pcs, w.pcs, "30"); // base unit from the material
        check(given, w.pcs, w.pcs, "12");
        check(none, w.box, null, "2"); // no base unit anywhere: unchanged
        assertNull(noUnit.get("unit"));
        eq("4", noUnit.get("qty"));
    }

    @Test
    void defaultLogicConvertsBaseQuantityIntoTheUnit() {
        DynamicObject noMaterial = line(null, w.box, null, "1", "12"); // skipped, the rows after it are not
        // The quantity starts at 0, so the expected 2.5 can only come from converting baseqty.
        DynamicObject fromMaster = line(boltMaster, w.box, null, "0", "30");
        DynamicObject rounded = line(boltMaster, w.box, w.pcs, "0", "31");
        DynamicObject same = line(nutMaster, w.pcs, null, "0", "7");
        DynamicObject noConversion = line(nutMaster, w.box, null, "5", "7");
        DynamicObject none = line(noBase, w.box, null, "2", "24");
        DynamicObject second = newObject("pm_requirapplybill");
        // The second bill has no org, and its row has no base unit or qty; the assertion on it
        // shows the helper walks every bill in the list, not just the first.
        DynamicObject other = row(second, "billentry", "materialmasterid", boltMaster, "unit", w.box, "baseqty", dec("6"));
        ReqApplyBillHelper.calDefaultReqApplyLogical(Arrays.asList(bill, second));
        check(fromMaster, w.box, w.pcs, "2.5"); // 30 pcs / 12
        check(rounded, w.box, w.pcs, "2.58"); // 31 / 12 = 2.5833, box precision 2
        check(same, w.pcs, w.pcs, "7");
        check(noConversion, w.box, w.pcs, "0"); // no box-pcs conversion for the nut
        check(none, w.box, null, "2");
        check(other, w.box, w.pcs, "0.5"); // 6 / 12, on the second bill
        check(noMaterial, w.box, null, "1");
    }
}
