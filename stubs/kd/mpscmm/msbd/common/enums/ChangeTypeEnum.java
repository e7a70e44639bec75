// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real module.
package kd.mpscmm.msbd.common.enums;

/** Change type of a row: CANCEL "C", the same value as kd.scmc.pm.enums.ChangeTypeEnum.CANCEL; a new row has an empty change type. */
public enum ChangeTypeEnum {
	CANCEL("C");

	private final String value;

	ChangeTypeEnum(String value) {
		this.value = value;
	}

	public static boolean isCancel(String value) {
		return CANCEL.value.equals(value);
	}
}
