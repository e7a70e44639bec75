// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real module.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

/** BigDecimal helpers; a null number counts as zero. */
public class BigDecimalUtil {
	public static final BigDecimal ZERO = BigDecimal.ZERO;
	public static final BigDecimal ONE = BigDecimal.ONE;
	public static final BigDecimal HUNDRED = new BigDecimal(100);

	/** v / 100 (a percent as a fraction); null gives 0. */
	public static BigDecimal div100(BigDecimal v) {
		return v == null ? ZERO : v.divide(HUNDRED);
	}

	/** Null or zero. */
	public static boolean isBlank(BigDecimal v) {
		return v == null || v.signum() == 0;
	}

	public static boolean isNotBlank(BigDecimal v) {
		return !isBlank(v);
	}

	/** Zero, null counting as zero (callers read possibly empty amounts and prices). */
	public static boolean isZero(BigDecimal v) {
		return isBlank(v);
	}

	/** The value as a BigDecimal: null or blank text gives 0. */
	public static BigDecimal getNotNull(Object v) {
		if (v == null) {
			return ZERO;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? ZERO : new BigDecimal(s);
	}

	/** qty x (1 + rate); the rate is a fraction (callers pass div100(percent)). */
	public static BigDecimal getByGrowRate(BigDecimal qty, BigDecimal rate) {
		return getNotNull(qty).multiply(ONE.add(getNotNull(rate)));
	}

	/** qty x (1 - rate); the rate is a fraction. */
	public static BigDecimal getByReduceRate(BigDecimal qty, BigDecimal rate) {
		return getNotNull(qty).multiply(ONE.subtract(getNotNull(rate)));
	}
}
