/*
 * Carries one source-bill row into the quota calculation: bill, entry, material and base quantity
 * still to split. The constructor sets all four values once and the class has no setters.
 */
package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

import java.math.BigDecimal;

/**
 * 配额微服务入参的一行：源单及分录、物料（bd_material id）及待拆分的剩余基本数量
 */
public class QuotamsInDetailDTO {

	private Long srcBillId;
	private Long srcBillEntryId;
	private Long materialId;
	private BigDecimal surplusBaseQty;

	/**
	 * Stores the arguments exactly as given and checks neither null nor sign. The fixed
	 * calculation takes surplusBaseQty as the starting balance it subtracts from.
	 */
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
