package kd.scmc.pm.utils;

/**
 * Null checks of the module.
 */
public class CommonUtils {

	private CommonUtils() {
	}

	/**
	 * Whether a value is empty: null, a whole number 0 (an id not set), blank text, an empty collection,
	 * map or array; the same rule as the master data's.
	 */
	public static boolean isNull(Object obj) {
		return kd.mpscmm.msbd.common.utils.CommonUtils.isNull(obj);
	}
}
