/*
 * Splits a source document's base quantity among the suppliers of a quota scheme and returns each
 * supplier's share keyed by supplier id. calQuotaQty checks the inputs and dispatches on the
 * calculation type. Type A goes to calFixedQuotaQty, which serves supply-rank groups in ascending
 * order and splits each group by its quota rates. Type C goes to calDynamicQuotaQty, which offers
 * the remaining quantity to suppliers in the order given by their surplus rate. Both paths pass
 * every tentative share through calculateQuotaQtyBySourceList, which applies the supply-list
 * limits found in sourceListMap under the key built by getBizUniqueKey.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;

import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

/**
 * ClassName : QuotaCalHelper
 * Description : 配额计算-工具类
 */
public class QuotaCalHelper {

    private static final Log log = LogFactory.getLog(QuotaCalHelper.class);
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    /** 常量-100 */
    private static final String HUNDRED = "100";

    /**
     * 分配配额数量
     * @param srcInfo               源单信息，对象类型
     * @param subschemeentry       配额方案的单据体，对象类型
     * @param supplierHistoryQty    <BR/>
     * 供应商的历史数量，动态配额时必传。<br/>
     * 本方法不会单独取数，需事先确定历史数量的取数逻辑 key-供应商ID value-历史数量
     * @param quotaCalType          配额方案的配额计算类型
     * @param sourceListMap         供应清单数据 key->getBizUniqueKey return value->supply dataentity record
     * @return Map Key 供应商ID  Value  供应商分配的配额数量
     */
    public static Map<Long,BigDecimal> calQuotaQty(Map<String,Object> srcInfo ,
                                            DynamicObjectCollection subschemeentry ,
                                            Map<Long,BigDecimal> supplierHistoryQty,
                                            String quotaCalType,Map<String,DynamicObject> sourceListMap){

        log.info("QuotaCalHelper配额计算入参为： 源单信息 " + srcInfo + " 配额方案供应商信息："+ subschemeentry + " 历史数量为：" + supplierHistoryQty
            + " 计算类型为：" + quotaCalType);
        //检验
        if(CommonUtils.isNull(srcInfo) || subschemeentry == null || subschemeentry.isEmpty() || CommonUtils.isNull(quotaCalType))
        {
            // Null means no allocation: this happens when CommonUtils.isNull flags srcInfo or
            // quotaCalType, or when the scheme has no entries.
            return null;
        }
        // Dynamic quota needs history to compute each supplier's past share, so a null map is
        // refused. An empty map passes and makes every history rate zero.
        if(supplierHistoryQty == null && "C".equals(quotaCalType))
        {
            log.error("QuotaCalHelper配额计算入参 当配额为动态配额时必须传入历史数量。");
            return null;
        }
        //计算
        Map<Long,BigDecimal> result = new HashMap<>( 16 );
        // Any type other than A or C falls through and returns the empty map. Either branch can
        // also return null when srcInfo lacks a correctly typed field.
        if("A".equals(quotaCalType)) {
            result = calFixedQuotaQty(srcInfo, subschemeentry, sourceListMap);
        }
        else if("C".equals(quotaCalType))
        {
            result = calDynamicQuotaQty(srcInfo, subschemeentry, supplierHistoryQty,sourceListMap);
        }

        log.info("QuotaCalHelper配额计算出参为：" + result);

        return result;
    }

