// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real one.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BillQuantityHelper {
	/** srcQty in srcUnit converted to desUnit, rounded at desUnit's precision and rounding. */
	public static BigDecimal getDesQtyConv(Long materialMasterId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
		return convert(materialMasterId, srcUnit, srcQty, desUnit, true);
	}

	/**
	 * The one unit conversion (the rule of PurOrderBillHelper.getDesQtyConv): 0 when an argument is missing; the
	 * same unit keeps the quantity; else qty x numerator / denominator of BaseDataServiceHelper.getMUConv, at the
	 * target unit's precision and rounding (precisionaccount "1"/empty half up, "2" down, "3" up) when round is
	 * set, else at 10 places; 0 when there is no conversion.
	 */
	static BigDecimal convert(Long materialId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit, boolean round) {
		if (materialId == null || srcUnit == null || desUnit == null || srcQty == null) {
			return BigDecimal.ZERO;
		}
		if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
			return srcQty;
		}
		DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
		if (conv == null || conv.getInt("denominator") == 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal qty = srcQty.multiply(new BigDecimal(conv.getInt("numerator")));
		BigDecimal denominator = new BigDecimal(conv.getInt("denominator"));
		if (!round) {
			return qty.divide(denominator, 10, RoundingMode.HALF_UP);
		}
		String account = desUnit.getString("precisionaccount");
		RoundingMode mode = "2".equals(account) ? RoundingMode.DOWN : "3".equals(account) ? RoundingMode.UP : RoundingMode.HALF_UP;
		return qty.divide(denominator, desUnit.getInt("precision"), mode);
	}
}
