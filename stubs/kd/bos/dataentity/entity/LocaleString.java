// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.dataentity.entity;

/** A one-language ILocaleString (the stand-in keeps a single text). */
public class LocaleString implements ILocaleString {
	private final String text;

	public LocaleString(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text == null ? "" : text;
	}
}
