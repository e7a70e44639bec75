/*
 * Recalculates the money fields of a bill's billentry rows after one amount is edited, and keeps
 * the bill-head totals in step. The public methods choose rows, or the whole collection, and pass
 * each row to calculationAmount or to their own loops. These split a tax-inclusive or
 * tax-exclusive amount into amount and tax at the settlement-currency precision. They convert each
 * figure to the base currency through AmountHelper with the bill's exchange rate, and they rebuild
 * unit prices and discount amounts through calPriceAndDiscountamount. Head totals move by the
 * difference between a row's old and new value, so that difference must be taken before the row is
 * overwritten. Two checks reject discount-rate rows whose rate is 100 or more.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;

/**
* @description 反算类金额操作，金额联动反算金额操作类
*/
public class BackCalculationHelper {
	/**
	 * 中间计算保留的小数位数
	 */
    public static final int PRECISION = 10;
    /**
     * 
	* @Description: 
	*              金额联动反算金额额
	* @param bill bill 单据实体
     * @param rowIndexs 当前操作分录
     * @param propName 操作字段主要为价税合计与金额
     * @param model 
	*/
    public static void backCalculation(DynamicObject bill,int[] rowIndexs,String propName, IDataModel model){
		// Rows are addressed by index into billentry, so each index must be in range. A repeated
		// index recalculates that row again, starting from its already updated values.
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
		for (int rowindex : rowIndexs) {
			DynamicObject entry = entries.get(rowindex);
			calculationAmount(bill, entry, propName, model);
        }
    }

