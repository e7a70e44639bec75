// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real module.
package kd.mpscmm.msbd.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class MetadataUtils {
	/** Whether the object's type has the field. */
	public static boolean checkProperty(DynamicObject obj, String name) {
		return obj != null && name != null && obj.getDynamicObjectType().getProperty(name) != null;
	}
}
