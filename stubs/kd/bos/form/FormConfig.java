// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.form;

import kd.bos.dataentity.entity.ILocaleString;

/** A form's configuration: its caption. */
public class FormConfig {
	private final ILocaleString caption;

	public FormConfig(ILocaleString caption) {
		this.caption = caption;
	}

	public ILocaleString getCaption() {
		return caption;
	}
}
