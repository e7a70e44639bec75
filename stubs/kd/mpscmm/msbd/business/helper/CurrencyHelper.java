// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real one.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CurrencyHelper {
	/**
	 * The rate from the settlement currency to the currency in a rate table at a date:
	 * {"exchangerate": BigDecimal, "exchangetype": "D" direct / "I" indirect}. One currency: 1, direct. Else the
	 * bd_exrate row of that table with orgcur = settleCurrencyId and cur = currencyId valid on that day (effectdate
	 * <= day <= expirydate, an empty bound open; the latest effectdate wins); failing that the reverse row, whose
	 * rate is the same number read the other way (direct <-> indirect). Empty map when there is no rate.
	 */
	public static Map<String, Object> getExChangeRateMap(Long settleCurrencyId, Long currencyId, Long exRateTableId, Date exRateTime) {
		Map<String, Object> result = new HashMap<>();
		if (settleCurrencyId == null || currencyId == null) {
			return result;
		}
		if (settleCurrencyId.equals(currencyId)) {
			result.put("exchangerate", BigDecimal.ONE);
			result.put("exchangetype", "D");
			return result;
		}
		if (exRateTableId == null) {
			return result;
		}
		LocalDate day = day(exRateTime == null ? new Date() : exRateTime);
		DynamicObject rate = findRate(exRateTableId, settleCurrencyId, currencyId, day);
		boolean reverse = rate == null;
		if (reverse) {
			rate = findRate(exRateTableId, currencyId, settleCurrencyId, day);
		}
		if (rate != null) {
			boolean indirect = "I".equals(rate.getString("exchangetype"));
			result.put("exchangerate", rate.getBigDecimal("excval"));
			result.put("exchangetype", indirect != reverse ? "I" : "D");
		}
		return result;
	}

	/** The rate as above, in the exchange type asked ("D"/"I"; empty = as found): the other type gives 1 / rate. */
	public static BigDecimal getExChangeRate(Long settleCurrencyId, Long currencyId, Long exRateTableId, Date exRateTime,
			String exchangeType) {
		Map<String, Object> map = getExChangeRateMap(settleCurrencyId, currencyId, exRateTableId, exRateTime);
		BigDecimal rate = (BigDecimal) map.get("exchangerate");
		if (rate == null || rate.signum() == 0 || exchangeType == null || exchangeType.trim().isEmpty()
				|| exchangeType.equals(map.get("exchangetype"))) {
			return rate;
		}
		return BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
	}

	private static DynamicObject findRate(Long tableId, Long fromCur, Long toCur, LocalDate day) {
		QFilter f = new QFilter("exratetable.id", "=", tableId).and(new QFilter("orgcur.id", "=", fromCur))
				.and(new QFilter("cur.id", "=", toCur));
		DynamicObject best = null;
		for (DynamicObject r : BusinessDataServiceHelper.load("bd_exrate", "id,exratetable,orgcur,cur,excval,exchangetype,effectdate,expirydate",
				f.toArray())) {
			Date from = r.getDate("effectdate");
			Date to = r.getDate("expirydate");
			if ((from != null && day(from).isAfter(day)) || (to != null && day(to).isBefore(day))) {
				continue;
			}
			if (best == null || (from != null && (best.getDate("effectdate") == null || from.after(best.getDate("effectdate"))))) {
				best = r;
			}
		}
		return best;
	}

	private static LocalDate day(Date d) {
		return Instant.ofEpochMilli(d.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
