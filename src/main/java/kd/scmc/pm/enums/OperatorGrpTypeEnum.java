package kd.scmc.pm.enums;

/**
 * Operator group type (bd_operatorgroup.operatorgrouptype): PURCHASEGRP "A" (purchase group). The master-data replacement matches the group type against the value it is given.
 */
public enum OperatorGrpTypeEnum {
	PURCHASEGRP("A");

	private final String value;

	OperatorGrpTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
