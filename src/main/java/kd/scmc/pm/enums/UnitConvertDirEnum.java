package kd.scmc.pm.enums;

/**
 * Conversion direction between the inventory unit and the auxiliary unit (bd_material.unitconvertdir): U2ND_UINV "A" (auxiliary to inventory unit), UINV_U2ND "B" (inventory to auxiliary unit), UINVANDU2ND "C" (both ways). Same values as the master-data replacement (contract).
 */
public enum UnitConvertDirEnum {
	U2ND_UINV("A"),
	UINV_U2ND("B"),
	UINVANDU2ND("C");

	private final String value;

	UnitConvertDirEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
