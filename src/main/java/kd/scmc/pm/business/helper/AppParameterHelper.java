package kd.scmc.pm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The module's parameters per org, kept as pm_appparameter objects (org, key, value),
 * e.g. "purapplyfitoperator" = "true".
 */
public class AppParameterHelper {

	private static final String PM_APPPARAMETER = "pm_appparameter";

	/**
	 * The parameter's value for the org: Boolean for "true"/"false" (any case), else the text; null when the org
	 * has no such parameter.
	 */
	public static Object getPmAppParameter(Long orgId, String key) {
		if (orgId == null || key == null) {
			return null;
		}
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("key", "=", key));
		DynamicObject param = QueryServiceHelper.queryOne(PM_APPPARAMETER, "value", new QFilter[] { filter });
		if (param == null) {
			return null;
		}
		String value = param.getString("value");
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		if ("true".equalsIgnoreCase(trimmed)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(trimmed)) {
			return Boolean.FALSE;
		}
		return value;
	}
}
