// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.dataentity.entity;

/** Base of data entities: only the primary key is needed. */
public abstract class DataEntityBase {
	public abstract Object getPkValue();
}
