/*
 * Holds two stored codes for the material's unit conversion direction; the third code has no
 * constant here.
 */
package kd.scmc.pm.enums;

/**
 * 库存单位与辅助单位换算方向（bd_material.unitconvertdir）：UINV_U2ND "B"（库存单位到辅助单位），UINVANDU2ND "C"（双向）；"A"（辅助单位到库存单位）即主数据同名枚举的U2ND_UINV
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
