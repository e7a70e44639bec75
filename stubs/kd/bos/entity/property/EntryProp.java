// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entry (or sub-entry) of an entity: its value is a DynamicObjectCollection of rows of the item type. */
public class EntryProp extends DynamicProperty {
	private final DynamicObjectType itemType;

	public EntryProp(String name, String displayName, DynamicObjectType itemType) {
		super(name, "entry", null, displayName);
		this.itemType = itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	@Override
	public Object newValue(DynamicObject owner) {
		return new DynamicObjectCollection(itemType);
	}

	@Override
	public Object convert(Object v) {
		if (v instanceof DynamicObjectCollection) {
			return v;
		}
		throw new IllegalArgumentException("an entry takes a DynamicObjectCollection: " + getName());
	}
}
