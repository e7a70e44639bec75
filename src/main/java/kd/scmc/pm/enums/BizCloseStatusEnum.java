/*
 * Holds the stored code for a bill's close status; getValue returns the string to compare or
 * filter on.
 */
package kd.scmc.pm.enums;

/**
 * 单据关闭状态（"closestatus"）：UNCLOSE "A"（未关闭）；已关闭为"B"
 */
public enum BizCloseStatusEnum {
	UNCLOSE("A");

	private final String value;

	BizCloseStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
