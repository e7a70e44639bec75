/*
 * Works out default values for a supplier record (address, contact, settlement type and currency,
 * related delivery, invoice and receiving suppliers, invoice business type) and copies them onto a
 * purchase bill wherever a field is still empty. Addresses and the fallback settlement type are
 * queried from the bd_address and bd_settlementtype entities. Contacts come from the supplier's
 * own entry_linkman rows. Related suppliers are reloaded from bd_supplier and kept only when their
 * bizfunction string contains the required function value. setDefaultSupplier chains these
 * lookups, and all members are static with no shared mutable state.
 */
package kd.scmc.pm.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.InvoiceBiztypeHelper;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.scmc.pm.enums.SupplierFunction;

public class SupplierHelper {

	/**
	 * Supplier field holding the business-function codes; it is tested with String.contains and
	 * SQL LIKE, so a code matches wherever it appears in the string.
	 */
	public static final String BIZ_FUNCTION_KEY = "bizfunction";
	public static final String PURCHASE_HOLD = "purchasehold";
	public static final String INVOICE_HOLD = "invoicehold";
	public static final String PAY_HOLD = "payhold";
	/**
	 * Keys of the related-supplier references on a supplier record; getOtherSupplier switches on
	 * these exact values.
	 */
	public static final String DELIVER_SUPPLIER_KEY = "deliversupplierid";
	public static final String INVOICE_SUPPLIER_KEY = "invoicesupplierid";
	public static final String RECEIVING_SUPPLIER_KEY = "receivingsupplierid";
	public static final String SETTLE_CURRENCY_KEY = "settlementcyid";

	/**
	 * Gives the text of the detail address of the row chosen by getDefaultAddress, or null when
	 * there is no supplier, no key or no valid address.
	 */
	public static String getDefaultAddressString(DynamicObject supplier) {
		ILocaleString defaultAddress = getDefaultAddressLocaleString(supplier);
		if (defaultAddress != null) {
			return defaultAddress.toString();
		}

		return null;
	}

	public static ILocaleString getDefaultAddressLocaleString(DynamicObject supplier) {
		return getDetailAddress(getDefaultAddressObj(supplier));
	}

	public static Long getDefaultAddressId(DynamicObject supplier) {
		// Only the id is read here, so the query selects just the fields the filter and sort
		// touch.
		DynamicObject defaultAddress = getDefaultAddress(supplier, "id,default,invalid");
		if (defaultAddress == null) {
			return null;
		}
		return defaultAddress.getLong("id");
	}

	public static DynamicObject getDefaultAddress(DynamicObject supplier, String selectProperties) {
		// An unsaved supplier with a blank primary key yields null instead of running a query with
		// an empty id.
		if (supplier == null || StringUtils.isBlank(supplier.getPkValue())) {
			return null;
		}

		QFilter supplierId = new QFilter("supplierid", "=", supplier.getPkValue().toString());
		QFilter invalid = new QFilter("invalid", "=", Boolean.FALSE);
		// Only this supplier's valid addresses are loaded, sorted by default descending and capped
		// at one row, so a flagged default wins; if none is flagged, any valid row may come back.
		DynamicObject[] addresses = BusinessDataServiceHelper.load("bd_address", selectProperties,
				new QFilter[] { supplierId, invalid }, "default desc", 1);
		if (addresses != null && addresses.length > 0) {
			return addresses[0];
		}

		return null;
	}

	/**
	 * 返回有效地址中的默认地址，没有默认地址时返回任一有效地址。
	 */
	public static DynamicObject getDefaultAddressObj(DynamicObject supplier) {
		return getDefaultAddress(supplier, "id,default,invalid,detailaddress");
	}

	public static DynamicObject getDefaultLinkManObj(DynamicObject supplier) {
		Long defaultLinkManId = getDefaultLinkManId(supplier);
		if (defaultLinkManId == null) {
			return null;
		}

		// The contact is loaded by id from the bd_supplierlinkman entity, so it arrives as a full
		// object rather than an entry row.
		return BusinessDataServiceHelper.loadSingleFromCache(defaultLinkManId, "bd_supplierlinkman");
	}

