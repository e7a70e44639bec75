// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real module.
package kd.mpscmm.msbd.common.enums;

/** A material's unit-convert direction (same values as kd.scmc.pm.enums.UnitConvertDirEnum). */
public enum UnitConvertDirEnum {
	U2ND_UINV("A"), UINV_U2ND("B"), UINVANDU2ND("C");

	private final String value;

	UnitConvertDirEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
