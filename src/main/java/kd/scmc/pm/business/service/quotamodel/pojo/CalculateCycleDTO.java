/*
 * Parses the start of a weekly or monthly quota calculation cycle from text into a day number
 * without ever failing, because bad input falls back to 1. The private constructor keeps it a
 * static utility.
 */
package kd.scmc.pm.business.service.quotamodel.pojo;

import java.time.DayOfWeek;
import java.util.Locale;

/**
 * 配额计算周期起点：按周的起始星期、按月的起始日
 */
public class CalculateCycleDTO {

	private CalculateCycleDTO() {
	}

	/**
	 * 起始星期转为DayOfWeek序号（周一1..周日7）
	 *
	 * @param startweekday "1".."7"（周一为"1"）或英文星期名（"monday"、"MON"等），为空或无法识别按周一
	 */
	public static int convertWeekNum(String startweekday) {
		if (startweekday == null || startweekday.trim().isEmpty()) {
			return 1;
		}
		String value = startweekday.trim();
		try {
			int num = Integer.parseInt(value);
			// A number outside 1..7 falls back to Monday instead of being clamped, e.g. "9" gives
			// 1.
			return num >= 1 && num <= 7 ? num : 1;
		} catch (NumberFormatException e) {
			String upper = value.toUpperCase(Locale.ROOT);
			for (DayOfWeek day : DayOfWeek.values()) {
				// A name matches in full or by a prefix of at least three letters, so "tue" gives
				// 2 while "tu" gives 1.
				if (day.name().equals(upper) || (upper.length() >= 3 && day.name().startsWith(upper))) {
					return day.getValue();
				}
			}
			return 1;
		}
	}

	/**
	 * 每月起始日（1..31）
	 *
	 * @param startmonthday "1".."31"，为空或无法识别按1，超出1..31取边界值
	 */
	public static int convertMonthNum(String startmonthday) {
		if (startmonthday == null || startmonthday.trim().isEmpty()) {
			return 1;
		}
		try {
			int num = Integer.parseInt(startmonthday.trim());
			return Math.max(1, Math.min(31, num));
		} catch (NumberFormatException e) {
			return 1;
		}
	}
}
