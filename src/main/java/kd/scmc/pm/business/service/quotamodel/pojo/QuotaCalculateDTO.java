/*
 * Acts as one mutable carrier for every step of quota calculation. Each static factory builds a
 * fresh object and fills only its own step's fields, leaving the rest null, zero, or (for success)
 * true. Callers should therefore read only the fields of the factory that produced the object.
 * sortDynamicQuota orders per-supplier dynamic quota entries for allocation, and invokeFailure is
 * the only place the success flag is cleared.
 */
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
 * 配额计算各步骤间传递的数据，各工厂方法填充一个步骤的字段：
 * <ul>
 * <li>acceptQuotaCalculateRawdata：采购申请分录、单位、配额分配、业务时间及bd_materialpurchaseinfo id -> bd_material id映射；</li>
 * <li>acceptQuotaCalculateSingle：单条采购申请分录及其配额分配（含单位、时间）；</li>
 * <li>acceptDynamicQuota：动态配额的单个供应商及其供应顺序、超额比例、目标比例；</li>
 * <li>acceptSourceList：供应商分得的基本数量（受供应清单约束）及供应清单最大/最小订货量（基本单位）、包装基数；</li>
 * <li>acceptQuotaCalculateResult：一批的计算结果及单据数、分录数、结果数；</li>
 * <li>invokeQuotaMSCalculate：配额微服务的一行；</li>
 * <li>invokeFailure：计算失败（isSuccess为false）。</li>
 * </ul>
 */
public class QuotaCalculateDTO {

	/**
	 * Defaults to true, so every factory except invokeFailure reports success without setting it.
	 */
	private boolean success = true;

	// 原始数据
	private DynamicObjectCollection purApplyBillColl;
	/**
	 * The key type is Object, so lookups must use the same boxed type the map was filled with; a
	 * Long key does not match an Integer key.
	 */
	private Map<Object, DynamicObject> units;
	private DynamicObject[] quotaAssignColl;
	private Date bizTime;
	private Map<Long, Long> materialmap;

	// 单行
	private DynamicObject purApplyEntry;
	private DynamicObject quotaAssign;
	/**
	 * No factory sets this field; it is filled only through its setter.
	 */
	private Map<Long, BigDecimal> currentBatchQuotaQty;

	// 单个供应商的动态配额
	private DynamicObject supplier;
	/**
	 * Boxed so it can be null on objects not built by acceptDynamicQuota. That factory takes an
	 * int, so it always stores a value.
	 */
	private Integer rank;
	private BigDecimal surplusRate;
	private BigDecimal targetRate;

	// 供应清单限量
	private BigDecimal quotaBaseQty;
	private BigDecimal maxbillqty;
	private BigDecimal minbillqty;
	private BigDecimal packagebatchqty;

	// 结果
	private List<QuotaCalculateResultDTO> calculateResult;
	/**
	 * These counts are primitives and stay 0 except on objects from acceptQuotaCalculateResult.
	 */
	private int billCount;
	private int entryCount;
	private int resultCount;

	// 微服务
	private Long orgId;
	private QuotamsInDetailDTO quotaMSTemplate;
	/**
	 * Set only by invokeQuotaMSCalculate, and independent of bizTime, which the raw-data and
	 * single-entry factories set.
	 */
	private LocalDate quotaTime;
	private DynamicObject baseUnit;

	/**
	 * References are stored as given, not copied, so later changes to the collection, map or array
	 * show through this object.
	 */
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

	/**
	 * Leaves currentBatchQuotaQty null; a caller that needs batch totals must set them afterwards.
	 */
	public static QuotaCalculateDTO acceptQuotaCalculateSingle(DynamicObject purApplyEntry, DynamicObject quotaAssign,
			Map<Object, DynamicObject> units, Date bizTime) {
		QuotaCalculateDTO dto = new QuotaCalculateDTO();
		dto.setPurApplyEntry(purApplyEntry);
		dto.setQuotaAssign(quotaAssign);
		dto.setUnits(units);
		dto.setBizTime(bizTime);
		return dto;
	}

