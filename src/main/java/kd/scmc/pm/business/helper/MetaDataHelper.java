/*
 * Answers metadata questions about an entity: whether a field exists on the header or on an entry,
 * and which field names and display names belong to the header or to an entry up to two levels
 * deep. It also checks whether a business application is deployed and looks up the localized name
 * of an operation. The property lookups walk the top-level property collection and treat each
 * EntryProp as a nested entry table whose item type holds its own properties. The remaining
 * methods delegate to form and entity metadata caches and the metadata DAO.
 */
package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 
 * 元数据帮助类
 *
 */
@SuppressWarnings("unchecked")
public class MetaDataHelper {
	
	/**
	 * Used only by isBizAppExist, to record lookup failures before it reports the application as
	 * absent.
	 */
	private static final Log LOGGER= LogFactory.getLog(MetaDataHelper.class);
	
	/**
	 * 
	 * 判断是否存在某字段
	 * @param entityType
	 * @param fieldName
	 */
	public static boolean isExistField(IDataEntityType entityType, String fieldName) {
		boolean isExist = false;
		
		// The cast throws ClassCastException when the argument is not an EntityType; a null result
		// from findProperty means the field is absent.
		IDataEntityProperty dataEntiryProperty = ((EntityType) entityType).findProperty(fieldName);
		if (dataEntiryProperty != null) {
			isExist = true;
		}
		
		
		return isExist;
	}
	
	/**
	 * 
	 * 判断是否存在某字段
	 * @param entityType
	 * @param entryName 分录名称
	 * @param fieldName 字段名称
	 */
	public static boolean isExistField(IDataEntityType entityType, String entryName, String fieldName) {
		boolean isExist = false;
		
		// getAllEntities maps entity keys to their types; an entryName that is not among them
		// gives false without looking at any field.
		Map<String, EntityType> types= ((MainEntityType)entityType).getAllEntities();
		EntityType type= types.get(entryName);
		if(type != null){
			
			Map<String, IDataEntityProperty> map= type.getFields();
			for(Map.Entry<String, IDataEntityProperty> field : map.entrySet()){
				
				// The match is an exact, case-sensitive key comparison; fieldName must be non-null
				// once the entry is found.
				if(fieldName.equals(field.getKey())){
					isExist = true;break;
				}
			}
		}
		
		
		return isExist;
	}
	 
	
	/**
	 * 返回所有字段,不包括单据体
	 * @param dt
	 */
	public static String[] getAllPropertyNameNoEntry(IDataEntityType dt) {
		// Only top-level properties are visited and EntryProp members are skipped, so fields
		// inside entries never appear; order follows the collection's iteration.
		DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection) dt.getProperties();
		Iterator<IDataEntityProperty> it = dynPropColl.iterator();
		ArrayList<String> arPropName= new ArrayList<String>();
		
		while(it.hasNext()){
			IDataEntityProperty dataEntityProp= it.next();
			if(dataEntityProp instanceof EntryProp){
				continue;
			}			
			arPropName.add(dataEntityProp.getName());			
		}
		
