package kd.scmc.pm.business.service.quotamodel.pojo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInDetailDTO;

/**
 * Carries the data of the quota calculation between its steps. Each factory fills the fields of one step:
 * <ul>
 * <li>acceptQuotaCalculateRawdata: the purchase apply rows, their units, the quota assignments, the business time
 * and the map bd_materialpurchaseinfo id -> bd_material id;</li>
 * <li>acceptQuotaCalculateSingle: one purchase apply row with its quota assignment (plus units and time);</li>
 * <li>acceptDynamicQuota: one supplier of a dynamic quota with its rank, surplus rate and target rate;</li>
 * <li>acceptSourceList: the quantity a supplier gets (base unit) bounded by its source list, with the source list's
 * max / min bill quantity (base unit) and packing quantity;</li>
 * <li>acceptQuotaCalculateResult: the results of a batch with the counts of bills, rows and results;</li>
 * <li>invokeQuotaMSCalculate: one row of the quota micro-service;</li>
 * <li>invokeFailure: a failed calculation (isSuccess false).</li>
 * </ul>
 */
public class QuotaCalculateDTO {

	private boolean success = true;

	// raw data
	private DynamicObjectCollection purApplyBillColl;
	private Map<Object, DynamicObject> units;
	private DynamicObject[] quotaAssignColl;
	private Date bizTime;
	private Map<Long, Long> materialmap;

	// one row
	private DynamicObject purApplyEntry;
	private DynamicObject quotaAssign;
	private Map<Long, BigDecimal> currentBatchQuotaQty;

	// dynamic quota of one supplier
	private DynamicObject supplier;
	private Integer rank;
	private BigDecimal surplusRate;
	private BigDecimal targetRate;

	// source list bounds
	private BigDecimal quotaBaseQty;
	private BigDecimal maxbillqty;
	private BigDecimal minbillqty;
	private BigDecimal packagebatchqty;

	// result
	private List<QuotaCalculateResultDTO> calculateResult;
	private int billCount;
	private int entryCount;
	private int resultCount;

	// micro-service
	private Long orgId;
	private QuotamsInDetailDTO quotaMSTemplate;
	private LocalDate quotaTime;
	private DynamicObject baseUnit;

	public static QuotaCalculateDTO acceptQuotaCalculateRawdata(DynamicObjectCollection purApplyBillColl,
			Map<Object, DynamicObject> units, DynamicObject[] quotaAssignColl, Date bizTime,
			Map<Long, Long> materialmap) {
		QuotaCalculateDTO dto = new QuotaCalculateDTO();
		dto.setPurApplyBillColl(purApplyBillColl);
		dto.setUnits(units);
		dto.setQuotaAssignColl(quotaAssignColl);
		dto.setBizTime(bizTime);
		dto.setMaterialmap(materialmap);
		return dto;
	}

	public static QuotaCalculateDTO acceptQuotaCalculateSingle(DynamicObject purApplyEntry, DynamicObject quotaAssign,
			Map<Object, DynamicObject> units, Date bizTime) {
		QuotaCalculateDTO dto = new QuotaCalculateDTO();
		dto.setPurApplyEntry(purApplyEntry);
		dto.setQuotaAssign(quotaAssign);
		dto.setUnits(units);
		dto.setBizTime(bizTime);
		return dto;
	}

	public static QuotaCalculateDTO acceptDynamicQuota(DynamicObject supplier, int rank, BigDecimal surplusRate,
			BigDecimal targetRate) {
		QuotaCalculateDTO dto = new QuotaCalculateDTO();
		dto.setSupplier(supplier);
		dto.setRank(rank);
		dto.setSurplusRate(surplusRate);
		dto.setTargetRate(targetRate);
		return dto;
	}

	/**
	 * The suppliers of a dynamic quota in the order they are served: the highest surplus rate first,
	 * then the lower supply rank. The given list is left as it is.
	 */
	public static List<QuotaCalculateDTO> sortDynamicQuota(List<QuotaCalculateDTO> dto) {
		List<QuotaCalculateDTO> sorted = new ArrayList<>(dto == null ? 0 : dto.size());
		if (dto == null) {
			return sorted;
		}
		sorted.addAll(dto);
		Comparator<QuotaCalculateDTO> bySurplusRate = Comparator.comparing(QuotaCalculateDTO::getSurplusRate,
				Comparator.nullsLast(Comparator.reverseOrder()));
		Comparator<QuotaCalculateDTO> byRank = Comparator.comparing(QuotaCalculateDTO::getRank,
				Comparator.nullsLast(Comparator.naturalOrder()));
		sorted.sort(bySurplusRate.thenComparing(byRank));
		return sorted;
	}

	public static QuotaCalculateDTO acceptSourceList(BigDecimal quotaBaseQty, BigDecimal maxbillqty,
			BigDecimal minbillqty, BigDecimal packagebatchqty) {
		QuotaCalculateDTO dto = new QuotaCalculateDTO();
		dto.setQuotaBaseQty(quotaBaseQty);
		dto.setMaxbillqty(maxbillqty);
		dto.setMinbillqty(minbillqty);
		dto.setPackagebatchqty(packagebatchqty);
		return dto;
	}

