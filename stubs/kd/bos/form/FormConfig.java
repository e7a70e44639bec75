// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.form;

import kd.bos.dataentity.entity.ILocaleString;

/** A form's configuration: its caption and entity. */
public class FormConfig {
	private final ILocaleString caption;
	private final String entityTypeId;

	public FormConfig(ILocaleString caption, String entityTypeId) {
		this.caption = caption;
		this.entityTypeId = entityTypeId;
	}

	public ILocaleString getCaption() {
		return caption;
	}
}
