// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class BaseDataServiceHelper {

	/**
	 * The unit conversion from srcUnit to desUnit, from the saved bd_measureunitconv objects: a row of that material
	 * (master id) first, then a row with no material; a row the other way round is used with numerator and
	 * denominator swapped. Null when there is none.
	 */
	public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
		if (srcUnitId == null || desUnitId == null) {
			return null;
		}
		DynamicObject best = null;
		int bestRank = 4;
		for (DynamicObject c : Store.all("bd_measureunitconv")) {
			long m = c.getLong("material_id");
			long s = c.getLong("srcunit_id");
			long d = c.getLong("desunit_id");
			boolean direct = s == srcUnitId && d == desUnitId;
			if (m != 0 && (materialId == null || m != materialId) || !direct && !(s == desUnitId && d == srcUnitId)) {
				continue;
			}
			int rank = (m != 0 ? 0 : 2) + (direct ? 0 : 1);
			if (rank < bestRank) {
				bestRank = rank;
				best = c;
			}
		}
		if (best != null && bestRank % 2 == 1) {
			int n = best.getInt("numerator");
			best.set("numerator", best.getInt("denominator"));
			best.set("denominator", n);
			best.set("srcunit_id", srcUnitId);
			best.set("desunit_id", desUnitId);
		}
		return best;
	}
}
