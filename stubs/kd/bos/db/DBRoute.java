// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.db;

/** A database route; the stand-in gives each route its own in-memory H2 database. */
public class DBRoute {
	public static final DBRoute basedata = new DBRoute("basedata");
	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public String getRouteKey() {
		return routeKey;
	}
}
