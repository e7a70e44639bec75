package kd.scmc.pm.enums;

/**
 * Exchange-rate type (bd_exrate.exchangetype): DIRECT "D" (local amount = amount * rate),
 * INDIRECT "I" (local amount = amount / rate). Same values as the master-data replacement (contract).
 */
public enum ExchangeTypeEnum {
	DIRECT("D"),
	INDIRECT("I");

	private final String value;

	ExchangeTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** Whether the exchange type is the indirect one; an empty type counts as direct. */
	public static boolean isIndirectRate(String exchangeType) {
		return INDIRECT.getValue().equals(exchangeType);
	}
}
