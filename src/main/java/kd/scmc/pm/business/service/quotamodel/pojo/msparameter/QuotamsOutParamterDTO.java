/*
 * Carries one supplier's share of one source row as the microservice returns it. The static
 * factory fills every field in one call, and toString prints them all. The rate and the three
 * limits have setters but no getters, so outside this class they can only be seen through
 * toString.
 */
package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

import java.math.BigDecimal;

/**
 * 配额微服务返回的单个供应商份额
 */
public class QuotamsOutParamterDTO {

	/**
	 * Primary key of the supplier record. The fixed calculation reads it from the quota schema's
	 * supplier row.
	 */
	private Long supplierId;
	private Long orgId;
	private Long materialId;
	private Long srcBillId;
	private Long srcBillEntryId;
	/** 供应商数量（基本单位） */
	private BigDecimal quotaBaseQty;
	/**
	 * Primary key of the base unit. quotaBaseQty and, in the fixed allotment, both bill limits are
	 * in this unit.
	 */
	private Long baseUnitId;
	/** 本份额前分录待拆分的剩余基本数量 */
	private BigDecimal baseRemainQty;
	/**
	 * Primary key of the quota schema whose validity entry produced this share.
	 */
	private Long quotaId;
	/** 配额方案类型（"A"、"B"、"C"） */
	private String quotaPattern;
	/** 供应商目标比例（百分比） */
	private BigDecimal quotaPercentage;
	/**
	 * Per-bill maximum from the supplier's source list. The fixed allotment converts it from the
	 * source list's purchase unit into the base unit and leaves it zero when no source list
	 * matched.
	 */
	private BigDecimal maxbillqty;
	/**
	 * Per-bill minimum, converted and defaulted the same way as maxbillqty.
	 */
	private BigDecimal minbillqty;
	/**
	 * Packing batch quantity, copied from the source list as stored with no unit conversion. It is
	 * zero when there is no source list.
	 */
	private BigDecimal packagebatchqty;

	/**
	 * Builds a complete result from all fourteen values in the fixed calculation's argument order.
	 * Two Long or BigDecimal arguments in swapped positions still compile, so check the order
	 * against the parameter list when adding a field.
	 */
	public static QuotamsOutParamterDTO acceptResult(Long supplierId, Long orgId, Long materialId, Long srcBillId,
			Long srcBillEntryId, BigDecimal quotaBaseQty, Long baseUnitId, BigDecimal baseRemainQty, Long quotaId,
			String quotaPattern, BigDecimal quotaPercentage, BigDecimal maxbillqty, BigDecimal minbillqty,
			BigDecimal packagebatchqty) {
		QuotamsOutParamterDTO dto = new QuotamsOutParamterDTO();
		dto.setSupplierId(supplierId);
		dto.setOrgId(orgId);
		dto.setMaterialId(materialId);
		dto.setSrcBillId(srcBillId);
		dto.setSrcBillEntryId(srcBillEntryId);
		dto.setQuotaBaseQty(quotaBaseQty);
		dto.setBaseUnitId(baseUnitId);
		dto.setBaseRemainQty(baseRemainQty);
		dto.setQuotaId(quotaId);
		dto.setQuotaPattern(quotaPattern);
		dto.setQuotaPercentage(quotaPercentage);
		dto.setMaxbillqty(maxbillqty);
		dto.setMinbillqty(minbillqty);
		dto.setPackagebatchqty(packagebatchqty);
		return dto;
	}

	public Long getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(Long supplierId) {
		this.supplierId = supplierId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}

	public Long getSrcBillId() {
		return srcBillId;
	}

	public void setSrcBillId(Long srcBillId) {
		this.srcBillId = srcBillId;
	}

	public Long getSrcBillEntryId() {
		return srcBillEntryId;
	}

	public void setSrcBillEntryId(Long srcBillEntryId) {
		this.srcBillEntryId = srcBillEntryId;
	}

	public BigDecimal getQuotaBaseQty() {
		return quotaBaseQty;
	}

	public void setQuotaBaseQty(BigDecimal quotaBaseQty) {
		this.quotaBaseQty = quotaBaseQty;
	}

	public Long getBaseUnitId() {
		return baseUnitId;
	}

	public void setBaseUnitId(Long baseUnitId) {
		this.baseUnitId = baseUnitId;
	}

	public BigDecimal getBaseRemainQty() {
		return baseRemainQty;
	}

	public void setBaseRemainQty(BigDecimal baseRemainQty) {
		this.baseRemainQty = baseRemainQty;
	}

	public Long getQuotaId() {
		return quotaId;
	}

	public void setQuotaId(Long quotaId) {
		this.quotaId = quotaId;
	}

	public String getQuotaPattern() {
		return quotaPattern;
	}

	public void setQuotaPattern(String quotaPattern) {
		this.quotaPattern = quotaPattern;
	}

	/**
	 * The rate and the three limits have setters only and no matching getter here. The only reader
	 * in this class is toString.
	 */
	public void setQuotaPercentage(BigDecimal quotaPercentage) {
		this.quotaPercentage = quotaPercentage;
	}

	public void setMaxbillqty(BigDecimal maxbillqty) {
		this.maxbillqty = maxbillqty;
	}

	public void setMinbillqty(BigDecimal minbillqty) {
		this.minbillqty = minbillqty;
	}

	public void setPackagebatchqty(BigDecimal packagebatchqty) {
		this.packagebatchqty = packagebatchqty;
	}

	@Override
	public String toString() {
		// Prints every field, including the four that have no getter. The example prints each
		// returned line through this method.
		return "QuotamsOutParamterDTO [supplierId=" + supplierId + ", orgId=" + orgId + ", materialId=" + materialId
				+ ", srcBillId=" + srcBillId + ", srcBillEntryId=" + srcBillEntryId + ", quotaBaseQty=" + quotaBaseQty
				+ ", baseUnitId=" + baseUnitId + ", baseRemainQty=" + baseRemainQty + ", quotaId=" + quotaId
				+ ", quotaPattern=" + quotaPattern + ", quotaPercentage=" + quotaPercentage + ", maxbillqty="
				+ maxbillqty + ", minbillqty=" + minbillqty + ", packagebatchqty=" + packagebatchqty + "]";
	}
}
