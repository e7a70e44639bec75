/*
 * Decides, for each input org, kind and material, whether a requisition should be generated, and
 * returns "true" or "false" under the caller's uniqueKey. queryReqGatherPath reads the enabled
 * pm_reqpathsettings rows twice. The first read groups them by id and org. The second groups them
 * by id and reqkind for the requested bdorg values. In both reads, entry values are collapsed into
 * comma-joined id strings by aggDataSet and aggGroupbyDataSet. The group ids found in those
 * strings go to getMaterialGroupMultiValue, which builds a group-to-materials map and a
 * group-to-descendants map. getMaterialList then expands each row's groups into materials, so each
 * input material can be tested against every row; nothing is kept between calls.
 */
package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

/**
 * 根据传入的组织、物料计算是否需要走申购汇总路径
 *
 */
public class ReqSumPathHelper {

    /**
     * Used only to log the number of material groups and materials found while the group maps are
     * built.
     */
    private final static Log logger = LogFactory
            .getLog(ReqSumPathHelper.class);

    /**
     * 根据传入的组织 物料计算是否需要汇总申购
     *
     * @param parameterList List<InParameter>
     * @return List<OutParameter>
     */
    public static List<OutParameter> queryReqGatherPath(List<InParameter> parameterList) {
        // Kinds and orgs of all inputs are pooled, so each query below fetches rows for every
        // input at once, and the per-input loop does the filtering afterwards.
        Set<String> kindSet = parameterList.stream()
                .map(InParameter::getKind)
                .collect(Collectors.toSet());
        // Kind "C" is always added because getTransformDataInfo accepts rows of kind "C" for any
        // input kind, so those rows must be loaded too.
        kindSet.add("C");

        // This set only narrows the second query by bdorg; the first query reads settings of every
        // org.
        Set<Long> orgSet = parameterList.stream()
                .map(InParameter::getOrg)
                .collect(Collectors.toSet());

        QFilter filter = new QFilter("reqkind", "in", kindSet);
        filter.and("enable", "=", "1");

        Set<Long> materialGroupSet = new HashSet<>(16);
        List<TransformDataInfo> transformDataInfoList = new ArrayList<>(16);
        // After grouping by id and org there is one row per setting. Its material and
        // materialgroup become strings such as "101,102," holding every entry value of that
        // setting, and getStrList splits them later.
        try (DataSet rows = QueryServiceHelper.queryDataSet("ReqSumPathHelper_01",
                "pm_reqpathsettings",
                "id,org,entry.material material,entry.materialgroup materialgroup",
                filter.toArray(), null)) {
            GroupbyDataSet groupbyDataSet = rows.groupBy(new String[]{"id", "org"});
            DataSet queryRows = aggDataSet(groupbyDataSet).finish();
            for (Row row : queryRows) {
                String materialGroup = row.getString("materialgroup");
                transformDataInfoList.add(
                        new TransformDataInfo(row.getLong("id"), row.getLong("org"), row.getString("material"), materialGroup));
                // Group ids from both queries are pooled so that the group tree and group members
                // are loaded in one pass for all rows.
                List<Long> materialGroupList = getStrList(materialGroup);
                materialGroupSet.addAll(materialGroupList);
            }
        }

        // The second query keeps only settings whose bdorg entries include one of the input orgs.
        // The org column is not read here, so these rows carry reqKind and bdOrgStr instead.
        QFilter bdOrgFilter = new QFilter("enable", "=", "1");
        bdOrgFilter.and("reqkind", "in", kindSet);
        bdOrgFilter.and("entryentity.bdorg", "in", orgSet);

        List<TransformDataInfo> converterInfoList = new ArrayList<>(16);
        try (DataSet rows = QueryServiceHelper.queryDataSet("ReqSumPathHelper_02",
                "pm_reqpathsettings",
                "id,reqkind,entry.material material,entry.materialgroup materialgroup,entryentity.bdorg bdorg",
                bdOrgFilter.toArray(), null)) {
            // Grouping by id and reqkind, then joining bdorg, material and materialgroup, gives
            // one row per setting with three comma-joined id strings.
            GroupbyDataSet groupbyDataSet = rows.groupBy(new String[]{"id", "reqkind"});
            groupbyDataSet = aggGroupbyDataSet(groupbyDataSet);
            DataSet queryRows = aggDataSet(groupbyDataSet).finish();
            for (Row row : queryRows) {
                String materialGroup = row.getString("materialgroup");
                converterInfoList.add(
                        new TransformDataInfo(row.getLong("id"), row.getString("reqkind"), row.getString("material"), materialGroup, row.getString("bdorg")));
                List<Long> materialGroupList = getStrList(materialGroup);
                materialGroupSet.addAll(materialGroupList);
            }
        }

        // Built only after both queries so that the expansion covers every group referenced by
        // either list.
        MaterialGroupInfo materialGroupInfo = getMaterialGroupMultiValue(materialGroupSet);
        MultiValuedMap<Long, Long> materialGroupMultiValue = materialGroupInfo.getValue();
        MultiValuedMap<Long, Long> groupLevelValue = materialGroupInfo.getGroupLevel();
        List<OutParameter> outParameterList = new ArrayList<>(16);
        for (InParameter inParameter : parameterList) {
            Long material = inParameter.getMaterial();
            String kind = inParameter.getKind();
            String uniqueKey = inParameter.getUniqueKey();

            //未维护数据:指申购路径中所有的物料分录、物料组别分录均为空，认为该条记录可以触发汇总
            boolean isUnmaintained = false;
            // First pass: scans the settings of every org, whatever the input org, until one has
            // no material or group entries at all, or covers the input material directly or
            // through a group or any descendant group.
            boolean isMaterialMatched = false;
            for (TransformDataInfo row : transformDataInfoList) {
                String materialStr = row.getMaterialStr();
                List<Long> materialList = getStrList(materialStr);
                String materialGroupStr = row.getMaterialGroupStr();
                List<Long> materialGroupList = getStrList(materialGroupStr);
                // getStrList drops zero ids, so a setting whose entry strings hold only 0 also
                // counts as unmaintained here.
                if (materialList.size() <= 0 && materialGroupList.size() <= 0) {
                    isUnmaintained = true;
                    break;
                }
                //获取指定物料组别下，所有物料（注：包含物料组别维护的物料）
                List<Long> materialIdList = getMaterialList(materialGroupList, materialGroupMultiValue, groupLevelValue);
                // getMaterialList returns a new list, so adding the direct materials to it leaves
                // the shared multimaps untouched.
                materialIdList.addAll(materialList);
                //指物料满足
                if (materialIdList.contains(material)) {
                    isMaterialMatched = true;
                    break;
                }
            }
            // When no setting is unmaintained and none covers the material, the input skips the
            // checks below and gets "true" in the else branch.
            if (isUnmaintained || isMaterialMatched) {
                Long org = inParameter.getOrg();
                //根据参数 在申购路径中是否找到对应组织的物料记录
                boolean flag = false;
                // Second pass repeats the same test but only on settings whose org equals the
                // input org, and records the result in flag. The input org must be non-null here
                // because equals is called on it.
                for (TransformDataInfo row : transformDataInfoList) {
                    List<Long> materialList = getStrList(row.getMaterialStr());
                    List<Long> materialGroupList = getStrList(row.getMaterialGroupStr());
                    Long queryOrg = row.getOrg();
                    // An unmaintained setting counts only when it belongs to the input org, unlike
                    // in the first pass.
                    if (materialList.size() <= 0 && materialGroupList.size() <= 0 && org.equals(queryOrg)) {
                        flag = true;
                        break;
                    }
                    List<Long> materialIdList = getMaterialList(materialGroupList, materialGroupMultiValue, groupLevelValue);
                    materialIdList.addAll(materialList);
                    if (materialIdList.contains(material)) {
                        if (org.equals(queryOrg)) {
                            flag = true;
                            break;
                        }
                    }
                }

                //根据组织及申购类别获取到对应的汇总路径数据
                List<TransformDataInfo> bdTransformDataInfo = getTransformDataInfo(org, kind, converterInfoList);
                /*
                 * 申购路径维护的物料与参数物料相匹配
                 * 如果，按组织取到的汇总路径数据存在，则要看对应路径是否维护了物料/物料组别记录：如果没有维护或物料满足，则不触发申购
                 * 如果，按组织取到的汇总路径数据不存在，则按需求逻辑走
                 */
                if (flag) {
                    // With an org match, the answer becomes "false" as soon as one path setting
                    // for this org and kind is unmaintained or covers the material. With no such
                    // setting, or when none of them matches, the answer stays "true".
                    if (bdTransformDataInfo.size() > 0) {
                        for (TransformDataInfo info : bdTransformDataInfo) {
                            List<Long> materialList = getStrList(info.getMaterialStr());
                            List<Long> materialGroupList = getStrList(info.getMaterialGroupStr());
                            if (materialList.size() <= 0 && materialGroupList.size() <= 0) {
                                flag = false;
                                break;
                            }
                            List<Long> materialIdList = getMaterialList(materialGroupList, materialGroupMultiValue, groupLevelValue);
                            materialIdList.addAll(materialList);
                            if (materialIdList.contains(material)) {
                                flag = false;
                                break;
                            }
                        }
                    }
                } else {
                    // Without an org match, the same scan decides the answer. isExit records that
                    // a setting was unmaintained or matched, which gives "false". Otherwise,
                    // including the case where no setting exists, flag is set to "true".
                    if (bdTransformDataInfo.size() > 0) {
                        boolean isExit = false;
                        for (TransformDataInfo info : bdTransformDataInfo) {
                            List<Long> materialList = getStrList(info.getMaterialStr());
                            List<Long> materialGroupList = getStrList(info.getMaterialGroupStr());
                            if (materialList.size() <= 0 && materialGroupList.size() <= 0) {
                                flag = false;
                                isExit = true;
                                break;
                            }
                            List<Long> materialIdList = getMaterialList(materialGroupList, materialGroupMultiValue, groupLevelValue);
                            materialIdList.addAll(materialList);
                            if (materialIdList.contains(material)) {
                                flag = false;
                                isExit = true;
                                break;
                            }
                        }
                        if (!isExit) {
                            flag = true;
                        }
                    } else {
                        flag = true;
                    }
                }

                // Example: org 11, kind "A", material 100, after the first pass has matched, with
                // a path setting of kind "C" whose bdorg string is "11,12," and whose material
                // string is "100,". That setting is selected and covers 100, so flag ends false
                // and the output value is "false".
                if (flag) {
                    outParameterList.add(new OutParameter(uniqueKey, "true"));
                } else {
                    outParameterList.add(new OutParameter(uniqueKey, "false"));
                }
            } else {
                //不走汇总路径
                outParameterList.add(new OutParameter(uniqueKey, "true"));
            }
        }

        // The working lists and maps are cleared before returning. Only outParameterList leaves
        // the method, holding exactly one entry per input in input order.
        transformDataInfoList.clear();
        transformDataInfoList = null;
        converterInfoList.clear();
        converterInfoList = null;
        materialGroupMultiValue.clear();
        materialGroupMultiValue = null;
        groupLevelValue.clear();
        groupLevelValue = null;
        return outParameterList;
    }

