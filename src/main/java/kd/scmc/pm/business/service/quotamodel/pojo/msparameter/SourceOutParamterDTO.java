/*
 * Carries one sourcing result for a purchase organization, material and supplier: validity dates,
 * VMI flag, unit, supply quantity limits, package quantity and the source bill and entry it
 * answers. Instances are built through three static acceptMSResult overloads, each filling a
 * different subset of fields and leaving the rest null. The remaining fields are set only through
 * setters. Every field is a nullable wrapper type, so callers must check for null before unboxing
 * or comparing.
 */
package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 寻源出参
 *
 */
public class SourceOutParamterDTO {
	
	/**
	 * Filled only when the thirteen-argument factory receives a non-null organization; the other
	 * two overloads leave it null.
	 */
	private Long purchaseOrgId;
	
	private Long materialId;
	
    /**
     *供应商
     */
    private Long supplierId;
    /**
     * 单据编号
     */
    private String number;
    /**
     * 生效日期
     */
    private Date effectdate;
    /**
     * 过期日期
     */
    private Date expirydate;
    /**
     * 是否vmi
     */
    private Boolean isVmi;
    /**
     * 单位
     */
    private Long unitId;
    /**
     * 最大供货量
     */
    private BigDecimal maxbillqty;
    /**
     * 最小供货量
     */
    private BigDecimal minbillqty;
    /**
     * 单次包装量
     */
    private BigDecimal packagebatchqty;
    /**
     * 源单id
     */
    private Long srcBillId;
    /**
     * 源单分录id
     */
    private Long srcBillEntryId;
    /**
     * 存在寻源
     */
    private Boolean isExist;
    
    /**
     * No acceptMSResult overload sets this field; it is filled only through setPackingqty and is
     * left out of toString.
     */
    private BigDecimal packingqty;
    
    /**
     * Like packingqty, this is set only through its setter and is not printed by toString.
     */
    private BigDecimal packingbaseqty;
    
    /**
     * Builds a full sourcing result from thirteen values, copying each non-null argument into the
     * matching field, so a null argument leaves that field null. isExist, packingqty and
     * packingbaseqty are not touched here and stay null on the returned object.
     */
    public static SourceOutParamterDTO acceptMSResult(Long purchaseOrgId,Long materialId,Long supplierId,String number,Date effectdate,Date expirydate,Boolean isVmi,Long unitId,BigDecimal maxbillqty,BigDecimal minbillqty,BigDecimal packagebatchqty,Long srcBillId,Long srcBillEntryId) {
    	SourceOutParamterDTO sourceOutParamterDTO = new SourceOutParamterDTO();
    	if(purchaseOrgId!=null) {
    		sourceOutParamterDTO.setPurchaseOrgId(purchaseOrgId);
    	}
    	if(materialId!=null) {
    		sourceOutParamterDTO.setMaterialId(materialId);
    	}
    	if(supplierId!=null) {
    		sourceOutParamterDTO.setSupplierId(supplierId);
    	}
    	if(number!=null) {
    		sourceOutParamterDTO.setNumber(number);
    	}
    	if(effectdate!=null) {
    		sourceOutParamterDTO.setEffectdate(effectdate);
    	}
    	if(expirydate!=null) {
    		sourceOutParamterDTO.setExpirydate(expirydate);
    	}
    	if(isVmi!=null) {
    		sourceOutParamterDTO.setVmi(isVmi);
    	}
    	if(unitId!=null) {
    		sourceOutParamterDTO.setUnitId(unitId);
    	}
    	if(maxbillqty!=null) {
    		sourceOutParamterDTO.setMaxbillqty(maxbillqty);
    	}
    	if(minbillqty!=null) {
    		sourceOutParamterDTO.setMinbillqty(minbillqty);
    	}
    	if(packagebatchqty!=null) {
    		sourceOutParamterDTO.setPackagebatchqty(packagebatchqty);
    	}
    	if(srcBillId!=null) {
    		sourceOutParamterDTO.setSrcBillId(srcBillId);
    	}
    	if(srcBillEntryId!=null) {
    		sourceOutParamterDTO.setSrcBillEntryId(srcBillEntryId);
    	}
    	
		return sourceOutParamterDTO;
	}
    
