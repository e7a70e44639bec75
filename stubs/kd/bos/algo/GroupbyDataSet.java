// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.algo;

public interface GroupbyDataSet {

	GroupbyDataSet sum(String field);

	GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias);

	DataSet finish();
}
