package kd.scmc.pm.enums;

/**
 * Discount type of a row ("discounttype"): NULL "A" (no discount), DISRATE "B" (discount rate, percent), UNITDIS "C" (discount per unit), FIXEDDIS "D" (fixed discount amount of the row).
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
