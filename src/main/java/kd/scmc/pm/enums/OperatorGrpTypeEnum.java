/*
 * Holds the operator group type code. The example stores the same "A" literally on its operator
 * group.
 */
package kd.scmc.pm.enums;

/**
 * 业务组类型（bd_operatorgroup.operatorgrouptype）：PURCHASEGRP "A"（采购组）。主数据替代实现按传入值匹配组类型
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
