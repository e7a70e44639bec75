package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The input of the quota micro-service: the purchase org, the calculation date (ISO "yyyy-MM-dd")
 * and the rows to split (at most 100000).
 */
public class QuotamsInParamterDTO {

	private Long purchaseOrgId;
	private String bizDate;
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
