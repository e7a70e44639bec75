// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real one.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillTypeHelper {
	/** The bos_billtype of that entity (billformid) marked default; null when there is none. */
	public static DynamicObject getDefaultBillTypeObject(String entityId) {
		QFilter f = new QFilter("billformid", "=", entityId).and(new QFilter("isdefault", "=", Boolean.TRUE));
		DynamicObject[] types = BusinessDataServiceHelper.load("bos_billtype", "id,number,name,billformid,isdefault", f.toArray());
		return types.length == 0 ? null : types[0];
	}
}
