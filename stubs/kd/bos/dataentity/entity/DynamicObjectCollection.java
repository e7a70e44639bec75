// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry (or the rows of a query result). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final transient DynamicObjectType itemType;

	public DynamicObjectCollection(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	/** Appends a new row of the collection's type and returns it. */
	public DynamicObject addNew() {
		if (itemType == null) {
			throw new IllegalStateException("collection without a row type");
		}
		DynamicObject row = new DynamicObject(itemType);
		add(row);
		return row;
	}

	public DynamicObjectType getDynamicObjectType() {
		return itemType;
	}
}
