/*
 * Names the bill-header and "billentry" row field keys through one shared instance. The keys are
 * handed out singly by getters or grouped into fresh header and entry arrays. They are fixed at
 * construction and there are no setters, so every caller sees the same values.
 */
package kd.scmc.pm.business.pojo;

/**
 * AmountHelper读写的单据表头及"billentry"分录字段key
 */
public class AmountPropertyKey {

	/**
	 * This is an eager singleton. The constructor is implicit and public, so other instances can
	 * be created, but they hold identical keys.
	 */
	private static final AmountPropertyKey INSTANCE = new AmountPropertyKey();

	// 表头
	private final String isTax = "istax";
	private final String exChangeRate = "exchangerate";
	private final String settleCurrency = "settlecurrency";
	private final String currency = "currency";
	private final String exchangeType = "exchangetype";
	/**
	 * The three total keys are reachable only through their getters; neither key array includes
	 * them.
	 */
	private final String totalAmount = "totalamount";
	private final String totalTaxAmount = "totaltaxamount";
	private final String totalAllAmount = "totalallamount";

	// 分录
	private final String qty = "qty";
	private final String price = "price";
	private final String priceAndTax = "priceandtax";
	private final String taxRate = "taxrate";
	private final String discountType = "discounttype";
	private final String discountRate = "discountrate";
	private final String discountAmount = "discountamount";
	private final String amount = "amount";
	private final String taxAmount = "taxamount";
	private final String amountAndTax = "amountandtax";
	private final String curAmount = "curamount";
	private final String curTaxAmount = "curtaxamount";
	private final String curAmountAndTax = "curamountandtax";
	private final String changeType = "entrychangetype";

	public static AmountPropertyKey getInstance() {
		return INSTANCE;
	}

	/** AmountHelper读取的表头字段key */
	public String[] getHeadPropertyKeyArray() {
		// Each call builds a new array, so a caller may modify it without affecting other callers.
		// The order is tax flag, exchange rate, settlement currency, currency, exchange type.
		return new String[] { isTax, exChangeRate, settleCurrency, currency, exchangeType };
	}

	/** AmountHelper读写的分录字段key */
	public String[] getEntryPropertyKeyArray() {
		// Holds fourteen keys in a fixed order, from qty through the three cur-prefixed amounts to
		// the change type. As with the header keys, each call builds a new array.
		return new String[] { qty, price, priceAndTax, taxRate, discountType, discountRate, discountAmount, amount,
				taxAmount, amountAndTax, curAmount, curTaxAmount, curAmountAndTax, changeType };
	}

	public String getIsTax() {
		return isTax;
	}

	public String getExChangeRate() {
		return exChangeRate;
	}

	public String getSettleCurrency() {
		return settleCurrency;
	}

	public String getCurrency() {
		return currency;
	}

	public String getExchangeType() {
		return exchangeType;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public String getTotalTaxAmount() {
		return totalTaxAmount;
	}

	public String getTotalAllAmount() {
		return totalAllAmount;
	}

	public String getQty() {
		return qty;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceAndTax() {
		return priceAndTax;
	}

	public String getTaxRate() {
		return taxRate;
	}

	public String getDiscountType() {
		return discountType;
	}

	public String getDiscountRate() {
		return discountRate;
	}

	public String getDiscountAmount() {
		return discountAmount;
	}

	public String getAmount() {
		return amount;
	}

	public String getTaxAmount() {
		return taxAmount;
	}

	public String getAmountAndTax() {
		return amountAndTax;
	}

	public String getCurAmount() {
		return curAmount;
	}

	public String getCurTaxAmount() {
		return curTaxAmount;
	}

	public String getCurAmountAndTax() {
		return curAmountAndTax;
	}

	public String getChangeType() {
		return changeType;
	}
}
