// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.dataentity.resource;

import kd.bos.context.RequestContext;

/** Texts: the stand-in has one language of texts, so a text is returned as written. */
public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}

	/** The current language (RequestContext), e.g. "zh_CN". */
	public static String getLanguage() {
		return RequestContext.get().getLang();
	}
}
