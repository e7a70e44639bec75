/*
 * Fills in default values on purchase order bills held as DynamicObject, totals their amounts, and
 * reports bills whose prepayment sums changed. completeBillInfo is the main defaulting path: it
 * fills the header first, then each entry line, then totals and the payment-plan conditions, and
 * that order matters because later steps read fields filled by earlier ones.
 * batchSetPurOrderDefValue is a second defaulting path with its own helpers (initOwner, initQty,
 * initSettleOrg and the rest) and does more of its own lookups. Both paths share org and owner
 * lookups across bills through caches that live for one call only. For prepayments,
 * getPrePayAmountSum stores each bill's sum in the OperateOption, and compareAndExcuteEvent later
 * reads those sums back through the same key format, compares them with the sums now queried, and
 * fires PrepayAmountChangeEvent for the bills that differ.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.OwnerHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.BizCancelStatusEnum;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.ChangeStatusEnum;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;
import kd.scmc.pm.enums.PayModeEnum;
import kd.scmc.pm.enums.RowCloseStatusEnum;
import kd.scmc.pm.enums.RowTerminateStatusEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.enums.UnitConvertDirEnum;

public class PurOrderBillHelper {

	private static final Log log = LogFactory.getLog(PurOrderBillHelper.class);

	/**
	 * Value stored under the "appid" key of the payment-plan field mapping;
	 * getPlanCommonFieldMapping is the only place that reads it.
	 */
	private static final String PMAPPID = "/JJVO8XV9MVB";
	/**
	 * Value stored under the "viewtype" key of the payment-plan field mapping, next to PMAPPID.
	 */
	private static final String PMVIEWTYPE = "02";

	/**
	 * Builds the context that AmountPlanHelper receives. It takes CommonContext.get(), sets the
	 * entity id, and merges the purchase field mapping into the context's property map with
	 * putAll, which overwrites any key of the same name already in that map. Every caller in this
	 * class passes "pm_purorderbill".
	 */
	public static CommonContext getPayPlanCommonText(String entityId) {
		CommonContext commonContext = CommonContext.get();
		commonContext.setEntityId(entityId);
		Map<String, String> propertyMapping = commonContext.getProperytMapping();
		propertyMapping.putAll(PurOrderBillHelper.getPlanCommonFieldMapping());
		return commonContext;
	}

	/**
	 * Keys are the generic names the amount-plan helper looks up. Values are this bill's field
	 * names; for example, "amount" maps to "payamount" on the "purbillentry_pay" entry. The
	 * "appid", "viewtype" and "plantype" keys hold constant values instead of field names. A new
	 * map is built on each call, so callers may change it freely.
	 */
	public static Map<String, String> getPlanCommonFieldMapping() {
		Map<String, String> properytMapping = new HashMap<>();
		properytMapping.put("appid", PMAPPID);
		properytMapping.put("viewtype", PMVIEWTYPE);
		properytMapping.put("plantype", "purchase");
		properytMapping.put("totalallamount", "totalallamount");
		properytMapping.put("amountcondition", "paycondition");
		properytMapping.put("settlecurrency", "settlecurrency");
		properytMapping.put("ispayrate", "ispayrate");
		properytMapping.put("biztime", "biztime");
		properytMapping.put("entrynum", "purbillentry_pay");
		properytMapping.put("amount", "payamount");
		properytMapping.put("changetype", "payentrychangetype");
		properytMapping.put("rate", "payrate");
		properytMapping.put("itemname", "payname");
		properytMapping.put("isprepay", "isprepay");
		properytMapping.put("amountdate", "paydate");
		return properytMapping;
	}

	/**
	 * Fills defaults on each bill in place and returns the same objects. A bill is left out of the
	 * result when it has no org, or when it has no bill type and no default bill type can be
	 * found, so the result can be shorter than the input. Returns null, not an empty list, for
	 * null or empty input.
	 */
	public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills) {
		List<DynamicObject> result = new ArrayList<>(10);

		// Lives for this call only and is shared by all the bills in it. Keys are an id plus a
		// suffix naming the field. Null results are stored too, so a lookup that found nothing is
		// not repeated.
		Map<String, Object> cacheMap = new HashMap<>(8);

		if ((bills == null) || (bills.size() == 0))
			return null;
		for (DynamicObject bill : bills) {
			DynamicObject org = (DynamicObject) bill.get("org");
			if (org == null)
				continue;
			// A bill type set on the bill is kept. Only a missing one is replaced by the default
			// for "pm_purorderbill".
			DynamicObject billType = (DynamicObject) bill.get("billtype");
			if (billType == null) {
				billType = kd.mpscmm.msbd.business.helper.BillTypeHelper.getDefaultBillTypeObject("pm_purorderbill");
				if (billType == null) {
					continue;
				}
				bill.set("billtype", billType);
			}

			// Must run first. It guarantees a billstatus and a biztime, and later steps call
			// equals on billstatus and copy biztime into the exchange-rate date and the delivery
			// date.
			setDefaultHeadStatus(bill);

			// The business type filled here is read later by setDefaultLineType and
			// setDefaultOwner for each entry.
			setDefaultBizType(bill);

			// Runs before setDefaultDept, because the department is taken from the operator that
			// may be filled here.
			setDefaultOperatorGroup(bill);

			setDefaultDept(bill);

			setDefaultSettleOrg(bill, cacheMap);

			SupplierHelper.setDefaultSupplier(bill);

			// Fills currency, exchange rate and istax. calcuEntryAmount reads all of them to
			// convert amounts, so this must come before calcuAmount.
			setDefaultFinancialInfo(bill);

			setDefaultOtherInfo(bill);

			// Order within each line: line type needs the biztype; material info fills unit,
			// baseunit and auxunit, which setDefaultQty converts between; entry orgs supply the
			// request and receive orgs that setDefaultOwner needs; quantities must exist before
			// setDefaultReceiveInfo derives the receive bounds.
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);

				setDefaultEntryStatus(bill, entry);

				setDefaultLineType(bill, entry, cacheMap);

				setDefaultMaterialInfo(entry);

				setDefaultEntryOrg(bill, entry, cacheMap);

				setDefaultQty(entry);

				setDefaultReceiveInfo(bill, entry, cacheMap);
			}

			// Runs after every entry is defaulted, so tax rates and quantities are in place when
			// line amounts and head totals are computed.
			calcuAmount(bill);

			// Runs after calcuAmount has written totalallamount, because the plan mapping points
			// the helper at that field.
			AmountPlanHelper.changeAmountConditionForDynamicObject(getPayPlanCommonText("pm_purorderbill"), bill);

			DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("purbillentry_pay");
			for (DynamicObject entry : payEntrys) {
				// Every payment-plan row is marked with the UPDATE change type, whatever it held
				// before.
				entry.set("payentrychangetype", ChangeTypeEnum.UPDATE.getValue());

				// When isprepay is null it is set to FALSE, but the local stays null, so the else
				// branch below still runs. For example, a row with null isprepay and a blank
				// pretimepoint ends with isprepay false and pretimepoint "B".
				Boolean isPreRec = entry.getBoolean("isprepay");
				if (isPreRec == null) {
					entry.set("isprepay", Boolean.FALSE);
				}

				// A row explicitly not marked as prepay has its pretimepoint cleared. Any other
				// row keeps a non-empty pretimepoint or gets "B".
				if ((isPreRec != null) && !isPreRec) {
					entry.set("pretimepoint", "");
				} else {
					String pretimepoint = entry.getString("pretimepoint");
					if (StringUtils.isEmpty(pretimepoint)) {
						entry.set("pretimepoint", "B");
					}
				}
			}
			result.add(bill);
		}

		return result;
	}

	/**
	 * AmountHelper.calcAllAmount returns a map from head field name to value. Each entry is
	 * written onto the bill as it stands, and then the payment plan is recomputed from the new
	 * totals. Returns the same bill object.
	 */
	public static DynamicObject calcAllAmount(DynamicObject bill) {
		Map<String, BigDecimal> totalAmountMap = AmountHelper.calcAllAmount(bill, AmountPropertyKey.getInstance());

		for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet()) {
			bill.set(entry.getKey(), entry.getValue());
		}

		return calcAmountPlan(bill);
	}

	/**
	 * Writes only the head totals returned by AmountHelper.calcTotalAmount. Unlike calcAllAmount,
	 * it leaves the payment plan as it is.
	 */
	public static DynamicObject calcTotalAmount(DynamicObject bill) {
		for (Map.Entry<String, BigDecimal> entry : AmountHelper.calcTotalAmount(bill).entrySet()) {
			bill.set(entry.getKey(), entry.getValue());
		}
		return bill;
	}

	/**
	 * Recomputes the payment-plan rows with the purchase field mapping and returns the same bill.
	 */
	public static DynamicObject calcAmountPlan(DynamicObject bill) {
		AmountPlanHelper.calAmountPlanForDynamicObject(getPayPlanCommonText("pm_purorderbill"), bill);
		return bill;
	}

	/**
	 * Sums the line amounts into the three head totals, each starting at zero, so a bill with no
	 * entries ends with all totals at zero. It also clears inputamount. Only the non-null values
	 * that calcuEntryAmount finds for each line are added.
	 */
	public static void calcuAmount(DynamicObject bill) {
		String billStatus = bill.getString("billstatus");
		bill.set("inputamount", Boolean.FALSE);
		AmountPropertyKey amountPropertyKey = AmountPropertyKey.getInstance();

		Map<String, BigDecimal> amountMap = new HashMap<>();
		amountMap.put("totalamount", BigDecimalUtil.ZERO);
		amountMap.put("totaltaxamount", BigDecimalUtil.ZERO);
		amountMap.put("totalallamount", BigDecimalUtil.ZERO);

		DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
		for (int i = 0; i < entries.size(); i++) {
			DynamicObject entry = entries.get(i);
			calcuEntryAmount(bill, entry, i, amountMap, amountPropertyKey);

			// For submitted or audited bills, amountup is set to the entry's own stored
			// amountandtax when amountup is blank or iscontrolamountup is explicitly FALSE. A null
			// iscontrolamountup keeps a non-blank amountup.
			if ((StatusEnum.AUDIT.getValue().equals(billStatus)) || (StatusEnum.SUBMIT.getValue().equals(billStatus))) {
				BigDecimal amountup = entry.getBigDecimal("amountup");
				Boolean isControlAmountUp = entry.getBoolean("iscontrolamountup");
				if ((BigDecimalUtil.isBlank(amountup)) || (Boolean.FALSE.equals(isControlAmountUp))) {
					entry.set("amountup", entry.getBigDecimal("amountandtax"));
				}
			}
		}
		// The totals are written once, after the loop, so a failure partway through leaves the
		// previous head totals in place.
		bill.set("totalamount", amountMap.get("totalamount"));
		bill.set("totaltaxamount", amountMap.get("totaltaxamount"));
		bill.set("totalallamount", amountMap.get("totalallamount"));
	}

	/**
	 * Fills a missing billstatus with SAVE and a missing biztime with the current time. For SAVE
	 * and SUBMIT it then resets every close, cancel, change and audit field, whatever they held.
	 * For other statuses it fills only the statuses that are missing.
	 */
	private static void setDefaultHeadStatus(DynamicObject bill) {
		String billStatus = bill.getString("billstatus");
		if (CommonUtils.isNull(billStatus)) {
			billStatus = StatusEnum.SAVE.getValue();
			bill.set("billstatus", billStatus);
		}
		Date bizTime = bill.getDate("biztime");
		if (CommonUtils.isNull(bizTime)) {
			bill.set("biztime", new Date());
		}
		// billStatus is non-null at this point, because the block above filled it, so equals
		// cannot fail here.
		if ((billStatus.equals(StatusEnum.SAVE.getValue())) || (billStatus.equals(StatusEnum.SUBMIT.getValue()))) {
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
			// Each status is checked on its own. For example, an audited bill with a closestatus
			// but no cancelstatus keeps its closer and close date and gets only the cancel fields
			// reset.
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
	 * Runs only when biztype is missing. completeBillInfo has already ensured a bill type, so the
	 * default is looked up with that bill type's id under "pm_billtypeparameter".
	 */
	private static void setDefaultBizType(DynamicObject bill) {
		DynamicObject bizType = (DynamicObject) bill.get("biztype");
		if (bizType == null) {
			DynamicObject billType = (DynamicObject) bill.get("billtype");
			bizType = kd.mpscmm.msbd.business.helper.BizTypeHelper.getDefaultBizTypeObject("pm_purorderbill",
					(Long) billType.getPkValue(), "pm_billtypeparameter");
			bill.set("biztype", bizType);
		}
	}

	/**
	 * Fills dept only when it is missing and an operator is set. The department comes from the
	 * user in the operator's "operatorid" field; an operator without a user leaves dept empty.
	 */
	private static void setDefaultDept(DynamicObject bill) {
		DynamicObject dept = (DynamicObject) bill.get("dept");
		DynamicObject operator = (DynamicObject) bill.get("operator");
		if ((dept == null) && (operator != null)) {
			DynamicObject user = (DynamicObject) operator.get("operatorid");
			if (user != null) {
				dept = kd.mpscmm.msbd.business.helper.OrgHelper.getDefaultDepartmentObject((Long) user.getPkValue());
				bill.set("dept", dept);
			}
		}
	}

	/**
	 * Does nothing when the current user id is 0. Without an operator, it looks up both operator
	 * and group for the org, the current user and the purchase group type. If that map is empty,
	 * nothing is set, and an existing group is kept. With an operator but no group, the group is
	 * loaded from the operator's "operatorgrpid".
	 */
	private static void setDefaultOperatorGroup(DynamicObject bill) {
		DynamicObject org = (DynamicObject) bill.get("org");
		DynamicObject operator = (DynamicObject) bill.get("operator");
		DynamicObject operatorGroup = (DynamicObject) bill.get("operatorgroup");
		long userId = UserServiceHelper.getCurrentUserId();
		if (0L == userId) {
			return;
		}
		if (operator == null) {
			Map<String, DynamicObject> operatorAndGroup = kd.mpscmm.msbd.business.helper.OperatorGroupHelper
					.getDefaultOperatorAndGroupByOrg((Long) org.getPkValue(), userId,
							OperatorGrpTypeEnum.PURCHASEGRP.getValue());
			if (!operatorAndGroup.isEmpty()) {
				bill.set("operator", operatorAndGroup.get("operator"));
				if (operatorGroup == null) {
					bill.set("operatorgroup", operatorAndGroup.get("operatorgroup"));
				}
			}
		} else if (operatorGroup == null) {
			operatorGroup = BusinessDataServiceHelper.loadSingleFromCache(operator.get("operatorgrpid"),
					"bd_operatorgroup");

			bill.set("operatorgroup", operatorGroup);
		}
	}

	/**
	 * Fills settleorg from the bill's org and caches the result per org. For example, org 1001
	 * uses the key "1001settleorg", so other bills of the same org reuse the result, even when it
	 * is null.
	 */
	private static void setDefaultSettleOrg(DynamicObject bill, Map<String, Object> cacheMap) {
		Long orgId = (Long) ((DynamicObject) bill.get("org")).getPkValue();
		DynamicObject settleOrg = (DynamicObject) bill.get("settleorg");

		if ((orgId != null) && (settleOrg == null)) {
			String settleCacheKey = orgId + "settleorg";
			if (isCached(cacheMap, settleCacheKey)) {
				settleOrg = (DynamicObject) cacheMap.get(settleCacheKey);
			} else {
				settleOrg = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue(orgId, "02", "10",
						"toorg");
				cacheMap.put(settleCacheKey, settleOrg);
			}
			bill.set("settleorg", settleOrg);
		}
	}

	/**
	 * Each value is filled only when missing. Currency comes from the org, settle currency copies
	 * currency, the rate table comes from the org, the rate date copies biztime, and istax
	 * defaults to TRUE.
	 */
	private static void setDefaultFinancialInfo(DynamicObject bill) {
		DynamicObject org = (DynamicObject) bill.get("org");
		DynamicObject currency = (DynamicObject) bill.get("currency");
		DynamicObject settleCurrency = (DynamicObject) bill.get("settlecurrency");
		DynamicObject exRateTable = (DynamicObject) bill.get("exratetable");
		BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
		Date exRateTime = bill.getDate("exratedate");
		String exchangeType = bill.getString("exchangetype");
		Boolean isTax = bill.getBoolean("istax");

		if (currency == null) {
			currency = CurrencyHelper.getCurrency((Long) org.getPkValue());
			bill.set("currency", currency);
		}
		if (settleCurrency == null) {
			settleCurrency = currency;
			bill.set("settlecurrency", currency);
		}
		if (exRateTable == null) {
			exRateTable = getExRateTable((Long) org.getPkValue());
			bill.set("exratetable", exRateTable);
		}
		if (exRateTime == null) {
			exRateTime = bill.getDate("biztime");
			bill.set("exratedate", exRateTime);
		}
		if (isTax == null) {
			bill.set("istax", Boolean.TRUE);
		}
		// Rates are looked up only when both a currency and a rate table exist. If exchangetype is
		// empty, one map call returns both the rate and the type. If a type is already set, a
		// second call fetches the rate for that type. A rate already on the bill is never
		// replaced.
		if ((currency != null) && (exRateTable != null)) {
			BigDecimal exRate = null;
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(exchangeType)) {
				Map<String, Object> exRateMap = kd.mpscmm.msbd.business.helper.CurrencyHelper.getExChangeRateMap(
						(Long) settleCurrency.getPkValue(), (Long) currency.getPkValue(),
						(Long) exRateTable.getPkValue(), exRateTime);

				exRate = (BigDecimal) exRateMap.get("exchangerate");
				exchangeType = (String) exRateMap.get("exchangetype");
				bill.set("exchangetype", exchangeType);
			}
			if (BigDecimalUtil.isBlank(exchangeRate)) {
				if (exRate != null) {
					exchangeRate = exRate;
				} else {
					exchangeRate = kd.mpscmm.msbd.business.helper.CurrencyHelper.getExChangeRate(
							(Long) settleCurrency.getPkValue(), (Long) currency.getPkValue(),
							(Long) exRateTable.getPkValue(), exRateTime, exchangeType);
				}

				bill.set("exchangerate", exchangeRate);
			}
		}
		// Only a null paymode gets the CREDIT default.
		if (bill.getString("paymode") == null)
			bill.set("paymode", PayModeEnum.CREDIT.getValue());
	}

	/**
	 * Clears inputamount and defaults supplytrans to FALSE. For SAVE and SUBMIT bills, version and
	 * subversion are always reset to "1". For other statuses they are set only when missing.
	 */
	private static void setDefaultOtherInfo(DynamicObject bill) {
		bill.set("inputamount", Boolean.FALSE);

		Boolean supplyTrans = bill.getBoolean("supplytrans");
		if (supplyTrans == null) {
			bill.set("supplytrans", Boolean.FALSE);
		}
		String billStatus = bill.getString("billstatus");

		String version = bill.getString("version");
		if ((version == null) || (billStatus.equals(StatusEnum.SAVE.getValue()))
				|| (billStatus.equals(StatusEnum.SUBMIT.getValue()))) {
			bill.set("version", "1");
		}

		String subVersion = bill.getString("subversion");
		if ((subVersion == null) || (billStatus.equals(StatusEnum.SAVE.getValue()))
				|| (billStatus.equals(StatusEnum.SUBMIT.getValue())))
			bill.set("subversion", "1");
	}

	/**
	 * Works on one line, where i must be the line's index in "billentry", because
	 * AmountHelper.calcAmount is called with that index. It fills the tax rate, sets the discount
	 * on present lines, adds the line amounts to amountMap, and fills the local-currency amounts.
	 */
	private static void calcuEntryAmount(DynamicObject bill, DynamicObject entry, int i,
			Map<String, BigDecimal> amountMap, AmountPropertyKey amountPropertyKey) {
		DynamicObject supplier = (DynamicObject) bill.get("supplier");
		DynamicObject currency = (DynamicObject) bill.get("currency");

		BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
		DynamicObject settleCurrency = (DynamicObject) bill.get("settlecurrency");
		Integer settlePricePrecision = settleCurrency == null ? null
				: Integer.valueOf(settleCurrency.getInt("priceprecision"));
		String exchangeType = bill.getString("exchangetype");
		Boolean isTax = bill.getBoolean("istax");

		BigDecimal amount = entry.getBigDecimal("amount");
		BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
		BigDecimal taxAmount = entry.getBigDecimal("taxamount");
		BigDecimal qty = entry.getBigDecimal("qty");

		DynamicObject taxRateId = (DynamicObject) entry.get("taxrateid");
		// Without a tax-rate object, the default for this supplier and material is used. If none
		// exists, taxrate is left as it was. With a tax-rate object, taxrate is always copied from
		// it.
		if (taxRateId == null) {
			DynamicObject material = (DynamicObject) entry.get("material");

			DynamicObject defaultTaxRate = MaterialHelper.getDefaultTaxRate(supplier, material);
			if (defaultTaxRate != null) {
				entry.set("taxrateid", defaultTaxRate);
				entry.set("taxrate", defaultTaxRate.getBigDecimal("taxrate"));
			}
		} else {
			entry.set("taxrate", taxRateId.getBigDecimal("taxrate"));
		}
		Boolean isPresent = entry.getBoolean("ispresent");
		// Present lines get a 100 percent discount when the price they use is non-zero, and no
		// discount otherwise. Tax-inclusive bills test priceandtax; others test price.
		if (Boolean.TRUE.equals(isPresent)) {
			if (isTax) {
				if (BigDecimalUtil.isZero(entry.getBigDecimal("priceandtax"))) {
					entry.set("discounttype", DiscountTypeEnum.NULL.getValue());
					entry.set("discountrate", BigDecimalUtil.ZERO);
				} else {
					entry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
					entry.set("discountrate", BigDecimalUtil.HUNDRED);
				}
			} else if (BigDecimalUtil.isZero(entry.getBigDecimal("price"))) {
				entry.set("discounttype", DiscountTypeEnum.NULL.getValue());
				entry.set("discountrate", BigDecimalUtil.ZERO);
			} else {
				entry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
				entry.set("discountrate", BigDecimalUtil.HUNDRED);
			}
		}

		// Amounts are recomputed only when amount or amountandtax is blank. If the helper returns
		// an empty map, the stored values are kept. All three locals come from the same source, so
		// the totals below stay consistent.
		if ((BigDecimalUtil.isBlank(amount)) || (BigDecimalUtil.isBlank(amountAndTax))) {
			Map<String, BigDecimal> entryAmountMap = AmountHelper.calcAmount(bill, amountPropertyKey, i);
			if (!entryAmountMap.isEmpty()) {
				amount = entryAmountMap.get(amountPropertyKey.getAmount());

				taxAmount = entryAmountMap.get(amountPropertyKey.getTaxAmount());

				amountAndTax = entryAmountMap.get(amountPropertyKey.getAmountAndTax());
			}
		}
		if (amount != null) {
			BigDecimal totalAmount = amountMap.get("totalamount");
			amountMap.put("totalamount", totalAmount.add(amount));
		}
		if (taxAmount != null) {
			BigDecimal totalTaxAmount = amountMap.get("totaltaxamount");
			amountMap.put("totaltaxamount", totalTaxAmount.add(taxAmount));
		}
		if (amountAndTax != null) {
			BigDecimal totalAmountAndTax = amountMap.get("totalallamount");
			amountMap.put("totalallamount", totalAmountAndTax.add(amountAndTax));
		}

		BigDecimal curAmountAndTax = entry.getBigDecimal("curamountandtax");
		BigDecimal curAmount = entry.getBigDecimal("curamount");
		BigDecimal curTaxAmount = entry.getBigDecimal("curtaxamount");
		// Runs only with a non-blank exchange rate and when any of the three local-currency
		// amounts is blank. In that case all three are recomputed, even ones already filled.
		if ((!BigDecimalUtil.isBlank(exchangeRate))
				&& ((BigDecimalUtil.isBlank(curAmountAndTax)) || (BigDecimalUtil.isBlank(curAmount))
						|| (BigDecimalUtil.isBlank(curTaxAmount)))) {
			int currencyAmtPrecision;
			boolean indirectRate;
			// Precision 10 is used when the bill has no currency. Otherwise the currency's own
			// amtprecision is used.
			if (currency == null)
				currencyAmtPrecision = 10;
			else {
				currencyAmtPrecision = currency.getInt("amtprecision");
			}
			indirectRate = ExchangeTypeEnum.isIndirectRate(exchangeType);
			curTaxAmount = AmountHelper.convertByExRate(taxAmount, exchangeRate, indirectRate, currencyAmtPrecision,
					RoundingMode.HALF_UP);
			// Only one amount is converted and the other is derived, so the three stay consistent
			// after rounding. For example, a converted amountandtax of 791.00 and a converted tax
			// of 91.00 give a curamount of exactly 700.00, however amount alone would have
			// rounded.
			if (isTax) {
				curAmountAndTax = AmountHelper.convertByExRate(amountAndTax, exchangeRate, indirectRate,
						currencyAmtPrecision, RoundingMode.HALF_UP);
				curAmount = curAmountAndTax.subtract(curTaxAmount);
			} else {
				curAmount = AmountHelper.convertByExRate(amount, exchangeRate, indirectRate, currencyAmtPrecision,
						RoundingMode.HALF_UP);
				curAmountAndTax = curAmount.add(curTaxAmount);
			}
			entry.set("curamountandtax", curAmountAndTax);
			entry.set("curamount", curAmount);
			entry.set("curtaxamount", curTaxAmount);
		}
	}

	/**
	 * Fills each missing org on the line. Request, receive and settle orgs come from the bill's
	 * org; each department comes from the org just resolved; the pay org comes from the settle
	 * org. Cache keys end with the field name, so one org id holds a separate result for each
	 * field.
	 */
	private static void setDefaultEntryOrg(DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap) {
		DynamicObject org = (DynamicObject) bill.get("org");

		DynamicObject reqOrg = (DynamicObject) entry.get("entryreqorg");
		if (reqOrg == null) {
			String cacheKey = String.valueOf(org.getPkValue()) + "entryreqorg";
			if (isCached(cacheMap, cacheKey)) {
				reqOrg = (DynamicObject) cacheMap.get(cacheKey);
			} else {
				reqOrg = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue((Long) org.getPkValue(),
						"", "02", "fromorg");
				cacheMap.put(cacheKey, reqOrg);
			}
			entry.set("entryreqorg", reqOrg);
		}
		DynamicObject reqDept = (DynamicObject) entry.get("entryreqdept");
		// The department is skipped when no request org could be resolved. The same applies to
		// every department and to the pay org below.
		if ((reqDept == null) && (reqOrg != null)) {
			String cacheKey = String.valueOf(reqOrg.getPkValue()) + "entryreqdept";
			if (isCached(cacheMap, cacheKey)) {
				reqDept = (DynamicObject) cacheMap.get(cacheKey);
			} else {
				reqDept = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue((Long) reqOrg.getPkValue(),
						"15", "01", "toorg");
				cacheMap.put(cacheKey, reqDept);
			}
			entry.set("entryreqdept", reqDept);
		}

		DynamicObject recOrg = (DynamicObject) entry.get("entryrecorg");
		if (recOrg == null) {
			String cacheKey = String.valueOf(org.getPkValue()) + "entryrecorg";
			if (isCached(cacheMap, cacheKey)) {
				recOrg = (DynamicObject) cacheMap.get(cacheKey);
			} else {
				recOrg = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue((Long) org.getPkValue(),
						"02", "05", "toorg");
				cacheMap.put(cacheKey, recOrg);
			}
			entry.set("entryrecorg", recOrg);
		}
		DynamicObject recDept = (DynamicObject) entry.get("entryrecdept");
		if ((recDept == null) && (recOrg != null)) {
			String cacheKey = String.valueOf(recOrg.getPkValue()) + "entryrecdept";
			if (isCached(cacheMap, cacheKey)) {
				recDept = (DynamicObject) cacheMap.get(cacheKey);
			} else {
				recDept = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue((Long) recOrg.getPkValue(),
						"15", "01", "toorg");
				cacheMap.put(cacheKey, recDept);
			}
			entry.set("entryrecdept", recDept);
		}

		// Uses the same lookup arguments as the head's settleorg, but under a different cache key
		// ("entrysettleorg" rather than "settleorg"), so it is looked up again once per org.
		DynamicObject entrySettleOrg = entry.getDynamicObject("entrysettleorg");
		if (entrySettleOrg == null) {
			String cacheKey = String.valueOf(org.getPkValue()) + "entrysettleorg";
			if (isCached(cacheMap, cacheKey)) {
				entrySettleOrg = (DynamicObject) cacheMap.get(cacheKey);
			} else {
				entrySettleOrg = kd.mpscmm.msbd.business.helper.OrgHelper
						.getOrgForFormDefObjValue((Long) org.getPkValue(), "02", "10", "toorg");
				cacheMap.put(cacheKey, entrySettleOrg);
			}
			entry.set("entrysettleorg", entrySettleOrg);
		}
		DynamicObject settleDept = (DynamicObject) entry.get("entrysettledept");
		if ((settleDept == null) && (entrySettleOrg != null)) {
			String cacheKey = String.valueOf(entrySettleOrg.getPkValue()) + "entrysettledept";
			if (isCached(cacheMap, cacheKey)) {
				settleDept = (DynamicObject) cacheMap.get(cacheKey);
			} else {
				settleDept = kd.mpscmm.msbd.business.helper.OrgHelper
						.getOrgForFormDefObjValue((Long) entrySettleOrg.getPkValue(), "15", "01", "toorg");
				cacheMap.put(cacheKey, settleDept);
			}
			entry.set("entrysettledept", settleDept);
		}

		DynamicObject payOrg = (DynamicObject) entry.get("entrypayorg");
		if ((payOrg == null) && (entrySettleOrg != null)) {
			String cacheKey = String.valueOf(entrySettleOrg.getPkValue()) + "entrypayorg";
			if (isCached(cacheMap, cacheKey)) {
				payOrg = (DynamicObject) cacheMap.get(cacheKey);
			} else {
				payOrg = kd.mpscmm.msbd.business.helper.OrgHelper
						.getOrgForFormDefObjValue((Long) entrySettleOrg.getPkValue(), "10", "08", "toorg");
				cacheMap.put(cacheKey, payOrg);
			}
			entry.set("entrypayorg", payOrg);
		}

		// entrypurorg is always overwritten with the bill's org, even when the line already had
		// one.
		entry.set("entrypurorg", org);
	}

	/**
	 * Returns early without a material or its masterid. Otherwise it sets materialmasterid, name
	 * and units from them. baseunit is always replaced by the master's, while unit is filled from
	 * the material's purchaseunit only when missing.
	 */
	private static void setDefaultMaterialInfo(DynamicObject entry) {
		DynamicObject material = (DynamicObject) entry.get("material");
		if (material == null) {
			return;
		}
		DynamicObject masterMaterial = (DynamicObject) material.get("masterid");
		if (masterMaterial == null) {
			return;
		}
		entry.set("materialmasterid", masterMaterial);

		// For masters flagged isdisposable, a name typed on the line is kept and filled only when
		// empty. For all other materials the name is replaced by the master's name.
		if (masterMaterial.getBoolean("isdisposable")) {
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(entry.getString("materialname")))
				entry.set("materialname", masterMaterial.getString("name"));
		} else {
			entry.set("materialname", masterMaterial.getString("name"));
		}

		entry.set("baseunit", masterMaterial.getDynamicObject("baseunit"));

		if (entry.getDynamicObject("unit") == null) {
			entry.set("unit", material.getDynamicObject("purchaseunit"));
		}

		DynamicObject auxptyUnit = (DynamicObject) masterMaterial.get("auxptyunit");
		// A master without an auxiliary unit clears both auxunit and auxqty, so setDefaultQty then
		// sets auxqty to zero.
		if (auxptyUnit == null) {
			entry.set("auxunit", null);
			entry.set("auxqty", null);
		} else {
			entry.set("auxunit", auxptyUnit);
		}

		Boolean isuseauxpty = masterMaterial.getBoolean("isuseauxpty");
		// Only an explicit FALSE clears auxpty. A null flag leaves it as it is.
		if (Boolean.FALSE.equals(isuseauxpty)) {
			entry.set("auxpty", null);
		}

		Boolean isPresent = entry.getBoolean("ispresent");
		if (isPresent == null)
			entry.set("ispresent", Boolean.FALSE);
	}

	/**
	 * Returns at once when all four receive bounds are filled; otherwise it writes all four. With
	 * iscontrolqty, blank rates are taken from the material, and qty and baseqty are raised and
	 * lowered by rate/100, each rounded to the precision and rounding mode of its own unit.
	 * Without control, each bound equals its quantity.
	 */
	public static void setDefaultReceiveQty(DynamicObject entry) {
		DynamicObject material = (DynamicObject) entry.get("material");

		BigDecimal qty = entry.getBigDecimal("qty");
		BigDecimal baseQty = entry.getBigDecimal("baseqty");

		DynamicObject unit = (DynamicObject) entry.get("unit");
		DynamicObject baseUnit = (DynamicObject) entry.get("baseunit");

		BigDecimal receiveqtyup = entry.getBigDecimal("receiveqtyup");
		BigDecimal receiveqtydown = entry.getBigDecimal("receiveqtydown");

		BigDecimal receivebaseqtyup = entry.getBigDecimal("receivebaseqtyup");
		BigDecimal receivebaseqtydown = entry.getBigDecimal("receivebaseqtydown");

		if ((BigDecimalUtil.isNotBlank(receiveqtyup)) && (BigDecimalUtil.isNotBlank(receiveqtydown))
				&& (BigDecimalUtil.isNotBlank(receivebaseqtyup)) && (BigDecimalUtil.isNotBlank(receivebaseqtydown))) {
			return;
		}

		BigDecimal receiveRateUp = entry.getBigDecimal("receiverateup");
		BigDecimal receiveRateDown = entry.getBigDecimal("receiveratedown");

		boolean isControlQty = entry.getBoolean("iscontrolqty");
		if (isControlQty) {
			if (BigDecimalUtil.isBlank(receiveRateUp)) {
				receiveRateUp = material.getBigDecimal("receiverateup");
				entry.set("receiverateup", receiveRateUp);
			}
			if (BigDecimalUtil.isBlank(receiveRateDown)) {
				receiveRateDown = material.getBigDecimal("receiveratedown");
				entry.set("receiveratedown", receiveRateDown);
			}
			BigDecimal receiveQtyUp = BigDecimalUtil.getByGrowRate(qty, BigDecimalUtil.div100(receiveRateUp))
					.setScale(BillQtyAndUnitHelper.getPrecision(unit), BillQtyAndUnitHelper.getUnitRoundingMode(unit));

			BigDecimal receiveQtyDown = BigDecimalUtil.getByReduceRate(qty, BigDecimalUtil.div100(receiveRateDown))
					.setScale(BillQtyAndUnitHelper.getPrecision(unit), BillQtyAndUnitHelper.getUnitRoundingMode(unit));

			BigDecimal receiveBaseQtyUp = BigDecimalUtil.getByGrowRate(baseQty, BigDecimalUtil.div100(receiveRateUp))
					.setScale(BillQtyAndUnitHelper.getPrecision(baseUnit),
							BillQtyAndUnitHelper.getUnitRoundingMode(baseUnit));

			BigDecimal receiveBaseQtyDown = BigDecimalUtil.getByReduceRate(baseQty, BigDecimalUtil.div100(receiveRateDown))
					.setScale(BillQtyAndUnitHelper.getPrecision(baseUnit),
							BillQtyAndUnitHelper.getUnitRoundingMode(baseUnit));

			entry.set("receiveqtyup", receiveQtyUp);
			entry.set("receiveqtydown", receiveQtyDown);
			entry.set("receivebaseqtyup", receiveBaseQtyUp);
			entry.set("receivebaseqtydown", receiveBaseQtyDown);
		} else {
			entry.set("receiveqtyup", qty);
			entry.set("receiveqtydown", qty);
			entry.set("receivebaseqtyup", baseQty);
			entry.set("receivebaseqtydown", baseQty);
		}
	}

	/**
	 * Works only when the line has iscontrolday. A day bound of 0 counts as unset and is copied
	 * from the material; a non-zero bound is kept.
	 */
	private static void setDefaultReceiveDay(DynamicObject entry) {
		DynamicObject material = (DynamicObject) entry.get("material");
		if (material == null) {
			log.info("物料为空");
			return;
		}
		if (entry.getBoolean("iscontrolday")) {
			int receiveDayUp = entry.getInt("receivedayup");
			int receiveDayDown = entry.getInt("receivedaydown");
			if (receiveDayUp == 0) {
				receiveDayUp = material.getInt("receivedayup");
				entry.set("receivedayup", receiveDayUp);
			}
			if (receiveDayDown == 0) {
				receiveDayDown = material.getInt("receivedaydown");
				entry.set("receivedaydown", receiveDayDown);
			}
		}
	}

	/**
	 * Skipped without a biztype or when linetype is already set. The default line type is cached
	 * by biztype id, for example "2001linetype", and a null result is cached as well.
	 */
	private static void setDefaultLineType(DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap) {
		DynamicObject bizType = (DynamicObject) bill.get("biztype");
		if ((bizType != null) && (entry.get("linetype") == null)) {
			DynamicObject defLineType;
			String cacheKey = String.valueOf(bizType.getPkValue()) + "linetype";
			if (isCached(cacheMap, cacheKey)) {
				defLineType = (DynamicObject) cacheMap.get(cacheKey);
			} else {
				defLineType = kd.mpscmm.msbd.business.helper.BizTypeHelper
						.getDefaultLineTypeObject((Long) bizType.getPkValue());
				cacheMap.put(cacheKey, defLineType);
			}
			entry.set("linetype", defLineType);
		}
	}

	/**
	 * SAVE and SUBMIT bills always reopen their lines, forcing the row close and terminate
	 * statuses to open. Other bills fill only blank statuses. The line and all its delivery
	 * sub-rows are always marked with the UPDATE change type.
	 */
	private static void setDefaultEntryStatus(DynamicObject bill, DynamicObject entry) {
		String billStatus = bill.getString("billstatus");
		String rowCloseStatus = entry.getString("rowclosestatus");
		String rowTerminateStatus = entry.getString("rowterminatestatus");
		if ((billStatus.equals(StatusEnum.SAVE.getValue())) || (billStatus.equals(StatusEnum.SUBMIT.getValue()))) {
			entry.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
			entry.set("rowterminatestatus", RowTerminateStatusEnum.UNROWTERMINATE.getValue());
		} else {
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(rowCloseStatus)) {
				entry.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
			}
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(rowTerminateStatus)) {
				entry.set("rowterminatestatus", RowTerminateStatusEnum.UNROWTERMINATE.getValue());
			}
		}
		entry.set("entrychangetype", ChangeTypeEnum.UPDATE.getValue());

		DynamicObjectCollection deliverEntrys = entry.getDynamicObjectCollection("purbillentry_deliver");
		for (DynamicObject dEntry : deliverEntrys)
			dEntry.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
	}

	/**
	 * Returns at once without a material. A missing auxunit sets auxqty to zero. Otherwise a blank
	 * auxqty is derived from baseqty for the two directions that convert toward the auxiliary
	 * unit, and a given auxqty fills baseqty when qty and baseqty are both blank under U2ND_UINV.
	 * Last, whichever of qty and baseqty is blank is derived from the other.
	 */
	public static void setDefaultQty(DynamicObject entry) {
		DynamicObject material = (DynamicObject) entry.get("material");
		if (material == null) {
			return;
		}
		DynamicObject masterMaterial = (DynamicObject) material.get("masterid");

		BigDecimal qty = entry.getBigDecimal("qty");
		BigDecimal baseQty = entry.getBigDecimal("baseqty");

		DynamicObject unit = (DynamicObject) entry.get("unit");
		DynamicObject baseUnit = (DynamicObject) entry.get("baseunit");
		DynamicObject auxUnit = (DynamicObject) entry.get("auxunit");
		if (auxUnit == null) {
			entry.set("auxqty", BigDecimal.ZERO);
		} else {
			BigDecimal auxQty = entry.getBigDecimal("auxqty");

			String unitConvertDir = masterMaterial.getString("unitconvertdir");
			if (BigDecimalUtil.isBlank(auxQty)) {
				if ((UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir))
						|| (UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir))) {
					// baseqty is derived from qty first, because auxqty is converted from baseqty
					// and not from qty.
					if ((BigDecimalUtil.isBlank(baseQty)) && (BigDecimalUtil.isNotBlank(qty))) {
						baseQty = BillQuantityHelper.getDesQtyConv((Long) masterMaterial.getPkValue(), unit, qty,
								baseUnit);
						entry.set("baseqty", baseQty);
					}
					auxQty = BillQuantityHelper.getDesQtyConv((Long) masterMaterial.getPkValue(), baseUnit, baseQty,
							auxUnit);
					entry.set("auxqty", auxQty);
				}
			} else if ((BigDecimalUtil.isBlank(qty)) && (BigDecimalUtil.isBlank(baseQty))
					&& (kd.mpscmm.msbd.common.enums.UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir))) {
				baseQty = BillQuantityHelper.getDesQtyConv((Long) masterMaterial.getPkValue(), auxUnit, auxQty,
						baseUnit);
				entry.set("baseqty", baseQty);
			}
		}
		// The local baseQty may have just been filled from auxqty above, so qty can then be
		// derived from it. When both quantities are filled, or both blank, nothing changes.
		if ((BigDecimalUtil.isBlank(qty)) && (BigDecimalUtil.isNotBlank(baseQty))) {
			qty = BillQuantityHelper.getDesQtyConv((Long) masterMaterial.getPkValue(), baseUnit, baseQty, unit);
			entry.set("qty", qty);
		} else if ((BigDecimalUtil.isBlank(baseQty)) && (BigDecimalUtil.isNotBlank(qty))) {
			baseQty = BillQuantityHelper.getDesQtyConv((Long) masterMaterial.getPkValue(), unit, qty, baseUnit);
			entry.set("baseqty", baseQty);
		}
	}

	/**
	 * Fills the owner, then defaults promisedate to now and deliverdate to the bill's biztime.
	 * Then it derives the receive bounds and days. It runs after setDefaultEntryOrg and
	 * setDefaultQty, so the orgs and quantities these steps read are already filled.
	 */
	private static void setDefaultReceiveInfo(DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap) {
		setDefaultOwner(bill, entry, cacheMap);

		Date promiseDate = entry.getDate("promisedate");
		if (promiseDate == null) {
			entry.set("promisedate", new Date());
		}
		Date deliverDate = entry.getDate("deliverdate");
		if (deliverDate == null) {
			entry.set("deliverdate", bill.getDate("biztime"));
		}
		setDefaultReceiveQty(entry);

		setDefaultReceiveDay(entry);
	}

	/**
	 * The owner type and the owner are checked separately, so a line that already has an owner
	 * type but no owner still gets an owner by business type. Business types numbered "130" or
	 * "1301" make the supplier the owner.
	 */
	private static void setDefaultOwner(DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap) {
		DynamicObject bizType = (DynamicObject) bill.get("biztype");
		DynamicObject supplier = (DynamicObject) bill.get("supplier");
		if (kd.bos.dataentity.utils.StringUtils.isEmpty(entry.getString("ownertype"))) {
			if ((bizType != null) && (("130".equals(bizType.getString("number")))
					|| ("1301".equals(bizType.getString("number"))))) {

				entry.set("ownertype", "bd_supplier");
			} else {
				entry.set("ownertype", "bos_org");
			}
		}
		if (entry.get("owner") == null) {
			if ((bizType != null) && (("130".equals(bizType.getString("number")))
					|| ("1301".equals(bizType.getString("number"))))) {
				entry.set("owner", supplier);
			} else {
				DynamicObject entryReqOrg = (DynamicObject) entry.get("entryreqorg");
				DynamicObject entryRecOrg = (DynamicObject) entry.get("entryrecorg");
				// The owner is found from the pair of request and receive orgs and cached under a
				// key such as "11&22&owner". A pair with no owner caches null, and a later cache
				// hit then sets owner to null, which leaves it unchanged.
				if ((entryReqOrg != null) && (entryRecOrg != null) && (entryReqOrg.getPkValue() != null)
						&& (entryRecOrg.getPkValue() != null)) {
					Long entryReqOrgId = (Long) entryReqOrg.getPkValue();
					Long entryRecOrgId = (Long) entryRecOrg.getPkValue();
					String ownerCacheKey = entryReqOrgId + "&" + entryRecOrgId + "&owner";
					if (isCached(cacheMap, ownerCacheKey)) {
						entry.set("owner", cacheMap.get(ownerCacheKey));

						return;
					}
					Long ownerId = OwnerHelper.getDefaultOwner(entryReqOrgId, entryRecOrgId);

					if (ownerId == null) {
						cacheMap.put(ownerCacheKey, null);
					} else {
						DynamicObject owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org");

						cacheMap.put(ownerCacheKey, owner);
						entry.set("owner", owner);
					}
				}
			}
		}
	}

	/**
	 * Fills defaults like completeBillInfo, with the same null return and the same skipping of
	 * bills without an org. Differences: a bill without a bill type is skipped rather than given
	 * the default; settle and pay orgs are resolved once per bill and copied to each line; line
	 * amounts are computed only when qty is set; and payment rows are not marked UPDATE.
	 */
	@Deprecated
	public static List<DynamicObject> batchSetPurOrderDefValue(List<DynamicObject> bills) {
		List<DynamicObject> result = new ArrayList<>(10);

		// Four caches live for one call and are shared by all bills: head settle org by org, pay
		// org by settle org, company by request org, and owner by request and receive org pair.
		Map<String, DynamicObject> bizSettleOrg4PurMap = new HashMap<>();

		Map<String, Object> payOrgDefault4PurMap = new HashMap<>();

		Map<String, Long> bizSettleOrgMap = new HashMap<>();

		Map<String, DynamicObject> bizOwnerMap = new HashMap<>();

		AmountPropertyKey amountPropertyKey = AmountPropertyKey.getInstance();
		if ((bills == null) || (bills.size() == 0)) {
			return null;
		}
		for (DynamicObject bill : bills) {
			DynamicObject org = (DynamicObject) bill.get("org");
			if (org == null) {
				log.info("主业务组织为空");
				continue;
			}
			Long orgId = (Long) org.getPkValue();

			DynamicObject operator = (DynamicObject) bill.get("operator");
			DynamicObject operatorGroup = (DynamicObject) bill.get("operatorgroup");
			// Runs before the bill-type check, so a bill skipped for having no bill type still has
			// its operator fields filled.
			if ((operator == null) || (operatorGroup == null)) {
				initOperatorGroup(orgId, operator, operatorGroup, bill);
			}

			DynamicObject billType = (DynamicObject) bill.get("billtype");
			if (billType == null) {
				log.info("单据类型为空");
				continue;
			}

			DynamicObject bizType = (DynamicObject) bill.get("biztype");
			if (bizType == null) {
				bizType = getDefaultBizType(billType);
				bill.set("biztype", bizType);
			}

			// Returns the existing settleorg or a cached default. The same value is later copied
			// to every line that has no entrysettleorg.
			DynamicObject settleOrg = initSettleOrg(orgId, bill, bizSettleOrg4PurMap);

			DynamicObject payOrg = getPayOrgDefault(settleOrg, payOrgDefault4PurMap);

			// The supplier is read before setDefaultSupplier runs, so initOwner receives the value
			// the bill had on entry, which may be null.
			DynamicObject supplier = (DynamicObject) bill.get("supplier");
			SupplierHelper.setDefaultSupplier(bill);

			DynamicObject currency = (DynamicObject) bill.get("currency");
			DynamicObject settleCurrency = (DynamicObject) bill.get("settlecurrency");
			DynamicObject exRateTable = (DynamicObject) bill.get("exratetable");
			BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
			Date exRateTime = bill.getDate("exratedate");
			String exchangeType = bill.getString("exchangetype");
			// Same defaulting as setDefaultFinancialInfo, except that this path's CurrencyHelper
			// methods are used and exratedate is not defaulted, so exRateTime stays null when the
			// bill has none.
			if (currency == null) {
				currency = CurrencyHelper.getCurrency(orgId);
				bill.set("currency", currency);
			}
			if (settleCurrency == null) {
				settleCurrency = currency;
				bill.set("settlecurrency", currency);
			}
			if (exRateTable == null) {
				exRateTable = getExRateTable(orgId);
				bill.set("exratetable", exRateTable);
			}
			if ((currency != null) && (exRateTable != null)) {
				BigDecimal exRate = null;
				if (kd.bos.dataentity.utils.StringUtils.isEmpty(exchangeType)) {
					Map<String, Object> exRateMap = CurrencyHelper.getExRateMap((Long) settleCurrency.getPkValue(),
							(Long) currency.getPkValue(), (Long) exRateTable.getPkValue(), exRateTime);

					exRate = (BigDecimal) exRateMap.get("exchangerate");
					exchangeType = (String) exRateMap.get("exchangetype");
					bill.set("exchangetype", exchangeType);
				}
				if (BigDecimalUtil.isBlank(exchangeRate)) {
					if (exRate != null) {
						exchangeRate = exRate;
					} else {
						exchangeRate = CurrencyHelper.getExRate((Long) settleCurrency.getPkValue(),
								(Long) currency.getPkValue(), (Long) exRateTable.getPkValue(), exRateTime, exchangeType);
					}

					bill.set("exchangerate", exchangeRate);
				}
			}
			boolean isTax = bill.getBoolean("istax");

			BigDecimal totalAmount = BigDecimalUtil.ZERO;
			BigDecimal totalTaxAmount = BigDecimalUtil.ZERO;
			BigDecimal totalAmountAndTax = BigDecimalUtil.ZERO;

			DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");

			// Loaded lazily once per bill and not shared between bills. If the lookup finds
			// nothing, it is tried again for each later line that needs a line type.
			DynamicObject defLineType = null;
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);

				if ((bizType != null) && (entry.get("linetype") == null)) {
					if (defLineType == null) {
						Long lineTypeId = kd.mpscmm.msbd.business.helper.BizTypeHelper
								.getDefaultLineType((Long) bizType.getPkValue());
						if (lineTypeId != null) {
							defLineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
						}
					}

					if (defLineType != null) {
						entry.set("linetype", defLineType);
					}
				}
				if (entry.get("entrysettleorg") == null) {
					entry.set("entrysettleorg", settleOrg);
				}
				if (entry.get("entrypayorg") == null) {
					entry.set("entrypayorg", payOrg);
				}

				DynamicObject material = (DynamicObject) entry.get("material");
				DynamicObject masterMaterial = (DynamicObject) entry.get("materialmasterid");
				// materialmasterid is filled only when missing, and only from the material's
				// masterid.
				if ((masterMaterial == null) && (material != null)) {
					masterMaterial = (DynamicObject) material.get("masterid");
					if (masterMaterial != null) {
						entry.set("materialmasterid", masterMaterial);
					}

				}

				// initOwner needs the line's request and receive orgs to be set already, because
				// this path never defaults them.
				initOwner(orgId, bizType, supplier, entry, bizSettleOrgMap, bizOwnerMap);

				initQty(entry);

				initMaterialControlDay(entry);

				BigDecimal amount = entry.getBigDecimal("amount");
				BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
				BigDecimal taxAmount = entry.getBigDecimal("taxamount");
				BigDecimal qty = entry.getBigDecimal("qty");
				// Amounts are recomputed only when qty is set, so a line with a blank qty adds
				// only the amounts it already holds.
				if (((BigDecimalUtil.isBlank(amount)) || (BigDecimalUtil.isBlank(amountAndTax)))
						&& (BigDecimalUtil.isNotBlank(qty))) {
					Map<String, BigDecimal> entryAmountMap = AmountHelper.calcAmount(bill, amountPropertyKey, i);
					if (!entryAmountMap.isEmpty()) {
						amount = entryAmountMap.get(amountPropertyKey.getAmount());

						taxAmount = entryAmountMap.get(amountPropertyKey.getTaxAmount());

						amountAndTax = entryAmountMap.get(amountPropertyKey.getAmountAndTax());
					}
				}
				if (amount != null) {
					totalAmount = totalAmount.add(amount);
				}
				if (taxAmount != null) {
					totalTaxAmount = totalTaxAmount.add(taxAmount);
				}
				if (amountAndTax != null) {
					totalAmountAndTax = totalAmountAndTax.add(amountAndTax);
				}

				BigDecimal curAmountAndTax = entry.getBigDecimal("curamountandtax");
				BigDecimal curAmount = entry.getBigDecimal("curamount");
				BigDecimal curTaxAmount = entry.getBigDecimal("curtaxamount");
				// Same conversion as in calcuEntryAmount. The gate here is BigDecimalUtil.isZero
				// on the rate instead of isBlank.
				if ((!BigDecimalUtil.isZero(exchangeRate))
						&& ((BigDecimalUtil.isBlank(curAmountAndTax)) || (BigDecimalUtil.isBlank(curAmount))
								|| (BigDecimalUtil.isBlank(curTaxAmount)))) {
					int currencyAmtPrecision;
					boolean indirectRate;
					if (currency == null)
						currencyAmtPrecision = 10;
					else {
						currencyAmtPrecision = currency.getInt("amtprecision");
					}
					indirectRate = ExchangeTypeEnum.isIndirectRate(exchangeType);
					curTaxAmount = AmountHelper.convertByExRate(taxAmount, exchangeRate, indirectRate,
							currencyAmtPrecision, RoundingMode.HALF_UP);
					if (isTax) {
						curAmountAndTax = AmountHelper.convertByExRate(amountAndTax, exchangeRate, indirectRate,
								currencyAmtPrecision, RoundingMode.HALF_UP);
						curAmount = curAmountAndTax.subtract(curTaxAmount);
					} else {
						curAmount = AmountHelper.convertByExRate(amount, exchangeRate, indirectRate,
								currencyAmtPrecision, RoundingMode.HALF_UP);
						curAmountAndTax = curAmount.add(curTaxAmount);
					}
					entry.set("curamountandtax", curAmountAndTax);
					entry.set("curamount", curAmount);
					entry.set("curtaxamount", curTaxAmount);
				}
			}
			// The totals are written after all lines. A bill with no lines gets zero for all
			// three.
			bill.set("totalamount", totalAmount);
			bill.set("totaltaxamount", totalTaxAmount);
			bill.set("totalallamount", totalAmountAndTax);

			AmountPlanHelper.changeAmountConditionForDynamicObject(getPayPlanCommonText("pm_purorderbill"), bill);

			DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("purbillentry_pay");
			// Unlike completeBillInfo, a null isprepay is not written back. The row only gets
			// pretimepoint "B" when that field is empty.
			for (DynamicObject entry : payEntrys) {
				Boolean isPreRec = entry.getBoolean("isprepay");

				if ((isPreRec != null) && !isPreRec) {
					entry.set("pretimepoint", "");
				} else {
					String pretimepoint = entry.getString("pretimepoint");
					if (StringUtils.isEmpty(pretimepoint)) {
						entry.set("pretimepoint", "B");
					}
				}

			}

			result.add(bill);
		}

		return result;
	}

	/**
	 * Does nothing when the current user id is 0 or the lookup returns an empty map. Otherwise it
	 * fills only the operator or group that is missing, so an existing value is never replaced.
	 */
	private static void initOperatorGroup(Long orgId, DynamicObject operator, DynamicObject operatorGroup,
			DynamicObject bill) {
		long userId = UserServiceHelper.getCurrentUserId();
		if (0L == userId) {
			return;
		}
		Map<String, DynamicObject> operatorAndGroup = kd.mpscmm.msbd.business.helper.OperatorGroupHelper
				.getDefaultOperatorAndGroupByOrg(orgId, userId, OperatorGrpTypeEnum.PURCHASEGRP.getValue());
		if (operatorAndGroup.isEmpty()) {
			return;
		}
		if (operator == null) {
			bill.set("operator", operatorAndGroup.get("operator"));
		}

		if (operatorGroup == null)
			bill.set("operatorgroup", operatorAndGroup.get("operatorgroup"));
	}

	/**
	 * Stops early without a material, without a master, when qty and baseqty are both blank, or
	 * when no unit can be found. Missing units are filled from the master's baseunit and the
	 * material's purchaseunit; unlike setDefaultMaterialInfo, an existing baseunit is kept. Then
	 * one quantity is derived from the other, and the receive bounds are filled.
	 */
	private static void initQty(DynamicObject entry) {
		DynamicObject material = (DynamicObject) entry.get("material");
		if (material == null) {
			log.info("物料为空");
			return;
		}
		DynamicObject master = (DynamicObject) material.get("masterid");
		if (master == null) {
			log.info("主物料为空");
			return;
		}
		DynamicObject unit = (DynamicObject) entry.get("unit");
		BigDecimal qty = entry.getBigDecimal("qty");

		DynamicObject baseUnit = (DynamicObject) entry.get("baseunit");
		BigDecimal baseQty = entry.getBigDecimal("baseqty");

		if ((BigDecimalUtil.isBlank(qty)) && (BigDecimalUtil.isBlank(baseQty))) {
			log.info("数量都没值");
			return;
		}
		if (baseUnit == null) {
			baseUnit = master.getDynamicObject("baseunit");
			entry.set("baseunit", baseUnit);
		}
		if (unit == null) {
			unit = material.getDynamicObject("purchaseunit");
			entry.set("unit", unit);
		}
		if ((unit == null) || (baseUnit == null)) {
			log.info("单位没值");
			return;
		}
		if ((BigDecimalUtil.isBlank(qty)) && (BigDecimalUtil.isNotBlank(baseQty))) {
			qty = getDesQtyConv((Long) master.getPkValue(), baseUnit, baseQty, unit);
			entry.set("qty", qty);
		} else if ((BigDecimalUtil.isBlank(baseQty)) && (BigDecimalUtil.isNotBlank(qty))) {
			baseQty = getDesQtyConv((Long) master.getPkValue(), unit, qty, baseUnit);
			entry.set("baseqty", baseQty);
		}

		BigDecimal receiveqtyup = entry.getBigDecimal("receiveqtyup");
		BigDecimal receiveqtydown = entry.getBigDecimal("receiveqtydown");

		BigDecimal receivebaseqtyup = entry.getBigDecimal("receivebaseqtyup");
		BigDecimal receivebaseqtydown = entry.getBigDecimal("receivebaseqtydown");

		// All four bounds filled means nothing is recomputed.
		if ((BigDecimalUtil.isNotBlank(receiveqtyup)) && (BigDecimalUtil.isNotBlank(receiveqtydown))
				&& (BigDecimalUtil.isNotBlank(receivebaseqtyup)) && (BigDecimalUtil.isNotBlank(receivebaseqtydown))) {
			return;
		}
		BigDecimal receiveRateUp = entry.getBigDecimal("receiverateup");
		BigDecimal receiveRateDown = entry.getBigDecimal("receiveratedown");

		boolean iscontrolqty = entry.getBoolean("iscontrolqty");
		// When the line has either rate, the bounds are computed from the line's rates only when
		// both quantities are set. Otherwise control falls to the end, where the bounds equal the
		// quantities.
		if ((BigDecimalUtil.isNotBlank(receiveRateUp)) || (BigDecimalUtil.isNotBlank(receiveRateDown))) {
			if ((BigDecimalUtil.isNotBlank(qty)) && (BigDecimalUtil.isNotBlank(baseQty))) {
				BigDecimal receiveQtyUp = BigDecimalUtil.getByGrowRate(qty, BigDecimalUtil.div100(receiveRateUp))
						.setScale(BillQtyAndUnitHelper.getPrecision(unit), BillQtyAndUnitHelper.getUnitRoundingMode(unit));

				BigDecimal receiveQtyDown = BigDecimalUtil.getByReduceRate(qty, BigDecimalUtil.div100(receiveRateDown))
						.setScale(BillQtyAndUnitHelper.getPrecision(unit), BillQtyAndUnitHelper.getUnitRoundingMode(unit));

				BigDecimal receiveBaseQtyUp = BigDecimalUtil.getByGrowRate(baseQty, BigDecimalUtil.div100(receiveRateUp))
						.setScale(BillQtyAndUnitHelper.getPrecision(baseUnit),
								BillQtyAndUnitHelper.getUnitRoundingMode(baseUnit));

				BigDecimal receiveBaseQtyDown = BigDecimalUtil.getByReduceRate(baseQty,
						BigDecimalUtil.div100(receiveRateDown)).setScale(BillQtyAndUnitHelper.getPrecision(baseUnit),
						BillQtyAndUnitHelper.getUnitRoundingMode(baseUnit));

				entry.set("receiveqtyup", receiveQtyUp);
				entry.set("receiveqtydown", receiveQtyDown);
				entry.set("receivebaseqtyup", receiveBaseQtyUp);
				entry.set("receivebaseqtydown", receiveBaseQtyDown);

				return;
			}

		} else if ((!iscontrolqty) && (BigDecimalUtil.isBlank(receiveRateUp))
				&& (BigDecimalUtil.isBlank(receiveRateDown))) {
			// no rates on the entry: fall back to the material's receive tolerance
			if ((BigDecimalUtil.isNotBlank(qty)) && (BigDecimalUtil.isNotBlank(baseQty))) {
				// The material's tolerance applies only when the material itself has iscontrolqty
				// and both rates are non-null. Then the line is marked controlled and receives the
				// material's rates with the bounds.
				boolean isControlQty = material.getBoolean("iscontrolqty");
				if (isControlQty) {
					receiveRateUp = material.getBigDecimal("receiverateup");
					receiveRateDown = material.getBigDecimal("receiveratedown");
					if ((receiveRateUp != null) && (receiveRateDown != null)) {
						BigDecimal receiveQtyUp = BigDecimalUtil.getByGrowRate(qty, BigDecimalUtil.div100(receiveRateUp))
								.setScale(BillQtyAndUnitHelper.getPrecision(unit),
										BillQtyAndUnitHelper.getUnitRoundingMode(unit));

						BigDecimal receiveQtyDown = BigDecimalUtil
								.getByReduceRate(qty, BigDecimalUtil.div100(receiveRateDown))
								.setScale(BillQtyAndUnitHelper.getPrecision(unit),
										BillQtyAndUnitHelper.getUnitRoundingMode(unit));

						BigDecimal receiveBaseQtyUp = BigDecimalUtil
								.getByGrowRate(baseQty, BigDecimalUtil.div100(receiveRateUp))
								.setScale(BillQtyAndUnitHelper.getPrecision(baseUnit),
										BillQtyAndUnitHelper.getUnitRoundingMode(baseUnit));

						BigDecimal receiveBaseQtyDown = BigDecimalUtil
								.getByReduceRate(baseQty, BigDecimalUtil.div100(receiveRateDown))
								.setScale(BillQtyAndUnitHelper.getPrecision(baseUnit),
										BillQtyAndUnitHelper.getUnitRoundingMode(baseUnit));

						entry.set("iscontrolqty", Boolean.TRUE);
						entry.set("receiverateup", receiveRateUp);
						entry.set("receiveratedown", receiveRateDown);
						entry.set("receiveqtyup", receiveQtyUp);
						entry.set("receiveqtydown", receiveQtyDown);
						entry.set("receivebaseqtyup", receiveBaseQtyUp);
						entry.set("receivebaseqtydown", receiveBaseQtyDown);

						return;
					}

				}

			}

		}

		// Reached when no rate-based bounds were written, for example when the line has
		// iscontrolqty but no rates. Each bound then equals its quantity.
		entry.set("receiveqtyup", qty);
		entry.set("receiveqtydown", qty);
		entry.set("receivebaseqtyup", baseQty);
		entry.set("receivebaseqtydown", baseQty);
	}

	/**
	 * If either day bound is 0 and the material has iscontrolday, both bounds are replaced by the
	 * material's, including a non-zero one, and the line is marked iscontrolday. The line's own
	 * iscontrolday flag is not read.
	 */
	private static void initMaterialControlDay(DynamicObject entry) {
		DynamicObject material = (DynamicObject) entry.get("material");
		if (material == null) {
			log.info("物料为空");
			return;
		}
		int receiveDayUp = entry.getInt("receivedayup");
		int receiveDayDown = entry.getInt("receivedaydown");
		if ((receiveDayUp == 0) || (receiveDayDown == 0)) {
			boolean isControlDay = material.getBoolean("iscontrolday");
			if (isControlDay) {
				receiveDayUp = material.getInt("receivedayup");
				receiveDayDown = material.getInt("receivedaydown");
				entry.set("receivedayup", receiveDayUp);
				entry.set("receivedaydown", receiveDayDown);
				entry.set("iscontrolday", isControlDay);
			}
		}
	}

	/**
	 * Does nothing when the line already has an owner. Business types "130" and "1301" set a
	 * supplier owner. Any other type forces ownertype to bos_org even if no owner is found, and
	 * then tries to find an owner org.
	 */
	private static void initOwner(Long orgId, DynamicObject bizType, DynamicObject supplier, DynamicObject entry,
			Map<String, Long> bizSettleOrgMap, Map<String, DynamicObject> bizOwnerMap) {
		if (entry.get("owner") == null) {
			if ((bizType != null) && (("130".equals(bizType.getString("number")))
					|| ("1301".equals(bizType.getString("number"))))) {

				entry.set("ownertype", "bd_supplier");
				entry.set("owner", supplier);

				return;
			}

			entry.set("ownertype", "bos_org");

			DynamicObject entryReqOrg = (DynamicObject) entry.get("entryreqorg");
			DynamicObject entryRecOrg = (DynamicObject) entry.get("entryrecorg");
			if ((entryReqOrg != null) && (entryRecOrg != null) && (entryReqOrg.getPkValue() != null)
					&& (entryRecOrg.getPkValue() != null)) {
				Long entryReqOrgId = (Long) entryReqOrg.getPkValue();
				Long entryRecOrgId = (Long) entryRecOrg.getPkValue();
				String ownerCacheKey = entryReqOrgId + "&" + entryRecOrgId + "&owner";
				Set<String> bizOwnerKeySet = bizOwnerMap.keySet();

				if (bizOwnerKeySet.contains(ownerCacheKey)) {
					entry.set("owner", bizOwnerMap.get(ownerCacheKey));

					return;
				}

				Long ownerId = null;

				// The request org's company is cached per request org, and 0L is stored when none
				// is found. On that first call reqSettleId stays null; later calls read the cached
				// 0L instead.
				String settleCacheKey = entryReqOrgId + "&settleorg4org";
				Long reqSettleId = bizSettleOrgMap.get(settleCacheKey);
				if (reqSettleId == null) {
					Map<String, Object> reqSettleMap = OrgHelper.getCompanyByOrg(entryReqOrgId, Boolean.FALSE,
							Boolean.TRUE);
					if (reqSettleMap != null) {
						reqSettleId = (Long) reqSettleMap.get("id");
						if (reqSettleId == null) {
							bizSettleOrgMap.put(settleCacheKey, 0L);
						} else {
							bizSettleOrgMap.put(settleCacheKey, reqSettleId);
						}
					} else {
						bizSettleOrgMap.put(settleCacheKey, 0L);
					}
				}
				// Not cached: it is queried each time a request and receive pair is not yet in
				// bizOwnerMap.
				Map<String, Object> orgRelation = OrgHelper.getOrgRelation(entryRecOrgId, "10", "05", "fromorg");

				if (orgRelation != null) {
					List<Long> settleOrg4Rec = (List) orgRelation.get("orgId");
					// The request org's company is chosen when it is among the receive org's
					// related orgs. Otherwise the first related org flagged isDefault is chosen.
					// Flags that are null or false are skipped.
					if ((reqSettleId != null) && (settleOrg4Rec != null) && (settleOrg4Rec.contains(reqSettleId))) {
						ownerId = reqSettleId;
					} else {
						// otherwise take the relation marked as default
						List<Map<String, Object>> detailList = (List) orgRelation.get("data");
						if (detailList != null) {
							for (Map<String, Object> detailMap : detailList) {
								Boolean isDefault = (Boolean) detailMap.get("isDefault");
								if ((isDefault == null) || !isDefault)
									continue;
								ownerId = (Long) detailMap.get("orgId");
								break;
							}
						}
					}
				}

				// The result, null included, is cached per pair, so each pair is resolved only
				// once in a call.
				if (ownerId == null) {
					bizOwnerMap.put(ownerCacheKey, null);
				} else {
					DynamicObject owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org");

					bizOwnerMap.put(ownerCacheKey, owner);
					entry.set("owner", owner);
				}
			}
		}
	}

	/**
	 * Looks up the default biztype id for the bill type under "pm_billtypeparameter" and loads it
	 * from cache. Returns null when there is no default.
	 */
	protected static DynamicObject getDefaultBizType(DynamicObject billType) {
		DynamicObject bizType = null;
		Long bizTypeId = kd.mpscmm.msbd.business.helper.BizTypeHelper.getDefaultBizType("pm_purorderbill",
				(Long) billType.getPkValue(), "pm_billtypeparameter");

		if (bizTypeId != null) {
			bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
		}
		return bizType;
	}

	/**
	 * Returns the bill's own settleorg, or null when orgId is null. Otherwise the default is
	 * cached under orgId + "&settleorg4pur". A lookup that returns null or 0 counts as none, is
	 * cached as null, and leaves settleorg unset.
	 */
	private static DynamicObject initSettleOrg(Long orgId, DynamicObject bill,
			Map<String, DynamicObject> bizSettleOrg4PurMap) {
		DynamicObject settleOrg = (DynamicObject) bill.get("settleorg");

		if ((orgId == null) || (settleOrg != null)) {
			return settleOrg;
		}
		String settleCacheKey = orgId + "&settleorg4pur";
		Set<String> bizSettleOrg4PurKeySet = bizSettleOrg4PurMap.keySet();

		// A cache hit is written onto the bill even when it is null.
		if (bizSettleOrg4PurKeySet.contains(settleCacheKey)) {
			DynamicObject defaultSettleOrg = bizSettleOrg4PurMap.get(settleCacheKey);
			bill.set("settleorg", defaultSettleOrg);

			return defaultSettleOrg;
		}

		Long settleOrgId = OrgHelper.getOrgForFormDefValue(orgId, "02", "10", "toorg");

		if ((settleOrgId == null) || (0L == settleOrgId)) {
			bizSettleOrg4PurMap.put(settleCacheKey, null);

			return null;
		}

		DynamicObject defaultSettleOrg = BusinessDataServiceHelper.loadSingleFromCache(settleOrgId, "bos_org");
		bizSettleOrg4PurMap.put(settleCacheKey, defaultSettleOrg);
		bill.set("settleorg", defaultSettleOrg);

		return defaultSettleOrg;
	}

	/**
	 * Reads "exchangeRateTableID" from the org's currency settings and loads that table from
	 * cache. Returns null for a null org or when no table id is present.
	 */
	private static DynamicObject getExRateTable(Long orgId) {
		if (orgId != null) {
			Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
			if ((map != null) && (map.get("exchangeRateTableID") != null)) {
				DynamicObject exRateTable = BusinessDataServiceHelper
						.loadSingleFromCache(map.get("exchangeRateTableID"), "bd_exratetable");
				return exRateTable;
			}
		}
		return null;
	}

	/**
	 * Returns zero, not null, when any argument is null, when no conversion exists, or when its
	 * denominator is 0. When both units have the same id, the quantity is returned unchanged,
	 * without rounding. Otherwise it computes srcQty × numerator ÷ denominator at the target
	 * unit's precision; for example, 5 × 1 ÷ 3 at precision 2 with HALF_UP gives 1.67.
	 */
	private static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		BigDecimal desQty = BigDecimalUtil.ZERO;
		if ((materialId == null) || (srcUnit == null) || (desUnit == null) || (srcQty == null)) {
			return BigDecimalUtil.ZERO;
		}

		if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
			desQty = srcQty;
		} else {
			DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, (Long) srcUnit.getPkValue(),
					(Long) desUnit.getPkValue());
			if (muConv != null) {
				int numerator = muConv.getInt("numerator");

				int denominator = muConv.getInt("denominator");
				if (denominator != 0) {
					int unitPrecision = desUnit.getInt("precision");

					RoundingMode unitPrecisionType = BillQtyAndUnitHelper.getUnitRoundingMode(desUnit);

					desQty = srcQty.multiply(new BigDecimal(numerator)).divide(new BigDecimal(denominator),
							unitPrecision, unitPrecisionType);
				}
			}
		}

		return desQty;
	}

	/**
	 * Returns null without a settle org or its id. The pay org for each settle org id is cached
	 * under the key id + "PayOrg", and null results are cached too.
	 */
	private static DynamicObject getPayOrgDefault(DynamicObject settleOrg, Map<String, Object> payOrgDefault4PurMap) {
		if (settleOrg == null) {
			return null;
		}
		Object settleOrgID = settleOrg.getPkValue();
		if (settleOrgID == null) {
			return null;
		}
		String settleOrgKey = settleOrgID + "PayOrg";
		DynamicObject payOrg;
		if (isCached(payOrgDefault4PurMap, settleOrgKey)) {
			return (DynamicObject) payOrgDefault4PurMap.get(settleOrgKey);
		}

		payOrg = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue((Long) settleOrgID, "10", "08",
				"toorg");

		if (payOrg == null) {
			payOrgDefault4PurMap.put(settleOrgKey, null);

			return null;
		}
		payOrgDefault4PurMap.put(settleOrgKey, payOrg);

		return payOrg;
	}

	/**
	 * Uses containsKey rather than a null test on get, so a key cached with a null value still
	 * counts as cached and its lookup is not repeated.
	 */
	private static boolean isCached(Map<String, Object> map, String key) {
		return map.containsKey(key);
	}

	/**
	 * For each bill, sums payamount over the rows that are prepay with a pretimepoint that is
	 * blank or "B", counting a null amount as zero. The sum is stored as a string under
	 * getBillPayMountKey. For example, the rows (prepay, "B", 100), (prepay, "", 50) and (not
	 * prepay, "B", 30) store "150"; a bill with no rows stores "0".
	 */
	public static void getPrePayAmountSum(DynamicObject[] srcBills, OperateOption operateOption) {
		if ((srcBills == null) || (srcBills.length <= 0))
			return;
		DynamicObjectCollection payBillEntrys;
		for (DynamicObject srcBill : srcBills) {
			payBillEntrys = srcBill.getDynamicObjectCollection("purbillentry_pay");
			BigDecimal sum = BigDecimal.ZERO;
			if ((payBillEntrys != null) && (!payBillEntrys.isEmpty())) {
				for (DynamicObject row : payBillEntrys) {
					String preTimePoint = row.getString("pretimepoint") == null ? ""
							: row.getString("pretimepoint");
					boolean isPrePay = row.getBoolean("isprepay");
					if ((isPrePay) && ((kd.bos.dataentity.utils.StringUtils.isBlank(preTimePoint))
							|| ("B".equals(preTimePoint)))) {
						BigDecimal sumPayamount = row.getBigDecimal("payamount") == null ? BigDecimal.ZERO
								: row.getBigDecimal("payamount");
						sum = sum.add(sumPayamount);
					}
				}
			}

			// compareAndExcuteEvent later reads these variables from the same OperateOption, so it
			// must receive the same instance after this has run.
			operateOption.setVariableValue(getBillPayMountKey((Long) srcBill.getPkValue()), sum.toString());
		}
	}

	/**
	 * Compares the sums stored by getPrePayAmountSum with the prepay sums now queried for the
	 * given ids, and fires one event listing the bills whose sums differ. Bills flagged
	 * isallowoverpay are left out. Nothing fires when no ids are given or no sum changed.
	 */
	public static void compareAndExcuteEvent(HashSet<Long> srcBillIds, String entityNo, OperateOption operateOption) {
		if ((srcBillIds == null) || (srcBillIds.isEmpty())) {
			return;
		}
		Map<Long, BigDecimal> srcBeforeChangeAmountMap = getSrcBeforeChangePrePayAmount(operateOption);
		QFilter isPrePay = new QFilter("purbillentry_pay.isprepay", "=", Boolean.TRUE);
		// The query selects prepay rows whose pretimepoint is "B" or a single space. Bills with no
		// such rows produce no row and so count as zero below.
		QFilter payTime = new QFilter("purbillentry_pay.pretimepoint", "in", new String[] { "B", " " });
		QFilter idFilter = new QFilter("id", "in", srcBillIds);

		DataSet dataSet = QueryServiceHelper.queryDataSet(PurOrderBillHelper.class.getName(), entityNo,
				"id,isallowoverpay,purbillentry_pay.payamount as payamount", new QFilter[] { isPrePay, payTime,
						idFilter }, null);

		// Grouping by id and isallowoverpay gives one row per bill holding the summed payamount.
		DataSet billPayAmountSumDataSet = dataSet.groupBy(new String[] { "id", "isallowoverpay" }).sum("payamount")
				.finish();

		Map<Long, BigDecimal> afterChangePayAmountSum = new HashMap<>(10);
		Set<Long> isallowoverpayIds = new HashSet<>(10);
		for (Row row : billPayAmountSumDataSet) {
			Long id = row.getLong("id");
			Boolean isallowoverpay = row.getBoolean("isallowoverpay");
			if ((isallowoverpay != null) && isallowoverpay) {
				isallowoverpayIds.add(id);
			}
			BigDecimal sumPayamount = row.getBigDecimal("payamount") == null ? BigDecimal.ZERO
					: row.getBigDecimal("payamount");
			afterChangePayAmountSum.put(id, sumPayamount);
		}
		// The grouped DataSet is fully read before both DataSets are closed.
		billPayAmountSumDataSet.close();
		dataSet.close();

		// Bills that allow overpay are removed from both sides. If nothing is left on either side,
		// the method returns without firing.
		if (!isallowoverpayIds.isEmpty()) {
			for (Long id : isallowoverpayIds) {
				srcBeforeChangeAmountMap.remove(id);
				afterChangePayAmountSum.remove(id);
			}
			if ((srcBeforeChangeAmountMap.isEmpty()) && (afterChangePayAmountSum.isEmpty())) {
				return;
			}
		}

		Set<Long> prePayChangedSrcBillIds = new HashSet<>(10);
		// Comparing in both directions catches bills present on only one side. For example, before
		// {1:150, 2:80} and after {1:150, 3:20} mark bill 2 (80 against 0) and bill 3 (0 against
		// 20).
		prePayChangedSrcBillIds.addAll(getPrePayChanged(srcBeforeChangeAmountMap, afterChangePayAmountSum));
		prePayChangedSrcBillIds.addAll(getPrePayChanged(afterChangePayAmountSum, srcBeforeChangeAmountMap));
		if (prePayChangedSrcBillIds.isEmpty()) {
			return;
		}
		Map<String, Object> param = new HashMap<>(3);
		param.put("entityno", entityNo);
		// The event payload is JSON with the entity number and a JSON string of the changed bill
		// ids.
		param.put("billids", SerializationUtils.toJsonString(prePayChangedSrcBillIds));

		EventServiceHelper.triggerEventSubscribe("PrePayAmountChangeEvent", SerializationUtils.toJsonString(param));
	}

	/**
	 * Checks one direction only: each key of the first map is compared with the value in the
	 * second map, with a missing or null value counting as zero and null keys skipped. compareTo
	 * ignores scale, so 150 and 150.00 count as equal.
	 */
	private static HashSet<Long> getPrePayChanged(Map<Long, BigDecimal> srcBeforeChangeAmountMap,
			Map<Long, BigDecimal> afterChangePayAmountSum) {
		HashSet<Long> result = new HashSet<>(10);
		for (Map.Entry<Long, BigDecimal> entry : srcBeforeChangeAmountMap.entrySet()) {
			Long srcBillId = entry.getKey();
			BigDecimal srcBeforeAmount = entry.getValue() == null ? BigDecimal.ZERO
					: entry.getValue();
			if (srcBillId == null) {
				continue;
			}
			BigDecimal afterAmount = afterChangePayAmountSum.get(srcBillId) == null ? BigDecimal.ZERO
					: afterChangePayAmountSum.get(srcBillId);
			if (srcBeforeAmount.compareTo(afterAmount) != 0) {
				result.add(srcBillId);
			}
		}
		return result;
	}

	/**
	 * Rebuilds the sums stored by getPrePayAmountSum. Every variable whose key contains
	 * "sumprepayamount" is parsed as a bill id followed by that text; for example,
	 * "1001sumprepayamount" = "150" gives 1001 → 150. Returns an empty map when there are no
	 * variables.
	 */
	private static Map<Long, BigDecimal> getSrcBeforeChangePrePayAmount(OperateOption operateOption) {
		Map<String, String> variables = operateOption.getVariables();
		Map<Long, BigDecimal> srcBillIdAndAmount = new HashMap<>(10);
		if ((variables == null) || (variables.isEmpty())) {
			return srcBillIdAndAmount;
		}

		for (Map.Entry<String, String> entry : variables.entrySet()) {
			String key = entry.getKey();
			if ((key != null) && (key.indexOf("sumprepayamount") != -1)) {
				srcBillIdAndAmount.put(Long.valueOf(key.substring(0, key.indexOf("sumprepayamount"))),
						new BigDecimal(entry.getValue()));
			}
		}

		return srcBillIdAndAmount;
	}

	/**
	 * The single key format used by both getPrePayAmountSum and getSrcBeforeChangePrePayAmount;
	 * for example, id 1001 gives "1001sumprepayamount".
	 */
	public static String getBillPayMountKey(Long billId) {
		return billId + "sumprepayamount";
	}
}
