/*
 * Supplier split: replaces only the fixed allotment, giving the quantity to suppliers one by one
 * in rank order. Each supplier takes what its source list allows, and the balance moves on to the
 * next. Validity-entry filtering, unit conversion and result building are inherited unchanged.
 */
package kd.scmc.pm.business.service.quotamodel.quotacalculateserviceimpl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.pm.business.helper.QuotaCalculImpHelper;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;

/**
 * 供应商拆分：数量按供应顺序依次分给各供应商，每个供应商取其供应清单允许的数量，直至分完
 */
public class SupplierSplitQuotaCalculateImpl extends FixedQuotaCalculateImpl {

    /**
     * Returns shares in rank order. Suppliers after the point where the quantity runs out are left
     * out entirely.
     */
    @Override
    protected Map<DynamicObject, QuotaCalculateDTO> allot(DynamicObjectCollection subEntries, Long orgId, Long materialId,
            Long materialmasterid, BigDecimal baseQty, DynamicObject baseUnit, Date bizTime) {
        Map<DynamicObject, QuotaCalculateDTO> result = new LinkedHashMap<>(subEntries.size());
        for (DynamicObject subEntry : sortByRank(subEntries)) {
            // Stops as soon as nothing is left, so a zero or negative starting quantity returns an
            // empty map.
            if (baseQty.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            Long supplierId = (Long) subEntry.getDynamicObject("supplier").getPkValue();
            // A null bizTime marks the requisition path; otherwise the microservice variant
            // receives the calculation date.
            QuotaCalculateDTO sourceDTO = bizTime == null
                    ? QuotaCalculImpHelper.calculateQuotaQty(supplierId, orgId, materialId, baseQty, baseUnit, materialmasterid)
                    : QuotaCalculImpHelper.calculateMSQuotaQty(supplierId, orgId, materialId, baseQty, baseUnit, bizTime, materialmasterid);
            result.put(subEntry, sourceDTO);
            // The next supplier sees only the remainder after this one's share.
            baseQty = baseQty.subtract(sourceDTO.getQuotaBaseQty());
        }
        return result;
    }
}
