package kd.scmc.pm.enums;

/**
 * Pay mode of a purchase order ("paymode"): CREDIT "B" (on credit); cash holds "A".
 */
public enum PayModeEnum {
	CREDIT("B");

	private final String value;

	PayModeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
