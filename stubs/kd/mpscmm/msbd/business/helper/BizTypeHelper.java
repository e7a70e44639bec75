// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real one.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizTypeHelper {
	/**
	 * The default business type of a bill type: the biztype of the parameter entity's record (paramEntity, e.g.
	 * pm_billtypeparameter, head fields billtype and biztype) for that bill type; null when there is none.
	 * entityId (the bill's entity) is not needed: the bill type already belongs to one entity.
	 */
	public static DynamicObject getDefaultBizTypeObject(String entityId, Long billTypeId, String paramEntity) {
		if (billTypeId == null || paramEntity == null) {
			return null;
		}
		DynamicObject[] params = BusinessDataServiceHelper.load(paramEntity, "id,billtype,biztype",
				new QFilter("billtype.id", "=", billTypeId).toArray());
		for (DynamicObject p : params) {
			DynamicObject bizType = p.getDynamicObject("biztype");
			if (bizType != null) {
				return bizType;
			}
		}
		return null;
	}

	public static Long getDefaultBizType(String entityId, Long billTypeId, String paramEntity) {
		DynamicObject bizType = getDefaultBizTypeObject(entityId, billTypeId, paramEntity);
		return bizType == null ? null : (Long) bizType.getPkValue();
	}

	/** The default line type of a business type (bd_biztype.linetype); null when there is none. */
	public static DynamicObject getDefaultLineTypeObject(Long bizTypeId) {
		if (bizTypeId == null) {
			return null;
		}
		DynamicObject[] bizTypes = BusinessDataServiceHelper.load("bd_biztype", "id,linetype",
				new QFilter("id", "=", bizTypeId).toArray());
		return bizTypes.length == 0 ? null : bizTypes[0].getDynamicObject("linetype");
	}

	public static Long getDefaultLineType(Long bizTypeId) {
		DynamicObject lineType = getDefaultLineTypeObject(bizTypeId);
		return lineType == null ? null : (Long) lineType.getPkValue();
	}
}
