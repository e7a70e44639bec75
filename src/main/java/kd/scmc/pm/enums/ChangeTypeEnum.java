package kd.scmc.pm.enums;

/**
 * Row change type ("entrychangetype" and the like): ADD "A", UPDATE "B", CANCEL "C"; a new row has an empty change type. Same values as the master-data replacement (contract).
 */
public enum ChangeTypeEnum {
	ADD("A"),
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
