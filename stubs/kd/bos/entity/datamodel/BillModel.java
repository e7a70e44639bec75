// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in only: a plain IDataModel over a bill: head fields on the bill, row fields on its "billentry" rows. */
public class BillModel implements IDataModel {
	private final DynamicObject bill;

	public BillModel(DynamicObject bill) {
		this.bill = bill;
	}

	@Override
	public void setValue(String name, Object value) {
		bill.set(name, value);
	}

	@Override
	public Object getValue(String name, int rowIndex) {
		return bill.getDynamicObjectCollection("billentry").get(rowIndex).get(name);
	}
}
