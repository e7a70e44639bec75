// Small replacement of the master-data module kd.mpscmm.msbd, written for this project from its callers; not the real module.
package kd.mpscmm.msbd.common.context;

import java.util.HashMap;
import java.util.Map;

/** The entity and the field mapping (logical name -> the bill's field) handed to the master-data helpers. */
public class CommonContext {
	private String entityId;
	private final Map<String, String> properytMapping = new HashMap<>();

	/** A new context for each call. */
	public static CommonContext get() {
		return new CommonContext();
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	/** The mutable field mapping (the name is spelled as the callers spell it). */
	public Map<String, String> getProperytMapping() {
		return properytMapping;
	}
}
