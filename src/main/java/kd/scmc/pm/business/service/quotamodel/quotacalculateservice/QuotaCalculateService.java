/*
 * Works out how purchase demand quantities are split across suppliers by quota, for
 * purchase-application entries and for a batch microservice call. Entry rows, units, material
 * master mappings and quota assignments are first gathered into a QuotaCalculateDTO by
 * queryQuotaCalculateRawdata, then passed to quotaCalculateService. That method sends each entry
 * to one of three strategy subclasses obtained for quota types A, B and C, and carries
 * per-material supplier totals from one entry to the next within the batch. validateQuotas builds
 * a text report of materials or quota schemes that cannot be used. invokeQuotaCalculateMSService
 * repeats the lookup and dispatch for microservice input keyed directly by material master id.
 */
package kd.scmc.pm.business.service.quotamodel.quotacalculateservice;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.business.pojo.InvokeResult;
import kd.scmc.pm.business.service.quotamodel.QuotaExtPlugin;
import kd.scmc.pm.business.service.quotamodel.QuotaStrategyImpl;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateResultDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInDetailDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInParamterDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsOutParamterDTO;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * Base class for the quota strategies: each subclass supplies the two abstract per-entry
 * calculations, and the shared driver methods here call the instances returned by
 * QuotaStrategyImpl for types A, B and C.
 */
public abstract class QuotaCalculateService {

    private static final Log log = LogFactory.getLog(QuotaCalculateService.class);
    /**
     * Entity name of the measure-unit master data, loaded from cache in
     * queryQuotaCalculateRawdata.
     */
    private static final String BD_MEASUREUNITS = "bd_measureunits";
    /**
     * Field names on bd_materialpurchaseinfo: id is the purchase-info row id stored on bill
     * entries, and masterid points to the material master that quota assignments are keyed by.
     */
    private static final String BD_MATERIALPURCHASEINFO_ID = "id";
    private static final String BD_MATERIALPURCHASEINFO_MASTERID = "masterid";
    /**
     * Initial capacity hint for the collections in this class; they grow past it as needed.
     */
    private static final int CONTAINER_SIZE = 16;
    /**
     * Upper bound on microservice detail lines; a batch of exactly this many is still accepted,
     * and one more is rejected.
     */
    private static final int QUOTA_NUM = 100000;
    /**
     * Path from a quota assignment (or other bill) through its material to the material master id,
     * used in filters and lookups.
     */
    private static final String BDMATERIAL_MASTERID = "material.masterid.id";

    /**
     * 配额模型计算--获取采购申请单配额需要计算的基础数据
     * 
     * @param applyBillEntryId
     * @param orgId
     * @param bizTime
     * @param view
     * @return kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO
     * @throws KDBizException
     */
    public QuotaCalculateDTO queryQuotaCalculateRawdata(List<Long> applyBillEntryId, Object orgId, Date bizTime, IFormView view)
            throws KDBizException {

        // The caller passes bill entry ids, not bill ids, so the filter matches on billentry.id
        // and yields one row per entry.
        QFilter qFilter = new QFilter("billentry.id", "in", applyBillEntryId);
        // 需求单据

        List<String> selectlistFields = new ArrayList<>(CONTAINER_SIZE);
        // Header fields come first and entry fields second; QuotaCalculateDTO reads these rows by
        // the same dotted field names.
        Collections.addAll(selectlistFields, "id", "billno", "org", "billentry.id", "billentry.seq");
        Collections.addAll(selectlistFields, "billentry.material", "billentry.qty", "billentry.joinqty", "billentry.unit", "billentry.baseqty",
            "billentry.joinbaseqty", "billentry.reqdate", "billentry.baseunit", "billentry.auxqty", "billentry.auxunit");
        // Rows are sorted by required date ascending, so the later loop in quotaCalculateService
        // assigns quota to earlier demand first, and the dynamic strategy sees those amounts as
        // already allotted.
        String selectFields = selectlistFields.stream().collect(Collectors.joining(","));

        // 查询采购申请单
        DynamicObjectCollection rows =
            QueryServiceHelper.query("pm_purapplybill", selectFields, new QFilter[] {qFilter}, "billentry.reqdate asc");

        // 获取需求单单位
        HashSet<Long> unitColl = new HashSet<>(rows.size());
        // Collects every unit an entry may be converted between; the auxiliary unit is optional,
        // so an empty or zero id is skipped.
        for (DynamicObject row : rows) {
            Long unitId = row.getLong("billentry.unit");
            Long baseUnitId = row.getLong("billentry.baseunit");
            Long auxUnitId = row.getLong("billentry.auxunit");
            unitColl.add(unitId);
            unitColl.add(baseUnitId);
            if (auxUnitId != null && auxUnitId != 0L) {
                unitColl.add(auxUnitId);
            }
        }
        QFilter qFilter1 = new QFilter("id", "in", unitColl);
        // Units are keyed by id so that the DTO can look up unit precision or conversion for each
        // entry without another query.
        Map<Object, DynamicObject> units = BusinessDataServiceHelper.loadFromCache(BD_MEASUREUNITS, new QFilter[] {qFilter1});

        // 缓存核量对应的物料id
        Set<Long> set = new HashSet<>(rows.size());
        // Gathers distinct purchase-info material ids; entries with the same material add one id.
        for (DynamicObject line : rows) {
            Long materialId = line.getLong("billentry.material");
            set.add(materialId);
        }
        // Maps each purchase-info id to its material master id, because quota assignments are
        // stored per master while entries reference purchase info.
        QFilter materialFilter = new QFilter(BD_MATERIALPURCHASEINFO_ID, "in", set);
        DynamicObjectCollection materialbill =
            QueryServiceHelper.query("bd_materialpurchaseinfo", BD_MATERIALPURCHASEINFO_ID + ',' + BD_MATERIALPURCHASEINFO_MASTERID,
                new QFilter[] {materialFilter});

        // materialset holds master ids for the assignment filter; materialmap later turns each
        // entry's purchase-info id into its master id.
        Set<Long> materialset = new HashSet<>(CONTAINER_SIZE);
        Map<Long, Long> materialmap = new HashMap<>(CONTAINER_SIZE);
        for (DynamicObject line : materialbill) {
            Long bdmaterialId = line.getLong(BD_MATERIALPURCHASEINFO_ID);
            Long materialId = line.getLong(BD_MATERIALPURCHASEINFO_MASTERID);
            materialset.add(materialId);
            materialmap.put(bdmaterialId, materialId);
        }

        // 查询配额分配的基础数据
        QFilter qFilter2 = new QFilter("org", "=", orgId);
        // 增加物料过滤条件
        qFilter2.and(BDMATERIAL_MASTERID, "in", materialset);
        // An enabled extension plugin may supply its own assignments; null means no plugin result
        // is used, so the org-and-material query below runs instead. An empty array from the
        // plugin is kept as is and skips that query.
        DynamicObject[] quotaAssignColl = getExtQuotaAssign(view, materialset);
        if (quotaAssignColl == null) {
            quotaAssignColl = BusinessDataServiceHelper.load("pm_quotaassign", this.getQuotaAssignFields(), new QFilter[] {qFilter2});
        }
        // 封装配额计算基础数据
        QuotaCalculateDTO acceptQuotaCalculateRawdata = QuotaCalculateDTO.acceptQuotaCalculateRawdata(rows, units, quotaAssignColl, bizTime, materialmap);

        // The DTO bundles rows, units, assignments, bizTime and the material map, which is the
        // input quotaCalculateService expects.
        return acceptQuotaCalculateRawdata;
    }