	/**
	 * 默认联系人不应该是无效的。因此这里要排除所有无效的联系人。
	 */
	public static Long getDefaultLinkManId(DynamicObject supplier) {
		if (supplier == null) {
			return null;
		}

		Long defaultLinkManId = null;
		DynamicObjectCollection linkmans = supplier
				.getDynamicObjectCollection("entry_linkman");
		// Single pass: the first valid default returns at once, otherwise the first valid row is
		// remembered. Rows [invalid default, valid A, valid default B] give B; [invalid default,
		// valid A] give A; an empty or all-invalid list gives null.
		for (DynamicObject linkman : linkmans) {
			boolean isDefault = linkman.getBoolean("isdefault_linkman");
			boolean invalid = linkman.getBoolean("invalid");
			if (isDefault && !invalid) { // 有效的默认联系人
				return (Long) linkman.getPkValue();
			}

			if (defaultLinkManId == null && !invalid) { // 没有默认联系人时取第一个有效联系人
				defaultLinkManId = (Long) linkman.getPkValue();
			}
		}

		return defaultLinkManId;

	}

	public static Long getDefaultSettleTypeId(DynamicObject supplier) {
		DynamicObject settleType = getDefaultSettleTypeObj(supplier);
		if (settleType == null) {
			return null;
		}

		return (Long) settleType.getPkValue();
	}

