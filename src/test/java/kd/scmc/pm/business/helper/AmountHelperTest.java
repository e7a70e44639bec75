/*
 * Checks AmountHelper's line pricing, discounts, currency conversion and bill totals against
 * hand-worked numbers. Single lines are AmountInfo objects with a 13 percent tax rate; whole-bill
 * cases save a purchase order built from key/value row arrays on a fresh TestWorld. Whether a line
 * is tax-inclusive decides which price is the input: price with tax on tax lines, price on the
 * others, and the other price is derived. Cancelled rows are left out of totals, and an indirect
 * rate divides where a direct one multiplies when converting to local currency.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestWorld.dec;
import static kd.scmc.pm.TestWorld.eq;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.TestWorld;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;

class AmountHelperTest {
    /**
     * Discount and change type codes come from the enums, so the tests use whatever values the
     * enums define.
     */
    static final String NONE = DiscountTypeEnum.NULL.getValue(), RATE = DiscountTypeEnum.DISRATE.getValue(),
            UNIT = DiscountTypeEnum.UNITDIS.getValue(), FIXED = DiscountTypeEnum.FIXEDDIS.getValue(),
            CANCEL = ChangeTypeEnum.CANCEL.getValue();
    /**
     * The AmountPropertyKey singleton, passed wherever a helper overload takes a key set.
     */
    static final AmountPropertyKey KEY = AmountPropertyKey.getInstance();
    /**
     * Rebuilt before every test by setUp, so saved bills never carry over between tests.
     */
    TestWorld w;

    @BeforeEach
    void setUp() {
        w = TestWorld.create();
    }


    /** The line's amount, tax, amount with tax and discount. */
    static void amounts(AmountInfo a, String amount, String tax, String all, String discount) {
        // Each check goes through eq, so values such as 90 and 90.00 count as equal.
        eq(amount, a.getAmount());
        eq(tax, a.getTaxAmount());
        eq(all, a.getAmountAndTax());
        eq(discount, a.getDiscountAmount());
    }

    /**
     * Reads each named field of the object and compares it by value with the paired expected text.
     */
    static void fields(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            eq((String) kv[i + 1], o.get((String) kv[i]));
        }
    }

    /**
     * The tax rate is fixed at 13 percent; pass "0" for whichever price the line is to derive.
     */
    static AmountInfo line(boolean tax, String qty, String price, String priceAndTax, String type, String rate) {
        AmountInfo a = new AmountInfo();
        a.setTax(tax);
        a.setQty(dec(qty));
        a.setPrice(dec(price));
        a.setPriceAndTax(dec(priceAndTax));
        a.setTaxRate(dec("13"));
        a.setDiscountType(type);
        a.setDiscountRate(dec(rate));
        return a;
    }

    /**
     * Every test bill is in CNY with settlement currency USD; the rows are added before the bill's
     * single save.
     */
    DynamicObject bill(boolean tax, String exRate, ExchangeTypeEnum exType, Object[]... rows) {
        DynamicObject b = TestWorld.newObject("pm_purorderbill", "istax", tax, "exchangerate", exRate, "exchangetype",
                exType.getValue(), "currency", w.cny, "settlecurrency", w.usd);
        for (Object[] r : rows) {
            // Each array becomes one billentry row, so its keys must be billentry field names.
            TestWorld.row(b, "billentry", r);
        }
        return TestWorld.save(b);
    }

    static Object[] r(Object... kv) {
        return kv;
    }

    @Test
    void lineWithTaxAndLocalCurrency() {
        // Tax line: price with tax 11.3 is the input and the price of 0 is to be derived; no
        // discount.
        AmountInfo a = line(true, "10", "0", "11.3", NONE, "0");
        a.setExChangeRate(dec("7"));
        // getAmount fills the object it is given and returns that same object.
        assertSame(a, AmountHelper.getAmount(a));
        // price 11.3/1.13 = 10; 10 x 11.3 = 113 of which tax 113/1.13 x 0.13 = 13; local x7
        eq("10", a.getPrice());
        amounts(a, "100", "13", "113", "0");
        eq("700", a.getCurAmount());
        eq("91", a.getCurTaxAmount());
        eq("791", a.getCurAmountAndTax());
        // The key/value map holds the derived price and the computed amounts but not the price
        // with tax that was supplied.
        Map<String, Object> kv = a.getAmountKV();
        eq("10", kv.get("price"));
        eq("113", kv.get("amountandtax"));
        eq("700", kv.get("curamount"));
        assertFalse(kv.containsKey("priceandtax"));
    }

    @Test
    void lineWithoutTaxAtIndirectRate() {
        // Non-tax line: price 10 is the input and price with tax is derived as 10 x 1.13 = 11.3.
        AmountInfo a = line(false, "10", "10", "0", NONE, "0");
        a.setExChangeRate(dec("0.5"));
        // Marking the rate indirect makes conversion divide by 0.5 instead of multiplying.
        a.setIndirectExRate(true);
        AmountHelper.getAmount(a);
        eq("11.3", a.getPriceAndTax());
        amounts(a, "100", "13", "113", "0");
        // local = amount / 0.5
        eq("200", a.getCurAmount());
        eq("26", a.getCurTaxAmount());
        eq("226", a.getCurAmountAndTax());
        eq("11.3", a.getAmountKV().get("priceandtax"));
        assertFalse(a.getAmountKV().containsKey("price"));
    }

    /**
     * On tax lines every discount comes off the amount with tax, and tax is then split out of what
     * remains: 101.70 / 1.13 x 0.13 = 11.70.
     */
    @Test
    void discountTypesWithTax() {
        // 10 x 11.3 = 113; rate 10%: discount 11.30, 101.70 = 90 + tax 11.70
        amounts(AmountHelper.getAmount(line(true, "10", "0", "11.3", RATE, "10")), "90", "11.70", "101.70", "11.30");
        // unit discount 2: discount 20, 93 -> tax 93/1.13 x 0.13 = 10.699.. = 10.70, amount 82.30
        amounts(AmountHelper.getAmount(line(true, "10", "0", "11.3", UNIT, "2")), "82.30", "10.70", "93", "20");
        // fixed discount 5 re-calculating the rate: rate 5/10 = 0.5, 113 - 5 = 108 -> tax 12.424.. = 12.42
        AmountInfo a = line(true, "10", "0", "11.3", FIXED, "2");
        // With the second argument true, the fixed discount amount drives the result and the
        // discount rate is written back from it.
        a.setDiscountAmount(dec("5"));
        amounts(AmountHelper.getAmount(a, true), "95.58", "12.42", "108", "5");
        eq("0.5", a.getDiscountRate());
        eq("0.5", a.getAmountKV().get("discountrate"));
        // no fixed discount: the rate is cleared, nothing taken off
        AmountInfo b = AmountHelper.getAmount(line(true, "10", "0", "11.3", FIXED, "2"), true);
        amounts(b, "100", "13", "113", "0");
        eq("0", b.getDiscountRate());
    }

    /**
     * On non-tax lines rate and unit discounts act on the price, while the discount amount is
     * still measured at the price with tax.
     */
    @Test
    void discountTypesWithoutTax() {
        // price with tax 11.3; rate 10%: amount 10x10x0.9 = 90, discount 10x11.3x0.1 = 11.30
        amounts(AmountHelper.getAmount(line(false, "10", "10", "0", RATE, "10")), "90", "11.70", "101.70", "11.30");
        // fixed without re-calculating, as unit discount 2: amount 10 x 8 = 80, discount 10 x 2 x 1.13 = 22.60
        amounts(AmountHelper.getAmount(line(false, "10", "10", "0", FIXED, "2")), "80", "10.40", "90.40", "22.60");
        // fixed discount 11.3 re-calculating: rate 11.3/10/1.13 = 1, amount 10 x 9 = 90
        AmountInfo a = line(false, "10", "10", "0", FIXED, "2");
        // This 11.3 is measured with tax, which is why deriving the rate divides by 1.13.
        a.setDiscountAmount(dec("11.3"));
        amounts(AmountHelper.getAmount(a, true), "90", "11.70", "101.70", "11.30");
        eq("1", a.getDiscountRate());
    }

    @Test
    void noQuantityOrNoPrice() {
        // Zero quantity with a 10 percent rate discount still derives the price 11.3 / 1.13 = 10,
        // but every amount comes out zero.
        AmountInfo a = line(true, "0", "0", "11.3", RATE, "10");
        a.setExChangeRate(dec("7"));
        AmountHelper.getAmount(a);
        eq("10", a.getPrice());
        amounts(a, "0", "0", "0", "0");
        // A zero local amount is still put into the key/value map rather than left out.
        eq("0", a.getAmountKV().get("curamountandtax"));
        AmountInfo b = AmountHelper.getAmount(line(false, "0", "10", "0", NONE, "0"));
        eq("11.3", b.getPriceAndTax());
        amounts(b, "0", "0", "0", "0");
        // quantity but no price with tax on a tax-inclusive line: both prices 0
        AmountInfo c = AmountHelper.getAmount(line(true, "10", "10", "0", NONE, "0"));
        eq("0", c.getPrice());
        amounts(c, "0", "0", "0", "0");
    }

    @Test
    void longOverloads() {
        // amount precision 1, local precision 0: 4 x 2.26 = 9.04, discount 50% 4.52 -> 4.5, 9.04 - 4.5 = 4.54 -> 4.5;
        // tax 4.5/1.13 x 0.13 = 0.517.. -> 0.5; local 4.5 x 7 = 31.5 -> 32, tax 3.5 -> 4, amount 28
        AmountInfo a = AmountHelper.getAmount(true, dec("4"), null, dec("2.26"), dec("13"), RATE, dec("50"), dec("7"),
                4, 1, 0, false, null);
        // The price is derived as 2.26 / 1.13 = 2 even though null was passed for it.
        eq("2", a.getPrice());
        amounts(a, "4.0", "0.5", "4.5", "4.5");
        eq("32", a.getCurAmountAndTax());
        eq("4", a.getCurTaxAmount());
        eq("28", a.getCurAmount());
        // fixed discount 11.3 re-calculated: amount 90, tax 11.70; local / 8: 11.25, 1.4625 -> 1.46
        AmountInfo b = AmountHelper.getAmount(false, dec("10"), dec("10"), null, dec("13"), FIXED, dec("2"),
                dec("11.3"), dec("8"), null, null, null, true, KEY, true);
        // The true before KEY makes rate 8 indirect, so 90 / 8 = 11.25 and 11.70 / 8 = 1.4625,
        // rounded to two places although the precisions are null.
        eq("1", b.getDiscountRate());
        amounts(b, "90", "11.70", "101.70", "11.30");
        eq("11.25", b.getCurAmount());
        eq("1.46", b.getCurTaxAmount());
        eq("12.71", b.getCurAmountAndTax());
        // a null flag counts as false: unit discount 2
        AmountInfo c = AmountHelper.getAmount(false, dec("10"), dec("10"), null, dec("13"), FIXED, dec("2"),
                dec("11.3"), null, null, null, null, null, KEY, null);
        amounts(c, "80", "10.40", "90.40", "22.60");
        // With a null exchange rate the local amount stays at zero.
        eq("0", c.getCurAmount());
    }

    @Test
    void calcAllAmountWritesRowsAndLeavesCancelledOutOfTotals() {
        DynamicObject bill = bill(true, "7", ExchangeTypeEnum.DIRECT,
                r("qty", "10", "priceandtax", "11.3", "taxrate", "13", "discounttype", NONE),
                r("qty", "2", "priceandtax", "22.6", "taxrate", "13", "discounttype", RATE, "discountrate", "50"),
                r("qty", "1", "priceandtax", "100", "entrychangetype", CANCEL));
        // calcAllAmount writes figures into every row, the cancelled one included, and returns
        // head totals built from the rows that are not cancelled.
        Map<String, BigDecimal> totals = AmountHelper.calcAllAmount(bill, KEY);
        var rows = bill.getDynamicObjectCollection("billentry");
        fields(rows.get(0), "price", "10", "amount", "100", "taxamount", "13", "amountandtax", "113",
                "curamount", "700", "curtaxamount", "91", "curamountandtax", "791");
        // 2 x 22.6 = 45.2 less 50% = 22.60 = 20 + 2.60; local x7
        fields(rows.get(1), "discountamount", "22.60", "amount", "20", "taxamount", "2.60", "amountandtax", "22.60",
                "curamount", "140", "curtaxamount", "18.20", "curamountandtax", "158.20");
        // The cancelled row has no tax rate, so its amount and amount with tax are both 100 and
        // its local total is 100 x 7 = 700.
        fields(rows.get(2), "amount", "100", "amountandtax", "100", "curamountandtax", "700");
        // 100 + 20 = 120, 13 + 2.60 = 15.60 and 113 + 22.60 = 135.60; the cancelled row's 100 is
        // in none of them.
        eq("120", totals.get("totalamount"));
        eq("15.60", totals.get("totaltaxamount"));
        eq("135.60", totals.get("totalallamount"));
        // A bill with no rows and a null bill both give an empty map, not zero totals.
        assertTrue(AmountHelper.calcAllAmount(bill(true, "7", ExchangeTypeEnum.DIRECT), KEY).isEmpty());
        assertTrue(AmountHelper.calcAllAmount(null, KEY).isEmpty());
    }

    @Test
    void calcAmountOfOneRow() {
        // The indirect rate 0.5 on a non-tax bill doubles every local figure.
        DynamicObject bill = bill(false, "0.5", ExchangeTypeEnum.INDIRECT,
                r("qty", "10", "price", "10", "taxrate", "13", "discounttype", FIXED, "discountrate", "2"),
                r("qty", "1", "price", "50", "entrychangetype", CANCEL));
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        // without re-calculating: rate 2 as unit discount, amount 80; local / 0.5
        Map<String, BigDecimal> m = AmountHelper.calcAmount(bill, null, 0);
        // Passing null as the key set still writes the row fields; the returned map holds that
        // row's amount, tax and amount with tax.
        fields(row, "priceandtax", "11.3", "discountamount", "22.60", "amount", "80", "taxamount", "10.40",
                "amountandtax", "90.40", "curamount", "160", "curtaxamount", "20.80", "curamountandtax", "180.80");
        eq("80", m.get("amount"));
        eq("10.40", m.get("taxamount"));
        eq("90.40", m.get("amountandtax"));
        // fixed discount 11.3 re-calculating the rate: 11.3/10/1.13 = 1, amount 90
        row.set("discountamount", "11.3");
        // The extra true derives the rate from the fixed amount just set on the row.
        m = AmountHelper.calcAmount(bill, KEY, 0, true);
        fields(row, "discountrate", "1", "discountamount", "11.30", "amount", "90", "taxamount", "11.70",
                "amountandtax", "101.70", "curamount", "180", "curtaxamount", "23.40", "curamountandtax", "203.40");
        eq("101.70", m.get("amountandtax"));
        // Index 1 is a cancelled row and index 2 lies past the last row; both give an empty map.
        assertTrue(AmountHelper.calcAmount(bill, KEY, 1).isEmpty());
        // The cancelled row shows 50 at local 100, which is 50 / 0.5.
        fields(bill.getDynamicObjectCollection("billentry").get(1), "amount", "50", "curamount", "100");
        assertTrue(AmountHelper.calcAmount(bill, KEY, 2).isEmpty());
    }

    @Test
    void billTotalsFromRows() {
        DynamicObject bill = bill(true, "7", ExchangeTypeEnum.DIRECT,
                r("amount", "100", "taxamount", "13", "amountandtax", "113", "curamount", "700", "curtaxamount", "91",
                        "curamountandtax", "791"),
                r("amount", "20", "taxamount", "2.6", "amountandtax", "22.6", "curamount", "140", "curtaxamount", "18.2",
                        "curamountandtax", "158.2"),
                r("amount", "50", "taxamount", "5", "amountandtax", "55", "curamount", "350", "curtaxamount", "35",
                        "curamountandtax", "385", "entrychangetype", CANCEL));
        // With no mapping, calcTotalAmount returns five totals summed from the stored row fields
        // without the cancelled row: 700 + 140 = 840 and 791 + 158.2 = 949.2.
        Map<String, BigDecimal> t = AmountHelper.calcTotalAmount(bill);
        assertEquals(5, t.size());
        eq("120", t.get("totalamount"));
        eq("15.6", t.get("totaltaxamount"));
        eq("135.6", t.get("totalallamount"));
        eq("840", t.get("curtotalamount"));
        eq("949.2", t.get("curtotalallamount"));
        // The mapping runs head field to row field: 91 + 18.2 = 109.2 for the remapped total, 0
        // for an unknown row field, and an unknown head field is dropped, leaving two entries.
        Map<String, String> mapping = new HashMap<>();
        mapping.put("totalamount", "curtaxamount");
        mapping.put("totaltaxamount", "nosuchfield");
        mapping.put("nosuchhead", "amount");
        t = AmountHelper.calcTotalAmount(bill, mapping);
        assertEquals(2, t.size());
        eq("109.2", t.get("totalamount"));
        eq("0", t.get("totaltaxamount"));
        // PurOrderBillHelper.calcTotalAmount writes the default totals onto the bill head and
        // returns the same bill.
        assertSame(bill, PurOrderBillHelper.calcTotalAmount(bill));
        fields(bill, "totalamount", "120", "totaltaxamount", "15.6", "totalallamount", "135.6", "curtotalamount", "840",
                "curtotalallamount", "949.2");
        // A bill with no rows still gets all five keys, with totalallamount at 0.
        t = AmountHelper.calcTotalAmount(bill(true, "7", ExchangeTypeEnum.DIRECT));
        assertEquals(5, t.size());
        eq("0", t.get("totalallamount"));
    }

    @Test
    void convertByExRate() {
        // A direct rate multiplies, 100 x 7, and an indirect one divides, 100 / 8 = 12.50, both at
        // two places.
        eq("700.00", AmountHelper.convertByExRate(dec("100"), dec("7"), false, 2));
        eq("12.50", AmountHelper.convertByExRate(dec("100"), dec("8"), true, 2));
        // rate 0: taken as direct, no division by zero
        eq("0", AmountHelper.convertByExRate(dec("100"), BigDecimal.ZERO, true, 2));
        // 200 / 3 = 66.666...: the default rounding gives 66.67, while an explicit
        // RoundingMode.DOWN gives 66.66.
        eq("66.67", AmountHelper.convertByExRate(dec("200"), dec("3"), true, 2));
        eq("66.66", AmountHelper.convertByExRate(dec("200"), dec("3"), true, 2, RoundingMode.DOWN));
    }
}
