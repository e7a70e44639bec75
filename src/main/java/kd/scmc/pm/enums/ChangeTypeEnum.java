package kd.scmc.pm.enums;

/**
 * Row change type ("entrychangetype" and the like): UPDATE "B", CANCEL "C"; an added row holds "A", a new row an empty change type. CANCEL has the same value in the master-data replacement (contract).
 */
public enum ChangeTypeEnum {
	UPDATE("B"),
	CANCEL("C");

	private final String value;

	ChangeTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
