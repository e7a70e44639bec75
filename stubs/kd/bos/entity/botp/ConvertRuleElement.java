// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.entity.botp;

/** A conversion (BOTP) rule; the stand-in reads them from botp_convertrule objects. */
public class ConvertRuleElement {
	private final String number;
	private final String source;
	private final String target;
	private final boolean enabled;
	private final boolean visibled;

	public ConvertRuleElement(String number, String source, String target, boolean enabled, boolean visibled) {
		this.number = number;
		this.source = source;
		this.target = target;
		this.enabled = enabled;
		this.visibled = visibled;
	}

	public String getNumber() {
		return number;
	}

	public String getSourceEntityNumber() {
		return source;
	}

	public String getTargetEntityNumber() {
		return target;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isVisibled() {
		return visibled;
	}
}
