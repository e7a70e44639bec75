// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.Store;

/**
 * A data entity: values by field name. A dotted name walks references ("masterid.number"); "x_id" is the id of
 * reference x. A name the type lacks throws, as on the platform.
 */
public class DynamicObject extends DataEntityBase {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (Object p : type.getProperties()) {
			DynamicProperty dp = (DynamicProperty) p;
			values.put(dp.getName(), dp.newValue(this));
		}
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	@Override
	public Object getPkValue() {
		return type.getProperty("id") == null ? null : values.get("id");
	}

	public Object get(String name) {
		DynamicProperty p = type.getProperty(name);
		if (p == null) {
			int dot = name.indexOf('.');
			if (dot > 0) {
				Object head = get(name.substring(0, dot));
				if (head == null) {
					return null;
				}
				if (head instanceof DynamicObject) {
					return ((DynamicObject) head).get(name.substring(dot + 1));
				}
				throw new IllegalArgumentException(name + ": " + name.substring(0, dot) + " is not a reference in " + type.getName());
			}
			if (name.endsWith("_id") && isRef(name.substring(0, name.length() - 3))) {
				String ref = name.substring(0, name.length() - 3);
				Object v = values.get(ref);
				return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? 0L : v;
			}
			throw new IllegalArgumentException("no field " + name + " in " + type.getName());
		}
		Object v = values.get(name);
		if (v != null && p.isRef() && !(v instanceof DynamicObject)) {
			v = Store.find(p.getRefEntity(), v); // loaded on first read
			values.put(name, v);
		}
		return v;
	}

	public void set(String name, Object value) {
		DynamicProperty p = type.getProperty(name);
		if (p == null && name.endsWith("_id") && isRef(name.substring(0, name.length() - 3))) {
			p = type.getProperty(name.substring(0, name.length() - 3));
		}
		if (p == null) {
			throw new IllegalArgumentException("no field " + name + " in " + type.getName());
		}
		values.put(p.getName(), p.convert(value));
	}

	private boolean isRef(String name) {
		DynamicProperty p = type.getProperty(name);
		return p != null && p.isRef();
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
	}

	public BigDecimal getBigDecimal(String name) {
		return DynamicProperty.toDecimal(get(name));
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		return v != null && Boolean.TRUE.equals(DynamicProperty.toBool(v));
	}

	public int getInt(String name) {
		Object v = get(name);
		return v == null ? 0 : DynamicProperty.toDecimal(v).intValue();
	}

	public long getLong(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		return v == null ? 0L : DynamicProperty.toDecimal(v).longValue();
	}

	public Date getDate(String name) {
		return DynamicProperty.toDate(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public ILocaleString getLocaleString(String name) {
		Object v = get(name);
		return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
	}

	/**
	 * Stand-in: a deep copy of this object and its entry rows. With refsById, references are kept as ids
	 * (how the store keeps saved objects); otherwise a reference stays as it is (an id is loaded on first read).
	 */
	public DynamicObject copy(boolean refsById) {
		DynamicObject c = new DynamicObject(type);
		for (Object o : type.getProperties()) {
			DynamicProperty p = (DynamicProperty) o;
			Object v = values.get(p.getName());
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) c.values.get(p.getName());
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(row.copy(refsById));
				}
				continue;
			}
			if (refsById && v instanceof DynamicObject) {
				v = p.convert(((DynamicObject) v).getPkValue());
			} else if (v instanceof Date) {
				v = ((Date) v).clone();
			}
			c.values.put(p.getName(), v);
		}
		return c;
	}

	/** Stand-in: the plain values (references by id, entries as lists of maps), e.g. for JSON. */
	public Map<String, Object> toPlainMap() {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Object o : type.getProperties()) {
			String n = ((DynamicProperty) o).getName();
			Object v = values.get(n);
			if (v instanceof DynamicObjectCollection) {
				List<Object> rows = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(row.toPlainMap());
				}
				v = rows;
			} else if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			} else if (v instanceof ILocaleString) {
				v = v.toString();
			}
			m.put(n, v);
		}
		return m;
	}

	@Override
	public String toString() {
		return type.getName() + toPlainMap();
	}
}
