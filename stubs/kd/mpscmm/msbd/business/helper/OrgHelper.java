// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real one.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class OrgHelper {
	/** The department of the current user. */
	public static DynamicObject getDefaultDepartmentObject() {
		return getDefaultDepartmentObject(UserServiceHelper.getCurrentUserId());
	}

	/** The department of a user (bos_user.dept); null when the user or the department is missing. */
	public static DynamicObject getDefaultDepartmentObject(Long userId) {
		if (userId == null || userId == 0L) {
			return null;
		}
		DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,dept", new QFilter("id", "=", userId).toArray());
		return users.length == 0 ? null : users[0].getDynamicObject("dept");
	}

	/**
	 * The default org related to orgId in bos_org_biz_relation: direction "toorg" reads rows with fromorg = orgId
	 * and answers their toorg, "fromorg" reads rows with toorg = orgId and answers their fromorg; in both,
	 * fromviewtype = fromView and toviewtype = toView, an empty view meaning any. The isdefault row wins.
	 */
	public static DynamicObject getOrgForFormDefObjValue(Long orgId, String fromView, String toView, String direction) {
		List<DynamicObject> orgs = relatedOrgs(orgId, fromView, toView, direction);
		return orgs.isEmpty() ? null : orgs.get(0);
	}

	/** Every org related as above, the isdefault ones first. */
	static List<DynamicObject> relatedOrgs(Long orgId, String fromView, String toView, String direction) {
		List<DynamicObject> result = new ArrayList<>();
		if (orgId == null) {
			return result;
		}
		boolean from = "fromorg".equals(direction);
		QFilter f = new QFilter(from ? "toorg.id" : "fromorg.id", "=", orgId);
		if (fromView != null && !fromView.trim().isEmpty()) {
			f.and(new QFilter("fromviewtype", "=", fromView));
		}
		if (toView != null && !toView.trim().isEmpty()) {
			f.and(new QFilter("toviewtype", "=", toView));
		}
		List<DynamicObject> others = new ArrayList<>();
		for (DynamicObject rel : BusinessDataServiceHelper.load("bos_org_biz_relation",
				"id,fromorg,fromviewtype,toorg,toviewtype,isdefault", f.toArray())) {
			DynamicObject org = rel.getDynamicObject(from ? "fromorg" : "toorg");
			if (org != null) {
				(rel.getBoolean("isdefault") ? result : others).add(org);
			}
		}
		result.addAll(others);
		return result;
	}
}