    /**
     * 计算动态配额数量
     * @param srcInfo       源单信息，并且必须有以下key：<br/>
     *                      基本数量：baseqty 基本单位：baseunit 采购组织：orgid 物料：material 物料主档：materialmasterid<br/>
     *                      可选：业务日期 biztime，为空时取当天
     * @param subschemeentry   配额方案单据体
     * @param supplierHistoryQty    <BR/>
     * 供应商的历史数量，动态配额时必传。<br/>
     * 本方法不会单独取数，需事先确定历史数量的取数逻辑 key-供应商ID value-历史数量
     * @param sourceListMap    供应清单数据 key->getBizUniqueKey return value->supply dataentity record
     * @return key：供应商id ； value：供应商分配的配额数量
     */
    private static Map<Long,BigDecimal> calDynamicQuotaQty( Map<String,Object> srcInfo ,
                                                    DynamicObjectCollection subschemeentry ,
                                                    Map<Long,BigDecimal> supplierHistoryQty,
                                                    Map<String,DynamicObject> sourceListMap)
    {
        Map<Long,BigDecimal> result = new HashMap<>( 10 );

        //1.数据准备
        Object baseQtyObj = srcInfo.get("baseqty");
        Object baseunitObj = srcInfo.get("baseunit");
        Object orgIdObj = srcInfo.get("orgid");
        Object materialObj = srcInfo.get("material");
        Object materialmasteridObj = srcInfo.get("materialmasterid");
        // Every required srcInfo value must have the exact Java type the casts below expect. One
        // missing or differently typed value makes the method return null instead of failing on a
        // cast.
        if(baseQtyObj instanceof BigDecimal
            && baseunitObj instanceof DynamicObject
            && orgIdObj instanceof Long
            && materialObj instanceof Long
            && materialmasteridObj instanceof Long){

        }
        else
        {
            return null;
        }
        BigDecimal baseQty = (BigDecimal)baseQtyObj;
        DynamicObject baseUnit = (DynamicObject)baseunitObj;
        Long orgId = (Long)orgIdObj;
        Long materialId = (Long)materialObj;
        Long materialmasterid = (Long)materialmasteridObj;

        //2.数据计算
        //2.1求历史供应总量，若总量为0，历史明细量置为零
        BigDecimal allBillBaseQty = BigDecimal.ZERO;
        // The total history is the denominator of every supplier's rate. When it stays zero, each
        // history rate is zero, so the surplus equals the target rate.
        if(supplierHistoryQty != null && supplierHistoryQty.size() > 0)
        {
            for (BigDecimal oneSupQty: supplierHistoryQty.values())
            {
                allBillBaseQty = allBillBaseQty.add(oneSupQty);
            }
        }
        //2.2计算动态配额的历史供应比例，得到动态配额DTO List
        List<QuotaCalculateDTO> dto = new ArrayList<>(subschemeentry.size());
        for( int i = 0;i < subschemeentry.size();i++)
        {
            DynamicObject subEntry = subschemeentry.get(i);
            DynamicObject supplier = subEntry.getDynamicObject("supplier");
            int rank = subEntry.getInt("supplyrank");
            BigDecimal targetRate = subEntry.getBigDecimal("quotarate");
            //供应商的历史供应比例，比例% 四舍五入2位小数
            BigDecimal historyRate = ZERO;
            if(ZERO.compareTo(allBillBaseQty) == 0)
            {
                historyRate = ZERO;
            }
            else if(supplier != null && supplierHistoryQty != null && supplierHistoryQty.size() > 0)
            {
                Long supplierId = (Long)supplier.getPkValue();
                BigDecimal supplierQty = supplierHistoryQty.get(supplierId);
                if(supplierQty == null)
                {
                    supplierQty = ZERO;
                }
                // The history rate is a percentage kept to two decimals: a supplier with 30 out of
                // a total of 120 gets 3000 / 120 = 25.00. A supplier absent from the map counts as
                // zero.
                historyRate = supplierQty.multiply(BigDecimal.valueOf(100L))
                        .divide(allBillBaseQty,2,RoundingMode.HALF_UP);
            }

            //供应商的剩余可分配比例 = 目标比例 - 历史比例
            BigDecimal surplusRate = targetRate.subtract(historyRate);
            //进行动态配额计算
            QuotaCalculateDTO acceptDynamicQuota = QuotaCalculateDTO.acceptDynamicQuota(supplier,rank,surplusRate,targetRate );

            // Each entry adds one DTO holding supplier, rank, surplus rate (target minus history,
            // e.g. 40 − 25 = 15) and target rate. QuotaCalculateDTO.sortDynamicQuota decides the
            // allocation order.
            dto.add(acceptDynamicQuota);
        }

        //DTO List 按排序规则排序
        List<QuotaCalculateDTO> sortDynamicQuota = QuotaCalculateDTO.sortDynamicQuota(dto);
        //按剩余可供应量排序依次分配
        for(int i = 0;i < sortDynamicQuota.size() && baseQty.compareTo(ZERO) > 0;i++)
        {
            //2.3 给每个供应商依次分配配额数量+供应清单数量的分析，已分配完了停止分配
            //中间结果 此供应商分配的数量
            BigDecimal quotaBaseQty = ZERO;

            // Each supplier in sorted order is offered the whole remaining quantity, not a
            // rate-based share. The supply list may cut the offer to its maximum, and only what is
            // left passes on: with 100 left and a first supplier capped at 60, the next supplier
            // is offered 40. If the minimum or packaging raises an offer, the remainder drops to
            // zero or below and the loop stops.
            QuotaCalculateDTO quotaCalculateDTO = sortDynamicQuota.get(i);
            DynamicObject supplier = quotaCalculateDTO.getSupplier();
            Long supplierid = (Long)supplier.getPkValue();
            String bizUniqueKey = getBizUniqueKey(orgId, supplierid, materialId);
            DynamicObject sourceList = sourceListMap.get(bizUniqueKey);
            QuotaCalculateDTO sourceDTO = calculateQuotaQtyBySourceList(supplierid, orgId, materialId, baseQty,
                    baseUnit, materialmasterid, sourceList, (Date) srcInfo.get("biztime"));
            quotaBaseQty = sourceDTO.getQuotaBaseQty();
            baseQty = baseQty.subtract(quotaBaseQty);
            result.put(supplierid,quotaBaseQty);
        }
        return result;
    }

