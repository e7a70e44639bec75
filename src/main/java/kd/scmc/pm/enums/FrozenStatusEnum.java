/*
 * Holds the stored code for an unfrozen source-list entry. querySourceList keeps only entries with
 * this value.
 */
package kd.scmc.pm.enums;

/**
 * 供应清单分录冻结状态（"frozenstatus"）：UNFROZEN "A"；已冻结为"B"
 */
public enum FrozenStatusEnum {
	UNFROZEN("A");

	private final String value;

	FrozenStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
