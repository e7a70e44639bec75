/*
 * Holds the stored code for a bill's change status; compare field values against getValue, not the
 * constant name.
 */
package kd.scmc.pm.enums;

/**
 * 单据变更状态（"changestatus"）：UNCHANGE "A"（未变更）；变更中为"B"
 */
public enum ChangeStatusEnum {
	UNCHANGE("A");

	private final String value;

	ChangeStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
