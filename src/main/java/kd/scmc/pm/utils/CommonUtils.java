package kd.scmc.pm.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Null checks of the module.
 */
public class CommonUtils {

	private CommonUtils() {
	}

	/**
	 * Whether a value is empty: null, a whole number 0 (an id not set), blank text, an empty collection,
	 * map or array.
	 */
	public static boolean isNull(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof Long || obj instanceof Integer || obj instanceof Short || obj instanceof Byte) {
			return ((Number) obj).longValue() == 0L;
		}
		if (obj instanceof CharSequence) {
			return obj.toString().trim().isEmpty();
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj instanceof Object[]) {
			return ((Object[]) obj).length == 0;
		}
		return false;
	}
}
