// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * A condition "field op value" with and/or conditions joined to it; and/or change this filter in place and return it.
 * Joined conditions are taken left to right: ((this AND a) OR b) ... Values compare as SQL would (see compare).
 */
public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String property;
	private final String cp;
	private final Object value;
	private final String sql;
	private final List<Object[]> nests = new ArrayList<>();
	private transient Set<Object> sqlValues;

	public QFilter(String property, String cp, Object value) {
		this(property, cp, value, null);
	}

	private QFilter(String property, String cp, Object value, String sql) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
		this.sql = sql;
		if (!this.cp.matches("=|!=|>=|<=|in|like")) {
			throw new IllegalArgumentException("unsupported operator " + cp);
		}
	}

	/** The field's text contains the value. */
	public static QFilter like(String property, String value) {
		return new QFilter(property, "like", "%" + value + "%");
	}

	/**
	 * "field in (sql)": the stand-in runs the sub-select on the in-memory H2 database of route "basedata" (kd.bos.db.DB)
	 * each time a query starts, and compares the field with the values of its first column.
	 */
	public static QFilter sqlExpress(String property, String cp, String sql) {
		return new QFilter(property, cp, null, sql);
	}

	public QFilter and(QFilter f) {
		nests.add(new Object[] {Boolean.TRUE, f});
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter f) {
		nests.add(new Object[] {Boolean.FALSE, f});
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	public Object getValue() {
		return value;
	}

	/** Stand-in: the fields this filter and its joined filters read. */
	public void collectFields(Collection<String> out) {
		out.add(property);
		for (Object[] n : nests) {
			((QFilter) n[1]).collectFields(out);
		}
	}

	/** Stand-in: runs the sub-selects of sqlExpress filters (before a query reads rows). */
	public void prepare() {
		if (sql != null) {
			sqlValues = new HashSet<>();
			try (DataSet ds = DB.queryDataSet("QFilter.sqlExpress", DBRoute.basedata,
					new SqlBuilder().append("select * from " + sql + " t"))) {
				for (Row r : ds) {
					sqlValues.add(r.get(0));
				}
			}
		}
		for (Object[] n : nests) {
			((QFilter) n[1]).prepare();
		}
	}

	/** Stand-in: whether a row matches; the function gives a field's value as stored (0, false, "" when empty). */
	public boolean matches(Function<String, Object> row) {
		boolean r = test(row.apply(property));
		for (Object[] n : nests) {
			r = (Boolean) n[0] ? r && ((QFilter) n[1]).matches(row) : r || ((QFilter) n[1]).matches(row);
		}
		return r;
	}

	private boolean test(Object v) {
		switch (cp) {
		case "in": return v != null && in(v);
		case "like": return like(v);
		default:
		}
		Integer c = compare(v, value);
		switch (cp) {
		case "=": return c != null && c == 0;
		case "!=": return c == null || c != 0;
		case ">=": return c != null && c >= 0;
		default: return c != null && c <= 0;
		}
	}

	private boolean in(Object v) {
		Collection<?> c = sqlValues;
		if (c == null && value instanceof Collection) {
			c = (Collection<?>) value;
		} else if (c == null && value != null && value.getClass().isArray()) {
			List<Object> l = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++) {
				l.add(Array.get(value, i));
			}
			c = l;
		} else if (c == null) {
			c = java.util.Collections.singletonList(value);
		}
		for (Object o : c) {
			Integer r = compare(v, o);
			if (r != null && r == 0) {
				return true;
			}
		}
		return false;
	}

	private boolean like(Object v) {
		if (v == null || value == null) {
			return false;
		}
		StringBuilder re = new StringBuilder();
		for (char ch : value.toString().toCharArray()) {
			re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(norm(v).toString()).matches();
	}

	/**
	 * Compares as SQL would: numbers by value whatever their Java type (a numeric string too), a Boolean with
	 * "1"/"0"/"true"/"false", dates with LocalDate/LocalDateTime, text without trailing blanks (the platform stores
	 * an empty text as " "), an object by its id. Null when either side is null or they cannot be compared.
	 */
	public static Integer compare(Object a, Object b) {
		a = norm(a);
		b = norm(b);
		if (a == null || b == null) {
			return null;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			Boolean x = DynamicProperty.toBool(a);
			Boolean y = DynamicProperty.toBool(b);
			return x == null || y == null ? null : Boolean.compare(x, y);
		}
		if (a instanceof Number || b instanceof Number) {
			BigDecimal x = num(a);
			BigDecimal y = num(b);
			return x == null || y == null ? null : x.compareTo(y);
		}
		if (a instanceof Date || b instanceof Date) {
			return a instanceof Date && b instanceof Date ? Long.compare(((Date) a).getTime(), ((Date) b).getTime()) : null;
		}
		return Integer.signum(a.toString().stripTrailing().compareTo(b.toString().stripTrailing()));
	}

	private static BigDecimal num(Object o) {
		return o instanceof Number || DynamicProperty.isNumber(o.toString()) ? DynamicProperty.toDecimal(o) : null;
	}

	private static Object norm(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof ILocaleString || v instanceof Character) {
			return v.toString();
		}
		if (v instanceof java.time.temporal.Temporal) {
			return DynamicProperty.toDate(v);
		}
		return v;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(property).append(' ').append(cp).append(' ').append(sql != null ? sql : value);
		for (Object[] n : nests) {
			s.append((Boolean) n[0] ? " AND (" : " OR (").append(n[1]).append(')');
		}
		return s.toString();
	}
}
