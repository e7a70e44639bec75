// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real module.
package kd.mpscmm.msbd.common.enums;

/** A material's unit-convert direction: U2ND_UINV "A" (auxiliary to inventory unit); kd.scmc.pm.enums.UnitConvertDirEnum holds "B" and "C". */
public enum UnitConvertDirEnum {
	U2ND_UINV("A");

	private final String value;

	UnitConvertDirEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
