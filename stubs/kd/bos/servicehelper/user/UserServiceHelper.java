// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

/** The current user, from RequestContext. */
public class UserServiceHelper {

	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/** The saved bos_user of the current user, or null. */
	public static DynamicObject getCurrentUser(String selectFields) {
		// selectFields is ignored in this stub, which returns the whole saved user; the platform
		// loads the user with the fields named.
		return Store.find("bos_user", getCurrentUserId());
	}
}
