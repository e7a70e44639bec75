/*
 * Computes purchase quota quantities from the audited, enabled, unfrozen source list entry that
 * matches an org, supplier and material. It also sums audited purchase order quantities over a
 * time window chosen by a quota scheme. The two quota methods differ only in the business time:
 * one uses today's midnight and the other takes it from the caller. Both clamp the requested base
 * quantity between minimum and maximum order quantities converted through BillQtyAndUnitHelper,
 * and round it up to the packing base. The four history methods build the same cycle window from
 * the scheme's calculatecycle code, add status, org and material conditions, and sum entry base
 * quantities per supplier, overall, or for one supplier; the one-supplier sums become percentages
 * of a caller-supplied total. Quarter-start helpers and an auxiliary-unit conversion complete the
 * helper, and the only shared state is static constants.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.business.service.quotamodel.pojo.CalculateCycleDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.FrozenStatusEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 定额计算Helper类
 */
public class QuotaCalculImpHelper {

	//0.0
	private final static BigDecimal ZERO = BigDecimal.ZERO;
	
	/**
	 * Used as the one-unit offset for minusWeeks and minusMonths, and as the month and day of the
	 * year's first day, in calculateMSHistoryPurchaseBillQty.
	 */
	private final static int ONE =1;
	
	/**
	 * Label passed as the first argument of every QueryServiceHelper.queryDataSet call in the
	 * history methods.
	 */
	private final static String DATASETSYMBOL  = "QuotaCalculImpHelper";
	//分录基本单位数量
	private final static String BILLENTRYBASEQTY = "billentry.baseqty";
	/**
	 * Entry material field that every history query filters on; BILLENTRYBASEQTY is the selected,
	 * ordered-by and summed column in the same queries.
	 */
	private final static String BILLENTRYMATERIAL = "billentry.material";
	
	/**
	 * 根据供应商、组织、物料等信息获取对应的源清单，从而计算目标定额数量
	 * @param supplierid 供应商
	 * @param orgid 组织
	 * @param materialId 物料ID
	 * @param baseUnitQty 采购数量
	 * @param baseUnit 库存单位
	 * @param materialmasterid 物料主档ID
	 * @return
	 */
	public static QuotaCalculateDTO calculateQuotaQty(Long supplierid,Long orgid,Long materialId,BigDecimal baseUnitQty,DynamicObject baseUnit,Long materialmasterid) throws KDBizException {

		//取当天零点作为业务日期
		LocalDateTime todaystart = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
		// Midnight today in the JVM default zone, so the effect and expiry comparisons treat the
		// current day as the business time; an entry whose expirydate is today still satisfies
		// expirydate >= bizTime.
		Date bizTime = Date.from(todaystart.atZone(ZoneId.systemDefault()).toInstant());
		
		//1.1 查找源清单
		{
			// Each condition is ANDed onto one filter: the header must be enabled and audited, and
			// the entry must cover bizTime and be unfrozen, for this org, supplier and material.
			QFilter qFilter = new QFilter("org", "=", orgid);
			qFilter.and(new QFilter("supplier", "=", supplierid));
			qFilter.and(new QFilter("entryentity.material", "=", materialId));
			qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
			qFilter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
			qFilter.and(new QFilter("entryentity.effectdate", "<=", bizTime));
			qFilter.and(new QFilter("entryentity.expirydate", ">=", bizTime));
			qFilter.and(new QFilter("entryentity.frozenstatus", "=", FrozenStatusEnum.UNFROZEN.getValue()));
			List<String> selectlistFields = new ArrayList<>();
			// Entry-level fields are addressed as entryentity.x, so each returned row carries
			// header and entry values together; the decision below reads the two dates, the three
			// quantities and the purchase unit from them.
			Collections.addAll(selectlistFields, "id","entryentity.id","entryentity.material","entryentity.purchaseunit","entryentity.expirydate");
			Collections.addAll(selectlistFields, "entryentity.maxbillqty","entryentity.minbillqty","entryentity.packingbaseqty","entryentity.effectdate");
			
			String selectFields = selectlistFields.stream().collect(Collectors.joining(","));
			// queryOne yields one matching row as a DynamicObject, or null, which the next branch
			// handles.
			DynamicObject sourceListEntry = QueryServiceHelper.queryOne("pm_sourcelist",
					selectFields, qFilter.toArray());
			
			// Stays ZERO only if none of the decision branches below assigns it.
			BigDecimal quotaQty = ZERO;
			//1.2 若无源清单，以采购数量为准
			if (sourceListEntry == null) {
				
				quotaQty = baseUnitQty;
				// Without a source list the requested quantity passes through unchanged, and max,
				// min and packing base are reported as ZERO.
				return QuotaCalculateDTO.acceptSourceList(quotaQty, ZERO, ZERO, ZERO);
			}
			
			//1.3 源清单不为空
			//获取有效开始
			Date startdate = sourceListEntry.getDate("entryentity.effectdate");
			// Repeats the validity-window check on the returned entry's own dates; outside the
			// window the requested quantity is used as is, the same as when no source list exists.
			Date enddate = sourceListEntry.getDate("entryentity.expirydate");
			//不满足有效期 以采购数量
			if (bizTime.before(startdate) || bizTime.after(enddate)) {
				quotaQty = baseUnitQty;
				return QuotaCalculateDTO.acceptSourceList(quotaQty, ZERO, ZERO, ZERO);
			}
			//执行计算
			//1.4 决策
			//最大订货量
			final BigDecimal maxbillqty = sourceListEntry.getBigDecimal("entryentity.maxbillqty");
			//最小订货量
			final BigDecimal minbillqty = sourceListEntry.getBigDecimal("entryentity.minbillqty");
			//包装基数
			final BigDecimal packingBaseQty = sourceListEntry.getBigDecimal("entryentity.packingbaseqty");
			//采购单位
			final Long purchaseunit = sourceListEntry.getLong("entryentity.purchaseunit");
			
			//获得最大两个订货量到库存单位数量
			BigDecimal finalmaxbillqty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, purchaseunit, maxbillqty, baseUnit);

			// Both limits are converted from the entry's purchase unit to baseUnit for the
			// material master before they are compared with baseUnitQty; packingBaseQty is not
			// converted.
			BigDecimal finalminbillqty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, purchaseunit, minbillqty, baseUnit);
			
