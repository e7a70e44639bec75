/*
 * Holds the stored code for an entry row that is not closed; it is compared through getValue.
 */
package kd.scmc.pm.enums;

/**
 * 行关闭状态（"rowclosestatus"）：UNROWCLOSE "A"（未关闭）；已关闭为"B"
 */
public enum RowCloseStatusEnum {
	UNROWCLOSE("A");

	private final String value;

	RowCloseStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
