/*
 * Looks up quota-assignment records by purchase org and material, builds the org_material keys
 * that index them, and reads the quota pattern parameter. queryQuotaAssignFromDB and both
 * getUniqueKey overloads share one key format, so a caller can match a row's org and material
 * against the returned map.
 */
package kd.scmc.pm.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 配额分配辅助类
 */
public class QuotaHelper {

    /**
     * 按采购组织和物料批量查询配额分配
     */
    public static Map<String, Long> queryQuotaAssignFromDB(HashSet<Long> purOrgIds, HashSet<Long> materialIds) {
        //采购组织与物料的key，value配额分配id
        Map<String, Long> uniqueKeyAndPkMap = new HashMap<>();
        // Both filters must match, so only assignments whose org is in purOrgIds and whose
        // material is in materialIds are read. When several rows share an org and material, the
        // last row read keeps its id in the map.
        QFilter filter = new QFilter("org", "in", purOrgIds);
        filter.and(new QFilter("material","in", materialIds));
        DynamicObjectCollection quotaAssigns = QueryServiceHelper.query("pm_quotaassign",
                "material,org,id",
                new QFilter[]{filter}, "org");
        for (DynamicObject quotaAssign : quotaAssigns) {
            Long material = quotaAssign.getLong("material");
            Long org = quotaAssign.getLong("org");
            Long id = quotaAssign.getLong("id");
            uniqueKeyAndPkMap.put(getUniqueKey(org,material), id);
        }
        return uniqueKeyAndPkMap;
    }

    /**
     * 配额分配唯一性校验对象生成（验证采购组织，物料） key: org_material
     *
     * @param purOrgId   采购组织
     * @param materialId 物料
     * @return String 配额分配唯一性校验对象
     */
    public static String getUniqueKey(Long purOrgId, Long materialId) {
        // 采购组织，物料分开场景下可能为空
        purOrgId = ((purOrgId == null) ? 0L : purOrgId);
        // Null ids become 0, so a missing org with material 5 gives the key 0_5.
        materialId = ((materialId == null) ? 0L : materialId);
        return purOrgId + "_" + materialId;
    }
    /**
     * 配额分配唯一性校验对象生成（验证采购组织，物料） key: org_material
     * @param purOrg    采购组织
     * @param material  物料
     * @return  String 配额分配唯一性校验对象
     */
    public static String getUniqueKey(DynamicObject purOrg, DynamicObject material) {
        // 采购组织，物料分开场景下可能为空
        Long purOrgId = (purOrg == null) ? 0L : (Long)purOrg.getPkValue();
        // A null object maps to id 0, matching the Long overload, which builds the final key.
        Long materialId = (material == null) ? 0L : (Long)material.getPkValue();
        return getUniqueKey(purOrgId,materialId);
    }

    /**
     * 查询配额参数数据
     *
     * @return 配额参数字段fquotapattern，无数据时为空串
     */
    public static String queryQuotaParam() throws Exception {
        String quotaPattern;
        try {
            DBRoute scmRoute = new DBRoute("scm");
            SqlBuilder quotaParamSql = new SqlBuilder();
            quotaParamSql.append("select fquotapattern from t_pm_quotapattern ");
            DataSet paramRows = DB.queryDataSet("quotaparam", scmRoute, quotaParamSql);
            quotaPattern = "";
            // Only the last row's fquotapattern survives the loop. With no rows, the empty string
            // set just above is returned.
            for (Row row : paramRows) {
                quotaPattern = row.getString("fquotapattern");
            }
            paramRows.close();
        } catch (Exception e) {
            // Any failure, including one from the query itself, is rethrown wrapped in a plain
            // Exception.
            throw new Exception(e);
        }
        return quotaPattern;

    }
}
