/*
 * Splits a quantity across suppliers by dynamic quota. For each quota entry valid on the business
 * date, each supplier gets a surplus rate: its target rate minus its share of past purchases.
 * Suppliers are sorted by sortDynamicQuota and quantities are handed out in that order until the
 * remaining base quantity reaches zero. quotaCalculateServiceImpl works from a purchase
 * application entry, takes history from an extension plugin or a helper, merges in the current
 * batch and reports application and auxiliary unit quantities. quotaCalculateMServiceImpl works
 * from an MS template in base units only. The remaining quantity carries over from one valid entry
 * to the next.
 */
package kd.scmc.pm.business.service.quotamodel.quotacalculateserviceimpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.QuotaCalculImpHelper;
import kd.scmc.pm.business.service.quotamodel.QuotaExtPlugin;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateResultDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInDetailDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsOutParamterDTO;
import kd.scmc.pm.business.service.quotamodel.quotacalculateservice.QuotaCalculateService;

/**
 * 动态配额
 *
 */
public class DynamicQuotaCalculateImpl extends QuotaCalculateService {
    private final static Log log = LogFactory.getLog(DynamicQuotaCalculateImpl.class);
    private final static BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Field key used only to read the application bill number for the start and end log lines.
     */
    private final static String BILLNO = "billno";


