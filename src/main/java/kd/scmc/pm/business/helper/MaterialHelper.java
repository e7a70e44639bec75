/*
 * Resolves a default tax rate and builds material selection filters for purchase documents.
 * getDefaultTaxRate prefers the tax rate on the material's master record and falls back to the
 * supplier's rate. It then reloads whichever rate it picked from the cached bd_taxrate entity,
 * reading id, rate and validity dates. getQFilterByLineType collects filters from the business
 * type, the bill type and a shared line-type helper. Its field paths get a "masterid." prefix when
 * isMaterialInfo is true, so the same filters fit material info rows as well as master materials.
 */
package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.pre.BizTypePreConst;
import kd.scmc.pm.utils.CommonUtils;

public class MaterialHelper {
	
	/**
	 * 获取默认税率<br/>
	 * 如果指定的物料存在税率，那么获取物料的税率，如果物料的税率为空，那么获取供应商的默认税率<br/>
	 * 否则获取供应商的默认税率
	 * @param supplier 供应商
	 * @param material 物料
	 */
	public static DynamicObject getDefaultTaxRate(DynamicObject supplier, DynamicObject material){
		
		// Stays null, and null is returned, when neither the material master nor the supplier
		// carries a rate.
		DynamicObject taxRate= null;
		
		if(material != null){
			DynamicObject masterMtl= material.getDynamicObject("masterid");
			if(masterMtl != null && masterMtl.getDynamicObject("taxrate") != null){
				taxRate= masterMtl.getDynamicObject("taxrate");
			}
		}
		
		if(taxRate == null && supplier != null){
			
			taxRate= supplier.getDynamicObject("taxrate");
		}
		
		if(taxRate != null){
			
			Long taxRateId= (Long)taxRate.getPkValue();
			// The reference taken from the material or supplier is replaced by a fresh cached
			// load; if no bd_taxrate row matches the id, the result is null.
			taxRate= BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "id, taxrate,activedate,expdate",new QFilter[] {new QFilter("id", "=", taxRateId)});
		}
		
		return taxRate;
	}
	
	public static List<QFilter> getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, String formId, boolean isMaterialInfo){
		
		// Returns null rather than an empty list when any id counts as null for
		// CommonUtils.isNull, so callers must check before iterating.
		if(CommonUtils.isNull(billTypeId) || CommonUtils.isNull(bizTypeId) || CommonUtils.isNull(lineTypeId)) return null;
		
		List<QFilter> qFilters= new ArrayList<QFilter>(16);
		
		// VMI业务类型时，仅允许选择启用VMI的物料
		if(BizTypePreConst.BIZTYPE_VMI_PUR_ID.equals(bizTypeId) || BizTypePreConst.BIZTYPE_VMI_PURRETURN_ID.equals(bizTypeId)){
			// For example, isMaterialInfo true yields the path masterid.enablevmi, false yields
			// enablevmi.
			qFilters.add(new QFilter((isMaterialInfo ? "masterid." : "") + "enablevmi", "=",Boolean.TRUE)); 
		}
		
		// 以下单据类型时，仅允许选择农产品物料
		List<Long> farmproductsbilltypes = new ArrayList<>();
		farmproductsbilltypes.add(1436821757829877760L);
		farmproductsbilltypes.add(1436815416587466752L);
		farmproductsbilltypes.add(1436822188291274752L);
		farmproductsbilltypes.add(1436823955376715776L);
		farmproductsbilltypes.add(1436826169843421184L);
		// Only bill types in this list add the farm-products restriction; other bill types add
		// nothing here.
		if(farmproductsbilltypes.contains(billTypeId)){
			qFilters.add(new QFilter((isMaterialInfo ? "masterid." : "") + "farmproducts", "=",Boolean.TRUE));
		}
		
		QFilter[] qFilterByLineType = kd.mpscmm.msbd.business.helper.MaterialHelper.getQFilterByLineType(billTypeId, bizTypeId, lineTypeId, isMaterialInfo);
		
		if (qFilterByLineType != null) {
			// Only the first returned filter's value is read; a value of 1 adds nothing, while any
			// other value restricts ids to rows of t_bd_mtsserviceattribute whose fbasedataid
			// equals it.
			Object value = qFilterByLineType[0].getValue();
			if (value != null && !value.equals(1)) {
				QFilter serviceAttrFilter = QFilter.sqlExpress(isMaterialInfo ? "masterid.id" : "id", "in",
						" ( select fid from t_bd_mtsserviceattribute where fbasedataid = " + value + " ) ");
				qFilters.add(serviceAttrFilter);
			}
		}
		return qFilters;
		
	}
}
