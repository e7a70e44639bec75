// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.entity.datamodel;

/** The data model of a bill form. */
public interface IDataModel {
	void setValue(String name, Object value);

	Object getValue(String name, int rowIndex);
}
