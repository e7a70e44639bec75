/*
 * Holds one row's amount inputs and results as a mutable bean. The caller fills quantity, price,
 * tax, discount, exchange-rate and precision fields; the calculation reads them and stores
 * settlement and base-currency amounts back. Separately, amountKV collects field keys with their
 * values for writing onto the row. Boolean setters take boxed values and map null to false.
 */
package kd.scmc.pm.business.pojo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 单行金额计算（AmountHelper.getAmount）的入参及结果。
 * 数值默认0；金额精度默认2，单价精度默认10。
 * put()按字段key收集回写行的字段值（getAmountKV）
 */
public class AmountInfo {

	private boolean tax;
	private BigDecimal qty = BigDecimal.ZERO;
	private BigDecimal price = BigDecimal.ZERO;
	private BigDecimal priceAndTax = BigDecimal.ZERO;
	private BigDecimal taxRate = BigDecimal.ZERO;
	private String discountType;
	private BigDecimal discountRate = BigDecimal.ZERO;
	private BigDecimal discountAmount = BigDecimal.ZERO;
	private BigDecimal exChangeRate = BigDecimal.ZERO;
	private int settlePricePrecision = 10;
	private int settleAmtPrecision = 2;
	private int currencyAmtPrecision = 2;
	private boolean indirectExRate;
	private AmountPropertyKey propertyKey;

	private BigDecimal amount = BigDecimal.ZERO;
	private BigDecimal taxAmount = BigDecimal.ZERO;
	private BigDecimal amountAndTax = BigDecimal.ZERO;
	private BigDecimal curAmount = BigDecimal.ZERO;
	private BigDecimal curTaxAmount = BigDecimal.ZERO;
	private BigDecimal curAmountAndTax = BigDecimal.ZERO;

	/**
	 * The map is final and getAmountKV hands it out directly, so callers share and can change the
	 * same map. A repeated key overwrites the earlier value.
	 */
	private final Map<String, Object> amountKV = new HashMap<>(16);

	public void put(String key, Object value) {
		amountKV.put(key, value);
	}

	public Map<String, Object> getAmountKV() {
		return amountKV;
	}

	public boolean isTax() {
		return tax;
	}

	/**
	 * Only Boolean.TRUE sets the flag; null and FALSE both leave it false.
	 */
	public void setTax(Boolean tax) {
		this.tax = Boolean.TRUE.equals(tax);
	}

	public BigDecimal getQty() {
		return qty;
	}

	/**
	 * Setters store whatever they receive, so a null argument replaces the zero default.
	 */
	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public BigDecimal getPriceAndTax() {
		return priceAndTax;
	}

	public void setPriceAndTax(BigDecimal priceAndTax) {
		this.priceAndTax = priceAndTax;
	}

	public BigDecimal getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(BigDecimal taxRate) {
		this.taxRate = taxRate;
	}

	public String getDiscountType() {
		return discountType;
	}

	public void setDiscountType(String discountType) {
		this.discountType = discountType;
	}

	public BigDecimal getDiscountRate() {
		return discountRate;
	}

	public void setDiscountRate(BigDecimal discountRate) {
		this.discountRate = discountRate;
	}

	public BigDecimal getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(BigDecimal discountAmount) {
		this.discountAmount = discountAmount;
	}

	public BigDecimal getExChangeRate() {
		return exChangeRate;
	}

	public void setExChangeRate(BigDecimal exChangeRate) {
		this.exChangeRate = exChangeRate;
	}

	/**
	 * Auto-unboxing into the int field means a null argument throws NullPointerException instead
	 * of keeping the default of 10.
	 */
	public void setSettlePricePrecision(Integer settlePricePrecision) {
		this.settlePricePrecision = settlePricePrecision;
	}

	public int getSettleAmtPrecision() {
		return settleAmtPrecision;
	}

	/**
	 * The same unboxing rule applies here: null throws rather than keeping the default 2.
	 */
	public void setSettleAmtPrecision(Integer settleAmtPrecision) {
		this.settleAmtPrecision = settleAmtPrecision;
	}

	public int getCurrencyAmtPrecision() {
		return currencyAmtPrecision;
	}

	/**
	 * Null throws here as well; the default 2 remains only if this setter is never called.
	 */
	public void setCurrencyAmtPrecision(Integer currencyAmtPrecision) {
		this.currencyAmtPrecision = currencyAmtPrecision;
	}

	public boolean getIndirectExRate() {
		return indirectExRate;
	}

	/**
	 * Null maps to false, like the tax flag.
	 */
	public void setIndirectExRate(Boolean indirectExRate) {
		this.indirectExRate = Boolean.TRUE.equals(indirectExRate);
	}

	/**
	 * No default is assigned, so this stays null until a caller sets it.
	 */
	public AmountPropertyKey getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(AmountPropertyKey propertyKey) {
		this.propertyKey = propertyKey;
	}

	/**
	 * Result fields start at zero, so reading them before any calculation gives zero rather than
	 * null.
	 */
	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(BigDecimal taxAmount) {
		this.taxAmount = taxAmount;
	}

	public BigDecimal getAmountAndTax() {
		return amountAndTax;
	}

	public void setAmountAndTax(BigDecimal amountAndTax) {
		this.amountAndTax = amountAndTax;
	}

	public BigDecimal getCurAmount() {
		return curAmount;
	}

	public void setCurAmount(BigDecimal curAmount) {
		this.curAmount = curAmount;
	}

	public BigDecimal getCurTaxAmount() {
		return curTaxAmount;
	}

	public void setCurTaxAmount(BigDecimal curTaxAmount) {
		this.curTaxAmount = curTaxAmount;
	}

	public BigDecimal getCurAmountAndTax() {
		return curAmountAndTax;
	}

	public void setCurAmountAndTax(BigDecimal curAmountAndTax) {
		this.curAmountAndTax = curAmountAndTax;
	}
}