    /**
     * Builds a result that only answers whether sourcing exists for a source bill entry. Every
     * other field, including supplier and material, stays null, so readers of this form should use
     * getIsExist and the two source ids only.
     */
    public static SourceOutParamterDTO acceptMSResult(Long srcBillId,Long srcBillEntryId,Boolean isExist) {
    	SourceOutParamterDTO sourceOutParamterDTO = new SourceOutParamterDTO();
    	if(isExist!= null) {
    		sourceOutParamterDTO.setIsExist(isExist);
    	}
    	if(srcBillId!=null) {
    		sourceOutParamterDTO.setSrcBillId(srcBillId);
    	}
    	if(srcBillEntryId!=null) {
    		sourceOutParamterDTO.setSrcBillEntryId(srcBillEntryId);
    	}
    	
    	return sourceOutParamterDTO;
    }
    
    /**
     * Builds a minimal result naming just a material and a supplier; purchase organization, dates,
     * quantities and source ids all remain null.
     */
    public static SourceOutParamterDTO acceptMSResult(Long materialId,Long supplierId) {
    	SourceOutParamterDTO sourceOutParamterDTO = new SourceOutParamterDTO();
    	if(materialId!=null) {
    		sourceOutParamterDTO.setMaterialId(materialId);
    	}
    	if(supplierId!=null) {
    		sourceOutParamterDTO.setSupplierId(supplierId);
    	}
    	
		return sourceOutParamterDTO;
	}

	public Long getPurchaseOrgId() {
		return purchaseOrgId;
	}

	public void setPurchaseOrgId(Long purchaseOrgId) {
		this.purchaseOrgId = purchaseOrgId;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}

	/**
	 * Returns the wrapper Boolean, which is null unless a factory or setVmi gave it a value, so
	 * using it directly in an if condition would throw NullPointerException.
	 */
	public Boolean isVmi() {
		return isVmi;
	}

	public void setVmi(Boolean isVmi) {
		this.isVmi = isVmi;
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

	public Long getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(Long supplierId) {
		this.supplierId = supplierId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Date getEffectdate() {
		return effectdate;
	}

	public void setEffectdate(Date effectdate) {
		this.effectdate = effectdate;
	}

	public Date getExpirydate() {
		return expirydate;
	}

	public void setExpirydate(Date expirydate) {
		this.expirydate = expirydate;
	}

	public Long getUnitId() {
		return unitId;
	}

	public void setUnitId(Long unitId) {
		this.unitId = unitId;
	}

	public BigDecimal getMaxbillqty() {
		return maxbillqty;
	}

	public void setMaxbillqty(BigDecimal maxbillqty) {
		this.maxbillqty = maxbillqty;
	}

	public BigDecimal getMinbillqty() {
		return minbillqty;
	}

	public void setMinbillqty(BigDecimal minbillqty) {
		this.minbillqty = minbillqty;
	}

	public BigDecimal getPackagebatchqty() {
		return packagebatchqty;
	}

	public void setPackagebatchqty(BigDecimal packagebatchqty) {
		this.packagebatchqty = packagebatchqty;
	}

	/**
	 * Null means no existence result was recorded, which differs from false; of the factories,
	 * only the three-argument acceptMSResult sets this.
	 */
	public Boolean getIsExist() {
		return isExist;
	}

	public void setIsExist(Boolean isExist) {
		this.isExist = isExist;
	}

	public BigDecimal getPackingqty() {
		return packingqty;
	}

	public void setPackingqty(BigDecimal packingqty) {
		this.packingqty = packingqty;
	}

	public BigDecimal getPackingbaseqty() {
		return packingbaseqty;
	}

	public void setPackingbaseqty(BigDecimal packingbaseqty) {
		this.packingbaseqty = packingbaseqty;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SourceOutParamterDTO [purchaseOrgId=");
		builder.append(purchaseOrgId);
		builder.append(", materialId=");
		builder.append(materialId);
		builder.append(", supplierId=");
		builder.append(supplierId);
		builder.append(", number=");
		builder.append(number);
		builder.append(", effectdate=");
		builder.append(effectdate);
		builder.append(", expirydate=");
		builder.append(expirydate);
		builder.append(", isVmi=");
		builder.append(isVmi);
		builder.append(", unitId=");
		builder.append(unitId);
		builder.append(", maxbillqty=");
		builder.append(maxbillqty);
		builder.append(", minbillqty=");
		builder.append(minbillqty);
		builder.append(", packagebatchqty=");
		builder.append(packagebatchqty);
		builder.append(", srcBillId=");
		builder.append(srcBillId);
		builder.append(", srcBillEntryId=");
		builder.append(srcBillEntryId);
		builder.append(']');
		return builder.toString();
	}

	
}
