// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/** JSON by Gson; a DynamicObject is written as its plain values (references by id, entries as lists). */
public class SerializationUtils {
	private static final Gson GSON = new GsonBuilder().serializeNulls()
			.registerTypeHierarchyAdapter(DynamicObject.class,
					(JsonSerializer<DynamicObject>) (o, t, c) -> c.serialize(o.toPlainMap()))
			.registerTypeHierarchyAdapter(ILocaleString.class,
					(JsonSerializer<ILocaleString>) (o, t, c) -> c.serialize(o.toString()))
			.create();

	public static String toJsonString(Object obj) {
		return GSON.toJson(obj);
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}
}