			// The four ifs below run in sequence and a later match overwrites quotaQty, so the
			// order decides the result and the min rule, last, wins. This first test reads the raw
			// maxbillqty; the others use converted values. Example with converted max 100, min 10,
			// packing 6: a request of 120 gives 100, 25 gives 30, and 8 gives 10.
			if (ZERO.compareTo(maxbillqty) == 0) {
				// 最大订货量未填写时，包装基数为0取已采购数量，否则为包装基数的整数倍
				if (ZERO.compareTo(packingBaseQty) == 0) {
					quotaQty = baseUnitQty;
				} else {
					// divide to scale 0 with UP rounds the number of packs up, and multiplying
					// turns it back into a quantity: 25 with packing 6 gives 5 packs, 30; an exact
					// 24 stays 24.
					quotaQty = baseUnitQty.divide(packingBaseQty, 0, RoundingMode.UP).multiply(packingBaseQty);
				}
			}
			//已采购数量大于等于最大订货量，取最大订货量
			if (baseUnitQty.compareTo(finalmaxbillqty) >= 0 && finalmaxbillqty.compareTo(ZERO)>0) {
				quotaQty = finalmaxbillqty;
				
			}
			//已采购数量大于最小订货量,并且小于最大订货量 为包装基数的整数倍
			if (baseUnitQty.compareTo(finalminbillqty) > 0
					&& baseUnitQty.compareTo(finalmaxbillqty) < 0) {
				//若包装基数不存在，取已采购数量
				if (ZERO.compareTo(packingBaseQty) == 0) {
					quotaQty = baseUnitQty;
					//若包装基数大于0，已采购数量为包装基数的整数倍
				} else {
					// Same pack rounding; the result can pass the converted maximum, e.g. 98 with
					// packing 6 and max 100 gives 17 packs, 102.
					quotaQty = baseUnitQty.divide(packingBaseQty, 0, RoundingMode.UP).multiply(packingBaseQty);
				}
			}
			//已采购数量 小于等于 最小订货量 取最小订货量
			if (baseUnitQty.compareTo(finalminbillqty) <= 0) {
				// Because this runs last, a request at or below the minimum always ends at the
				// converted minimum, even after the max-zero branch set a packed value.
				quotaQty = finalminbillqty;
			}
			