    /**
     * 根据reqkind及物料组织条件过滤并返回指定的申购路径维护实体
     *
     * @param bdOrg             物料组织
     * @param reqKind           物料申购类别
     * @param converterInfoList List<TransformDataInfo>
     * @return List<TransformDataInfo>
     */
    private static List<TransformDataInfo> getTransformDataInfo(Long bdOrg
            , String reqKind
            , List<TransformDataInfo> converterInfoList) {
        // Keeps the rows whose reqKind is the given kind or "C" and whose bdorg string lists
        // bdOrg. For example, bdOrg 12 with kind "A" keeps a "C" row with bdorg "11,12,". reqKind
        // is set only by the five-argument constructor, so the list must come from the bdorg
        // query, or getReqKind returns null.
        return converterInfoList
                .stream()
                .filter(info -> (info.getReqKind().equals(reqKind) || info.getReqKind().equals("C"))
                        && getStrList(info.getBdOrgStr()).contains(bdOrg))
                .collect(Collectors.toList());
    }

    /**
     * 将字符串转换为List<Long>
     *
     * @param originStr 逗号分割的字符串
     * @return 返回List<Long>
     */
    private static List<Long> getStrList(String originStr) {
        // split drops trailing empty strings, so "101,102," yields "101" and "102". Each part must
        // parse as a long, or Long.valueOf throws NumberFormatException.
        List<String> materialList = Arrays.asList(originStr.split(","));
        List<Long> transferList = materialList.stream()
                .map(row -> Long.valueOf(row))
                .collect(Collectors.toList());
        // Zeros are removed, so "0,101," gives [101] and "0," gives an empty list. Callers treat
        // an empty list as a setting with no entries.
        transferList.removeIf(id -> id.longValue() == 0L);
        return transferList;
    }

