/*
 * Splits a remaining quantity across the suppliers of a quota schema, either for a
 * purchase-requisition row or for a microservice row. Both entry points keep only the schema's
 * validity entries whose dates cover the business date. They then pass each entry's supplier rows
 * to allot, which returns per-supplier base quantities and source-list limits in allotment order.
 * The requisition path converts each share into the row's unit and auxiliary unit and decrements
 * three running balances; the microservice path stays in base units. Subclasses replace only
 * allot, so date filtering and result building are shared. Each allot call receives whatever
 * earlier validity entries left.
 */
package kd.scmc.pm.business.service.quotamodel.quotacalculateserviceimpl;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.QuotaCalHelper;
import kd.scmc.pm.business.helper.QuotaCalculImpHelper;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateResultDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInDetailDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsOutParamterDTO;
import kd.scmc.pm.business.service.quotamodel.quotacalculateservice.QuotaCalculateService;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.FrozenStatusEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 固定配额（固定拆单）：按供应顺序分组，组内按配额比例分配，受供应清单限量约束（规则见QuotaCalHelper.calQuotaQty）
 */
public class FixedQuotaCalculateImpl extends QuotaCalculateService {

    /**
     * Shared zero used for comparisons and for the default bill limits.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * Requisition path: reads the entry's open quantity, allots it per valid schema entry and
     * returns one result per supplier share, in row units.
     */
    @Override
    public List<QuotaCalculateResultDTO> quotaCalculateServiceImpl(QuotaCalculateDTO quotaCalculateRawdata) throws KDBizException {
        DynamicObject purApplyEntry = quotaCalculateRawdata.getPurApplyEntry();
        DynamicObject quotaAssign = quotaCalculateRawdata.getQuotaAssign();
        DynamicObject quotaSchema = quotaAssign.getDynamicObject("quota");
        Map<Object, DynamicObject> units = quotaCalculateRawdata.getUnits();
        Date bizTime = quotaCalculateRawdata.getBizTime();
        Long billId = purApplyEntry.getLong("id");
        Long entryId = purApplyEntry.getLong("billentry.id");
        Long orgId = purApplyEntry.getLong("org");
        Long materialId = purApplyEntry.getLong("billentry.material");
        DynamicObject material = quotaAssign.getDynamicObject("material");
        Long materialmasterid = (Long) material.getDynamicObject("masterid").getPkValue();
        // Units come from the preloaded units map keyed by unit id, so ids missing from that map
        // give null here.
        DynamicObject resultUnit = units.get(purApplyEntry.getLong("billentry.unit"));
        DynamicObject baseUnit = units.get(purApplyEntry.getLong("billentry.baseunit"));
        Long auxUnitId = purApplyEntry.getLong("billentry.auxunit");
        // An id of null or 0 means the row has no auxiliary unit, and then auxUnit stays null.
        DynamicObject auxUnit = auxUnitId != null && auxUnitId != 0L ? units.get(auxUnitId) : null;
        // Open quantity in the row's unit: ordered qty minus the quantity already joined
        // downstream.
        BigDecimal remainQty = purApplyEntry.getBigDecimal("billentry.qty").subtract(purApplyEntry.getBigDecimal("billentry.joinqty"));
        BigDecimal baseQty = purApplyEntry.getBigDecimal("billentry.baseqty");
        BigDecimal baseRemainQty = baseQty.subtract(purApplyEntry.getBigDecimal("billentry.joinbaseqty"));
        // Prorates the auxiliary quantity by the open share of the base quantity. For example,
        // auxqty 10, baseqty 120 and joinbaseqty 60 give 10*60/120 = 5, rounded to the aux unit's
        // precision. baseqty is the divisor, so it must be nonzero.
        BigDecimal remainAuxQty = purApplyEntry.getBigDecimal("billentry.auxqty").multiply(baseRemainQty).divide(baseQty,
                BillQtyAndUnitHelper.getPrecision(auxUnit), BillQtyAndUnitHelper.getPrecisionType(auxUnit));

        List<QuotaCalculateResultDTO> calculateResult = new ArrayList<>(16);
        // The running baseRemainQty is passed in, so a second overlapping validity entry only
        // splits what the first one left.
        for (DynamicObject entry : getValidEntries(quotaSchema, bizTime)) {
            Map<DynamicObject, QuotaCalculateDTO> allot = allot(entry.getDynamicObjectCollection("subentryentity"), orgId,
                    materialId, materialmasterid, baseRemainQty, baseUnit, null);
            for (Map.Entry<DynamicObject, QuotaCalculateDTO> one : allot.entrySet()) {
                DynamicObject subEntry = one.getKey();
                QuotaCalculateDTO sourceDTO = one.getValue();
                BigDecimal quotaBaseQty = sourceDTO.getQuotaBaseQty();
                // Converts the base share and both limits from the base unit into the row's unit
                // for the result.
                BigDecimal supplierquotaQty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, baseUnit, quotaBaseQty, resultUnit);
                BigDecimal maxbillqty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, baseUnit, sourceDTO.getMaxbillqty(), resultUnit);
                BigDecimal minbillqty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, baseUnit, sourceDTO.getMinbillqty(), resultUnit);
                // 辅助数量有剩余时，按各供应商数量换算其辅助数量
                BigDecimal surplusAuxQty = remainAuxQty.compareTo(ZERO) > 0
                        ? QuotaCalculImpHelper.changeAuxQty(material, auxUnit, resultUnit, supplierquotaQty) : ZERO;
                // remainQty is passed before this supplier's share is subtracted, so each result
                // carries the open quantity as it stood before that share.
                calculateResult.add(QuotaCalculateResultDTO.acceptGenerateResult(material, subEntry.getDynamicObject("supplier"),
                        supplierquotaQty, resultUnit, surplusAuxQty, auxUnit, quotaSchema, subEntry.getBigDecimal("quotarate"),
                        subEntry.getInt("supplyrank"), remainQty, billId, entryId, quotaBaseQty, maxbillqty, minbillqty,
                        sourceDTO.getPackagebatchqty(), baseUnit));
                // All three balances drop together, and each supplier's share reduces what the
                // next allot call sees.
                remainQty = remainQty.subtract(supplierquotaQty);
                baseRemainQty = baseRemainQty.subtract(quotaBaseQty);
                remainAuxQty = remainAuxQty.subtract(surplusAuxQty);
            }
        }
        return calculateResult;
    }

    /**
     * Microservice path: the same allotment, but the inputs come from the request row and the
     * output stays in base units.
     */
    @Override
    public List<QuotamsOutParamterDTO> quotaCalculateMServiceImpl(QuotaCalculateDTO quotaMSCalculate) throws KDBizException {
        DynamicObject quotaAssign = quotaMSCalculate.getQuotaAssign();
        DynamicObject quotaSchema = quotaAssign.getDynamicObject("quota");
        Long materialmasterid = (Long) quotaAssign.getDynamicObject("material").getDynamicObject("masterid").getPkValue();
        QuotamsInDetailDTO quotaMSTemplate = quotaMSCalculate.getQuotaMSTemplate();
        Long materialId = quotaMSTemplate.getMaterialId();
        BigDecimal baseRemainQty = quotaMSTemplate.getSurplusBaseQty();
        // Turns the LocalDate into midnight in the JVM's default zone. Validity checks and the
        // source-list date filter therefore compare against the start of that day.
        Date bizDate = Date.from(LocalDateTime.of(quotaMSCalculate.getQuotaTime(), LocalTime.MIN)
                .atZone(ZoneId.systemDefault()).toInstant());
        Long orgId = quotaMSCalculate.getOrgId();
        DynamicObject baseUnit = quotaMSCalculate.getBaseUnit();

        List<QuotamsOutParamterDTO> calculateResult = new ArrayList<>(16);
        // bizDate is passed to allot as well. The non-null date tells the allotment this is the
        // microservice case and sets the source-list date.
        for (DynamicObject entry : getValidEntries(quotaSchema, bizDate)) {
            Map<DynamicObject, QuotaCalculateDTO> allot = allot(entry.getDynamicObjectCollection("subentryentity"), orgId,
                    materialId, materialmasterid, baseRemainQty, baseUnit, bizDate);
            for (Map.Entry<DynamicObject, QuotaCalculateDTO> one : allot.entrySet()) {
                QuotaCalculateDTO sourceDTO = one.getValue();
                // baseRemainQty is recorded before subtraction, which matches the field's meaning
                // of the quantity left before this share. quotaPattern takes the schema's
                // quotatype.
                calculateResult.add(QuotamsOutParamterDTO.acceptResult((Long) one.getKey().getDynamicObject("supplier").getPkValue(),
                        orgId, materialId, quotaMSTemplate.getSrcBillId(), quotaMSTemplate.getSrcBillEntryId(),
                        sourceDTO.getQuotaBaseQty(), (Long) baseUnit.getPkValue(), baseRemainQty, (Long) quotaSchema.getPkValue(),
                        quotaSchema.getString("quotatype"), one.getKey().getBigDecimal("quotarate"), sourceDTO.getMaxbillqty(),
                        sourceDTO.getMinbillqty(), sourceDTO.getPackagebatchqty()));
                // Carries the remainder forward to the next supplier and to the next valid entry.
                baseRemainQty = baseRemainQty.subtract(sourceDTO.getQuotaBaseQty());
            }
        }
        return calculateResult;
    }

    /** 配额方案中业务日期有效的分录 */
    private static List<DynamicObject> getValidEntries(DynamicObject quotaSchema, Date bizTime) {
        List<DynamicObject> valid = new ArrayList<>(4);
        for (DynamicObject entry : quotaSchema.getDynamicObjectCollection("entryentity")) {
            // Both bounds are inclusive. An entry with effectdate equal to bizTime is kept, and so
            // is one with expirydate equal to bizTime.
            if (!bizTime.before(entry.getDate("effectdate")) && !bizTime.after(entry.getDate("expirydate"))) {
                valid.add(entry);
            }
        }
        return valid;
    }

    /** 配额方案供应商分录按供应顺序排列 */
    protected static List<DynamicObject> sortByRank(DynamicObjectCollection subEntries) {
        // Sorts a copy, so the schema's collection keeps its order. List.sort is stable, so rows
        // with equal supplyrank stay in collection order.
        List<DynamicObject> sorted = new ArrayList<>(subEntries);
        sorted.sort(Comparator.comparingInt(subEntry -> subEntry.getInt("supplyrank")));
        return sorted;
    }

    /**
     * 分配基本数量到各供应商
     * @param bizTime 微服务的计算日期，采购申请单计算时为null
     * @return key:供应商分录 value:分配的基本数量及换算为基本单位的供应清单限量，按分配顺序
     */
    protected Map<DynamicObject, QuotaCalculateDTO> allot(DynamicObjectCollection subEntries, Long orgId, Long materialId,
            Long materialmasterid, BigDecimal baseQty, DynamicObject baseUnit, Date bizTime) {
        // Packs the inputs under the keys QuotaCalHelper.calQuotaQty reads. biztime is null on the
        // requisition path.
        Map<String, Object> srcInfo = new HashMap<>(8);
        srcInfo.put("baseqty", baseQty);
        srcInfo.put("baseunit", baseUnit);
        srcInfo.put("orgid", orgId);
        srcInfo.put("material", materialId);
        srcInfo.put("materialmasterid", materialmasterid);
        srcInfo.put("biztime", bizTime);
        // Only suppliers with a matching source list get an entry. The key joins the ids as
        // org_supplier_material, for example "100_7_3".
        Map<String, DynamicObject> sourceListMap = new HashMap<>(subEntries.size());
        for (DynamicObject subEntry : subEntries) {
            Long supplierId = (Long) subEntry.getDynamicObject("supplier").getPkValue();
            // Runs one database query per supplier row before any quantity is computed.
            DynamicObject sourceList = querySourceList(orgId, supplierId, materialId, bizTime);
            if (sourceList != null) {
                sourceListMap.put(orgId + "_" + supplierId + "_" + materialId, sourceList);
            }
        }
        // Gets supplier id to base quantity under pattern "A". The result may be null or omit
        // suppliers; both cases are handled below.
        Map<Long, BigDecimal> supplierQty = QuotaCalHelper.calQuotaQty(srcInfo, subEntries, null, "A", sourceListMap);
        Map<DynamicObject, QuotaCalculateDTO> result = new LinkedHashMap<>(subEntries.size());
        // Walks suppliers in rank order, so the LinkedHashMap returns shares in that order.
        for (DynamicObject subEntry : sortByRank(subEntries)) {
            Long supplierId = (Long) subEntry.getDynamicObject("supplier").getPkValue();
            if (supplierQty == null || !supplierQty.containsKey(supplierId)) {
                continue;
            }
            // remove rather than get means that if a supplier appears in two rows, only the first
            // by rank receives the quantity and the later row is skipped.
            BigDecimal quotaBaseQty = supplierQty.remove(supplierId);
            DynamicObject sourceList = sourceListMap.get(orgId + "_" + supplierId + "_" + materialId);
            // A supplier without a source list gets zero for all three limits.
            BigDecimal maxbillqty = ZERO;
            BigDecimal minbillqty = ZERO;
            BigDecimal packagebatchqty = ZERO;
            if (sourceList != null) {
                // Converts the limits from the source list's purchase unit to the base unit. A
                // maximum of 3 boxes at 12 pcs per box becomes 36 pcs.
                Long purchaseunit = sourceList.getLong("entryentity.purchaseunit");
                maxbillqty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, purchaseunit,
                        sourceList.getBigDecimal("entryentity.maxbillqty"), baseUnit);
                minbillqty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, purchaseunit,
                        sourceList.getBigDecimal("entryentity.minbillqty"), baseUnit);
                packagebatchqty = sourceList.getBigDecimal("entryentity.packagebatchqty");
            }
            result.put(subEntry, QuotaCalculateDTO.acceptSourceList(quotaBaseQty, maxbillqty, minbillqty, packagebatchqty));
        }
        return result;
    }

    /** 组织、供应商、物料的已审核、可用、未冻结且在业务日期（为空时当天）有效的供应清单 */
    private static DynamicObject querySourceList(Long orgId, Long supplierId, Long materialId, Date bizTime) {
        // A null date, which is the requisition path, filters on today instead.
        Date date = bizTime == null ? TimeServiceHelper.today() : bizTime;
        // Every condition must match: the org, the validity window covering the date, the
        // supplier, the material, an enabled and audited header, and an unfrozen entry.
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and(new QFilter("entryentity.effectdate", "<=", date));
        qFilter.and(new QFilter("entryentity.expirydate", ">=", date));
        qFilter.and(new QFilter("supplier", "=", supplierId));
        qFilter.and(new QFilter("entryentity.material", "=", materialId));
        qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        qFilter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        qFilter.and(new QFilter("entryentity.frozenstatus", "=", FrozenStatusEnum.UNFROZEN.getValue()));
        // Returns a single row with the entry-level limit fields, or null, which the caller treats
        // as no source list.
        return QueryServiceHelper.queryOne("pm_sourcelist", "id,entryentity.effectdate,entryentity.expirydate,"
                + "entryentity.maxbillqty,entryentity.minbillqty,entryentity.packagebatchqty,entryentity.purchaseunit", qFilter.toArray());
    }
}
