package kd.scmc.pm.enums;

/**
 * Business function of a supplier (bd_supplier.bizfunction holds the values of its functions): PURCHASE "1", DELIVER "1" (delivering goes with purchasing, as the deprecated SupplierHelper.getOtherSupplier treats it), INVOICE "2", RECEIVE "3" (receives payment).
 */
public enum SupplierFunction {
	PURCHASE("1"),
	DELIVER("1"),
	INVOICE("2"),
	RECEIVE("3");

	private final String value;

	SupplierFunction(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
