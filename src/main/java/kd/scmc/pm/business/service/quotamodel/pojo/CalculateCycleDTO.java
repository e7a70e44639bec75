package kd.scmc.pm.business.service.quotamodel.pojo;

import java.time.DayOfWeek;
import java.util.Locale;

/**
 * The start of a quota calculate cycle: the start weekday of a weekly cycle and the start day of a monthly cycle.
 */
public class CalculateCycleDTO {

	private CalculateCycleDTO() {
	}

	/**
	 * The start weekday as DayOfWeek numbers it (Monday 1 .. Sunday 7).
	 *
	 * @param startweekday "1".."7" (Monday = "1"), or the English day name ("monday", "MON", ...);
	 *            empty or unknown counts as Monday
	 */
	public static int convertWeekNum(String startweekday) {
		if (startweekday == null || startweekday.trim().isEmpty()) {
			return 1;
		}
		String value = startweekday.trim();
		try {
			int num = Integer.parseInt(value);
			return num >= 1 && num <= 7 ? num : 1;
		} catch (NumberFormatException e) {
			String upper = value.toUpperCase(Locale.ROOT);
			for (DayOfWeek day : DayOfWeek.values()) {
				if (day.name().equals(upper) || (upper.length() >= 3 && day.name().startsWith(upper))) {
					return day.getValue();
				}
			}
			return 1;
		}
	}

	/**
	 * The start day of the month (1..31).
	 *
	 * @param startmonthday "1".."31"; empty or unknown counts as 1, values outside 1..31 are brought into it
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
