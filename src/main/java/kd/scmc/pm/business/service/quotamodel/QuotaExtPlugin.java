package kd.scmc.pm.business.service.quotamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 配额计算扩展插件接口。由启用的pm_quotaplugin（"pluginname"）指定实现类，
 * 需有public无参构造；模块本身无实现
 */
public interface QuotaExtPlugin {

	/**
	 * 动态配额各供应商id的历史采购数量（基本单位）；
	 * 返回null时按无历史数量计算（仅未配置扩展插件时才由采购订单计算历史数量）
	 *
	 * @param billId 采购申请单id
	 * @param orgid 采购组织id
	 * @param material 配额分配物料（bd_materialpurchaseinfo）
	 * @param quotaSchema 配额方案（pm_quota）
	 */
	HashMap<Long, BigDecimal> calculateHistoryPurchaseBillQty(Long billId, Long orgid, DynamicObject material,
			DynamicObject quotaSchema);

	/**
	 * 其他配额分配查询条件："quotafilter"（pm_quota的QFilter）及"materials"
	 * （bd_material id的HashSet，空为本单物料）；返回null或无filter时按模块默认查询
	 */
	Map<String, Object> getOtherQueryQuotaInfo(IFormView view);
}
