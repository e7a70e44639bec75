// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.algo;

public final class DataType {
	public static final DataType LongType = new DataType();

	private DataType() {
	}
}