    /**
     * 计算固定配额数量
     * @param srcInfo                   基本数量 baseqty 基本单位 baseunit 采购组织 orgid 物料 material 物料主档 materialmasterid 业务日期 biztime（可空）
     * @param subEntries                配额方案单据体
     * @param sourceListMap             供应清单信息-物料基本信息 key->getBizUniqueKey return value->supply dataentity record
     * @return  key:供应商id;value:供应商分配的配额数量
     */
    private static Map<Long,BigDecimal> calFixedQuotaQty(Map<String,Object> srcInfo ,
                                                  DynamicObjectCollection subEntries ,
                                                  Map<String,DynamicObject> sourceListMap)
    {
        Map<Long,BigDecimal> result = new HashMap<>( 10 );

        //1.数据准备
        Object baseQtyObj = srcInfo.get("baseqty");
        Object baseunitObj = srcInfo.get("baseunit");
        Object orgIdObj = srcInfo.get("orgid");
        Object materialObj = srcInfo.get("material");
        Object materialmasteridObj = srcInfo.get("materialmasterid");
        if(baseQtyObj instanceof BigDecimal
            && baseunitObj instanceof DynamicObject
            && orgIdObj instanceof Long
            && materialObj instanceof Long
            && materialmasteridObj instanceof Long
            ){

        }
        else
        {
            return null;
        }
        BigDecimal baseQty = (BigDecimal)baseQtyObj;
        DynamicObject baseUnit = (DynamicObject)baseunitObj;
        Long orgId = (Long)orgIdObj;
        Long materialId = (Long)materialObj;
        Long materialmasterid = (Long)materialmasteridObj;

        //2.配额顺序分配-将方案分录按供应顺序 分组
        ArrayListValuedHashMap<Integer,DynamicObject> map = new ArrayListValuedHashMap<>(subEntries.size());
        for( int i = 0;i < subEntries.size();i++)
        {
            DynamicObject subEntry = subEntries.get(i);
            int rank = subEntry.getInt("supplyrank");
            // Entries sharing a supply rank land in one group in insertion order, and that order
            // decides which row is last in the group.
            map.put(rank,subEntry);
        }
        //3.按供应顺序分配数量
        //3.1 每组之间配额分配
        Map<Integer, Collection<DynamicObject>> asMap = new TreeMap<>(map.asMap());
        BigDecimal sumbasequotaQty = ZERO;
        for (Map.Entry<Integer, Collection<DynamicObject>> rankRowEntry : asMap.entrySet())
        {
            List<DynamicObject> rankRows = (List<DynamicObject>) rankRowEntry.getValue();
            //扣减上一组已分配的数量
            baseQty = baseQty.subtract(sumbasequotaQty);
            sumbasequotaQty = ZERO;
            if(baseQty.compareTo(ZERO) <= 0)
            {
                break;
            }

            //3.2 1组内的 根据% 分配数量--剩余数量生成
            for( int i = 0;i < rankRows.size();i++)
            {
                //中间结果 此供应商分配的数量
                BigDecimal quotaBaseQty = ZERO;

                DynamicObject row = rankRows.get(i);
                DynamicObject supplier = row.getDynamicObject("supplier");
                Long supplierid = (Long)supplier.getPkValue();
                // Each row except the last gets remaining × rate / 100, rounded to the base unit's
                // precision and rounding type from BillQtyAndUnitHelper, e.g. 100 × 33 / 100 = 33.
                BigDecimal allotBaseQty = ZERO;
                // The last row takes whatever the group's earlier rows did not, and its own rate
                // is ignored. This absorbs rounding: 100 at rates 33, 33 and 34 gives 33, 33 and
                // 100 − 66 = 34. Because the sum holds post-limit amounts, a capped earlier row
                // also passes its shortfall to the last row.
                if( i == rankRows.size() - 1 )
                {
                    allotBaseQty = baseQty.subtract(sumbasequotaQty);
                }
                else
                {
                    //本行分配数量
                    allotBaseQty = baseQty.multiply(row.getBigDecimal("quotarate"))
                        .divide(new BigDecimal(HUNDRED), BillQtyAndUnitHelper.getPrecision(baseUnit),
                                BillQtyAndUnitHelper.getPrecisionType(baseUnit));
                }

                //获取供应清单查询结果
                DynamicObject sourceList = null;
                String bizUniqueKey = getBizUniqueKey(orgId,supplierid,materialId);
                // A null sourceListMap is allowed here and means every row is allocated without
                // supply-list limits.
                if(sourceListMap != null)
                {
                    sourceList = sourceListMap.get(bizUniqueKey);
                }

                QuotaCalculateDTO sourceDTO = calculateQuotaQtyBySourceList(supplierid, orgId, materialId, allotBaseQty,
                        baseUnit, materialmasterid, sourceList, (Date) srcInfo.get("biztime"));
                // Only positive amounts are added to the group sum and the result. A null amount
                // is stored under its key but adds nothing. A supplier listed in several rows
                // keeps the last value put.
                quotaBaseQty = sourceDTO.getQuotaBaseQty();
                //分配数量为0或负数时不记录
                if(quotaBaseQty == null || quotaBaseQty.compareTo(ZERO) > 0)
                {
                    if(quotaBaseQty != null)
                    {
                        sumbasequotaQty = sumbasequotaQty.add(quotaBaseQty);
                    }
                    result.put(supplierid,quotaBaseQty);
                }
            }
        }
        return result;
    }