    /**
     * 返回物料组别与物料多值集合
     *
     * @param materialGroupList 物料组别id集合
     * @return MaterialGroupInfo
     */
    public static MaterialGroupInfo getMaterialGroupMultiValue(Set<Long> materialGroupList) {
        // The first map links a group id to its member material ids. The second links each
        // requested group id to every group below it. Both stay empty when the set is empty or
        // when none of its groups is found with a longnumber.
        MultiValuedMap<Long, Long> materialGroupMultiValue = new ArrayListValuedHashMap<>(16);
        MultiValuedMap<Long, Long> groupLevelValue = new ArrayListValuedHashMap<>(16);
        if (materialGroupList.size() > 0) {
            //查询物料组别的longnumber(查询子组别使用)
            QFilter tempFilter = new QFilter("id", "in", materialGroupList);
            // This first load reads only the requested groups to learn their longnumbers. Rows
            // whose id or longnumber comes back null are skipped.
            Map<Object, DynamicObject> materialGroup  = BusinessDataServiceHelper.
                    loadFromCache("bd_materialgroup", "id,longnumber", tempFilter.toArray());
            Map<Long, String> idLongNumberMap = new HashMap<>(16);
            Set<String> longNumberList = new HashSet<>(16);
            for (DynamicObject row : materialGroup.values()) {
                Long id = (Long) row.getPkValue();
                String longNumber = row.getString("longnumber");
                if (longNumber != null && id != null) {
                    idLongNumberMap.put(id, longNumber);
                    longNumberList.add(longNumber);
                }
            }

            QFilter materialGroupFilter = null;
            // Builds one "like longnumber%" condition per requested group, joined with or. The
            // second load then returns each requested group together with every group whose
            // longnumber starts with it.
            for (String longNumber : longNumberList) {
                if (materialGroupFilter == null) {
                    materialGroupFilter = new QFilter("longnumber", "like", longNumber.concat("%"));
                } else {
                    materialGroupFilter.or(new QFilter("longnumber", "like", longNumber.concat("%")));
                }
            }
            if (materialGroupFilter != null) {
                Map<Object, DynamicObject> allMaterialGroup  = BusinessDataServiceHelper.
                        loadFromCache("bd_materialgroup", "id,longnumber", materialGroupFilter.toArray());
                Collection<DynamicObject> allMaterialGroupValue = allMaterialGroup.values();
                //收集组别级别关系
                for (Map.Entry<Long, String> entry : idLongNumberMap.entrySet()) {
                    Long key = entry.getKey();
                    String val = entry.getValue();
                    for (DynamicObject obj : allMaterialGroupValue) {
                        String longNumber = obj.getString("longnumber");
                        Long id = (Long) obj.getPkValue();
                        // A loaded group is stored under a requested group when its longnumber
                        // starts with the requested one but is not equal to it. The group itself
                        // is excluded and descendants of all depths are included: requested "01"
                        // collects "01.02" and "01.02.03".
                        if (longNumber != null && id != null && !longNumber.equals(val) && longNumber.startsWith(val)) {
                            groupLevelValue.put(key, id);
                        }
                    }
                }

                //收集组别物料关系
                Set<Object> materialGroupIdSet = allMaterialGroupValue.stream()
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toSet());
                // The member lookup uses the ids of all loaded groups, requested and descendant
                // alike, so getMaterialList can read materials of any descendant.
                logger.info("ReqSumPathHelper materialgroup number is:{}", materialGroupIdSet.size());

                QFilter filter = new QFilter("group", "in", materialGroupIdSet);
                // Counting first decides how members are read. Above 500000 rows they are streamed
                // from a DataSet; otherwise they are loaded as full objects through loadFromCache.
                int materialCount = ORM.create().count("alog_reqsumpathhelper_08", "bd_materialgroupdetail", filter.toArray());
                logger.info("ReqSumPathHelper material number is:{}", materialCount);

                int materialMaxNum = 500000;
                if (materialCount > materialMaxNum) {
                    // In this query, group and material arrive as plain long columns. Rows with
                    // either value null are skipped.
                    try (DataSet rows = QueryServiceHelper.queryDataSet("alog_reqsumpathhelper_09", "bd_materialgroupdetail", "material,group", filter.toArray(), null)) {
                        for (Row row : rows) {
                            Long groupId = row.getLong("group");
                            Long materialId = row.getLong("material");
                            if (groupId != null && materialId != null) {
                                materialGroupMultiValue.put(groupId, materialId);
                            }
                        }
                    }
                } else {
                    // Here group and material are reference objects, so their ids are read from
                    // the referenced rows. Rows missing either reference are skipped.
                    Map<Object, DynamicObject> materialGroupDetail = BusinessDataServiceHelper.
                            loadFromCache("bd_materialgroupdetail", "material,group", filter.toArray());
                    Collection<DynamicObject> values = materialGroupDetail.values();

                    for (DynamicObject row : values) {
                        DynamicObject group = row.getDynamicObject("group");
                        DynamicObject material = row.getDynamicObject("material");
                        if (group != null && material != null) {
                            Long groupId = group.getLong("id");
                            Long materialId = material.getLong("id");
                            materialGroupMultiValue.put(groupId, materialId);
                        }
                    }
                }
            }
        }
        MaterialGroupInfo materialGroupInfo = new MaterialGroupInfo(materialGroupMultiValue, groupLevelValue);
        return materialGroupInfo;
    }

    /**
     * 根据物料组别获取对应物料
     *
     * @param materialGroupList         物料组别集合
     * @param materialGroupMultiValue   物料组别物料信息
     * @param groupLevelValue           组别子组别信息
     * @return List<Long>
     */
    public static List<Long> getMaterialList(List<Long> materialGroupList
            , MultiValuedMap<Long, Long> materialGroupMultiValue
            , MultiValuedMap<Long, Long> groupLevelValue) {
        // Example: the member map holds 7→[100] and 8→[200], and groupLevel holds 7→[8]; for
        // groups [7] the result is [100, 200]. No recursion is needed because groupLevel already
        // lists every depth. Materials are not de-duplicated. The result is empty when the group
        // list or the member map is empty.
        List<Long> materialList = new ArrayList<>(16);
        if (materialGroupList.size() > 0 && materialGroupMultiValue.size() > 0) {
            for (Long groupId : materialGroupList) {
                //根据物料组别直接拿到多值对象（物料组别下所有物料记录）
                Collection<Long> multiValue = materialGroupMultiValue.get(groupId);
                if (multiValue != null && multiValue.size() > 0) {
                    materialList.addAll(multiValue);
                }

                //获取组别的子级别组别
                Collection<Long> lowerGroupLevel = groupLevelValue.get(groupId);
                if (lowerGroupLevel != null && lowerGroupLevel.size() > 0) {
                    for (Long lowerGroupId : lowerGroupLevel) {
                        //根据物料组别直接拿到多值对象（子物料组别下所有物料记录）
                        Collection<Long> lowerGroupLevelValue = materialGroupMultiValue.get(lowerGroupId);
                        if (lowerGroupLevelValue != null && lowerGroupLevelValue.size() > 0) {
                            materialList.addAll(lowerGroupLevelValue);
                        }
                    }
                }
            }
        }
        return materialList;
    }

    /**
     * 针对dataset进行分组后聚合处理
     *
     * @param groupDataSet 原始数据集合
     * @return 聚合后数据集
     */
    private static GroupbyDataSet aggGroupbyDataSet(GroupbyDataSet groupDataSet) {
        // Appends every bdorg value of a group followed by a comma, so orgs 11 and 12 give
        // "11,12,". combineAggValue joins partial strings the same way, and the string is stored
        // back under the name bdorg.
        GroupbyDataSet aggDataSetBdOrg = groupDataSet.agg(new CustomAggFunction<StringBuilder>("bdorg", DataType.LongType) {
            @Override
            public StringBuilder newAggValue() {
                return new StringBuilder();
            }

            @Override
            public StringBuilder addValue(StringBuilder aggValue, Object value) {
                aggValue.append(value).append(',');
                return aggValue;
            }

            @Override
            public StringBuilder combineAggValue(StringBuilder aggValue, StringBuilder aggValue2) {
                aggValue.append(aggValue2);
                return aggValue;
            }

            @Override
            public Object getResult(StringBuilder aggValue) {
                return aggValue.toString();
            }
        }, "bdorg", "bdorg");
        return aggDataSetBdOrg;
    }

    /**
     * 针对dataset进行分组后聚合处理
     *
     * @param groupDataSet 原始数据集合
     * @return 聚合后数据集
     */
    private static GroupbyDataSet aggDataSet(GroupbyDataSet groupDataSet) {
        // Same joining as aggGroupbyDataSet, applied to material. The materialgroup aggregation is
        // chained on this result, so one call yields both strings per group.
        GroupbyDataSet aggDataSetMaterial = groupDataSet.agg(new CustomAggFunction<StringBuilder>("material", DataType.LongType) {
            @Override
            public StringBuilder newAggValue() {
                return new StringBuilder();
            }

            @Override
            public StringBuilder addValue(StringBuilder aggValue, Object value) {
                aggValue.append(value).append(',');
                return aggValue;
            }

            @Override
            public StringBuilder combineAggValue(StringBuilder aggValue, StringBuilder aggValue2) {
                aggValue.append(aggValue2);
                return aggValue;
            }

            @Override
            public Object getResult(StringBuilder aggValue) {
                return aggValue.toString();
            }
        }, "material", "material");
        // Chained on the material aggregation so that both joined columns come out of the same
        // grouping and the same rows.
        GroupbyDataSet dataSetMaterialGroup = aggDataSetMaterial.agg(new CustomAggFunction<StringBuilder>("materialgroup", DataType.LongType) {
            @Override
            public StringBuilder newAggValue() {
                return new StringBuilder();
            }

            @Override
            public StringBuilder addValue(StringBuilder aggValue, Object value) {
                aggValue.append(value).append(',');
                return aggValue;
            }

            @Override
            public StringBuilder combineAggValue(StringBuilder aggValue, StringBuilder aggValue2) {
                aggValue.append(aggValue2);
                return aggValue;
            }

            @Override
            public Object getResult(StringBuilder aggValue) {
                return aggValue.toString();
            }
        }, "materialgroup", "materialgroup");
        return dataSetMaterialGroup;
    }

    /**
     * 申购汇总路径维护实体
     */
    public static class TransformDataInfo {
        /**
         * One grouped settings row. The four-argument constructor fills org for rows from the org
         * query. The five-argument constructor fills reqKind and bdOrgStr for rows from the bdorg
         * query. The fields of the other shape stay null.
         */
        private Long id;
        private Long org;
        //物料id
        private String materialStr;
        //物料分组id
        private String materialGroupStr;
        //物料组织
        private String bdOrgStr;
        //物料组织
        private Long bdOrg;
        //物料申购类别
        private String reqKind;

        public TransformDataInfo(Long id, Long org, String materialStr, String materialGroupStr) {
            this.id = id;
            this.org = org;
            this.materialStr = materialStr;
            this.materialGroupStr = materialGroupStr;
        }

        public TransformDataInfo(Long id, String reqKind, String materialStr, String materialGroupStr, String bdOrgStr) {
            this.id = id;
            this.reqKind = reqKind;
            this.materialStr = materialStr;
            this.materialGroupStr = materialGroupStr;
            this.bdOrgStr = bdOrgStr;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getOrg() {
            return org;
        }

        public void setOrg(Long org) {
            this.org = org;
        }

        public String getMaterialStr() {
            return materialStr;
        }

        public void setMaterialStr(String materialStr) {
            this.materialStr = materialStr;
        }

        public String getMaterialGroupStr() {
            return materialGroupStr;
        }

        public void setMaterialGroupStr(String materialGroupStr) {
            this.materialGroupStr = materialGroupStr;
        }

        public String getBdOrgStr() {
            return bdOrgStr;
        }

        public void setBdOrgStr(String bdOrgStr) {
            this.bdOrgStr = bdOrgStr;
        }

        public Long getBdOrg() {
            return bdOrg;
        }

        public void setBdOrg(Long bdOrg) {
            this.bdOrg = bdOrg;
        }

        public String getReqKind() {
            return reqKind;
        }

        public void setReqKind(String reqKind) {
            this.reqKind = reqKind;
        }

        @Override
        public String toString() {
            return "TransformDataInfo{" +
                    "id=" + id +
                    ", org=" + org +
                    ", materialStr='" + materialStr + '\'' +
                    ", materialGroupStr='" + materialGroupStr + '\'' +
                    ", bdOrgStr='" + bdOrgStr + '\'' +
                    '}';
        }
    }

    /**
     * 入参对象
     */
    public static class InParameter {
        /**
         * org, kind and material are the lookup values. kind is also added to the reqkind filter
         * of both queries.
         */
        public Long org;
        public String kind;
        public Long material;
        /**
         * Copied unchanged into the OutParameter built for this input, so callers can pair each
         * result with its input.
         */
        public String uniqueKey;

        public InParameter() {

        }

        public InParameter(Long org, String kind, Long material, String uniqueKey) {
            this.org = org;
            this.kind = kind;
            this.material = material;
            this.uniqueKey = uniqueKey;
        }

        public Long getOrg() {
            return org;
        }

        public void setOrg(Long org) {
            this.org = org;
        }

        public String getKind() {
            return kind;
        }

        public void setKind(String kind) {
            this.kind = kind;
        }

        public Long getMaterial() {
            return material;
        }

        public void setMaterial(Long material) {
            this.material = material;
        }

        public String getUniqueKey() {
            return uniqueKey;
        }

        public void setUniqueKey(String uniqueKey) {
            this.uniqueKey = uniqueKey;
        }

        @Override
        public String toString() {
            return "InParameter{" +
                    "org='" + org + '\'' +
                    ", kind='" + kind + '\'' +
                    ", material='" + material + '\'' +
                    ", uniqueKey='" + uniqueKey + '\'' +
                    '}';
        }
    }

    /**
     * 输出对象
     */
    public static class OutParameter {
        /**
         * uniqueKey repeats the one from the InParameter. queryReqGatherPath sets value to the
         * string "true" or "false", not to a boolean.
         */
        public String uniqueKey;
        //是否需要生成申购单
        public String value;

        public OutParameter() {
        }

        public OutParameter(String uniqueKey, String value) {
            this.uniqueKey = uniqueKey;
            this.value = value;
        }

        public String getUniqueKey() {
            return uniqueKey;
        }

        public void setUniqueKey(String uniqueKey) {
            this.uniqueKey = uniqueKey;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "OutParameter{" +
                    "uniqueKey='" + uniqueKey + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }

    //物料组别与物料多值集合,物料组别级别关系
    public static class MaterialGroupInfo {
        //物料组别与物料多值集合
        private MultiValuedMap<Long, Long> value;
        //物料组别级别关系
        private MultiValuedMap<Long, Long> groupLevel;

        /**
         * Carries the two multimaps built by getMaterialGroupMultiValue. queryReqGatherPath clears
         * the same instances through these getters once all inputs are decided.
         */
        public MaterialGroupInfo(MultiValuedMap<Long, Long> value, MultiValuedMap<Long, Long> groupLevel) {
            this.value = value;
            this.groupLevel = groupLevel;
        }

        public MultiValuedMap<Long, Long> getValue() {
            return value;
        }

        public MultiValuedMap<Long, Long> getGroupLevel() {
            return groupLevel;
        }
    }
}
