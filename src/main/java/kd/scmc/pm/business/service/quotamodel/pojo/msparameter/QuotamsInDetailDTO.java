package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

import java.math.BigDecimal;

/**
 * One row given to the quota micro-service: the source bill and row, the material (bd_material id)
 * and the base quantity still to split.
 */
public class QuotamsInDetailDTO {

	private Long srcBillId;
	private Long srcBillEntryId;
	private Long materialId;
	private BigDecimal surplusBaseQty;

	public QuotamsInDetailDTO(Long srcBillId, Long srcBillEntryId, Long materialId, BigDecimal surplusBaseQty) {
		this.srcBillId = srcBillId;
		this.srcBillEntryId = srcBillEntryId;
		this.materialId = materialId;
		this.surplusBaseQty = surplusBaseQty;
	}

	public Long getSrcBillId() {
		return srcBillId;
	}

	public Long getSrcBillEntryId() {
		return srcBillEntryId;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public BigDecimal getSurplusBaseQty() {
		return surplusBaseQty;
	}
}
