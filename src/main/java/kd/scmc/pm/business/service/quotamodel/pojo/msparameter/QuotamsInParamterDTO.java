/*
 * Request body for the quota microservice: one purchase org and one calculation date shared by
 * every detail row in billentry.
 */
package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

import java.util.ArrayList;
import java.util.List;

/**
 * 配额微服务入参：采购组织、计算日期（ISO "yyyy-MM-dd"）及待拆分的行（最多100000行）
 */
public class QuotamsInParamterDTO {

	private Long purchaseOrgId;
	private String bizDate;
	/**
	 * Starts out as an empty list, and the getter returns this same list. Callers therefore add
	 * rows through getBillentry().add, as the example does, because the class has no setter for
	 * it.
	 */
	private List<QuotamsInDetailDTO> billentry = new ArrayList<>();

	public Long getPurchaseOrgId() {
		return purchaseOrgId;
	}

	public void setPurchaseOrgId(Long purchaseOrgId) {
		this.purchaseOrgId = purchaseOrgId;
	}

	public String getBizDate() {
		return bizDate;
	}

	public void setBizDate(String bizDate) {
		this.bizDate = bizDate;
	}

	public List<QuotamsInDetailDTO> getBillentry() {
		return billentry;
	}
}
