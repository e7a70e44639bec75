/*
 * Fills defaults and derived values on source list bills and returns their entries. For each bill
 * that has an organization, it sets status and enable defaults, makes the audit and disable stamps
 * agree with the status, and fills last-update data. It then sets type, expiry and source defaults
 * on every entry, and for material entries it fills units and converts quantities to base
 * quantities through BillQtyAndUnitHelper. The bills are changed in place, and the returned list
 * holds those same entry objects.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.enums.SourceListTypeEnum;

public class SourceListHelper {
    private static final Log log = LogFactory.getLog(SourceListHelper.class);

    /**
     * Returns null for a null or empty list, and otherwise an entry list that may be empty. Bills
     * without an org add no entries. Material entries that lack a material or its master get their
     * early defaults but are left out, because continue skips result.add.
     */
    public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills, Map<String, Object> param) {
        List<DynamicObject> result = new ArrayList<>(10);
        if (bills != null && bills.size() != 0) {
            for (DynamicObject bill : bills) {
                DynamicObject org = bill.getDynamicObject("org");
                // The current user is loaded from cache for each bill and fills any empty auditor,
                // disabler or last-update user.
                DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
                if (org == null) {
                    continue;
                }

                // Filling status and enable first lets the checks below call equals on them
                // directly.
                if (CommonUtils.isNull(bill.getString("status"))) {
                    bill.set("status", "A");
                }

                if (CommonUtils.isNull(bill.getString("enable"))) {
                    bill.set("enable", "1");
                }

                // Status A or B clears all audit and disable stamps and forces enable to 1. Status
                // C fills missing audit stamps, clears the disable stamps when enable is 1, and
                // fills them when it is 0. Any other status leaves these fields untouched.
                if (!bill.getString("status").equals("A") && !bill.getString("status").equals("B")) {
                    if (bill.getString("status").equals("C")) {
                        if (bill.get("auditor") == null) {
                            bill.set("auditor", currentUserDO);
                        }

                        if (bill.get("audittime") == null) {
                            bill.set("audittime", TimeServiceHelper.now());
                        }

                        if (bill.getString("enable").equals("1")) {
                            bill.set("disabler", null);
                            bill.set("disabledate", null);
                        }

                        if (bill.getString("enable").equals("0")) {
                            if (bill.get("disabler") == null) {
                                bill.set("disabler", currentUserDO);
                            }

                            if (bill.get("disabledate") == null) {
                                bill.set("disabledate", TimeServiceHelper.now());
                            }
                        }
                    }
                } else {
                    bill.set("auditor", null);
                    bill.set("audittime", null);
                    bill.set("disabler", null);
                    bill.set("disabledate", null);
                    bill.set("enable", "1");
                    bill.set("disabler", null);
                    bill.set("disabledate", null);
                }

                if (bill.get("lastupdateuser") == null) {
                    bill.set("lastupdateuser", currentUserDO);
                }

                if (bill.get("lastupdatetime") == null) {
                    bill.set("lastupdatetime", LastUpdateBillHelper.getCurrentDate());
                }

                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");

                for (DynamicObject entry : entries) {
                    if (CommonUtils.isNull(entry.getString("type"))) {
                        entry.set("type", "A");
                    }

                    if (!entry.getBoolean("isvmi")) {
                        entry.set("isvmi", Boolean.FALSE);
                    }

                    // A missing expiry date gets a fixed date from convertStrToDate; if parsing
                    // failed, that value would be null.
                    if (CommonUtils.isNull(entry.getDate("expirydate"))) {
                        Date expirydate = convertStrToDate("2099-12-31");
                        entry.set("expirydate", expirydate);
                    }

                    // Unlike the neighbouring defaults, billcontrol is overwritten on every entry.
                    entry.set("billcontrol", "A");
                    if (CommonUtils.isNull(entry.getString("srctype"))) {
                        entry.set("srctype", "A");
                    }

                    if (SourceListTypeEnum.MATERIAL.getValue().equals(entry.getString("type"))) {
                        DynamicObject material = entry.getDynamicObject("material");
                        if (material == null) {
                            continue;
                        }

                        // The purchase unit is taken from the material only when the entry has
                        // none, while the base unit below always comes from the master.
                        if (entry.getDynamicObject("purchaseunit") == null) {
                            entry.set("purchaseunit", material.getDynamicObject("purchaseunit"));
                        }

                        DynamicObject master = material.getDynamicObject("masterid");
                        if (master == null) {
                            continue;
                        }

                        entry.set("baseunit", master.getDynamicObject("baseunit"));
                        entry.set("materialmasterid", master);
                        DynamicObject purchaseunit = entry.getDynamicObject("purchaseunit");
                        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
                        BigDecimal maxbillqty = entry.getBigDecimal("maxbillqty");
                        BigDecimal minbillqty = entry.getBigDecimal("minbillqty");
                        // Max and min bill quantities are converted from the purchase unit to the
                        // master's base unit.
                        entry.set("maxbillbaseqty", calcBaseQty(master, purchaseunit, baseUnit, maxbillqty));
                        entry.set("minbillbaseqty", calcBaseQty(master, purchaseunit, baseUnit, minbillqty));
                        // The param map chooses which entry field holds the packing quantity, with
                        // packingqty used when no key is given.
                        String packqtykey = param.get("packqtykey") == null ? "packingqty" : (String)param.get("packqtykey");
                        BigDecimal packQtyKeyQty = entry.getBigDecimal(packqtykey);
                        long packQtyLong;
                        if (packqtykey.equals("packingqty")) {
                            packQtyLong = 0L;
                            // a fractional packing quantity below one still counts as one batch
                            if (packQtyKeyQty.compareTo(BigDecimal.ZERO) > 0 && packQtyKeyQty.compareTo(BigDecimal.ONE) < 0) {
                                packQtyLong = 1L;
                            } else {
                                // RoundingMode.DOWN truncates toward zero, so 2.7 gives 2, 0.5
                                // gives 1 through the branch above, and 0 gives 0.
                                packQtyLong = packQtyKeyQty.setScale(0, RoundingMode.DOWN).longValue();
                            }

                            entry.set("packagebatchqty", packQtyLong);
                        } else {
                            // With another key, that field's quantity is copied into packingqty
                            // and packagebatchqty is left as it was.
                            entry.set("packingqty", packQtyKeyQty);
                        }

                        // The base packing quantity is converted from whichever field the key
                        // selected.
                        entry.set("packingbaseqty", calcBaseQty(master, purchaseunit, baseUnit, packQtyKeyQty));
                    }

                    if (SourceListTypeEnum.MATERIALGROUP.getValue().equals(entry.getString("type"))) {
                        // Material group entries carry no packing data, so all three packing
                        // fields are zeroed; entries of any other type pass through without unit
                        // work.
                        entry.set("packagebatchqty", BigDecimal.ZERO);
                        entry.set("packingqty", BigDecimal.ZERO);
                        entry.set("packingbaseqty", BigDecimal.ZERO);
                    }

                    result.add(entry);
                }
            }

            return result;
        } else {
            return null;
        }
    }

    private static BigDecimal calcBaseQty(DynamicObject master, DynamicObject unit, DynamicObject baseUnit, BigDecimal qty) {
        // The conversion is keyed by the master's primary key, which is cast to Long.
        return BillQtyAndUnitHelper.getDesQtyConv((Long)master.getPkValue(), unit, qty, baseUnit);
    }

    private static Date convertStrToDate(String bizDate) {
        // A new SimpleDateFormat is built on each call. A parse failure is only logged, so the
        // caller receives null.
        SimpleDateFormat simpleFomate = new SimpleDateFormat("yyyy-MM-dd");
        Date bizTime = null;

        try {
            bizTime = simpleFomate.parse(bizDate);
        } catch (ParseException e) {
            String msg = e.getMessage();
            log.error("日期格式化异常！！！" + msg);
        }

        return bizTime;
    }
}