	/**
	 * The int rank is boxed on storage, so a value from this factory never counts as null during
	 * sorting.
	 */
	public static QuotaCalculateDTO acceptDynamicQuota(DynamicObject supplier, int rank, BigDecimal surplusRate,
			BigDecimal targetRate) {
		QuotaCalculateDTO dto = new QuotaCalculateDTO();
		dto.setSupplier(supplier);
		dto.setRank(rank);
		dto.setSurplusRate(surplusRate);
		dto.setTargetRate(targetRate);
		return dto;
	}

	/** 动态配额供应商按分配顺序排列：超额比例降序，再按供应顺序升序；不改动入参列表 */
	public static List<QuotaCalculateDTO> sortDynamicQuota(List<QuotaCalculateDTO> dto) {
		// A null input yields a new empty list rather than null.
		List<QuotaCalculateDTO> sorted = new ArrayList<>(dto == null ? 0 : dto.size());
		if (dto == null) {
			return sorted;
		}
		sorted.addAll(dto);
		// A higher surplus rate comes first and a null rate goes last, e.g. rates 0.3, null, 0.5
		// are ordered 0.5, 0.3, null.
		Comparator<QuotaCalculateDTO> bySurplusRate = Comparator.comparing(QuotaCalculateDTO::getSurplusRate,
				Comparator.nullsLast(Comparator.reverseOrder()));
		// Ties on surplus rate, including two nulls, are broken by ascending rank with nulls last;
		// equal rates with ranks 2 and 1 give 1 then 2. BigDecimal compareTo ignores scale, so
		// 0.50 and 0.5 count as a tie.
		Comparator<QuotaCalculateDTO> byRank = Comparator.comparing(QuotaCalculateDTO::getRank,
				Comparator.nullsLast(Comparator.naturalOrder()));
		// List.sort is stable, so entries equal on both keys keep their input order.
		sorted.sort(bySurplusRate.thenComparing(byRank));
		return sorted;
	}

	/**
	 * Builds the supply-list limits; all four values are stored as given, null included.
	 */
	public static QuotaCalculateDTO acceptSourceList(BigDecimal quotaBaseQty, BigDecimal maxbillqty,
			BigDecimal minbillqty, BigDecimal packagebatchqty) {
		QuotaCalculateDTO dto = new QuotaCalculateDTO();
		dto.setQuotaBaseQty(quotaBaseQty);
		dto.setMaxbillqty(maxbillqty);
		dto.setMinbillqty(minbillqty);
		dto.setPackagebatchqty(packagebatchqty);
		return dto;
	}

	/**
	 * The three counts are stored as given and are not derived from the list, so resultCount need
	 * not equal calculateResult.size().
	 */
	public static QuotaCalculateDTO acceptQuotaCalculateResult(List<QuotaCalculateResultDTO> calculateResult,
			int billCount, int entryCount, int resultCount) {
		QuotaCalculateDTO dto = new QuotaCalculateDTO();
		dto.setCalculateResult(calculateResult);
		dto.setBillCount(billCount);
		dto.setEntryCount(entryCount);
		dto.setResultCount(resultCount);
		return dto;
	}

	/**
	 * Reuses the quotaAssign field that acceptQuotaCalculateSingle also sets, so that field alone
	 * does not show which step built the object.
	 */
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

	/** 无法计算的情况（如配额方案无类型） */
	public static QuotaCalculateDTO invokeFailure() {
		// An empty result list is set rather than null, so callers can iterate it without a null
		// check; all counts stay 0.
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

	/** 本批次前面同物料已分给各供应商（按id）的基本数量 */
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

	/**
	 * Accepts null, unlike the path through acceptDynamicQuota.
	 */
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

	/** 含有效配额分录的单据数 */
	public int getBillCount() {
		return billCount;
	}

	public void setBillCount(int billCount) {
		this.billCount = billCount;
	}

	/** 有效配额的分录数 */
	public int getEntryCount() {
		return entryCount;
	}

	public void setEntryCount(int entryCount) {
		this.entryCount = entryCount;
	}

	/** 结果数（供应商拆分数） */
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
