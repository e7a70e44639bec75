// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.context;

/** The session: the current user and language, a plain setting of the stand-in (sign-in is not rebuilt). */
public class RequestContext {
	private static RequestContext current = new RequestContext();
	private long currUserId;
	private String lang = "zh_CN";

	public static RequestContext get() {
		return current;
	}

	/** Stand-in only: a fresh context (user 0, language zh_CN). */
	public static void reset() {
		current = new RequestContext();
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}
}
