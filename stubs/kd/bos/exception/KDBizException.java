// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.exception;

/** A business error (unchecked). */
public class KDBizException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
