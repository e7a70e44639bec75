package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * An org's local currency and exchange-rate table (bos_org.currency / exratetable, taken from the org's company
 * when the org has none), and exchange rates as the master data gives them.
 */
public class CurrencyHelper {

	private static final String BOS_ORG = "bos_org";

	/** The org's local currency (bd_currency), or its company's; null when neither has one. */
	public static DynamicObject getCurrency(Long orgId) {
		return getOrgValue(orgId, "currency");
	}

	/**
	 * The org's local currency and exchange-rate table ids: {"baseCurrencyID": .., "exchangeRateTableID": ..};
	 * a value is null when neither the org nor its company has one.
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		Map<String, Long> result = new HashMap<>(4);
		DynamicObject currency = getOrgValue(orgId, "currency");
		DynamicObject exRateTable = getOrgValue(orgId, "exratetable");
		result.put("baseCurrencyID", currency == null ? null : (Long) currency.getPkValue());
		result.put("exchangeRateTableID", exRateTable == null ? null : (Long) exRateTable.getPkValue());
		return result;
	}

	/**
	 * The rate from the settlement currency to the local currency in the table at the date:
	 * {"exchangerate": BigDecimal, "exchangetype": String}, as the master-data CurrencyHelper answers.
	 */
	public static Map<String, Object> getExRateMap(Long settleCurrencyId, Long currencyId, Long exRateTableId,
			Date exRateTime) {
		return kd.mpscmm.msbd.business.helper.CurrencyHelper.getExChangeRateMap(settleCurrencyId, currencyId,
				exRateTableId, exRateTime);
	}

	/** The rate of the given exchange type, as the master-data CurrencyHelper answers. */
	public static BigDecimal getExRate(Long settleCurrencyId, Long currencyId, Long exRateTableId, Date exRateTime,
			String exchangeType) {
		return kd.mpscmm.msbd.business.helper.CurrencyHelper.getExChangeRate(settleCurrencyId, currencyId,
				exRateTableId, exRateTime, exchangeType);
	}

	private static DynamicObject getOrgValue(Long orgId, String field) {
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
			if (company != null && !company.getPkValue().equals(org.getPkValue())) {
				company = BusinessDataServiceHelper.loadSingleFromCache(company.getPkValue(), BOS_ORG);
				value = company == null ? null : company.getDynamicObject(field);
			}
		}
		return value;
	}
}
