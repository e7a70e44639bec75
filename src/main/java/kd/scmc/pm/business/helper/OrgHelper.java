/*
 * Resolves an organization's company from bos_org and lists organizations linked to it through
 * bos_org_biz_relation in either direction. getOrgRelation queries the relation rows, drops zero
 * and repeated ids, and puts default relations first. getOrgForFormDefValue takes the first id of
 * that ordering as a form default.
 */
package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织所属公司及按视图类型的组织关系（bos_org_biz_relation：fromorg、fromviewtype、
 * toorg、toviewtype、isdefault），同基础资料OrgHelper
 */
public class OrgHelper {

	private static final String BOS_ORG = "bos_org";
	private static final String BOS_ORG_BIZ_RELATION = "bos_org_biz_relation";
	private static final String TO_ORG = "toorg";
	private static final String FROM_ORG = "fromorg";

	/**
	 * 组织所属公司：{"id": bos_org.company，无则为组织本身}；组织不存在返回null。
	 * 两个标志（调用方传false、true）此处不影响结果
	 */
	public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean onlyEnable) {
		if (orgId == null || orgId.longValue() == 0L) {
			return null;
		}
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, BOS_ORG);
		if (org == null) {
			return null;
		}
		DynamicObject company = org.getDynamicObject("company");
		Map<String, Object> result = new HashMap<>(2);
		result.put("id", company == null ? (Long) org.getPkValue() : (Long) company.getPkValue());
		return result;
	}

	/**
	 * 取关联组织。方向"toorg"：按fromorg = 组织、fromviewtype = fromViewType、toviewtype = toViewType
	 * （为空不限）取toorg；"fromorg"：按toorg = 组织取fromorg。
	 * 返回{"orgId": Long列表, "data": {"isDefault": Boolean, "orgId": Long}列表}，默认关系在前
	 */
	public static Map<String, Object> getOrgRelation(Long orgId, String fromViewType, String toViewType,
			String direction) {
		List<Long> orgIds = new ArrayList<>();
		List<Map<String, Object>> data = new ArrayList<>();
		// The result map is built before validation, so an invalid org still returns both keys
		// with empty lists.
		Map<String, Object> result = new HashMap<>(4);
		result.put("orgId", orgIds);
		result.put("data", data);
		if (orgId == null || orgId.longValue() == 0L) {
			return result;
		}
		// Any direction other than exactly "fromorg", null included, searches by fromorg and
		// returns toorg.
		boolean toOrg = !FROM_ORG.equals(direction);
		QFilter filter = new QFilter(toOrg ? FROM_ORG : TO_ORG, "=", orgId);
		if (fromViewType != null && !fromViewType.isEmpty()) {
			filter.and(new QFilter("fromviewtype", "=", fromViewType));
		}
		if (toViewType != null && !toViewType.isEmpty()) {
			filter.and(new QFilter("toviewtype", "=", toViewType));
		}
		String answerField = toOrg ? TO_ORG : FROM_ORG;
		DynamicObjectCollection rows = QueryServiceHelper.query(BOS_ORG_BIZ_RELATION,
				"id," + answerField + ",isdefault", new QFilter[] { filter });
		List<Map<String, Object>> others = new ArrayList<>();
		for (DynamicObject row : rows) {
			long relatedId = row.getLong(answerField);
			// During the loop orgIds serves as a seen set, so the first row for a related org
			// wins. A later duplicate row marked default does not promote that org.
			if (relatedId == 0L || orgIds.contains(relatedId)) {
				continue;
			}
			boolean isDefault = row.getBoolean("isdefault");
			Map<String, Object> detail = new HashMap<>(4);
			detail.put("isDefault", Boolean.valueOf(isDefault));
			detail.put("orgId", Long.valueOf(relatedId));
			if (isDefault) {
				data.add(detail);
			} else {
				others.add(detail);
			}
			orgIds.add(relatedId);
		}
		// Defaults stay ahead of non-defaults, and each group keeps query order. For example, rows
		// A(no), B(yes), C(no) give data B, A, C.
		data.addAll(others);
		// orgIds is rebuilt from data so its order matches data rather than the row order used
		// while filtering.
		orgIds.clear();
		for (Map<String, Object> detail : data) {
			orgIds.add((Long) detail.get("orgId"));
		}
		return result;
	}

	/** 表单默认关联组织：取默认关系组织，否则取首个；无则返回null */
	public static Long getOrgForFormDefValue(Long orgId, String fromViewType, String toViewType, String direction) {
		Map<String, Object> relation = getOrgRelation(orgId, fromViewType, toViewType, direction);
		@SuppressWarnings("unchecked")
		List<Long> orgIds = (List<Long>) relation.get("orgId");
		return orgIds.isEmpty() ? null : orgIds.get(0);
	}
}
