// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A field of a type. Kinds: text, mtext, decimal, int, long, bool, date, ref (refEntity names the entity), entry.
 * A ref value is held as the referenced DynamicObject, or as its id until first read (then the saved object is loaded).
 */
public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private final String kind;
	private final String refEntity;
	private final ILocaleString displayName;

	public DynamicProperty(String name, String kind, String refEntity, String displayName) {
		this.name = name;
		this.kind = kind;
		this.refEntity = refEntity;
		this.displayName = new LocaleString(displayName == null || displayName.isEmpty() ? name : displayName);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ILocaleString getDisplayName() {
		return displayName;
	}

	public String getKind() {
		return kind;
	}

	/** The referenced entity of a ref field, else null. */
	public String getRefEntity() {
		return refEntity;
	}

	public boolean isRef() {
		return "ref".equals(kind);
	}

	public Object getValueFast(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(name);
	}

	public void setValueFast(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).set(name, value);
	}

	/** The value of a new object: 0 for numbers, false for booleans, null otherwise (entries: see EntryProp). */
	public Object newValue(DynamicObject owner) {
		switch (kind) {
		case "decimal": return BigDecimal.ZERO;
		case "int": return 0;
		case "long": return 0L;
		case "bool": return Boolean.FALSE;
		default: return null;
		}
	}

	/** Converts a value to this field's kind, as the platform does when a value is set. */
	public Object convert(Object v) {
		if (v == null) {
			return newValue(null);
		}
		switch (kind) {
		case "text":
			return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
		case "mtext":
			return v instanceof ILocaleString ? v : new LocaleString(v.toString());
		case "decimal":
			return toDecimal(v);
		case "int":
			return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : toDecimal(v).intValue();
		case "long":
			if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			}
			return v == null ? 0L : toDecimal(v).longValue();
		case "bool":
			return toBool(v);
		case "date":
			return toDate(v);
		case "ref":
			if (v instanceof DynamicObject) {
				return v;
			}
			if (v instanceof Number || v instanceof String && isNumber((String) v)) {
				long id = toDecimal(v).longValue();
				return id == 0 ? null : (Object) id;
			}
			return v.toString().isEmpty() ? null : v; // an id of an entity with text ids
		default:
			return v;
		}
	}

	public static BigDecimal toDecimal(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (v instanceof Double || v instanceof Float) {
			return BigDecimal.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		String s = v.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	public static boolean isNumber(String s) {
		return s != null && s.trim().matches("[-+]?\\d+(\\.\\d+)?");
	}

	/** Boolean from Boolean, "1"/"0", "true"/"false" or a number; null when it is none of these. */
	public static Boolean toBool(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		String s = String.valueOf(v).trim();
		if (s.equals("1") || s.equalsIgnoreCase("true")) {
			return Boolean.TRUE;
		}
		if (s.isEmpty() || s.equals("0") || s.equalsIgnoreCase("false")) {
			return Boolean.FALSE;
		}
		return null;
	}

	public static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof LocalDate) {
			return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
		if (v instanceof LocalDateTime) {
			return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		throw new IllegalArgumentException("not a date: " + v);
	}

	@Override
	public String toString() {
		return name;
	}
}
