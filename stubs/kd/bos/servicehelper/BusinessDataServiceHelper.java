// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

/**
 * Loads saved objects. The stand-in always returns whole objects (the select fields are not needed to be
 * exact, as with the platform's cached loads), each a fresh copy whose references load the saved objects.
 */
public class BusinessDataServiceHelper {

	/** Stand-in: a new object of the entity (numbers 0, booleans false, others empty, entries without rows). */
	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return Store.find(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
		return Store.find(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
		List<DynamicObject> l = QueryEngine.load(entity, filters, null, 1);
		return l.isEmpty() ? null : l.get(0);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return loadFromCache(entity, null, filters, null);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
		return loadFromCache(entity, selectFields, filters, null);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters, String orderBy) {
		Map<Object, DynamicObject> m = new LinkedHashMap<>();
		for (DynamicObject o : QueryEngine.load(entity, filters, orderBy, -1)) {
			m.put(o.getPkValue(), o);
		}
		return m;
	}

	public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
		return load(entity, selectFields, filters, null, -1);
	}

	public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		return QueryEngine.load(entity, filters, orderBy, top).toArray(new DynamicObject[0]);
	}
}
