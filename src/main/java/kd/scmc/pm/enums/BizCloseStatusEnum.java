package kd.scmc.pm.enums;

/**
 * Bill close status ("closestatus"): UNCLOSE "A" (open); a closed bill holds "B".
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
