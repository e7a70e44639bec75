package kd.scmc.pm.enums;

/**
 * Bill change status ("changestatus"): UNCHANGE "A" (not being changed); a bill being changed holds "B".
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
