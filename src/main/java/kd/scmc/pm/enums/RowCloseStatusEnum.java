package kd.scmc.pm.enums;

/**
 * Row close status ("rowclosestatus"): UNROWCLOSE "A" (open); a closed row holds "B".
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
