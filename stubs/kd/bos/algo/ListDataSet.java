// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/** Stand-in only: a DataSet held as a list of rows (query results, SQL results, groups, joins). */
public class ListDataSet implements DataSet {
	private final String[] names;
	private final Map<String, Integer> index = new HashMap<>();
	private final List<Object[]> rows;

	public ListDataSet(String[] names, List<Object[]> rows) {
		this.names = names;
		this.rows = rows;
		for (int i = names.length - 1; i >= 0; i--) {
			index.put(names[i].toLowerCase(), i);
		}
	}

	/** The rows of a query result, with its columns. */
	public static ListDataSet of(DynamicObjectCollection result) {
		List<String> names = new ArrayList<>();
		for (IDataEntityProperty p : result.getDynamicObjectType().getProperties()) {
			names.add(p.getName());
		}
		List<Object[]> rows = new ArrayList<>();
		for (DynamicObject o : result) {
			Object[] r = new Object[names.size()];
			for (int i = 0; i < r.length; i++) {
				r[i] = o.get(names.get(i));
			}
			rows.add(r);
		}
		return new ListDataSet(names.toArray(new String[0]), rows);
	}

	@Override
	public Iterator<Row> iterator() {
		List<Row> l = new ArrayList<>();
		for (Object[] r : rows) {
			l.add(new ArrayRow(r));
		}
		return l.iterator();
	}

	@Override
	public void close() {
	}

	int col(String field) {
		Integer i = index.get(field.toLowerCase());
		if (i == null) {
			throw new IllegalArgumentException("no field " + field + " in " + Arrays.toString(names));
		}
		return i;
	}

	@Override
	public GroupbyDataSet groupBy(String... fields) {
		return new Groupby(fields == null ? new String[0] : fields);
	}

	@Override
	public JoinDataSet join(DataSet other, JoinType type) {
		return new Join((ListDataSet) other);
	}

	private final class ArrayRow implements Row {
		private final Object[] v;

		ArrayRow(Object[] v) {
			this.v = v;
		}

		private Object get(String field) {
			return v[col(field)];
		}

		@Override
		public Object get(int i) {
			return v[i];
		}

		@Override
		public String getString(String field) {
			Object o = get(field);
			return o == null ? null : o.toString();
		}

		@Override
		public Long getLong(String field) {
			Object o = get(field);
			return o == null ? null : DynamicProperty.toDecimal(o).longValue();
		}

		@Override
		public BigDecimal getBigDecimal(String field) {
			return DynamicProperty.toDecimal(get(field));
		}

		@Override
		public Boolean getBoolean(String field) {
			Object o = get(field);
			return o == null ? null : DynamicProperty.toBool(o);
		}

		@Override
		public String toString() {
			return Arrays.toString(v);
		}
	}

	/** Groups in order of first appearance; no rows give no groups. */
	private final class Groupby implements GroupbyDataSet {
		private final String[] keys;
		private final List<Object[]> aggs = new ArrayList<>(); // {function or null for sum, field, alias}

		Groupby(String[] keys) {
			this.keys = keys;
		}

		@Override
		public GroupbyDataSet sum(String field) {
			aggs.add(new Object[] {null, field, field});
			return this;
		}

		@Override
		public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
			aggs.add(new Object[] {function, field, alias});
			return this;
		}

		@Override
		public DataSet finish() {
			Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
			for (Object[] r : rows) {
				List<Object> key = new ArrayList<>();
				for (String k : keys) {
					key.add(r[col(k)]);
				}
				groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
			}
			String[] out = new String[keys.length + aggs.size()];
			System.arraycopy(keys, 0, out, 0, keys.length);
			for (int i = 0; i < aggs.size(); i++) {
				out[keys.length + i] = (String) aggs.get(i)[2];
			}
			List<Object[]> result = new ArrayList<>();
			for (Map.Entry<List<Object>, List<Object[]>> g : groups.entrySet()) {
				Object[] r = Arrays.copyOf(g.getKey().toArray(), out.length);
				for (int i = 0; i < aggs.size(); i++) {
					int c = col((String) aggs.get(i)[1]);
					r[keys.length + i] = aggs.get(i)[0] == null ? sum(g.getValue(), c)
							: aggregate((CustomAggFunction<?>) aggs.get(i)[0], g.getValue(), c);
				}
				result.add(r);
			}
			return new ListDataSet(out, result);
		}

		private Object sum(List<Object[]> group, int c) {
			BigDecimal s = null;
			boolean integral = true;
			for (Object[] r : group) {
				if (r[c] != null) {
					integral &= r[c] instanceof Long || r[c] instanceof Integer;
					s = (s == null ? BigDecimal.ZERO : s).add(DynamicProperty.toDecimal(r[c]));
				}
			}
			return s != null && integral ? (Object) s.longValue() : s;
		}

		private <T> Object aggregate(CustomAggFunction<T> f, List<Object[]> group, int c) {
			T acc = f.newAggValue();
			for (Object[] r : group) {
				acc = f.addValue(acc, r[c]);
			}
			return f.getResult(acc);
		}
	}

	/** Rows of both sides whose on-fields are equal (an inner join). */
	private final class Join implements JoinDataSet {
		private final ListDataSet right;
		private final List<String[]> on = new ArrayList<>();
		private String[] leftFields;
		private String[] rightFields;

		Join(ListDataSet right) {
			this.right = right;
		}

		@Override
		public JoinDataSet on(String leftField, String rightField) {
			on.add(new String[] {leftField, rightField});
			return this;
		}

		@Override
		public JoinDataSet select(String[] leftFields, String[] rightFields) {
			this.leftFields = leftFields;
			this.rightFields = rightFields;
			return this;
		}

		@Override
		public DataSet finish() {
			String[] lf = leftFields == null ? names : leftFields;
			String[] rf = rightFields == null ? right.names : rightFields;
			String[] out = Arrays.copyOf(lf, lf.length + rf.length);
			System.arraycopy(rf, 0, out, lf.length, rf.length);
			List<Object[]> result = new ArrayList<>();
			for (Object[] l : rows) {
				for (Object[] r : right.rows) {
					boolean eq = true;
					for (String[] o : on) {
						Integer c = QFilter.compare(l[col(o[0])], r[right.col(o[1])]);
						eq &= c != null && c == 0;
					}
					if (eq) {
						result.add(pick(l, r, lf, rf, out.length));
					}
				}
			}
			return new ListDataSet(out, result);
		}

		private Object[] pick(Object[] l, Object[] r, String[] lf, String[] rf, int n) {
			Object[] v = new Object[n];
			for (int i = 0; i < lf.length; i++) {
				v[i] = l[col(lf[i])];
			}
			for (int i = 0; i < rf.length; i++) {
				v[lf.length + i] = r[right.col(rf[i])];
			}
			return v;
		}
	}
}
