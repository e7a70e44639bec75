// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class SaveServiceHelper {

	/**
	 * Saves objects into the in-memory store: ids for heads and rows whose id is 0 (a preset id is kept), seq 1..n;
	 * an object with an existing id replaces the saved one. Returns the objects, ids now set.
	 */
	public static Object[] save(DynamicObject[] objs) {
		return Store.save(objs);
	}
}
