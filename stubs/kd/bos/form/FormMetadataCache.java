// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/** Forms of the stand-in: one per entity definition file, captioned with the entity's display name. */
public class FormMetadataCache {

	/** The form of that id, or null when there is no such entity. */
	public static FormConfig getFormConfig(String formId) {
		MainEntityType t = EntityMetadataCache.find(formId);
		return t == null ? null : new FormConfig(t.getDisplayName());
	}
}
