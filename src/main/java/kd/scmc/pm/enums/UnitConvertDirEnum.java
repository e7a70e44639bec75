package kd.scmc.pm.enums;

/**
 * Conversion direction between the inventory unit and the auxiliary unit (bd_material.unitconvertdir): UINV_U2ND "B" (inventory to auxiliary unit), UINVANDU2ND "C" (both ways); "A" (auxiliary to inventory unit) is the master-data replacement's U2ND_UINV (contract).
 */
public enum UnitConvertDirEnum {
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
