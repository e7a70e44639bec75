/*
 * Resets request-bill entry quantities after allocation, working from each entry's base quantity.
 * Both methods walk every bill's billentry rows, skip rows missing a material master or unit, and
 * fill an empty base unit from the material master. calSumReqApplyLogical then replaces the entry
 * unit with the base unit and copies the base quantity into qty. calDefaultReqApplyLogical keeps
 * the entry unit and converts the base quantity into it.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * ClassName : ReqApplyBillHelper
 * Description : 申请单辅助类
 */
public class ReqApplyBillHelper {

    /**
     * 申请单分配后逻辑 数量取基本单位数量
     * @param reqList   单据集合
     */
    public static void calSumReqApplyLogical( List<DynamicObject> reqList ){
        //1.每个单据的每个录入
        for (DynamicObject reqApplyBill : reqList) {
            DynamicObjectCollection billEntry = reqApplyBill.getDynamicObjectCollection("billentry");
            for (DynamicObject row : billEntry) {
                //需求单位必录
                DynamicObject materialMaster = row.getDynamicObject("materialmasterid");
                DynamicObject unit = row.getDynamicObject("unit");
                if( materialMaster == null || unit == null )
                {
                    continue;
                }
                //获取分录基本单位，如果分录基本单位空、为物料单位
                DynamicObject baseUnit = row.getDynamicObject("baseunit");
                if(baseUnit == null)
                {
                    baseUnit = materialMaster.getDynamicObject("baseunit");
                    if( baseUnit != null ) {
                        // The base unit taken from the material master is written back to the row,
                        // so it stays set even when nothing else changes.
                        row.set("baseunit", baseUnit);
                    }
                }
                //物料基本单位存在时进入验证和变更
                if(baseUnit != null) {
                    BigDecimal baseQty = row.getBigDecimal("baseqty");
                    // After these two sets, unit and qty equal baseunit and baseqty, so the row no
                    // longer shows the unit originally requested.
                    row.set("unit", baseUnit);
                    row.set("qty", baseQty);
                }
            }
        }
    }


    /**
     * 申请单分配后逻辑开启且为默认时 数量换算
     * @param reqList   单据集合
     */
    public static void calDefaultReqApplyLogical( List<DynamicObject> reqList ){
        //1.每个单据的每个录入
        for (DynamicObject reqApplyBill : reqList) {
            DynamicObjectCollection billEntry = reqApplyBill.getDynamicObjectCollection("billentry");
            for (DynamicObject row : billEntry) {
                //需求单位必录
                DynamicObject materialMaster = row.getDynamicObject("materialmasterid");
                DynamicObject unit = row.getDynamicObject("unit");
                if( materialMaster == null || unit == null )
                {
                    continue;
                }
                //获取分录基本单位，如果分录基本单位空、为物料单位
                DynamicObject baseUnit = row.getDynamicObject("baseunit");
                if(baseUnit == null)
                {
                    baseUnit = materialMaster.getDynamicObject("baseunit");
                    if( baseUnit != null ) {
                        row.set("baseunit", baseUnit);
                    }
                }
                //物料基本单位存在时进入换算
                if(baseUnit != null) {
                    Long materialMasterId = (Long) materialMaster.getPkValue();
                    BigDecimal baseQty = row.getBigDecimal("baseqty");
                    // qty is recomputed from baseqty by BillQtyAndUnitHelper.getDesQtyConv, using
                    // the material master id, from the base unit into the row's own unit. The unit
                    // field itself is not changed.
                    BigDecimal qty = BillQtyAndUnitHelper.getDesQtyConv(materialMasterId ,baseUnit, baseQty,unit);
                    row.set("qty", qty);
                }
            }
        }
    }

}
