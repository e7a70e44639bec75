/*
 * Supplies the current time from the platform's TimeServiceHelper for stamping a bill's last
 * update.
 */
package kd.scmc.pm.business.helper;

import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 单据最后更新时间取值
 */
public class LastUpdateBillHelper {

	public static Date getCurrentDate() {
		return TimeServiceHelper.now();
	}
}
