/*
 * Maps bill status to the stored codes A, B and C. querySourceList accepts only AUDIT, and the
 * example saves status "C" directly.
 */
package kd.scmc.pm.enums;

/**
 * 单据状态（"billstatus" / "status"）：SAVE "A"（暂存），SUBMIT "B"（已提交），AUDIT "C"（已审核）
 */
public enum StatusEnum {
	SAVE("A"),
	SUBMIT("B"),
	AUDIT("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
