// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real one.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialHelper {
	/**
	 * The line type's material service attribute as a filter "[masterid.]serviceattribute = value"; the value is
	 * the bd_linetype's serviceattribute (an Integer when it fits, so that 1 equals 1; null when the line type sets
	 * none). Null when the line type is missing. The bill type and business type do not narrow it here.
	 */
	public static QFilter[] getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, boolean isMaterialInfo) {
		if (lineTypeId == null || lineTypeId == 0L) {
			return null;
		}
		DynamicObject[] lineTypes = BusinessDataServiceHelper.load("bd_linetype", "id,serviceattribute",
				new QFilter("id", "=", lineTypeId).toArray());
		if (lineTypes.length == 0) {
			return null;
		}
		long attr = lineTypes[0].getLong("serviceattribute");
		Object value = attr == 0L ? null : attr == (int) attr ? (Object) Integer.valueOf((int) attr) : (Object) Long.valueOf(attr);
		return new QFilter[] {new QFilter((isMaterialInfo ? "masterid." : "") + "serviceattribute", "=", value)};
	}

	/** Unit conversion as BillQuantityHelper.getDesQtyConv; round = false keeps 10 places instead of the unit's precision. */
	public static BigDecimal getDesQtyConv(Long materialMasterId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit,
			boolean round) {
		return BillQuantityHelper.convert(materialMasterId, srcUnit, srcQty, desUnit, round);
	}
}
