package kd.scmc.pm.enums;

/**
 * Frozen status of a source-list row ("frozenstatus"): UNFROZEN "A"; a frozen row holds "B".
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
