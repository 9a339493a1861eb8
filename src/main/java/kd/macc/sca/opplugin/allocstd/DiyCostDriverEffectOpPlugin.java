/*
 * Makes custom cost driver bills (form sca_diycostdriver) effective and keeps the validity spans
 * of related records in one group consistent. The validator rejects bills that lack org, cost
 * account or cost driver, that have no current period, or that are not in status "A". The
 * transaction step then gives each bill effect and expiry periods and dates and sets its status to
 * "E". When effect is enabled, it also shortens, closes or deletes earlier records of the same
 * group, which is found through sourceid or through a dimension filter built by getQFilter. When
 * effect is disabled, the bill only gets the cost account's start period.
 */
package kd.macc.sca.opplugin.allocstd;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description 自定义成本动因生效插件
 */
public class DiyCostDriverEffectOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 加载生效操作所需字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list is mutated in place, so every field named here is loaded on the bills that the
        // validator and transaction receive, including the entry fields read by getQFilter and
        // getProcessFilter.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("manuorg");
        fieldKeys.add("costaccount");
        fieldKeys.add("sourceid");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("effectstatus");
        fieldKeys.add("effectperiod");
        fieldKeys.add("expperiod");
        fieldKeys.add("costdriver");
        fieldKeys.add("costcenter");
        fieldKeys.add("materialgroupstd");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.benefcostcenter");
        fieldKeys.add("entryentity.costobject");
        fieldKeys.add("entryentity.matnum");
        fieldKeys.add("entryentity.matauxpty");
        fieldKeys.add("entryentity.materialgroup");
        fieldKeys.add("costcentergroup");
        fieldKeys.add("appnum");
        fieldKeys.add("processsettings");
        fieldKeys.add("entryentity.oproperation");
        fieldKeys.add("entryentity.workstation");
        fieldKeys.add("entryentity.oprdescription");
        fieldKeys.add("entryentity.processseq");
        fieldKeys.add("entryentity.oprno");
    }

    /**
     * 修改详细生效期间、生效时间、失效时间及生效状态
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Each bill is handled on its own, and the database changes made for one bill are visible
        // to the queries for the next bill in the same batch.
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        // Caches the enable-effect flag by org id plus app number, so SysParamHelper is asked once
        // per pair in a batch. For example, org 100 with app "x" is stored under "100_x".
        Map<String, Boolean> enableEffect = new HashMap<>();
        // Each flag is true only when the parameter string equals "1". Both flags are read once
        // and shared by all bills in the batch.
        boolean expirePeriodVal = "1".equals(CadBgParamUtils.getCadBgParamForString("diyExpirePeriodVal", "1"))? true : false;
        boolean diySplitBillVal = "1".equals(CadBgParamUtils.getCadBgParamForString("diySplitBillVal", "1")) ? true : false;

        for (DynamicObject dataEntity : dataEntities) {
            // These defaults stay in place unless a branch below overrides them. The status
            // written at the end is always "E".
            Date effectDate = DateUtils.getDefaultEffectDate();
            Date expDate = DateUtils.getDeFaultExpDate();
            String effectStatus = "E";
            DynamicObject accountOrg = (DynamicObject) dataEntity.get("org");
            DynamicObject costAccount = (DynamicObject) dataEntity.get("costaccount");
            long costAccountId = costAccount.getLong("id");
            // The validator has already rejected bills whose cost account has no current period,
            // so this value is non-null here.
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriodByApp(costAccountId, dataEntity.getString("appnum"));

            String orgkey = String.format("%s_%s",accountOrg.getString("id"), dataEntity.getString("appnum"));
            Boolean ebEffect = enableEffect.get(orgkey);
            if(ebEffect == null){
                ebEffect = SysParamHelper.getEnableEffectByOrg(accountOrg.getLong("id"), dataEntity.getString("appnum"), "sca_diycostdriver");
                enableEffect.put(orgkey, ebEffect);
            }
            // Enabled path: the bill is placed into its group's timeline and the older records are
            // adjusted. Disabled path: the bill just starts at the account's start period.
            if (ebEffect) {
                // currentPeriod is passed as null, so earlier records are matched by dimensions
                // alone, with no period bound. The split flag decides whether entry rows take part
                // in the match.
                Set<Long> sourceIds = getSourceId(dataEntity, null, diySplitBillVal);
                // No group was found, so the bill starts fresh at the beginning of the current
                // period, with the default expiry date.
                if(CadEmptyUtils.isEmpty(sourceIds)){
                    effectDate = currentPeriod.getDate("begindate");
                    dataEntity.set("effectperiod", currentPeriod);
                }else{
                    // effectDate and expDate are reassigned for each group id, so when several
                    // groups are found, the values from the last group processed are the ones
                    // saved.
                    for(Long sourceId : sourceIds){
                        // 找到当前组合对象的最大生效期间
                        DynamicObject sourceMaxEffectData = getMaxEffectBySourceId(sourceId);
                        DynamicObject sourceEffectPeriod = null;
                        if(sourceMaxEffectData != null){
                            sourceEffectPeriod = sourceMaxEffectData.getDynamicObject("effectperiod");
                        }

                        // 无生效期间或生效期间即当前期间
                        if ((sourceEffectPeriod == null) || (currentPeriod.getLong("id")==sourceEffectPeriod.getLong("id"))) {
                            // 删除当前期间最大生效记录
                            if(sourceMaxEffectData != null){
                                // The group's latest record already starts in the current period.
                                // That record is deleted and this bill replaces it, starting at
                                // the current period's begin date.
                                QFilter idFilter =  new QFilter("id", "=", sourceMaxEffectData.getPkValue());
                                DeleteServiceHelper.delete("sca_diycostdriver", idFilter.toArray());
                            }
                            effectDate = currentPeriod.getDate("begindate");
                            dataEntity.set("effectperiod", currentPeriod);
                            // Skips the period comparisons below for this group, since the bill's
                            // period has already been decided.
                            continue;
                        }
                        // 当前组合对象生效大于起始期间，更改失效期间为当前期间
                        if(PeriodHelper.compare2period(currentPeriod, sourceEffectPeriod)>0){
                                //如果生效则修改原生效数据失效期间
                            sourceMaxEffectData.set("expperiod", currentPeriod);
                            // The group's latest record started before the current period. It is
                            // closed at the current period's begin date, marked "F" and saved
                            // right away, and the bill becomes the open-ended record from now on.
                            sourceMaxEffectData.set("expdate", currentPeriod.getDate("begindate"));
                            sourceMaxEffectData.set("effectstatus", "F");
                            SaveServiceHelper.update(sourceMaxEffectData);

                            dataEntity.set("effectperiod", currentPeriod);
                            effectDate = currentPeriod.getDate("begindate");
                        }else if(PeriodHelper.compare2period(currentPeriod, sourceEffectPeriod) < 0){// 当前组合对象生效小于起始期间，修改时间更改原失效期间的记录
                            // The group's latest record starts after the current period. So the
                            // code looks for a record of the group whose span covers the current
                            // period: effectperiod <= current and expperiod > current. The
                            // comparison uses the stored period ids.
                            long currentPeriodId = currentPeriod.getLong("id");
                            QFilter dateFilter = new QFilter("effectperiod", "<=", currentPeriodId);
                            dateFilter.and("expperiod", ">", currentPeriodId);
                            QFilter sourceIdFilter = new QFilter("sourceid", "=", sourceId);
                            QFilter idFilter = new QFilter("id", "=", sourceId);
                            sourceIdFilter.and(dateFilter);
                            idFilter.and(dateFilter);
                            // A record belongs to the group either by pointing at the group id
                            // through sourceid or by being the head record whose own id is the
                            // group id.
                            QFilter qFilter = sourceIdFilter.or(idFilter);
                            DynamicObject changeSource = BusinessDataServiceHelper.loadSingle("sca_diycostdriver", "id,effectperiod,expperiod,effectdate,expdate", qFilter.toArray());
                            // No span covers the current period. The bill runs from the current
                            // period up to the group's earliest effective record, and its expiry
                            // date is that record's effect date. If no such record exists, only
                            // effectDate changes and the bill's periods are left as loaded.
                            if(changeSource==null){
                                // 取当前组合所有对象的最小生效期间作为失效期间
                                effectDate = currentPeriod.getDate("begindate");
                                DynamicObject sourceMinEffectData = getMinEffectBySourceId(sourceId);
                                if(sourceMinEffectData != null) {
                                    DynamicObject sourceMinEffectPeriod = sourceMinEffectData.getDynamicObject("effectperiod");
                                    expDate = sourceMinEffectData.getDate("effectdate");
                                    dataEntity.set("effectperiod", currentPeriod);
                                    dataEntity.set("expperiod", sourceMinEffectPeriod);
                                }
                            }else{
                                //当前修改口径生效期间，沿用当前失效口径
                                if(changeSource.getDynamicObject("effectperiod").getLong("id") == currentPeriodId){
                                    // The covering record starts in this same period. The bill
                                    // inherits that record's dates and expiry period, and the
                                    // record is then deleted so the two do not overlap.
                                    effectDate = changeSource.getDate("effectdate");
                                    expDate = changeSource.getDate("expdate");
                                    dataEntity.set("effectperiod", currentPeriod);
                                    DynamicObject changeExpPeriod = changeSource.getDynamicObject("expperiod");
                                    dataEntity.set("expperiod", changeExpPeriod);
                                    //删除原失效口径
                                    QFilter changeFilter = new QFilter("id", "=", changeSource.getLong("id"));
                                    DeleteServiceHelper.delete("sca_diycostdriver", changeFilter.toArray());

                                }else{//沿用原失效口径，设置当前生效期间为当前期间，原口径失效期间改为当前期间
                                    // The covering record started earlier. Its span is split: the
                                    // bill takes the part from the current period to the old
                                    // expiry, and the old record is cut back to end at the current
                                    // period.
                                    dataEntity.set("expperiod", changeSource.getDynamicObject("expperiod"));
                                    dataEntity.set("effectperiod", currentPeriod);
                                    effectDate = currentPeriod.getDate("begindate");
                                    expDate = changeSource.getDate("expdate");
                                    changeSource.set("expperiod", currentPeriod);
                                    changeSource.set("expdate", currentPeriod.getDate("begindate"));
                                    SaveServiceHelper.update(changeSource);
                                }
                            }
                        }
                    }
                }

                // 设置失效期间，失效期间为当前期间，修改生效状态为失效
                if (expirePeriodVal) {
                    // With the expiry parameter on, every effective record of the same dimensions
                    // that started before the current period is closed at the current period.
                    updateEffect(dataEntity, currentPeriod, diySplitBillVal);
                }

            } else {
                // Without enabled effect there is no group handling. The dates keep their defaults
                // and only the effect period is set, to the cost account's start period.
                DynamicObject startPeriod = PeriodHelper.getStartPeriod(costAccountId);
                dataEntity.set("effectperiod", startPeriod);
            }


            // Writes the chosen dates and status back to the bill and saves it inside the
            // operation transaction.
            dataEntity.set("effectdate", effectDate);
            dataEntity.set("expdate", expDate);
            dataEntity.set("effectstatus", effectStatus);
            SaveServiceHelper.update(dataEntity);

        }
    }

    /**
     * Closes the effective records that share this bill's dimensions and have an effect period id
     * below the current period's id. Each one gets the current period as its expiry period and
     * expiry date, and status "F". A null filter means the mandatory fields are missing, and
     * nothing is changed.
     */
    private void updateEffect(DynamicObject dataEntity, DynamicObject currentPeriod, boolean diySplitBillVal){
        QFilter[] filters = getQFilter(dataEntity, diySplitBillVal,
                currentPeriod);
        if(filters == null) {
            return;
        }
        // Only ids are queried, and distinct removes duplicates that entry-level joins could
        // produce. The full objects are loaded afterwards so they can be edited and saved.
        DataSet sourceDs = QueryServiceHelper.queryDataSet("scaDiyCostdriver", "sca_diycostdriver", "id",
                filters, null).distinct();

        Set<Long> lastSourceIds = new HashSet<>();
        for(Row row : sourceDs){
            lastSourceIds.add(row.getLong("id"));
        }
        if(CadEmptyUtils.isEmpty(lastSourceIds)){
            return;
        }

        // The query result is reloaded as full objects because the DataSet rows cannot be saved
        // back.
        QFilter filter = new QFilter("id", "in", lastSourceIds);
        DynamicObject[] sourceDatas = BusinessDataServiceHelper.load("sca_diycostdriver", "id,effectdate,expdate,effectperiod,expperiod,effectstatus", filter.toArray());
        if(sourceDatas == null || sourceDatas.length == 0){
            return;
        }
        // All matches are changed in memory first and then saved in a single batch update.
        for(DynamicObject sourceData : sourceDatas){
            sourceData.set("expperiod", currentPeriod);
            sourceData.set("expdate", currentPeriod.getDate("begindate"));
            sourceData.set("effectstatus", "F");
        }
        SaveServiceHelper.update(sourceDatas);
    }

    /**
     * 添加校验器
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator checks each bill in order. A fatal error on one check skips the remaining
        // checks for that bill, so each bill gets at most one message.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity entity : dataEntities) {
                    DynamicObject dataEntity = entity.getDataEntity();
                    DynamicObject accountOrg = (DynamicObject) dataEntity.get("org");
                    DynamicObject costAccount = (DynamicObject) dataEntity.get("costaccount");
                    DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
                    // 核算组织、成本账簿、成本动因为必填项
                    if ((accountOrg == null) || (costAccount == null) || (costDriver == null)) {
                        this.addFatalErrorMessage(
                                entity, ResManager.loadKDString("生效失败，“核算组织”、“成本账簿”、“成本动因”未填写。", "DiyCostDriverEffectOpPlugin_7",
                                        "macc-sca-form"));
                        continue;
                    }
                    long costAccountId = costAccount.getLong("id");
                    // The same lookup is repeated in the transaction, which depends on this check
                    // having passed.
                    DynamicObject currentPeriod = PeriodHelper.getCurrentPeriodByApp(costAccountId, dataEntity.getString("appnum"));
                    // 成本账簿必须存在当前核算期间
                    if (currentPeriod == null){
                        this.addFatalErrorMessage(entity, ResManager.loadKDString("生效失败，所选成本账簿不存在当前核算期间。", "DiyCostDriverEffectOpPlugin_5", "macc-sca-form"));
                        continue;
                    }
                    // 未生效才可生效
                    String status = dataEntity.getString("effectstatus");
                    // Only bills in status "A" may be made effective. A bill already in "E" or "F"
                    // is rejected here.
                    if (!"A".equals(status)) {
                        this.addFatalErrorMessage(entity,
                                ResManager.loadKDString("生效失败，单据状态不为未生效。", "DiyCostDriverEffectOpPlugin_0", "macc-sca-form"));
                        continue;
                    }
                    //未启用生效时，不允许存在相同维度的已生效动因
                    boolean enableEffect =
                            SysParamHelper.getEnableEffectByOrg(accountOrg.getLong("id"),
                                    dataEntity.getString("appnum"), "sca_diycostdriver");
                    // When effect is not enabled there is no versioning, so a second effective
                    // record with the same dimensions and entries is not allowed.
                    if (!enableEffect) {
                        boolean _flag = DiyCostDriverEffectOpPlugin.this.existsDiyCostDriver(dataEntity);
                        if (_flag) {
                            this.addFatalErrorMessage(entity, ResManager.loadKDString("生效失败，已存在相同维度的自定因成本动因。",
                                    "DiyCostDriverEffectOpPlugin_6", "macc-sca-form"));
                            continue;
                        }
                    }

                }
            }
        });

    }

    /**
     * 获得组合对象关键值，如不存在，则查询相同维度的已生效单据，取其来源id（无来源时取其id），并将该值设定到单据来源中
     * @param dataEntity
     * @return
     */
    private Set<Long> getSourceId(DynamicObject dataEntity, DynamicObject currentPeriod, boolean diySplitBillVal){
        // Returns the group ids this bill belongs to. A bill that already has a sourceid yields
        // just that id. Otherwise, matching effective records are queried, and as a side effect
        // the bill's sourceid is filled in.
        long sourceId = dataEntity.getLong("sourceid");
        Set<Long> sourceIds = new HashSet<>();
        if(CadEmptyUtils.isEmpty(sourceId)){
            // A null filter means org, cost account or cost driver is missing. In that case the
            // set comes back empty and the caller treats the bill as having no group.
            QFilter[] filters = getQFilter(dataEntity, diySplitBillVal, currentPeriod);
            if(filters == null) {
                return sourceIds;
            }

            DataSet sourceDs = QueryServiceHelper.queryDataSet("scaDiyCostdriver", "sca_diycostdriver", "id, sourceid",
                    filters, null).distinct();
            for(Row row : sourceDs){
                // The group id is the record's sourceid, or the record's own id when it has none.
                // For example, a row with id 7 and no sourceid gives 7, and a row with id 9 and
                // sourceid 7 also gives 7, so the set holds one id.
                sourceId = CadEmptyUtils.isEmpty(row.getLong("sourceid")) ? row.getLong("id") : row.getLong("sourceid");
                // Each row overwrites the bill's sourceid, so the bill keeps the group id of the
                // last row read.
                dataEntity.set("sourceid", sourceId);
                sourceIds.add(sourceId);
            }

        }else{
            sourceIds.add(sourceId);
        }

        return sourceIds;
    }

    /**
     * 是否存在相同维度的已生效自定义成本动因
     * @param dataEntity
     * @return
     */
    private boolean existsDiyCostDriver(DynamicObject dataEntity){
        // Entry rows are always included and no period bound is applied, so any effective record
        // with the same header and entry values counts.
        QFilter[] filters = getQFilter(dataEntity, true, null);
        if(filters == null) {
            return false;
        }
        return QueryServiceHelper.exists("sca_diycostdriver", filters);
    }

    /**
     * 获得组合对象的过滤条件
     * @param dataEntity
     * @return
     */
    private QFilter[] getQFilter(DynamicObject dataEntity, boolean includeEntryEntity, DynamicObject currentPeriod) {
        // Builds the AND-ed conditions that find other effective records with the same dimensions
        // as this bill. It returns null when org, cost account or cost driver is missing, and
        // callers read null as "no match".
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
        if ((org == null) || (costAccount == null) || (costDriver == null)) {
            return null;
        }
        DynamicObject manuOrg = dataEntity.getDynamicObject("manuorg");
        DynamicObject costCenterGroup = dataEntity.getDynamicObject("costcentergroup");
        DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");

        // The bill's own id is excluded first, so a bill never matches itself.
        List<QFilter> qFilters = new ArrayList<>(10);
        // id !=
        qFilters.add(new QFilter("id", "!=", dataEntity.getPkValue()));
        // 必填
        qFilters.add(new QFilter("org", "=", org.getPkValue()));
        // An empty optional reference is compared with 0L, so a bill without a manufacturing org
        // only matches records whose value is also 0. The same holds for cost center group and
        // cost center below.
        qFilters.add(new QFilter("manuorg", "=",
                manuOrg == null ? 0L : manuOrg.getPkValue()));

        qFilters.add(new QFilter("costaccount", "=", costAccount.getPkValue()));

        qFilters.add(new QFilter("costcentergroup", "=",
                costCenterGroup == null ? 0L : costCenterGroup.getPkValue()));

        qFilters.add(new QFilter("costcenter", "=",
                costCenter == null ? 0L : costCenter.getPkValue()));

        qFilters.add(new QFilter("costdriver", "=", costDriver.getPkValue()));
        //生效状态已生效才可
        qFilters.add(new QFilter("effectstatus", "in", new String[] {"E"}));
        //多应用改造支持
        qFilters.add(new QFilter("appnum", "=", dataEntity.getString("appnum")));
        // Only updateEffect passes a period. This bound compares the stored effectperiod id with
        // the current period's primary key.
        if (currentPeriod != null){
            qFilters.add(new QFilter("effectperiod", "<", currentPeriod.getPkValue()));
        }

        if (includeEntryEntity) {
            // Entry conditions are added only when requested. Which entry field is compared
            // depends on the cost driver's allocclass.
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            List<Long> benefitCostCenterIds;
            List<Long> costObjectIds;
            List<Long> materialIds;
            List<Long> materialGroupIds;

            String allocClass = costDriver.getString("allocclass");

            switch (allocClass) {
                case "COSTCENTER":
                    // 受益对象为[成本中心]， 必处理[受益成本中心]
                    benefitCostCenterIds = entryEntity.stream().map(e -> Long.parseLong(e.get("benefcostcenter".concat(".id")).toString()))
                            .collect(Collectors.toList());
                    // When there are no entry rows, no entry condition is added and the match
                    // falls back to header fields only. The same applies to the other cases.
                    if (!CadEmptyUtils.isEmpty(benefitCostCenterIds)) {
                        qFilters.add(new QFilter("entryentity.benefcostcenter", "in", benefitCostCenterIds));
                    }
                    break;
                case "MATERIAL":
                    // 受益对象为[物料]， 必处理[物料id]
                    materialIds = entryEntity.stream().map(e -> Long.parseLong(e.get("matnum".concat(".id")).toString()))
                            .collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(materialIds)) {
                        qFilters.add(new QFilter("entryentity.matnum", "in", materialIds));
                    }
                    break;
                case "COSTOBJECT":
                    // 受益对象为成本对象， 必处理【成本对象】
                    costObjectIds = entryEntity.stream().map(e -> Long.parseLong(e.get("costobject".concat(".id")).toString()))
                            .collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                        qFilters.add(new QFilter("entryentity.costobject", "in", costObjectIds));
                    }
                    break;
                case "MATERIALGROUP":
                    //处理物料分组
                    materialGroupIds = entryEntity.stream().map(e -> Long.parseLong(e.get("materialgroup".concat(".id")).toString()))
                            .collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(materialGroupIds)) {
                        qFilters.add(new QFilter("entryentity.materialgroup", "in", materialGroupIds));
                    }
                    break;
                case "PROCESS":
                    // 受益对象为【作业】
                    String processSetting = costDriver.getString("processsettings");
                    // For this class, the entry condition comes from the cost driver's
                    // processsettings.
                    qFilters.add(getProcessFilter(entryEntity, processSetting));
                    break;
                // Any other allocation class adds no entry condition.
                default:
            }
        }
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * Builds one entry-level condition for process-type cost drivers, chosen by the process
     * setting. It returns null for an unknown setting or when the list-based cases find no values.
     */
    private QFilter getProcessFilter(DynamicObjectCollection entryEntity, String processSetting) {
        QFilter filter = null;
        List<Long> workstationIds;
        List<Long> processIds;
        List<String> oprDescriptions;

        switch (processSetting) {
            case "OPROPERATION":
                // 工序
                processIds = entryEntity.stream().map(e -> Long.parseLong(e.get("oproperation".concat(".id")).toString())).collect(Collectors.toList());
                if (!CadEmptyUtils.isEmpty(processIds)) {
                    filter = new QFilter("entryentity.oproperation", "in", processIds);
                }
                break;
            case "WORKSTATION":
                // 工作中心
                workstationIds = entryEntity.stream().map(e -> Long.parseLong(e.get("workstation".concat(".id")).toString())).collect(Collectors.toList());
                if (!CadEmptyUtils.isEmpty(workstationIds)) {
                    filter = new QFilter("entryentity.workstation", "in", workstationIds);
                }
                break;
            case "OPRDESCRIPTION":
                // 工序说明
                oprDescriptions = entryEntity.stream().map(e -> e.get("oprdescription").toString()).collect(Collectors.toList());
                if (!CadEmptyUtils.isEmpty(oprDescriptions)) {
                    filter = new QFilter("entryentity.oprdescription", "in", oprDescriptions);
                }
                break;
            case "OPRNO":
                // 作业号，各分录条件以 or 连接
                filter = new QFilter("1", "=", 2);
                for (DynamicObject dynamicObject : entryEntity) {
                    // Each row starts from the always-true 1 = 1, and only its non-empty fields
                    // are ANDed in. For example, rows (cost object 5, seq "10") and (oprno "20")
                    // give (costobject = 5 and processseq = "10") or (oprno = "20").
                    QFilter curFilter = new QFilter("1", "=", 1);
                    long costObjectId = dynamicObject.getLong("costobject".concat(".id"));
                    String processSeq = dynamicObject.getString("processseq");
                    String oprNo = dynamicObject.getString("oprno");
                    if (!CadEmptyUtils.isEmpty(costObjectId)) {
                        curFilter.and("entryentity.costobject", "=", costObjectId);
                    }
                    if (!CadEmptyUtils.isEmpty(processSeq)) {
                        curFilter.and("entryentity.processseq", "=", processSeq);
                    }
                    if (!CadEmptyUtils.isEmpty(oprNo)) {
                        curFilter.and("entryentity.oprno", "=", oprNo);
                    }
                    // Each row's conjunction is OR-ed onto the running filter, so a record
                    // qualifies if it matches any one row.
                    filter.or(curFilter);
                }
                break;
            default:
        }
        return filter;
    }

    /**
     * 获得当前组合对象最大的生效期间口径
     * @param sourceId
     * @return
     */
    private DynamicObject getMaxEffectBySourceId(long sourceId){
        // Loads the head record with this id plus every record that points at it through sourceid,
        // and keeps the one with the latest effect period according to
        // PeriodHelper.compare2period. Records without a period are ignored, and on a tie the
        // first one loaded is kept. It returns null if none has a period.
        QFilter qFilter = new QFilter("sourceid", "=", sourceId);
        qFilter.or("id", "=", sourceId);
        DynamicObject[] sourceDatas = BusinessDataServiceHelper.load("sca_diycostdriver", "id,effectdate,expdate,effectperiod,expperiod,effectstatus", qFilter.toArray());
        DynamicObject maxEffectData = null;
        for(DynamicObject source : sourceDatas){
            DynamicObject effectPeriod = source.getDynamicObject("effectperiod");
            if(effectPeriod == null){
                continue;
            }
            if(maxEffectData == null){
                maxEffectData = source;
            }else{
                DynamicObject maxEffectPeriod = maxEffectData.getDynamicObject("effectperiod");
                if((maxEffectPeriod != null) && (PeriodHelper.compare2period(effectPeriod, maxEffectPeriod) > 0)){
                    maxEffectData = source;
                }
            }
        }
        return maxEffectData;
    }

    /**
     * 获得当前组合对象最小的生效期间口径
     * @param sourceId
     * @return
     */
    private DynamicObject getMinEffectBySourceId(long sourceId){
        // Mirrors getMaxEffectBySourceId but keeps the earliest effect period. For example, group
        // records starting in periods P2, P5 and P3 give the P2 record. Records without a period
        // are skipped, and it returns null if none has one.
        QFilter qFilter = new QFilter("sourceid", "=", sourceId);
        qFilter.or("id", "=", sourceId);
        DynamicObject[] sourceDatas = BusinessDataServiceHelper.load("sca_diycostdriver", "id,effectdate,expdate,effectperiod,expperiod,effectstatus", qFilter.toArray());
        DynamicObject minEffectData = null;
        for(DynamicObject source : sourceDatas){
            DynamicObject effectPeriod = source.getDynamicObject("effectperiod");
            if(effectPeriod == null){
                continue;
            }
            if(minEffectData == null){
                minEffectData = source;
            }else{
                DynamicObject minEffectPeriod = minEffectData.getDynamicObject("effectperiod");
                if((minEffectPeriod != null) && (PeriodHelper.compare2period(effectPeriod, minEffectPeriod) < 0)){
                    minEffectData = source;
                }
            }
        }
        return minEffectData;
    }

    /**
     * 组织在当前应用下是否启用生效
     * @param orgId
     * @return
     */
    private boolean isEnableEffectByOrg(Long orgId, String appId) {
        // Returns the same org-and-app enable-effect flag that the transaction and validator fetch
        // inline, with the form key fixed to sca_diycostdriver.
        return SysParamHelper.getEnableEffectByOrg(orgId, appId, "sca_diycostdriver");
    }

}
