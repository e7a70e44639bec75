/*
 * Fills in missing defaults on purchase requisition bills and works out their line amounts.
 * completeBillInfo runs a fixed chain of private setters on each bill: header status and date,
 * business type, applicant, department, currency and version, then line type, material, quantity,
 * operator, organisations and dates on each entry, and finally calcuAmount. The chain has an
 * order: later steps read values that earlier steps write, such as billstatus, biztime, baseunit
 * and unit. batchSetPurApplyDefValue is a separate pass that reuses getAmount for the money fields
 * and caches per-organisation lookups across the whole batch. The two operator-lookup methods read
 * the purchase operator and material control entity and map each material to an operator and an
 * operator group.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BillTypeHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.enums.BizCancelStatusEnum;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.ChangeStatusEnum;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;
import kd.scmc.pm.enums.RowCloseStatusEnum;
import kd.scmc.pm.enums.RowTerminateStatusEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.enums.UnitConvertDirEnum;
import kd.scmc.pm.utils.CommonUtils;

/**
 * Description: 请购单服务帮助类
 */
public class PurApplyBillHelper {
	
	/**
	 * Only batchSetPurApplyDefValue writes to this logger, when a bill has no main organisation.
	 */
	private static final Log log = LogFactory.getLog(PurApplyBillHelper.class);
	