	public static QuotaCalculateDTO acceptQuotaCalculateResult(List<QuotaCalculateResultDTO> calculateResult,
			int billCount, int entryCount, int resultCount) {
		QuotaCalculateDTO dto = new QuotaCalculateDTO();
		dto.setCalculateResult(calculateResult);
		dto.setBillCount(billCount);
		dto.setEntryCount(entryCount);
		dto.setResultCount(resultCount);
		return dto;
	}

	public static QuotaCalculateDTO invokeQuotaMSCalculate(Long orgId, QuotamsInDetailDTO quotaMSTemplate,
			DynamicObject quotaAssign, LocalDate quotaTime, DynamicObject baseUnit) {
		QuotaCalculateDTO dto = new QuotaCalculateDTO();
		dto.setOrgId(orgId);
		dto.setQuotaMSTemplate(quotaMSTemplate);
		dto.setQuotaAssign(quotaAssign);
		dto.setQuotaTime(quotaTime);
		dto.setBaseUnit(baseUnit);
		return dto;
	}

	/** A calculation that could not be done (e.g. a quota scheme without a type). */
	public static QuotaCalculateDTO invokeFailure() {
		QuotaCalculateDTO dto = new QuotaCalculateDTO();
		dto.success = false;
		dto.setCalculateResult(new ArrayList<>(0));
		return dto;
	}

	public boolean isSuccess() {
		return success;
	}

	public DynamicObjectCollection getPurApplyBillColl() {
		return purApplyBillColl;
	}

	public void setPurApplyBillColl(DynamicObjectCollection purApplyBillColl) {
		this.purApplyBillColl = purApplyBillColl;
	}

	public Map<Object, DynamicObject> getUnits() {
		return units;
	}

	public void setUnits(Map<Object, DynamicObject> units) {
		this.units = units;
	}

	public DynamicObject[] getQuotaAssignColl() {
		return quotaAssignColl;
	}

	public void setQuotaAssignColl(DynamicObject[] quotaAssignColl) {
		this.quotaAssignColl = quotaAssignColl;
	}

	public Date getBizTime() {
		return bizTime;
	}

	public void setBizTime(Date bizTime) {
		this.bizTime = bizTime;
	}

	public Map<Long, Long> getMaterialmap() {
		return materialmap;
	}

	public void setMaterialmap(Map<Long, Long> materialmap) {
		this.materialmap = materialmap;
	}

	public DynamicObject getPurApplyEntry() {
		return purApplyEntry;
	}

	public void setPurApplyEntry(DynamicObject purApplyEntry) {
		this.purApplyEntry = purApplyEntry;
	}

	public DynamicObject getQuotaAssign() {
		return quotaAssign;
	}

	public void setQuotaAssign(DynamicObject quotaAssign) {
		this.quotaAssign = quotaAssign;
	}

	/** Base quantities already given to each supplier (by id) for the same material earlier in the batch. */
	public Map<Long, BigDecimal> getCurrentBatchQuotaQty() {
		return currentBatchQuotaQty;
	}

	public void setCurrentBatchQuotaQty(Map<Long, BigDecimal> currentBatchQuotaQty) {
		this.currentBatchQuotaQty = currentBatchQuotaQty;
	}

	public DynamicObject getSupplier() {
		return supplier;
	}

	public void setSupplier(DynamicObject supplier) {
		this.supplier = supplier;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public BigDecimal getSurplusRate() {
		return surplusRate;
	}

	public void setSurplusRate(BigDecimal surplusRate) {
		this.surplusRate = surplusRate;
	}

	public BigDecimal getTargetRate() {
		return targetRate;
	}

	public void setTargetRate(BigDecimal targetRate) {
		this.targetRate = targetRate;
	}

	public BigDecimal getQuotaBaseQty() {
		return quotaBaseQty;
	}

	public void setQuotaBaseQty(BigDecimal quotaBaseQty) {
		this.quotaBaseQty = quotaBaseQty;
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

	public List<QuotaCalculateResultDTO> getCalculateResult() {
		return calculateResult;
	}

	public void setCalculateResult(List<QuotaCalculateResultDTO> calculateResult) {
		this.calculateResult = calculateResult;
	}

	/** Number of bills that have a row with a quota in force. */
	public int getBillCount() {
		return billCount;
	}

	public void setBillCount(int billCount) {
		this.billCount = billCount;
	}

	/** Number of rows with a quota in force. */
	public int getEntryCount() {
		return entryCount;
	}

	public void setEntryCount(int entryCount) {
		this.entryCount = entryCount;
	}

	/** Number of results (supplier splits). */
	public int getResultCount() {
		return resultCount;
	}

	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public QuotamsInDetailDTO getQuotaMSTemplate() {
		return quotaMSTemplate;
	}

	public void setQuotaMSTemplate(QuotamsInDetailDTO quotaMSTemplate) {
		this.quotaMSTemplate = quotaMSTemplate;
	}

	public LocalDate getQuotaTime() {
		return quotaTime;
	}

	public void setQuotaTime(LocalDate quotaTime) {
		this.quotaTime = quotaTime;
	}

	public DynamicObject getBaseUnit() {
		return baseUnit;
	}

	public void setBaseUnit(DynamicObject baseUnit) {
		this.baseUnit = baseUnit;
	}
}
