// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in only: the in-memory store, entity -> id -> saved object. A saved object is a copy that keeps its
 * references by id; every read hands out a fresh copy whose references load the saved objects when first read.
 */
public final class Store {
	private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
	private static long lastId = 100000L;

	private Store() {
	}

	/** Saves heads: ids for the head and rows whose id is 0, seq 1..n, a preset id kept. */
	public static synchronized Object[] save(DynamicObject[] objs) {
		for (DynamicObject o : objs) {
			if (!(o.getDataEntityType() instanceof MainEntityType)) {
				throw new IllegalArgumentException("only an entity's head can be saved: " + o.getDataEntityType().getName());
			}
			assignIds(o);
			DATA.computeIfAbsent(o.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(o.getPkValue(), o.copy(true));
		}
		return objs;
	}

	private static void assignIds(DynamicObject o) {
		Object id = o.getPkValue();
		if (id == null || id.toString().isEmpty() || id.toString().equals("0")) {
			o.set("id", ++lastId);
		} else if (id instanceof Long) {
			lastId = Math.max(lastId, (Long) id);
		}
		for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
			if (p instanceof EntryProp) {
				DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
				for (int i = 0; i < rows.size(); i++) {
					rows.get(i).set("seq", i + 1);
					assignIds(rows.get(i));
				}
			}
		}
	}

	/** A fresh copy of the saved object of that id, or null. */
	public static synchronized DynamicObject find(String entity, Object pk) {
		Map<Object, DynamicObject> m = DATA.get(entity);
		Object key = m == null ? null : key(entity, pk);
		DynamicObject saved = key == null ? null : m.get(key);
		return saved == null ? null : saved.copy(false);
	}

	/** Fresh copies of every saved object of the entity, in saving order. */
	public static synchronized List<DynamicObject> all(String entity) {
		EntityMetadataCache.getDataEntityType(entity);
		List<DynamicObject> out = new ArrayList<>();
		for (DynamicObject saved : DATA.getOrDefault(entity, new HashMap<>()).values()) {
			out.add(saved.copy(false));
		}
		return out;
	}

	/** The store's key for a pk value (a Long, or a String for entities with text ids); null if it cannot be one. */
	public static Object key(String entity, Object pk) {
		if (pk instanceof DynamicObject) {
			pk = ((DynamicObject) pk).getPkValue();
		}
		if (pk == null) {
			return null;
		}
		if ("text".equals(EntityMetadataCache.getDataEntityType(entity).getProperty("id").getKind())) {
			return pk.toString();
		}
		if (pk instanceof Number) {
			return ((Number) pk).longValue();
		}
		return DynamicProperty.isNumber(pk.toString()) ? DynamicProperty.toDecimal(pk).longValue() : null;
	}

	public static synchronized void reset() {
		DATA.clear();
		lastId = 100000L;
	}
}
