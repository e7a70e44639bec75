/*
 * PURCHASE and DELIVER share the value "1", so a stored code cannot be mapped back to one
 * constant. Lookups by value must expect that ambiguity.
 */
package kd.scmc.pm.enums;

/**
 * 供应商业务职能（bd_supplier.bizfunction存其职能取值）：PURCHASE "1"，DELIVER "1"（供货随采购，同已废弃的SupplierHelper.getOtherSupplier），INVOICE "2"，RECEIVE "3"（收款）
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
