// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.login.actions;

/** JSON, as kd.bos.dataentity.serialization.SerializationUtils. */
public class SerializationUtils {

	public static String toJsonString(Object obj) {
		return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(obj);
	}
}
