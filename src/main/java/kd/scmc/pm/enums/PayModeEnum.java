/*
 * Holds the stored code for credit purchase; cash purchase has no constant here.
 */
package kd.scmc.pm.enums;

/**
 * 采购订单付款方式（"paymode"）：CREDIT "B"（赊购）；现购为"A"
 */
public enum PayModeEnum {
	CREDIT("B");

	private final String value;

	PayModeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
