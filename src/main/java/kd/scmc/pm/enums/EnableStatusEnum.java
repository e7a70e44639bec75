/*
 * Maps the enabled flag to the stored codes "1" and "0". querySourceList filters source lists with
 * ENABLE.
 */
package kd.scmc.pm.enums;

/**
 * 使用状态（"enable"）：ENABLE "1"，DISABLE "0"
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
