/*
 * Tests the purchase-order helper from end to end on a TestWorld. completeBillInfo and
 * batchSetPurOrderDefValue fill headers, rows and a payment plan, and calcAllAmount, calcuAmount
 * and calcAmountPlan set prices, totals and plan amounts. setDefaultQty and setDefaultReceiveQty
 * handle unit conversion and receive tolerances, and a pre-payment check raises a change event.
 * order() gives a tax-inclusive bill with only org, supplier acme and date; most expectations are
 * worked numbers from bolt (12 pcs per box, 13%) and nut (in pcs, no rate). The event test must
 * call getPrePayAmountSum before the bills are changed and saved, and compareAndExcuteEvent
 * afterwards with the same OperateOption.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.scmc.pm.TestWorld;

class PurOrderBillHelperTest {

    private TestWorld w;

    @BeforeEach
    void setUp() {
        w = TestWorld.create();
    }

    private DynamicObject order() {
        // A tax-inclusive order with only org, supplier, business date and that flag; the helper
        // fills the rest.
        return newObject("pm_purorderbill", "org", w.purOrg, "supplier", w.acme, "biztime", date(0), "istax", true);
    }

    private static DynamicObject line(DynamicObject bill, DynamicObject material, DynamicObject unit, String qty, String priceAndTax) {
        // Quantity and price with tax are given as strings and turned into decimals.
        return row(bill, "billentry", "material", material, "unit", unit, "qty", dec(qty), "priceandtax", dec(priceAndTax));
    }



    private static DynamicObjectCollection rows(DynamicObject bill, String entry) {
        return bill.getDynamicObjectCollection(entry);
    }

    @Test
    void completeBillInfoFillsAnOrderGivenOnlyOrgSupplierDateAndRows() {
        DynamicObject bill = order();
        line(bill, w.bolt, w.box, "10", "135.6");
        line(bill, w.nut, w.pcs, "200", "0.565");
        // The list holds the same object, filled in place.
        assertSame(bill, PurOrderBillHelper.completeBillInfo(List.of(bill)).get(0));

        is(w.orderBillType, bill.get("billtype"));
        is(w.bizType, bill.get("biztype"));
        // Each status is expected to default to A; the message names the failing field.
        for (String status : new String[] {"billstatus", "closestatus", "cancelstatus", "changestatus"}) {
            assertEquals("A", bill.getString(status), status);
        }
        is(w.operator, bill.get("operator"));
        is(w.group, bill.get("operatorgroup"));
        is(w.dept, bill.get("dept"));
        is(w.settleOrg, bill.get("settleorg"));
        is(w.acmeLinkman, bill.get("linkman"));
        // Linkman and address come from supplier acme; invoicing goes to globex, while providing
        // and receiving stay with acme.
        assertEquals("1 Harbour Road", bill.getString("address"));
        is(w.acme, bill.get("providersupplier"));
        is(w.globex, bill.get("invoicesupplier"));
        is(w.acme, bill.get("receivesupplier"));
        is(w.payCond, bill.get("paycondition"));
        is(w.settleType, bill.get("settletype"));
        is(w.cny, bill.get("currency"));
        is(w.cny, bill.get("settlecurrency"));
        is(w.exRateTable, bill.get("exratetable"));
        // Currency and settlement currency are both CNY, so the rate is 1.
        eq("1", bill.get("exchangerate"));
        assertEquals("D", bill.getString("exchangetype"));
        assertEquals("B", bill.getString("paymode"));
        assertEquals("1", bill.getString("version"));

        // Rows keep insertion order: index 0 is bolt, index 1 is nut.
        DynamicObject bolt = rows(bill, "billentry").get(0), nut = rows(bill, "billentry").get(1);
        assertEquals("A", bolt.getString("rowclosestatus"));
        assertEquals("A", bolt.getString("rowterminatestatus"));
        assertEquals("B", bolt.getString("entrychangetype"));
        is(w.lineType, bolt.get("linetype"));
        is(w.bolt.getDynamicObject("masterid"), bolt.get("materialmasterid"));
        assertEquals("M01", bolt.getString("materialname"));
        is(w.pcs, bolt.get("baseunit"));
        eq("120", bolt.get("baseqty")); // 10 box x 12
        // Nut is bought in pcs, its base unit, so baseqty equals qty 200.
        eq("200", nut.get("baseqty"));
        is(w.purOrg, bolt.get("entryreqorg"));
        is(w.dept, bolt.get("entryreqdept"));
        is(w.warehouse, bolt.get("entryrecorg"));
        is(w.settleOrg, bolt.get("entrysettleorg"));
        is(w.settleOrg, bolt.get("entrypayorg"));
        is(w.purOrg, bolt.get("entrypurorg"));
        // P01 has no company and does not settle for W01, so W01's settlement org S01 owns the goods
        assertEquals("bos_org", bolt.getString("ownertype"));
        is(w.settleOrg, bolt.get("owner"));
        // With no tolerance on bolt here, the receive limits equal the quantities themselves, 10
        // box and 120 pcs.
        eq("10", bolt.get("receiveqtyup"));
        eq("10", bolt.get("receiveqtydown"));
        eq("120", bolt.get("receivebaseqtyup"));
        eq("120", bolt.get("receivebaseqtydown"));
        assertEquals(bill.getDate("biztime"), bolt.getDate("deliverdate"));
        // bolt: 13% from the material; 10 x 135.6 = 1356.00, net 1356 / 1.13 = 1200.00, tax 156.00
        is(w.vat, bolt.get("taxrateid"));
        eq("120", bolt.get("price"));
        eq("1200", bolt.get("amount"));
        eq("156", bolt.get("taxamount"));
        eq("1356", bolt.get("amountandtax"));
        // The settlement currency equals the currency at rate 1, so the settlement amount matches.
        eq("1356", bolt.get("curamountandtax"));
        // nut: no tax rate anywhere; 200 x 0.565 = 113.00
        eq("0", nut.get("taxrate"));
        eq("113", nut.get("amount"));
        // 1200 + 113 = 1313 net; 156 tax; 1469 with tax.
        eq("1313", bill.get("totalamount"));
        eq("156", bill.get("totaltaxamount"));
        eq("1469", bill.get("totalallamount"));

        // Two plan rows are expected from the filled payment condition.
        DynamicObjectCollection plan = rows(bill, "purbillentry_pay");
        assertEquals(2, plan.size());
        assertEquals("Advance", plan.get(0).getString("payname"));
        eq("440.70", plan.get(0).get("payamount")); // 1469 x 30%
        assertTrue(plan.get(0).getBoolean("isprepay"));
        assertEquals("B", plan.get(0).getString("pretimepoint"));
        assertEquals(bill.getDate("biztime"), plan.get(0).getDate("paydate"));
        eq("1028.30", plan.get(1).get("payamount")); // 1469 - 440.70
        assertEquals("", plan.get(1).getString("pretimepoint"));
        // The balance is due 30 days after the business date, and its pre-payment time point is
        // empty.
        assertEquals(date(30), plan.get(1).getDate("paydate"));
        assertEquals("B", plan.get(1).getString("payentrychangetype"));
    }

    @Test
    void completeBillInfoKeepsGivenValuesAndSkipsBillsWithoutOrg() {
        // Business type number 130, saved with the default line type; the owner check below
        // expects it to be treated as VMI.
        DynamicObject vmi = save("bd_biztype", "number", "130", "linetype", w.lineType);
        DynamicObject bill = order();
        bill.set("billstatus", "C");
        bill.set("closestatus", "B");
        bill.set("version", "3");
        bill.set("biztype", vmi);
        bill.set("settlecurrency", w.usd);
        bill.set("operator", w.operator);
        DynamicObject r = line(bill, w.bolt, w.box, "1", "113");
        r.set("rowclosestatus", "B");
        // Without an org, the helper skips this bill entirely.
        DynamicObject noOrg = newObject("pm_purorderbill", "supplier", w.acme);
        // An empty input list yields null.
        assertNull(PurOrderBillHelper.completeBillInfo(List.of()));

        List<DynamicObject> out = PurOrderBillHelper.completeBillInfo(Arrays.asList(noOrg, bill));

        // Only the bill with an org comes back.
        assertEquals(1, out.size());
        assertNull(noOrg.get("billtype"));
        // an audited bill keeps its statuses and version; only empty ones are filled
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("B", bill.getString("closestatus"));
        assertEquals("A", bill.getString("cancelstatus"));
        assertEquals("3", bill.getString("version"));
        assertEquals("B", r.getString("rowclosestatus"));
        assertEquals("A", r.getString("rowterminatestatus"));
        is(vmi, bill.get("biztype"));
        is(w.group, bill.get("operatorgroup")); // the given operator's group
        // VMI business type: the supplier owns the goods
        assertEquals("bd_supplier", r.getString("ownertype"));
        assertEquals(w.acme.getPkValue(), r.getDynamicObject("owner").getPkValue());
        // USD -> CNY at 7 (direct): 113.00 = 100.00 + 13.00 becomes 791.00 = 700.00 + 91.00
        is(w.usd, bill.get("settlecurrency"));
        // The preset USD is kept, and the rate is filled from the world's exchange-rate table.
        eq("7", bill.get("exchangerate"));
        eq("113", r.get("amountandtax"));
        eq("791", r.get("curamountandtax"));
        eq("91", r.get("curtaxamount"));
        eq("700", r.get("curamount"));
        eq("113", r.get("amountup")); // audited: the amount ceiling defaults to the amount with tax
    }

    @Test
    void batchSetPurOrderDefValueFillsOrdersWithBillTypeAndTakesReceiveToleranceFromMaterial() {
        // Tolerances are set on bolt and saved before the batch call.
        w.bolt.set("iscontrolqty", true);
        w.bolt.set("receiverateup", 10);
        w.bolt.set("receiveratedown", 5);
        w.bolt.set("iscontrolday", true);
        w.bolt.set("receivedayup", 3);
        w.bolt.set("receivedaydown", 2);
        save(w.bolt);
        // noType gets no bill type and is dropped from the result.
        DynamicObject bill = order(), noType = order(), vmiBill = order();
        for (DynamicObject b : new DynamicObject[] {bill, vmiBill}) {
            b.set("billtype", w.orderBillType);
            row(b, "billentry", "material", w.bolt, "qty", dec("10"), "priceandtax", dec("135.6"), "taxrate", 13,
                    "entryreqorg", w.purOrg, "entryrecorg", w.warehouse);
        }
        // Business type 1301 makes the third order VMI, so its owner becomes the supplier.
        vmiBill.set("biztype", save("bd_biztype", "number", "1301"));

        List<DynamicObject> out = PurOrderBillHelper.batchSetPurOrderDefValue(Arrays.asList(bill, noType, vmiBill));

        assertEquals(2, out.size());
        assertFalse(out.contains(noType));
        is(w.operator, bill.get("operator"));
        is(w.group, bill.get("operatorgroup"));
        is(w.bizType, bill.get("biztype"));
        is(w.settleOrg, bill.get("settleorg"));
        is(w.cny, bill.get("currency"));
        eq("1", bill.get("exchangerate"));
        DynamicObject r = rows(bill, "billentry").get(0);
        is(w.lineType, r.get("linetype"));
        is(w.settleOrg, r.get("entrysettleorg"));
        is(w.settleOrg, r.get("entrypayorg"));
        is(w.bolt.getDynamicObject("masterid"), r.get("materialmasterid"));
        is(w.box, r.get("unit"));
        is(w.pcs, r.get("baseunit"));
        eq("120", r.get("baseqty"));
        is(w.settleOrg, r.get("owner"));
        // material tolerance +10% / -5%: 10 box -> 11.00 / 9.50, 120 pcs -> 132 / 114
        assertTrue(r.getBoolean("iscontrolqty"));
        // The row's rate is copied from the material.
        eq("10", r.get("receiverateup"));
        eq("11", r.get("receiveqtyup"));
        eq("9.5", r.get("receiveqtydown"));
        eq("132", r.get("receivebaseqtyup"));
        eq("114", r.get("receivebaseqtydown"));
        // The day tolerances of 3 and 2 also come from the material.
        assertEquals(3, r.getInt("receivedayup"));
        assertEquals(2, r.getInt("receivedaydown"));
        eq("1200", r.get("amount"));
        eq("1356", bill.get("totalallamount"));
        DynamicObjectCollection plan = rows(bill, "purbillentry_pay");
        eq("406.80", plan.get(0).get("payamount")); // 1356 x 30%
        // 1356 - 406.80 = 949.20.
        eq("949.20", plan.get(1).get("payamount"));
        assertEquals("B", plan.get(0).getString("pretimepoint"));
        assertEquals("", plan.get(1).getString("pretimepoint"));
        DynamicObject vmiRow = rows(vmiBill, "billentry").get(0);
        assertEquals("bd_supplier", vmiRow.getString("ownertype"));
        assertEquals(w.acme.getPkValue(), vmiRow.getDynamicObject("owner").getPkValue());
    }

    @Test
    void calcAllAmountLeavesCancelledRowsOutOfTotalsAndSplitsThePlan() {
        // ispayrate true means plan amounts are computed from each row's payrate.
        DynamicObject bill = newObject("pm_purorderbill", "istax", true, "currency", w.cny, "settlecurrency", w.cny,
                "exchangerate", 1, "ispayrate", true);
        row(bill, "billentry", "qty", 10, "priceandtax", dec("11.3"), "taxrate", 13);
        // Change type C marks this row as cancelled; it is still priced like any other row.
        DynamicObject cancelled = row(bill, "billentry", "qty", 5, "priceandtax", dec("22.6"), "taxrate", 13,
                "entrychangetype", "C");
        row(bill, "purbillentry_pay", "payname", "Advance", "payrate", 30, "isprepay", true);
        row(bill, "purbillentry_pay", "payname", "Balance", "payrate", 70);

        assertSame(bill, PurOrderBillHelper.calcAllAmount(bill));

        eq("113", cancelled.get("amountandtax")); // priced, but not counted
        // Only the first row counts: 10 x 11.3 = 113 with tax, 100 net, 13 tax.
        eq("100", bill.get("totalamount"));
        eq("13", bill.get("totaltaxamount"));
        eq("113", bill.get("totalallamount"));
        eq("33.90", rows(bill, "purbillentry_pay").get(0).get("payamount"));
        eq("79.10", rows(bill, "purbillentry_pay").get(1).get("payamount"));
        // Overriding the total and recalculating the plan shows that calcAmountPlan works from
        // totalallamount: 200 x 30% = 60.
        bill.set("totalallamount", 200);
        PurOrderBillHelper.calcAmountPlan(bill);
        eq("60", rows(bill, "purbillentry_pay").get(0).get("payamount"));
        bill.set("ispayrate", false); // paying by amount: the amounts entered stay
        rows(bill, "purbillentry_pay").get(0).set("payamount", 50);
        PurOrderBillHelper.calcAmountPlan(bill);
        eq("50", rows(bill, "purbillentry_pay").get(0).get("payamount"));

        // Context for the shared payment-plan logic, which maps the plan entry key for this
        // entity.
        CommonContext ctx = PurOrderBillHelper.getPayPlanCommonText("pm_purorderbill");
        assertEquals("pm_purorderbill", ctx.getEntityId());
        assertEquals("purbillentry_pay", ctx.getProperytMapping().get("entrynum"));
        Map<String, String> mapping = PurOrderBillHelper.getPlanCommonFieldMapping();
        // Fifteen field mappings; three are spot-checked.
        assertEquals(15, mapping.size());
        assertEquals("paycondition", mapping.get("amountcondition"));
        assertEquals("payamount", mapping.get("amount"));
        assertEquals("purchase", mapping.get("plantype"));
    }

    @Test
    void calcuAmountPricesGiftsAtNothingKeepsGivenAmountsAndSetsCeilingsOfSubmittedBills() {
        DynamicObject bill = newObject("pm_purorderbill", "billstatus", "B", "istax", true, "currency", w.cny,
                "settlecurrency", w.cny, "exchangerate", 1, "inputamount", true);
        DynamicObject gift = line(bill, w.nut, w.pcs, "2", "56.5");
        // The gift row is marked with ispresent.
        gift.set("ispresent", true);
        gift.set("taxrate", 13);
        // Its priceandtax of 999 has no effect, because the given amounts are kept.
        DynamicObject given = line(bill, w.nut, w.pcs, "1", "999");
        given.set("amount", dec("50"));
        given.set("taxamount", dec("6.5"));
        given.set("amountandtax", dec("56.5"));
        DynamicObject capped = line(bill, w.nut, w.pcs, "1", "11.3");
        capped.set("taxrate", 13);
        capped.set("iscontrolamountup", true);
        // A controlled ceiling of 80 stays; the given row, which has no control, gets its amount
        // with tax, 56.5, as the ceiling.
        capped.set("amountup", 80);

        PurOrderBillHelper.calcuAmount(bill);

        // gift: 100% discount, 2 x 56.5 = 113.00 off
        assertEquals("B", gift.getString("discounttype"));
        eq("100", gift.get("discountrate"));
        eq("113", gift.get("discountamount"));
        eq("0", gift.get("amountandtax"));
        eq("50", given.get("amount"));
        eq("56.5", given.get("curamountandtax"));
        eq("56.5", given.get("amountup"));
        eq("80", capped.get("amountup"));
        // 1 x 11.3 = 11.3 with tax, 10 net, 1.3 tax.
        eq("11.3", capped.get("amountandtax"));
        eq("60", bill.get("totalamount")); // 0 + 50 + 10
        eq("7.8", bill.get("totaltaxamount")); // 0 + 6.5 + 1.3
        eq("67.8", bill.get("totalallamount"));
        assertFalse(bill.getBoolean("inputamount"));
    }

    @Test
    void setDefaultQtyConvertsBetweenUnitBaseUnitAndAuxiliaryUnit() {
        // kg with precision 3; the conversions say 1 box = 12 pcs and 1 pcs = 1/4 kg, so 4 pcs
        // make 1 kg.
        DynamicObject kg = save("bd_measureunits", "number", "kg", "precision", 3);
        save("bd_measureunitconv", "srcunit", w.box, "desunit", w.pcs, "numerator", 12, "denominator", 1);
        save("bd_measureunitconv", "srcunit", w.pcs, "desunit", kg, "numerator", 1, "denominator", 4);
        DynamicObject bill = order();
        // Direction B, C or A, set on each material master, decides which quantities are derived
        // (see qtyRow).
        DynamicObject uinv = qtyRow(bill, kg, "B", "qty", "2"), both = qtyRow(bill, kg, "C", "baseqty", "25");
        DynamicObject fromAux = qtyRow(bill, kg, "A", "auxqty", "3"), auxKept = qtyRow(bill, kg, "A", "qty", "1");
        // Without a material no conversion applies, and baseqty stays 0.
        DynamicObject noMaterial = row(bill, "billentry", "unit", w.box, "baseunit", w.pcs, "qty", dec("2"));
        for (DynamicObject r : rows(bill, "billentry")) {
            PurOrderBillHelper.setDefaultQty(r);
        }
        eq("24", uinv.get("baseqty")); // 2 box x 12
        eq("6", uinv.get("auxqty")); // 24 pcs / 4
        eq("6.25", both.get("auxqty")); // 25 / 4
        eq("2.08", both.get("qty")); // 25 / 12 = 2.0833 at box precision 2
        eq("12", fromAux.get("baseqty")); // 3 kg x 4
        // 3 kg = 12 pcs = 1 box.
        eq("1", fromAux.get("qty"));
        // Direction A still converts qty to baseqty: 1 box = 12 pcs.
        eq("12", auxKept.get("baseqty"));
        eq("0", auxKept.get("auxqty")); // direction A never derives the auxiliary quantity
        eq("0", noMaterial.get("baseqty"));
    }

    /** A row of a new material whose auxiliary unit is kg, converted in the given direction. */
    private DynamicObject qtyRow(DynamicObject bill, DynamicObject kg, String dir, String qtyKey, String qty) {
        // The number joins the direction and the quantity key, e.g. "WBqty", so each row gets its
        // own material.
        DynamicObject material = material("W" + dir + qtyKey, w.pcs, w.box, null);
        DynamicObject master = material.getDynamicObject("masterid");
        // The auxiliary unit and the conversion direction live on the master, so the master is
        // saved, not the purchase info.
        master.set("auxptyunit", kg);
        master.set("unitconvertdir", dir);
        save(master);
        return row(bill, "billentry", "material", material, "unit", w.box, "baseunit", w.pcs, "auxunit", kg, qtyKey, dec(qty));
    }

    @Test
    void setDefaultReceiveQtyUsesTheMaterialRatesUnlessTheRowHasLimitsOrRates() {
        w.bolt.set("receiverateup", dec("5"));
        w.bolt.set("receiveratedown", dec("3.3"));
        w.pcs.set("precisionaccount", "3");
        DynamicObject bill = order();
        // Three rows of 10 box / 120 pcs: one takes the material's rates, one has its own upper
        // rate, one has fixed limits.
        DynamicObject fromMaterial = receiveRow(bill), own = receiveRow(bill), fixed = receiveRow(bill);
        own.set("receiverateup", 20);
        fixed.set("receiveqtyup", 1);
        fixed.set("receiveqtydown", 2);
        fixed.set("receivebaseqtyup", 3);
        fixed.set("receivebaseqtydown", 4);
        for (DynamicObject r : rows(bill, "billentry")) {
            PurOrderBillHelper.setDefaultReceiveQty(r);
        }
        eq("5", fromMaterial.get("receiverateup"));
        eq("10.5", fromMaterial.get("receiveqtyup")); // 10 x 1.05
        eq("9.67", fromMaterial.get("receiveqtydown")); // 10 x 0.967
        // 120 x 1.05 = 126.
        eq("126", fromMaterial.get("receivebaseqtyup"));
        eq("117", fromMaterial.get("receivebaseqtydown")); // 116.04 rounded up (pcs rounds up)
        eq("12", own.get("receiveqtyup")); // the row's own 20%
        eq("144", own.get("receivebaseqtyup"));
        // The own row sets no lower rate, so the material's 3.3% still applies.
        eq("9.67", own.get("receiveqtydown"));
        // Limits already set on the row are left as they are.
        eq("1", fixed.get("receiveqtyup"));
        eq("4", fixed.get("receivebaseqtydown"));
    }

    private DynamicObject receiveRow(DynamicObject bill) {
        return row(bill, "billentry", "material", w.bolt, "unit", w.box, "baseunit", w.pcs, "qty", dec("10"),
                "baseqty", dec("120"), "iscontrolqty", true);
    }

    /**
     * A saved order with one pre-payment row of the given amount and time point, one ordinary row
     * of 700, and the over-payment flag.
     */
    private DynamicObject savedOrder(boolean allowOverPay, String prePay, String timePoint) {
        DynamicObject bill = order();
        bill.set("isallowoverpay", allowOverPay);
        row(bill, "purbillentry_pay", "isprepay", true, "payamount", dec(prePay), "pretimepoint", timePoint);
        row(bill, "purbillentry_pay", "isprepay", false, "payamount", dec("700"));
        return save(bill);
    }

    @Test
    void prePayChangeRaisesTheEventForOrdersWhosePrePaymentChangedUnlessOverPayIsAllowed() {
        DynamicObject changed = savedOrder(false, "300", "B"), sameSum = savedOrder(false, "200", "B"),
                overPay = savedOrder(true, "100", "B"), dropped = savedOrder(false, "60", "B");
        // A second pre-payment row with time point A; the recorded sum stays 200, so only time
        // point B rows count.
        row(sameSum, "purbillentry_pay", "isprepay", true, "payamount", dec("50"), "pretimepoint", "A");
        save(sameSum);
        DynamicObject[] bills = {changed, sameSum, overPay, dropped};
        OperateOption option = OperateOption.create();
        // Records each bill's pre-payment sum in the option under a key built from its id, before
        // anything changes.
        PurOrderBillHelper.getPrePayAmountSum(bills, option);
        eq("300", dec(option.getVariableValue(PurOrderBillHelper.getBillPayMountKey((Long) changed.getPkValue()))));
        eq("200", dec(option.getVariableValue(PurOrderBillHelper.getBillPayMountKey((Long) sameSum.getPkValue()))));

        // changed: its pre-payment goes from 300 to 400.
        rows(changed, "purbillentry_pay").get(0).set("payamount", 400);
        rows(sameSum, "purbillentry_pay").get(2).set("payamount", 80); // time point A does not count
        // Index 1 is the ordinary 700 row, raised to 900; it is not a pre-payment, so sameSum's
        // sum stays 200.
        rows(sameSum, "purbillentry_pay").get(1).set("payamount", 900);
        // overPay's pre-payment changes, but it allows over-payment and so raises nothing.
        rows(overPay, "purbillentry_pay").get(0).set("payamount", 150);
        // dropped: its only counted pre-payment row stops being one, so its sum goes from 60 to 0.
        rows(dropped, "purbillentry_pay").get(0).set("isprepay", false);
        HashSet<Long> ids = new HashSet<>();
        for (DynamicObject b : bills) {
            // The changes are saved so the comparison can load stored bills by id.
            ids.add((Long) save(b).getPkValue());
        }
        // Compares the stored sums with those recorded in option, and is expected to raise a
        // single event for the bills whose sum changed.
        PurOrderBillHelper.compareAndExcuteEvent(ids, "pm_purorderbill", option);

        List<String[]> events = EventServiceHelper.getRaisedEvents();
        assertEquals(1, events.size());
        assertEquals("PrePayAmountChangeEvent", events.get(0)[0]);
        // The event parameter is JSON holding the entity key and a JSON array of bill ids.
        Map<?, ?> param = SerializationUtils.fromJsonString(events.get(0)[1], Map.class);
        assertEquals("pm_purorderbill", param.get("entityno"));
        long[] billIds = SerializationUtils.fromJsonString((String) param.get("billids"), long[].class);
        // Sorting both arrays makes the check independent of id order.
        Arrays.sort(billIds);
        long[] expected = {(Long) changed.getPkValue(), (Long) dropped.getPkValue()};
        Arrays.sort(expected);
        assertArrayEquals(expected, billIds);

        // With events cleared and sums recorded afresh from the saved state, a second comparison
        // finds no change.
        EventServiceHelper.clearRaisedEvents();
        OperateOption again = OperateOption.create();
        PurOrderBillHelper.getPrePayAmountSum(bills, again);
        PurOrderBillHelper.compareAndExcuteEvent(ids, "pm_purorderbill", again);
        assertTrue(EventServiceHelper.getRaisedEvents().isEmpty());
    }
}
