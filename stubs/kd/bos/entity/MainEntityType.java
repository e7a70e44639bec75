// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/** The type of an entity (its head), with its entries and operations. */
public class MainEntityType extends EntityType {
	private final Map<String, EntityType> entities = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> operations = new LinkedHashMap<>();

	public MainEntityType(String name, String displayName) {
		super(name, displayName);
		entities.put(name, this);
	}

	/** The head (by the entity's name) and every entry and sub-entry (by key). */
	public Map<String, EntityType> getAllEntities() {
		return entities;
	}

	/** Stand-in: operation key -> its names by language, from the `op` lines. */
	public Map<String, Map<String, String>> getOperations() {
		return operations;
	}
}
