// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.algo;

import java.math.BigDecimal;

/** A row of a DataSet; a field is found by name (case does not matter). */
public interface Row {
	Object get(int index);

	String getString(String field);

	Long getLong(String field);

	BigDecimal getBigDecimal(String field);

	Boolean getBoolean(String field);
}
