// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.orm;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	/** The number of objects of the entity that match the filters. */
	public int count(String algoKey, String entity, QFilter[] filters) {
		return QueryEngine.load(entity, filters, null, -1).size();
	}

	/** Stand-in only: empties the store, the raised events, the H2 databases and the request context. */
	public static void reset() {
		Store.reset();
		EventServiceHelper.clearRaisedEvents();
		DB.reset();
		RequestContext.reset();
	}
}
