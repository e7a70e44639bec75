// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.algo;

/** Rows of a query or SQL result; iterate it, group it, join it. close() throws nothing. */
public interface DataSet extends Iterable<Row>, AutoCloseable {

	GroupbyDataSet groupBy(String... fields);

	JoinDataSet join(DataSet other, JoinType type);

	@Override
	void close();
}
