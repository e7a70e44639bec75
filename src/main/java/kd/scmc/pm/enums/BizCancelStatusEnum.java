/*
 * Holds the stored code for a bill's cancel status; read the code with getValue, not name().
 */
package kd.scmc.pm.enums;

/**
 * 单据作废状态（"cancelstatus"）：UNCANCEL "A"（未作废）；已作废为"B"
 */
public enum BizCancelStatusEnum {
	UNCANCEL("A");

	private final String value;

	BizCancelStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
