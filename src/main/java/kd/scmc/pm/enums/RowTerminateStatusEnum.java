package kd.scmc.pm.enums;

/**
 * Row terminate status ("rowterminatestatus"): UNROWTERMINATE "A" (not terminated); a terminated row holds "B".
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
