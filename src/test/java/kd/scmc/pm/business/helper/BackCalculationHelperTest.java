/*
 * Checks BackCalculationHelper, which works back from an entered row amount, tax rate or exchange
 * rate to the row's other amounts, prices and local figures, and updates head totals. Every bill
 * is a saved purchase order at a direct rate of 7 unless a test changes the rate and type on the
 * bill before the call. Row indexes passed as int arrays pick the rows to recompute, and a row
 * left out keeps its stored values. Some calls take a BillModel built on the bill and others take
 * null.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestWorld.eq;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillModel;
import kd.scmc.pm.TestWorld;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;

class BackCalculationHelperTest {
    static final String NONE = DiscountTypeEnum.NULL.getValue(), RATE = DiscountTypeEnum.DISRATE.getValue(),
            UNIT = DiscountTypeEnum.UNITDIS.getValue(), FIXED = DiscountTypeEnum.FIXEDDIS.getValue();
    /**
     * A fresh world for each test, built by setUp.
     */
    TestWorld w;

    @BeforeEach
    void setUp() {
        w = TestWorld.create();
    }


    static void fields(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            eq((String) kv[i + 1], o.get((String) kv[i]));
        }
    }

    static Object[] r(Object... kv) {
        return kv;
    }

    /** A bill in USD (amounts 2 places) with local currency CNY (2 places) at a direct rate of 7. */
    DynamicObject bill(boolean tax, Object[]... rows) {
        // Here the rate is the number 7 rather than text, and every row array must use billentry
        // field names.
        DynamicObject b = TestWorld.newObject("pm_purorderbill", "istax", tax, "exchangerate", 7, "exchangetype",
                ExchangeTypeEnum.DIRECT.getValue(), "currency", w.cny, "settlecurrency", w.usd);
        for (Object[] r : rows) {
            TestWorld.row(b, "billentry", r);
        }
        return TestWorld.save(b);
    }

    /**
     * Reads a row by its position in the bill's entry collection.
     */
    static DynamicObject row(DynamicObject bill, int i) {
        return bill.getDynamicObjectCollection("billentry").get(i);
    }

    @Test
    void backCalculationFromAmountWithTax() {
        // The second row is not in the index array, so it is left as saved.
        DynamicObject bill = bill(true,
                r("qty", 10, "taxrate", 13, "amountandtax", 226, "amount", 100, "taxamount", 13, "discounttype", NONE),
                r("qty", 1, "amountandtax", 50, "amount", 50));
        // Head totals are set to match the rows before the call: 100 + 50 and 13.
        bill.set("totalamount", 150);
        bill.set("totaltaxamount", 13);
        // Recomputes row 0 from its amount with tax, without a model.
        BackCalculationHelper.backCalculation(bill, new int[] {0}, "amountandtax", null);
        // 226 = 200 + tax 26; local x7; prices 226/10 = 22.6 and 22.6/1.13 = 20
        fields(row(bill, 0), "amountandtax", "226", "taxamount", "26", "amount", "200", "curamountandtax", "1582",
                "curtaxamount", "182", "curamount", "1400", "priceandtax", "22.6", "price", "20", "discountamount", "0");
        // head totals moved by the row's differences: tax +13, amount +100
        fields(bill, "totaltaxamount", "26", "totalamount", "250");
        fields(row(bill, 1), "amount", "50", "curamount", "0");
    }

    @Test
    void backCalculationFromAmountThroughModel() {
        // The amount of 200 disagrees with the stored tax of 13 and total of 113; the call takes
        // amount as the entered figure and rebuilds the others from it.
        DynamicObject bill = bill(false, r("qty", 10, "taxrate", 13, "amount", 200, "taxamount", 13, "amountandtax", 113));
        bill.set("totaltaxamount", 13);
        bill.set("totalallamount", 113);
        // Tax is 200 x 13% = 26 and 200 + 26 = 226; local 1400, 182 and 1582 at rate 7; price 200
        // / 10 = 20.
        BackCalculationHelper.backCalculation(bill, new int[] {0}, "amount", new BillModel(bill));
        fields(row(bill, 0), "amount", "200", "taxamount", "26", "amountandtax", "226", "curamount", "1400",
                "curtaxamount", "182", "curamountandtax", "1582", "price", "20", "priceandtax", "22.6");
        // totals moved by +13 tax and +113 amount with tax
        fields(bill, "totaltaxamount", "26", "totalallamount", "226");
    }

    @Test
    void wholeBillFromAmountWithTaxThroughModel() {
        // Rows carry only the amount with tax; row 2 has no tax rate, so its tax is 0 and its
        // price is 50 / 4 = 12.5.
        DynamicObject bill = bill(true, r("qty", 10, "taxrate", 13, "amountandtax", 113),
                r("qty", 4, "amountandtax", 50));
        BillModel model = new BillModel(bill);
        // backCalculsettlecurrency recomputes every row from the named field and sets all three
        // head totals: 100 + 50, 13 + 0 and 113 + 50.
        BackCalculationHelper.backCalculsettlecurrency(bill, "amountandtax", model);
        fields(row(bill, 0), "amount", "100", "taxamount", "13", "curamountandtax", "791", "curamount", "700",
                "priceandtax", "11.3", "price", "10");
        fields(row(bill, 1), "amount", "50", "taxamount", "0", "curamountandtax", "350", "price", "12.5");
        fields(bill, "totalallamount", "163", "totalamount", "150", "totaltaxamount", "13");
        // Clearing a total before each further call shows that the call writes it again.
        bill.set("totalallamount", 0);
        BackCalculationHelper.backCalculsettlecurrencyIstax(bill, "amountandtax", model);
        eq("163", bill.get("totalallamount"));
        bill.set("totalallamount", 0);
        bill.set("totalamount", 0);
        // With true, backCalculationWholeBillIsTax restores all three totals: 163, 150 and 13.
        BackCalculationHelper.backCalculationWholeBillIsTax(bill, true, model);
        fields(bill, "totalallamount", "163", "totalamount", "150", "totaltaxamount", "13");
    }

    @Test
    void wholeBillFromAmountWithoutModel() {
        // On a non-tax bill the amounts are the inputs, so tax 100 x 13% = 13 and 113 with tax are
        // derived.
        DynamicObject bill = bill(false, r("qty", 10, "taxrate", 13, "amount", 100), r("qty", 4, "amount", 50));
        // The false flag matches the bill's istax, and no model is used.
        BackCalculationHelper.backCalculationWholeBillIsTax(bill, false, null);
        fields(row(bill, 0), "taxamount", "13", "amountandtax", "113", "curamount", "700", "curtaxamount", "91",
                "curamountandtax", "791", "price", "10", "priceandtax", "11.3");
        // Row 2 has no tax rate, so its amount with tax is 50 and both prices are 12.5.
        fields(row(bill, 1), "amountandtax", "50", "price", "12.5", "priceandtax", "12.5");
        fields(bill, "totalallamount", "163", "totalamount", "150", "totaltaxamount", "13");
        bill.set("totalallamount", 0);
        // The total is the same 163 when the named field is amount rather than amount with tax,
        // again without a model.
        BackCalculationHelper.backCalculsettlecurrencyIstax(bill, "amount", null);
        eq("163", bill.get("totalallamount"));
    }

    @Test
    void pricesFromAmountWithTaxForEachDiscountType() {
        // One row for each discount type plus a zero-quantity row; prices are derived from the
        // amount with tax.
        DynamicObject bill = bill(true,
                r("qty", 10, "taxrate", 13, "amountandtax", 113, "discounttype", NONE),
                r("qty", 10, "taxrate", 13, "amountandtax", "101.7", "discounttype", RATE, "discountrate", 10),
                r("qty", 10, "taxrate", 13, "amountandtax", 93, "discounttype", UNIT, "discountrate", 2),
                r("qty", 10, "taxrate", 13, "amountandtax", 108, "discounttype", FIXED, "discountrate", 2,
                        "discountamount", 5),
                r("qty", 0, "taxrate", 13, "amountandtax", 50, "discounttype", RATE, "discountrate", 10));
        // The fixed-discount row 3 gets its own call with the extra true; the others use the
        // two-argument form.
        BackCalculationHelper.backCalculationPrice(bill, new int[] {0, 1, 2, 4});
        BackCalculationHelper.backCalculationPrice(bill, new int[] {3}, true);
        fields(row(bill, 0), "priceandtax", "11.3", "price", "10", "discountamount", "0");
        // 10.17 / (1 - 10%) = 11.3, discount 11.3 x 10 x 10% = 11.30
        fields(row(bill, 1), "priceandtax", "11.3", "price", "10", "discountamount", "11.30", "discountrate", "10");
        // 9.3 + 2 = 11.3, discount 2 x 10 = 20
        fields(row(bill, 2), "priceandtax", "11.3", "price", "10", "discountamount", "20", "discountrate", "2");
        // fixed discount kept, rate 5/10 = 0.5, (108 + 5)/10 = 11.3
        fields(row(bill, 3), "priceandtax", "11.3", "price", "10", "discountamount", "5", "discountrate", "0.5");
        // Zero quantity gives zero prices and discount, while the discount rate keeps its entered
        // 10.
        fields(row(bill, 4), "priceandtax", "0", "price", "0", "discountamount", "0", "discountrate", "10");
    }

    @Test
    void pricesFromAmountWithoutTaxForEachDiscountType() {
        // Non-tax rows: the price is derived from the amount, then price with tax as price x 1.13.
        DynamicObject bill = bill(false,
                r("qty", 10, "taxrate", 13, "amount", 90, "discounttype", RATE, "discountrate", 10),
                r("qty", 10, "taxrate", 13, "amount", 80, "discounttype", UNIT, "discountrate", 2),
                r("qty", 10, "taxrate", 13, "amount", 90, "discounttype", FIXED, "discountamount", "11.3"),
                r("qty", 10, "taxrate", 13, "amount", 100, "discounttype", NONE));
        BackCalculationHelper.backCalculationPrice(bill, new int[] {0, 1, 3});
        BackCalculationHelper.backCalculationPrice(bill, new int[] {2}, true);
        // 9 / 0.9 = 10; discount 11.3 x 10 x 10% = 11.30
        fields(row(bill, 0), "price", "10", "priceandtax", "11.3", "discountamount", "11.30");
        // 8 + 2 = 10; discount 2 x 10 x 1.13 = 22.60
        fields(row(bill, 1), "price", "10", "priceandtax", "11.3", "discountamount", "22.60");
        // rate 11.3/10/1.13 = 1, price 9 + 1 = 10
        fields(row(bill, 2), "price", "10", "priceandtax", "11.3", "discountamount", "11.3", "discountrate", "1");
        // No discount: 100 / 10 = 10, 10 x 1.13 = 11.3, and the discount amount is 0.
        fields(row(bill, 3), "price", "10", "priceandtax", "11.3", "discountamount", "0");
    }

    @Test
    void taxFromNewTaxRateWithTax() {
        // 126 with tax, rate changed 13% -> 5%: tax 126/1.05 x 0.05 = 6, amount 120
        DynamicObject bill = bill(true, r("qty", 10, "taxrate", 5, "priceandtax", "12.6", "amountandtax", 126,
                "curamountandtax", 882, "amount", "111.5", "taxamount", "14.5"));
        // The head totals still hold the split at the old 13 percent rate; the call replaces them
        // with 120 and 6.
        bill.set("totalamount", "111.5");
        bill.set("totaltaxamount", "14.5");
        // On a tax bill backCalculationTaxRate keeps the amount with tax and splits it again:
        // local 6 x 7 = 42 and 120 x 7 = 840, price 120 / 10 = 12.
        BackCalculationHelper.backCalculationTaxRate(bill, new int[] {0}, new BillModel(bill));
        fields(row(bill, 0), "taxamount", "6", "curtaxamount", "42", "amount", "120", "curamount", "840", "price", "12");
        fields(bill, "totalamount", "120", "totaltaxamount", "6");
    }

    @Test
    void taxFromNewTaxRateWithoutTax() {
        // amount 120 at 5% (was 13%): tax 6, 126 with tax; local 840 + 42
        DynamicObject bill = bill(false,
                r("qty", 10, "taxrate", 5, "price", 15, "amount", 120, "curamount", 840, "taxamount", "15.6",
                        "amountandtax", "135.6", "discounttype", RATE, "discountrate", 20),
                r("qty", 10, "taxrate", 5, "price", 13, "amount", 120, "curamount", 840, "taxamount", "15.6",
                        "amountandtax", "135.6", "discounttype", UNIT, "discountrate", 1));
        // Totals for both rows at the old rate: 15.6 x 2 and 135.6 x 2.
        bill.set("totaltaxamount", "31.2");
        bill.set("totalallamount", "271.2");
        BillModel model = new BillModel(bill);
        // On a non-tax bill the amount 120 is kept and tax is rebuilt at 5 percent for both rows.
        BackCalculationHelper.backCalculationTaxRate(bill, new int[] {0, 1}, model);
        // 15 x 1.05 = 15.75, discount 15.75 x 10 x 20% = 31.50
        fields(row(bill, 0), "taxamount", "6", "curtaxamount", "42", "amountandtax", "126", "curamountandtax", "882",
                "priceandtax", "15.75", "discountamount", "31.50");
        // 13 x 1.05 = 13.65, discount 1 x 10 x 1.05 = 10.50
        fields(row(bill, 1), "taxamount", "6", "amountandtax", "126", "priceandtax", "13.65", "discountamount", "10.50");
        // The totals become 6 + 6 and 126 + 126.
        fields(bill, "totaltaxamount", "12", "totalallamount", "252");
    }

    @Test
    void newExchangeRateRecalculatesLocalFields() {
        DynamicObject bill = bill(true, r("amountandtax", 113, "taxamount", 13), r("amountandtax", 226, "taxamount", 26));
        // Switching to an indirect rate of 8 before the call makes the local figures divide by 8.
        bill.set("exchangerate", 8);
        bill.set("exchangetype", ExchangeTypeEnum.INDIRECT.getValue());
        BackCalculationHelper.backCalculationWholeBillExchangeRate(bill);
        // 113/8 = 14.125 -> 14.13, 13/8 = 1.625 -> 1.63, 14.13 - 1.63 = 12.50
        fields(row(bill, 0), "curamountandtax", "14.13", "curtaxamount", "1.63", "curamount", "12.50");
        // 226 / 8 = 28.25, 26 / 8 = 3.25 and 28.25 - 3.25 = 25.
        fields(row(bill, 1), "curamountandtax", "28.25", "curtaxamount", "3.25", "curamount", "25");
        // A non-tax bill at the default direct 7: amount and tax are converted and added, 700 + 91
        // = 791.
        DynamicObject net = bill(false, r("amount", 100, "taxamount", 13));
        BackCalculationHelper.backCalculationWholeBillExchangeRate(net);
        fields(row(net, 0), "curamount", "700", "curtaxamount", "91", "curamountandtax", "791");
        // An indirect rate of 0 leaves all local figures at 0.
        net.set("exchangerate", 0);
        net.set("exchangetype", ExchangeTypeEnum.INDIRECT.getValue());
        BackCalculationHelper.backCalculationWholeBillExchangeRate(net);
        fields(row(net, 0), "curamount", "0", "curtaxamount", "0", "curamountandtax", "0");
    }

    @Test
    void discountRateChecks() {
        // Rate discounts of 99.99, 100 and 120 beside a unit discount of 150: a rate of 100 or
        // more fails the check, while the unit discount of 150 passes.
        DynamicObject bill = bill(true, r("discounttype", RATE, "discountrate", "99.99"),
                r("discounttype", UNIT, "discountrate", 150), r("discounttype", RATE, "discountrate", 100),
                r("discounttype", RATE, "discountrate", 120));
        // cheackDiscountRateToEntry looks at every row and is false here because rows 2 and 3 are
        // at 100 and over.
        assertFalse(BackCalculationHelper.cheackDiscountRateToEntry(bill));
        assertTrue(BackCalculationHelper.cheackDiscountRateToEntry(
                bill(true, r("discounttype", RATE, "discountrate", "99.99"), r("discounttype", UNIT, "discountrate", 150))));
        // checkDiscountRateToOther reads only the listed rows through the model, so [0, 1] passes
        // while [0, 2] and [3] fail.
        BillModel model = new BillModel(bill);
        assertTrue(BackCalculationHelper.checkDiscountRateToOther(new int[] {0, 1}, model));
        assertFalse(BackCalculationHelper.checkDiscountRateToOther(new int[] {0, 2}, model));
        assertFalse(BackCalculationHelper.checkDiscountRateToOther(new int[] {3}, model));
    }
}
