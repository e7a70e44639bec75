// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * Entity metadata read lazily from the classpath resource metadata/<entity>.ent.
 * Its lines: `entity name caption`, `field name kind caption` (text, mtext, decimal, int, long, bool, date, ref:entity),
 * `entry name caption`, `subentry name entry caption`, `op key[@lang] name`; `#` starts a comment line.
 * A `field id text` line makes the entity's id a text (bos_devportal_bizapp, whose ids are like "/KIUHEXROK3D").
 */
public class EntityMetadataCache {
	private static final Map<String, MainEntityType> CACHE = new HashMap<>();

	public static MainEntityType getDataEntityType(String entity) {
		MainEntityType t = find(entity);
		if (t == null) {
			throw new IllegalArgumentException("no entity " + entity + " (metadata/" + entity + ".ent)");
		}
		return t;
	}

	/** Stand-in: the entity's type, or null when there is no definition file. */
	public static synchronized MainEntityType find(String entity) {
		if (entity == null) {
			return null;
		}
		if (!CACHE.containsKey(entity)) {
			CACHE.put(entity, read(entity));
		}
		return CACHE.get(entity);
	}

	/** {"key": opKey, "name": {language: name}} of an operation in the entity's `op` lines, or null. */
	public static Map<String, Object> getDataEntityOperate(String entity, String opKey) {
		Map<String, String> names = getDataEntityType(entity).getOperations().get(opKey);
		if (names == null) {
			return null;
		}
		Map<String, Object> op = new HashMap<>();
		op.put("key", opKey);
		op.put("name", new HashMap<String, Object>(names));
		return op;
	}

	private static MainEntityType read(String entity) {
		String res = "metadata/" + entity + ".ent";
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		InputStream in = cl == null ? null : cl.getResourceAsStream(res);
		if (in == null) {
			in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(res);
		}
		if (in == null) {
			return null;
		}
		MainEntityType head = null;
		EntityType cur = null;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] t = line.split("\\s+", 5);
				switch (t[0]) {
				case "entity":
					head = new MainEntityType(t[1], rest(line, 2, t[1]));
					cur = head;
					head.addProperty(new DynamicProperty("id", "long", null, "id"));
					break;
				case "field": {
					String kind = t[2];
					String ref = null;
					if (kind.startsWith("ref:")) {
						ref = kind.substring(4);
						kind = "ref";
					} else if (!kind.matches("text|mtext|decimal|int|long|bool|date")) {
						throw new IllegalStateException(res + ": unknown kind " + kind);
					}
					cur.addProperty(new DynamicProperty(t[1], kind, ref, rest(line, 3, t[1]))); // `id` replaces the implicit one
					break;
				}
				case "entry":
				case "subentry": {
					boolean sub = t[0].equals("subentry");
					EntityType e = new EntityType(t[1], rest(line, sub ? 3 : 2, t[1]));
					e.addProperty(new DynamicProperty("id", "long", null, "id"));
					e.addProperty(new DynamicProperty("seq", "int", null, "seq"));
					EntityType owner = sub ? head.getAllEntities().get(t[2]) : head;
					owner.addProperty(new EntryProp(t[1], e.getDisplayName().toString(), e));
					head.getAllEntities().put(t[1], e);
					cur = e;
					break;
				}
				case "op": { // "op key name" names it in zh_CN, "op key@lang name" in another language
					String[] keyLang = t[1].split("@");
					head.getOperations().computeIfAbsent(keyLang[0], k -> new HashMap<>())
							.put(keyLang.length > 1 ? keyLang[1] : "zh_CN", rest(line, 2, keyLang[0]));
					break;
				}
				default:
					throw new IllegalStateException(res + ": bad line " + line);
				}
			}
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("cannot read " + res + ": " + e.getMessage(), e);
		}
		return head;
	}

	/** The text after the first n words of the line, or the fallback when there is none. */
	private static String rest(String line, int n, String fallback) {
		String[] t = line.split("\\s+", n + 1);
		return t.length > n ? t[n] : fallback;
	}
}