    /**
     * 计算供应清单中的配额数量
     * @param supplierid    供应商id
     * @param orgid     组织id
     * @param materialId           物料id
     * @param baseUnitQty   基本数量
     * @param baseUnit      基本单位
     * @param materialmasterid   物料主档id
     * @param sourceListEntry   供应清单
     * @param bizTime       业务日期，为空时取当天
     * @return                  QuotaCalculateDTO 配额数量及换算为基本单位的供应清单限量；无有效供应清单时配额数量为基本数量
     * @throws KDBizException
     */
    private static   QuotaCalculateDTO calculateQuotaQtyBySourceList( Long supplierid, Long orgid,
                                                                      Long materialId,
                                                                      BigDecimal baseUnitQty,
                                                                      DynamicObject baseUnit,
                                                                      Long materialmasterid,DynamicObject sourceListEntry, Date bizTime )throws KDBizException {
        BigDecimal quotaQty = ZERO;
        //业务时间，未传入时取当天
        if (bizTime == null) {
            // A missing business date is replaced by today, so the validity window is checked
            // against the current date.
            bizTime = TimeServiceHelper.today();
        }

        //供应清单数据不存在时，数量同基本单位数量
        if(sourceListEntry == null)  {
            // Without a supply list the offered quantity passes through unchanged, and the limits
            // in the DTO are zero.
            quotaQty = baseUnitQty;
            return QuotaCalculateDTO.acceptSourceList(quotaQty,ZERO,ZERO,ZERO);
        }


        //时间区域 供应清单时间【...】
        Date startdate = sourceListEntry.getDate("entryentity.effectdate");
        // The window includes both ends. Only a date strictly before the effective date or after
        // the expiry date skips the limits and keeps the offer unchanged.
        Date enddate = sourceListEntry.getDate("entryentity.expirydate");
        //业务日期分支
        if (bizTime.before(startdate) || bizTime.after(enddate) ) {
            //供应清单不生效时，数量同基本单位数量
            quotaQty = baseUnitQty;
            return QuotaCalculateDTO.acceptSourceList(quotaQty,ZERO,ZERO,ZERO) ;
        }

        //1.供应清单限量约束计算准备
        //1.1 获取最高限量 最低限量 包装批量
        BigDecimal maxbillqty = sourceListEntry.getBigDecimal("entryentity.maxbillqty");
        BigDecimal minbillqty = sourceListEntry.getBigDecimal("entryentity.minbillqty");
        BigDecimal packagebatchqty = sourceListEntry.getBigDecimal("entryentity.packagebatchqty");

        //采购单位，限量按此单位换算为基本单位
        Long purchaseunit = sourceListEntry.getLong("entryentity.purchaseunit");
        // Maximum and minimum are held in the supply list's purchase unit and are converted to the
        // document's base unit before the comparisons. The packaging batch is used as stored.
        BigDecimal finalmaxbillqty = BillQtyAndUnitHelper.getDesQtyConv(
                materialmasterid, purchaseunit, maxbillqty, baseUnit);
        BigDecimal finalminbillqty = BillQtyAndUnitHelper.getDesQtyConv(
                materialmasterid, purchaseunit, minbillqty, baseUnit);

        //2.供应清单限量约束计算
        //最高限量为0时按包装批量取整
        if( ZERO.compareTo(maxbillqty) == 0) {
            // The checks below run in sequence, and a later match overrides an earlier one. With a
            // zero maximum, the quantity is rounded up to whole packaging batches: 50 with a batch
            // of 12 gives ceil(50 / 12) = 5 batches, so 60. A zero batch leaves it at 50.
            if(ZERO.compareTo(packagebatchqty) == 0){
                quotaQty = baseUnitQty;
            }
            else {
                quotaQty = (baseUnitQty.divide(packagebatchqty, 0, RoundingMode.UP)).multiply(packagebatchqty);
            }
        }
        //基本数量大于等于最大值且最大值大于0 => 最大值
        if(baseUnitQty.compareTo(finalmaxbillqty) >= 0 && finalmaxbillqty.compareTo(ZERO) > 0)
        {
            // A quantity at or above a positive maximum is cut to that maximum, e.g. 150 against
            // 100 gives 100.
            quotaQty = finalmaxbillqty;
        }
        //基本数量大于最小值小于最大值 => 按包装批量取整
        if(baseUnitQty.compareTo(finalminbillqty) > 0 && baseUnitQty.compareTo(finalmaxbillqty) < 0)
        {
            // Strictly between minimum and maximum, the quantity is rounded up to whole batches,
            // e.g. 50 with minimum 10, maximum 100 and batch 12 gives 60.
            if(ZERO.compareTo(packagebatchqty) == 0){
                quotaQty = baseUnitQty;
            }
            else {
                quotaQty = (baseUnitQty.divide(packagebatchqty, 0, RoundingMode.UP)).multiply(packagebatchqty);
            }
        }
        //小于或等于最小值使用最小值
        if(baseUnitQty.compareTo(finalminbillqty)  <= 0)
        {
            // At or below the minimum, the minimum is used, raising 5 to 10 when the minimum is
            // 10. This check runs last, so it wins over every earlier case.
            quotaQty = finalminbillqty;
        }

        // The DTO also carries the converted limits and the batch, but both allocation methods
        // read only its quota quantity.
        return QuotaCalculateDTO.acceptSourceList(quotaQty,finalmaxbillqty,finalminbillqty,packagebatchqty);
    }

    /**
     * 生成组织id，供应商id，物料id拼接的key
     * @param orgId
     * @param supplierId
     * @param bizPkvalue
     * @return
     */
    private static String getBizUniqueKey(Long orgId,Long supplierId ,Long bizPkvalue)
    {
        // The key joins org, supplier and material ids with underscores in that order, e.g. 1_2_3.
        // sourceListMap must use the same format for lookups to match, and a null id appears as
        // the text null.
        StringBuilder bizKey = new StringBuilder();
        bizKey.append(orgId).append('_');
        bizKey.append(supplierId).append('_');
        bizKey.append(bizPkvalue);
        return bizKey.toString();
    }

}
