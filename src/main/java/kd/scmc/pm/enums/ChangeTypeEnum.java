/*
 * Defines two of the entry change type codes. New or added rows have no constant here, so handle
 * them by their raw values.
 */
package kd.scmc.pm.enums;

/**
 * 分录变更类型（"entrychangetype"等）：UPDATE "B"，CANCEL "C"；变更新增行为"A"，新建行为空。CANCEL与主数据同名枚举取值一致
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
