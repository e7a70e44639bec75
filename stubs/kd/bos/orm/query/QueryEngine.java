// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.Store;

/**
 * Stand-in only: queries over the saved objects of one entity. Field paths go over the head, its entries and
 * sub-entries, and references. The entries a query's fields name are joined as SQL's left joins would: one row per
 * entry row (two entries: every pair), a head with no rows in an entry still gives one row, whose entry values
 * read as stored empty values (0, false). Filters are tested on these rows; load keeps a head if any row matches.
 */
public final class QueryEngine {
	private final MainEntityType type;
	private final Map<String, String> entries = new LinkedHashMap<>(); // entry key -> parent entry key ("" = head)
	private final Map<String, DynamicProperty> props = new HashMap<>();

	private QueryEngine(String entity) {
		type = EntityMetadataCache.getDataEntityType(entity);
	}

	/** Rows of the select fields ("path", "path alias" or "path as alias"); a row is keyed by alias, else path. */
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		QueryEngine q = new QueryEngine(entity);
		List<String[]> cols = new ArrayList<>();
		for (String f : selectFields == null ? new String[0] : selectFields.split(",")) {
			String[] t = f.trim().split("\\s+");
			if (!t[0].isEmpty()) {
				cols.add(new String[] {t[0], t.length == 3 && t[1].equalsIgnoreCase("as") ? t[2] : t.length == 2 ? t[1] : t[0]});
				q.prop(t[0]);
			}
		}
		List<Map<String, DynamicObject>> rows = new ArrayList<>();
		for (DynamicObject head : q.prepare(filters)) {
			for (Map<String, DynamicObject> r : q.flatten(head)) {
				if (q.matches(r, filters)) {
					rows.add(r);
				}
			}
		}
		q.sort(rows, orderBy, cols);
		DynamicObjectType rt = new DynamicObjectType(entity);
		for (String[] c : cols) {
			DynamicProperty p = q.prop(c[0]);
			String kind = p.getKind().equals("mtext") ? "text" : p.getKind();
			if (p.isRef()) {
				kind = EntityMetadataCache.getDataEntityType(p.getRefEntity()).getProperty("id").getKind();
			}
			rt.addProperty(new DynamicProperty(c[1], kind, null, c[1]));
		}
		DynamicObjectCollection out = new DynamicObjectCollection(rt);
		for (Map<String, DynamicObject> r : rows) {
			if (top >= 0 && out.size() >= top) {
				break;
			}
			DynamicObject o = new DynamicObject(rt);
			for (String[] c : cols) {
				o.set(c[1], q.value(r, c[0], false));
			}
			out.add(o);
		}
		return out;
	}

	/** Whole objects (fresh copies) that match the filters, in order, at most top (top < 0: all). */
	public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
		QueryEngine q = new QueryEngine(entity);
		List<Map<String, DynamicObject>> rows = new ArrayList<>();
		for (DynamicObject head : q.prepare(filters)) {
			for (Map<String, DynamicObject> r : q.flatten(head)) {
				if (q.matches(r, filters)) {
					rows.add(r);
					break;
				}
			}
		}
		q.sort(rows, orderBy, Collections.emptyList());
		List<DynamicObject> out = new ArrayList<>();
		for (Map<String, DynamicObject> r : rows) {
			if (top < 0 || out.size() < top) {
				out.add(r.get(""));
			}
		}
		return out;
	}

	private List<DynamicObject> prepare(QFilter[] filters) {
		List<String> fields = new ArrayList<>();
		for (QFilter f : filters == null ? new QFilter[0] : filters) {
			if (f != null) {
				f.collectFields(fields);
				f.prepare();
			}
		}
		fields.forEach(this::prop);
		return Store.all(type.getName());
	}

	private boolean matches(Map<String, DynamicObject> row, QFilter[] filters) {
		for (QFilter f : filters == null ? new QFilter[0] : filters) {
			if (f != null && !f.matches(path -> value(row, path, true))) {
				return false;
			}
		}
		return true;
	}

	private void sort(List<Map<String, DynamicObject>> rows, String orderBy, List<String[]> cols) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		Comparator<Map<String, DynamicObject>> cmp = (a, b) -> 0;
		for (String term : orderBy.split(",")) {
			String[] t = term.trim().split("\\s+");
			String path = t[0];
			for (String[] c : cols) {
				path = c[1].equals(t[0]) ? c[0] : path;
			}
			prop(path);
			String p = path;
			boolean desc = t.length > 1 && t[1].equalsIgnoreCase("desc");
			Comparator<Map<String, DynamicObject>> one = (a, b) -> {
				Object x = value(a, p, false);
				Object y = value(b, p, false);
				Integer c = QFilter.compare(x, y);
				int r = c != null ? c : x == null ? (y == null ? 0 : -1) : y == null ? 1 : 0;
				return desc ? -r : r;
			};
			cmp = cmp.thenComparing(one);
		}
		rows.sort(cmp);
	}

	/** The property at the end of a path; notes the entries the path goes through. */
	private DynamicProperty prop(String path) {
		DynamicProperty p = props.get(path);
		if (p != null) {
			return p;
		}
		String[] segs = path.split("\\.");
		DynamicObjectType t = type;
		String parent = "";
		if (type.getProperty(segs[0]) == null && type.getAllEntities().containsKey(segs[0])) {
			parent = involveParents(segs[0]); // a sub-entry named without its entry
		}
		boolean viaRef = false;
		for (int i = 0; i < segs.length; i++) {
			p = t == null ? null : t.getProperty(segs[i]);
			if (i == 0 && p == null && type.getAllEntities().containsKey(segs[0])) {
				p = findEntryProp(segs[0]);
			}
			if (p == null || i < segs.length - 1 && !(p instanceof EntryProp) && !p.isRef()
					|| p instanceof EntryProp && (viaRef || i == segs.length - 1)) {
				throw new IllegalArgumentException("cannot query " + path + " on " + type.getName());
			}
			if (p instanceof EntryProp) {
				entries.putIfAbsent(segs[i], parent);
				parent = segs[i];
				t = ((EntryProp) p).getDynamicCollectionItemPropertyType();
			} else if (p.isRef()) {
				viaRef = true;
				t = EntityMetadataCache.getDataEntityType(p.getRefEntity());
			}
		}
		props.put(path, p);
		return p;
	}

	private String involveParents(String key) {
		for (EntityType e : type.getAllEntities().values()) {
			if (e != type && e.getProperty(key) instanceof EntryProp) {
				String grand = involveParents(e.getName());
				entries.putIfAbsent(e.getName(), grand);
				return e.getName();
			}
		}
		return "";
	}

	private EntryProp findEntryProp(String key) {
		for (EntityType e : type.getAllEntities().values()) {
			if (e.getProperty(key) instanceof EntryProp) {
				return (EntryProp) e.getProperty(key);
			}
		}
		return null;
	}

	/** One map per joined row: "" -> head, entry key -> its row (null when the entry has none). */
	private List<Map<String, DynamicObject>> flatten(DynamicObject head) {
		List<Map<String, DynamicObject>> combos = new ArrayList<>();
		combos.add(new HashMap<>(Collections.singletonMap("", head)));
		for (Map.Entry<String, String> e : entries.entrySet()) {
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			for (Map<String, DynamicObject> c : combos) {
				DynamicObject owner = c.get(e.getValue());
				List<DynamicObject> rows = owner == null ? Collections.emptyList() : owner.getDynamicObjectCollection(e.getKey());
				for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
					Map<String, DynamicObject> m = new HashMap<>(c);
					m.put(e.getKey(), row);
					next.add(m);
				}
			}
			combos = next;
		}
		return combos;
	}

	/** A path's value on a joined row, as stored: an object by its id, empty numbers 0, empty text "" (forFilter) or null. */
	private Object value(Map<String, DynamicObject> row, String path, boolean forFilter) {
		DynamicProperty p = prop(path);
		String[] segs = path.split("\\.");
		DynamicObject o = row.get("");
		int i = 0;
		while (i < segs.length - 1 && entries.containsKey(segs[i]) && o != null) {
			o = row.get(segs[i++]);
		}
		Object v = null;
		for (; o != null && i < segs.length; i++) {
			v = o.get(segs[i]);
			o = v instanceof DynamicObject ? (DynamicObject) v : null;
		}
		v = o == null && i < segs.length ? null : v;
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof ILocaleString) {
			return v.toString();
		}
		if (v != null || p.getKind().equals("date")) {
			return v;
		}
		if (p.isRef()) {
			return "text".equals(EntityMetadataCache.getDataEntityType(p.getRefEntity()).getProperty("id").getKind()) ? (forFilter ? "" : null) : 0L;
		}
		return p.getKind().endsWith("text") ? (forFilter ? "" : null) : p.newValue(null);
	}
}
