package kd.scmc.pm.business.service.quotamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * A customer's extension of the quota calculation. The class named in an enabled pm_quotaplugin
 * ("pluginname") implements it and has a public no-argument constructor; the module itself has none.
 */
public interface QuotaExtPlugin {

	/**
	 * The history purchase quantities (base unit) of the dynamic quota, by supplier id;
	 * null lets the module compute them from the purchase orders.
	 *
	 * @param billId the purchase apply bill id
	 * @param orgid the purchase org id
	 * @param material the material of the quota assignment (bd_materialpurchaseinfo)
	 * @param quotaSchema the quota scheme (pm_quota)
	 */
	HashMap<Long, BigDecimal> calculateHistoryPurchaseBillQty(Long billId, Long orgid, DynamicObject material,
			DynamicObject quotaSchema);

	/**
	 * Other quota assignments to use: "quotafilter" (QFilter on pm_quota) and "materials"
	 * (HashSet of bd_material ids, empty for the bill's own); null or no filter keeps the module's lookup.
	 */
	Map<String, Object> getOtherQueryQuotaInfo(IFormView view);
}
