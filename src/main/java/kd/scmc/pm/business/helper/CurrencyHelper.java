/*
 * Looks up an organization's base currency and exchange-rate table from its bos_org record, and
 * forwards rate lookups to the shared master-data CurrencyHelper. When the org's own field is
 * empty, getOrgValue falls back to the record of the org's company, and both currency getters go
 * through that fallback.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织本位币及汇率表（bos_org.currency / exratetable，组织未设置时取所属公司），及基础资料汇率
 */
public class CurrencyHelper {

	private static final String BOS_ORG = "bos_org";

	/** 组织本位币（bd_currency），无则取公司的；均无返回null */
	public static DynamicObject getCurrency(Long orgId) {
		return getOrgValue(orgId, "currency");
	}

	/**
	 * 组织本位币及汇率表id：{"baseCurrencyID": .., "exchangeRateTableID": ..}；
	 * 组织及公司均未设置时值为null
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		Map<String, Long> result = new HashMap<>(4);
		DynamicObject currency = getOrgValue(orgId, "currency");
		DynamicObject exRateTable = getOrgValue(orgId, "exratetable");
		// The map always holds both keys; a missing currency or table is stored as a null value,
		// not left out.
		result.put("baseCurrencyID", currency == null ? null : (Long) currency.getPkValue());
		result.put("exchangeRateTableID", exRateTable == null ? null : (Long) exRateTable.getPkValue());
		return result;
	}

	/**
	 * 按汇率表及日期取结算币到本位币的汇率：
	 * {"exchangerate": BigDecimal, "exchangetype": String}，同基础资料CurrencyHelper
	 */
	public static Map<String, Object> getExRateMap(Long settleCurrencyId, Long currencyId, Long exRateTableId,
			Date exRateTime) {
		return kd.mpscmm.msbd.business.helper.CurrencyHelper.getExChangeRateMap(settleCurrencyId, currencyId,
				exRateTableId, exRateTime);
	}

	/** 取指定汇率类型的汇率，同基础资料CurrencyHelper */
	public static BigDecimal getExRate(Long settleCurrencyId, Long currencyId, Long exRateTableId, Date exRateTime,
			String exchangeType) {
		return kd.mpscmm.msbd.business.helper.CurrencyHelper.getExChangeRate(settleCurrencyId, currencyId,
				exRateTableId, exRateTime, exchangeType);
	}

	private static DynamicObject getOrgValue(Long orgId, String field) {
		// A null or 0 org id returns null before any cache load.
		if (orgId == null || orgId.longValue() == 0L) {
			return null;
		}
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, BOS_ORG);
		if (org == null) {
			return null;
		}
		DynamicObject value = org.getDynamicObject(field);
		if (value == null) {
			DynamicObject company = org.getDynamicObject("company");
			// The company fallback runs only when the company differs from the org itself, so an
			// org that is its own company is not reloaded. Only one level is followed: the
			// company's own company is never consulted.
			if (company != null && !company.getPkValue().equals(org.getPkValue())) {
				company = BusinessDataServiceHelper.loadSingleFromCache(company.getPkValue(), BOS_ORG);
				value = company == null ? null : company.getDynamicObject(field);
			}
		}
		return value;
	}
}
