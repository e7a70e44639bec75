// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real module.
package kd.mpscmm.msbd.common.enums;

/** Change type of a row (same values as kd.scmc.pm.enums.ChangeTypeEnum); a new row has an empty change type. */
public enum ChangeTypeEnum {
	ADD("A"), UPDATE("B"), CANCEL("C");

	private final String value;

	ChangeTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static boolean isCancel(String value) {
		return CANCEL.value.equals(value);
	}
}
