/*
 * Holds the stored code for an entry row that is not terminated; compare row fields against
 * getValue, not name().
 */
package kd.scmc.pm.enums;

/**
 * 行终止状态（"rowterminatestatus"）：UNROWTERMINATE "A"（未终止）；已终止为"B"
 */
public enum RowTerminateStatusEnum {
	UNROWTERMINATE("A");

	private final String value;

	RowTerminateStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