		return  arPropName.toArray(new String[0]);
	}
	
	/**
	 * 返回某些字段的别名,不包括单据体
	 * @param dt
	 * @param propertyName
	 */
	public static String getPropertyAlias(IDataEntityType dt,String propertyName){
		DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection) dt.getProperties();
		Iterator<IDataEntityProperty> it = dynPropColl.iterator();
		while(it.hasNext()){
			IDataEntityProperty dataEntityProp= it.next();
			if(dataEntityProp instanceof EntryProp){
				continue;
			}
			// Returns the display name of the first non-entry property with this name; an entry's
			// own name never matches, and the method returns null.
			if(dataEntityProp.getName().equals(propertyName)){
				return dataEntityProp.getDisplayName().toString();
			}			
		}
		return null;
	}
	
	/**
	 * 返回指定单据体分录所有字段
	 * @param dt 实体类型
	 * @param entryName 分录名称
	 */
	public static String[] getAllPropertyName4Entry(IDataEntityType dt,String entryName) {
		DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection) dt.getProperties();
		Iterator<IDataEntityProperty> it = dynPropColl.iterator();
		ArrayList<String> arPropName= new ArrayList<String>();
		
		while(it.hasNext()){
			IDataEntityProperty dataEntityProp= it.next();
		    // When entryName names a first-level entry, its non-entry fields are collected and
		    // entries nested inside it are skipped.
		    if(dataEntityProp instanceof EntryProp && dataEntityProp.getName().equals(entryName)){
		    	
		    	DataEntityPropertyCollection entry=((EntryProp) dataEntityProp).getDynamicCollectionItemPropertyType().getProperties();
		    	
		    	Iterator<IDataEntityProperty> itEntry = entry.iterator();
		    	while(itEntry.hasNext()){
		    		IDataEntityProperty dataEntityPropEntry= itEntry.next();
		    		if(dataEntityPropEntry instanceof EntryProp){
		    			continue;
		    		}
		    		arPropName.add(dataEntityPropEntry.getName());
		    	}
		    }else if(dataEntityProp instanceof EntryProp){//查看二级分录
		    	DataEntityPropertyCollection entry=((EntryProp) dataEntityProp).getDynamicCollectionItemPropertyType().getProperties();
		    	Iterator<IDataEntityProperty> itEntry = entry.iterator();
		    	while(itEntry.hasNext()){
		    		IDataEntityProperty dataEntityPropEntry= itEntry.next();
		    		if(dataEntityPropEntry instanceof EntryProp && dataEntityPropEntry.getName().equals(entryName)){
		    			DataEntityPropertyCollection subEntry = ((EntryProp) dataEntityPropEntry).getDynamicCollectionItemPropertyType().getProperties();
		    			Iterator<IDataEntityProperty> itSubEntry = subEntry.iterator();
		    			while(itSubEntry.hasNext()){
		    				IDataEntityProperty dataEntityPropSubEntry = itSubEntry.next();
		    				if(dataEntityPropSubEntry instanceof EntryProp){
		    					continue;
		    				}
		    				arPropName.add(dataEntityPropSubEntry.getName());
		    			}
		    		}
		    	}
		    }
			
		}
		
		return  arPropName.toArray(new String[0]);
	}
	
	/**
	 * 返回指定单据体分录某些字段的别名
	 * @param dt 实体类型
	 * @param entryName 分录名称
	 * @param propertyName 字段名称
	 */
	public static String getEntryPropertyAlias(IDataEntityType dt,String entryName,String propertyName) {
		DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection) dt.getProperties();
		Iterator<IDataEntityProperty> it = dynPropColl.iterator();
		while(it.hasNext()){
			IDataEntityProperty dataEntityProp= it.next();
		    // Unlike getAllPropertyName4Entry, nested EntryProp members are not skipped here, so a
		    // sub-entry's own name can match propertyName and return its display name.
		    if(dataEntityProp instanceof EntryProp && dataEntityProp.getName().equals(entryName)){
		    	
		    	DataEntityPropertyCollection entry=((EntryProp) dataEntityProp).getDynamicCollectionItemPropertyType().getProperties();
		    	
		    	Iterator<IDataEntityProperty> itEntry = entry.iterator();
		    	while(itEntry.hasNext()){
		    		IDataEntityProperty dataEntityPropEntry= itEntry.next();
		    		if(dataEntityPropEntry.getName().equals(propertyName)){
		    			return  dataEntityPropEntry.getDisplayName().toString();
		    		}
		    	}
		    }else if(dataEntityProp instanceof EntryProp){
		    	
		    	DataEntityPropertyCollection entry=((EntryProp) dataEntityProp).getDynamicCollectionItemPropertyType().getProperties();
		    	
		    	Iterator<IDataEntityProperty> itEntry = entry.iterator();
		    	while(itEntry.hasNext()){
		    		IDataEntityProperty dataEntityPropEntry= itEntry.next();
		    		if(dataEntityPropEntry instanceof EntryProp && dataEntityPropEntry.getName().equals(entryName)){
	    				DataEntityPropertyCollection subEntry =  ((EntryProp) dataEntityPropEntry).getDynamicCollectionItemPropertyType().getProperties();
	    				Iterator<IDataEntityProperty> itSubEntry= subEntry.iterator();
	    				while(itSubEntry.hasNext()){
	    					IDataEntityProperty dataEntityPropSubEntry= itSubEntry.next();
	    					if(dataEntityPropSubEntry.getName().equals(propertyName)){
				    			return  dataEntityPropSubEntry.getDisplayName().toString();
				    		}
	    				}
		    		}

		    	}
			
		    }		
		}
		// Reached when no entry at either level holds propertyName.
		return null;
		
	}
	
	/**
	 * 判断BOS基础应用是否存在
	 * @param bizAppId	应用标识
	 */
	public static boolean isBizAppExist(String bizAppId){
		
		try {
			
			// Loads the bos_devportal_bizapp record for this id through the cache, fetching only
			// isv, deploystatus and visible; a missing record counts as not existing.
			DynamicObject obj= BusinessDataServiceHelper.loadSingleFromCache(bizAppId,"bos_devportal_bizapp","isv,deploystatus,visible");
			
			if(obj == null) return false;
			
			String isv= obj.getString("isv");				//开发商
			String deploystatus= obj.getString("deploystatus");//部署状态
			
			//部署状态:2，已发布
			
			if("kingdee".equals(isv) && "2".equals(deploystatus)){//开发商为kingdee且已发布时视为存在
				
				return true;
			}else if(!"kingdee".equals(isv) && "2".equals(deploystatus)){
				
				return false;
			}
			
			return false;
			
		} catch (Exception e) {
			
			// Any lookup failure is logged at warn level and reported as false, so callers cannot
			// tell an error apart from a missing application.
			LOGGER.warn(e);
		
			return false;
		}
	}
	
	public static boolean isBizAppExistCal(){
		// Each of these wrappers passes one fixed application id to isBizAppExist and returns its
		// result unchanged.
		return isBizAppExist("/KIUHEXROK3D");
	}
	
	public static boolean isBizAppExistAp(){
		return isBizAppExist("+HKZHSKFXOX");
	}
	
	public static boolean isBizAppExistAr(){
		return isBizAppExist("/BBRH+122=39");
	}
	
	public static boolean isBizAppExistCas(){
		return isBizAppExist("d2bb1733000000ac");
	}
	
	/**
	 * 获取FormConfig
	 */
	public static FormConfig getFormConfig(String formid) {
		return FormMetadataCache.getFormConfig(formid);
	}
	
	/**
	 * 根据表单标识获取主实体元数据
	 */
	public static MainEntity getMainEntity(String formId){
		// Resolves the form number to a metadata id, then reads the entity metadata; null metadata
		// yields null, otherwise its root entity is returned.
		String id= MetadataDao.getIdByNumber(formId,MetaCategory.Entity);
		EntityMetadata meta= (EntityMetadata)MetadataDao.readMeta(id,MetaCategory.Entity);
		if(meta == null){
			return null;
		}
		return meta.getRootEntity();
	}
	
	/**
     * 获取实体操作名称
     * 
     * @param entityName
     * @param operationKey
     */
    public static String getOpName(String entityName, String operationKey) {
        String operationName = "";
 
        // Returns an empty string when the operation is not found or has no name map.
        Map<String, Object> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityName, operationKey);
        if (dataEntityOperate != null) {
            Map<String, Object> opName = (Map<String, Object>) dataEntityOperate.get("name");
            if (opName != null) {
                // The name map is keyed by language code; the current language wins, otherwise the
                // zh_CN entry is used, which may itself be absent and give null.
                if (opName.containsKey(ResManager.getLanguage())) {
                    operationName = (String) opName.get(ResManager.getLanguage());
                } else {
                    operationName = (String) opName.get("zh_CN");
                }
            }
            return operationName;
        } else {
            return operationName;
        }
    }

}
