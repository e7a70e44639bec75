// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real one.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.MetadataUtils;

/**
 * The payment plan of a bill. The bill's fields are found through the context's mapping (logical name -> field,
 * e.g. "entrynum" -> the plan entry, "amountcondition" -> the payment condition); an unmapped name is used as is,
 * and a field the bill or row lacks is skipped.
 */
public class AmountPlanHelper {
	/**
	 * Refills the plan entry from the bill's payment condition (bd_paycondition: ispayrate, and a plan row for each
	 * condition row with payname, rate, isprepay and bill date + days), then computes the amounts. A bill without a
	 * payment condition keeps its rows; only their amounts are computed.
	 */
	public static void changeAmountConditionForDynamicObject(CommonContext context, DynamicObject bill) {
		Map<String, String> m = context.getProperytMapping();
		DynamicObject cond = bill.getDynamicObject(key(m, "amountcondition"));
		if (cond != null) {
			cond = BusinessDataServiceHelper.loadSingleFromCache(cond.getPkValue(), "bd_paycondition");
		}
		if (cond != null) {
			set(bill, key(m, "ispayrate"), cond.getBoolean("ispayrate"));
			Date billDate = bill.getDate(key(m, "biztime"));
			DynamicObjectCollection plan = bill.getDynamicObjectCollection(key(m, "entrynum"));
			plan.clear();
			for (DynamicObject c : cond.getDynamicObjectCollection("entryentity")) {
				DynamicObject row = plan.addNew();
				set(row, key(m, "itemname"), c.getString("payname"));
				set(row, key(m, "rate"), c.getBigDecimal("rate"));
				set(row, key(m, "isprepay"), c.getBoolean("isprepay"));
				if (billDate != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(billDate);
					cal.add(Calendar.DAY_OF_MONTH, c.getInt("days"));
					set(row, key(m, "amountdate"), cal.getTime());
				}
			}
		}
		calAmountPlanForDynamicObject(context, bill);
	}

	/**
	 * On a bill paying by rate ("ispayrate"), each plan row's amount = bill total x row rate / 100, half up at the
	 * settlement currency's amtprecision (10 places without a currency). Cancelled rows are left out. When the rates
	 * add up to 100 the last row takes the remainder, so that the rows add up to the total exactly. A bill paying by
	 * amount keeps the amounts of its rows.
	 */
	public static void calAmountPlanForDynamicObject(CommonContext context, DynamicObject bill) {
		Map<String, String> m = context.getProperytMapping();
		String isPayRate = key(m, "ispayrate");
		if (MetadataUtils.checkProperty(bill, isPayRate) && !bill.getBoolean(isPayRate)) {
			return;
		}
		BigDecimal total = dec(bill, key(m, "totalallamount"));
		DynamicObject currency = bill.getDynamicObject(key(m, "settlecurrency"));
		int precision = currency == null ? 10 : currency.getInt("amtprecision");
		String rateKey = key(m, "rate");
		String changeKey = key(m, "changetype");
		List<DynamicObject> rows = new ArrayList<>();
		BigDecimal rateSum = BigDecimal.ZERO;
		for (DynamicObject row : bill.getDynamicObjectCollection(key(m, "entrynum"))) {
			if (!(MetadataUtils.checkProperty(row, changeKey) && ChangeTypeEnum.isCancel(row.getString(changeKey)))) {
				rows.add(row);
				rateSum = rateSum.add(dec(row, rateKey));
			}
		}
		BigDecimal rest = total;
		for (int i = 0; i < rows.size(); i++) {
			BigDecimal amount = total.multiply(dec(rows.get(i), rateKey))
					.divide(BigDecimalUtil.HUNDRED, precision, RoundingMode.HALF_UP);
			if (i == rows.size() - 1 && rateSum.compareTo(BigDecimalUtil.HUNDRED) == 0) {
				amount = rest;
			}
			rest = rest.subtract(amount);
			set(rows.get(i), key(m, "amount"), amount);
		}
	}

	private static String key(Map<String, String> m, String name) {
		String field = m.get(name);
		return field == null ? name : field;
	}

	private static BigDecimal dec(DynamicObject obj, String field) {
		return MetadataUtils.checkProperty(obj, field) ? BigDecimalUtil.getNotNull(obj.getBigDecimal(field)) : BigDecimal.ZERO;
	}

	private static void set(DynamicObject obj, String field, Object value) {
		if (MetadataUtils.checkProperty(obj, field)) {
			obj.set(field, value);
		}
	}
}
