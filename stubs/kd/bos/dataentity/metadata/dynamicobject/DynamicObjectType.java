// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

/** A type of data entity: named properties in order. Entity types are built from metadata/<entity>.ent. */
public class DynamicObjectType implements IDataEntityType {
	private final String name;
	private final ILocaleString displayName;
	private final DynamicPropertyCollection properties = new DynamicPropertyCollection();
	private final Map<String, DynamicProperty> byName = new HashMap<>();

	public DynamicObjectType(String name) {
		this(name, name);
	}

	public DynamicObjectType(String name, String displayName) {
		this.name = name;
		this.displayName = new LocaleString(displayName);
	}

	public String getName() {
		return name;
	}

	public ILocaleString getDisplayName() {
		return displayName;
	}

	@Override
	public DynamicPropertyCollection getProperties() {
		return properties;
	}

	/** The property of that name, or null when the type has none. */
	public DynamicProperty getProperty(String propName) {
		return byName.get(propName);
	}

	/** Stand-in: adds a property, or replaces the one of the same name (definition files, query result types). */
	public void addProperty(DynamicProperty property) {
		DynamicProperty old = byName.put(property.getName(), property);
		if (old != null) {
			properties.set(properties.indexOf(old), property);
		} else {
			properties.add(property);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