	/**
	 * The supplier's own settlementtypeid wins; the global lookup below also runs when supplier is
	 * null.
	 */
	public static DynamicObject getDefaultSettleTypeObj(DynamicObject supplier) {
		if (supplier != null) {
			DynamicObject settleType = supplier
					.getDynamicObject("settlementtypeid");
			if (settleType != null) {
				return settleType;
			}
		}

		// 结算方式不按币别进行隔离，只判断启用和默认
		QFilter isDefault = new QFilter("isdefault", "=", Boolean.TRUE);
		QFilter isEnable = new QFilter("enable", "=", "1");
		QFilter filter = isDefault.and(isEnable);
		// The fallback ignores currency and takes an entry that is both marked default and enabled
		// ("1").
		DynamicObject settleType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype",
				"id,isdefault,enable", filter.toArray());
		return settleType;
	}

	public static DynamicObject getDefaultSettleCurrency(DynamicObject supplier) {
		if (supplier == null) {
			return null;
		}

		return supplier.getDynamicObject(SETTLE_CURRENCY_KEY);
	}

	/**
	 * These private getters read the related reference straight off the record, with no check of
	 * business function or hold flags.
	 */
	private static DynamicObject getDefaultReceiveSupplier(DynamicObject supplier) {
		if (supplier == null) {
			return null;
		}

		return supplier.getDynamicObject(RECEIVING_SUPPLIER_KEY);
	}

	private static DynamicObject getDefaultInvoiceSupplier(DynamicObject supplier) {
		if (supplier == null) {
			return null;
		}

		return supplier.getDynamicObject(INVOICE_SUPPLIER_KEY);
	}

	private static DynamicObject getDefaultDeliverSupplier(DynamicObject supplier) {
		if (supplier == null) {
			return null;
		}

		return supplier.getDynamicObject(DELIVER_SUPPLIER_KEY);
	}

	public static ILocaleString getDetailAddress(DynamicObject address) {
		if (address == null) {
			return null;
		}

		return address.getLocaleString("detailaddress");
	}

	public static DynamicObject getOtherSupplier(DynamicObject supplier, String otherSupplierKey) {
		// Guard needed because a switch on a null String throws NullPointerException; keys other
		// than the three constants also end in null.
		if (otherSupplierKey == null) {
			return null;
		}

		switch (otherSupplierKey) {
		case DELIVER_SUPPLIER_KEY:
			return getDefaultDeliverSupplier(supplier);
		case INVOICE_SUPPLIER_KEY:
			return getDefaultInvoiceSupplier(supplier);
		case RECEIVING_SUPPLIER_KEY:
			return getDefaultReceiveSupplier(supplier);
		default:
			break;
		}

		return null;
	}

	public static Long getOtherSupplierId(DynamicObject supplier, String otherSupplierKey) {
		DynamicObject otherSupplier = getOtherSupplier(supplier, otherSupplierKey);
		if (otherSupplier != null) {
			// The cast assumes supplier primary keys are Long values.
			return (Long) otherSupplier.getPkValue();
		}

		return null;
	}

	/**
	 * These four builders give LIKE filters on bizfunction for restricting supplier queries to one
	 * SupplierFunction value.
	 */
	public static QFilter getPurchaseFilter() {
		return QFilter.like(BIZ_FUNCTION_KEY, SupplierFunction.PURCHASE.getValue());
	}

	public static QFilter getInvoiceFilter() {
		return QFilter.like(BIZ_FUNCTION_KEY, SupplierFunction.INVOICE.getValue());
	}

	public static QFilter getReceiveFilter() {
		return QFilter.like(BIZ_FUNCTION_KEY, SupplierFunction.RECEIVE.getValue());

	}

	public static QFilter getDeliverFilter() {
		return QFilter.like(BIZ_FUNCTION_KEY, SupplierFunction.DELIVER.getValue());

	}

	public static boolean validBizFunction(DynamicObject supplier, SupplierFunction function) {
		if (supplier == null) {
			return false;
		}

		// When the given object was loaded without bizfunction, a copy holding only id and
		// bizfunction is loaded from cache; only the local reference changes, not the caller's
		// object.
		if (!MetadataUtils.checkProperty(supplier, BIZ_FUNCTION_KEY)) {
			supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier",
					"id," + BIZ_FUNCTION_KEY);
		}

		String bizFunction = getBizFunction(supplier);
		if (bizFunction == null) {
			return false;
		}

		// A null function is never valid; otherwise a substring test of the function's value
		// decides.
		return function != null && bizFunction.contains(function.getValue());
	}

	private static String getBizFunction(DynamicObject supplier) {
		return supplier.getString(BIZ_FUNCTION_KEY);
	}

	public static boolean isPurchaseHold(DynamicObject supplier) {
		return supplier != null && supplier.getBoolean(PURCHASE_HOLD);
	}

	/**
	 * 空处理，如果字段为空，则设置为默认值。
	 */
	public static void nullToDefault(DynamicObject dynamicObject, DynamicObject defaultValue, String... supplierKeys) {
		// Only keys whose reference is currently null get defaultValue, so existing values are
		// kept. Null keys are skipped, and dynamicObject itself must be non-null.
		if (supplierKeys == null) {
			return;
		}

		for (String supplierKey : supplierKeys) {
			if (supplierKey == null) {
				continue;
			}

			if (dynamicObject.getDynamicObject(supplierKey) == null) {
				dynamicObject.set(supplierKey, defaultValue);
			}
		}
	}

	/**
	 * 同 {@link #getDefaultAddressString(DynamicObject)}
	 */
	public static String getDefaultAddress(DynamicObject supplier) {
		return getDefaultAddressString(supplier);
	}

	/**
	 * 同 {@link #getDefaultLinkManId(DynamicObject)}
	 */
	public static Long getDefaultLinkMan(DynamicObject supplier) {
		return getDefaultLinkManId(supplier);
	}

	/**
	 * 同 {@link #getDefaultSettleTypeId(DynamicObject)}
	 */
	public static Long getDefaultSettleType(DynamicObject supplier) {
		return getDefaultSettleTypeId(supplier);
	}

	/**
	 * 获取供应商所有有效联系人的ID。
	 */
	public static Set<Long> getAllLinkMans(DynamicObject supplier) {
		// Always returns a set, empty for a null supplier; it holds each valid contact id once, in
		// no set order.
		Set<Long> ids = new HashSet<Long>(8);
		if (supplier == null) {
			return ids;
		}

		DynamicObjectCollection linkmans = supplier.getDynamicObjectCollection("entry_linkman");
		for (DynamicObject linkman : linkmans) {
			boolean invalid = linkman.getBoolean("invalid");
			if (!invalid) {
				ids.add((Long) linkman.getPkValue());
			}
		}

		return ids;
	}

	/**
	 * @deprecated 请使用 {@link #getOtherSupplierId(DynamicObject, String)} 、
	 *             {@link #getDefaultDeliverSupplier(DynamicObject)}、
	 *             {@link #getDefaultInvoiceSupplier(DynamicObject)}、
	 *             {@link #getDefaultReceiveSupplier(DynamicObject)}
	 */
	@Deprecated
	public static Long getOtherSupplier(DynamicObject supplier, String otherSupplierKey,
			String fieldKey) {
		// Returns the related supplier's id when that reference is set. Otherwise it returns the
		// main supplier's own id if bizfunction is not blank and, for the given key, the matching
		// hold flag is off and the listed code is present. Example: key invoicesupplierid, no
		// invoice supplier, invoicehold false, bizfunction containing "2" returns the main
		// supplier's id.
		if (supplier == null) {
			return null;
		}

		DynamicObject otherSupplier = supplier.getDynamicObject(otherSupplierKey);
		if (otherSupplier != null) {
			return (Long) otherSupplier.getPkValue();
		}

		String bizfunction = supplier.getString("bizfunction");
		if (StringUtils.isBlank(bizfunction)) {
			return null;
		}

		// A key outside the three cases falls through and returns the main supplier's id.
		switch (otherSupplierKey) {
		case "deliversupplierid":
			if (supplier.getBoolean("purchasehold") || !bizfunction.contains("1")) {
				return null;
			}
			break;
		case "invoicesupplierid":
			if (supplier.getBoolean("invoicehold") || !bizfunction.contains("2")) {
				return null;
			}
			break;
		case "receivingsupplierid":
			if (supplier.getBoolean("payhold") || !bizfunction.contains("3")) {
				return null;
			}
			break;
		}
		return (Long) supplier.getPkValue();
	}

	/**
	 * 根据业务功能、是否停用字段，获取字段对应的过滤条件。
	 * 
	 * @param fieldKey
	 *            单据上供应商字段的key
	 */
	public static QFilter getBizfunctionAndHoldFilter(String fieldKey) {
		// Maps a bill's supplier field to its hold flag and function code:
		// supplier/providersupplier to purchasehold and "1", invoicesupplier to invoicehold and
		// "2", receivesupplier to payhold and "3". Any other key gives null. fieldKey must be
		// non-null because equals is called on it.
		if (fieldKey.equals("providersupplier") || fieldKey.equals("supplier")) {
			QFilter purchasehold = new QFilter("purchasehold", "=", Boolean.FALSE);
			QFilter bizfunction = QFilter.like("bizfunction", "1");
			return purchasehold.and(bizfunction);
		} else if (fieldKey.equals("invoicesupplier")) {
			QFilter invoicehold = new QFilter("invoicehold", "=", Boolean.FALSE);
			QFilter bizfunction = QFilter.like("bizfunction", "2");
			return invoicehold.and(bizfunction);
		} else if (fieldKey.equals("receivesupplier")) {
			QFilter payhold = new QFilter("payhold", "=", Boolean.FALSE);
			QFilter bizfunction = QFilter.like("bizfunction", "3");
			return payhold.and(bizfunction);
		}
		return null;

	}

	/**
	 * 根据供应商的发票类型获取发票业务类型。
	 */
	public static DynamicObject getInvoiceType(DynamicObject supplier, String appNumber) {

		if (supplier != null) {
			Object invoicetype = supplier.get("invoicecategory");// 发票类型
			// With no invoice category, 0 is passed on as the category id.
			Long invoicetypeId = 0L;
			if (invoicetype != null) {
				invoicetypeId = (Long) ((DynamicObject) invoicetype).getPkValue();
			}
			return InvoiceBiztypeHelper.getInvoiceBizType(invoicetypeId, appNumber);

		}
		return null;
	}

	/**
	 * 按主供应商为单据中未填写的联系人、地址、其他供应商、付款条件、结算方式、结算币别和发票业务类型带出默认值。
	 */
	protected static void setDefaultSupplier(DynamicObject bill) {
		// Each field is filled only when empty, so values the user entered stay. providersupplier
		// is settled before its contact and address, so those defaults come from the provider just
		// chosen, which may be the main supplier itself.
		DynamicObject supplier = bill.getDynamicObject("supplier");
		if (supplier != null) {
			if (bill.getDynamicObject("linkman") == null) {
				bill.set("linkman", getDefaultLinkManObj(supplier));
			}
			if (StringUtils.isBlank(bill.getString("address"))) {
				bill.set("address", getDefaultAddressString(supplier));
			}
			DynamicObject providerSupplier = bill.getDynamicObject("providersupplier");
			if (providerSupplier == null) {
				// Falls back to the main supplier when it has no deliversupplierid but has the
				// DELIVER function; this can still be null, which skips the provider contact and
				// address step.
				providerSupplier = getOtherSupplierObj(supplier, "deliversupplierid", SupplierFunction.DELIVER);
				bill.set("providersupplier", providerSupplier);
			}
			if (providerSupplier != null) {
				DynamicObject providerLinkman = bill.getDynamicObject("providerlinkman");
				String providerAddress = bill.getString("provideraddress");
				if (providerLinkman == null || StringUtils.isBlank(providerAddress)) {// 联系人或地址未填时带出默认值
					if (providerLinkman == null) {
						bill.set("providerlinkman", getDefaultLinkManObj(providerSupplier));
					}
					if (StringUtils.isBlank(providerAddress)) {
						bill.set("provideraddress", getDefaultAddressString(providerSupplier));
					}
				}

			}
			if (bill.get("invoicesupplier") == null) {
				bill.set("invoicesupplier",
						getOtherSupplierObj(supplier, "invoicesupplierid", SupplierFunction.INVOICE));
			}
			if (bill.get("receivesupplier") == null) {
				bill.set("receivesupplier",
						getOtherSupplierObj(supplier, "receivingsupplierid", SupplierFunction.RECEIVE));
			}
			if (bill.getDynamicObject("paycondition") == null) {
				DynamicObject payCond = supplier.getDynamicObject("paycond");
				if (payCond != null) {
					// Reloaded for the orderbill flag; the condition is copied only when that flag
					// is true, otherwise paycondition stays empty.
					payCond = BusinessDataServiceHelper.loadSingleFromCache(payCond.getPkValue(), "bd_paycondition",
							"id,orderbill");
					if (Boolean.TRUE.equals(payCond.getBoolean("orderbill"))) {
						bill.set("paycondition", payCond);
					}
				}
			}
			if (bill.getDynamicObject("settletype") == null) {// 结算方式
				bill.set("settletype", getDefaultSettleTypeObj(supplier));
			}
			if (bill.getDynamicObject("settlecurrency") == null) {
				DynamicObject settlementCurrency = supplier
						.getDynamicObject("settlementcyid");
				bill.set("settlecurrency", settlementCurrency);
			}
			if (bill.getDynamicObject("invoicebiztype") == null) {
				// The invoice business type is resolved for app number "pm".
				bill.set("invoicebiztype", getInvoiceType(supplier, "pm"));
			}
		}
	}

	/**
	 * 获取其他供应商对象详情信息。若没有则看是否有业务功能，有则返回主供应商，否则返回null
	 * @param supplier 供应商对象
	 * @param otherSupplierKey 相关的其他供应商的字段标识
	 * @param function 业务功能，如供货、发票、收款
	 */
	public static DynamicObject getOtherSupplierObj(DynamicObject supplier, String otherSupplierKey,
			SupplierFunction function) {
		// A set related supplier is reloaded with bizfunction and the contact flags.
		// validBizFunction then skips its own reload, and getDefaultLinkManId can read
		// isdefault_linkman and invalid. If that related supplier lacks the function, null is
		// returned and the main supplier is not tried. supplier must be non-null.
		DynamicObject otherSupplier = supplier.getDynamicObject(otherSupplierKey);
		if (otherSupplier != null) {
			otherSupplier = BusinessDataServiceHelper.loadSingleFromCache(otherSupplier.getPkValue(), "bd_supplier",
					"id,bizfunction,entry_linkman.isdefault_linkman, entry_linkman.invalid");
			if (validBizFunction(otherSupplier, function)) {
				return otherSupplier;
			}
		} else {
			if (validBizFunction(supplier, function)) {
				return supplier;
			}
		}
		return null;
	}

	/**
	 * No function or hold checks: returns the reloaded related supplier (id and bizfunction only)
	 * when set, else the main supplier itself; supplier must be non-null.
	 */
	public static DynamicObject getOtherSupplierObj(DynamicObject supplier, String otherSupplierKey) {
		DynamicObject otherSupplier = supplier.getDynamicObject(otherSupplierKey);
		if (otherSupplier != null) {
			otherSupplier = BusinessDataServiceHelper.loadSingleFromCache(otherSupplier.getPkValue(), "bd_supplier",
					"id,bizfunction");
			return otherSupplier;
		}
		return supplier;
	}
}
