// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

/** An entity's design-time metadata. */
public class EntityMetadata {
	private final MainEntity root;

	public EntityMetadata(MainEntityType type) {
		this.root = new MainEntity(type.getName(), type.getDisplayName());
	}

	public MainEntity getRootEntity() {
		return root;
	}
}
