package kd.scmc.pm.enums;

/**
 * Bill status ("billstatus" / "status"): SAVE "A" (saved), SUBMIT "B" (submitted), AUDIT "C" (audited).
 */
public enum StatusEnum {
	SAVE("A"),
	SUBMIT("B"),
	AUDIT("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
