package kd.scmc.pm.enums;

/**
 * Bill cancel status ("cancelstatus"): UNCANCEL "A" (not cancelled); a cancelled bill holds "B".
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