	/**
	 * Recalculates every row from propName, then sums the rows' new amountandtax, amount and
	 * taxamount into the three head totals. These sums replace any per-row deltas that
	 * calculationAmount already applied to the head, so the head ends equal to the row sum. An
	 * empty collection sets all three totals to zero.
	 */
	private static void calculWholeBill(DynamicObjectCollection entries, DynamicObject bill, String propName,
			IDataModel model) {
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalAllAmount = BigDecimal.ZERO;
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		for (int i = 0; i < entries.size(); i++) {
			DynamicObject entry = entries.get(i);
			calculationAmount(bill,entry,propName,model);
	        totalAllAmount=totalAllAmount.add(entry.getBigDecimal("amountandtax"));
	        totalAmount=totalAmount.add(entry.getBigDecimal("amount"));
	        totalTaxAmount=totalTaxAmount.add(entry.getBigDecimal("taxamount"));
		}
		// With a model the totals are set through setValue; with null they are written directly
		// onto the bill object.
		if(model!=null) {
			model.setValue("totalallamount", totalAllAmount);
	        model.setValue("totalamount", totalAmount);
	        model.setValue("totaltaxamount", totalTaxAmount);
		}else {
			bill.set("totalallamount", totalAllAmount);
			bill.set("totalamount", totalAmount);
			bill.set("totaltaxamount", totalTaxAmount);
		}
	}
	/**
	 * 
	* @Description: 
	*     联动反算结算价税合计金额
	* @param bill  bill 单据实体
     * @param propName 操作字段主要为价税合计与金额
     * @param model 
     */
	public static void backCalculsettlecurrencyIstax(DynamicObject bill,  String propName, IDataModel model) {
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
		BigDecimal totalAllAmount = BigDecimal.ZERO;
        // Only totalallamount is rebuilt from the row sum here; totalamount and totaltaxamount
        // keep whatever deltas calculationAmount applied to them.
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            calculationAmount(bill,entry,propName,model);
            BigDecimal amountAndTax=entry.getBigDecimal("amountandtax");
            totalAllAmount=totalAllAmount.add(amountAndTax);
        }
		if (model != null) {
			model.setValue("totalallamount", totalAllAmount);
		} else {
			bill.set("totalallamount", totalAllAmount);
		}		
	}
	
	/**
	 * 结算价税合计联动反算本位币价税合计金额，分录行价税合计	
	 * @param bill
	 * @param propName
	 * @param model 
	 */
	public static void backCalculsettlecurrency(DynamicObject bill, String propName, IDataModel model) {
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
		// This is the same row recalculation as backCalculsettlecurrencyIstax, but all three head
		// totals are replaced by row sums.
		calculWholeBill(entries, bill, propName, model);
	}
			
	/**
	 * Rebuilds one row's money fields from the field named by propName. On a tax-inclusive bill
	 * with propName amountandtax, the entered total is split into amount and tax. With propName
	 * amount, tax is added on top whatever istax is. If neither case holds, every field written at
	 * the end becomes zero. istax must be non-null, because it is unboxed in the first condition.
	 */
	private static void calculationAmount(DynamicObject bill, DynamicObject entry, String propName, IDataModel model) {
		Boolean istax=(Boolean) bill.get("istax");
		BigDecimal taxRate=entry.getBigDecimal("taxrate");
		// taxrate is stored as a percentage, so 13 becomes 0.1300000000 at ten decimal places.
		taxRate=taxRate.divide(new BigDecimal(100), PRECISION, RoundingMode.HALF_UP);
		//结算金额精度
		int precision=getPrecision(bill);
		//单据体本位币精度
		int currencyPrecision = getCurrencyPrecision(bill);
		BigDecimal totalBalance=BigDecimal.ZERO;
		BigDecimal amountAndTax=BigDecimal.ZERO;
		BigDecimal curAmountAndTax=BigDecimal.ZERO;
		BigDecimal taxAmout=BigDecimal.ZERO;
		BigDecimal curTaxAmount=BigDecimal.ZERO;
		BigDecimal amount=BigDecimal.ZERO;
		BigDecimal curamount=BigDecimal.ZERO;
		BigDecimal priceAndTax=BigDecimal.ZERO;
		BigDecimal price=BigDecimal.ZERO;
		BigDecimal discountamount=BigDecimal.ZERO;
		//加 汇率相关
		BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
		boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill.getString("exchangetype"));
		if(istax&&"amountandtax".equals(propName)) {
			amountAndTax=entry.getBigDecimal("amountandtax");
			amountAndTax=amountAndTax.setScale(precision, RoundingMode.HALF_UP);
			curAmountAndTax = AmountHelper.convertByExRate(amountAndTax, exChangeRate, isIndirectRate, currencyPrecision);
			// Tax is taken out of the inclusive total. For example, 113 at 13% gives 113 / 1.13 =
			// 100.0000000000, times 0.13 gives 13.00 after rounding to precision 2, which leaves
			// amount 100.00.
			taxAmout=amountAndTax.divide(BigDecimal.ONE.add(taxRate), PRECISION, RoundingMode.HALF_UP).multiply(taxRate);
			taxAmout=taxAmout.setScale(precision, RoundingMode.HALF_UP);
			curTaxAmount = AmountHelper.convertByExRate(taxAmout, exChangeRate, isIndirectRate, currencyPrecision);
			amount=amountAndTax.subtract(taxAmout);
			amount=amount.setScale(precision, RoundingMode.HALF_UP);
			// curamount is not converted on its own. It is the converted total minus the converted
			// tax, rounded to the base-currency precision.
			curamount=curAmountAndTax.subtract(curTaxAmount);
			curamount=curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);
			// calPriceAndDiscountamount reads the entry's current fields, which are not
			// overwritten until the end of this method; discountrate is not recalculated on this
			// path.
			Map<String,BigDecimal> result=calPriceAndDiscountamount(bill,entry,Boolean.FALSE);
			priceAndTax=result.get("priceandtax");
			price=result.get("price");
			discountamount=result.get("discountamount");
			// changeTotalAmount compares the new value with the row's current field, so both calls
			// must come before the entry.set block below. For example, an old taxamount of 10.00
			// and a new one of 13.00 raises totaltaxamount by 3.00.
			changeTotalAmount(bill, entry, taxAmout, "taxamount", "totaltaxamount");
			changeTotalAmount(bill, entry, amount, "amount", "totalamount");
		}else if("amount".equals(propName)) {
			amount=entry.getBigDecimal("amount");
			amount=amount.setScale(precision, RoundingMode.HALF_UP);
			curamount = AmountHelper.convertByExRate(amount, exChangeRate, isIndirectRate, currencyPrecision);
			// On the tax-exclusive path, 100.00 at 13% gives tax 13.00 and amountandtax 113.00.
			taxAmout=amount.multiply(taxRate);
			taxAmout=taxAmout.setScale(precision, RoundingMode.HALF_UP);
			curTaxAmount = AmountHelper.convertByExRate(taxAmout, exChangeRate, isIndirectRate, currencyPrecision);
			amountAndTax=amount.add(taxAmout);
			amountAndTax=amountAndTax.setScale(precision, RoundingMode.HALF_UP);
			curAmountAndTax = curamount.add(curTaxAmount);
			curAmountAndTax = curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);
			Map<String,BigDecimal> result=calPriceAndDiscountamount(bill,entry,Boolean.FALSE);
			priceAndTax=result.get("priceandtax");
			price=result.get("price");
			discountamount=result.get("discountamount");
			changeTotalAmount(bill, entry, taxAmout, "taxamount", "totaltaxamount");
			// totalBalance starts at zero on every call, so it carries only this row's change to
			// totalallamount.
			BigDecimal balance=calcTotalBalance(entry,amountAndTax,"amountandtax");
	        totalBalance=totalBalance.add(balance);
	        if(model!=null) {
	        	model.setValue("totalallamount", bill.getBigDecimal("totalallamount").add(totalBalance));
	        }else {
	        	bill.set("totalallamount", bill.getBigDecimal("totalallamount").add(totalBalance));
	        }
		}
		// Every money field of the row is overwritten here, including price, priceandtax and
		// discountamount, while discountrate keeps its value.
		entry.set("amount", amount);
		entry.set("curamount", curamount);
		entry.set("taxamount", taxAmout);
		entry.set("curtaxamount", curTaxAmount);
		entry.set("amountandtax", amountAndTax);
		entry.set("curamountandtax", curAmountAndTax);
		entry.set("price", price);
		entry.set("priceandtax", priceAndTax);
		entry.set("discountamount", discountamount);
	}
	/**
     * 
	* @Description: 
	*              金额联动反算含税单价,无税单价
	* @param bill bill 单据实体
     * @param rowIndexs 当前操作分录
	 */
	public static void backCalculationPrice(DynamicObject bill,int[] rowIndexs){
		// Delegates with discount-rate recalculation switched off. A fixed-discount row therefore
		// keeps its discountrate and derives discountamount from it.
		backCalculationPrice(bill, rowIndexs, Boolean.FALSE);
	}
	/**
     * 
	* @Description: 
	*              金额联动反算含税单价,无税单价
	* @param bill bill 单据实体
     * @param rowIndexs 当前操作分录
     * @param isCalDiscountRate 是否一并计算折扣率
	 */
	public static void backCalculationPrice(DynamicObject bill,int[] rowIndexs,Boolean isCalDiscountRate){
		for (int rowindex : rowIndexs) {
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
			DynamicObject entry = entries.get(rowindex);
			// Unlike calculationAmount, this path also writes discountrate back. Its value changes
			// only for fixed-discount rows when isCalDiscountRate is true: there it is reset to
			// zero and, when qty is positive, rebuilt from the stored discount amount. No head
			// total is touched here.
			Map<String,BigDecimal> result=calPriceAndDiscountamount(bill,entry,isCalDiscountRate);
			BigDecimal priceAndTax=result.get("priceandtax");
			BigDecimal price=result.get("price");
			BigDecimal discountamount=result.get("discountamount");
			BigDecimal discountrate=result.get("discountrate");
			entry.set("priceandtax", priceAndTax);
			entry.set("price", price);
			entry.set("discountamount", discountamount);
			entry.set("discountrate", discountrate);
		}
	}
	/**
	 * 
	* @Description: 
	*     反算税额主要为 单据体的：价(无)税合计
	* @param bill bill 单据实体
     * @param rowIndexs 当前操作分录
     * @param  model
     */
	 public static void backCalculationTaxRate(DynamicObject bill, int[] rowIndexs, IDataModel model) {
			// istax is read once for the bill and must be non-null; the tax rate, exchange rate
			// and precisions are read again for each row.
			Boolean istax = (Boolean) bill.get("istax");
			BigDecimal taxAmout = BigDecimal.ZERO;
			BigDecimal curTaxAmount = BigDecimal.ZERO;
			for (int rowindex : rowIndexs) {
				DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
				DynamicObject entry = entries.get(rowindex);
				BigDecimal taxRate = entry.getBigDecimal("taxrate");
				taxRate = taxRate.divide(new BigDecimal(100), PRECISION, RoundingMode.HALF_UP);
				BigDecimal amountAndTax = BigDecimal.ZERO;
				BigDecimal curAmountAndTax = BigDecimal.ZERO;
				// 汇率
				BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
				boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill.getString("exchangetype"));
				int precision = getPrecision(bill);
				int currencyPrecision = getCurrencyPrecision(bill);

				// 价税合计
				if (istax) {
					// 本位币-》加税合计
					curAmountAndTax=entry.getBigDecimal("curamountandtax");
					// 本币-》加税合计
					amountAndTax = entry.getBigDecimal("amountandtax");
					BigDecimal priceAndTax=entry.getBigDecimal("priceandtax");
					// Tax-inclusive rows keep amountandtax and curamountandtax as stored and
					// re-split them with the row's current tax rate. For example, changing the
					// rate to 9 turns 109.00 into tax 9.00 and amount 100.00.
					taxAmout = amountAndTax.divide(BigDecimal.ONE.add(taxRate), PRECISION, RoundingMode.HALF_UP).multiply(taxRate);
					taxAmout = taxAmout.setScale(precision, RoundingMode.HALF_UP);
					curTaxAmount = AmountHelper.convertByExRate(taxAmout, exChangeRate, isIndirectRate, currencyPrecision);
					BigDecimal amount=amountAndTax.subtract(taxAmout);
					amount=amount.setScale(precision, RoundingMode.HALF_UP);
					BigDecimal curamount=curAmountAndTax.subtract(curTaxAmount);
					curamount=curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);
					// Only the tax-exclusive unit price is rebuilt here; priceandtax and the
					// discount stay as stored.
					BigDecimal price=priceAndTax.divide(BigDecimal.ONE.add(taxRate), BackCalculationHelper.PRECISION, RoundingMode.HALF_UP);

					changeTotalAmount(bill, entry, taxAmout, "taxamount", "totaltaxamount");
					changeTotalAmount(bill, entry, amount, "amount", "totalamount");
					entry.set("taxamount", taxAmout);
					entry.set("curtaxamount", curTaxAmount);
					entry.set("amount", amount);
					entry.set("curamount", curamount);
					entry.set("price", price);
				} else { // 金额
					// 本币金额
					BigDecimal amount = entry.getBigDecimal("amount");
					BigDecimal price = entry.getBigDecimal("price");
					BigDecimal curamount=entry.getBigDecimal("curamount");

					String discountType = entry.getString("discounttype");
					BigDecimal discountamount;
					BigDecimal discountrate=entry.getBigDecimal("discountrate");

					taxAmout = amount.multiply(taxRate);
					taxAmout = taxAmout.setScale(precision, RoundingMode.HALF_UP);
					curTaxAmount = AmountHelper.convertByExRate(taxAmout, exChangeRate, isIndirectRate, currencyPrecision);
					amountAndTax = amount.add(taxAmout);
					amountAndTax = amountAndTax.setScale(precision, RoundingMode.HALF_UP);
					curAmountAndTax = curamount.add(curTaxAmount);
					curAmountAndTax=curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);
					// priceAndTax is not rounded here; 10.00 times 1.1300000000 keeps a scale of
					// twelve digits.
					BigDecimal priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
					discountamount = BigDecimal.ZERO;

					BigDecimal qty = entry.getBigDecimal("qty");
					// A discount-rate row charges the percentage on the tax-inclusive line value.
					// For example, priceandtax 11.30, qty 10 and rate 5 give 11.30 × 10 × 0.05 =
					// 5.65.
					if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) { //折扣率
						discountrate = discountrate.divide(new BigDecimal(100), BackCalculationHelper.PRECISION, RoundingMode.HALF_UP);
						discountamount = priceAndTax.multiply(qty).multiply(discountrate);
						discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);
					} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
							|| DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) { //单位折扣或者固定折扣
						// Unit and fixed discounts treat discountrate as a tax-exclusive amount
						// per unit and gross it up; 2 per unit, qty 10 and 13% give 22.60. Any
						// other discount type leaves discountamount at zero.
						discountamount = discountrate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate));
						discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);
					}
					changeTotalAmount(bill, entry, taxAmout, "taxamount", "totaltaxamount");
					BigDecimal balance = calcTotalBalance(entry, amountAndTax, "amountandtax");
					// totalallamount is set only through model on this path, so a tax-exclusive
					// bill needs a non-null model here.
					model.setValue("totalallamount", bill.getBigDecimal("totalallamount").add(balance));
					entry.set("taxamount", taxAmout);
					entry.set("curtaxamount", curTaxAmount);
					entry.set("amountandtax", amountAndTax);
					entry.set("curamountandtax",curAmountAndTax);
					entry.set("priceandtax", priceAndTax);
					entry.set("discountamount", discountamount);
				}
			}
		}
	/**
	 * 
	* @Description: 
	*  @param bill bill 单据实体
	* @param istax  是否含税
     * @param model 
	 */
	public static void backCalculationWholeBillIsTax(DynamicObject bill,Boolean istax, IDataModel model) {
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
		String propName="";
		// istax comes from the caller rather than the bill and only picks the driving field;
		// calculationAmount still checks the bill's own istax before doing the inclusive split.
		if(istax) {
			propName="amountandtax";
		}else {
			propName="amount";
		}
		calculWholeBill(entries, bill, propName, model);
		
	}
	/**
	 * 
	* @Description: 
	*              切换汇率时，重新计算本位币相关字段
	* @param bill bill 单据实体
	 */
	public static void backCalculationWholeBillExchangeRate(DynamicObject bill) {
		Boolean istax = (Boolean) bill.get("istax");
		int currencyPrecision =  getCurrencyPrecision(bill);
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
		BigDecimal curamount;
		BigDecimal curtaxamount;
		BigDecimal curAmountAndTax;
		BigDecimal curTotalAllAmount;
		BigDecimal curTotalAmount;
		BigDecimal exchangerate = bill.getBigDecimal("exchangerate");
		boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill.getString("exchangetype"));
		// Only base-currency row fields are recomputed; settlement amounts, prices and head fields
		// are not written. Tax-inclusive bills convert the total and the tax and take curamount as
		// their difference.
		if (istax) {
			curTotalAllAmount = BigDecimal.ZERO;
			curTotalAmount = BigDecimal.ZERO;
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);
				BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
				BigDecimal taxamount = entry.getBigDecimal("taxamount");
				curAmountAndTax = AmountHelper.convertByExRate(amountAndTax, exchangerate, isIndirectRate, currencyPrecision);
				curtaxamount = AmountHelper.convertByExRate(taxamount, exchangerate, isIndirectRate, currencyPrecision);
				curamount = curAmountAndTax.subtract(curtaxamount);
				curamount = curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);
				entry.set("curamount", curamount);
				entry.set("curtaxamount", curtaxamount);
				entry.set("curamountandtax", curAmountAndTax);
				curTotalAllAmount = curTotalAllAmount.add(curAmountAndTax);
				curTotalAmount = curTotalAmount.add(curamount);
			}
		} else {
			// Tax-exclusive bills convert amount and tax and take curamountandtax as their sum,
			// rounded to the base-currency precision.
			curTotalAllAmount = BigDecimal.ZERO;
			curTotalAmount = BigDecimal.ZERO;
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);
				BigDecimal entryAmount = entry.getBigDecimal("amount");
				BigDecimal entryTaxAmount = entry.getBigDecimal("taxamount");
				curamount = AmountHelper.convertByExRate(entryAmount, exchangerate, isIndirectRate, currencyPrecision);
				curtaxamount = AmountHelper.convertByExRate(entryTaxAmount,exchangerate, isIndirectRate,currencyPrecision);
				curAmountAndTax = curamount.add(curtaxamount);
				curAmountAndTax = curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);
				entry.set("curamount", curamount);
				entry.set("curtaxamount", curtaxamount);
				entry.set("curamountandtax", curAmountAndTax);
				curTotalAllAmount = curTotalAllAmount.add(curAmountAndTax);
				curTotalAmount = curTotalAmount.add(curamount);
			}
		}
	}
	/**
	 * Adds the new value minus the row's current entryAmountField to the head field on the bill
	 * object, never through a model. It must run before the row field is overwritten, and the head
	 * field must be non-null.
	 */
	private static void changeTotalAmount(DynamicObject bill,DynamicObject entryInfo,BigDecimal amount,String entryAmountField,String headAmountField){
        BigDecimal balance=amount.subtract(entryInfo.getBigDecimal(entryAmountField));
        bill.set(headAmountField, bill.getBigDecimal(headAmountField).add(balance));
    }
	 /**
     * 计算分录行差额
     * @param entryInfo
     * @param amount
     * @param entryAmountField
     * @return
     */
    private static BigDecimal calcTotalBalance(DynamicObject entryInfo,BigDecimal amount,String entryAmountField){
        // Returns only the delta between the new value and the row's stored field; the caller
        // decides where to apply it.
        return amount.subtract(entryInfo.getBigDecimal(entryAmountField));
    }
    /**
	 * 
	* @Description: 
	*     获取保留小数点,用于保留结算精度，避免结算金额丢失
	* @param bill
	* @return
	 */
	private static int getPrecision(DynamicObject bill) {
		//结算金额精度
		int precision=PRECISION;
		// Without a settlement currency, settlement figures keep ten decimals; with one, its
		// amtprecision is used.
		DynamicObject currency=bill.getDynamicObject("settlecurrency");
		if(currency!=null) {
			precision=currency.getInt("amtprecision");
		}
		return precision;
	}
	/**
     * 获取币别本位币精度
	 * @param bill
	 * @return
	 */
	private static int getCurrencyPrecision(DynamicObject bill) {
		// The base-currency precision comes from the bill's currency field; when that field is
		// unset, the ten-decimal fallback applies.
		DynamicObject currencyObj = bill.getDynamicObject("currency");
		int currencyPrecision = PRECISION;
		if(currencyObj!=null) {
		  currencyPrecision=currencyObj.getInt("amtprecision");
		}
		return currencyPrecision;
	}
	/**
     * 
	* @Description: 
	*  计算含税单价 无税单价和分录表体的折扣金额
	* @return 
	 * @param isCalDiscountRate  是否一并计算折扣率
	*/
	private static Map<String,BigDecimal> calPriceAndDiscountamount(DynamicObject bill,DynamicObject entry,Boolean isCalDiscountRate){
		//计算含税单价
		BigDecimal priceAndTax=BigDecimal.ZERO;
		BigDecimal discountamount=BigDecimal.ZERO;
		BigDecimal price=BigDecimal.ZERO;
		Boolean istax=(Boolean) bill.get("istax");
		//折扣类型
		String  discountType=entry.getString("discounttype"); 
		BigDecimal discountrate=entry.getBigDecimal("discountrate");
		//固定折扣且需计算折扣率时，以分录折扣额为准
		if(isCalDiscountRate == null) {
			isCalDiscountRate = Boolean.FALSE;
		}
		// For a fixed discount that is being turned into a rate, the stored discountamount becomes
		// the input, and the rate is rebuilt from it further down.
		if(DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {
			discountrate=BigDecimal.ZERO;
			discountamount=entry.getBigDecimal("discountamount");
		}
		BigDecimal qty=entry.getBigDecimal("qty");
		// With zero or negative quantity no unit price can be derived, so price and priceandtax
		// stay zero, and the discount amount and rate keep their initial values.
		if(qty.compareTo(BigDecimal.ZERO)>0) {
			BigDecimal taxRate=entry.getBigDecimal("taxrate");
			taxRate=taxRate.divide(new BigDecimal(100), PRECISION, RoundingMode.HALF_UP);
			//结算金额精度
			int precision=getPrecision(bill);
			if(istax) {
				BigDecimal amountAndTax=entry.getBigDecimal("amountandtax");
				amountAndTax=amountAndTax.setScale(precision, RoundingMode.HALF_UP);
				if(DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {//折扣率
					BigDecimal dividedDiscountRate=discountrate.divide(new BigDecimal(100), PRECISION, RoundingMode.HALF_UP);
					// The unit price before discount is the net unit price divided by 1 − rate.
					// For example, amountandtax 90, qty 1 and rate 10 give 90 / 0.9 = 100 and a
					// discount of 10.00. A rate of exactly 100 makes this divisor zero.
					priceAndTax=amountAndTax.divide(qty,PRECISION,RoundingMode.HALF_UP).divide((BigDecimal.ONE.subtract(dividedDiscountRate)), PRECISION, RoundingMode.HALF_UP);
					discountamount=priceAndTax.multiply(qty).multiply(dividedDiscountRate);
					discountamount=discountamount.setScale(precision, RoundingMode.HALF_UP);
				}else if(DiscountTypeEnum.UNITDIS.getValue().equals(discountType)||
						(DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)&&!isCalDiscountRate)) {//单位折扣，固定折扣
					// Here discountrate is a per-unit amount added back onto the unit price. For
					// example, amountandtax 90, qty 2 and 5 per unit give priceandtax 50 and a
					// discount of 10.00.
					priceAndTax=amountAndTax.divide(qty, PRECISION, RoundingMode.HALF_UP).add(discountrate);
					discountamount=discountrate.multiply(qty);
					discountamount=discountamount.setScale(precision, RoundingMode.HALF_UP);
				}else {
                    if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {
                        // Fixed discount turned into a rate: discount 10, qty 2 and amountandtax
                        // 90 give a rate of 5 per unit and priceandtax (90 + 10) / 2 = 50.
                        discountrate = discountamount.divide(qty, BackCalculationHelper.PRECISION,
                                RoundingMode.HALF_UP);
                        priceAndTax = amountAndTax.add(discountamount).divide(qty, PRECISION, RoundingMode.HALF_UP);
                    } else {
                        priceAndTax = amountAndTax.divide(qty, PRECISION, RoundingMode.HALF_UP);
                    }

                }
				// The tax-exclusive price is the inclusive price divided by 1 + tax rate, kept at
				// ten decimals.
				price=priceAndTax.divide(BigDecimal.ONE.add(taxRate), BackCalculationHelper.PRECISION, RoundingMode.HALF_UP);
			}else {
				BigDecimal amount=entry.getBigDecimal("amount");
				amount=amount.setScale(precision, RoundingMode.HALF_UP);
				//折扣类型为折扣率，反算单价无税单价含税单价
				if(DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
					BigDecimal dividedDiscountRate=discountrate.divide(new BigDecimal(100), PRECISION, RoundingMode.HALF_UP);
					// The tax-exclusive line amount is first turned into a price before discount,
					// and the discount is then charged on the inclusive price. For example, amount
					// 90, qty 1, rate 10 and 13% tax give price 100, priceandtax 113 and a
					// discount of 11.30.
					price=amount.divide(qty,PRECISION,RoundingMode.HALF_UP).divide((BigDecimal.ONE.subtract(dividedDiscountRate)), PRECISION, RoundingMode.HALF_UP);
					priceAndTax=price.multiply((BigDecimal.ONE.add(taxRate)));
					discountamount=priceAndTax.multiply(qty).multiply(dividedDiscountRate);
					discountamount=discountamount.setScale(precision, RoundingMode.HALF_UP);
				}else if(DiscountTypeEnum.UNITDIS.getValue().equals(discountType)||
						(DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)&&!isCalDiscountRate)) {//单位折扣，固定折扣
					price=amount.divide(qty, PRECISION, RoundingMode.HALF_UP).add(discountrate);
					priceAndTax=price.multiply((BigDecimal.ONE.add(taxRate)));
					// discountrate is a tax-exclusive amount per unit here, so the discount amount
					// is grossed up by 1 + tax rate.
					discountamount=discountrate.multiply(qty).multiply(BigDecimal.ONE.add( taxRate));
					discountamount=discountamount.setScale(precision, RoundingMode.HALF_UP);
				}else {
					if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {
						// The rate is rebuilt as a tax-exclusive amount per unit. For example, a
						// discount of 22.60, qty 10 and 13% tax give 2.26 / 1.13 = 2.0000000000.
						discountrate = discountamount.divide(qty, PRECISION, RoundingMode.HALF_UP).divide(BigDecimal.ONE.add(taxRate), BackCalculationHelper.PRECISION, RoundingMode.HALF_UP);
						price = amount.divide(qty, PRECISION, RoundingMode.HALF_UP).add(discountrate);
						priceAndTax = price.multiply((BigDecimal.ONE.add(taxRate))).setScale(PRECISION, RoundingMode.HALF_UP);
					} else {
						price = amount.divide(qty, PRECISION, RoundingMode.HALF_UP);
						priceAndTax = price.multiply((BigDecimal.ONE.add(taxRate)));
						priceAndTax = priceAndTax.setScale(PRECISION, RoundingMode.HALF_UP);
					}

				}
			}
		}
		// Results are keyed by the entry field names; callers read only the keys they need.
		Map<String,BigDecimal> result=new HashMap<>();
		result.put("priceandtax", priceAndTax);
		result.put("price", price);
		result.put("discountamount", discountamount);
		result.put("discountrate", discountrate);
 		return result;
	}
		/**
		 * 当点击保存时    判断如果分录折扣类型为折扣率 并且折扣率大于等于100，不允许保存
		 */
		public static Boolean cheackDiscountRateToEntry(DynamicObject bill) {
			BigDecimal discountrate = BigDecimal.ZERO;
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			Boolean result = Boolean.TRUE;
			// Returns false at the first discount-rate row whose rate is 100 or more, which keeps
			// the 1 − rate divisor away from zero or negative values. Each row's discountrate must
			// be non-null.
			for (int j = 0; j < entrys.size(); j++) {
					DynamicObject entry = entrys.get(j);
					discountrate = (BigDecimal) entry.get("discountrate");
					String discounttype = (String) entry.get("discounttype");
					if ((discountrate.compareTo(new BigDecimal("100")) > 0 || discountrate.compareTo(new BigDecimal("100")) == 0)&&
					        DiscountTypeEnum.DISRATE.getValue().equals(discounttype)) {
						result = Boolean.FALSE;
						return result;
					}			
			}
			return result;	
		}
		/**
		 * 当修改了折扣率
		 * 修改折扣类型
		 * 批量设置折扣类型
		 * 批量设置折扣率
		 * 时 判断  如果分录折扣类型为折扣率 并且折扣率大于等于100，不允许修改
		 */
		public static Boolean checkDiscountRateToOther(int[] rowIndexs, IDataModel model) {
			Boolean result = Boolean.TRUE;
			for (int i = 0; i < rowIndexs.length; i++) {
				int rowIndex = rowIndexs[i];
				BigDecimal discountrate = (BigDecimal) model.getValue("discountrate", rowIndex);
				String discounttype = (String) model.getValue("discounttype", rowIndex);
				// Unlike the save check, this one skips null rates and scans every listed row,
				// though the result is fixed once any row fails.
				if (discountrate != null &&(discountrate.compareTo(new BigDecimal("100")) > 0||
					discountrate.compareTo(new BigDecimal("100")) == 0) && 
					DiscountTypeEnum.DISRATE.getValue().equals(discounttype)) {
					result = Boolean.FALSE;
				}
			}
			return result;
		}
}
