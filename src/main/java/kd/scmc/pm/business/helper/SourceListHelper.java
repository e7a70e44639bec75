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

    public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills, Map<String, Object> param) {
        List<DynamicObject> result = new ArrayList<>(10);
        if (bills != null && bills.size() != 0) {
            for (DynamicObject bill : bills) {
                DynamicObject org = bill.getDynamicObject("org");
                DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
                if (org == null) {
                    continue;
                }

                if (CommonUtils.isNull(bill.getString("status"))) {
                    bill.set("status", "A");
                }

                if (CommonUtils.isNull(bill.getString("enable"))) {
                    bill.set("enable", "1");
                }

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

                DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("entryentity");

                for (DynamicObject dyn : dynamicObjectCollection) {
                    if (CommonUtils.isNull(dyn.getString("type"))) {
                        dyn.set("type", "A");
                    }

                    if (!dyn.getBoolean("isvmi")) {
                        dyn.set("isvmi", Boolean.FALSE);
                    }

                    if (CommonUtils.isNull(dyn.getDate("expirydate"))) {
                        Date expirydate = convertStrToDate("2099-12-31");
                        dyn.set("expirydate", expirydate);
                    }

                    dyn.set("billcontrol", "A");
                    if (CommonUtils.isNull(dyn.getString("srctype"))) {
                        dyn.set("srctype", "A");
                    }

                    if (SourceListTypeEnum.MATERIAL.getValue().equals(dyn.getString("type"))) {
                        DynamicObject material = dyn.getDynamicObject("material");
                        if (material == null) {
                            continue;
                        }

                        if (dyn.getDynamicObject("purchaseunit") == null) {
                            dyn.set("purchaseunit", material.getDynamicObject("purchaseunit"));
                        }

                        DynamicObject master = material.getDynamicObject("masterid");
                        if (master == null) {
                            continue;
                        }

                        dyn.set("baseunit", master.getDynamicObject("baseunit"));
                        dyn.set("materialmasterid", master);
                        DynamicObject purchaseunit = dyn.getDynamicObject("purchaseunit");
                        DynamicObject baseUnit = dyn.getDynamicObject("baseunit");
                        BigDecimal maxbillqty = dyn.getBigDecimal("maxbillqty");
                        BigDecimal minbillqty = dyn.getBigDecimal("minbillqty");
                        dyn.set("maxbillbaseqty", calcBaseQty(master, purchaseunit, baseUnit, maxbillqty));
                        dyn.set("minbillbaseqty", calcBaseQty(master, purchaseunit, baseUnit, minbillqty));
                        String packqtykey = param.get("packqtykey") == null ? "packingqty" : (String)param.get("packqtykey");
                        BigDecimal packQtyKeyQty = dyn.getBigDecimal(packqtykey);
                        long packQtyLong;
                        if (packqtykey.equals("packingqty")) {
                            packQtyLong = 0L;
                            // a fractional packing quantity below one still counts as one batch
                            if (packQtyKeyQty.compareTo(BigDecimal.ZERO) > 0 && packQtyKeyQty.compareTo(BigDecimal.ONE) < 0) {
                                packQtyLong = 1L;
                            } else {
                                packQtyLong = packQtyKeyQty.setScale(0, RoundingMode.DOWN).longValue();
                            }

                            dyn.set("packagebatchqty", packQtyLong);
                        } else {
                            dyn.set("packingqty", packQtyKeyQty);
                        }

                        dyn.set("packingbaseqty", calcBaseQty(master, purchaseunit, baseUnit, packQtyKeyQty));
                    }

                    if (SourceListTypeEnum.MATERIALGROUP.getValue().equals(dyn.getString("type"))) {
                        dyn.set("packagebatchqty", BigDecimal.ZERO);
                        dyn.set("packingqty", BigDecimal.ZERO);
                        dyn.set("packingbaseqty", BigDecimal.ZERO);
                    }

                    result.add(dyn);
                }
            }

            return result;
        } else {
            return null;
        }
    }

    private static BigDecimal calcBaseQty(DynamicObject master, DynamicObject unit, DynamicObject baseUnit, BigDecimal qty) {
        return BillQtyAndUnitHelper.getDesQtyConv((Long)master.getPkValue(), unit, qty, baseUnit);
    }

    private static Date convertStrToDate(String bizDate) {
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
