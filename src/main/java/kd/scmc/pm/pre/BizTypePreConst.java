package kd.scmc.pm.pre;

/**
 * Ids of the preset business types (bd_biztype) the module knows by id. To use one, save the bd_biztype
 * object with this id preset.
 */
public class BizTypePreConst {

	private BizTypePreConst() {
	}

	/** VMI purchase. */
	public static final Long BIZTYPE_VMI_PUR_ID = Long.valueOf(1301000000000000001L);

	/** VMI purchase return. */
	public static final Long BIZTYPE_VMI_PURRETURN_ID = Long.valueOf(1301000000000000002L);
}
