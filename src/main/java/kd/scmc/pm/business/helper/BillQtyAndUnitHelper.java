package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;

/**
 * Quantity conversion between units and the rounding of a unit (bd_measureunits: precision, precisionaccount).
 */
public class BillQtyAndUnitHelper {

	private static final String BD_MEASUREUNITS = "bd_measureunits";

	/**
	 * The scale used when there is no unit: with no unit precision to round to, a quantity keeps
	 * 10 places, like the module's other intermediate figures (AmountHelper's price precision).
	 */
	private static final int DEFAULT_PRECISION = 10;

	/**
	 * The quantity in the destination unit, as the master data converts it.
	 *
	 * @param materialMasterId bd_material id
	 */
	public static BigDecimal getDesQtyConv(Long materialMasterId, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		return BillQuantityHelper.getDesQtyConv(materialMasterId, srcUnit, srcQty, desUnit);
	}

	/**
	 * The quantity in the destination unit, the source unit given by its id (0 or null: no unit).
	 */
	public static BigDecimal getDesQtyConv(Long materialMasterId, Long srcUnitId, BigDecimal srcQty,
			DynamicObject desUnit) {
		DynamicObject srcUnit = null;
		if (srcUnitId != null && srcUnitId.longValue() != 0L) {
			srcUnit = BusinessDataServiceHelper.loadSingleFromCache(srcUnitId, BD_MEASUREUNITS);
		}
		return getDesQtyConv(materialMasterId, srcUnit, srcQty, desUnit);
	}

	/** The unit's precision (decimal places); 10 without a unit. */
	public static int getPrecision(DynamicObject unit) {
		if (unit == null) {
			return DEFAULT_PRECISION;
		}
		return unit.getInt("precision");
	}

	/** The unit's rounding mode; the same as getUnitRoundingMode. */
	public static RoundingMode getPrecisionType(DynamicObject unit) {
		return getUnitRoundingMode(unit);
	}

	/**
	 * The unit's rounding mode from "precisionaccount": "1" HALF_UP, "2" DOWN, "3" UP;
	 * HALF_UP when empty or without a unit.
	 */
	public static RoundingMode getUnitRoundingMode(DynamicObject unit) {
		if (unit == null) {
			return RoundingMode.HALF_UP;
		}
		String precisionAccount = unit.getString("precisionaccount");
		if ("2".equals(precisionAccount)) {
			return RoundingMode.DOWN;
		}
		if ("3".equals(precisionAccount)) {
			return RoundingMode.UP;
		}
		return RoundingMode.HALF_UP;
	}
}
