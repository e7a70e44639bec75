/*
 * Works out purchase order line amounts (net amount, tax, tax-inclusive total, discount and
 * local-currency amounts) from quantity, unit price, tax rate and discount settings, and sums them
 * into bill-level totals. The core getAmount(AmountInfo, Boolean) takes an AmountInfo holder,
 * computes the values and writes them back both to its fields and, through put, under the field
 * keys of an AmountPropertyKey. calcAllAmount and calcAmount read header and entry values from a
 * DynamicObject bill, run that core calculation for each row or for one row, and write the results
 * back into the rows. The calcTotalAmount overloads sum already stored entry fields into header
 * totals and skip cancelled rows. All field access goes through DynamicProperty lookups that drop
 * missing fields, so absent fields are skipped and do not throw.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;

/**
 * 采购订单金额计算公共工具类
 */
public class AmountHelper {
    /**
     * Field name read from both the settlement currency and the local currency objects to get
     * their amount decimal places.
     */
    private static final String CUR_AMTPRECISION = "amtprecision";

    /**
     * Field name read from the settlement currency object to get its unit price decimal places,
     * which are passed into AmountInfo.
     */
    private static final String CUR_PRICEPRECISION = "priceprecision";

    /**
     * Entry field used by the default totals to find the change type of each row, so that
     * cancelled rows are left out of the sums.
     */
    private static final String DEFAULT_CHANGE_TYPE = "entrychangetype";

    /**
     * Name of the entry collection that every bill-level method reads; if a bill keeps its lines
     * under another collection, these methods return empty or zero results.
     */
    private static final String DEFAULT_BILL_ENTRY = "billentry";

    /**
     * 计算总金额
     * @param bill 采购订单单据
     * @return
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill) {
        // Sums the default set of header totals, the five pairs defined in the private overload,
        // using the default change type field.
        return calcTotalAmount(bill, DEFAULT_CHANGE_TYPE);
    }

    /**
     * 计算总金额
     * @param bill 采购订单单据
     * @param fieldMapping 表头字段映射。key: 表头字段，value-表体字段
     * @return
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, Map<String, String> fieldMapping) {
        // Uses the caller's header-to-entry field mapping with the default change type field.
        // Mapping entries whose header field is not on the bill are dropped from a filtered copy,
        // so the caller's map is left unchanged.
        return calcTotalAmount(bill, fieldMapping, DEFAULT_CHANGE_TYPE);
    }

    /**
     * 计算金额
     * @param amountInfo 金额包装类，属性改变后计算结果写回
     * @return
     */
    public static AmountInfo getAmount(AmountInfo amountInfo) {
        // With the flag false, a fixed discount amount is never turned back into a per-unit
        // discount, and the discount type is handled like a unit discount.
        return getAmount(amountInfo, Boolean.FALSE);
    }

