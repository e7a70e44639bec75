/*
 * Maps the source-list entry type, material or material group, to the stored codes A and B.
 */
package kd.scmc.pm.enums;

/**
 * 供应清单分录类型（"type"）：MATERIAL "A"（物料），MATERIALGROUP "B"（物料分组）
 */
public enum SourceListTypeEnum {
	MATERIAL("A"),
	MATERIALGROUP("B");

	private final String value;

	SourceListTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
