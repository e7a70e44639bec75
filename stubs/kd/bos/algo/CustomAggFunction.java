// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.algo;

/** An aggregate over the values of one field in each group: newAggValue, addValue per row, getResult. */
public abstract class CustomAggFunction<T> {
	public CustomAggFunction(String name, DataType resultType) {
	}

	public abstract T newAggValue();

	public abstract T addValue(T aggValue, Object value);

	public abstract T combineAggValue(T aggValue1, T aggValue2);

	public abstract Object getResult(T aggValue);
}
