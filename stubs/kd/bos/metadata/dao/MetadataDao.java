// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityMetadata;

/** Design-time metadata; in the stand-in an entity's metadata id is its number (the definition file's name). */
public class MetadataDao {

	/** The metadata id of an entity's number, or null when there is no such entity. */
	public static String getIdByNumber(String number, MetaCategory category) {
		return EntityMetadataCache.find(number) == null ? null : number;
	}

	/** The metadata of that id, or null. */
	public static EntityMetadata readMeta(String id, MetaCategory category) {
		MainEntityType t = EntityMetadataCache.find(id);
		return t == null ? null : new EntityMetadata(t);
	}
}
