// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs to java.util.logging. */
public class LogFactory {

	public static Log getLog(Class<?> type) {
		return getLog(type.getName());
	}

	public static Log getLog(String name) {
		Logger l = Logger.getLogger(name);
		return new Log() {
			public void info(String m) {
				l.info(m);
			}

			public void info(String m, Object... args) {
				for (Object a : args) {
					int i = m.indexOf("{}");
					m = i < 0 ? m : m.substring(0, i) + a + m.substring(i + 2);
				}
				l.info(m);
			}

			public void warn(Throwable t) {
				l.log(Level.WARNING, String.valueOf(t), t);
			}

			public void error(String m) {
				l.severe(m);
			}

			public void error(Throwable t) {
				l.log(Level.SEVERE, String.valueOf(t), t);
			}
		};
	}
}
