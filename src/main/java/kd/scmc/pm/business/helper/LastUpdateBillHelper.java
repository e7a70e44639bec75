package kd.scmc.pm.business.helper;

import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * The time stamp written as a bill's last update time.
 */
public class LastUpdateBillHelper {

	public static Date getCurrentDate() {
		return TimeServiceHelper.now();
	}
}
