// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.logging;

/** A logger; "{}" in a message is replaced by the next argument. */
public interface Log {
	void info(String message);

	void info(String message, Object... args);

	void warn(Throwable t);

	void error(String message);

	void error(Throwable t);
}
