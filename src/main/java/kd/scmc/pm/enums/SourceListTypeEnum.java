package kd.scmc.pm.enums;

/**
 * Type of a source-list row ("type"): MATERIAL "A" (a material), MATERIALGROUP "B" (a material group).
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
