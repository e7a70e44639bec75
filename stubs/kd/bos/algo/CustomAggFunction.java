// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.algo;

/** An aggregate over the values of one field in each group: newAggValue, addValue per row, getResult. */
public abstract class CustomAggFunction<T> {
	private final String name;
	private final DataType resultType;

	public CustomAggFunction(String name, DataType resultType) {
		this.name = name;
		this.resultType = resultType;
	}

	public String getName() {
		return name;
	}

	public DataType getResultType() {
		return resultType;
	}

	public abstract T newAggValue();

	public abstract T addValue(T aggValue, Object value);

	public abstract T combineAggValue(T aggValue1, T aggValue2);

	public abstract Object getResult(T aggValue);
}
