// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.ILocaleString;

/** The head of an entity's design-time metadata: key and name. */
public class MainEntity {
	private final String key;
	private final ILocaleString name;

	public MainEntity(String key, ILocaleString name) {
		this.key = key;
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public ILocaleString getName() {
		return name;
	}
}
