// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;

/**
 * Raw SQL on one in-memory H2 database per route (jdbc:h2:mem:<route>), created on first use and initialised from the
 * classpath resource db/<route>.sql when there is one. Result columns are named in lower case.
 */
public class DB {
	private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		try (PreparedStatement ps = prepare(route, sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			String[] names = new String[md.getColumnCount()];
			for (int i = 0; i < names.length; i++) {
				names[i] = md.getColumnLabel(i + 1).toLowerCase();
			}
			List<Object[]> rows = new ArrayList<>();
			while (rs.next()) {
				Object[] r = new Object[names.length];
				for (int i = 0; i < r.length; i++) {
					r[i] = rs.getObject(i + 1);
				}
				rows.add(r);
			}
			return new ListDataSet(names, rows);
		} catch (SQLException e) {
			throw new IllegalStateException("SQL failed on route " + route.getRouteKey() + ": " + sql, e);
		}
	}

	/** Runs an update (insert, update, delete, DDL) on the route's database; returns the rows changed. */
	public static int execute(DBRoute route, String sql, Object... params) {
		try (PreparedStatement ps = prepare(route, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException("SQL failed on route " + route.getRouteKey() + ": " + sql, e);
		}
	}

	private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = connection(route.getRouteKey()).prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	private static synchronized Connection connection(String route) throws SQLException {
		Connection c = CONNECTIONS.get(route);
		if (c == null) {
			c = DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1");
			if (DB.class.getClassLoader().getResource("db/" + route + ".sql") != null) {
				try (Statement st = c.createStatement()) {
					st.execute("RUNSCRIPT FROM 'classpath:db/" + route + ".sql'");
				}
			}
			CONNECTIONS.put(route, c);
		}
		return c;
	}

	/** Stand-in only: drops every route's database (each is created again, with its script, on next use). */
	public static synchronized void reset() {
		for (Connection c : CONNECTIONS.values()) {
			try (Statement st = c.createStatement()) {
				st.execute("DROP ALL OBJECTS");
				c.close();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		CONNECTIONS.clear();
	}
}
