// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real one.
package kd.mpscmm.msbd.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OwnerHelper {
	/**
	 * The default owner org (bos_org id) of goods requested by one org and received by another. Rule: the
	 * settlement orgs (view "10") related to the receiving org (view "05") in bos_org_biz_relation; if the request
	 * org's company (bos_org.company, else the request org itself) is one of them, that one, else the default (or
	 * first) of them; with no such relation, the request org.
	 */
	public static Long getDefaultOwner(Long entryReqOrgId, Long entryRecOrgId) {
		if (entryReqOrgId == null) {
			return null;
		}
		Long reqSettle = entryReqOrgId;
		DynamicObject[] reqOrgs = BusinessDataServiceHelper.load("bos_org", "id,company",
				new QFilter("id", "=", entryReqOrgId).toArray());
		if (reqOrgs.length > 0 && reqOrgs[0].getDynamicObject("company") != null) {
			reqSettle = (Long) reqOrgs[0].getDynamicObject("company").getPkValue();
		}
		List<DynamicObject> settleOrgs = OrgHelper.relatedOrgs(entryRecOrgId, "10", "05", "fromorg");
		for (DynamicObject org : settleOrgs) {
			if (reqSettle.equals(org.getPkValue())) {
				return reqSettle;
			}
		}
		return settleOrgs.isEmpty() ? entryReqOrgId : (Long) settleOrgs.get(0).getPkValue();
	}
}