    /**
     * Returns one result per supplier assignment, in the order assigned. The list is empty when no
     * entry is valid at bizTime, a valid entry has no suppliers, or nothing remains to assign.
     * Entry fields and units are read once up front, then history totals are built, then each
     * valid quota entry is ranked and filled.
     */
    @Override
    public List<QuotaCalculateResultDTO> quotaCalculateServiceImpl(QuotaCalculateDTO quotaCalculateRawdata) throws KDBizException{
        log.info("采购申请单:" + quotaCalculateRawdata.getPurApplyEntry().getString(BILLNO) + "," +
                "开始按照动态配额进行计算.");
        // 1.信息初始化
        // 1.1.采购信息
        DynamicObject purApplyEntry = quotaCalculateRawdata.getPurApplyEntry();
        // 1.2.配额项辅助信息
        DynamicObject quotaAssign = quotaCalculateRawdata.getQuotaAssign();
        // 1.3.配额项信息
        DynamicObject quotaSchema = quotaAssign.getDynamicObject("quota");
        // 1.4.单位
        Map<Object,DynamicObject> units = quotaCalculateRawdata.getUnits();
        // 1.5.时间
        Date bizTime = quotaCalculateRawdata.getBizTime();
        //1.6.采购申请单id
        Long billId = purApplyEntry.getLong("id");
        //1.7.分录Id
        Long entryId = purApplyEntry.getLong("billentry.id");
        //1.8.采购组织ID
        Long orgid = purApplyEntry.getLong("org");
        // 1.9物料ID
        Long materialId = purApplyEntry.getLong("billentry.material");
        // 1.10.物料
        DynamicObject material = quotaAssign.getDynamicObject("material");
        // The material's masterid must be a loaded object with a Long primary key, since the cast
        // to Long and the unit conversions below depend on it.
        DynamicObject masterid = material.getDynamicObject("masterid");
        Long materialmasterid = (Long)masterid.getPkValue();


        // 1.11.申请单位ID
        Long unitId = purApplyEntry.getLong("billentry.unit");
        // 1.12.基本单位ID
        Long baseUnitId = purApplyEntry.getLong("billentry.baseunit");
        //1.13辅助单位
        Long auxUnitId = purApplyEntry.getLong("billentry.auxunit");

        //1.13.申请单位
        DynamicObject resultUnit = units.get(unitId);
        // 1.14.基本单位
        DynamicObject baseUnit = units.get(baseUnitId);
        //1.15辅助单位
        DynamicObject auxUnit = null;
        // A null or zero auxiliary unit id means the entry has no auxiliary unit, so auxUnit stays
        // null and is passed on as null. Below, the remaining aux quantity is auxQty scaled by
        // baseRemainQty/baseQty. For example, auxQty 10, baseQty 200 and baseRemainQty 50 give 2.5
        // before rounding to the aux unit precision. A zero baseQty makes divide throw
        // ArithmeticException.
        if(auxUnitId != null && auxUnitId != 0L) {
            auxUnit = units.get(auxUnitId);
        }
        // 1.16.申请单数量
        BigDecimal qty = purApplyEntry.getBigDecimal("billentry.qty");
        // 1.17.申请单已关联数量
        BigDecimal joinQty = purApplyEntry.getBigDecimal("billentry.joinqty");
        // 1.18.申请单待转换数量
        BigDecimal remainQty = qty.subtract(joinQty);
        // 1.19.申请单基本数量
        BigDecimal baseQty = purApplyEntry.getBigDecimal("billentry.baseqty");
        // 1.20.已关联基本数量
        BigDecimal baseJoinQty = purApplyEntry.getBigDecimal("billentry.joinbaseqty");
        // 1.21.待转换基本数量
        BigDecimal baseRemainQty = baseQty.subtract(baseJoinQty);
        //1.22.辅助单位辅助数量
        BigDecimal auxQty = purApplyEntry.getBigDecimal("billentry.auxqty");
        //1.23.辅助单位剩余可供辅助数量
        /**
         * 逻辑：以基本单位作为媒介，辅助单位的数量要根据基本单位的数量配比算出
         */
        BigDecimal remainAuxQty = auxQty.multiply(baseRemainQty).divide(baseQty,
                BillQtyAndUnitHelper.getPrecision(auxUnit),BillQtyAndUnitHelper.getPrecisionType(auxUnit));

        //2.配额
        // 2.1.添加计算结果
        DynamicObjectCollection entries = quotaSchema.getDynamicObjectCollection("entryentity");
        List<QuotaCalculateResultDTO> calculateResult = new ArrayList<>(16);
        // 2.2.历史采购单的数量
        BigDecimal allBillBaseQty = BigDecimal.ZERO;
        //2.3.历史采购单的分布情况
        HashMap<Long, BigDecimal> allSupplierAndQtyMap = new HashMap<>(10);

        //2.4.获取扩展点历史数量
        QuotaExtPlugin extPluginInstance = getExtPluginInstance();
        // When an extension plugin is configured, its history map replaces the helper's entirely.
        // A null from the plugin leaves the map empty rather than falling back to the helper.
        if(extPluginInstance != null) {
            HashMap<Long, BigDecimal> extSupplierAndQtyMap = extPluginInstance.calculateHistoryPurchaseBillQty(billId, orgid, material, quotaSchema);
            if(extSupplierAndQtyMap !=null) {
                allSupplierAndQtyMap =extSupplierAndQtyMap;
            }
        }else {
            //2.5.计算历史采购单各供应商数量
            allSupplierAndQtyMap = QuotaCalculImpHelper.calculateHistoryPurchaseBillQty(orgid, material, quotaSchema, resultUnit);
        }

        //2.6.合并当前单据各供应商分量
        Map<Long, BigDecimal> currentBatchQuotaQty = quotaCalculateRawdata.getCurrentBatchQuotaQty();
        /**
         *逻辑：合并当前分量，进行分量分配
         */
        if(currentBatchQuotaQty != null) {
            // Adds the quantities already given to each supplier in the current batch to the
            // history, so earlier lines of the same batch count toward each supplier's actual
            // share.
            allSupplierAndQtyMap = mergeCurrentAllotQty(allSupplierAndQtyMap, currentBatchQuotaQty);
        }

        //2.7.计算历史数量
        if (allSupplierAndQtyMap != null && allSupplierAndQtyMap.size() > 0) {
            // allBillBaseQty is the total over every supplier in the map, whether listed in the
            // quota entries or not, and is the denominator of every history rate.
            for (BigDecimal oneSupQty : allSupplierAndQtyMap.values()) {
                allBillBaseQty = allBillBaseQty.add(oneSupQty);
            }
        }
        // 3.挑选配额
        for (DynamicObject entry : entries) {
            // 3.1.只能挑选有效期内的配额
            if (bizTime.before(entry.getDate("effectdate"))) {
                // An entry is used only when effectdate <= bizTime <= expirydate; both bounds are
                // inclusive because only strictly before or strictly after is skipped.
                continue;
            }
            if (bizTime.after(entry.getDate("expirydate"))) {
                continue;
            }
            // 3.2.供应商
            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
            // Each valid entry is ranked on its own, so suppliers from different entries are never
            // sorted together.
            List<QuotaCalculateDTO> dto = new ArrayList<>(subEntries.size());
            for (int i = 0; i < subEntries.size(); i++) {
                DynamicObject subEntry = subEntries.get(i);
                //3.3.获取供应商
                DynamicObject supplier = subEntry.getDynamicObject("supplier");
                //3.4提取供应商顺序
                int rank = subEntry.getInt("supplyrank");

                //3.5.目标比例
                BigDecimal targetRate = subEntry.getBigDecimal("quotarate");
                BigDecimal historyRate = ZERO;


                // With no history at all, every history rate is zero, so each supplier's surplus
                // rate equals its target rate. A null supplier also keeps a zero history rate.
                if (ZERO.compareTo(allBillBaseQty) == 0) {
                    historyRate = ZERO;
                } else if (supplier != null) {
                    /** 3.6配比实际
                     * 逻辑：历史采购单上该供应商占比
                     */
                    if (allSupplierAndQtyMap != null && allSupplierAndQtyMap.size() >0) {
                        Long supplierId = (Long)supplier.getPkValue();
                        BigDecimal supplierQty = allSupplierAndQtyMap.get(supplierId);
                        if (supplierQty == null) {
                            supplierQty = ZERO;
                        }
                        // History share is a percentage with two decimals. For example, supplier
                        // qty 30 of total 120 gives 25.00, so a target rate of 40 yields a surplus
                        // of 15.00. A supplier absent from the map counts as 0 and keeps its full
                        // target as surplus.
                        historyRate = supplierQty.multiply(BigDecimal.valueOf(100))
                                .divide(allBillBaseQty, 2, RoundingMode.HALF_UP);
                    }
                }
                // 3.7.超额比例(目标比例-配比实际)
                BigDecimal surplusRate = targetRate.subtract(historyRate);
                // 3.8.DTO
                QuotaCalculateDTO acceptDynamicQuota = QuotaCalculateDTO.acceptDynamicQuota(supplier, rank, surplusRate,targetRate);
                // 3.9.添加Dto集合
                dto.add(acceptDynamicQuota);
            }
            // 4.排序
            List<QuotaCalculateDTO> sortDynamicQuota = QuotaCalculateDTO.sortDynamicQuota(dto);
            // 5 挑选具体的配额凭证
            // 5.1.依次遍历所有符合条件的配额
            for (int i = 0; i < sortDynamicQuota.size(); i++) {
                //5.2.申请单明剩余数量<=0，跳出循环
                if(baseRemainQty.compareTo(ZERO) <= 0) {
                    // This break ends only the current entry's supplier loop. Later valid entries
                    // still run but stop at once, because baseRemainQty is shared across entries.
                    break;
                }
                QuotaCalculateDTO quotaCalculateDTO = sortDynamicQuota.get(i);
                DynamicObject supplier = quotaCalculateDTO.getSupplier();
                // The supplier must be non-null here, unlike in the rate step, because its primary
                // key is read and cast to Long.
                Long supplierid = (Long)supplier.getPkValue();
                Integer supplyrank = quotaCalculateDTO.getRank();
                BigDecimal targetRate = quotaCalculateDTO.getTargetRate();
                //5.3.理论数量
                QuotaCalculateDTO sourceDTO =QuotaCalculImpHelper.calculateQuotaQty(supplierid,orgid,materialId,baseRemainQty,baseUnit,materialmasterid);
                // quotaBaseQty is the base unit quantity the helper grants out of baseRemainQty;
                // it is also the amount subtracted from the remaining quantity below.
                BigDecimal quotaBaseQty = sourceDTO.getQuotaBaseQty();
                BigDecimal maxbillqty = sourceDTO.getMaxbillqty();
                BigDecimal minbillqty = sourceDTO.getMinbillqty();
                BigDecimal packagebatchqty = sourceDTO.getPackagebatchqty();

                //理论可供的数量转化成源单位的数量
                BigDecimal supplierquotaQty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, baseUnit, quotaBaseQty, resultUnit);
                // Maximum and minimum are converted from the base unit to the application unit,
                // like the supplier quantity, while packagebatchqty is passed on as returned.
                maxbillqty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, baseUnit, maxbillqty, resultUnit);
                minbillqty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, baseUnit, minbillqty, resultUnit);

