// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.algo;

public final class DataType {
	public static final DataType StringType = new DataType("String");
	public static final DataType LongType = new DataType("Long");
	public static final DataType IntegerType = new DataType("Integer");
	public static final DataType BigDecimalType = new DataType("BigDecimal");
	public static final DataType BooleanType = new DataType("Boolean");
	public static final DataType DateType = new DataType("Date");
	private final String name;

	private DataType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