			// Returns the chosen quantity with the converted limits and the packing base as read
			// from the entry.
			return QuotaCalculateDTO.acceptSourceList(quotaQty, finalmaxbillqty, finalminbillqty, packingBaseQty);
		}
	}

	/**
	 * 根据指定业务时间查找源清单，计算目标定额数量
	 *
	 * @param supplierid
	 * @param orgid
	 * @param materialId
	 * @param baseUnitQty
	 * @param baseUnit
	 * @param bizTime       业务计算时间
	 * @param materialmasterid
	 * @return
	 * @throws KDBizException
	 */
	public static QuotaCalculateDTO calculateMSQuotaQty(Long supplierid, Long orgid, Long materialId, BigDecimal baseUnitQty, DynamicObject baseUnit,Date bizTime,Long materialmasterid) throws KDBizException {

        //1.1 查找源清单
        {
            // Same filter and decision as calculateQuotaQty, but bizTime comes from the caller, so
            // any time of day on it changes which entries count as effective or expired at the
            // boundary days.
            QFilter qFilter = new QFilter("org", "=", orgid);
            qFilter.and(new QFilter("supplier", "=", supplierid));
            qFilter.and(new QFilter("entryentity.material", "=", materialId));
            qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
            qFilter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
            qFilter.and(new QFilter("entryentity.effectdate", "<=", bizTime));
            qFilter.and(new QFilter("entryentity.expirydate", ">=", bizTime));
            qFilter.and(new QFilter("entryentity.frozenstatus", "=", FrozenStatusEnum.UNFROZEN.getValue()));
            List<String> selectlistFields = new ArrayList<>();
            Collections.addAll(selectlistFields, "id", "entryentity.id", "entryentity.material", "entryentity.purchaseunit", "entryentity.expirydate");
            Collections.addAll(selectlistFields, "entryentity.maxbillqty", "entryentity.minbillqty", "entryentity.packingbaseqty", "entryentity.effectdate");

            String selectFields = selectlistFields.stream().collect(Collectors.joining(","));
            DynamicObject sourceListEntry = QueryServiceHelper.queryOne("pm_sourcelist",
                    selectFields, qFilter.toArray());

            BigDecimal quotaQty = ZERO;
            //1.2 若无源清单，以采购数量为准
            if (sourceListEntry == null) {

                quotaQty = baseUnitQty;
                // No matching entry: pass-through result with zero limits.
                return QuotaCalculateDTO.acceptSourceList(quotaQty, ZERO, ZERO, ZERO);
            }

            //1.3 源清单不为空
            //获取有效开始
            Date startdate = sourceListEntry.getDate("entryentity.effectdate");
            Date enddate = sourceListEntry.getDate("entryentity.expirydate");
            //不满足有效期 以采购数量
            if (bizTime.before(startdate) || bizTime.after(enddate)) {
                // Dates on the returned entry outside the window give the pass-through result as
                // well.
                quotaQty = baseUnitQty;
                return QuotaCalculateDTO.acceptSourceList(quotaQty, ZERO, ZERO, ZERO);
            }
            //执行计算
            //1.4 决策
            //最大订货量
            final BigDecimal maxbillqty = sourceListEntry.getBigDecimal("entryentity.maxbillqty");
            //最小订货量
            final BigDecimal minbillqty = sourceListEntry.getBigDecimal("entryentity.minbillqty");
            //包装基数
            final BigDecimal packingBaseQty = sourceListEntry.getBigDecimal("entryentity.packingbaseqty");
            //采购单位
            final Long purchaseunit = sourceListEntry.getLong("entryentity.purchaseunit");

            //获得最大两个订货量到库存单位数量
            BigDecimal finalmaxbillqty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, purchaseunit, maxbillqty, baseUnit);

            // Limits are converted to baseUnit exactly as in calculateQuotaQty; the packing base
            // again stays unconverted.
            BigDecimal finalminbillqty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, purchaseunit, minbillqty, baseUnit);

            // Same ordered overwrite rules: raw max zero uses packing rounding, then the max cap,
            // then packing between min and max, and finally the min floor.
            if (ZERO.compareTo(maxbillqty) == 0) {
                // 最大订货量未填写时，包装基数为0取已采购数量，否则为包装基数的整数倍
                if (ZERO.compareTo(packingBaseQty) == 0) {
                    quotaQty = baseUnitQty;
                } else {
                    quotaQty = baseUnitQty.divide(packingBaseQty, 0, RoundingMode.UP).multiply(packingBaseQty);
                }
            }
            //已采购数量大于等于最大订货量，取最大订货量
            if (baseUnitQty.compareTo(finalmaxbillqty) >= 0 && finalmaxbillqty.compareTo(ZERO)>0) {
                quotaQty = finalmaxbillqty;

            }
            //已采购数量大于最小订货量,并且小于最大订货量 为包装基数的整数倍
            if (baseUnitQty.compareTo(finalminbillqty) > 0
                    && baseUnitQty.compareTo(finalmaxbillqty) < 0) {
                //若包装基数不存在，取已采购数量
                if (ZERO.compareTo(packingBaseQty) == 0) {
                    quotaQty = baseUnitQty;
                    //若包装基数大于0，已采购数量为包装基数的整数倍
                } else {
                    // Packs rounded up: ceil(qty / packing) times packing.
                    quotaQty = baseUnitQty.divide(packingBaseQty, 0, RoundingMode.UP).multiply(packingBaseQty);
                }
            }
            //已采购数量 小于等于 最小订货量 取最小订货量
            if (baseUnitQty.compareTo(finalminbillqty) <= 0) {
                // Last rule, so it overrides any earlier assignment for requests at or below the
                // minimum.
                quotaQty = finalminbillqty;
            }

            return QuotaCalculateDTO.acceptSourceList(quotaQty, finalmaxbillqty, finalminbillqty, packingBaseQty);
        }
    }
	
	/**
	 * 计算历史采购订单总单据量
	 * 这里可以使用map<supplierId,BigDecimal> 存储每个供应商对应的累计采购数量
	 */
	public static HashMap<Long,BigDecimal> calculateHistoryPurchaseBillQty(Long orgid,DynamicObject material,DynamicObject quotaSchema,DynamicObject unit) throws KDBizException{
		
		//根据定额方案信息配置-计算周期的配置来计算历史订单
		String calculatecycle = quotaSchema.getString("calculatecycle");
		// The primary key is cast to Long, so material must carry a Long id.
		Long materialId = (Long)material.getPkValue();
		// Today from the system clock is the end of every cycle window in this method.
		LocalDate localDate = LocalDate.now();
		QFilter qFilter = null;
		LocalDate startDate = null;
		// Switching on a null calculatecycle throws NullPointerException; an unknown code matches
		// no case and leaves qFilter null, which yields an empty map.
		switch (calculatecycle) {
		case "A": {
			Date startday = quotaSchema.getDate("startday");
			// Cycle A matches only orders whose biztime equals the scheme's start day, with no
			// range.
			qFilter = new QFilter("biztime", "=", startday);
			break;
		}
		case "B": {
			String startweekday = quotaSchema.getString("startweekday");
			// Compared with ISO day-of-week values from getDayOfWeek, Monday 1 through Sunday 7.
			int convertingWeekNum = CalculateCycleDTO.convertWeekNum(startweekday);
			int dayOfWeek = localDate.getDayOfWeek().getValue();
			// sysToday的周数大于本周周期的起始天 需减去当差日
			if(dayOfWeek>=convertingWeekNum) {
				int sumDay = dayOfWeek - convertingWeekNum ;
				startDate = localDate.minusDays(sumDay);
			} else {
				int beleft = dayOfWeek - convertingWeekNum;
				startDate = localDate.minusWeeks(1L).minusDays(beleft);
			}
			// Both bounds are inclusive, so order biztime must fall from startDate through today.
			qFilter = new QFilter("biztime", ">=", startDate);
			qFilter.and(new QFilter("biztime", "<=", localDate));
			break;
		}
		case "C": {
			String startmonthday = quotaSchema.getString("startmonthday");
			int dayOfMonth = localDate.getDayOfMonth();
			int monthNum = CalculateCycleDTO.convertMonthNum(startmonthday);
			// Month version of the same rule: day 5 with start day 20 gives beleft -15, so one
			// month back and then 15 days forward reaches day 20 of the previous month.
			if(dayOfMonth>=monthNum) {
				int sumDay = dayOfMonth - monthNum ;
				startDate = localDate.minusDays(sumDay);
			} else {
				int beleft = dayOfMonth - monthNum;
				startDate = localDate.minusMonths(1L).minusDays(beleft);
			}
			qFilter = new QFilter("biztime", ">=", startDate);
			qFilter.and(new QFilter("biztime", "<=", localDate));
			break;
		}
		case "D": {
			// Quarter start is computed from its own LocalDate.now() call, not from localDate.
			startDate = getCurrentQuarterStartDate();
			qFilter = new QFilter("biztime", ">=", startDate);
			qFilter.and(new QFilter("biztime", "<=", localDate));
			break;
		}
		case "E": {
			// Year to date, from the first day of today's year.
			startDate = LocalDate.of(localDate.getYear(), 1,1);
			qFilter = new QFilter("biztime", ">=", startDate);
			qFilter.and(new QFilter("biztime", "<=", localDate));
			break;
		}
		case "F": {
			Date startotherday = quotaSchema.getDate("startotherday");
			// Cycle F takes its start date from the scheme and runs through today.
			qFilter = new QFilter("biztime", ">=", startotherday);
			qFilter.and(new QFilter("biztime", "<=", localDate));
			break;
		}
		}
		
		//返回每个供应商的历史订单数量
		HashMap<Long,BigDecimal> allSupplierQtyMap = new HashMap<>(10);
		
		//满足定额生成条件的累积采购数
		if(qFilter!=null) {
			//单据状态为已审核
			qFilter.and(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));
			qFilter.and(new QFilter("org", "=", orgid));
			qFilter.and(new QFilter(BILLENTRYMATERIAL, "=", materialId));
			//查询累计采购数量
			DataSet alldataSet = QueryServiceHelper.queryDataSet(DATASETSYMBOL, "pm_purorderbill",
					BILLENTRYBASEQTY + ",supplier",qFilter.toArray(),BILLENTRYBASEQTY);
			//返回每个供应商的订单合计数量
			DataSet allresult = alldataSet.groupBy(new String[] {"supplier"}).sum(BILLENTRYBASEQTY).finish();
			//存入哈希表
			for(Row row : allresult) {
				//供应商id
				Long supplierId = row.getLong("supplier");
				BigDecimal oneSupplierBaseqty = row.getBigDecimal(BILLENTRYBASEQTY);
				// Each supplier appears once after grouping, so put never overwrites; suppliers
				// without orders in the window are absent rather than mapped to zero.
				allSupplierQtyMap.put(supplierId, oneSupplierBaseqty);
			}
			// The result DataSet and its source are both closed after iteration to release them.
			allresult.close();
			alldataSet.close();
		}
		//把累计采购信息返回 
		return allSupplierQtyMap;
	}

	/**
	 * 根据定额周期方案配置信息计算历史已采购数量
	 * @param orgid 当前组织
	 * @param material 物料
	 * @param quotaSchema 周期方案
	 * @param unit 单位
	 * @param localDate 定额计算的起始日期
	 * @return 累计已采购数量 (基本单位)
	 * @throws KDBizException
	 */
	public static BigDecimal calculateMSHistoryPurchaseBillQty(Long orgid,DynamicObject material,DynamicObject quotaSchema,DynamicObject unit,LocalDate localDate) throws KDBizException {
    	//根据定额方案信息配置-计算周期的配置来计算历史订单
    	String calculatecycle = quotaSchema.getString("calculatecycle");
    	// Cycle handling matches calculateHistoryPurchaseBillQty, except that localDate comes from
    	// the caller and also sets the quarter start, so the window ends on that date.
    	Long materialId = (Long)material.getPkValue();
    	QFilter qFilter = null;
    	LocalDate startDate = null;
    	switch (calculatecycle) {
    	case "A": {
    		Date startday = quotaSchema.getDate("startday");
    		qFilter = new QFilter("biztime","=",startday);
    		break;
    		}
    	case "B": {
    		String startweekday = quotaSchema.getString("startweekday");
    		int convertingWeekNum = CalculateCycleDTO.convertWeekNum(startweekday);
    		int dayOfWeek = localDate.getDayOfWeek().getValue();
    		// sysToday的周数大于本周周期的起始天 需减去当差日
    		if(dayOfWeek>=convertingWeekNum) {
    			int sumDay = dayOfWeek - convertingWeekNum ;
    			startDate = localDate.minusDays(sumDay);
    		}else {
    			int beleft = dayOfWeek - convertingWeekNum;
    			startDate = localDate.minusWeeks(ONE).minusDays(beleft);
    		}
    		qFilter = new QFilter("biztime",">=",startDate);
    		qFilter.and(new QFilter("biztime","<=",localDate));
    		break;
    	}
    	case "C": {
    		String startmonthday = quotaSchema.getString("startmonthday");
    		int dayOfMonth = localDate.getDayOfMonth();
    		int monthNum = CalculateCycleDTO.convertMonthNum(startmonthday);
    		if(dayOfMonth>=monthNum) {
    			int sumDay = dayOfMonth - monthNum ;
    			startDate = localDate.minusDays(sumDay);
    		}else {
    			int beleft = dayOfMonth - monthNum;
    			startDate = localDate.minusMonths(ONE).minusDays(beleft);
    		}
    		qFilter = new QFilter("biztime",">=",startDate);
    		qFilter.and(new QFilter("biztime","<=",localDate));
    		break;
    	}
    	case "D": {
    		// Quarter start is taken from the supplied date, not from the clock.
    		startDate = getQuarterStartDate(localDate);
    		qFilter = new QFilter("biztime", ">=", startDate);
    		qFilter.and(new QFilter("biztime", "<=", localDate));
    		break;
    	}
    	case "E": {
    	// January 1 of the given date's year, written with ONE.
    	startDate = LocalDate.of(localDate.getYear(), ONE,ONE);
		qFilter = new QFilter("biztime", ">=", startDate);
		qFilter.and(new QFilter("biztime", "<=", localDate));
		break;
    	}
    	case "F": {
    		Date startotherday = quotaSchema.getDate("startotherday");
    		qFilter = new QFilter("biztime",">=",startotherday);
    		qFilter.and(new QFilter("biztime", "<=", localDate));
    		break;
    	}
    	}
    	//默认是0.0
    	BigDecimal totalBaseqty = ZERO;
    	//满足定额生成条件的累积已采购数量
    	if(qFilter!=null) {
    		//单据状态为已审核
    		qFilter.and(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));
        	qFilter.and(new QFilter("org", "=", orgid));
        	qFilter.and(new QFilter(BILLENTRYMATERIAL, "=", materialId));
        	//查询累计采购数量
        	DataSet alldataSet = QueryServiceHelper.queryDataSet(DATASETSYMBOL, "pm_purorderbill", 
        			BILLENTRYBASEQTY, qFilter.toArray(),BILLENTRYBASEQTY);

        	// Empty groupBy keys aggregate all matching rows into one total, regardless of
        	// supplier.
        	DataSet allresult = alldataSet.groupBy().sum(BILLENTRYBASEQTY).finish();

        	//返回每条记录
        	for(Row row : allresult) {
        		// Keeps the last row's sum; ZERO remains only if the result has no rows.
        		totalBaseqty = row.getBigDecimal(BILLENTRYBASEQTY);
        	}
        	allresult.close();
        	alldataSet.close();
		}
    	//把累计采购信息返回
    	return totalBaseqty;
    }

	/**
	 * 根据时间计算定额配额历史配置获取
	 * 据具体日期计算具体供应商定额配额
	 * @param orgid 组织
	 * @param material 物料
	 * @param quotaSchema 定额方案
	 * @param supplier 供应商
	 * @param unit 基本单位
	 * @param allBillQty 总累计采购数量
	 * @return 供货协议中供应商定额比率
	 * @throws KDBizException 
	 */
	public static BigDecimal calculateHistoryQuotaRate(Long orgid,DynamicObject material,DynamicObject quotaSchema,DynamicObject supplier,DynamicObject unit,BigDecimal allBillQty) throws KDBizException{

		
		//根据定额方案信息配置-计算周期的配置来计算历史订单
		String calculatecycle = quotaSchema.getString("calculatecycle");
		// Builds the same cycle window as calculateHistoryPurchaseBillQty from today's date, then
		// narrows it to one supplier.
		Long materialId = (Long)material.getPkValue();
		LocalDate localDate = LocalDate.now();
		QFilter qFilter = null;
		LocalDate startDate = null;
		switch (calculatecycle) {
		case "A": {
			Date startday = quotaSchema.getDate("startday");
			qFilter = new QFilter("biztime", "=", startday);
			break;
		}
		case "B": {
			String startweekday = quotaSchema.getString("startweekday");
			int convertingWeekNum = CalculateCycleDTO.convertWeekNum(startweekday);
			int dayOfWeek = localDate.getDayOfWeek().getValue();
			// sysToday的周数大于本周周期的起始天 需减去当差日
			if(dayOfWeek>=convertingWeekNum) {
				int sumDay = dayOfWeek - convertingWeekNum ;
				startDate = localDate.minusDays(sumDay);
			} else {
				int beleft = dayOfWeek - convertingWeekNum;
				startDate = localDate.minusWeeks(1L).minusDays(beleft);
			}
			qFilter = new QFilter("biztime", ">=", startDate);
			qFilter.and(new QFilter("biztime", "<=", localDate));
			break;
		}
		case "C": {
			String startmonthday = quotaSchema.getString("startmonthday");
			int dayOfMonth = localDate.getDayOfMonth();
			int monthNum = CalculateCycleDTO.convertMonthNum(startmonthday);
			if(dayOfMonth>=monthNum) {
				int sumDay = dayOfMonth - monthNum ;
				startDate = localDate.minusDays(sumDay);
			} else {
				int beleft = dayOfMonth - monthNum;
				startDate = localDate.minusMonths(1L).minusDays(beleft);
			}
			qFilter = new QFilter("biztime", ">=", startDate);
			qFilter.and(new QFilter("biztime", "<=", localDate));
			break;
		}
		case "D": {
			startDate = getCurrentQuarterStartDate();
			qFilter = new QFilter("biztime", ">=", startDate);
			qFilter.and(new QFilter("biztime", "<=", localDate));
			break;
		}
		case "E": {
			startDate = LocalDate.of(localDate.getYear(), 1,1);
			qFilter = new QFilter("biztime", ">=", startDate);
			qFilter.and(new QFilter("biztime", "<=", localDate));
			break;
		}
		case "F": {
			Date startotherday = quotaSchema.getDate("startotherday");
			qFilter = new QFilter("biztime", ">=", startotherday);
			qFilter.and(new QFilter("biztime", "<=", localDate));
			break;
		}
		}
		
		//一.获得对应供应商每次采购累积量  此处每个供应商计算一个定额量
		BigDecimal supplierBaseqty = ZERO;
		
		//满足定额生成条件的累积采购数
		if(qFilter!=null) {
			//单据状态为已审核
			qFilter.and(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));
			qFilter.and(new QFilter("org", "=", orgid));
			qFilter.and(new QFilter(BILLENTRYMATERIAL, "=", materialId));
			// Restricting to the supplier's primary key makes the sum this supplier's part of the
			// window; supplier must be non-null.
			qFilter.and(new QFilter("supplier", "=", supplier.getPkValue()));
			DataSet supplierdataSet = QueryServiceHelper.queryDataSet(DATASETSYMBOL, "pm_purorderbill",
					BILLENTRYBASEQTY,qFilter.toArray(),BILLENTRYBASEQTY);
			//返回该供应商的累计订单数量 
			DataSet supplierresult = supplierdataSet.groupBy().sum(BILLENTRYBASEQTY).finish();
			for(Row row : supplierresult) {
				supplierBaseqty = row.getBigDecimal(BILLENTRYBASEQTY);
			}
			supplierresult.close();
			supplierdataSet.close();

		}
		
		//2.计算该供应商的历史产生某一物料定额的定额池占比 历史占比
		BigDecimal historyRate = supplierBaseqty.multiply(BigDecimal.valueOf(100L)).divide(allBillQty,2,RoundingMode.HALF_UP);
		
		//将每次计算的定额比率返回  类似比如60.78
		return historyRate;
	}

    /**
     * 根据时间计算定额配额历史配置获取
     * 据具体日期计算具体供应商定额配额
     *
     * @param orgid       组织
     * @param material    物料
     * @param quotaSchema 定额方案
     * @param supplier    供应商
     * @param unit        基本单位
     * @param allBillQty  总采购数
     * @param localDate   比较时间
     * @return 供货协议中供应商定额比率
     * @throws KDBizException
     */
    public static BigDecimal calculateMSHistoryQuotaRate(Long orgid, DynamicObject material, DynamicObject quotaSchema, DynamicObject supplier, DynamicObject unit, BigDecimal allBillQty,LocalDate localDate) throws KDBizException {

        //根据定额方案信息配置-计算周期的配置来计算历史订单
        String calculatecycle = quotaSchema.getString("calculatecycle");
        // Same as calculateHistoryQuotaRate, with localDate from the caller as the window end and
        // quarter reference.
        Long materialId = (Long) material.getPkValue();

        QFilter qFilter = null;
        LocalDate startDate = null;
        switch (calculatecycle) {
            case "A": {
                Date startday = quotaSchema.getDate("startday");
                qFilter = new QFilter("biztime", "=", startday);
                break;
            }
            case "B": {
                String startweekday = quotaSchema.getString("startweekday");
                int convertingWeekNum = CalculateCycleDTO.convertWeekNum(startweekday);
                int dayOfWeek = localDate.getDayOfWeek().getValue();
                // sysToday的周数大于本周周期的起始天 需减去当差日
                if (dayOfWeek >= convertingWeekNum) {
                    int sumDay = dayOfWeek - convertingWeekNum;
                    startDate = localDate.minusDays(sumDay);
                } else {
                    int beleft = dayOfWeek - convertingWeekNum;
                    startDate = localDate.minusWeeks(1L).minusDays(beleft);
                }
                qFilter = new QFilter("biztime", ">=", startDate);
                qFilter.and(new QFilter("biztime", "<=", localDate));
                break;
            }
            case "C": {
                String startmonthday = quotaSchema.getString("startmonthday");
                int dayOfMonth = localDate.getDayOfMonth();
                int monthNum = CalculateCycleDTO.convertMonthNum(startmonthday);
                if (dayOfMonth >= monthNum) {
                    int sumDay = dayOfMonth - monthNum;
                    startDate = localDate.minusDays(sumDay);
                } else {
                    int beleft = dayOfMonth - monthNum;
                    startDate = localDate.minusMonths(1L).minusDays(beleft);
                }
                qFilter = new QFilter("biztime", ">=", startDate);
                qFilter.and(new QFilter("biztime", "<=", localDate));
                break;
            }
            case "D": {
                // Quarter start comes from the supplied date.
                startDate = getQuarterStartDate(localDate);
                qFilter = new QFilter("biztime", ">=", startDate);
                qFilter.and(new QFilter("biztime", "<=", localDate));
                break;
            }
            case "E": {
                startDate = LocalDate.of(localDate.getYear(), 1, 1);
                qFilter = new QFilter("biztime", ">=", startDate);
                qFilter.and(new QFilter("biztime", "<=", localDate));
                break;
            }
            case "F": {
                Date startotherday = quotaSchema.getDate("startotherday");
                qFilter = new QFilter("biztime", ">=", startotherday);
                qFilter.and(new QFilter("biztime", "<=", localDate));
                break;
            }
        }

        //一.获得对应供应商每次采购累积量  此处每个供应商计算一个定额量
        BigDecimal supplierBaseqty = ZERO;

        //满足定额生成条件的累积采购数
        if (qFilter != null) {
            //单据状态为已审核
            qFilter.and(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));
            qFilter.and(new QFilter("org", "=", orgid));
            qFilter.and(new QFilter(BILLENTRYMATERIAL, "=", materialId));
            // The supplier's primary key limits the sum to that supplier's orders.
            qFilter.and(new QFilter("supplier", "=", supplier.getPkValue()));
            DataSet supplierdataSet = QueryServiceHelper.queryDataSet(DATASETSYMBOL, "pm_purorderbill",
                    BILLENTRYBASEQTY, qFilter.toArray(), BILLENTRYBASEQTY);
            //返回该供应商的累计订单数量
            DataSet supplierresult = supplierdataSet.groupBy().sum(BILLENTRYBASEQTY).finish();
            for (Row row : supplierresult) {
                supplierBaseqty = row.getBigDecimal(BILLENTRYBASEQTY);
            }
            supplierresult.close();
            supplierdataSet.close();

        }

        //2.计算该供应商的历史产生某一物料定额的定额池占比 历史占比
        BigDecimal historyRate = supplierBaseqty.multiply(BigDecimal.valueOf(100L)).divide(allBillQty, 2, RoundingMode.HALF_UP);

        //将每次计算的定额比率返回  类似比如60.78
        return historyRate;
    }
    
   /**
	* 获得本季度第一天
	* @return
	*/
    public static LocalDate getCurrentQuarterStartDate() {
    		// Maps today's month to the first month of its quarter (1-3 to 1, 4-6 to 4, 7-9 to 7,
    		// 10-12 to 10), always on day 1 of today's year. Since the month is always 1 to 12,
    		// exactly one branch matches and the result is never null.
    		LocalDate localDate = LocalDate.now();
    		int month = localDate.getMonthValue();
    		LocalDate quarterstartdate = null;
    		if(1<=month && month<=3) {
    		  quarterstartdate = LocalDate.of(localDate.getYear(), 1, 1);
    		} 
    		if(4<=month&&month<=6) {
                quarterstartdate = LocalDate.of(localDate.getYear(), 4, 1);
        	    }
    		if(7<=month&&month<=9) {
                quarterstartdate = LocalDate.of(localDate.getYear(), 7, 1);
        	    }
    		if(10<=month&&month<=12) {
                quarterstartdate = LocalDate.of(localDate.getYear(), 10, 1);
        	    }
    		return quarterstartdate;
    }

    /**
	* 获得季度第一天
	* @param localDate
	* @return
	*/
    public static LocalDate getQuarterStartDate(LocalDate localDate) {
    		// Same mapping as getCurrentQuarterStartDate, but for the given date: month 5 yields
    		// day 1 of month 4 of that date's year. A null argument throws NullPointerException.
    		int month = localDate.getMonthValue();
    		LocalDate quarterstartdate = null;
    		if(1<=month && month<=3) {
    		  quarterstartdate = LocalDate.of(localDate.getYear(), 1, 1);
    		} 
    		if(4<=month&&month<=6) {
                quarterstartdate = LocalDate.of(localDate.getYear(), 4, 1);
        	    }
    		if(7<=month&&month<=9) {
                quarterstartdate = LocalDate.of(localDate.getYear(), 7, 1);
        	    }
    		if(10<=month&&month<=12) {
                quarterstartdate = LocalDate.of(localDate.getYear(), 10, 1);
        	    }
    		return quarterstartdate;
    }

    /**
	 * 辅助单位计算
	 * 该方法计算辅助单位数量
	 * @param material 物料
	 * @param auxUnit 辅助单位
	 * @param resultUnit 要计算到的单位
	 * @param quotaQty 要计算的数量
	 * @return
	 * @throws KDBizException
	 */
    public static BigDecimal changeAuxQty(DynamicObject material,DynamicObject auxUnit,
    		 DynamicObject resultUnit,BigDecimal quotaQty) throws KDBizException {
    	//要计算返回的辅助数量
    	BigDecimal resultUnitAuxQty = BigDecimal.ZERO;
        // 判断物料是否存在
        if (material != null) {
    		// The material's masterid reference supplies the master id that the conversion needs.
    		DynamicObject master = material.getDynamicObject("masterid");
    		
    			// A missing unit or master leaves the result at ZERO instead of throwing; quotaQty
    			// is passed on as given.
    			if (resultUnit != null && auxUnit != null
    					&& master != null) {
    				Long masterId = (Long) master.getPkValue();
    				//获得转换的数量
    				resultUnitAuxQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, resultUnit, quotaQty, auxUnit);
    			}
        }
		// ZERO whenever material, its master, or either unit is null; otherwise the converted
		// quantity from BillQtyAndUnitHelper.
		return resultUnitAuxQty;
    }


}
