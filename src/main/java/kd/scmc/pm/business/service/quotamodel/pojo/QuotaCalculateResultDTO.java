/*
 * Holds one supplier's share of a purchase application entry as computed by quota calculation. It
 * keeps the quantity in the entry unit, the base unit and the auxiliary unit, together with the
 * scheme, target rate, rank and supply-list limits. Instances are built only through
 * acceptGenerateResult, and getters expose part of the fields. toString renders ids and quantities
 * rather than whole records.
 */
package kd.scmc.pm.business.service.quotamodel.pojo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 配额计算得出的单个供应商在采购申请分录上的份额
 */
public class QuotaCalculateResultDTO {

	private DynamicObject material;
	private DynamicObject supplier;
	/** 供应商数量（分录单位） */
	private BigDecimal qty;
	private DynamicObject unit;
	private BigDecimal auxQty;
	private DynamicObject auxUnit;
	private DynamicObject quotaSchema;
	private BigDecimal targetRate;
	private Integer supplyrank;
	/** 本份额前分录待拆分的剩余数量（分录单位） */
	private BigDecimal remainQty;
	private Long billId;
	private Long entryId;
	/** 供应商数量（基本单位） */
	private BigDecimal baseqty;
	private BigDecimal maxbillqty;
	private BigDecimal minbillqty;
	private BigDecimal packagebatchqty;
	private DynamicObject baseUnit;

	/**
	 * The seventeen positional parameters, several of the same type, are copied field by field,
	 * with renames: supplierquotaQty becomes qty, resultUnit becomes unit, surplusAuxQty becomes
	 * auxQty, and quotaBaseQty becomes baseqty. Arguments must follow this order exactly.
	 */
	public static QuotaCalculateResultDTO acceptGenerateResult(DynamicObject material, DynamicObject supplier,
			BigDecimal supplierquotaQty, DynamicObject resultUnit, BigDecimal surplusAuxQty, DynamicObject auxUnit,
			DynamicObject quotaSchema, BigDecimal targetRate, Integer supplyrank, BigDecimal remainQty, Long billId,
			Long entryId, BigDecimal quotaBaseQty, BigDecimal maxbillqty, BigDecimal minbillqty,
			BigDecimal packagebatchqty, DynamicObject baseUnit) {
		QuotaCalculateResultDTO dto = new QuotaCalculateResultDTO();
		dto.material = material;
		dto.supplier = supplier;
		dto.qty = supplierquotaQty;
		dto.unit = resultUnit;
		dto.auxQty = surplusAuxQty;
		dto.auxUnit = auxUnit;
		dto.quotaSchema = quotaSchema;
		dto.targetRate = targetRate;
		dto.supplyrank = supplyrank;
		dto.remainQty = remainQty;
		dto.billId = billId;
		dto.entryId = entryId;
		dto.baseqty = quotaBaseQty;
		dto.maxbillqty = maxbillqty;
		dto.minbillqty = minbillqty;
		dto.packagebatchqty = packagebatchqty;
		dto.baseUnit = baseUnit;
		return dto;
	}

	public DynamicObject getMaterial() {
		return material;
	}

	public DynamicObject getSupplier() {
		return supplier;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public BigDecimal getAuxQty() {
		return auxQty;
	}

	public DynamicObject getAuxUnit() {
		return auxUnit;
	}

	public DynamicObject getQuotaSchema() {
		return quotaSchema;
	}

	public BigDecimal getRemainQty() {
		return remainQty;
	}

	public BigDecimal getBaseqty() {
		return baseqty;
	}

	@Override
	public String toString() {
		// Only the supplier's primary key is printed, guarded against a null supplier; material,
		// units, scheme and supply-list limits are left out.
		return "QuotaCalculateResultDTO [billId=" + billId + ", entryId=" + entryId + ", supplier="
				+ (supplier == null ? null : supplier.getPkValue()) + ", qty=" + qty + ", baseqty=" + baseqty
				+ ", auxQty=" + auxQty + ", targetRate=" + targetRate + ", supplyrank=" + supplyrank
				+ ", remainQty=" + remainQty + "]";
	}
}
