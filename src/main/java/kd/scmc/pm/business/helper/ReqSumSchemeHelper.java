/*
 * Static lookups for requirement summarization: whether a requirement bill can be converted into
 * another requirement bill, which summary scheme is the default, which enabled path settings an
 * organization has, which entries belong to given requirement bills, and which organizations a
 * path collects from. Each query-based method opens a DataSet in try-with-resources, so it is
 * closed once its rows are copied into a plain collection. The methods share no state and need no
 * call order, though getReqSumPathList yields the path ids that getReqSumOrgSet takes as its
 * second argument.
 */
package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class ReqSumSchemeHelper {
    public static boolean judgeReqToReqBotpRule() {
        // Rules are loaded from the requirement bill to itself; the result is true as soon as one
        // rule is both enabled and visible, and false when there are no rules or none qualifies.
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules("pm_requirapplybill", "pm_requirapplybill");
        if (rules == null || rules.isEmpty()) {
            return false;
        } else {
            for (ConvertRuleElement rule : rules) {
                if (rule.isEnabled() && rule.isVisibled()) {
                    return true;
                }
            }

            return false;
        }
    }

    public static String[] convertStrToArray(String str) {
        String[] strArray = null;
        // Null or empty input gives null rather than an empty array; otherwise split keeps inner
        // empty parts but drops trailing ones, so "a,,b," gives ["a", "", "b"].
        if (str != null && !"".equals(str)) {
            strArray = str.split(",");
        }

        return strArray;
    }

    public static Long getDefaultReqSumScheme() {
        Long defaultID = getDefaultRequireSumScheme();
        // Callers get 0L instead of null when no enabled scheme exists, so the result can be used
        // without a null check.
        if (defaultID == null) {
            defaultID = 0L;
        }

        return defaultID;
    }

    public static Long getDefaultRequireSumScheme() {
        Long defaultID = null;
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("pm_reqsumscheme", "id,isdefault,enable", new QFilter[]{enableFilter});
        if (schemes != null && !schemes.isEmpty()) {
            int i = 0;

            // the scheme marked as default wins; otherwise the first enabled one is used
            for (DynamicObject scheme : schemes.values()) {
                boolean isDefault = scheme.getBoolean("isdefault");
                if (isDefault) {
                    defaultID = (Long)scheme.getPkValue();
                    break;
                }

                // The counter only marks the first scheme seen, so its id is kept as the fallback
                // until a default scheme replaces it.
                if (i == 0) {
                    defaultID = (Long)scheme.getPkValue();
                }

                ++i;
            }
        }

        return defaultID;
    }

    public static List<Long> getReqSumPathList(Long org) {
        QFilter qFilter = new QFilter("org", "=", org);
        qFilter.and("enable", "=", "1");
        List<Long> bizListColl = new ArrayList<>(16);
        // Returns the ids of every enabled path setting of the organization, or an empty list if
        // there are none.
        try (DataSet bizList = QueryServiceHelper.queryDataSet("ReqSumSchemeHelper", "pm_reqpathsettings", "id", qFilter.toArray(), null)) {
            for (Row row : bizList) {
                bizListColl.add(row.getLong("id"));
            }
        }

        return bizListColl;
    }

    public static List<Long> getPurReqEntryIdList(Set<Long> reqIdList) {
        QFilter filter = new QFilter("id", "in", reqIdList);
        List<Long> bizListColl = new ArrayList<>(16);
        try (DataSet bizList = QueryServiceHelper.queryDataSet("ReqSumSchemeHelper", "pm_requirapplybill", "id,billentry.id", filter.toArray(), null)) {
            for (Row row : bizList) {
                // The query yields one row per bill entry, so a bill with three entries adds three
                // entry ids.
                bizListColl.add(row.getLong("billentry.id"));
            }
        }

        return bizListColl;
    }

    public static Map<Long, Long> getPurReqEntryIdMap(Set<Long> reqIdList) {
        QFilter filter = new QFilter("id", "in", reqIdList);
        Map<Long, Long> sourceIdMap = new HashMap<>(16);
        try (DataSet bizList = QueryServiceHelper.queryDataSet("ReqSumSchemeHelper", "pm_requirapplybill", "id,billentry.id", filter.toArray(), null)) {
            for (Row row : bizList) {
                // Keys are entry ids and values their owning bill id, so several entries of one
                // bill map to the same value.
                sourceIdMap.put(row.getLong("billentry.id"), row.getLong("id"));
            }
        }

        return sourceIdMap;
    }

    public static Set<Long> getReqSumOrgSet(Long org, Long reqPath) {
        QFilter qFilter = new QFilter("org", "=", org);
        qFilter.and("id", "=", reqPath);
        return getReqSumOrgSet(qFilter, org);
    }

    private static Set<Long> getReqSumOrgSet(QFilter qFilter, Long org) {
        String entryField = "entryentity".concat(".").concat("bdorg");
        Set<Long> bizListColl = new HashSet<>(16);
        try (DataSet bizList = QueryServiceHelper.queryDataSet("ReqSumSchemeHelper", "pm_reqpathsettings", entryField, qFilter.toArray(), null)) {
            for (Row row : bizList) {
                // Each row is one entry of the selected path, giving one organization it collects
                // from.
                bizListColl.add(row.getLong(entryField));
            }
        }

        // The querying organization is always included; the HashSet keeps it once even if the path
        // also lists it.
        bizListColl.add(org);
        return bizListColl;
    }
}
