/*
 * Fixed ids of preset business types that module code looks up directly; each id needs matching
 * preset business type data.
 */
package kd.scmc.pm.pre;

/**
 * 模块按id引用的预置业务类型（bd_biztype）id，使用时需预置该id的bd_biztype数据
 */
public class BizTypePreConst {

	private BizTypePreConst() {
	}

	/** VMI采购 */
	public static final Long BIZTYPE_VMI_PUR_ID = Long.valueOf(1301000000000000001L);

	/** VMI采购退货 */
	public static final Long BIZTYPE_VMI_PURRETURN_ID = Long.valueOf(1301000000000000002L);
}
