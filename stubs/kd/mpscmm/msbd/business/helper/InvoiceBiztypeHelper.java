// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real one.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvoiceBiztypeHelper {
	/** The bd_invoicebiztype of that invoice type and application (appnumber, e.g. "pm"); null when there is none. */
	public static DynamicObject getInvoiceBizType(Long invoiceTypeId, String appNumber) {
		if (invoiceTypeId == null || invoiceTypeId == 0L) {
			return null;
		}
		QFilter f = new QFilter("invoicetype.id", "=", invoiceTypeId).and(new QFilter("appnumber", "=", appNumber));
		DynamicObject[] types = BusinessDataServiceHelper.load("bd_invoicebiztype", "id,number,name,invoicetype,appnumber",
				f.toArray());
		return types.length == 0 ? null : types[0];
	}
}
