package kd.scmc.pm.enums;

/**
 * Enable status ("enable"): ENABLE "1", DISABLE "0".
 */
public enum EnableStatusEnum {
	ENABLE("1"),
	DISABLE("0");

	private final String value;

	EnableStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