                //5.4.辅助单位剩余数量>0时，按供应商数量换算辅助数量
                BigDecimal surplusAuxQty = ZERO;
                // Auxiliary quantity is computed only while some auxiliary quantity remains;
                // otherwise the result carries zero and remainAuxQty is unchanged.
                if (remainAuxQty.compareTo(ZERO) > 0) {
                    surplusAuxQty = QuotaCalculImpHelper.changeAuxQty(material, auxUnit, resultUnit, supplierquotaQty);
                }
                //5.5生产配额结果
                QuotaCalculateResultDTO acceptGenerateResult = QuotaCalculateResultDTO.acceptGenerateResult(material, supplier,supplierquotaQty,resultUnit,surplusAuxQty,auxUnit,
                        quotaSchema, targetRate, supplyrank,remainQty,billId,entryId
                        ,quotaBaseQty,maxbillqty,minbillqty,packagebatchqty,baseUnit);
                //5.6采购申请单结果
                calculateResult.add(acceptGenerateResult);

                //5.7供应商数量从申请单剩余数量中减除
                remainQty=remainQty.subtract(supplierquotaQty);
                // Each assignment shrinks the shared remainders: with baseRemainQty 100 and
                // quotaBaseQty 60, the next supplier starts from 40. The result above received
                // remainQty as it stood before this subtraction.
                baseRemainQty=baseRemainQty.subtract(quotaBaseQty);
                //每次处理了辅助单位的数量
                remainAuxQty = remainAuxQty.subtract(surplusAuxQty);
            }

        }
        log.info("采购申请单:" + quotaCalculateRawdata.getPurApplyEntry().getString(BILLNO) + "," +
                "结束动态配额进行计算.");
        return  calculateResult;
    }

    /**
     * Adds current batch quantities into the history map per supplier. For example, history {A:
     * 50} with current {A: 10, B: 5} gives {A: 60, B: 5}. A non-empty history map is changed in
     * place and returned, so a plugin-supplied map is modified too.
     */
    private HashMap<Long, BigDecimal> mergeCurrentAllotQty(HashMap<Long, BigDecimal> allSupplierAndQtyMap,
                                                           Map<Long, BigDecimal> currentBatchQuotaQty) {
        if(allSupplierAndQtyMap == null) {
            // With no history, the caller's current batch map itself is returned, so later changes
            // to the result would reach that map.
            return (HashMap<Long, BigDecimal>) currentBatchQuotaQty;
        }else if(allSupplierAndQtyMap != null && !allSupplierAndQtyMap.isEmpty()) {
            for(Map.Entry<Long, BigDecimal> entry: currentBatchQuotaQty.entrySet()) {
                Long supplierID = entry.getKey();
                BigDecimal currentAllotQty = entry.getValue();
                BigDecimal allotQtyDB = allSupplierAndQtyMap.get(supplierID);
                if(allotQtyDB == null) {
                    allSupplierAndQtyMap.put(supplierID, currentAllotQty);
                }else {
                    allSupplierAndQtyMap.put(supplierID, allotQtyDB.add(currentAllotQty));
                }
            }
        }else {
            // An empty history map is replaced with a fresh copy of the current batch rather than
            // filled in place.
            allSupplierAndQtyMap = new HashMap<>(10);
            allSupplierAndQtyMap.putAll(currentBatchQuotaQty);
        }
        return allSupplierAndQtyMap;
    }

    /**
     * Uses the same ranking and assignment as quotaCalculateServiceImpl, with these differences:
     * history comes only from the MS helpers, there is no current batch merge or unit conversion,
     * and each result reports quantities in the base unit.
     */
    @Override
    public List<QuotamsOutParamterDTO> quotaCalculateMServiceImpl(QuotaCalculateDTO quotaMSCalculate) throws KDBizException {
    	
    	// 1.信息初始化
        // 1.1.配额项辅助信息
        DynamicObject quotaAssign = quotaMSCalculate.getQuotaAssign();
        // 1.3.配额项信息
        DynamicObject quotaSchema = quotaAssign.getDynamicObject("quota");
        DynamicObject material = quotaAssign.getDynamicObject("material");
        DynamicObject masterid = material.getDynamicObject("masterid");
        Long materialmasterid = (Long)masterid.getPkValue();
        // Quota id and quota type are read once and copied unchanged into every result.
        Long quotaId = (Long)quotaSchema.getPkValue();
        String quotaPattern = quotaSchema.getString("quotatype");
        QuotamsInDetailDTO quotaMSTemplate = quotaMSCalculate.getQuotaMSTemplate();
        Long srcBillId = quotaMSTemplate.getSrcBillId();
        Long srcBillEntryId = quotaMSTemplate.getSrcBillEntryId();
        Long materialId = quotaMSTemplate.getMaterialId();
        // The starting remaining quantity is the template's surplus base quantity; each assignment
        // reduces it, across all valid entries.
        BigDecimal baseRemainQty = quotaMSTemplate.getSurplusBaseQty();
        LocalDate quotaDate = quotaMSCalculate.getQuotaTime();
        LocalDateTime todaystart = LocalDateTime.of(quotaDate, LocalTime.MIN);
        // Validity checks use midnight at the start of quotaDate in the system default time zone,
        // so an entry whose effectdate falls later on that same day is skipped.
        Date bizDate = Date.from(todaystart.atZone(ZoneId.systemDefault()).toInstant());
        Long orgId = quotaMSCalculate.getOrgId();
        DynamicObject baseUnit = quotaMSCalculate.getBaseUnit();
        Long baseUnitId = (Long)baseUnit.getPkValue();

        //2.配额步骤
        DynamicObjectCollection entries = quotaSchema.getDynamicObjectCollection("entryentity");
        // 2.1.添加计算结果
        List<QuotamsOutParamterDTO> calculateResult = new ArrayList<>(16);
        // 2.2.历史采购单的数量
        BigDecimal allBillBaseQty = QuotaCalculImpHelper.calculateMSHistoryPurchaseBillQty(orgId, material, quotaSchema, baseUnit,quotaDate);

        // 3.挑选配额
        for (DynamicObject entry : entries) {
            // 3.1.只能挑选有效期内的配额
            if (bizDate.before(entry.getDate("effectdate"))) {
                continue;
            }
            if (bizDate.after(entry.getDate("expirydate"))) {
                continue;
            }
            // 3.2.供应商
            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
            List<QuotaCalculateDTO> dto = new ArrayList<>(subEntries.size());
            for (int i = 0; i < subEntries.size(); i++) {
                DynamicObject subEntry = subEntries.get(i);
                //3.3.获取供应商
                DynamicObject supplier = subEntry.getDynamicObject("supplier");
                //3.4提取供应商顺序
                int rank = subEntry.getInt("supplyrank");
                //3.5.目标比例
                BigDecimal targetRate = subEntry.getBigDecimal("quotarate");
                BigDecimal historyRate = null;
                
                // A zero total gives every supplier a zero history rate; otherwise the helper
                // computes the supplier's share against allBillBaseQty.
                if (ZERO.compareTo(allBillBaseQty) == 0) {
                    historyRate = ZERO;
                } else {
                    //3.6配比实际
                    historyRate = QuotaCalculImpHelper.calculateMSHistoryQuotaRate(orgId,material,quotaSchema,supplier,baseUnit,allBillBaseQty, quotaDate);       
                }
                // 3.7.超额比例(目标比例-配比实际)
                BigDecimal surplusRate = targetRate.subtract(historyRate);
                // 3.8.DTO
                QuotaCalculateDTO acceptDynamicQuota = QuotaCalculateDTO.acceptDynamicQuota(supplier,rank,surplusRate,targetRate);
                // 3.9.添加Dto集合
                dto.add(acceptDynamicQuota);
            }
            // 4.排序
            List<QuotaCalculateDTO> sortDynamicQuota = QuotaCalculateDTO.sortDynamicQuota(dto);
            // 5 挑选具体的配额凭证
            // 5.1.依次遍历所有符合条件的配额
            for (int i = 0; i < sortDynamicQuota.size(); i++) {
                //5.2.申请单明剩余数量<=0，跳出循环
                if(baseRemainQty.compareTo(ZERO) <= 0) {
                    break;
                }
                QuotaCalculateDTO quotaCalculateDTO = sortDynamicQuota.get(i);
                DynamicObject supplier = quotaCalculateDTO.getSupplier();
                Long supplierid = (Long)supplier.getPkValue();
                // The result's percentage is the configured target rate, not the surplus rate used
                // for ordering.
                BigDecimal quotaPercentage = quotaCalculateDTO.getTargetRate();
                //5.3.理论数量
                QuotaCalculateDTO sourceDTO =QuotaCalculImpHelper.calculateMSQuotaQty(supplierid,orgId,materialId,baseRemainQty,baseUnit,bizDate,materialmasterid);
                // The result is built with baseRemainQty as it stood before this supplier's
                // quantity is subtracted.
                BigDecimal quotaBaseQty = sourceDTO.getQuotaBaseQty();
                BigDecimal maxbillqty = sourceDTO.getMaxbillqty();
                BigDecimal minbillqty = sourceDTO.getMinbillqty();
                BigDecimal packagebatchqty = sourceDTO.getPackagebatchqty();

                //5.4生产配额结果
                QuotamsOutParamterDTO acceptResult = QuotamsOutParamterDTO.acceptResult(supplierid, orgId, materialId, srcBillId, srcBillEntryId, quotaBaseQty, baseUnitId, baseRemainQty, quotaId, quotaPattern, quotaPercentage, maxbillqty, minbillqty, packagebatchqty);

                //5.5供应商数量从申请单剩余数量中减除
                baseRemainQty=baseRemainQty.subtract(quotaBaseQty);
                //5.6采购申请单结果
                calculateResult.add(acceptResult);
            }

        }
        return  calculateResult;
    }

}
