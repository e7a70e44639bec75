/*
 * Maps a quota scheme type code to a new instance of the matching quota calculation service; each
 * call creates a fresh object.
 */
package kd.scmc.pm.business.service.quotamodel;

import kd.scmc.pm.business.service.quotamodel.quotacalculateservice.QuotaCalculateService;
import kd.scmc.pm.business.service.quotamodel.quotacalculateserviceimpl.DynamicQuotaCalculateImpl;
import kd.scmc.pm.business.service.quotamodel.quotacalculateserviceimpl.FixedQuotaCalculateImpl;
import kd.scmc.pm.business.service.quotamodel.quotacalculateserviceimpl.SupplierSplitQuotaCalculateImpl;

/**
 * 配额策略：按配额方案类型取得配额计算实现
 */
public class QuotaStrategyImpl {

    /**
     * @param quotaType 配额方案类型 A:固定拆单 B:供应商拆分 C:动态配额
     * @return 该类型的配额计算实现，未知类型为null
     */
    public static QuotaCalculateService invokeQuotaServiceImpl(String quotaType) {
        // The comparison is exact and case-sensitive, so "a", null or any other code falls through
        // to null, and the caller must check for it.
        if ("A".equals(quotaType)) {
            return new FixedQuotaCalculateImpl();
        }
        if ("B".equals(quotaType)) {
            return new SupplierSplitQuotaCalculateImpl();
        }
        if ("C".equals(quotaType)) {
            return new DynamicQuotaCalculateImpl();
        }
        return null;
    }
}
