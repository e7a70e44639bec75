/*
 * Maps the four discount modes to the stored codes, A through D in declaration order, read through
 * getValue.
 */
package kd.scmc.pm.enums;

/**
 * 分录折扣方式（"discounttype"）：NULL "A"（无折扣），DISRATE "B"（折扣率%），UNITDIS "C"（单位折扣额），FIXEDDIS "D"（分录固定折扣额）
 */
public enum DiscountTypeEnum {
	NULL("A"),
	DISRATE("B"),
	UNITDIS("C"),
	FIXEDDIS("D");

	private final String value;

	DiscountTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
