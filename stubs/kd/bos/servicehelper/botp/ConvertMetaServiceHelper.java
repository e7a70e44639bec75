// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public class ConvertMetaServiceHelper {

	/** The conversion rules from source to target, from the saved botp_convertrule objects. */
	public static List<ConvertRuleElement> loadRules(String sourceEntity, String targetEntity) {
		List<ConvertRuleElement> rules = new ArrayList<>();
		QFilter f = new QFilter("source", "=", sourceEntity).and("target", "=", targetEntity);
		for (DynamicObject o : QueryEngine.load("botp_convertrule", f.toArray(), null, -1)) {
			rules.add(new ConvertRuleElement(o.getBoolean("enabled"), o.getBoolean("visibled")));
		}
		return rules;
	}
}