    /**
     * 计算金额
     * @param amountInfo 金额包装类，属性改变后计算结果写回
     * @param isCalDiscountRate 是否需要重算折扣率
     * @return
     */
    public static AmountInfo getAmount(AmountInfo amountInfo, Boolean isCalDiscountRate) {
        // Reads every input from the holder, then picks one of three paths: quantity with a usable
        // price computes all amounts, quantity without a price zeroes the prices, and no quantity
        // only converts between net and tax-inclusive unit price. Inside the priced path, the
        // discount type selects how the discount is applied. The results are written back at the
        // end.
        boolean isTax = amountInfo.isTax();
        BigDecimal qty = amountInfo.getQty();
        BigDecimal price = amountInfo.getPrice();
        BigDecimal priceAndTax = amountInfo.getPriceAndTax();
        // The tax rate arrives as a percentage and is turned into a fraction here, so 13 becomes
        // 0.13, which fits its later use as 1 + taxRate.
        BigDecimal taxRate = BigDecimalUtil.div100(amountInfo.getTaxRate());
        String discountType = amountInfo.getDiscountType();
        BigDecimal discountRate = amountInfo.getDiscountRate();
        int settleAmtPrecision = amountInfo.getSettleAmtPrecision();
        // Derived unit prices and per-unit discounts are carried at a fixed 10 decimal places, so
        // the later rounding to amount precision works on nearly exact values.
        int settlePricePrecision = 10;
        AmountPropertyKey propertyKey = amountInfo.getPropertyKey();
        // Without a key set from the caller, the shared default instance decides which field keys
        // the results are recorded under.
        if (propertyKey == null) {
            propertyKey = AmountPropertyKey.getInstance();
        }
        // 初始化金额为0
        BigDecimal amount = BigDecimalUtil.ZERO;
        BigDecimal taxAmount = BigDecimalUtil.ZERO;
        BigDecimal discountAmount = BigDecimalUtil.ZERO;
        // 是否计算折扣率,默认是false

        if(null == isCalDiscountRate){
            // A null flag is treated as false; otherwise auto-unboxing in the conditions below
            // would throw a NullPointerException.
            isCalDiscountRate = false;
        }
        //折扣金额类型且需重算折扣率时，折扣率清零并取已有折扣额
        if(DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate){
            // For a fixed discount with recalculation, the incoming per-unit value is discarded
            // and the discount amount already on the holder drives the result. If that amount is
            // blank, the per-unit value written back stays zero.
            discountRate = BigDecimal.ZERO;
            discountAmount = amountInfo.getDiscountAmount();
        }

        // Starts at zero so that the no-price and no-quantity paths report a zero total.
        BigDecimal amountAndTax = BigDecimalUtil.ZERO;
        // Amounts are computed only when the quantity passes isNotBlank; otherwise only the unit
        // prices are normalised and all amounts stay zero.
        if (BigDecimalUtil.isNotBlank(qty)) {
            // 数量存在，有效折扣类型且折扣单价为空，折扣没有意义
            if (isTax && BigDecimalUtil.isNotBlank(priceAndTax)) {
                // 含税，根据含税单价算出不含税单价
                price = priceAndTax.divide(BigDecimalUtil.ONE.add(taxRate), settlePricePrecision,
                        RoundingMode.HALF_UP);
                // Tax-inclusive example with no discount: qty 10, price with tax 113, rate 0.13.
                // The net price is 113/1.13 = 100.0000000000 and the total is 1130.00. The tax and
                // amount split below then gives 130.00 and 1000.00.
                if (StringUtils.isBlank(discountType) || discountType.equals(DiscountTypeEnum.NULL.getValue())) {
                    // 折扣类型为空、不问折扣
                    amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                } else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                    // 折扣方式：折扣率
                    if (BigDecimalUtil.isBlank(discountRate)) {
                        // A blank rate means no discount, so the gross total is used as it is and
                        // the discount amount stays zero.
                        amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    } else {
                        // The discount rate is also a percentage, so 10 becomes 0.10 and a full
                        // discount becomes exactly 1.
                        discountRate = BigDecimalUtil.div100(discountRate);
                        discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settleAmtPrecision,
                                RoundingMode.HALF_UP);
                        // With a 100% discount, the gross total and the discount are each rounded
                        // first and then subtracted, so the result is exactly zero rather than a
                        // leftover of one unit in the last decimal place.
                        if (BigDecimal.ONE.compareTo(discountRate) == 0) {
                            amountAndTax = qty.multiply(priceAndTax)
                                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP).subtract(discountAmount);
                        } else {
                            // Partial discount: the unrounded gross total minus the discount is
                            // rounded once. For example, 10 × 113 at 10% gives a discount of
                            // 113.00 and a total of 1017.00.
                            amountAndTax = qty.multiply(priceAndTax)
                                    .subtract(discountAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        }
                    }
                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && !isCalDiscountRate)) {
                    // 折扣方式：折扣单价（折扣金额不重算折扣率时同样按折扣单价计算）
                    if (BigDecimalUtil.isBlank(discountRate)) {
                        amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    } else {
                        // Per-unit tax-inclusive discount times quantity. For example, qty 10 with
                        // a discount of 3 per unit gives 30.00, and the total becomes 1130 - 30 =
                        // 1100.00.
                        discountAmount = qty.multiply(discountRate).setScale(settleAmtPrecision,
                                RoundingMode.HALF_UP);
                        // When the per-unit discount equals the price, both values are rounded
                        // before the subtraction, so the line total comes out exactly zero.
                        if (priceAndTax.compareTo(discountRate) == 0) {
                            amountAndTax = qty.multiply(priceAndTax)
                                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP).subtract(discountAmount);
                        } else {
                            amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount)
                                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        }
                    }
                } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) ) {
                    // 折扣方式：折扣金额
                    if (isCalDiscountRate) {
                        // 重新计算折扣率
                        if (BigDecimalUtil.isBlank(discountAmount)) {
                            // No discount amount is entered, so the total is the full gross amount
                            // and the per-unit discount stays at the zero set earlier.
                            amountAndTax = qty.multiply(priceAndTax)
                                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        } else {
                            discountAmount = discountAmount.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                            // Derives the per-unit discount from the entered total discount. For
                            // example, a discount of 50.00 over qty 10 gives 5.0000000000.
                            discountRate = discountAmount.divide(qty, settlePricePrecision, RoundingMode.HALF_UP);
                            amountAndTax = qty.multiply(priceAndTax)
                                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                            // The gross total is rounded before the already rounded discount is
                            // taken off, so the result is the exact difference: 1130.00 - 50.00 =
                            // 1080.00.
                            amountAndTax = amountAndTax.subtract(discountAmount);
                        }
                        // The recalculated per-unit discount, which may be zero, is stored on the
                        // holder and recorded for writing, so the row shows the value implied by
                        // the discount amount.
                        amountInfo.setDiscountRate(discountRate);
                        amountInfo.put(propertyKey.getDiscountRate(), discountRate);
                    }

                }
                // Splits tax back out of the tax-inclusive total. For example, 1017.00 / 1.13 =
                // 900 and 900 × 0.13 = 117.00. The amount is then found by subtraction, giving
                // 900.00, so amount + tax always equals the total exactly.
                taxAmount = amountAndTax.divide(BigDecimalUtil.ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(
                        taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                amount = amountAndTax.subtract(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            } else if (!isTax && BigDecimalUtil.isNotBlank(price)) {
                // 不含税，根据不含税单价算出含税单价
                priceAndTax = price.multiply(BigDecimalUtil.ONE.add(taxRate)).setScale(settlePricePrecision,
                        RoundingMode.HALF_UP);
                // Net-price example with no discount: price 100, qty 10, rate 0.13. The
                // tax-inclusive price is 113.0000000000 and the amount is 1000.00. The tax and
                // total below then become 130.00 and 1130.00.
                if (StringUtils.isBlank(discountType) || discountType.equals(DiscountTypeEnum.NULL.getValue())) {
                    // 折扣类型为空、不问折扣
                    amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                } else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                    // 折扣方式：折扣率
                    if (BigDecimalUtil.isBlank(discountRate)) {
                        amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    } else {
                        // The percentage becomes a fraction here, as on the tax-inclusive path.
                        discountRate = BigDecimalUtil.div100(discountRate);
                        // The discount amount is based on the tax-inclusive price, while the
                        // amount below applies the rate to the net price. For example, at 10%:
                        // discount 113.00, amount 10 × 100 × 0.9 = 900.00.
                        discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settleAmtPrecision,
                                RoundingMode.HALF_UP);
                        amount = qty.multiply(price).multiply(BigDecimalUtil.ONE
                                .subtract(discountRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    }
                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && !isCalDiscountRate)) {
                    // 折扣方式：折扣单价（折扣金额不重算折扣率时同样按折扣单价计算）
                    if (BigDecimalUtil.isBlank(discountRate)) {
                        amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    } else {
                        // Here the per-unit discount is a net value, and the recorded discount
                        // amount is grossed up by tax. For example, qty 10, discount 3 and rate
                        // 0.13 give 33.90, while the amount is 10 × 97 = 970.00.
                        discountAmount = qty.multiply(discountRate)
                                .multiply(BigDecimalUtil.ONE.add(taxRate)).setScale(settleAmtPrecision,
                                        RoundingMode.HALF_UP);
                        amount = qty.multiply(price.subtract(discountRate)).setScale(settleAmtPrecision,
                                RoundingMode.HALF_UP);
                    }
                } else if(DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)){
                    // 折扣方式：折扣金额
                    if (isCalDiscountRate) {
                        // 重新计算折扣率
                        if (BigDecimalUtil.isBlank(discountAmount)) {
                            // No discount amount is entered, so the amount uses the full net price
                            // and the per-unit discount stays zero.
                            amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        } else {
                            discountAmount = discountAmount.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                            // Turns a tax-inclusive total discount into a net per-unit discount.
                            // For example, 113.00 / 10 = 11.3, then 11.3 / 1.13 = 10, giving an
                            // amount of 10 × (100 - 10) = 900.00.
                            discountRate = discountAmount.divide(qty, settlePricePrecision, RoundingMode.HALF_UP)
                                    .divide(BigDecimalUtil.ONE.add(taxRate), settlePricePrecision,
                                            RoundingMode.HALF_UP);
                            amount = qty.multiply(price.subtract(discountRate)).setScale(settleAmtPrecision,
                                    RoundingMode.HALF_UP);
                        }
                        // The derived per-unit discount is written back as on the tax-inclusive
                        // path.
                        amountInfo.setDiscountRate(discountRate);
                        amountInfo.put(propertyKey.getDiscountRate(), discountRate);
                    }
                }
                // On the net path, tax is computed from the amount and then added. For example,
                // 900.00 × 0.13 = 117.00, so the total is 1017.00.
                taxAmount = amount.multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount);
                amountAndTax = amountAndTax.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            } else {
                // Neither price is usable for the chosen tax mode, so both prices are reported as
                // zero. The amounts stay zero, and the local-currency values computed below are
                // zero as well.
                priceAndTax = BigDecimalUtil.ZERO;
                price = BigDecimalUtil.ZERO;
                // 金额为0
            }
            // 本币金额计算
            setCurrencyAmount(isTax, amount, taxAmount, amountAndTax, amountInfo, propertyKey);
        } else {
            // Without a quantity no amount is computed; the given price is rounded to 10 places
            // and the other price is derived from it with the tax rate.
            if (isTax && BigDecimalUtil.isNotBlank(priceAndTax)) {
                priceAndTax = priceAndTax.setScale(settlePricePrecision, RoundingMode.HALF_UP);
                // 数量为空，根据含税单价和税率算出不含税单价
                price = priceAndTax.divide(BigDecimalUtil.ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);
            } else if (!isTax && BigDecimalUtil.isNotBlank(price)) {
                // 数量为空，根据不含税单价和税率算出含税单价
                price = price.setScale(settlePricePrecision, RoundingMode.HALF_UP);
                // For example, a net price of 100 at a rate of 0.13 gives a tax-inclusive price of
                // 113.0000000000.
                priceAndTax = price.multiply(BigDecimalUtil.ONE.add(taxRate)).setScale(settlePricePrecision,
                        RoundingMode.HALF_UP);
            } else {
                // 数量、含税单价、不含税单价均为空，默认为0
                priceAndTax = BigDecimalUtil.ZERO;
                price = BigDecimalUtil.ZERO;
            }
            // Zero local-currency values are recorded directly, without calling setCurrencyAmount,
            // so no exchange rate is needed when the quantity is blank.
            amountInfo.put(propertyKey.getCurAmount(), BigDecimalUtil.ZERO);
            amountInfo.put(propertyKey.getCurTaxAmount(), BigDecimalUtil.ZERO);
            amountInfo.put(propertyKey.getCurAmountAndTax(), BigDecimalUtil.ZERO);
        }
        // 写回结果
        // 写回单价
        amountInfo.setPrice(price);
        // Both prices are stored on the holder, but only the derived one is recorded for writing
        // below.
        amountInfo.setPriceAndTax(priceAndTax);
        // 写回金额、折扣额、税额、价税合计
        amountInfo.setAmount(amount);
        amountInfo.setDiscountAmount(discountAmount);
        amountInfo.setTaxAmount(taxAmount);
        amountInfo.setAmountAndTax(amountAndTax);
        // Only the price that was derived is recorded, the net price when prices include tax and
        // the gross price otherwise, so the price the user entered in the row is not overwritten.
        if (isTax) {
            amountInfo.put(propertyKey.getPrice(), price);
        } else {
            amountInfo.put(propertyKey.getPriceAndTax(), priceAndTax);
        }
        // The amount fields are recorded on every path, zeros included, so stale row values are
        // replaced.
        amountInfo.put(propertyKey.getAmount(), amount);
        amountInfo.put(propertyKey.getDiscountAmount(), discountAmount);
        amountInfo.put(propertyKey.getTaxAmount(), taxAmount);
        amountInfo.put(propertyKey.getAmountAndTax(), amountAndTax);
        return amountInfo;
    }




    /**
     * 计算金额
     * @param isTax 是否含税
     * @param qty 数量
     * @param price 不含税单价
     * @param priceAndTax 含税单价
     * @param taxRate 税率
     * @param discountType 折扣类型
     * @param discountRate 折扣率
     * @param exRate 本位币汇率
     * @param settlePricePrecision 结算单价精度
     * @param settleAmtPrecision 结算金额精度
     * @param currencyAmtPrecision 本位币金额精度
     * @param isIndirectExRate 是否间接汇率
     * @param propertyKey 金额字段KEY
     * @return
     */
    public static AmountInfo getAmount(Boolean isTax, BigDecimal qty, BigDecimal price, BigDecimal priceAndTax,
        BigDecimal taxRate, String discountType, BigDecimal discountRate, BigDecimal exRate,
        Integer settlePricePrecision, Integer settleAmtPrecision, Integer currencyAmtPrecision, Boolean isIndirectExRate,
        AmountPropertyKey propertyKey) {
        // Copies each non-null argument into a new holder; null arguments leave that holder field
        // at its initial value. The holder is then handed to the core calculation.
        AmountInfo amountInfo = new AmountInfo();
        if (isTax != null) {
            amountInfo.setTax(isTax);
        }
        if (qty != null) {
            amountInfo.setQty(qty);
        }
        if (price != null) {
            amountInfo.setPrice(price);
        }
        if (priceAndTax != null) {
            amountInfo.setPriceAndTax(priceAndTax);
        }
        if (taxRate != null) {
            amountInfo.setTaxRate(taxRate);
        }
        // An empty discount type is skipped just like null.
        if (!StringUtils.isEmpty(discountType)) {
            amountInfo.setDiscountType(discountType);
        }
        if (discountRate != null) {
            amountInfo.setDiscountRate(discountRate);
        }
        if (exRate != null) {
            amountInfo.setExChangeRate(exRate);
        }
        if (settlePricePrecision != null) {
            amountInfo.setSettlePricePrecision(settlePricePrecision);
        }
        if (settleAmtPrecision != null) {
            amountInfo.setSettleAmtPrecision(settleAmtPrecision);
        }
        if (currencyAmtPrecision != null) {
            amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
        }
        if (isIndirectExRate != null) {
            amountInfo.setIndirectExRate(isIndirectExRate);
        }
        if (propertyKey != null) {
            amountInfo.setPropertyKey(propertyKey);
        }
        // Calls the variant without discount-rate recalculation, so a fixed discount type is
        // handled like a unit discount.
        return getAmount(amountInfo);
    }

    /**
     * 重载方法，支持折扣额字段及重算折扣率
     * @param isTax 是否含税
     * @param qty 数量
     * @param price 不含税单价
     * @param priceAndTax 含税单价
     * @param taxRate 税率
     * @param discountType 折扣类型
     * @param discountRate 折扣率
     * @param discountAmount 折扣额
     * @param exRate 本位币汇率
     * @param settlePricePrecision 结算单价精度
     * @param settleAmtPrecision 结算金额精度
     * @param currencyAmtPrecision 本位币金额精度
     * @param isIndirectExRate 是否间接汇率
     * @param propertyKey 金额字段KEY
     * @param isCalDiscountRate 是否计算折扣率
     * @return
     */
    public static AmountInfo getAmount(Boolean isTax, BigDecimal qty, BigDecimal price, BigDecimal priceAndTax,
                                       BigDecimal taxRate, String discountType, BigDecimal discountRate, BigDecimal discountAmount, BigDecimal exRate,
                                       Integer settlePricePrecision, Integer settleAmtPrecision, Integer currencyAmtPrecision, Boolean isIndirectExRate,
                                       AmountPropertyKey propertyKey, Boolean isCalDiscountRate) {
        // Same copying as the shorter overload, plus a discount amount and the recalculation flag,
        // which together allow a fixed discount total to be converted back into a per-unit
        // discount.
        AmountInfo amountInfo = new AmountInfo();
        if (isTax != null) {
            amountInfo.setTax(isTax);
        }
        if (qty != null) {
            amountInfo.setQty(qty);
        }
        if (price != null) {
            amountInfo.setPrice(price);
        }
        if (priceAndTax != null) {
            amountInfo.setPriceAndTax(priceAndTax);
        }
        if (taxRate != null) {
            amountInfo.setTaxRate(taxRate);
        }
        if (!StringUtils.isEmpty(discountType)) {
            amountInfo.setDiscountType(discountType);
        }
        if (discountRate != null) {
            amountInfo.setDiscountRate(discountRate);
        }

        // The discount amount only affects the result when the discount type is a fixed discount
        // and recalculation is requested; other paths overwrite or ignore it.
        if (discountAmount != null){
            amountInfo.setDiscountAmount(discountAmount);
        }
        if (exRate != null) {
            amountInfo.setExChangeRate(exRate);
        }
        if (settlePricePrecision != null) {
            amountInfo.setSettlePricePrecision(settlePricePrecision);
        }
        if (settleAmtPrecision != null) {
            amountInfo.setSettleAmtPrecision(settleAmtPrecision);
        }
        if (currencyAmtPrecision != null) {
            amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
        }
        if (isIndirectExRate != null) {
            amountInfo.setIndirectExRate(isIndirectExRate);
        }
        if (propertyKey != null) {
            amountInfo.setPropertyKey(propertyKey);
        }
        // A null flag is accepted here; the core method treats it as false.
        return getAmount(amountInfo,isCalDiscountRate);
    }

    /**
     * 计算单据上所有行的金额字段并写入数据包
     * @param bill 单据数据包
     * @param propertyKey 金额属性key
     * @return
     */
    public static Map<String, BigDecimal> calcAllAmount(DynamicObject bill, AmountPropertyKey propertyKey) {
        // An empty map is returned when there is no bill, no entry rows, or no matching amount
        // fields.
        Map<String, BigDecimal> totalAmountMap = new HashMap<>(8);
        if (bill == null) {
            return totalAmountMap;
        }
        // 获取表体
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(DEFAULT_BILL_ENTRY);
        if (entry == null || entry.isEmpty()) {
            return totalAmountMap;
        }
        if (propertyKey == null) {
            propertyKey = AmountPropertyKey.getInstance();
        }
        // 获取字段
        Map<String, DynamicProperty> headPropertyMap =
            getAmountProperties(bill, propertyKey.getHeadPropertyKeyArray());
        // Entry properties are resolved once from the first row and then reused for every row in
        // the loop below.
        Map<String, DynamicProperty> entryPropertyMap =
            getAmountProperties(entry.get(0), propertyKey.getEntryPropertyKeyArray());
        // If the bill has none of the header fields or none of the entry fields, nothing is
        // computed or written.
        if (headPropertyMap.isEmpty() || entryPropertyMap.isEmpty()) {
            return totalAmountMap;
        }
        // Header values missing from the bill come back as null, and the overload then leaves the
        // matching holder fields unset.
        Boolean isTax = (Boolean)getValueFast(bill, headPropertyMap.get(propertyKey.getIsTax()));
        BigDecimal exRate = (BigDecimal)getValueFast(bill, headPropertyMap.get(propertyKey.getExChangeRate()));
        DynamicObject settleCurrency =
            (DynamicObject)getValueFast(bill, headPropertyMap.get(propertyKey.getSettleCurrency()));
        // Both precisions are null when no settlement currency is filled in; they are then not
        // copied onto the holder.
        Integer settleAmtPrecision =
            settleCurrency == null ? null : settleCurrency.getInt(CUR_AMTPRECISION);
        Integer settlePricePrecision =
            settleCurrency == null ? null : settleCurrency.getInt(CUR_PRICEPRECISION);
        DynamicObject currency = (DynamicObject)getValueFast(bill, headPropertyMap.get(propertyKey.getCurrency()));
        Integer currencyAmtPrecision = currency == null ? null : currency.getInt(CUR_AMTPRECISION);
        String exchangeType = (String)getValueFast(bill, headPropertyMap.get(propertyKey.getExchangeType()));
        // The header exchange type decides whether the local-currency conversion divides or
        // multiplies by the rate.
        boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(exchangeType);

        BigDecimal totalAmount = BigDecimalUtil.ZERO;
        BigDecimal totalTaxAmount = BigDecimalUtil.ZERO;
        BigDecimal totalAllAmount = BigDecimalUtil.ZERO;
        // Every row is recalculated and written, including cancelled ones; only the totals leave
        // cancelled rows out. This loop does not read a discount amount, so it never recalculates
        // the discount rate.
        for (DynamicObject row : entry) {
            // 基础字段值
            BigDecimal qty = (BigDecimal)getValueFast(row, entryPropertyMap.get(propertyKey.getQty()));
            BigDecimal price = (BigDecimal)getValueFast(row, entryPropertyMap.get(propertyKey.getPrice()));
            BigDecimal priceAndTax =
                (BigDecimal)getValueFast(row, entryPropertyMap.get(propertyKey.getPriceAndTax()));
            BigDecimal taxRate = (BigDecimal)getValueFast(row, entryPropertyMap.get(propertyKey.getTaxRate()));
            String discountType =
                (String)getValueFast(row, entryPropertyMap.get(propertyKey.getDiscountType()));
            BigDecimal discountRate =
                (BigDecimal)getValueFast(row, entryPropertyMap.get(propertyKey.getDiscountRate()));
            // 属性包装类
            AmountInfo amountInfo =
                getAmount(isTax, qty, price, priceAndTax, taxRate, discountType, discountRate, exRate,
                    settlePricePrecision, settleAmtPrecision, currencyAmtPrecision, isIndirectRate, propertyKey);
            // 写值
            batchSetAmountValue(row, entryPropertyMap, amountInfo.getAmountKV());
            // 本单据金额汇总
            String changeType = (String)getValueFast(row, entryPropertyMap.get(propertyKey.getChangeType()));
            // Rows marked as cancelled keep their recalculated values but add nothing to the
            // totals.
            if (!ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                totalAmount = totalAmount.add(amountInfo.getAmount());
                totalTaxAmount = totalTaxAmount.add(amountInfo.getTaxAmount());
                totalAllAmount = totalAllAmount.add(amountInfo.getAmountAndTax());
            }
        }
        // Totals are keyed by the total keys from the property key set; a null key leaves that
        // total out of the map.
        mapPutNotNull(totalAmountMap, propertyKey.getTotalAmount(), totalAmount);
        mapPutNotNull(totalAmountMap, propertyKey.getTotalTaxAmount(), totalTaxAmount);
        mapPutNotNull(totalAmountMap, propertyKey.getTotalAllAmount(), totalAllAmount);
        return totalAmountMap;
    }

    /**
     * 计算某一行的金额字段并写入数据包
     * @param bill 单据数据包
     * @param propertyKey 金额属性key
     * @param index 行索引
     * @return 返回该行的汇总金额数据
     */
    public static Map<String, BigDecimal> calcAmount(DynamicObject bill, AmountPropertyKey propertyKey, int index) {
        // Uses no discount-rate recalculation, which is the same behaviour as calcAllAmount but
        // for a single row.
        return calcAmount(bill, propertyKey, index, Boolean.FALSE);
    }

    /**
     * 计算某一行的金额字段并写入数据包
     * @param bill 单据数据包
     * @param propertyKey 金额属性key
     * @param index 行索引
     * @param isCalDiscountRate 是否重新计算折扣率
     * @return 返回该行的汇总金额数据
     */
    public static Map<String, BigDecimal> calcAmount(DynamicObject bill, AmountPropertyKey propertyKey, int index,Boolean isCalDiscountRate) {
        Map<String, BigDecimal> totalAmountMap = new HashMap<>(8);
        if (bill == null) {
            return totalAmountMap;
        }
        // 获取表体
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(DEFAULT_BILL_ENTRY);
        // Returns an empty map when the index is past the last row. For example, with 3 rows,
        // index 3 fails because 2 < 3.
        if (entry == null || entry.size() - 1 < index) {
            return totalAmountMap;
        }
        if (propertyKey == null) {
            propertyKey = AmountPropertyKey.getInstance();
        }
        // 获取某一行
        DynamicObject row = entry.get(index);
        // 获取字段定义
        Map<String, DynamicProperty> headPropertyMap =
                getAmountProperties(bill, propertyKey.getHeadPropertyKeyArray());
        // Entry properties are resolved from the target row itself.
        Map<String, DynamicProperty> entryPropertyMap =
                getAmountProperties(row, propertyKey.getEntryPropertyKeyArray());
        if (headPropertyMap.isEmpty() || entryPropertyMap.isEmpty()) {
            return totalAmountMap;
        }
        // 获取字段值
        Boolean isTax = (Boolean)getValueFast(bill, headPropertyMap.get(propertyKey.getIsTax()));
        BigDecimal exRate = (BigDecimal)getValueFast(bill, headPropertyMap.get(propertyKey.getExChangeRate()));
        DynamicObject settleCurrency =
                (DynamicObject)getValueFast(bill, headPropertyMap.get(propertyKey.getSettleCurrency()));
        Integer settleAmtPrecision =
                settleCurrency == null ? null : settleCurrency.getInt(CUR_AMTPRECISION);
        Integer settlePricePrecision =
                settleCurrency == null ? null : settleCurrency.getInt(CUR_PRICEPRECISION);
        DynamicObject currency = (DynamicObject)getValueFast(bill, headPropertyMap.get(propertyKey.getCurrency()));
        Integer currencyAmtPrecision = currency == null ? null : currency.getInt(CUR_AMTPRECISION);
        String exchangeType = (String)getValueFast(bill, headPropertyMap.get(propertyKey.getExchangeType()));
        boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(exchangeType);
        // 基础字段值
        BigDecimal qty = (BigDecimal)getValueFast(row, entryPropertyMap.get(propertyKey.getQty()));
        BigDecimal price = (BigDecimal)getValueFast(row, entryPropertyMap.get(propertyKey.getPrice()));
        BigDecimal priceAndTax =
                (BigDecimal)getValueFast(row, entryPropertyMap.get(propertyKey.getPriceAndTax()));
        BigDecimal taxRate = (BigDecimal)getValueFast(row, entryPropertyMap.get(propertyKey.getTaxRate()));
        String discountType =
                (String)getValueFast(row, entryPropertyMap.get(propertyKey.getDiscountType()));
        BigDecimal discountRate =
                (BigDecimal)getValueFast(row, entryPropertyMap.get(propertyKey.getDiscountRate()));
        // Unlike calcAllAmount, this method reads the stored discount amount, so a fixed discount
        // can be converted back into a per-unit discount when the flag is set.
        BigDecimal discountAmount =
                (BigDecimal)getValueFast(row, entryPropertyMap.get(propertyKey.getDiscountAmount()));
        // 属性包装类
        AmountInfo amountInfo =
                getAmount(isTax, qty, price, priceAndTax, taxRate, discountType, discountRate,discountAmount,  exRate,
                        settlePricePrecision, settleAmtPrecision, currencyAmtPrecision, isIndirectRate, propertyKey, isCalDiscountRate);
        // 写值
        batchSetAmountValue(row, entryPropertyMap, amountInfo.getAmountKV());
        // 本行数据汇总
        String changeType = (String)getValueFast(row, entryPropertyMap.get(propertyKey.getChangeType()));
        // A cancelled row is still recalculated and written, but its amounts are not returned, so
        // the map is empty.
        if (!ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
            mapPutNotNull(totalAmountMap, propertyKey.getAmount(), amountInfo.getAmount());
            mapPutNotNull(totalAmountMap, propertyKey.getTaxAmount(), amountInfo.getTaxAmount());
            mapPutNotNull(totalAmountMap, propertyKey.getAmountAndTax(), amountInfo.getAmountAndTax());
        }
        return totalAmountMap;
    }

    /**
     * 按汇率进行金额抛转
     * @param money 金额
     * @param exRate 汇率
     * @param isIndirectRate 是否间接汇率
     * @param amtPrecision 精度
     * @return
     */
    public static BigDecimal convertByExRate(BigDecimal money, BigDecimal exRate, boolean isIndirectRate,
        int amtPrecision) {
        // Rounds half up to the requested precision.
        return convertByExRate(money, exRate, isIndirectRate, amtPrecision, RoundingMode.HALF_UP);
    }

    /**
     * 按汇率进行金额抛转
     * @param money 金额
     * @param exRate 汇率
     * @param isIndirectRate 是否间接汇率
     * @param amtPrecision 精度
     * @param roundingMode 舍入模式
     * @return
     */
    public static BigDecimal convertByExRate(BigDecimal money, BigDecimal exRate, boolean isIndirectRate,
        int amtPrecision, RoundingMode roundingMode) {
        // 汇率为0，采用直接汇率，防止出现除0异常
        if (BigDecimalUtil.isZero(exRate)) {
            // A zero rate is forced onto the multiplying path, so the result is zero at the
            // requested precision instead of a division by zero.
            isIndirectRate = false;
        }
        // Indirect rates divide and direct rates multiply. For example, 1000 at a rate of 7 gives
        // 142.86 indirect and 7000.00 direct at 2 places.
        if (isIndirectRate) {
            return money.divide(exRate, amtPrecision, roundingMode);
        } else {
            return money.multiply(exRate).setScale(amtPrecision, roundingMode);
        }
    }

    /**
     * 计算并设置本位币金额
     * @param isTax 是否含税
     * @param amount 不含税金额
     * @param taxAmount 税额
     * @param amountAndTax 价税合计金额
     * @param amountInfo 金额包装类
     * @param propertyKey 属性key
     */
    private static void setCurrencyAmount(boolean isTax, BigDecimal amount, BigDecimal taxAmount,
        BigDecimal amountAndTax, AmountInfo amountInfo, AmountPropertyKey propertyKey) {
        // The exchange rate, precision and indirect flag all come from the holder, which the
        // bill-level methods filled in from the header.
        BigDecimal exChangeRate = amountInfo.getExChangeRate();
        BigDecimal curAmount = BigDecimalUtil.ZERO;
        BigDecimal curAmountAndTax = BigDecimalUtil.ZERO;
        BigDecimal curTaxAmount = BigDecimal.ZERO;
        // With a zero rate, the holder's local-currency fields are left untouched, and only zeros
        // are recorded under the keys below.
        if (!BigDecimalUtil.isZero(exChangeRate)) {
            int currencyAmtPrecision = amountInfo.getCurrencyAmtPrecision();
            boolean indirectRate = amountInfo.getIndirectExRate();
            // 本币税额
            curTaxAmount = convertByExRate(taxAmount, exChangeRate, indirectRate, currencyAmtPrecision);
            if (isTax) {
                // 含税，本币价税合计精度拉齐
                curAmountAndTax = convertByExRate(amountAndTax, exChangeRate, indirectRate, currencyAmtPrecision);
                // 本币金额
                curAmount = curAmountAndTax.subtract(curTaxAmount);
            } else {
                // 不含税
                curAmount = convertByExRate(amount, exChangeRate, indirectRate, currencyAmtPrecision);
                // On the net path, the amount is converted and the total is the sum of the amount
                // and the converted tax.
                curAmountAndTax = curAmount.add(curTaxAmount);
            }
            amountInfo.setCurAmount(curAmount);
            amountInfo.setCurTaxAmount(curTaxAmount);
            amountInfo.setCurAmountAndTax(curAmountAndTax);
        }
        // Recorded on every call, zeros included, so the row's local-currency fields are always
        // refreshed.
        amountInfo.put(propertyKey.getCurAmount(), curAmount);
        amountInfo.put(propertyKey.getCurTaxAmount(), curTaxAmount);
        amountInfo.put(propertyKey.getCurAmountAndTax(), curAmountAndTax);
    }

    /**
     * 批量写值
     * @param dynamicObject 数据行
     * @param propertyMap 字段定义
     * @param amountKV 写值参数
     */
    private static void batchSetAmountValue(DynamicObject dynamicObject, Map<String, DynamicProperty> propertyMap,
        Map<String, Object> amountKV) {
        if (amountKV == null || amountKV.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> entry : amountKV.entrySet()) {
            // Keys with no resolved property on the row are skipped by setValueFast.
            setValueFast(dynamicObject, propertyMap.get(entry.getKey()), entry.getValue());
        }
    }

    /**
     * 防止property为空指针异常
     * @param dynamicObject 数据行
     * @param property 字段
     * @param value 值
     */
    private static void setValueFast(DynamicObject dynamicObject, DynamicProperty property, Object value) {
        // A field that is missing from the row's type is skipped without any change.
        if (property == null) {
            return;
        }
        property.setValueFast(dynamicObject, value);
    }

    /**
     * 防止property为空指针异常
     * @param dynamicObject 数据行
     * @param property 字段
     */
    private static Object getValueFast(DynamicObject dynamicObject, DynamicProperty property) {
        // Returns null for a missing field; callers cast this null and pass it on as an unset
        // input.
        if (property == null) {
            return null;
        }
        return property.getValueFast(dynamicObject);
    }

    /**
     * 按字段KEY获取字段定义
     * @param dynamicObject 数据行
     * @param propertyKeys 字段名数组
     * @return
     */
    private static Map<String, DynamicProperty> getAmountProperties(DynamicObject dynamicObject,
        String[] propertyKeys) {
        Map<String, DynamicProperty> propertyMap = new HashMap<>(16);
        // The type is read from the given object; for the entry, callers pass a row, so the whole
        // entry must share that row's fields.
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
        for (String propertyKey : propertyKeys) {
            // Names that the type does not define return no property and are therefore left out of
            // the map.
            mapPutNotNull(propertyMap, propertyKey, dynamicObjectType.getProperty(propertyKey));
        }
        return propertyMap;
    }

    /**
     * Skips a null key or value so that maps never hold null entries, and lookups for absent
     * fields return null instead.
     */
    private static <T> void mapPutNotNull(Map<String, T> map, String key, T value) {
        if (key == null || value == null) {
            return;
        }
        map.put(key, value);
    }

    /**
     * Default mapping from header total fields to the entry fields they are summed from; only
     * these five pairs are summed.
     */
    private static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, String changeTypeField) {
        // 定义表头字段
        Map<String, String> fieldMapping = new HashMap<>(8);
        fieldMapping.put("totalamount", "amount");
        fieldMapping.put("totaltaxamount", "taxamount");
        fieldMapping.put("totalallamount", "amountandtax");
        fieldMapping.put("curtotalamount", "curamount");
        fieldMapping.put("curtotalallamount", "curamountandtax");
        return calcTotalAmount(bill, fieldMapping, changeTypeField);
    }

    /**
     * 计算总金额
     * @param bill 单据
     * @param fieldMapping 表头字段映射
     * @param changeTypeField 表体变更类型字段
     * @return
     */
    private static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, Map<String, String> fieldMapping,
        String changeTypeField) {
        // 返回结果
        Map<String, BigDecimal> calcResult = new HashMap<>(8);
        DynamicObjectType billType = bill.getDynamicObjectType();
        // Works on a filtered copy, so header fields the bill does not have are dropped and the
        // caller's map is unchanged.
        fieldMapping = mappingFilter(billType, fieldMapping);
        if (fieldMapping.isEmpty()) {
            return calcResult;
        }
        // 初始化金额为0
        for (String headField : fieldMapping.keySet()) {
            // Every remaining header field starts at zero, so it is reported as zero even when its
            // entry field turns out to be missing or there are no rows.
            calcResult.put(headField, BigDecimal.ZERO);
        }
        // 获取表体
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(DEFAULT_BILL_ENTRY);
        if (entry == null || entry.isEmpty()) {
            return calcResult;
        }
        // 表体字段存在性校验、获取字段定义
        DynamicObjectType entryType = entry.get(0).getDynamicObjectType();
        // Entry fields are resolved from the first row; mapping pairs whose entry field is missing
        // stay at zero in the result.
        Map<String, DynamicProperty> entryFieldProperties = getEntryFieldProperties(entryType, fieldMapping);
        if (entryFieldProperties.isEmpty()) {
            return calcResult;
        }
        // 获取表体变更类型字段
        DynamicProperty changeTypeProp = entryType.getProperty(changeTypeField);
        // 计算表头金额字段
        for (DynamicObject row : entry) {
            // When the entry has no change type field, no row is skipped. This check uses isCancel
            // from the msbd enum, while calcAllAmount uses the pm enum.
            if (changeTypeProp != null
                && kd.mpscmm.msbd.common.enums.ChangeTypeEnum.isCancel((String)changeTypeProp.getValueFast(row))) {
                continue;
            }
            for (Map.Entry<String, DynamicProperty> propertyEntry : entryFieldProperties.entrySet()) {
                String headKey = propertyEntry.getKey();
                // Adds each row's stored value to its header total, with getNotNull taking the
                // place of empty cells. For example, amounts of 100 and 250 give a total of 350.
                calcResult.put(headKey,
                    calcResult.get(headKey).add(BigDecimalUtil.getNotNull(propertyEntry.getValue().getValueFast(row))));
            }
        }
        return calcResult;
    }

    private static Map<String, DynamicProperty> getEntryFieldProperties(DynamicObjectType entryType,
        Map<String, String> fieldMapping) {
        // 表体字段存在性校验、获取字段定义
        Map<String, DynamicProperty> entryFieldProperties = new HashMap<>(8);
        for (Map.Entry<String, String> entry : fieldMapping.entrySet()) {
            // Looks up each mapping's entry field; pairs whose entry field does not exist are
            // skipped and keep their zero total.
            DynamicProperty property = entryType.getProperty(entry.getValue());
            if (property == null) {
                continue;
            }
            entryFieldProperties.put(entry.getKey(), property);
        }
        return entryFieldProperties;
    }

    private static Map<String, String> mappingFilter(DynamicObjectType billType, Map<String, String> fieldMapping) {
        // 表头字段存在性校验
        Map<String, String> filteredMapping = new HashMap<>(8);
        for (Map.Entry<String, String> entry : fieldMapping.entrySet()) {
            String key = entry.getKey();
            // Keeps only mapping entries whose header field exists on the bill type.
            if (billType.getProperty(key) == null) {
                continue;
            }
            filteredMapping.put(key, entry.getValue());
        }
        return filteredMapping;
    }
}
