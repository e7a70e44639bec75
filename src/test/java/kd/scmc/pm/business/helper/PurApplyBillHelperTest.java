/*
 * Tests the purchase-requisition helper. completeBillInfo and batchSetPurApplyDefValue fill empty
 * header and row fields, calcAllAmount and calcuAmount price rows from quantity, price and tax,
 * and two lookups map materials to operators through operator-material control records. setUp adds
 * a second purchaser, operator OP02 in its own group G02, whose user has the settlement org as
 * department, so tests can tell it from the world's current operator. apply() gives a
 * tax-inclusive bill with only org and date. line() and control() add rows and control records
 * before the helper under test runs.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.TestWorld;

class PurApplyBillHelperTest {

    private TestWorld w;
    private DynamicObject buyer, buyers; // a second purchaser (not the current user) and its group

    @BeforeEach
    void setUp() {
        w = TestWorld.create();
        // The group is built unsaved so a member row can be added before its single save.
        buyers = newObject("bd_operatorgroup", "number", "G02", "org", w.purOrg, "operatorgrouptype", "A", "enable", "1");
        DynamicObject user = save("bos_user", "number", "U02", "dept", w.settleOrg);
        DynamicObject member = row(buyers, "entryentity", "operator", user);
        save(buyers);
        // The operator reuses the group member row's key as its id, tying OP02 to that membership.
        buyer = save("bd_operator", "id", member.getPkValue(), "number", "OP02", "operatorid", user, "operatorgrpid", buyers);
    }

    private DynamicObject apply(String entity) {
        // Only org, business date (offset 0) and the tax-inclusive flag are set; everything else
        // is left for the helper to fill.
        return newObject(entity, "org", w.purOrg, "biztime", date(0), "istax", true);
    }

    private static DynamicObject line(DynamicObject bill, Object... keysAndValues) {
        return row(bill, "billentry", keysAndValues);
    }



    /**
     * Casts the primary key, which is a Long for the entities used here.
     */
    private static Long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    /** An audited operator-material control of the org: each pair is a material and its operator. */
    private void control(DynamicObject org, String status, DynamicObject... materialsAndOperators) {
        // Control dimension OPER_MATER, type ALLOW, enable "1"; status is passed in so callers can
        // make audited ("C") or merely saved ("A") records.
        DynamicObject ctrl = newObject("msbd_puropermaterctrl", "org", org, "controldimension", "OPER_MATER",
                "controltype", "ALLOW", "enable", "1", "status", status);
        // The array must hold material/operator pairs, so its length must be even.
        for (int i = 0; i < materialsAndOperators.length; i += 2) {
            DynamicObject op = materialsAndOperators[i + 1];
            // Each row's group is taken from the operator's own operatorgrpid, which is null for
            // an operator with no group.
            row(ctrl, "entryentity", "material", materialsAndOperators[i], "operator", op, "operatorgroup",
                    op.get("operatorgrpid"));
        }
        save(ctrl);
    }

    @Test
    void completeBillInfoFillsAnApplyBillGivenOnlyOrgDateAndRows() {
        DynamicObject bill = apply("pm_purapplybill");
        DynamicObject r = line(bill, "material", w.bolt, "applyqty", dec("10"), "priceandtax", dec("135.6"));

        // The helper fills the given object in place and returns that same object in its list.
        assertSame(bill, PurApplyBillHelper.completeBillInfo(List.of(bill)).get(0));

        is(w.applyBillType, bill.get("billtype"));
        is(w.bizType, bill.get("biztype"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("A", bill.getString("closestatus"));
        is(w.user, bill.get("bizuser"));
        is(w.dept, bill.get("dept"));
        is(w.cny, bill.get("currency"));
        assertEquals("1", bill.getString("version"));
        is(w.lineType, r.get("linetype"));
        is(w.bolt.getDynamicObject("masterid"), r.get("materialmasterid"));
        assertEquals("M01", r.getString("materialname"));
        // Unit box and base unit pcs come from the material; at 12 pcs per box, 10 box gives the
        // base quantity of 120 below.
        is(w.box, r.get("unit"));
        is(w.pcs, r.get("baseunit"));
        // qty is copied from applyqty when it is empty.
        eq("10", r.get("qty"));
        eq("120", r.get("baseqty")); // 10 box x 12
        is(w.operator, r.get("entryoperator"));
        is(w.group, r.get("entryoperatorgroup"));
        is(w.dept, r.get("entrypurdept"));
        is(w.purOrg, r.get("entryreqorg"));
        is(w.dept, r.get("entryreqdept"));
        // The receiving org defaults to the world's warehouse org rather than the purchasing org.
        is(w.warehouse, r.get("entryrecorg"));
        is(w.dept, r.get("entryrecdept"));
        is(w.purOrg, r.get("entrypurog"));
        assertEquals("A", r.getString("rowclosestatus"));
        assertEquals("B", r.getString("entrychangetype"));
        assertEquals(bill.getDate("biztime"), r.getDate("reqdate"));
        assertEquals(bill.getDate("biztime"), r.getDate("purdate"));
        // 13% from the material: 10 x 135.6 = 1356.00, net 1356 / 1.13 = 1200.00, tax 156.00
        is(w.vat, r.get("taxrateid"));
        eq("120", r.get("price"));
        eq("1200", r.get("amount"));
        eq("156", r.get("taxamount"));
        eq("1356", bill.get("totalallamount"));
    }

    @Test
    void completeBillInfoKeepsGivenValues() {
        // The applicant is OP02's user, whose department is the settlement org, so the filled dept
        // shows it was taken from the applicant.
        DynamicObject applicant = buyer.getDynamicObject("operatorid");
        DynamicObject bill = apply("pm_purapplybill");
        // Status, close status and version are preset to check that given values survive;
        // cancelstatus is left empty and is expected to become A.
        bill.set("billstatus", "C");
        bill.set("closestatus", "B");
        bill.set("version", "2");
        bill.set("bizuser", applicant);
        DynamicObject r = line(bill, "material", w.bolt, "unit", w.pcs, "applyqty", dec("10"), "qty", dec("8"),
                "entryoperator", buyer, "rowclosestatus", "B", "purdate", date(5));
        // Row without applyqty: its qty of 3 is kept and baseqty is derived from it.
        DynamicObject noQty = line(bill, "material", w.bolt, "qty", dec("3"));
        // Row with only a base quantity: qty is derived back from it.
        DynamicObject baseOnly = line(bill, "material", w.bolt, "baseqty", dec("24"));

        PurApplyBillHelper.completeBillInfo(List.of(bill));

        assertEquals("B", bill.getString("closestatus"));
        assertEquals("A", bill.getString("cancelstatus"));
        assertEquals("2", bill.getString("version"));
        is(w.settleOrg, bill.get("dept")); // the applicant's department
        is(buyer, r.get("entryoperator"));
        is(w.pcs, r.get("unit"));
        eq("8", r.get("qty"));
        // The row's own unit is pcs, so the base quantity equals qty 8; applyqty 10 does not
        // override a given qty.
        eq("8", r.get("baseqty"));
        assertEquals("B", r.getString("rowclosestatus"));
        assertEquals(date(5), r.getDate("purdate"));
        eq("36", noQty.get("baseqty")); // no apply quantity: 3 box x 12 all the same
        eq("2", baseOnly.get("qty")); // 24 pcs / 12
    }

    @Test
    void batchSetPurApplyDefValueTakesTheMaterialsOperatorOnlyWhenTheOrgAsksForIt() {
        // An audited control links bolt to OP02 in the purchasing org, and purapplyfitoperator set
        // to "true" switches the lookup on for that org.
        control(w.purOrg, "C", w.bolt, buyer);
        DynamicObject param = save("pm_appparameter", "org", w.purOrg, "key", "purapplyfitoperator", "value", "true");
        DynamicObject bill = apply("pm_purapplybill");
        // Made tax-exclusive so rows are priced from price and taxrate.
        bill.set("istax", false);
        DynamicObject r = line(bill, "material", w.bolt, "unit", w.box, "qty", dec("3"), "price", dec("100"), "taxrate", 13);
        // This row names its own operator, which it keeps although the control would assign OP02.
        DynamicObject kept = line(bill, "material", w.bolt, "entryoperator", w.operator, "qty", dec("1"), "price", dec("10"));
        DynamicObject fromBase = line(bill, "material", w.bolt, "baseunit", w.pcs, "baseqty", dec("24"), "price", dec("100"),
                "taxrate", 13);
        // A purchase plan bill goes through the same batch call as the requisition.
        DynamicObject plan = apply("pm_purplanbill");
        DynamicObject planRow = line(plan, "material", w.bolt, "qty", dec("2"), "priceandtax", dec("50"));

        // Both bills are returned and filled in place.
        List<DynamicObject> out = PurApplyBillHelper.batchSetPurApplyDefValue(Arrays.asList(bill, plan));

        assertEquals(2, out.size());
        is(w.user, bill.get("bizuser"));
        is(w.dept, bill.get("dept"));
        is(w.cny, bill.get("currency"));
        is(w.bolt.getDynamicObject("masterid"), r.get("materialmasterid"));
        is(buyer, r.get("entryoperator"));
        is(buyers, r.get("entryoperatorgroup"));
        is(w.operator, kept.get("entryoperator"));
        // 3 x 100 = 300.00, tax 39.00, 339.00; price with tax 113
        eq("300", r.get("amount"));
        eq("39", r.get("taxamount"));
        eq("339", r.get("amountandtax"));
        eq("113", r.get("priceandtax"));
        is(w.box, fromBase.get("unit"));
        eq("2", fromBase.get("qty")); // 24 pcs / 12
        eq("2", fromBase.get("applyqty"));
        // 2 box x 100 = 200 net, 26 tax, 226 with tax.
        eq("226", fromBase.get("amountandtax"));
        eq("575", bill.get("totalallamount")); // 339 + 10 + 226
        assertNull(planRow.get("entryoperator")); // a purchase plan never takes it
        // The plan row's 2 x 50 with tax gives 100.
        eq("100", plan.get("totalallamount"));

        // Turning the parameter off and saving it makes the next batch leave the operator and
        // group empty.
        param.set("value", "false");
        save(param);
        DynamicObject off = apply("pm_purapplybill");
        DynamicObject offRow = line(off, "material", w.bolt, "qty", dec("1"));
        PurApplyBillHelper.batchSetPurApplyDefValue(List.of(off));
        assertNull(offRow.get("entryoperator"));
        assertNull(offRow.get("entryoperatorgroup"));
    }

    @Test
    void calcuAmountPricesRowsFromPriceWithTaxOrPrice() {
        // A 6% code for one row, different from the 13% the material would give.
        DynamicObject vat6 = save("bd_taxrate", "number", "VAT6", "taxrate", 6);
        // No org or date is set; the bill is used only for pricing and totals.
        DynamicObject bill = newObject("pm_purapplybill", "istax", true, "currency", w.cny);
        DynamicObject r = line(bill, "material", w.bolt, "qty", dec("3"), "priceandtax", dec("33.9"));
        DynamicObject own = line(bill, "material", w.bolt, "taxrateid", vat6, "taxrate", 13, "qty", dec("2"),
                "priceandtax", dec("10.6"));
        // A row with no material and no prices comes out at zero and adds nothing to the total.
        DynamicObject unpriced = line(bill, "qty", dec("5"));

        // calcAllAmount prices the rows, sums totalallamount and returns the same bill.
        assertSame(bill, PurApplyBillHelper.calcAllAmount(bill));

        // 3 x 33.9 = 101.70; tax 101.70 / 1.13 x 0.13 = 11.70; net 90.00, price 30
        eq("13", r.get("taxrate"));
        eq("30", r.get("price"));
        eq("11.7", r.get("taxamount"));
        eq("90", r.get("amount"));
        // the row's own 6% code wins: 2 x 10.6 = 21.20, tax 1.20, price 10
        eq("6", own.get("taxrate"));
        eq("1.2", own.get("taxamount"));
        eq("10", own.get("price"));
        eq("0", unpriced.get("amountandtax"));
        // 101.70 + 21.20 + 0 = 122.90.
        eq("122.9", bill.get("totalallamount"));

        // tax-inclusive but only a price: priced from the price; no currency: 10 places
        DynamicObject noCurrency = newObject("pm_purapplybill", "istax", true);
        DynamicObject p = line(noCurrency, "qty", dec("3"), "price", dec("1.111"), "taxrate", 13);
        PurApplyBillHelper.calcuAmount(noCurrency);
        eq("1.25543", p.get("priceandtax")); // 1.111 x 1.13
        eq("3.333", p.get("amount"));
        // 3.333 x 0.13 = 0.43329, and 3.333 + 0.43329 = 3.76629; neither is cut to two places.
        eq("0.43329", p.get("taxamount"));
        eq("3.76629", noCurrency.get("totalallamount"));
    }

    @Test
    void materialFitOperatorTakesAuditedEnabledControlsOfTheOrgAndSkipsInvalidOperators() {
        DynamicObject user = save("bos_user", "number", "U03");
        DynamicObject member = row(buyers, "entryentity", "operator", user);
        save(buyers);
        // OP03 is a second member of group G02, flagged invalid.
        DynamicObject invalid = save("bd_operator", "id", member.getPkValue(), "number", "OP03", "operatorid", user,
                "operatorgrpid", buyers, "invalid", true);
        // M03 and M04 are new materials in pcs with no tax rate, used only as control targets.
        DynamicObject washer = material("M03", w.pcs, w.pcs, null);
        DynamicObject screw = material("M04", w.pcs, w.pcs, null);
        // OP04 belongs to no group, so its control row carries a null group.
        DynamicObject loner = save("bd_operator", "number", "OP04", "operatorid", save("bos_user", "number", "U04"));
        control(w.purOrg, "C", w.bolt, buyer);
        // one record: its valid row returns it, yet the invalid operator and the operator with no group are not taken
        control(w.purOrg, "C", screw, loner, w.nut, invalid, w.bolt, buyer);
        // A control in the settlement org must not count for the purchasing org.
        control(w.settleOrg, "C", w.nut, buyer);
        // Status A is not audited, so the washer's control row is ignored.
        control(w.purOrg, "A", washer, buyer);
        Long org = id(w.purOrg);

        // Keyed by material number: of M01 to M03, only M01 has an audited control in this org
        // with a valid, grouped operator.
        Map<String, Map<String, Object>> byNumber = PurApplyBillHelper.getMaterialFitOperator(org, Set.of("M01", "M02", "M03"));
        assertEquals(Set.of("M01"), byNumber.keySet());
        assertEquals(id(buyer), byNumber.get("M01").get("operator"));
        assertEquals(id(buyers), byNumber.get("M01").get("operatorgroup"));

        // Keyed by material id: the same rule leaves only bolt.
        Map<Long, Map<String, Object>> byId = PurApplyBillHelper.getMaterialFitOperatorNew(org,
                Set.of(id(w.bolt), id(w.nut), id(washer), id(screw)));
        assertEquals(Set.of(id(w.bolt)), byId.keySet());
        assertEquals(id(buyer), byId.get(id(w.bolt)).get("operator"));
        assertEquals(id(buyers), byId.get(id(w.bolt)).get("operatorgroup"));

        // An empty material set or a null org gives null, not an empty map.
        assertNull(PurApplyBillHelper.getMaterialFitOperator(org, Set.of()));
        assertNull(PurApplyBillHelper.getMaterialFitOperatorNew(null, Set.of(id(w.bolt))));
    }
}
