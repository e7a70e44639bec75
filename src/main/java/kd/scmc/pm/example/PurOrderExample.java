/*
 * Runnable demo against the platform's mock layer. It saves master data one record at a time
 * through the save helpers, then builds a two-row purchase order and lets
 * PurOrderBillHelper.completeBillInfo fill the rest. It then saves a quota schema, a quota
 * assignment and a source list, and sends one 120-pcs row of Bolt to the quota microservice. Later
 * steps depend on earlier saves: the order relies on the org relations, operator and bill type
 * already existing, and the quota call relies on the assignment and source list.
 */
package kd.scmc.pm.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;
import kd.scmc.pm.business.pojo.InvokeResult;
import kd.scmc.pm.business.service.quotamodel.QuotaStrategyImpl;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInDetailDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInParamterDTO;

/**
 * 示例：模拟本模块插件的用法。向平台模拟层保存主数据，补全含两行的采购订单，
 * 再经配额微服务按固定配额拆分数量，并打印两者结果。
 * 运行：mvn -B -q compile exec:java
 */
public class PurOrderExample {

    /**
     * The date is read once, so every validity window and the request's bizDate agree on the same
     * day.
     */
    public static void main(String[] args) {
        LocalDate today = LocalDate.now();
        // 组织及其关系：采购组织P01 -> 结算组织S01（10）、仓库W01（05）
        DynamicObject cny = save("bd_currency", "number", "CNY", "name", "Yuan", "amtprecision", 2, "priceprecision", 4);
        // The purchase org refers to the currency and rate table saved just before it, so these
        // must be saved first.
        DynamicObject exRateTable = save("bd_exratetable", "number", "ERT01", "name", "Basic rates");
        DynamicObject purOrg = save("bos_org", "number", "P01", "name", "Purchase org", "currency", cny, "exratetable", exRateTable);
        DynamicObject settleOrg = save("bos_org", "number", "S01", "name", "Settlement org");
        DynamicObject warehouse = save("bos_org", "number", "W01", "name", "Warehouse");
        // Each relation is saved with isdefault true; the view-type codes are passed through as
        // they stand.
        relate(purOrg, "01", purOrg, "02");
        relate(purOrg, "02", settleOrg, "10");
        relate(purOrg, "02", warehouse, "05");
        relate(settleOrg, "10", warehouse, "05");
        relate(settleOrg, "10", settleOrg, "08");
        DynamicObject user = save("bos_user", "number", "U01", "name", "Buyer", "dept", purOrg);
        // Makes the saved user the request's current user, the same user the operator group row
        // and operator record point to.
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bd_operatorgroup");
        group.set("number", "G01");
        group.set("org", purOrg);
        group.set("operatorgrouptype", "A");
        group.set("enable", "1");
        group.getDynamicObjectCollection("entryentity").addNew().set("operator", user);
        save(group);
        // The operator record takes the primary key of the group's first entry row as its own id,
        // tying the two together.
        save("bd_operator", "id", group.getDynamicObjectCollection("entryentity").get(0).getPkValue(), "number", "OP01",
                "name", "Buyer", "operatorid", user, "operatorgrpid", group);
        // 单据类型、业务类型、行类型
        DynamicObject lineType = save("bd_linetype", "number", "010", "name", "Goods");
        DynamicObject bizType = save("bd_biztype", "number", "110", "name", "Purchase", "linetype", lineType);
        // Marked as the default bill type for pm_purorderbill, and the next line links it to the
        // business type.
        DynamicObject billType = save("bos_billtype", "number", "PO01", "name", "Standard order", "billformid",
                "pm_purorderbill", "isdefault", true);
        save("pm_billtypeparameter", "billtype", billType, "biztype", bizType);
        // 单位、税率、物料（采购信息与其物料同id）
        DynamicObject pcs = save("bd_measureunits", "number", "pcs", "name", "Piece", "precision", 0);
        DynamicObject box = save("bd_measureunits", "number", "box", "name", "Box", "precision", 2);
        DynamicObject vat = save("bd_taxrate", "number", "VAT13", "name", "VAT 13%", "taxrate", 13);
        DynamicObject bolt = material("M01", "Bolt", pcs, box, vat);
        DynamicObject nut = material("M02", "Nut", pcs, pcs, vat);
        // The conversion rate of 12 over 1 from box to pcs makes the 10-box order row equal 120
        // pcs, the same quantity later split by quota.
        save("bd_measureunitconv", "material", bolt.get("masterid"), "srcunit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
        // 供应商及付款条件：预付30%，余款30天后付
        DynamicObject payCond = BusinessDataServiceHelper.newDynamicObject("bd_paycondition");
        payCond.set("number", "PC01");
        payCond.set("orderbill", true);
        payCond.set("ispayrate", true);
        // The two plan rows add up to 100 percent: a 30 percent advance payable at once and a 70
        // percent balance after 30 days.
        planRow(payCond, "Advance", 30, true, 0);
        planRow(payCond, "Balance", 70, false, 30);
        save(payCond);
        // Only Acme carries a settlement currency, payment condition and tax rate. Globex is saved
        // with just its functions, the codes "1,2,3".
        DynamicObject acme = save("bd_supplier", "number", "SUP01", "name", "Acme", "bizfunction", "1,2,3",
                "settlementcyid", cny, "paycond", payCond, "taxrate", vat);
        DynamicObject globex = save("bd_supplier", "number", "SUP02", "name", "Globex", "bizfunction", "1,2,3");
        save("bd_address", "supplierid", acme.getPkValue(), "default", true, "detailaddress", "1 Harbour Road");

        // 订单：组织、供应商、日期及两行物料和数量
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
        order.set("org", purOrg);
        order.set("supplier", acme);
        order.set("biztime", toDate(today));
        order.set("istax", true);
        // 135.6 including 13 percent tax is 120 per box before tax, so 10 boxes come to 1200 plus
        // 156 tax.
        orderRow(order, bolt, box, 10, 135.6);
        // 0.565 including 13 percent tax is 0.5 per piece, so 200 pieces come to 100 plus 13 tax.
        orderRow(order, nut, pcs, 200, 0.565);
        PurOrderBillHelper.completeBillInfo(Collections.singletonList(order));
        System.out.println("== Completed purchase order ==");
        // These are the header fields printed after completion; show prints a reference's number
        // instead of the whole object.
        for (String key : new String[] {"billtype", "biztype", "billstatus", "operator", "operatorgroup", "dept", "settleorg",
                "currency", "settlecurrency", "exchangerate", "paycondition", "address", "invoicesupplier", "totalamount",
                "totaltaxamount", "totalallamount"}) {
            System.out.println(key + " = " + show(order.get(key)));
        }
        for (DynamicObject row : order.getDynamicObjectCollection("billentry")) {
            System.out.println("row " + show(row.get("material")) + ": qty " + row.get("qty") + " " + show(row.get("unit"))
                    + ", base qty " + row.get("baseqty") + " " + show(row.get("baseunit")) + ", price " + row.get("price")
                    + ", amount " + row.get("amount") + ", tax " + row.get("taxamount") + ", amount with tax "
                    + row.get("amountandtax") + ", receive org " + show(row.get("entryrecorg")) + ", owner " + show(row.get("owner")));
        }
        // Payment rows are read back from the completed order, and the prepay flag is shown as
        // "(advance)".
        for (DynamicObject pay : order.getDynamicObjectCollection("purbillentry_pay")) {
            System.out.println("payment " + pay.get("payname") + ": " + pay.get("payrate") + "% = " + pay.get("payamount")
                    + (pay.getBoolean("isprepay") ? " (advance)" : ""));
        }

        // 固定配额（类型A）：Acme 60%，Globex 40%；Globex的供应清单每单最多3箱
        DynamicObject quota = BusinessDataServiceHelper.newDynamicObject("pm_quota");
        quota.set("number", "QS01");
        // quotatype "A" is the same code passed to invokeQuotaServiceImpl below.
        quota.set("quotatype", "A");
        quota.set("status", "C");
        quota.set("enable", "1");
        DynamicObject validity = quota.getDynamicObjectCollection("entryentity").addNew();
        // The window runs from ten days back to one year ahead, so it covers today, the date sent
        // as bizDate.
        validity.set("effectdate", toDate(today.minusDays(10)));
        validity.set("expirydate", toDate(today.plusYears(1)));
        // Both suppliers get supplyrank 1, so any rank ordering keeps them in the order they were
        // added.
        quotaSupplier(validity, acme, 60);
        quotaSupplier(validity, globex, 40);
        save(quota);
        save("pm_quotaassign", "org", purOrg, "material", bolt, "quota", quota);
        // Only Globex has a source list, so Acme has no bill limits here.
        DynamicObject sourceList = BusinessDataServiceHelper.newDynamicObject("pm_sourcelist");
        sourceList.set("org", purOrg);
        sourceList.set("supplier", globex);
        sourceList.set("status", "C");
        sourceList.set("enable", "1");
        DynamicObject sourceRow = sourceList.getDynamicObjectCollection("entryentity").addNew();
        sourceRow.set("material", bolt);
        sourceRow.set("purchaseunit", box);
        sourceRow.set("frozenstatus", "A");
        // 3 boxes at 12 pcs each is 36 pcs, less than the 48 pcs that 40 percent of 120 would give
        // Globex.
        sourceRow.set("maxbillqty", 3);
        sourceRow.set("effectdate", toDate(today.minusDays(10)));
        sourceRow.set("expirydate", toDate(today.plusYears(1)));
        save(sourceList);

        QuotamsInParamterDTO request = new QuotamsInParamterDTO();
        request.setPurchaseOrgId((Long) purOrg.getPkValue());
        // LocalDate.toString gives the yyyy-MM-dd form the request's bizDate expects.
        request.setBizDate(today.toString());
        // One row for source bill 1, entry 11, with 120 pcs of Bolt as the quantity to split.
        request.getBillentry().add(new QuotamsInDetailDTO(1L, 11L, (Long) bolt.getPkValue(), new BigDecimal(120)));
        InvokeResult result = QuotaStrategyImpl.invokeQuotaServiceImpl("A").invokeQuotaCalculateMSService(request);
        System.out.println("== Quota split of 120 pcs of Bolt ==");
        // The message is appended only when it is not null.
        System.out.println("success = " + result.isSuccess() + (result.getMessage() == null ? "" : ", " + result.getMessage()));
        // getData is cast to a List and each element is printed through its toString.
        for (Object line : (List<?>) result.getData()) {
            System.out.println(line);
        }
    }

    /**
     * Saves the master material first, then a purchase info record that reuses the master's id.
     */
    private static DynamicObject material(String number, String name, DynamicObject baseUnit, DynamicObject purchaseUnit,
            DynamicObject taxRate) {
        DynamicObject master = save("bd_material", "number", number, "name", name, "baseunit", baseUnit, "taxrate", taxRate);
        return save("bd_materialpurchaseinfo", "id", master.getPkValue(), "number", number, "name", name, "masterid", master,
                "purchaseunit", purchaseUnit);
    }

    /**
     * Saves one default relation from an org view to another org view.
     */
    private static void relate(DynamicObject fromOrg, String fromView, DynamicObject toOrg, String toView) {
        save("bos_org_biz_relation", "fromorg", fromOrg, "fromviewtype", fromView, "toorg", toOrg, "toviewtype", toView,
                "isdefault", true);
    }

    /**
     * Adds one payment plan row to the condition; it is saved only when the caller saves the
     * condition.
     */
    private static void planRow(DynamicObject payCond, String name, int rate, boolean prepay, int days) {
        DynamicObject row = payCond.getDynamicObjectCollection("entryentity").addNew();
        row.set("payname", name);
        row.set("rate", rate);
        row.set("isprepay", prepay);
        row.set("days", days);
    }

    /**
     * The base unit is copied from the master material, and the tax rate is fixed at 13. The
     * remaining amounts are left for completeBillInfo.
     */
    private static void orderRow(DynamicObject order, DynamicObject material, DynamicObject unit, int qty, double priceAndTax) {
        DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
        row.set("material", material);
        row.set("unit", unit);
        row.set("baseunit", material.getDynamicObject("masterid").get("baseunit"));
        row.set("qty", qty);
        row.set("priceandtax", BigDecimal.valueOf(priceAndTax));
        row.set("taxrate", 13);
    }

    /**
     * Every quota supplier row gets rank 1; only the rate differs.
     */
    private static void quotaSupplier(DynamicObject validity, DynamicObject supplier, int rate) {
        DynamicObject row = validity.getDynamicObjectCollection("subentryentity").addNew();
        row.set("supplier", supplier);
        row.set("supplyrank", 1);
        row.set("quotarate", rate);
    }

    /**
     * keysAndValues must alternate a String field name and its value. An odd count runs past the
     * array end, and a key that is not a String fails the cast.
     */
    private static DynamicObject save(String entity, Object... keysAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            obj.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return save(obj);
    }

    /**
     * Returns the same object after saving, so callers can read its primary key.
     */
    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Converts a LocalDate to midnight in the JVM's default zone.
     */
    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Prints a reference by its number field and any other value with String.valueOf, so null
     * prints as "null".
     */
    private static String show(Object value) {
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).get("number")) : String.valueOf(value);
    }
}
