// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.entity.botp;

/** A conversion (BOTP) rule; the stand-in reads them from botp_convertrule objects. */
public class ConvertRuleElement {
	private final boolean enabled;
	private final boolean visibled;

	public ConvertRuleElement(boolean enabled, boolean visibled) {
		this.enabled = enabled;
		this.visibled = visibled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isVisibled() {
		return visibled;
	}
}
