package kd.scmc.pm.enums;

/**
 * 汇率换算方式（bd_exrate.exchangetype）：DIRECT "D"（本位币金额 = 金额 * 汇率），
 * INDIRECT "I"（本位币金额 = 金额 / 汇率）。与主数据同名枚举取值一致
 */
public enum ExchangeTypeEnum {
	DIRECT("D"),
	INDIRECT("I");

	private final String value;

	ExchangeTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** 是否间接汇率；为空按直接汇率 */
	public static boolean isIndirectRate(String exchangeType) {
		// equals is called on the constant, so a null argument returns false instead of throwing.
		// A lowercase "i" also counts as direct.
		return INDIRECT.getValue().equals(exchangeType);
	}
}
