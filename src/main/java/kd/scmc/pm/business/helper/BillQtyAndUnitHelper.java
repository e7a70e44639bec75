/*
 * Converts quantities between measurement units for a material by delegating to the shared
 * BillQuantityHelper. It also reads a unit's decimal places and rounding mode from bd_measureunits
 * fields, falling back to 10 places and HALF_UP when no unit is given.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;

/**
 * 单位间数量换算及单位舍入（bd_measureunits：precision、precisionaccount）
 */
public class BillQtyAndUnitHelper {

	private static final String BD_MEASUREUNITS = "bd_measureunits";

	/**
	 * 无单位时的默认精度：10位，同AmountHelper单价精度
	 */
	private static final int DEFAULT_PRECISION = 10;

	/**
	 * 按基础资料换算目标单位数量
	 *
	 * @param materialMasterId 物料id（bd_material）
	 */
	public static BigDecimal getDesQtyConv(Long materialMasterId, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		return BillQuantityHelper.getDesQtyConv(materialMasterId, srcUnit, srcQty, desUnit);
	}

	/**
	 * 换算目标单位数量，源单位传id（0或null为无单位）
	 */
	public static BigDecimal getDesQtyConv(Long materialMasterId, Long srcUnitId, BigDecimal srcQty,
			DynamicObject desUnit) {
		DynamicObject srcUnit = null;
		// An id of 0 is treated like null, so the conversion runs with a null source unit instead
		// of loading a record.
		if (srcUnitId != null && srcUnitId.longValue() != 0L) {
			srcUnit = BusinessDataServiceHelper.loadSingleFromCache(srcUnitId, BD_MEASUREUNITS);
		}
		return getDesQtyConv(materialMasterId, srcUnit, srcQty, desUnit);
	}

	/** 单位精度（小数位数），无单位为10 */
	public static int getPrecision(DynamicObject unit) {
		if (unit == null) {
			return DEFAULT_PRECISION;
		}
		return unit.getInt("precision");
	}

	/** 单位舍入方式，同getUnitRoundingMode */
	public static RoundingMode getPrecisionType(DynamicObject unit) {
		return getUnitRoundingMode(unit);
	}

	/**
	 * 按"precisionaccount"取舍入方式："1" HALF_UP，"2" DOWN，"3" UP；
	 * 为空或无单位时HALF_UP
	 */
	public static RoundingMode getUnitRoundingMode(DynamicObject unit) {
		if (unit == null) {
			return RoundingMode.HALF_UP;
		}
		String precisionAccount = unit.getString("precisionaccount");
		// Any value other than "2" or "3" falls through to HALF_UP, including "1", null or an
		// unknown code. For example, "3" with precision 2 rounds 1.201 up to 1.21.
		if ("2".equals(precisionAccount)) {
			return RoundingMode.DOWN;
		}
		if ("3".equals(precisionAccount)) {
			return RoundingMode.UP;
		}
		return RoundingMode.HALF_UP;
	}
}
