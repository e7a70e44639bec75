// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** The type of an entity's head or of one of its entries. */
public class EntityType extends DynamicObjectType {

	public EntityType(String name, String displayName) {
		super(name, displayName);
	}

	/** The field of that name here or in an entry (sub-entries included), or null. */
	public IDataEntityProperty findProperty(String name) {
		IDataEntityProperty p = getProperty(name);
		if (p != null) {
			return p;
		}
		for (IDataEntityProperty e : getProperties()) {
			if (e instanceof EntryProp && ((EntryProp) e).getDynamicCollectionItemPropertyType() instanceof EntityType) {
				p = ((EntityType) ((EntryProp) e).getDynamicCollectionItemPropertyType()).findProperty(name);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	/** The fields of this type by key (entries left out). */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			if (!(p instanceof EntryProp)) {
				m.put(p.getName(), p);
			}
		}
		return m;
	}
}
