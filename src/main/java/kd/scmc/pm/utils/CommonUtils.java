/*
 * Module-level entry point for empty-value checks that passes each call straight to the shared
 * common utility.
 */
package kd.scmc.pm.utils;

/**
 * 模块空值判断工具
 */
public class CommonUtils {

	private CommonUtils() {
	}

	/**
	 * 是否为空：null、整数0（未设置id）、空白文本、空集合/Map/数组；同基础资料规则
	 */
	public static boolean isNull(Object obj) {
		return kd.mpscmm.msbd.common.utils.CommonUtils.isNull(obj);
	}
}