    /**
     * Returns null when there is no plugin, no plugin info or no quota filter, which tells the
     * caller to fall back to the standard query. Otherwise returns the assignments found, possibly
     * an empty array. The org filter is not applied on this path.
     */
    private DynamicObject[] getExtQuotaAssign(IFormView view, Set<Long> materialset) {
        DynamicObject[] extQuotaAssigns = new DynamicObject[0];
        // Plugin lookup runs on every call; nothing is cached between calls.
        QuotaExtPlugin extPlugin = this.getExtPluginInstance();
        if (extPlugin == null) {
            return null;
        }
        // The plugin reads the current form view and returns a map whose quotafilter entry selects
        // pm_quota rows and whose materials entry optionally narrows the material masters.
        Map<String, Object> extQuotaInfo = extPlugin.getOtherQueryQuotaInfo(view);
        if (extQuotaInfo == null) {
            return null;
        }
        QFilter extQuotaFilter = (QFilter)extQuotaInfo.get("quotafilter");
        if (extQuotaFilter == null) {
            return null;
        }
        // With no plugin materials, the masters of the current entries are used instead.
        Set<Long> extMaterials = (HashSet<Long>)extQuotaInfo.get("materials");
        if (extMaterials == null || extMaterials.isEmpty()) {
            extMaterials = materialset;
        }
        // 查询配额方案
        DataSet queryQuotaDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_quota", "id as quotaid", new QFilter[] {extQuotaFilter}, null);
        // 查询配额分配
        QFilter materialFilter = new QFilter(BDMATERIAL_MASTERID, "in", extMaterials);
        // Both queries run as data sets so the join happens in memory: quota ids from the plugin
        // filter are matched against assignments for the chosen materials.
        DataSet queryQuotaAssignDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_quotaassign", "id as quotaassignid,quota as quotaid",
            new QFilter[] {materialFilter}, null);
        // 匹配得到配额分配id
        DataSet assignIdDataSet =
            queryQuotaDataSet.join(queryQuotaAssignDataSet, JoinType.INNER).on("quotaid", "quotaid").select(new String[0], new String[] {"quotaassignid"}).finish();
        // Inner join on quotaid keeps only assignments whose scheme passed the plugin filter; for
        // example, schemes {1,2} and assignments (10→1),(11→3) yield just 10.
        HashSet<Long> assignIdSet = new HashSet<>(extMaterials.size());
        assignIdDataSet.forEach(row -> assignIdSet.add(row.getLong("quotaassignid")));
        // All three data sets are closed once their rows are read, joined set first.
        assignIdDataSet.close();
        queryQuotaAssignDataSet.close();
        queryQuotaDataSet.close();
        // An empty array, not null, is returned here, so the caller does not fall back to the
        // standard query.
        if (assignIdSet.isEmpty()) {
            return extQuotaAssigns;
        }
        // 加载配额分配的单据数据包
        extQuotaAssigns = BusinessDataServiceHelper.load("pm_quotaassign", this.getQuotaAssignFields(), new QFilter[] {new QFilter("id", "in", assignIdSet)});
        return extQuotaAssigns;
    }

    // 获取配额方案二开插件实例
    protected QuotaExtPlugin getExtPluginInstance() {
        // Only one enabled pm_quotaplugin row is read; if several are enabled, queryOne picks one
        // of them.
        QuotaExtPlugin plugin = null;
        DynamicObject pluginObj = QueryServiceHelper.queryOne("pm_quotaplugin", "pluginname", new QFilter[] {new QFilter("enable", "=", "1")});
        if (pluginObj != null) {
            String pluginname = pluginObj.getString("pluginname");
            try {
                // 反射生成二开插件对象
                Class<?> aClass = Class.forName(pluginname);
                Object expPlugin = aClass.newInstance();
                // A class that loads but does not implement QuotaExtPlugin is ignored and the
                // method returns null.
                if (expPlugin instanceof QuotaExtPlugin) {
                    plugin = (QuotaExtPlugin)expPlugin;
                }
            } catch (Exception e) {
                // Any reflection failure is logged and treated as no plugin, so calculation
                // continues with the standard assignments.
                log.error(e);
            }
        }
        return plugin;
    }

    /**
     * 配额模型计算--采购申请单配额服务计算
     *
     * @param quotaCalculateRawdata
     * @throws KDBizException
     */
    public QuotaCalculateDTO quotaCalculateService(QuotaCalculateDTO quotaCalculateRawdata) throws KDBizException {

        // All inputs come from the DTO built by queryQuotaCalculateRawdata, so that method must
        // run first.
        Date bizTime = quotaCalculateRawdata.getBizTime();
        DynamicObjectCollection purApplyBillColl = quotaCalculateRawdata.getPurApplyBillColl();
        Map<Object, DynamicObject> units = quotaCalculateRawdata.getUnits();
        DynamicObject[] quotaAssignColl = quotaCalculateRawdata.getQuotaAssignColl();

        // 不同策略配额计算 : 匹配合适的配额模型
        QuotaCalculateService invokeQuotaServiceFixed = QuotaStrategyImpl.invokeQuotaServiceImpl("A");
        // The strategy instances are fetched once per call and reused for every entry.
        QuotaCalculateService invokeQuotaServiceSupplierSplit = QuotaStrategyImpl.invokeQuotaServiceImpl("B");
        QuotaCalculateService invokeQuotaServiceDynamic = QuotaStrategyImpl.invokeQuotaServiceImpl("C");

        // 键值对 key:物料 value:配额分配(物料对应的组织对应的配额分配)
        Map<Long, DynamicObject> quotaAssignPack = new HashMap<>(quotaAssignColl.length);
        // Keyed by material master id; if two assignments share a master, the later one in the
        // array replaces the earlier.
        for (DynamicObject quotaAssign : quotaAssignColl) {
            DynamicObject material = quotaAssign.getDynamicObject("material"); // 物料基础资料
            DynamicObject masterid = material.getDynamicObject(BD_MATERIALPURCHASEINFO_MASTERID); // 物料主数据
            Long materialmasterid = (Long)masterid.getPkValue();
            quotaAssignPack.put(materialmasterid, quotaAssign);
        }

        // 拆单可能产生的多条分摊结果存储单元
        QuotaCalculateDTO quotaCalculateDTO = null;
        // Results from all entries are added to this one list in entry order.
        List<QuotaCalculateResultDTO> calculateResult = new ArrayList<>(CONTAINER_SIZE); // 配额计算结果

        // 物料 -> 物主数据id
        Map<Long, Long> materialmap = quotaCalculateRawdata.getMaterialmap();

        // 通过该变量存储单次计算结果临时结果，参与批量计算
        HashMap<Long, Map<Long, BigDecimal>> currentBatchQuotaQty = new HashMap<>(10);

        // 循环采购申请单最小维度单元,核量,进行配额分摊计算
        for (DynamicObject purApplyEntry : purApplyBillColl) {

            // Entries whose purchase-info id has no master mapping get a null key and find no
            // assignment, so they are skipped.
            Long bdmaterialId = purApplyEntry.getLong("billentry.material"); // 需求物料,基础资料
            Long materialId = materialmap.get(bdmaterialId);
            // 通过物料,组织获取此配额分配
            DynamicObject quotaAssign = quotaAssignPack.get(materialId);

            // 核量上的物料，有配额分配信息
            if (quotaAssign != null) {
                DynamicObject quotaSchema = quotaAssign.getDynamicObject("quota");
                String quotaType = quotaSchema.getString("quotatype"); // 配额方案类型
                // 使用封装器封装单次计算所需参数
                QuotaCalculateDTO acceptQuotaCalculateSingle = QuotaCalculateDTO.acceptQuotaCalculateSingle(purApplyEntry, quotaAssign, units, bizTime);
                // An empty scheme type aborts the whole batch and returns a failure DTO; results
                // already computed for earlier entries are discarded.
                if (quotaType == null || "".equals(quotaType)) {
                    log.error("配额方案类型为空，请您那边进行核实操作");
                    quotaCalculateDTO = QuotaCalculateDTO.invokeFailure();
                    return quotaCalculateDTO;
                }
                // Stays null if the type is not A, B or C; rebuildCurrentBatchQuotaQty then leaves
                // the running totals unchanged. After each entry the totals are rebuilt from this
                // result.
                List<QuotaCalculateResultDTO> quotaCalculateResultDTOS = null;
                if ("A".equals(quotaType)) {
                    quotaCalculateResultDTOS = invokeQuotaServiceFixed.quotaCalculateServiceImpl(acceptQuotaCalculateSingle);
                    calculateResult.addAll(quotaCalculateResultDTOS);
                }
                if ("B".equals(quotaType)) {
                    quotaCalculateResultDTOS = invokeQuotaServiceSupplierSplit.quotaCalculateServiceImpl(acceptQuotaCalculateSingle);
                    calculateResult.addAll(quotaCalculateResultDTOS);
                }
                if ("C".equals(quotaType)) {
                    // 动态配额需要 : 前面计算的结果参与后面输出结果的计算,本批次本物料计算结果需要参与本次单据下后续直至本批次被计算完
                    Map<Long, BigDecimal> oneMaterialCurrentAllotQty = currentBatchQuotaQty.get(materialId);
                    // Passes the supplier totals already allotted to this material earlier in the
                    // batch. Totals from A and B results are included too, since every type's
                    // result is added to the same map.
                    if (oneMaterialCurrentAllotQty != null) {
                        acceptQuotaCalculateSingle.setCurrentBatchQuotaQty(oneMaterialCurrentAllotQty);
                    }

                    // Example: if two earlier entries of material M gave supplier S 100 and 50,
                    // this call receives {S: 150} for M.
                    quotaCalculateResultDTOS = invokeQuotaServiceDynamic.quotaCalculateServiceImpl(acceptQuotaCalculateSingle);
                    calculateResult.addAll(quotaCalculateResultDTOS);

                }
                // 存储本次计算结果,参与后续计算
                currentBatchQuotaQty = this.rebuildCurrentBatchQuotaQty(currentBatchQuotaQty, materialId, quotaCalculateResultDTOS);

            }

        }

        // 获取采购申请单分录id与采购申请单id的映射
        Map<Long, Long> map = new HashMap<>(CONTAINER_SIZE);
        // Second pass over the entries counts how many entries and bills have a quota scheme valid
        // at bizTime; these counts go into the result DTO alongside the result list.
        for (DynamicObject row : purApplyBillColl) {
            Long billId = row.getLong("id");
            // The key is built as billentry.id, the same field as in the first query.
            Long entryId = row.getLong("billentry" + '.' + "id");
            Long materialId = row.getLong("billentry.material");
            // 传入的核量上的物料对应的配额分配
            for (DynamicObject quotaData : quotaAssignColl) {
                DynamicObject material = quotaData.getDynamicObject("material");
                // Compares the entry's purchase-info material id with the assignment material's
                // primary key, not with the master id used in the first loop.
                if (materialId.equals(material.getPkValue())) {
                    DynamicObject quota = quotaData.getDynamicObject("quota");
                    DynamicObjectCollection entries = quota.getDynamicObjectCollection("entryentity");
                    // 配额的有效期限内
                    for (DynamicObject entry : entries) {
                        // Both ends are inclusive: a bizTime equal to effectdate or to expirydate
                        // counts as within the period, and one matching entry line is enough.
                        if ((!bizTime.before(entry.getDate("effectdate"))) && (!bizTime.after(entry.getDate("expirydate")))) {
                            map.put(entryId, billId);
                        }
                    }
                }
            }
        }
        // Distinct bill ids; an entry whose bill repeats adds no new bill.
        Set<Long> set = new HashSet<>(map.size());
        for (Long billId : map.values()) {
            set.add(billId);

        }
        // 配额结果封装
        quotaCalculateDTO = QuotaCalculateDTO.acceptQuotaCalculateResult(calculateResult, set.size(), map.size(), calculateResult.size());

        // The result carries the result list plus distinct bill count, valid entry count and
        // result count, in that order.
        return quotaCalculateDTO;
    }

    /**
     * 累加本批次各物料按供应商已分配的基本数量
     *
     * @param currentBatchQuotaQty
     * @param materialId
     * @param quotaCalculateResultDTOS
     * @return
     */
    private HashMap<Long, Map<Long, BigDecimal>> rebuildCurrentBatchQuotaQty(HashMap<Long, Map<Long, BigDecimal>> currentBatchQuotaQty, Long materialId,
        List<QuotaCalculateResultDTO> quotaCalculateResultDTOS) {
        // A null result list, such as for an unknown scheme type, changes nothing and returns the
        // same map.
        if (quotaCalculateResultDTOS == null) {
            return currentBatchQuotaQty;
        }
        // A null map is replaced by a new one so callers can pass an empty start.
        if (currentBatchQuotaQty == null) {
            currentBatchQuotaQty = new HashMap<>(10);
        }
        // Totals are stored under the materialId argument; each result's own material is only
        // checked for null.
        for (QuotaCalculateResultDTO result : quotaCalculateResultDTOS) {
            BigDecimal baseqty = result.getBaseqty();
            DynamicObject supplier = result.getSupplier();
            DynamicObject material = result.getMaterial();
            // Results with no quantity, zero quantity, or no supplier or material are skipped, so
            // they never create supplier keys.
            if (baseqty == null || baseqty.compareTo(BigDecimal.ZERO) == 0 || supplier == null || material == null) {
                continue;
            }
            // Per-supplier totals for this material; the first result creates the inner map, later
            // ones add to it.
            Map<Long, BigDecimal> currentSupplierAndQtyMap = currentBatchQuotaQty.get(materialId);
            if (currentSupplierAndQtyMap == null) {
                currentSupplierAndQtyMap = new HashMap<>(5);
                currentSupplierAndQtyMap.put((Long)supplier.getPkValue(), baseqty);
            } else {
                // Example: existing {S1: 100} plus a result of S1 for 30 gives {S1: 130}; a result
                // for S2 for 20 then adds S2: 20.
                BigDecimal batchAllotQty =
                    currentSupplierAndQtyMap.get(supplier.getPkValue()) == null ? BigDecimal.ZERO : currentSupplierAndQtyMap.get(supplier.getPkValue());
                batchAllotQty = batchAllotQty.add(baseqty);
                currentSupplierAndQtyMap.put((Long)supplier.getPkValue(), batchAllotQty);
            }
            // Writing the inner map back after each result registers a newly created map; for an
            // existing one it puts the same instance again.
            currentBatchQuotaQty.put(materialId, currentSupplierAndQtyMap);
        }
        return currentBatchQuotaQty;
    }

    // 构建配额分配包结构
    private String getQuotaAssignFields() {
        // Gives org,quota,material, the fields every assignment load in this class requests and
        // that the loops read.
        List<String> selectQuotaAssignFields = new ArrayList<>(CONTAINER_SIZE);
        Collections.addAll(selectQuotaAssignFields, "org", "quota", "material");
        String selectField = selectQuotaAssignFields.stream().collect(Collectors.joining(","));
        return selectField;
    }

    /**
     * 配额模型计算--配额服务计算,校验配额数据是否存在
     * 
     * @param purApplyBillid
     * @param purOrg
     * @return
     * @throws KDBizException
     */
    public String validateQuotas(Set<Long> purApplyBillid, DynamicObject purOrg) throws KDBizException {

        // 需求单据
        QFilter qFilter1 = new QFilter("billentry" + '.' + "id", "in", purApplyBillid);
        // The purApplyBillid parameter holds entry ids, as the filter on billentry.id shows.
        List<String> selectlistFields = new ArrayList<>();
        Collections.addAll(selectlistFields, "id", "billentry.id", "billentry.seq", "billentry.material");
        String selectFields = selectlistFields.stream().collect(Collectors.joining(","));
        DynamicObjectCollection billColl = QueryServiceHelper.query("pm_purapplybill", selectFields, new QFilter[] {qFilter1});

        // 缓存单据对应的物料id
        Set<Long> set = new LinkedHashSet<>(CONTAINER_SIZE);
        // Insertion-ordered sets keep the material ids in entry order for the lookups that follow.
        for (DynamicObject line : billColl) {
            Long materialId = line.getLong("billentry.material");
            set.add(materialId);
        }
        // Same purchase-info to master mapping as in queryQuotaCalculateRawdata.
        QFilter materialFilter = new QFilter(BD_MATERIALPURCHASEINFO_ID, "in", set);
        DynamicObjectCollection materialbill =
            QueryServiceHelper.query("bd_materialpurchaseinfo", BD_MATERIALPURCHASEINFO_ID + ',' + BD_MATERIALPURCHASEINFO_MASTERID,
                new QFilter[] {materialFilter});

        Set<Long> materialset = new LinkedHashSet<>(CONTAINER_SIZE);
        Map<Long, Long> materialmap = new HashMap<>(CONTAINER_SIZE);
        for (DynamicObject line : materialbill) {
            Long bdmaterialId = line.getLong(BD_MATERIALPURCHASEINFO_ID);
            Long materialId = line.getLong(BD_MATERIALPURCHASEINFO_MASTERID);
            materialset.add(materialId);
            materialmap.put(bdmaterialId, materialId);
        }

        // 配额分配基础资料
        Long orgId = (Long)purOrg.getPkValue();
        // Only assignments of the given purchase org and of the entries' material masters are
        // checked.
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and(BDMATERIAL_MASTERID, "in", materialset);
        DynamicObject[] quotaAssignColl = BusinessDataServiceHelper.load("pm_quotaassign", this.getQuotaAssignFields(), new QFilter[] {qFilter});
        // 无配额信息的物料集合
        Map<String, String> materialNumMap = new HashMap<>(billColl.size());
        // 配额状态未通过的配额集合
        Map<String, String> quotaMap = new HashMap<>(quotaAssignColl.length);
        // 当天开始时间
        LocalDateTime todayStart = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
        // Validity is checked against the start of today in the server's default time zone, not
        // against a business date passed in.
        Date date = Date.from(todayStart.atZone(ZoneId.systemDefault()).toInstant());
        // Collects master ids of entries with no matching assignment in this org.
        Set<Long> materialSet = new HashSet<>();

        // Every entry is compared with every assignment, so the work grows with entries times
        // assignments.
        for (DynamicObject row : billColl) {
            boolean isAssign = false;
            Long bdMaterialId = row.getLong("billentry.material");
            // An entry whose purchase-info id has no master mapping gets a null id here, which the
            // equals call below needs to be non-null.
            Long materialId = materialmap.get(bdMaterialId);
            for (DynamicObject quotaAssign : quotaAssignColl) {
                // All assignments of the entry's material are checked, so a material with several
                // assignments can report several schemes.
                if (materialId.equals(quotaAssign.getLong(BDMATERIAL_MASTERID))) {
                    isAssign = true;
                    DynamicObject quota = quotaAssign.getDynamicObject("quota");
                    String number = quota.getString("number");
                    // Checks run in order: not audited, then disabled, then expired; a scheme gets
                    // only the first problem found.
                    if (!quota.get("status").equals(StatusEnum.AUDIT.getValue())) {
                        // 状态未审核
                        quotaMap.put(number, ResManager.loadKDString("未审核", "QuotaCalculateService_0", "scmc-pm-business"));
                    } else if (quota.get("enable").equals(EnableStatusEnum.DISABLE.getValue())) {
                        // An audited scheme that is disabled is reported and its dates are not
                        // checked.
                        quotaMap.put(number, ResManager.loadKDString("已禁用", "QuotaCalculateService_1", "scmc-pm-business"));

                    } else {
                        // Despite its name, isInvalid becomes true when at least one entry line's
                        // period contains today.
                        boolean isInvalid = false;
                        DynamicObjectCollection entries = quota.getDynamicObjectCollection("entryentity");
                        // 配额的有效期限内
                        for (DynamicObject entry : entries) {
                            // Inclusive bounds: a period starting today at midnight or ending at
                            // that same instant still counts.
                            if ((!date.before(entry.getDate("effectdate"))) && (!date.after(entry.getDate("expirydate")))) {
                                isInvalid = true;
                            }
                        }
                        // With no current period, the scheme is reported as expired; an empty
                        // entry list also leads here.
                        if (!isInvalid) {
                            quotaMap.put(number, ResManager.loadKDString("已过期", "QuotaCalculateService_2", "scmc-pm-business"));
                        }
                    }
                }
            }
            // Materials with no assignment in this org are listed once each, even across many
            // entries.
            if (!isAssign) {
                materialSet.add(materialId);
            }
        }
        // Loads purchase-info rows by master id only to read the master's number for the message.
        QFilter qFilter2 = new QFilter(BD_MATERIALPURCHASEINFO_MASTERID, "in", materialSet);
        // Messages are keyed by number, so several purchase-info rows for one master give one
        // line.
        DynamicObject[] materialNums = BusinessDataServiceHelper.load("bd_materialpurchaseinfo", BD_MATERIALPURCHASEINFO_MASTERID, new QFilter[] {qFilter2});
        for (DynamicObject materialNum : materialNums) {
            String number = materialNum.getDynamicObject(BD_MATERIALPURCHASEINFO_MASTERID).getString("number");
            materialNumMap.put(number, ResManager.loadKDString("所选物料未进行配额分配。", "QuotaCalculateService_3", "scmc-pm-business"));
        }

        // Material problems come before scheme problems, one line each; order within each group
        // follows HashMap iteration. An empty string means no problem was found.
        StringBuilder errMsg = new StringBuilder();
        if (materialNumMap != null && materialNumMap.size() > 0) {
            materialNumMap.forEach((k, v) -> errMsg.append(ResManager.loadKDString("物料：", "QuotaCalculateService_4", "scmc-pm-business"))
                .append(k).append(v).append('\n'));
        }
        if (quotaMap != null && quotaMap.size() > 0) {
            quotaMap.forEach((k, v) -> errMsg.append(ResManager.loadKDString("配额方案：", "QuotaCalculateService_5", "scmc-pm-business")).append(k).append(v)
                .append('\n'));
        }
        return errMsg.toString();
    }

    /**
     * 配额服务计算——微服务
     * 
     * @param dto
     * @return InvokeResult
     * @throws KDBizException
     */
    public InvokeResult invokeQuotaCalculateMSService(QuotamsInParamterDTO dto) throws KDBizException {

        // 需要参与配额计算的信息;
        Long orgId = dto.getPurchaseOrgId();// 采购组织id;              
        // The date string must be ISO yyyy-MM-dd; any other format throws before any query runs.
        LocalDate bizDate = LocalDate.parse(dto.getBizDate());// 计算日期;
        // Detail lines carry material master ids directly, so no purchase-info mapping is needed
        // here.
        List<QuotamsInDetailDTO> billdto = dto.getBillentry(); // 批量传值，此列表有大小限制100000

        // 如果传值大于十万提前做好提示
        if (billdto.size() > QUOTA_NUM) {
            // The check runs before any query, so an oversized batch touches no data.
            return InvokeResult.failure(String.format(ResManager.loadKDString("数据量不能大于 %d，请缩小数据范围。", "QuotaCalculateService_6", "scmc-pm-business"), QUOTA_NUM));
        }
        // Distinct master ids; repeated materials in the batch are looked up once.
        Set<Long> materialSet = new HashSet<>(billdto.size());
        billdto.forEach(paradto -> materialSet.add(paradto.getMaterialId()));

        // 查询计算相关的配额分配信息
        log.info("pm_接受参数组织ID" + orgId);
        // The org id is logged as received, before the assignment query.
        QFilter qFilter = new QFilter("org", "=", orgId);
        // 增加物料过滤条件
        qFilter.and(BDMATERIAL_MASTERID, "in", materialSet);
        // Assignments are limited to this org and the batch's material masters, then logged in
        // full as JSON.
        DynamicObject[] quotaAssignColl = BusinessDataServiceHelper.load("pm_quotaassign", this.getQuotaAssignFields(), new QFilter[] {qFilter});
        log.info("根据pm_参数组织ID:" + orgId + ";pm_主数据物料ID:" + materialSet + ";查询获取到的配额分配方案如下:" + SerializationUtils.toJsonString(quotaAssignColl));

        // 键值对 key:物料 value:配额分配(物料对应的组织对应的配额分配)
        Map<Long, DynamicObject> quotaAssignPack = new HashMap<>(quotaAssignColl.length);
        // Same keying as in quotaCalculateService: one assignment per master, with the later one
        // kept on duplicates.
        for (DynamicObject quotaAssign : quotaAssignColl) {
            DynamicObject material = quotaAssign.getDynamicObject("material"); // 物料基础资料
            DynamicObject masterid = material.getDynamicObject(BD_MATERIALPURCHASEINFO_MASTERID); // 物料主数据
            Long materialmasterid = (Long)masterid.getPkValue();
            quotaAssignPack.put(materialmasterid, quotaAssign);
        }

        // 计算不存在配额分配的物料
        Set<Long> surplusMaterialId = new HashSet<>(materialSet.size());
        // surplusMaterialId starts as all batch materials and keeps only those with no assignment;
        // for example {1,2,3} with assignments for 1 and 3 leaves {2}.
        surplusMaterialId.addAll(materialSet);
        quotaAssignPack.forEach((materialid, value) -> surplusMaterialId.remove(materialid));

        // 查询物料的编码和基本单位
        QFilter materialFilter = new QFilter("id", "in", materialSet);
        // Material numbers are used for messages and base units are passed to each calculation;
        // materialname holds the number, not the name.
        DynamicObject[] bdMaterialRow = BusinessDataServiceHelper.load("bd_material", "number,name,baseunit", new QFilter[] {materialFilter});
        Map<Long, DynamicObject> baseUnitPack = new HashMap<>(bdMaterialRow.length);
        Map<Long, String> materialname = new HashMap<>(bdMaterialRow.length);
        for (DynamicObject bdMaterial : bdMaterialRow) {
            Long materialId = (Long)bdMaterial.getPkValue();
            DynamicObject baseUnit = bdMaterial.getDynamicObject("baseunit");// 最小单位
            String materialnumber = bdMaterial.getString("number");// 编号;
            baseUnitPack.put(materialId, baseUnit);
            materialname.put(materialId, materialnumber);
        }

        // 不同策略配额计算 : 匹配合适的配额模型
        QuotaCalculateService invokeQuotaServiceFixed = QuotaStrategyImpl.invokeQuotaServiceImpl("A");
        // The three strategy instances are fetched once and reused for all detail lines.
        QuotaCalculateService invokeQuotaServiceSupplierSplit = QuotaStrategyImpl.invokeQuotaServiceImpl("B");
        QuotaCalculateService invokeQuotaServiceDynamic = QuotaStrategyImpl.invokeQuotaServiceImpl("C");

        // Successful outputs are collected here, and scheme numbers that gave no output are
        // collected in the set below.
        List<QuotamsOutParamterDTO> quotaOutParamter = new ArrayList<>(CONTAINER_SIZE); // 配额计算结果
        Set<String> invalidQuotaSchemaNumber = new HashSet<>();
        // 循环传入的明细,进行配额分摊计算
        for (QuotamsInDetailDTO paramdto : billdto) {

            // Lines whose material has no assignment are skipped here and reported after the loop.
            Long materialId = paramdto.getMaterialId();// 物料主数据id
            // 通过物料,组织获取此配额分配
            DynamicObject quotaAssign = quotaAssignPack.get(materialId);
            // 物料基本单位
            DynamicObject baseUnit = baseUnitPack.get(materialId);

            if (quotaAssign != null) {

                DynamicObject quotaSchema = quotaAssign.getDynamicObject("quota");
                String quotaType = quotaSchema.getString("quotatype"); // 配额方案类型
                // An empty scheme type stops the whole batch with a failure naming the material
                // id; earlier outputs are dropped.
                if (quotaType == null || "".equals(quotaType)) {
                    String errormsg = String.format(ResManager.loadKDString("物料“%d”的配额方案类型为空，无法进行配额服务计算。", "QuotaCalculateService_7", "scmc-pm-business"),
                        materialId);
                    log.error(errormsg);
                    return InvokeResult.failure(errormsg);
                }
                QuotaCalculateDTO invokeQuotaMSCalculate =
                    QuotaCalculateDTO.invokeQuotaMSCalculate(orgId, paramdto, quotaAssign, bizDate, baseUnit);
                // 固定拆单
                if ("A".equals(quotaType)) {

                    // Fixed-split strategy; an empty list is taken to mean no valid period and
                    // records the scheme number.
                    List<QuotamsOutParamterDTO> quotaCalculateMServiceImpl =
                        invokeQuotaServiceFixed.quotaCalculateMServiceImpl(invokeQuotaMSCalculate);
                    // 结果为空视为配额方案已过期
                    if (quotaCalculateMServiceImpl.size() == 0) {
                        // The set collapses repeats, so a scheme used by many lines is listed
                        // once.
                        invalidQuotaSchemaNumber.add(quotaSchema.getString("number"));
                    } // 配额成功
                    else {
                        quotaOutParamter.addAll(quotaCalculateMServiceImpl);
                    }
                }
                // 供应商拆分
                if ("B".equals(quotaType)) {
                    List<QuotamsOutParamterDTO> quotaCalculateMServiceImpl =
                        invokeQuotaServiceSupplierSplit.quotaCalculateMServiceImpl(invokeQuotaMSCalculate);
                    // Supplier-split strategy, with the same empty-result handling as type A.
                    if (quotaCalculateMServiceImpl.size() == 0) {
                        invalidQuotaSchemaNumber.add(quotaSchema.getString("number"));
                    } else {
                        quotaOutParamter.addAll(quotaCalculateMServiceImpl);
                    }
                }
                // 方案选择策略
                if ("C".equals(quotaType)) {
                    // Dynamic strategy, with the same empty-result handling; unlike
                    // quotaCalculateService, no batch totals are passed in here.
                    List<QuotamsOutParamterDTO> quotaCalculateMServiceImpl =
                        invokeQuotaServiceDynamic.quotaCalculateMServiceImpl(invokeQuotaMSCalculate);
                    if (quotaCalculateMServiceImpl.size() == 0) {
                        invalidQuotaSchemaNumber.add(quotaSchema.getString("number"));
                    } else {
                        quotaOutParamter.addAll(quotaCalculateMServiceImpl);
                    }
                }
            }
        }

        // 全部物料都不存在配额分配
        if (surplusMaterialId.size() == materialSet.size()) {
            // Reached when no material has an assignment, and also for an empty batch, since both
            // sizes are then zero.
            Set<String> tipset = new HashSet<>(CONTAINER_SIZE);
            for (Long id : materialSet) {
                String number = materialname.get(id);
                tipset.add(number);
            }
            log.info(String.format("All_failure物料：%s不存在配额分配，无法进行配额服务计算。", tipset));
            // The failure lists the material numbers in HashSet order.
            return InvokeResult.failure(
                String.format(ResManager.loadKDString("物料“%s”不存在配额分配，无法进行配额服务计算。", "QuotaCalculateService_8", "scmc-pm-business"), tipset));
        } else if (surplusMaterialId.size() == 0) {
            // 全部物料都存在配额分配，若有过期的配额方案则在结果中提示
            if (quotaOutParamter.size() <= 0 && invalidQuotaSchemaNumber.size() > 0) {

                // Every material has an assignment but every scheme gave no output, so the call
                // fails listing the expired schemes.
                return InvokeResult.failure(String.format(ResManager.loadKDString("配额方案:%s已过期。", "QuotaCalculateService_9", "scmc-pm-business"),
                    invalidQuotaSchemaNumber));

            } else if (invalidQuotaSchemaNumber.size() <= 0 && quotaOutParamter.size() > 0) {
                // 筛选结果全OK
                return InvokeResult.success(quotaOutParamter);
            } else {
                // 部分OK
                return InvokeResult.success(quotaOutParamter,
                    String.format(ResManager.loadKDString("配额方案:%s已过期。", "QuotaCalculateService_9", "scmc-pm-business"), invalidQuotaSchemaNumber));
            }
        } else { // 部分物料不存在配额分配，需在结果中提示
            // Some materials lack an assignment; their numbers form a tip that is appended after
            // any expired-scheme message.
            Set<String> tipset = new HashSet<>(CONTAINER_SIZE);
            for (Long id : surplusMaterialId) {
                String number = materialname.get(id);
                tipset.add(number);
            }
            log.info(String.format("Part_failure物料：%s不存在配额分配，无法进行配额服务计算。", tipset));
            String tipmsg =
                String.format(ResManager.loadKDString("物料“%s”不存在配额分配，无法进行配额服务计算。", "QuotaCalculateService_8", "scmc-pm-business"), tipset);
            // No outputs and at least one expired scheme: a failure with the expired list followed
            // by the missing-material tip.
            if (quotaOutParamter.size() <= 0 && invalidQuotaSchemaNumber.size() > 0) {
                return InvokeResult.failure(
                    String.format(ResManager.loadKDString("配额方案:%s已过期。", "QuotaCalculateService_9", "scmc-pm-business"), invalidQuotaSchemaNumber)
                        .concat(tipmsg));
            } else if (invalidQuotaSchemaNumber.size() <= 0 && quotaOutParamter.size() > 0) {
                // All assigned lines produced output; success carries only the missing-material
                // tip.
                return InvokeResult.success(quotaOutParamter, tipmsg);
            } else {
                // Mixed case: partial outputs with both messages. The final branch also covers no
                // outputs and no expired schemes, such as when no scheme type is A, B or C.
                return InvokeResult.success(quotaOutParamter,
                    String.format(ResManager.loadKDString("配额方案:%s已过期。", "QuotaCalculateService_9", "scmc-pm-business"), invalidQuotaSchemaNumber)
                        .concat(tipmsg));
            }
        }

    }

    /**
     * 配额服务计算-不同策略实现
     * @param quotaCalculateDTO
     */
    public abstract List<QuotaCalculateResultDTO> quotaCalculateServiceImpl(QuotaCalculateDTO quotaCalculateDTO) throws KDBizException;

    /**
     * 配额服务计算-不同策略实现
     * @param quotaCalculateDTO
     */
    public abstract List<QuotamsOutParamterDTO> quotaCalculateMServiceImpl(QuotaCalculateDTO quotaCalculateDTO) throws KDBizException;

}
