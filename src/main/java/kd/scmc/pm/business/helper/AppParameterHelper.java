/*
 * Reads one purchasing-organization parameter from pm_appparameter by org and key. Textual
 * true/false becomes a Boolean, and any other value comes back as its original text.
 */
package kd.scmc.pm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购组织参数（pm_appparameter：org、key、value），如"purapplyfitoperator" = "true"
 */
public class AppParameterHelper {

	private static final String PM_APPPARAMETER = "pm_appparameter";

	/**
	 * 取组织参数值："true"/"false"（不区分大小写）返回Boolean，否则返回文本；无此参数返回null
	 */
	public static Object getPmAppParameter(Long orgId, String key) {
		// A null org or key returns null at once, with no query.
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
		// The trim is used only for the true/false test, so any other value keeps its surrounding
		// spaces, e.g. " 5 " comes back as " 5 ".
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