    /**
     * Entity read by both getMaterialFitOperator variants to find operator and material control
     * records.
     */
    private static final String ENTITYNAME = "msbd_puropermaterctrl";
    /**
     * Shared constants used by getAmount for zero checks and for the 1 + tax rate divisor.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    private static final BigDecimal ONE = BigDecimal.ONE;
    
    /**
     * 补全请购单信息
     * @param bills
     * @return
     */
	public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills) {
        // Returns the same list it was given, with its bills changed in place. A null or empty
        // list comes back as is, and a bill that cannot be completed stays in the list untouched.
        if (CommonUtils.isNull(bills)) {
            return bills;
        }
        // Shared by every bill and entry in this call, so a line type or organisation default is
        // looked up once per key for the whole batch, not once per entry.
        Map<String, Object> cacheMap = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");
            // A bill without an organisation gets no defaults at all, because the currency,
            // operator and entry organisation lookups below all start from it.
            if (org == null) {
                continue;
            }
            DynamicObject billType = bill.getDynamicObject("billtype");
            if (billType == null) {
                // 补齐默认单据类型
                billType = BillTypeHelper.getDefaultBillTypeObject("pm_purapplybill");
                // If no default bill type exists either, the bill is skipped. Every later step,
                // setDefaultBizType among them, needs the bill type's primary key.
                if (billType == null) {
                    continue;
                }
                bill.set("billtype", billType);
            }
            // Must run before setDefaultOtherInfo and setDefaultEntryStatusAndDate. Both call
            // billstatus.equals and would fail on a null status. This step also sets biztime,
            // which the entry dates are copied from.
            setDefaultHeadStatusAndDate(bill);
            setDefaultBizType(bill);
            // Filled before setDefaultDept so the department can be taken from the applicant
            // rather than the general default.
            if (bill.getDynamicObject("bizuser") == null) {
                // 补齐默认申请人为登入人
                bill.set("bizuser", UserServiceHelper.getCurrentUser("name"));
            }
            setDefaultDept(bill);
            if (bill.getDynamicObject("currency") == null) {
                // 设置默认币别
                bill.set("currency", CurrencyHelper.getCurrency((Long)org.getPkValue()));
            }
            setDefaultOtherInfo(bill);
            // 设置默认行类型，物料，组织等
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // The per-entry order matters. setDefaultMaterialInfo writes baseunit, unit and
            // auxunit, and setDefaultQty reads them right after to convert quantities.
            for (DynamicObject entry : entrys) {
                setDefaultLineType(bill, entry, cacheMap);
                setDefaultMaterialInfo(entry);
                setDefaultQty(entry);
                setDefaultOperatorGroup(bill, entry);
                setDefaultEntryOrg(bill, entry, cacheMap);
                setDefaultEntryStatusAndDate(bill, entry);
            }
            // Runs last so it sees the quantities defaulted above. It also resolves each entry's
            // tax rate and overwrites the bill total.
            calcuAmount(bill);
        }
        return bills;
    }
	
	/**
	 * @Description 设置默认头状态和日期
	 * @param bill
	 * @return void
	 */
	private static void setDefaultHeadStatusAndDate(DynamicObject bill) {
		// A blank status becomes SAVE, and the local variable is updated too, so the branch below
		// always compares a non-null value.
		String billStatus = bill.getString("billstatus");
		if (kd.mpscmm.msbd.common.utils.CommonUtils.isNull(billStatus)) {
			bill.set("billstatus", StatusEnum.SAVE.getValue());
			billStatus = StatusEnum.SAVE.getValue();
		}
		Date bizTime = bill.getDate("biztime");
		if (kd.mpscmm.msbd.common.utils.CommonUtils.isNull(bizTime)) {
			bill.set("biztime", new Date());
		}
		// A bill still in SAVE or SUBMIT has not yet been audited, closed, cancelled or changed.
		// These fields are forced back to empty and their statuses to the unset values, whatever
		// the incoming data said.
		if (billStatus.equals(StatusEnum.SAVE.getValue()) || billStatus.equals(StatusEnum.SUBMIT.getValue())) {
			bill.set("auditor", null);
			bill.set("auditdate", null);
			bill.set("closer", null);
			bill.set("closedate", null);
			bill.set("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
			bill.set("canceler", null);
			bill.set("canceldate", null);
			bill.set("cancelstatus", BizCancelStatusEnum.UNCANCEL.getValue());
			bill.set("changer", null);
			bill.set("changedate", null);
			bill.set("changestatus", ChangeStatusEnum.UNCHANGE.getValue());
		} else {
			// For any other status, a status that is present is kept. Only a blank status is
			// filled, and when it is, its operator and date are cleared with it.
			if (CommonUtils.isNull(bill.getString("closestatus"))) {
				bill.set("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
				bill.set("closer", null);
				bill.set("closedate", null);
			}
			if (CommonUtils.isNull(bill.getString("cancelstatus"))) {
				bill.set("cancelstatus", BizCancelStatusEnum.UNCANCEL.getValue());
				bill.set("canceler", null);
				bill.set("canceldate", null);
			}
			if (CommonUtils.isNull(bill.getString("changestatus"))) {
				bill.set("changestatus", ChangeStatusEnum.UNCHANGE.getValue());
				bill.set("changer", null);
				bill.set("changedate", null);
			}
		}	
	}
	
	/**
	 * @Description 设置单据默认业务类型
	 * @param bill
	 * @return void
	 */
	private static void setDefaultBizType(DynamicObject bill) {
        // Runs only after completeBillInfo has made sure billtype is non-null, since its primary
        // key is cast and passed on without a null check. An existing biztype is never replaced.
        DynamicObject bizType = bill.getDynamicObject("biztype");
        if (bizType == null) {
            DynamicObject billType = bill.getDynamicObject("billtype");
            bizType = BizTypeHelper.getDefaultBizTypeObject(
            		"pm_purapplybill", (Long) billType.getPkValue(), "pm_billtypeparameter");
            bill.set("biztype", bizType);
        }		
	}
	
	/**
	 * @Description 设置单据默认申请部门
	 * @param bill
	 * @return void
	 */
	private static void setDefaultDept(DynamicObject bill) {
        // 补齐默认申请部门
        DynamicObject dept = bill.getDynamicObject("dept");
        DynamicObject applyer = bill.getDynamicObject("bizuser");
        // An existing department is kept. Otherwise the applicant's default department is used, or
        // the general default when there is no applicant.
        if (dept == null) {
            if (applyer == null) {
                dept = OrgHelper.getDefaultDepartmentObject();
                bill.set("dept", dept);
            } else {
                dept =  OrgHelper.getDefaultDepartmentObject((Long)applyer.getPkValue());
                bill.set("dept", dept);
            }
        }		
	}
	
	/**
	 * @Description 设置默认版本信息
	 * @param bill
	 * @return void
	 */
	private static void setDefaultOtherInfo(DynamicObject bill) {
        // billstatus is non-null here because setDefaultHeadStatusAndDate ran first.
        String billStatus = bill.getString("billstatus");
        String version = bill.getString("version");
        // Version and subversion are forced to "1" for every SAVE or SUBMIT bill, even when a
        // value is present. For other statuses they are only filled when missing.
        if (version == null || billStatus.equals(StatusEnum.SAVE.getValue()) || billStatus.equals(StatusEnum.SUBMIT.getValue())) {
            // 补齐默认版本和子版本
            bill.set("version", "1");
        }
        String subVersion = bill.getString("subversion");
        if (subVersion == null || billStatus.equals(StatusEnum.SAVE.getValue()) || billStatus.equals(StatusEnum.SUBMIT.getValue())) {
            // 补齐默认子版本
            bill.set("subversion", "1");
        }		
	}
	
	/**
	 * @Description 设置默认行类型
	 * @param bill
	 * @param entry
	 * @param cacheMap
	 * @return void
	 */
	private static void setDefaultLineType(DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap) {
		DynamicObject defLineType;
        // Without a business type there is nothing to look a default line type up by, so the entry
        // keeps whatever line type it has, including none.
        DynamicObject bizType = bill.getDynamicObject("biztype");
        if(bizType == null) {
        	return;
        }
        if (entry.get("linetype") == null) {
            // The key joins the business type id and the field name, so a business type with id
            // 100 gives "100linetype". A cached null also counts as a hit, so a missing default is
            // not looked up again.
            String cacheKey = String.valueOf(bizType.getPkValue()) + "linetype";
            if (isCache(cacheMap, cacheKey)) {
                defLineType = (DynamicObject) cacheMap.get(cacheKey);
            } else {
                defLineType = BizTypeHelper.getDefaultLineTypeObject((Long) bizType.getPkValue());
                // 添加缓存
                cacheMap.put(cacheKey, defLineType);
            }
            entry.set("linetype", defLineType);
        }			
	}
	
	/**
	 * @Description 设置物料信息
	 * @param entry
	 * @return void
	 */
	private static void setDefaultMaterialInfo(DynamicObject entry) {
		// Entries without a material, or whose material has no master record, are left as they
		// are.
		DynamicObject material = entry.getDynamicObject("material");
        if (material == null) {
            return;
        }
        DynamicObject masterMaterial = material.getDynamicObject("masterid");
        if (masterMaterial == null) {
            return;
        }
        // materialmasterid and baseunit are always overwritten from the master record, so they
        // stay in step with the chosen material.
        entry.set("materialmasterid", masterMaterial);

        /**
         * 杂项物料，PO、PR上的物料名称（materialname）=为空，取界面输入的；
         * 杂项物料，AFC/IR上的物料名称取自物料主数据的“名称”。
         * 标准物料，所有单据上的物料名称=物料主数据的名称。
         */
        if (masterMaterial.getBoolean("isdisposable")) {
            if (StringUtils.isEmpty(entry.getString("materialname"))) {
                entry.set("materialname", masterMaterial.getString("name"));
            }
        }else {
            entry.set("materialname", masterMaterial.getString("name"));
        }

        // The base unit comes from the master record. The ordering unit is only filled when empty,
        // and it comes from the material's purchase unit, not from the master.
        entry.set("baseunit", masterMaterial.getDynamicObject("baseunit"));
        if (entry.getDynamicObject("unit") == null) {
            entry.set("unit", material.getDynamicObject("purchaseunit"));
        }
        
        // 辅助单位
        DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
        // When the master has no auxiliary unit, both the auxiliary unit and its quantity are
        // cleared. Otherwise an auxiliary unit already on the entry is kept.
        if (auxptyUnit == null) {
            entry.set("auxunit", null);
            entry.set("auxqty", null);
        }else {
        	if (entry.getDynamicObject("auxunit") == null) {
        		entry.set("auxunit", auxptyUnit);
        	}
        }
        // The auxiliary property is cleared only when the flag is exactly false.
        Boolean isuseauxpty = masterMaterial.getBoolean("isuseauxpty");
        if (Boolean.FALSE.equals(isuseauxpty)) {
            entry.set("auxpty", null);
        }		
	}
	
	/**
	 * @Description 设置数量
	 * @param entry
	 * @return void
	 */
	private static void setDefaultQty(DynamicObject entry) {
		// Makes qty and baseqty consistent with each other by filling whichever is blank, as
		// BigDecimalUtil judges blank. It then fills the auxiliary quantity from the base
		// quantity.
		DynamicObject material = entry.getDynamicObject("material");
        if (material == null) {
            return;
        }
        DynamicObject masterMaterial = material.getDynamicObject("masterid");
        // 补齐单位、基本单位数量、辅助单位数量、辅助属性
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal applyQty = entry.getBigDecimal("applyqty");
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        DynamicObject unit = entry.getDynamicObject("unit");
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");

        // The application quantity is the first fallback for an empty ordering quantity. With qty
        // blank and applyqty 5, qty becomes 5 before the conversions below.
        if (BigDecimalUtil.isNotBlank(applyQty) && BigDecimalUtil.isBlank(qty)) {
            qty = applyQty;
            entry.set("qty", qty);
        }

        // Only one direction runs. A blank qty is converted from baseqty (base unit to unit).
        // Otherwise a blank baseqty is converted from qty (unit to base unit). If both are
        // present, neither changes. If both are blank, neither is filled.
        if (BigDecimalUtil.isBlank(qty) && BigDecimalUtil.isNotBlank(baseQty)) {
            qty = MaterialHelper.getDesQtyConv(
                    (Long) masterMaterial.getPkValue(), baseUnit, baseQty, unit, true);
            entry.set("qty", qty);
        } else if (BigDecimalUtil.isBlank(baseQty) && BigDecimalUtil.isNotBlank(qty)) {
            baseQty = MaterialHelper.getDesQtyConv(
                    (Long) masterMaterial.getPkValue(), unit, qty, baseUnit, true);
            entry.set("baseqty", baseQty);
        }

        DynamicObject auxUnit = entry.getDynamicObject("auxunit");
        // With no auxiliary unit the auxiliary quantity is set to zero, not left empty.
        if (auxUnit == null) {
            entry.set("auxqty", BigDecimal.ZERO);
        } else {
            BigDecimal auxQty = entry.getBigDecimal("auxqty");
            if (BigDecimalUtil.isBlank(auxQty)) {
                String unitConvertDir = masterMaterial.getString("unitconvertdir");
                // The auxiliary quantity is derived from the base quantity only for these two
                // conversion directions. For any other direction a blank auxiliary quantity stays
                // blank.
                if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                        || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                    auxQty = BillQtyAndUnitHelper.getDesQtyConv((Long) masterMaterial.getPkValue(),
                            baseUnit, baseQty, auxUnit);
                    entry.set("auxqty", auxQty);
                }
            }
        }		
	}
	
	/**
	 * @Description 设置操作员及其组
	 * @param bill
	 * @param entry
	 * @return void
	 */
	private static void setDefaultOperatorGroup(DynamicObject bill, DynamicObject entry) {
        // 补齐采购员及其组
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject operator = entry.getDynamicObject("entryoperator");
        DynamicObject operatorGroup = entry.getDynamicObject("entryoperatorgroup");

        // A user id of 0 ends the method here, so the entry's operator fields stay as they were.
        long userId = UserServiceHelper.getCurrentUserId();
        if (0 == userId) {
            return;
        }
        // The lookup uses the bill organisation, the current user and the purchase group type. Its
        // result map is read by the keys "operator" and "operatorgroup".
        Map<String, DynamicObject> operatorAndGroup = OperatorGroupHelper
                .getDefaultOperatorAndGroupByOrg((Long) org.getPkValue(), userId, OperatorGrpTypeEnum.PURCHASEGRP.getValue());
        // Operator and group are filled separately, each only when empty, so an entry may end up
        // with a supplied operator and a defaulted group.
        if (!operatorAndGroup.isEmpty()) {
            if (operator == null) {
                entry.set("entryoperator", operatorAndGroup.get("operator"));
            }
            if (operatorGroup == null) {
                entry.set("entryoperatorgroup", operatorAndGroup.get("operatorgroup"));
            }
        }
	}
	
	/**
	 * @Description 设置分录组织信息
	 * @param bill
	 * @param entry
	 * @param cacheMap
	 * @return void
	 */
	private static void setDefaultEntryOrg(DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap) {
		// Fills each empty entry organisation field from OrgHelper, given the bill organisation or
		// a parent value resolved here, and caches each result in cacheMap.
		DynamicObject defaultOrg;
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject purDept = (DynamicObject) entry.get("entrypurdept");
        if (purDept == null && org != null) {
            // Keys join the source id and the field name, for example organisation 100 gives
            // "100entrypurdept". This keeps the five defaults apart while they share one map.
            String cacheKey = String.valueOf(org.getPkValue()) + "entrypurdept";
            if (isCache(cacheMap, cacheKey)) {
                defaultOrg = (DynamicObject) cacheMap.get(cacheKey);
            } else {
                defaultOrg = OrgHelper.getOrgForFormDefObjValue((Long) org.getPkValue(),
                        "15", "01", "toorg");
                // 添加缓存
                cacheMap.put(cacheKey, defaultOrg);
            }
            entry.set("entrypurdept", defaultOrg);
        }

        DynamicObject reqOrg = (DynamicObject) entry.get("entryreqorg");
        if (reqOrg == null && org != null) {
            String cacheKey = String.valueOf(org.getPkValue()) + "entryreqorg";
            if (isCache(cacheMap, cacheKey)) {
                reqOrg = (DynamicObject) cacheMap.get(cacheKey);
            } else {
                reqOrg = OrgHelper.getOrgForFormDefObjValue((Long) org.getPkValue(), "", "02", "fromorg");
                // 添加缓存
                cacheMap.put(cacheKey, reqOrg);
            }
            entry.set("entryreqorg", reqOrg);
        }

        DynamicObject reqDept = (DynamicObject) entry.get("entryreqdept");
        // The requesting department is derived from the requesting organisation, so it needs
        // reqOrg. That may be the entry's own value or the one just defaulted above.
        if (reqDept == null && reqOrg != null) {
            String cacheKey = String.valueOf(reqOrg.getPkValue()) + "entryreqdept";
            if (isCache(cacheMap, cacheKey)) {
                reqDept = (DynamicObject) cacheMap.get(cacheKey);
            } else {
                reqDept = OrgHelper.getOrgForFormDefObjValue(
                        (Long) reqOrg.getPkValue(), "15", "01", "toorg");
                // 添加缓存
                cacheMap.put(cacheKey, reqDept);
            }
            entry.set("entryreqdept", reqDept);
        }

        DynamicObject recOrg = (DynamicObject) entry.get("entryrecorg");
        if (recOrg == null && org != null) {
            String cacheKey = String.valueOf(org.getPkValue()) + "entryrecorg";
            if (isCache(cacheMap, cacheKey)) {
                recOrg = (DynamicObject) cacheMap.get(cacheKey);
            } else {
                recOrg = OrgHelper.getOrgForFormDefObjValue((Long) org.getPkValue(), "02", "05", "toorg");
                // 添加缓存
                cacheMap.put(cacheKey, recOrg);
            }
            entry.set("entryrecorg", recOrg);
        }
        DynamicObject recDept = (DynamicObject) entry.get("entryrecdept");
        // Like the requesting department, the receiving department is resolved from the receiving
        // organisation filled just above.
        if (recDept == null && recOrg != null) {
            String cacheKey = String.valueOf(recOrg.getPkValue()) + "entryrecdept";
            if (isCache(cacheMap, cacheKey)) {
                recDept = (DynamicObject) cacheMap.get(cacheKey);
            } else {
                recDept = OrgHelper.getOrgForFormDefObjValue(
                        (Long) recOrg.getPkValue(), "15", "01", "toorg");
                // 添加缓存
                cacheMap.put(cacheKey, recDept);
            }
            entry.set("entryrecdept", recDept);
        }
        // Always overwritten with the bill organisation, even when the entry already had a value.
        entry.set("entrypurog", org);
	}
	
	/**
	 * @Description 设置行项目状态及分录日期
	 * @param bill
	 * @param entry
	 * @return void
	 */
	private static void setDefaultEntryStatusAndDate(DynamicObject bill, DynamicObject entry) {
		// billstatus has already been filled by setDefaultHeadStatusAndDate, so the equals calls
		// below cannot see null.
		String billStatus = bill.getString("billstatus");
        String rowCloseStatus = entry.getString("rowclosestatus");
        String rowTerminateStatus = entry.getString("rowterminatestatus");
        // An unsubmitted bill cannot have closed or terminated rows, so both row statuses are
        // reset. For other statuses only blank values are filled.
        if (billStatus.equals(StatusEnum.SAVE.getValue()) || billStatus.equals(StatusEnum.SUBMIT.getValue())) {
            entry.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
            entry.set("rowterminatestatus", RowTerminateStatusEnum.UNROWTERMINATE.getValue());
        } else {
            if (StringUtils.isEmpty(rowCloseStatus)) {
                entry.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
            }
            if (StringUtils.isEmpty(rowTerminateStatus)) {
                entry.set("rowterminatestatus", RowTerminateStatusEnum.UNROWTERMINATE.getValue());
            }
        }
        // Every entry is marked with the UPDATE change type, whatever it held before.
        entry.set("entrychangetype", ChangeTypeEnum.UPDATE.getValue());
        Date bizTime = bill.getDate("biztime");
        Date purDate = entry.getDate("purdate");
        // Each empty date on the entry takes the bill's business time, which
        // setDefaultHeadStatusAndDate has already filled.
        if (purDate == null) {
            entry.set("purdate", bizTime);
        }
        Date deliverDate = entry.getDate("deliverdate");
        if (deliverDate == null) {
            entry.set("deliverdate", bizTime);
        }
        Date reqdate = entry.getDate("reqdate");
        if (reqdate == null) {
            entry.set("reqdate", bizTime);
        }		
	}
	
	/**
	 * 金额计算
	 *
	 * @param bill
	 * @return bill
	 */
	public static DynamicObject calcAllAmount(DynamicObject bill) {
		// Same work as calcuAmount. The only difference is that the bill is returned, so callers
		// can chain the call.
		calcuAmount(bill);
		return bill;
	}
	
	/**
	 * 金额计算
	 *
	 * @param bill
	 * @return void
	 */
	public static void calcuAmount(DynamicObject bill) {
		// Recomputes every entry's price, tax-inclusive price, amount, tax and total through
		// getAmount. The bill total is rebuilt from zero each call, so it never adds onto a stale
		// figure.
		BigDecimal totalAmountAndTax = BigDecimal.ZERO;
		boolean isTax = bill.getBoolean("istax");
		// 金额和单价的精度取币别
		DynamicObject currency = bill.getDynamicObject("currency");
		// Amounts round to the currency's amount precision, or 10 places when there is no
		// currency. Unit prices always keep 10 places.
		int amountPrecision = (currency == null) ? 10 : currency.getInt("amtprecision");
		int pricePrecision = 10;
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		// 遍历分录
		for (DynamicObject entry : entrys) {
			BigDecimal qty = entry.getBigDecimal("qty");
			BigDecimal price = entry.getBigDecimal("price");
			BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
			// 税率ID
			DynamicObject taxRateId = entry.getDynamicObject("taxrateid");

			// An entry without a tax rate record borrows the one on its material master. That
			// record is reloaded with its rate and dates, and both taxrateid and the numeric
			// taxrate are stored on the entry.
			if (taxRateId == null) {
				DynamicObject material = entry.getDynamicObject("material");
				if (material != null) {
					DynamicObject master = material.getDynamicObject("masterid");
					if (master != null && master.getDynamicObject("taxrate") != null) {
						taxRateId = master.getDynamicObject("taxrate");
						if (taxRateId != null) {
							taxRateId = BusinessDataServiceHelper.loadSingleFromCache(taxRateId.getPkValue(),
									"bd_taxrate", "id, taxrate,activedate,expdate");

							entry.set("taxrateid", taxRateId);
							entry.set("taxrate", taxRateId.getBigDecimal("taxrate"));
						}
					}
				}
			} else {
				// When a tax rate record is present, its rate is copied into taxrate every time,
				// so a hand-edited taxrate is overwritten.
				entry.set("taxrate", taxRateId.getBigDecimal("taxrate"));
			}

			BigDecimal taxRate = entry.getBigDecimal("taxrate");
			// Entries with a null quantity keep their stored amounts and add nothing to the bill
			// total.
			if (qty != null) {
				Map<String, Object> amountMap = getAmount(qty, isTax, price, priceAndTax, taxRate, amountPrecision,
						pricePrecision);
				BigDecimal amount = (BigDecimal) amountMap.get("amount");
				BigDecimal taxAmount = (BigDecimal) amountMap.get("taxamount");
				BigDecimal amountAndTax = (BigDecimal) amountMap.get("amountandtax");
				entry.set("price", amountMap.get("price"));
				entry.set("priceandtax", amountMap.get("priceandtax"));
				entry.set("amount", amount);
				entry.set("taxamount", taxAmount);
				entry.set("amountandtax", amountAndTax);
				totalAmountAndTax = totalAmountAndTax.add(amountAndTax);
			}
		}
		// The bill total counts only entries that had a quantity. A bill with no such entries gets
		// a total of zero.
		bill.set("totalallamount", totalAmountAndTax);
	}
	
	/**
	 * Fills applicant, department, currency, operator, unit and quantity on each bill, then
	 * computes amounts. Three lookups are cached for the whole batch: the current user, each
	 * organisation's operator-matching parameter, and each organisation and material operator
	 * match. Bills without an organisation are logged and skipped.
	 */
	public static List<DynamicObject> batchSetPurApplyDefValue(List<DynamicObject> bills) {
		if (CommonUtils.isNull(bills))
			return bills;
		// 物料控制维度:采购员
		Map<String, Map<String, Object>> materFitOpeMap = new HashMap<String, Map<String, Object>>();
		// Holds the purapplyfitoperator parameter per organisation, keyed as organisation id plus
		// "Operator", for example "100Operator".
		Map<String, Boolean> orgIsUpApplyMap = new HashMap<String, Boolean>();
		// Loaded only when the first bill without an applicant is found, then reused as the
		// applicant for every later bill that lacks one.
		DynamicObject currentUser = null;
		// 1.遍历单据，设置默认值
		for (DynamicObject bill : bills) {
			DynamicObject org = bill.getDynamicObject("org");
			if (org == null) {
				log.info("主业务组织为空。");
				continue;
			}
			// 申请人、申请部门的默认值
			DynamicObject dept = bill.getDynamicObject("dept");
			DynamicObject applyer = bill.getDynamicObject("bizuser");
			if (applyer == null) {
				if (currentUser == null) {
					long currentUserId = UserServiceHelper.getCurrentUserId();
					currentUser = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(currentUserId),
							"bos_user");
				}
				applyer = currentUser;
				bill.set("bizuser", applyer);
			}
			// The department is derived only from the applicant, so it stays empty when no
			// applicant could be found.
			if ((dept == null) && (applyer != null)) {
				dept = OrgHelper.getDefaultDepartmentObject((Long) applyer.getPkValue());
				bill.set("dept", dept);
			}

			Long orgId = (Long) org.getPkValue();

			// 币别默认带出当前组织的本位币
			DynamicObject currency = bill.getDynamicObject("currency");
			if (currency == null) {
				currency = CurrencyHelper.getCurrency(orgId);
				bill.set("currency", currency);
			}

			// 金额和单价的精度取币别
			int amountPrecision = currency == null ? 10 : currency.getInt("amtprecision");
			int pricePrecision = 10;
			boolean isTax = bill.getBoolean("istax");

			BigDecimal totalAmountAndTax = BigDecimal.ZERO;
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			// Collects only the materials of this bill that have no cached operator match yet, so
			// each material is queried once per organisation.
			Set<Long> materialIds = new HashSet<Long>(entrys.size());
			boolean isUpApply = false;
			String entityName = bill.getDataEntityType().getName();
			// Bills of the pm_purplanbill entity never get operators matched from materials.
			if (!entityName.equals("pm_purplanbill")) {
				// 是否更新请购单的采购员和计划未匹配访问关系参数
				if (orgIsUpApplyMap.containsKey(orgId + "Operator")) {
					isUpApply = orgIsUpApplyMap.get(orgId + "Operator");
				} else {
					Object isUpApplyObj = AppParameterHelper.getPmAppParameter(orgId,
							"purapplyfitoperator");
					// Only a Boolean parameter value is cached. Any other value leaves matching
					// off for this bill and is fetched again for the next bill of the same
					// organisation.
					if (isUpApplyObj instanceof Boolean) {
						isUpApply = (Boolean) isUpApplyObj;
						orgIsUpApplyMap.put(orgId + "Operator", (Boolean) isUpApplyObj);
					}
				}
				if (isUpApply) {
					// The material's master record, not the material itself, is what the operator
					// control data is keyed on.
					for (DynamicObject billEntry : entrys) {
						DynamicObject material = billEntry.getDynamicObject("material");
						material = material == null ? null : material.getDynamicObject("masterid");
						if (material != null) {
							// 已在字典(当前组织+当前物料:采购员)中的物料不再查询
							String materialID = String.valueOf(material.getPkValue());
							// The key is the organisation id and the master id joined as strings,
							// so organisation 100 and material 200 give "100200".
							String operatorKey = orgId + materialID;
							if (!materFitOpeMap.containsKey(operatorKey)) {
								materialIds.add((Long) material.getPkValue());
							}
						}
					}
					// 批量获取物料控制维度:采购员
					if (materialIds.size() > 0) {
						// One query covers all the uncached materials of this bill. Materials with
						// no match are not added to the map, so a later bill queries them again.
						Map<Long, Map<String, Object>> operatorMap = getMaterialFitOperatorNew(orgId, materialIds);
						// 放入当前组织+当前物料的字典
						if (operatorMap != null && operatorMap.size() > 0) {
							for (Map.Entry<Long, Map<String, Object>> operatorMaps : operatorMap.entrySet()) {
								materFitOpeMap.put(String.valueOf(orgId) + operatorMaps.getKey(), operatorMaps.getValue());
							}
						}
					}
				}

			}

			// 遍历请购单分录
			for (DynamicObject entry : entrys) {
				DynamicObject material = entry.getDynamicObject("material");
				BigDecimal qty = entry.getBigDecimal("qty");
				BigDecimal applyQty = entry.getBigDecimal("applyqty");
				// 物料默认值
				if (material != null) {
					// An existing materialmasterid on the entry is kept. It is only filled from
					// the material when empty.
					DynamicObject masterMaterial = entry.getDynamicObject("materialmasterid");
					if (masterMaterial == null) {
						masterMaterial = material.getDynamicObject("masterid");
						if (masterMaterial != null) {
							entry.set("materialmasterid", masterMaterial);
						}
					}
					// 获取物料控制维度:采购员
					DynamicObject masterIdObj = material.getDynamicObject("masterid");
					// Matching runs only when the parameter is on, this material has a master, and
					// at least one match is cached for any organisation.
					if (isUpApply && masterIdObj != null && materFitOpeMap.size() > 0
							&& !entityName.equals("pm_purplanbill")) {
						String masterId = String.valueOf(masterIdObj.getPkValue());
						String operatorKey = orgId + masterId;
						DynamicObject entryoperator = entry.getDynamicObject("entryoperator");
						DynamicObject entryoperatorgroup = entry.getDynamicObject("entryoperatorgroup");
						// 如果分录物料的操作员和操作组都为空,再执行后续代码
						if (entryoperator == null && entryoperatorgroup == null) {
							// 放入当前物料的采购员信息
							Map<String, Object> operatorAndGroupMap = materFitOpeMap.get(operatorKey);
							if (operatorAndGroupMap != null) {
								// 放入分录
								entry.set("entryoperator_id", operatorAndGroupMap.get("operator"));
								entry.set("entryoperatorgroup_id", operatorAndGroupMap.get("operatorgroup"));
							}
						}

					}

					DynamicObject unit = entry.getDynamicObject("unit");
					DynamicObject baseUnit = entry.getDynamicObject("baseunit");
					BigDecimal baseQty = entry.getBigDecimal("baseqty");
					// An empty unit takes the material's purchase unit. If that is also missing,
					// the conversion below cannot run.
					if (unit == null) {
						unit = material.getDynamicObject("purchaseunit");
						if (unit != null) {
							entry.set("unit", unit);
						}
					}
					// 基本单位和数量引出计量单位和数量
					if ((unit != null) && (baseUnit != null) && baseQty != null && (masterMaterial != null)
							&& (((qty == null) || (qty.compareTo(BigDecimal.ZERO) == 0))
									&& ((applyQty == null) || (applyQty.compareTo(BigDecimal.ZERO) == 0)))) {
						// Runs only when qty and applyqty are both null or zero and baseqty, unit,
						// base unit and master are all present. The converted value goes to both
						// quantity fields. It also replaces the local qty, so the amounts below
						// use it.
						qty = BillQtyAndUnitHelper.getDesQtyConv((Long) masterMaterial.getPkValue(), baseUnit, baseQty,
								unit);
						if (qty != null) {
							entry.set("qty", qty);
							entry.set("applyqty", qty);
						}
					}

				}

				BigDecimal price = entry.getBigDecimal("price");
				BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
				BigDecimal taxRate = entry.getBigDecimal("taxrate");
				// The same per-entry amount step as calcuAmount. An entry with a null quantity
				// keeps its amounts and adds nothing to the total.
				if (qty != null) {
					Map<String, Object> amountMap = getAmount(qty, isTax, price, priceAndTax, taxRate, amountPrecision,
							pricePrecision);
					BigDecimal amount = (BigDecimal) amountMap.get("amount");
					BigDecimal taxAmount = (BigDecimal) amountMap.get("taxamount");
					BigDecimal amountAndTax = (BigDecimal) amountMap.get("amountandtax");
					entry.set("price", amountMap.get("price"));
					entry.set("priceandtax", amountMap.get("priceandtax"));
					entry.set("amount", amount);
					entry.set("taxamount", taxAmount);
					entry.set("amountandtax", amountAndTax);

					totalAmountAndTax = totalAmountAndTax.add(amountAndTax);
				}
			}
			// Overwrites the bill total with the sum of this pass's tax-inclusive entry amounts.
			bill.set("totalallamount", totalAmountAndTax);

		}
		return bills;
	}

	/**
	 * @Description 设置分录金额
	 * @param qty
	 * @param isTax
	 * @param price
	 * @param priceAndTax
	 * @param taxRate
	 * @param settlePrecision
	 * @param pricePrecision
	 * @return Map<String, Object>
	 */
	private static Map<String, Object> getAmount(BigDecimal qty, boolean isTax, BigDecimal price, BigDecimal priceAndTax,
			BigDecimal taxRate, Integer settlePrecision, Integer pricePrecision) {
		// Derives price, tax-inclusive price, amount, tax and total from one quantity, one of the
		// two prices and a percentage tax rate. Every value is returned in a map under the
		// entity's field names for the caller to write back.
		Map<String, Object> map = new HashMap<>();

		// 金额 = 单价 * 数量
		// 含税金额 = 单价 *（1+税率）* 数量
		// 税额 = 金额 * 税率

		/* 金额相关 */
		BigDecimal amount = ZERO;
		// 税额
		BigDecimal taxAmount = ZERO;
		// 合计金额（含税）
		BigDecimal amountAndTax = ZERO;

		// 税率按百分比存储，换算为小数
		BigDecimal hundred = new BigDecimal("100");
		// The rate is stored as a percentage, so 13 becomes 0.13. A null rate counts as zero,
		// which makes both prices equal and the tax zero.
		taxRate = (taxRate == null) ? ZERO : taxRate.divide(hundred);

		// A null or zero quantity gives zero amounts and returns the prices as passed in. When
		// isTax is set and priceAndTax is non-zero, the tax-inclusive price leads: qty 2,
		// priceAndTax 113, rate 13 and 2 places give price 113/1.13 = 100, total 226.00, tax
		// 226/1.13×0.13 = 26.00 and amount 200.00. If priceAndTax is zero or null, the non-tax
		// price leads even when isTax is set.
		if ((qty == null) || (qty.compareTo(ZERO) == 0)) {
			// 数量为空不进行金额价格的推算
		} else if (isTax && !(priceAndTax == null || priceAndTax.compareTo(ZERO) == 0)) {
			// 指定含税

			// 当含税率存在且含税单价存在时，根据含税单价和含税率反推出单价
			price = priceAndTax.divide(ONE.add(taxRate), pricePrecision, RoundingMode.HALF_UP);

			// 合计金额 = 含税单价 * 数量
			amountAndTax = qty.multiply(priceAndTax).setScale(settlePrecision, RoundingMode.HALF_UP);

			// 税额 = 合计金额 / (1 + 税率) * 税率
			taxAmount = amountAndTax.divide(ONE.add(taxRate), settlePrecision, RoundingMode.HALF_UP).multiply(taxRate)
					.setScale(settlePrecision, RoundingMode.HALF_UP);

			// 金额 = 合计金额 - 税额
			amount = amountAndTax.subtract(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
		} else if (!(price == null || price.compareTo(ZERO) == 0)) {
			// 指定价格即不含税

			// 当含税率存在且单价存在时，根据单价和含税率算出含税单价
			priceAndTax = price.multiply(ONE.add(taxRate)).setScale(pricePrecision, RoundingMode.HALF_UP);

			// 金额 = 单价 * 数量
			amount = qty.multiply(price).setScale(settlePrecision, RoundingMode.HALF_UP);

			// 税额 = 金额 * 税率
			taxAmount = amount.multiply(taxRate).setScale(settlePrecision, RoundingMode.HALF_UP);

			// 合计金额 = 金额 + 税额
			amountAndTax = amount.add(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
		} else {
			// 无单价都为0
		}

		// In the non-tax case, price 100, qty 2 and rate 13 give priceAndTax 113 at 10 places,
		// amount 200.00, tax 26.00 and total 226.00. With neither price given, the amounts stay
		// zero and the prices go back unchanged, null included.
		map.put("price", price);
		map.put("priceandtax", priceAndTax);
		map.put("amount", amount);
		map.put("taxamount", taxAmount);
		map.put("amountandtax", amountAndTax);

		return map;
	}
	@Deprecated
	public static Map<String, Map<String, Object>> getMaterialFitOperator(Long orgPkValue, Set<String> materialIDSet) {
		// Returns null for a null organisation or an empty set, and an empty map when no control
		// record matches. Otherwise the map goes from each requested material master number to the
		// ids of its operator and group.
		if (orgPkValue == null || materialIDSet == null || materialIDSet.size() == 0) {
			return null;
		}
		Map<String, Map<String, Object>> materFitOpeMap = new HashMap<String, Map<String, Object>>(
				materialIDSet.size());
		QFilter qFilter = new QFilter("controldimension", "=", "OPER_MATER");
		QFilter qFilterNumber = new QFilter("entryentity.material.masterid.number", "in", materialIDSet);
		QFilter qFilterOrg = new QFilter("org", "=", orgPkValue);
		QFilter qFilterControlType = new QFilter("controltype", "=", "ALLOW");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		// The query keeps only records with OPER_MATER control dimension, ALLOW control type,
		// enable "1" and status "C", for this organisation and these master numbers, ordered by
		// audit time.
		Map<Object, DynamicObject> purOperMaters = BusinessDataServiceHelper.loadFromCache(ENTITYNAME,
				"id,org,entryentity.seq,entryentity.material,entryentity.operator,entryentity.operatorgroup",
				new QFilter[] { qFilter.and(qFilterOrg).and(qFilterEnable).and(qFilterStatus).and(qFilterControlType)
						.and(qFilterNumber) },
				"audittime");
		if (purOperMaters == null || purOperMaters.isEmpty()) {
			return materFitOpeMap;
		}
		for (DynamicObject dynamicObject : purOperMaters.values()) {
			if (dynamicObject == null) {
				continue;
			}
			DynamicObject orgObj = dynamicObject.getDynamicObject("org");
			// The organisation is checked again on each loaded record, and records for any other
			// organisation are skipped.
			if (orgObj == null || !orgObj.getPkValue().equals(orgPkValue)) {
				continue;
			}
			DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
			if (entryEntity == null) {
				continue;
			}
			// Rows are read from last to first, and a material keeps the first row accepted.
			// Within one record, the lower rows take precedence.
			for (int j = entryEntity.size() - 1; j >= 0; j--) {
				DynamicObject entryObj = entryEntity.get(j);
				DynamicObject material = entryObj.getDynamicObject("material");
				if (material == null || material.get("masterid") == null) {
					continue;
				}
				DynamicObject operator = entryObj.getDynamicObject("operator");
				if (operator == null) {
					continue;
				}
				Object operatorId = operator.getPkValue();
				boolean invalid = operator.getBoolean("invalid");
				if (invalid) {
					continue;
				}
				DynamicObject operatorGroup = entryObj.getDynamicObject("operatorgroup");
				// A row is rejected when the operator is marked invalid, the group is missing, or
				// the group's enable value is "0".
				if (operatorGroup == null || operatorGroup.get("enable").equals("0")) {
					continue;
				}
				DynamicObjectCollection dynamicObjectCollection = operatorGroup
						.getDynamicObjectCollection("entryentity");
				// The operator's own row inside the group can also mark it invalid. If the
				// operator is not listed in the group, the flag checked on the operator record
				// decides.
				for (DynamicObject object : dynamicObjectCollection) {
					Object pkValue = object.getPkValue();
					if (operatorId.equals(pkValue)) {
						invalid = object.getBoolean("invalid");
						break;
					}
				}
				if (invalid) {
					continue;
				}
				String materialIDNum = (String) material.get("masterid.number");
				// Once a material number has a match, later rows and records cannot replace it.
				if (materFitOpeMap.containsKey(materialIDNum)) {
					continue;
				}
				Map<String, Object> operatorAndGroupMap = new HashMap<String, Object>(2);
				// Rows for materials outside the requested set are dropped, even though the query
				// already limited the numbers.
				if (materialIDSet.contains(materialIDNum)) {
					operatorAndGroupMap.put("operator", operator.getPkValue());
					operatorAndGroupMap.put("operatorgroup", operatorGroup.getPkValue());
					materFitOpeMap.put(materialIDNum, operatorAndGroupMap);
				}
			}

		}
		return materFitOpeMap;
	}
	
    public static Map<Long, Map<String, Object>> getMaterialFitOperatorNew(Long orgPkValue, Set<Long> materialIDSet) {
        // Does the same matching as getMaterialFitOperator, but is keyed by master id rather than
        // master number. The disabled-group and invalid-operator checks are also pushed into the
        // query, and the group's own member rows are not consulted. It returns null for a null
        // organisation or an empty set.
        if (orgPkValue == null || materialIDSet == null || materialIDSet.size() == 0) {
            return null;
        }
		Map<Long, Map<String, Object>> materFitOpeMap = new HashMap<Long, Map<String, Object>>(
				materialIDSet.size());
		QFilter qFilter = new QFilter("controldimension", "=", "OPER_MATER");
		QFilter qFilterMaterial = new QFilter("entryentity.material.masterid", "in", materialIDSet);
		QFilter qFilterOrg = new QFilter("org", "=", orgPkValue);
		QFilter qFilterControlType = new QFilter("controltype", "=", "ALLOW");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterStatus = new QFilter("status", "=", "C");
        // These two filters drop disabled groups and invalid operators in the query. The loop
        // below still checks both, on the loaded row objects.
        QFilter qFilterOperatorGroup = new QFilter("entryentity.operatorgroup.enable", "!=", "0");
        QFilter qFilterOperator = new QFilter("entryentity.operator.invalid", "!=", Boolean.TRUE);
        String selectField = "id,org,entryentity.seq,entryentity.material,entryentity.operator,entryentity.operatorgroup";
        QFilter[] qFilters = new QFilter[]{qFilter, qFilterOrg, qFilterEnable, qFilterStatus, qFilterControlType, qFilterMaterial, qFilterOperatorGroup, qFilterOperator};
        String orderBy = "audittime";
        Map<Object, DynamicObject> purOperMaters = BusinessDataServiceHelper.loadFromCache(ENTITYNAME,
                selectField, qFilters,
				orderBy);
		if (purOperMaters == null || purOperMaters.isEmpty()) {
			return materFitOpeMap;
		}
		for (DynamicObject dynamicObject : purOperMaters.values()) {
			if (dynamicObject == null) {
				continue;
			}
			DynamicObject orgObj = dynamicObject.getDynamicObject("org");
            // orgPkValue is known to be non-null here, so calling equals on it avoids a null
            // primary key on a loaded record.
            if (orgObj == null || !orgPkValue.equals(orgObj.getPkValue())) {
				continue;
			}
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (entryEntity == null) {
				continue;
			}
            // Rows are scanned from last to first. The first valid row per master id is kept, so
            // later rows in a record win over earlier ones.
            for (int j = entryEntity.size() - 1; j >= 0; j--) {
				DynamicObject entryObj = entryEntity.get(j);
                DynamicObject material = entryObj.getDynamicObject("material");
                if (material == null || material.get("masterid") == null) {
					continue;
				}
                // The master id is read through the material reference, which is why the material
                // must have a master before this cast.
                Long materialMID = (Long) material.get("masterid.id");
                DynamicObject operatorDo = entryObj.getDynamicObject("operator");
                if (operatorDo != null) {
                    Long operatorDoID = (Long) operatorDo.getPkValue();
                    DynamicObject operatorGroupDo = entryObj.getDynamicObject("operatorgroup");
                    // A row whose operator is invalid, or whose group is missing or has enable
                    // "0", is skipped so the next row of the same material can match.
                    if (operatorDo.getBoolean("invalid") || operatorGroupDo == null || "0".equals(operatorGroupDo.getString("enable"))) {
                        continue;
                    }
                    Long operatorGroupDoID = (Long) operatorGroupDo.getPkValue();

                    // A master id that already has a match keeps it, so the record and row order
                    // decide which operator wins.
                    if (!materFitOpeMap.containsKey(materialMID)) {
                        Map<String, Object> operatorAndGroupMap = new HashMap<>(2);
                        if (materialIDSet.contains(materialMID)) {
                            operatorAndGroupMap.put("operator", operatorDoID);
                            operatorAndGroupMap.put("operatorgroup", operatorGroupDoID);
                            materFitOpeMap.put(materialMID, operatorAndGroupMap);
						}
					}
				}
			}
		}
		return materFitOpeMap;
	}
	
	/**
	 * Reports a key as present even when its cached value is null, so a lookup that returned
	 * nothing is not repeated.
	 */
	private static boolean isCache(Map<String, Object> map, String key) {
		return map.containsKey(key);
	}

}
