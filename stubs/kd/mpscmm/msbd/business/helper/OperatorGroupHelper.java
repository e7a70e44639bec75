// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real one.
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperatorGroupHelper {
	/**
	 * The user's operator (bd_operator, not invalid) in an enabled bd_operatorgroup of that org and group type, and
	 * that group; a row marked default wins. The map holds them under "operator"/"operatorgroup"; empty when none.
	 */
	public static Map<String, DynamicObject> getDefaultOperatorAndGroupByOrg(Long orgId, long userId, String operatorGrpType) {
		Map<String, DynamicObject> result = new HashMap<>();
		if (orgId == null || userId == 0L) {
			return result;
		}
		QFilter f = new QFilter("org.id", "=", orgId).and(new QFilter("operatorgrouptype", "=", operatorGrpType))
				.and(new QFilter("enable", "=", "1"));
		DynamicObject operator = null;
		DynamicObject group = null;
		boolean isDefault = false;
		for (DynamicObject g : BusinessDataServiceHelper.load("bd_operatorgroup", "id,org,operatorgrouptype,enable,entryentity",
				f.toArray())) {
			for (DynamicObject row : g.getDynamicObjectCollection("entryentity")) {
				DynamicObject user = row.getDynamicObject("operator");
				if (row.getBoolean("invalid") || user == null || !Long.valueOf(userId).equals(user.getPkValue())) {
					continue;
				}
				DynamicObject[] ops = BusinessDataServiceHelper.load("bd_operator", "id,operatorid,operatorgrpid,invalid",
						new QFilter("id", "=", row.getPkValue()).toArray());
				if (ops.length == 0 || ops[0].getBoolean("invalid")) {
					continue;
				}
				if (operator == null || (!isDefault && row.getBoolean("isdefault"))) {
					operator = ops[0];
					group = g;
					isDefault = row.getBoolean("isdefault");
				}
			}
		}
		if (operator != null) {
			result.put("operator", operator);
			result.put("operatorgroup", group);
		}
		return result;
	}
}
