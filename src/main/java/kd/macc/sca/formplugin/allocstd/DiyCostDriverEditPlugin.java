/*
 * Drives the edit form of a custom cost driver value bill: it narrows every lookup list from the
 * header values, shows and locks entry columns by the cost driver's allocation class and the
 * bill's effect status, keeps entry rows consistent when header fields change, and blocks a second
 * effective bill for the same dimensions. registerListener routes the lookups into beforeF7Select,
 * while afterCreateNewData and afterBindData seed the header and set the UI state. propertyChanged
 * sends header changes to handlers that open confirms, and the answers return through
 * confirmCallBack to confirmOrNot. On effect, beforeItemClick either asks for confirmation or runs
 * existsDiyCostDriver, which calls getQFilter, then removeNotDuplicateDiyCostDriver, then
 * buildEntryEntityDuplicateErrors. The page cache carries sourceId from beforeItemClick to
 * itemClick, dataChanged from beforeDoOperation to afterDoOperation, and costaccount across rows
 * in queryImportBasedata.
 */
package kd.macc.sca.formplugin.allocstd;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;
import kd.macc.sca.opplugin.utils.CommonOp;

import org.apache.commons.lang3.StringUtils;

public class DiyCostDriverEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Entity name that getCostCenterByUser loads cost centers from.
     */
    private static final String BOS_COSTCENTER = "bos_costcenter";
    // 动因维度
    private static final String COSTCENTER = "COSTCENTER";
    private static final String COSTOBJECT = "COSTOBJECT";
    private static final String COSTOBJECTJOIN = "COSTOBJECTJOIN";
    private static final String PROCESS = "PROCESS";
    private static final String MATERIALGROUP = "MATERIALGROUP";
    private static final String MATERIAL = "MATERIAL";

    /**
     * Callback ids for the "clear the detail rows?" confirms; confirmCallBack uses them to find
     * which header field to restore when the user declines.
     */
    private static final String MANU_ORG_CONFIRM = "manuOrgConfirm";
    private static final String COST_CENTER_CONFIRM = "costcenterconfirm";
    private static final String COST_DRIVER_CONFIRM = "costdriverconfirm";
    private static final String MATERIAL_GROUP_STD_CONFIRM = "materialgroupstdconfirm";
    // 按钮 前缀： bar_
    private static final String KEY_BARITEM_NEW = "bar_new";
    private static final String KEY_BARITEM_SAVE = "bar_save";
    private static final String KEY_BARITEM_COPY = "bar_copy";
    private static final String KEY_BARITEM_EFFECT = "bar_effect";
    private static final String KEY_BARITEM_UNEFFECT = "bar_uneffect";
    private static final String KEY_BARITEM_DELETE = "bar_delete";

    @Override
    public void registerListener(EventObject e) {
        // Each basedata field listed here sends its lookup through beforeF7Select; a field left
        // out gets none of the filtering below.
        super.registerListener(e);
        BasedataEdit manuorg = this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(this);
        BasedataEdit centerGroupEdit = this.getControl("costcentergroup");
        centerGroupEdit.addBeforeF7SelectListener(this);
        BasedataEdit costcent= this.getControl("costcenter");
        costcent.addBeforeF7SelectListener(this);
        BasedataEdit costdriver = this.getControl("costdriver");
        costdriver.addBeforeF7SelectListener(this);
        BasedataEdit benefcostcenter = this.getControl("benefcostcenter");
        benefcostcenter.addBeforeF7SelectListener(this);
        BasedataEdit costobject = this.getControl("costobject");
        costobject.addBeforeF7SelectListener(this);
        BasedataEdit materialGrpStd = this.getControl("materialgroupstd");
        materialGrpStd.addBeforeF7SelectListener(this);
        BasedataEdit materialGroup = this.getControl("materialgroup");
        materialGroup.addBeforeF7SelectListener(this);
        BasedataEdit matVersion = this.getControl("matversion");
        matVersion.addBeforeF7SelectListener(this);
        BasedataEdit oproperation = this.getControl("oproperation");
        oproperation.addBeforeF7SelectListener(this);
        BasedataEdit workstation = this.getControl("workstation");
        workstation.addBeforeF7SelectListener(this);
    }

    /**
     * qList is the live filter list of the lookup about to open, so adding to it narrows the
     * choices; the costcentergroup case instead replaces the whole list. When a prerequisite
     * header value is missing, a branch shows a tip and cancels the event so the lookup does not
     * open.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        switch (name) {
            case "manuorg":
                DynamicObject accountOrg = (DynamicObject)this.getModel().getValue("org");
                if (accountOrg != null) {
                    // Only production orgs the user has permission on under the chosen accounting
                    // org, for this bill entity and app, can be picked.
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrg.getLong("id"),
                            this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                    QFilter orgfilter = new QFilter("id", "in", manuorgList);
                    qList.add(orgfilter);
                    return;
                } else {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "DiyCostDriverEditPlugin_4", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
            case "costcentergroup":
                // This branch builds a new list and installs it with setQFilters, so filters the
                // lookup already carried are dropped, unlike the other cases, which append.
                List<QFilter> filters = new ArrayList<>();
                DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("org");
                DynamicObject manuOrg = this.getModel().getDataEntity().getDynamicObject("manuorg");
                if (acctOrg != null) {
                    boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrg.getLong("id"));
                    QFilter qFilter = new QFilter("org", "=", acctOrg.getPkValue());
                    if (isEnableMultiFactory) {
                        // With multiple factories enabled, the group must belong to the chosen
                        // production org; with none chosen the value 0 matches only groups stored
                        // without one.
                        qFilter.and(new QFilter("manuorg", "=", manuOrg == null ? 0L : manuOrg.getPkValue()));
                    }
                    filters.add(qFilter);
                }
                // 成本中心组有效期
                Date date = new Date();

                DynamicObject groupCostAccount = (DynamicObject)this.getModel().getValue("costaccount");
                if (groupCostAccount != null) {
                    DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(groupCostAccount.getLong("id"));
                    if (currentPeriod != null) {
                        date = DateUtils.getDayEndTime(currentPeriod.getDate("enddate"));
                    }
                }
                QFilter dateFilter = new QFilter("effectdate", "<=", date);
                dateFilter.and("expdate", ">", date);
                filters.add(dateFilter);

                // 启用且状态为已审核
                QFilter statusFilter = new QFilter("status", "=", "C");
                statusFilter.and("enable", "=", Boolean.TRUE);
                filters.add(statusFilter);
                filterParameter.setQFilters(filters);
                break;
            case "costcenter":
                DynamicObject org1 = (DynamicObject)this.getModel().getValue("org");
                List<Long> ids = new ArrayList();
                // With no accounting org, candidates are the cost centers under any accounting org
                // the user can access; otherwise CostCenterHelper builds the filter from the org
                // and the single production org in the header.
                if (CadEmptyUtils.isEmpty(org1)) {
                    ids = this.getCostCenterByUser();
                    QFilter costcenterFilter = new QFilter("id", "in", ids);
                    qList.add(costcenterFilter);
                } else{
                    Long  manuorgId = (Long)this.getModel().getDataEntity().getLong("manuorg.id");
                    List<Long> manuOrgList = new ArrayList<>();
                    manuOrgList.add(manuorgId);
                    String entityId = this.getView().getEntityId();
                    QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(org1.getLong("id"), manuOrgList,this.getView().getFormShowParameter().getAppId(),entityId) ;
                    qList.add(costCenterIdFilter);
                }
                DynamicObject costdriverObject1 = (DynamicObject)this.getModel().getValue("costdriver");
                // Outside the "pct" app, cost-object drivers also require orgduty 4 on the cost
                // center.
                if (!"pct".equals(this.getView().getFormShowParameter().getAppId())) {
                    if(costdriverObject1 != null){
                        String allocClass = costdriverObject1.getString("allocclass");
                        // 增加【责任组织】的条件为【成本中心】
                        if (COSTOBJECT.equals(allocClass) || COSTOBJECTJOIN.equals(allocClass)) {
                            QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
                            qList.add(showOrgDutyFilter);
                        }
                    }
                }
                return;
            case "costdriver":
                // Only enabled, user-defined cost drivers that are not work-related, not
                // resource-linked and not complex, registered for the current app, can be chosen.
                qList.add(new QFilter("enable", "=", '1'));
                qList.add(new QFilter("issys", "=", false));
                qList.add(new QFilter("isrelatedwork", "=", false));
                qList.add(new QFilter("islinkresource", "=", false));
                qList.add(new QFilter("iscomplexcd", "=", false));
                // 应用标识，应用范围可使用
                String appnum = this.getView().getFormShowParameter().getAppId();
                qList.add(new QFilter("appnum", "=", appnum));
                break;
            case "benefcostcenter":
                DynamicObject org11 = (DynamicObject)this.getModel().getValue("org");
                DynamicObject costdriverObject = (DynamicObject)this.getModel().getValue("costdriver");
                // 动因基本信息成本动因维度
                if(!CadEmptyUtils.isEmpty(costdriverObject)){
                    String allocClass = costdriverObject.getString("allocclass");
                    // 成本中心
                    if (COSTCENTER.equals(allocClass)){
                        // 获取到分录数据
                        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                        // 要排除的成本中心id
                        Set<Object> costcenterId = new HashSet<>();

                        if(!CadEmptyUtils.isEmpty(entryEntity)){
                            for(DynamicObject dynamicObject:entryEntity){
                                // 如果有这行分录，获取选定的受益成本中心
                                DynamicObject benefCostcenter = dynamicObject.getDynamicObject("benefcostcenter");
                                if(!CadEmptyUtils.isEmpty(benefCostcenter)){
                                    costcenterId.add(benefCostcenter.getLong("id"));
                                }
                            }
                        }
                        // The exclusion set includes the current row's own value too, so
                        // re-opening the lookup on a filled row hides the center already there.
                        qList.add(new QFilter("id", "not in", costcenterId));
                    }
                    // 成本核算对象，需要先选择成本中心或成本中心组
                    else if(COSTOBJECT.equals(allocClass)|| COSTOBJECTJOIN.equals(allocClass)){
                        // 选择责任组织
                        if(this.getModel().getValue("costcenter") == null
                                && this.getModel().getValue("costcentergroup")==null){
                            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6210\u672c\u4e2d\u5fc3\u3002", "DiyCostDriverEditPlugin_1", "macc-sca-form", new Object[0]));
                            beforeF7SelectEvent.setCancel(true);
                        }else{
                            DynamicObject costCenter = (DynamicObject)this.getModel().getValue("costcenter");
                            if(costCenter==null){
                                DynamicObject costCenterGroup = (DynamicObject)this.getModel().getValue("costcentergroup");
                                // This reads the cost center group record's own entry list, not
                                // this bill's rows; a group with no members adds no id filter.
                                DynamicObjectCollection entryEntity = costCenterGroup.getDynamicObjectCollection("entryentity");
                                if(!CadEmptyUtils.isEmpty(entryEntity)){
                                    Set<Long> costCenterIds = new HashSet<>(8);
                                    entryEntity.forEach(s -> costCenterIds.add(s.getLong("costcenter.id")));
                                    qList.add(new QFilter("id", "in", costCenterIds));
                                }
                            }else{
                                qList.add(new QFilter("id", "=", costCenter.getLong("id")));
                            }
                        }
                    }
                }else{
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6210\u672c\u52a8\u56e0\u3002", "DiyCostDriverEditPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;

                }
                DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");
                // For a cost account on which GroupCostHelper.isEliminPrice holds, GroupCostHelper
                // supplies the filter and the method returns without the production-org permission
                // filter that follows.
                if (org11 != null && costaccount != null && GroupCostHelper.isEliminPrice(costaccount.getLong("id"))){
                    QFilter grpFilter = GroupCostHelper.getCostCenterFilter(org11.getLong("id"),
                            costaccount.getLong("id"),
                            this.getView().getFormShowParameter().getAppId(),
                            this.getView().getEntityId());
                    qList.add(grpFilter);
                    return;
                }
                if(org11!=null){
                    // Production orgs are taken from the user's permissions, with the app number
                    // defaulting to SCA when the view has none.
                    List<Long> manuOrgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org11.getLong("id"), this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                    String entityId = this.getView().getEntityId();
                    QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(org11.getLong("id"), manuOrgList,this.getView().getFormShowParameter().getAppId(),entityId) ;
                    qList.add(costCenterIdFilter);
                }else{
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "DiyCostDriverEditPlugin_4", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                break;
            case "costobject":
                // The benefit cost center is read from the row being edited, so the rules below
                // apply per row.
                int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                // isMultiFactory becomes true only outside "pct", when the accounting org enables
                // multiple factories and a driver of a class other than COSTCENTER is chosen; then
                // a production org must be picked first and also filters the cost objects.
                boolean isMultiFactory = false;
                if (!"pct".equals(this.getView().getFormShowParameter().getAppId())) {
                    if (this.getModel().getValue("org") != null) {
                        DynamicObject org3 = (DynamicObject) this.getModel().getValue("org");
                        if (OrgHelper.isOrgEnableMultiFactory(org3.getLong("id"))) {
                            DynamicObject costdriverDy = (DynamicObject) this.getModel().getValue("costdriver");
                            if (!CadEmptyUtils.isEmpty(costdriverDy)) {
                                isMultiFactory = Boolean.TRUE;
                                if (COSTCENTER.equals(costdriverDy.getString("allocclass"))) {
                                    isMultiFactory = Boolean.FALSE;
                                }
                            }
                        }
                    }
                }
                if (isMultiFactory) {
                    if (this.getModel().getValue("manuorg") == null) {
                        getView().showTipNotification(ResManager.loadKDString("\u5148\u786e\u8ba4\u751f\u4ea7\u7ec4\u7ec7\u540e\u518d\u9009\u62e9\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u3002", "DiyCostDriverEditPlugin_2", "macc-sca-form", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                }
                DynamicObject costcenter=(DynamicObject)this.getModel().getValue("benefcostcenter",index);
                DynamicObject costCenterGroup = (DynamicObject)this.getModel().getValue("costcentergroup");
                DynamicObject costDriver = (DynamicObject)this.getModel().getValue("costdriver");
                DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
                String allocClass=CadEmptyUtils.isEmpty(costDriver) ? null : costDriver.getString("allocclass");
                //请先确认受益成本中心后再选择成本核算对象
                if(CadEmptyUtils.isEmpty(costcenter) && CadEmptyUtils.isEmpty(costCenterGroup)
                        && !PROCESS.equals(allocClass)){
                    getView().showTipNotification(ResManager.loadKDString("\u5148\u786e\u8ba4\u53d7\u76ca\u6210\u672c\u4e2d\u5fc3\u540e\u518d\u9009\u62e9\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u3002", "DiyCostDriverEditPlugin_3", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 选择成本核算对象时，排除已选择的成本核算对象
                DynamicObjectCollection entryEntity=this.getModel().getEntryEntity("entryentity");
                // Cost objects already on other rows are excluded, except for PROCESS drivers,
                // whose rows may repeat a cost object with a different process sequence or
                // operation number.
                if (!PROCESS.equals(allocClass)) {
                    Set<Object> costObjectId= new HashSet<>();
                    if (!CadEmptyUtils.isEmpty(entryEntity)) {
                        for(DynamicObject dynamicObject:entryEntity){
                            // 如果有这行分录，获取选定的成本核算对象
                            DynamicObject costObject = dynamicObject.getDynamicObject("costobject");
                            if(!CadEmptyUtils.isEmpty(costObject)){
                                costObjectId.add(costObject.getLong("id"));
                            }
                        }
                    }
                    qList.add(new QFilter("id", "not in", costObjectId));
                }
                // 核算组织，核算账簿
                DynamicObject org=(DynamicObject)this.getModel().getValue("org");
                // This branch shows a tip but does not cancel the event, so the lookup still opens
                // with the filters added above.
                if(org==null){
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "DiyCostDriverEditPlugin_4", "macc-sca-form", new Object[0]));
                    return;
                }
                qList.add(new QFilter("org", "=",org.getLong("id")));
                qList.add(new QFilter("billstatus", "=","C"));
                // COSTOBJECTJOIN accepts product types "C" and "A"; every other class accepts only
                // "C".
                if (COSTOBJECTJOIN.equals(allocClass)) {
                    //“成本核算对象联合”只能选择成品或联产品
                    qList.add(new QFilter("producttype", "in",new String[] {"C","A"}));
                } else {
                    qList.add(new QFilter("producttype", "=","C"));
                }
                //生产组织层面的物料，要根据生产组织筛选成本核算对象
                if (isMultiFactory && this.getModel().getValue("manuorg") != null) {
                    qList.add(new QFilter("manuorg", "=",((DynamicObject)this.getModel().getValue("manuorg")).getLong("id")));
                }
                // 打开状态，或本期关闭的
                QFilter closeFilter = new QFilter("bizstatus", "=",Character.valueOf('A'));
                if (!CadEmptyUtils.isEmpty(costAccount)) {
                    // Cost objects of this cost account, or ones stored with cost account 0,
                    // qualify.
                    qList.add(new QFilter("costaccount", "in",new long[] { costAccount.getLong("id"), 0 }));
                    // 获取当前核算期间
                    DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
                    // 未启用核算期间，直接返回可选择的成本核算对象信息
                    if (CadEmptyUtils.isEmpty(currentPeriod)) {
                        qList.add(closeFilter);
                        return;
                    }
                    // 获取期间的起始时间
                    Date[] dates = PeriodHelper.getPeriodStartAndEndTime(currentPeriod.getLong("id"));
                    if (dates == null) {
                        qList.add(closeFilter);
                        return;
                    }
                    Date beginDate = dates[0];
                    // 计划产出单
                    DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_plannedoutputbill",
                            "costobject.id",new QFilter("closedatetime", ">=", beginDate).toArray());
                    if (CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
                        qList.add(closeFilter);
                        return;
                    }
                    Set<Long> costObjects = dynamicObjectCollection.stream()
                            .map(row -> row.getLong("costobject.id")).collect(Collectors.toSet());
                    // 当前期间内关闭的计划产出单对应的成本核算对象，加到过滤条件中
                    closeFilter = closeFilter.or(new QFilter("bizstatus", "=", Character.valueOf('B'))
                            .and(new QFilter("id", "in", costObjects)));

                }
                // With no cost account the cost-account and period conditions are skipped and only
                // bizstatus 'A' objects pass.
                qList.add(closeFilter);
                break;
            case "materialgroupstd":
                // 选择核算组织
                DynamicObject org3 = (DynamicObject) this.getModel().getValue("org");
                if (org3 != null) {
                    // Only material group standards usable by the accounting org for "bd_material"
                    // are offered.
                    List<Long> groupStandardSet = MaterialGroupHelper.getGroupStandard("bd_material",org3.getLong("id"), true);
                    QFilter serviceResponse = new QFilter("id", "in", groupStandardSet);
                    qList.add(serviceResponse);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "DiyCostDriverEditPlugin_4", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                break;
            case "materialgroup":
                // 选择核算组织
                DynamicObject org2 = (DynamicObject) this.getModel().getValue("org");
                if (org2 != null) {
                    List<Long> orgIds = new ArrayList<>();
                    orgIds.add(org2.getLong("id"));
                    DynamicObject materialGroupStd = (DynamicObject) this.getModel().getValue("materialgroupstd");
                    if (materialGroupStd != null) {
                        // The group filter comes from the base data standard service for the org
                        // and chosen standard; the org list and the standard are also passed to
                        // the list form as custom parameters.
                        QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgIds, materialGroupStd.getPkValue(), true});

                        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                        qFilters.add(serviceResponse);
                        Map<String, Object> params = new HashMap(2);
                        params.put("useOrgs", orgIds);
                        listShowParameter.setCustomParams(params);
                        listShowParameter.setCustomParam("groupStandard", materialGroupStd.getPkValue());
                        listShowParameter.setF7ClickByFilter(false);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7269\u6599\u5206\u7c7b\u6807\u51c6\u3002", "DiyCostDriverEditPlugin_5", "macc-sca-form", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "DiyCostDriverEditPlugin_4", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                break;
            case "matversion":
                // Versions are limited to the chosen material; with no material the lookup opens
                // unfiltered.
                DynamicObject mat = (DynamicObject)this.getModel().getValue("matnum");
                if (mat != null) {
                    qList.add(new QFilter("material", "=", mat.getPkValue()));
                }
                return;
            case "oproperation":
                // 选择核算组织
                DynamicObject org4 = (DynamicObject) this.getModel().getValue("org");
                if (org4 != null) {
                    DynamicObject manuOrgDyo = (DynamicObject) this.getModel().getValue("manuorg");
                    // The result is the accounting org's base-data filter AND either the chosen
                    // production org's filter or an OR across every permitted production org.
                    // Example: permitted orgs 11 and 12 give orgFilter AND (filter11 OR filter12).
                    QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", org4.getLong("id"));
                    if (CadEmptyUtils.isEmpty(manuOrgDyo)) {
                        List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org4.getLong("id"), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                        QFilter manuOrgFilter = null;
                        for (int i = 0; i < manuorgList.size(); i++) {
                            Long manuOrgId = manuorgList.get(i);
                            if (i == 0) {
                                manuOrgFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", manuOrgId);
                            } else {
                                manuOrgFilter.or(BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", manuOrgId));
                            }
                        }
                        filter.and(manuOrgFilter);
                    } else {
                        filter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", manuOrgDyo.getLong("id")));
                    }
                    qList.add(filter);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "DiyCostDriverEditPlugin_4", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                break;
            case "workstation":
                // 选择核算组织
                DynamicObject org5 = (DynamicObject) this.getModel().getValue("org");
                if (org5 != null) {
                    DynamicObject manuOrgDyo = (DynamicObject) this.getModel().getValue("manuorg");
                    // Same construction as the operation lookup, applied to work stations.
                    QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workstation", org5.getLong("id"));
                    if (CadEmptyUtils.isEmpty(manuOrgDyo)) {
                        List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org5.getLong("id"), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                        QFilter manuOrgFilter = null;
                        for (int i = 0; i < manuorgList.size(); i++) {
                            Long manuOrgId = manuorgList.get(i);
                            if (i == 0) {
                                manuOrgFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workstation", manuOrgId);
                            } else {
                                manuOrgFilter.or(BaseDataServiceHelper.getBaseDataFilter("mpdm_workstation", manuOrgId));
                            }
                        }
                        filter.and(manuOrgFilter);
                    } else {
                        filter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_workstation", manuOrgDyo.getLong("id")));
                    }
                    qList.add(filter);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "DiyCostDriverEditPlugin_4", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The order matters: the effect-status state is applied first, then class-driven
        // visibility, fixed columns, production org rules and the app id default.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        // 设置字段、按钮的可见性及可编辑状态
        this.initOrgAndCostcenter(os);
        this.setVisibleByAllocClass();
        this.setColumn();
        this.setManuorgMustInput();
        this.changManuorgStatus();
        // 新增时设置应用标识
        AppIdHelper.setAppIdWhenAddNew(getView(), this.getModel());
        // The changed flag is cleared after binding so values written while loading, such as the
        // app id, do not count as edits; beforeDoOperation caches this flag, and a true value
        // makes afterDoOperation reset the effect status on save.
        this.getModel().setDataChanged(false);
        // 控制核算账簿权限
        PermissionHelper.setBillPermission(this.getView(), "costaccount",
                this.getModel().getDataEntity().getString("costaccount.id"));
    }

    /**
     * On a new bill, header fields are preset from custom parameters of the caller; orgId,
     * costaccount and manuorg arrive as numeric strings parsed with Long.parseLong, so a
     * non-numeric value throws NumberFormatException, while costcenter is passed through as given.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(os)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            String orgId = (String)fsp.getCustomParam("orgId");
            if (!kd.macc.sca.algox.utils.CadEmptyUtils.isEmpty(orgId)) {
                this.getModel().setValue("org", Long.parseLong(orgId));
            }
            String costAccountId = (String)fsp.getCustomParam("costaccount");
            if (StringUtils.isNotBlank(costAccountId)) {
                this.getModel().setValue("costaccount", Long.parseLong(costAccountId));
            }
            Object costcenter = fsp.getCustomParam("costcenter");
            String manuorg = (String)fsp.getCustomParam("manuorg");
            if (StringUtils.isNotBlank(manuorg)) {
                this.getModel().setValue("manuorg", Long.parseLong(manuorg));
            }

            if (costcenter != null && !"".equals(costcenter.toString())) {
                this.getModel().setValue("costcenter", costcenter);
                this.updateAccountorg();
            }
        }

    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 点击复制按钮，记录源单ID
        if ("bar_copy".equals(evt.getItemKey())) {
            // The root of a copy chain is recorded: a bill that already has a sourceid passes that
            // on, otherwise its own id is used. Example: copying bill 100 stores 100, and copying
            // that copy stores 100 again; itemClick writes the value into the new bill.
            long sourceId = (Long)this.getModel().getValue("sourceid");
            long recordSourceId;
            if (CadEmptyUtils.isEmpty(sourceId)) {
                recordSourceId = (Long)this.getModel().getValue("id");
            } else {
                recordSourceId = sourceId;
            }

            this.getView().getPageCache().put("sourceId", String.valueOf(recordSourceId));
            this.getView().getPageCache().put("copyFlag", "Y");
            // 点击生效时，弹出提示框显示当前生效期间，生效后将覆盖原单，请确认是否生效
        } else if ("bar_effect".equals(evt.getItemKey())) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
            DynamicObject currentPeriod = costAccount == null ? null
                    : PeriodHelper.getCurrentPeriodByApp(costAccount.getLong("id"), AppIdHelper.getCurAppNum(this.getView()));
            // Without an org, cost account or current period for the app, the click is not
            // cancelled and no prompt is shown.
            if (org == null || costAccount == null || currentPeriod == null) {
                return;
            }
            // With effect control on for the org, the click is cancelled and the user gets an
            // OK/Cancel prompt naming the current period; the "effect" operation is invoked from
            // confirmCallBack. The _6 message variant is used when another effective bill with the
            // same dimensions took effect in this period.
            if (SysParamHelper.getEnableEffectByOrg(org.getLong("id"), AppIdHelper.getCurAppNum(this.getView()),
                    "sca_diycostdriver")) {
                boolean isInCurrentPeriod = this.isInCurrentPeriod(org.getLong("id"), costAccount.getLong("id"),
                        currentPeriod.getLong("id"), true);
                String tipMsg;
                if (isInCurrentPeriod) {
                    tipMsg = ResManager.loadKDString("\u5f53\u524d\u751f\u6548\u671f\u95f4\u4e3a\u201c%s\u201d\uff0c\u751f\u6548\u540e\u5c06\u8986\u76d6\u539f\u5355\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u751f\u6548\u3002",
                            "DiyCostDriverEditPlugin_6", "macc-sca-form", new Object[0]);
                } else {
                    tipMsg = ResManager.loadKDString("\u5f53\u524d\u751f\u6548\u671f\u95f4\u4e3a\u201c%s\u201d\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u751f\u6548\u3002",
                            "DiyCostDriverEditPlugin_7", "macc-sca-form", new Object[0]);
                }
                this.getView()
                        .showConfirm(ResManager.loadKDString(String.format(tipMsg, currentPeriod.getString("name")),
                                        "DiyCostDriverEditPlugin_8", "macc-sca-form", new Object[0]), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(KEY_BARITEM_EFFECT, this));
                evt.setCancel(true);
            } else {
                // Without effect control, a second effective bill for the same dimensions is
                // blocked here. The check gets a copy of the model's entity, as the duplicate check
                // removes non-clashing rows from its entry collection.
                DynamicObject dataEntity = (DynamicObject) new CloneUtils(false, false).clone(this.getModel().getDataEntity(true));
                DynamicObject existDynamicObject = this.existsDiyCostDriver(dataEntity);
                if (existDynamicObject != null) {
                    String billNo = (String)existDynamicObject.get("billno");
                    DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
                    DynamicObject manuOrg = dataEntity.getDynamicObject("manuorg");
                    StringBuilder sbTip = new StringBuilder();
                    // The tip prefix names the org and cost account, then the production org and
                    // cost center when set, each joined with the same format key.
                    String tip = String.format(
                            ResManager.loadKDString("\u5f53\u524d\u7ec4\u5408\u201c%1$s\u201d\u3001\u201c%2$s\u201d", "DiyCostDriverEditPlugin_18", "macc-sca-form", new Object[0]),org.getString("name"),costAccount.getString("name"));
                    if (manuOrg != null) {
                        tip = String.format(ResManager.loadKDString("%1$s\u3001\u201c%2$s\u201d",
                                "DiyCostDriverEditPlugin_19", "macc-sca-form", new Object[0]),tip,manuOrg.getString("name"));
                    }
                    if (costCenter != null) {
                        tip = String.format(ResManager.loadKDString("%1$s\u3001\u201c%2$s\u201d",
                                "DiyCostDriverEditPlugin_19", "macc-sca-form", new Object[0]),tip,costCenter.getString("name"));
                    }
                    sbTip.append(tip);
                    // Errors are built from the clone's rows left after the duplicate check, so
                    // only clashing rows are reported; an empty list lets the effect go ahead.
                    List<String[]> errorList = buildEntryEntityDuplicateErrors(dataEntity, sbTip, billNo);
                    if(!CadEmptyUtils.isEmpty(errorList)){
                        // 生效
                        String operatorName = ResManager.loadKDString("\u751f\u6548", "DiyCostDriverEditPlugin_20", "macc-sca-form", new Object[0]);
                        String title = ResManager.loadKDString("\u81ea\u5b9a\u4e49\u6210\u672c\u52a8\u56e0\u6570\u503c", "DiyCostDriverEditPlugin_21", "macc-sca-form", new Object[0]);
                        MessgeBoxUtils.showDetailsMessageBox(this.getView(), operatorName, title, errorList);
                        evt.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * 构建重复信息数据集合
     * @param dataEntity
     * @param prefixTip
     * @param data
     * @return
     */
    private List<String[]> buildEntryEntityDuplicateErrors(DynamicObject dataEntity, StringBuilder prefixTip, String data) {
        List<String[]> errorList = Lists.newArrayList();
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject materialGroupStd = dataEntity.getDynamicObject("materialgroupstd");
        DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
        String allocClass = costDriver.getString("allocclass");
        switch (allocClass) {
            case COSTCENTER:
                Iterator<DynamicObject> iterator = entryEntity.iterator();
                while (iterator.hasNext()) {
                    StringBuilder errorTip = new StringBuilder();
                    DynamicObject next = iterator.next();
                    errorTip.append(String.format(
                            ResManager.loadKDString("%1$s\u3001\u201c%2$s\u201d\u3001\u201c%3$s\u201d\u4e0b\uff0c\u5b58\u5728\u5df2\u751f\u6548\u7684\u5355\u636e\u201c%4$s\u201d\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d\u751f\u6548\u3002",
                                    "DiyCostDriverEditPlugin_22", "macc-sca-form", new Object[0]), prefixTip,costDriver.getString("name"),next.getString("benefcostcenter.name"),data));

                    String[] errorArr = new String[]{
                            ResManager.loadKDString("\u81ea\u5b9a\u4e49\u6210\u672c\u52a8\u56e0\u6570\u503c\u751f\u6548",
                                    "DiyCostDriverEditPlugin_23", "macc-sca-form", new Object[0]), "Error", errorTip.toString()
                    };
                    errorList.add(errorArr);
                }
                break;
            case MATERIAL:
                Iterator<DynamicObject> iterator1 = entryEntity.iterator();
                while (iterator1.hasNext()) {
                    StringBuilder errorTip = new StringBuilder();
                    DynamicObject next = iterator1.next();
                    // The aux property text is added only when the row has a matauxpty and its
                    // material uses aux properties with at least one aux entry; otherwise the
                    // shorter message is used.
                    Boolean isUseAuxpty = next.getBoolean("matnum.isuseauxpty");
                    Set<Long> allAuxptyId = new HashSet<>(10);
                    if(isUseAuxpty){
                        DynamicObjectCollection auxptyEntries = next.getDynamicObjectCollection("matnum.auxptyentry");
                        for (DynamicObject auxptyRow : auxptyEntries) {
                            allAuxptyId.add(auxptyRow.getLong("auxpty.id"));
                        }
                    }
                    DynamicObject auxPty =next.getDynamicObject("matauxpty");
                    if(auxPty != null && !CadEmptyUtils.isEmpty(allAuxptyId)){
                        // CommonOp turns the material's aux property ids and the value at property
                        // index 1 of the row's aux object into display text.
                        String auxPtyInfo = CommonOp.getAuptyInfo(allAuxptyId, (String) auxPty.get(1));
                        errorTip.append(String.format(
                                ResManager.loadKDString("%1$s\u3001\u201c%2$s\u201d\u3001\u201c%3$s\u201d\u3001\u201c%4$s\u201d\u4e0b\uff0c\u5b58\u5728\u5df2\u751f\u6548\u7684\u5355\u636e\u201c%5$s\u201d\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d\u751f\u6548\u3002",
                                        "DiyCostDriverEditPlugin_24", "macc-sca-form", new Object[0]), prefixTip,costDriver.getString("name"),next.getString("matnum.name"),auxPtyInfo,data));
                    }else{
                        errorTip.append(String.format(
                                ResManager.loadKDString("%1$s\u3001\u201c%2$s\u201d\u3001\u201c%3$s\u201d\u4e0b\uff0c\u5b58\u5728\u5df2\u751f\u6548\u7684\u5355\u636e\u201c%4$s\u201d\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d\u751f\u6548\u3002",
                                        "DiyCostDriverEditPlugin_22", "macc-sca-form", new Object[0]), prefixTip,costDriver.getString("name"),next.getString("matnum.name"),data));
                    }

                    String[] errorArr = new String[]{
                            ResManager.loadKDString("\u81ea\u5b9a\u4e49\u6210\u672c\u52a8\u56e0\u6570\u503c\u751f\u6548",
                                    "DiyCostDriverEditPlugin_23", "macc-sca-form", new Object[0]), "Error", errorTip.toString()
                    };
                    errorList.add(errorArr);
                }
                break;
            case COSTOBJECT:
            case COSTOBJECTJOIN:
                Iterator<DynamicObject> iterator2 = entryEntity.iterator();
                while (iterator2.hasNext()) {
                    StringBuilder errorTip = new StringBuilder();
                    DynamicObject next = iterator2.next();
                    errorTip.append(String.format(
                            ResManager.loadKDString("%1$s\u3001\u201c%2$s\u201d\u3001\u201c%3$s\u201d\u4e0b\uff0c\u5b58\u5728\u5df2\u751f\u6548\u7684\u5355\u636e\u201c%4$s\u201d\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d\u751f\u6548\u3002",
                                    "DiyCostDriverEditPlugin_22", "macc-sca-form", new Object[0]), prefixTip,costDriver.getString("name"),next.getString("costobject.name"),data));

                    String[] errorArr = new String[]{
                            ResManager.loadKDString("\u81ea\u5b9a\u4e49\u6210\u672c\u52a8\u56e0\u6570\u503c\u751f\u6548",
                                    "DiyCostDriverEditPlugin_23", "macc-sca-form", new Object[0]), "Error", errorTip.toString()
                    };
                    errorList.add(errorArr);
                }
                break;
            case MATERIALGROUP:
                Iterator<DynamicObject> iterator3 = entryEntity.iterator();
                while (iterator3.hasNext()) {
                    StringBuilder errorTip = new StringBuilder();
                    DynamicObject next = iterator3.next();
                    errorTip.append(String.format(
                            ResManager.loadKDString("%1$s\u3001\u201c%2$s\u201d\u3001\u201c%3$s\u201d\u3001\u201c%4$s\u201d\u4e0b\uff0c\u5b58\u5728\u5df2\u751f\u6548\u7684\u5355\u636e\u201c%5$s\u201d\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d\u751f\u6548\u3002",
                                    "DiyCostDriverEditPlugin_24", "macc-sca-form", new Object[0]), prefixTip,costDriver.getString("name"),materialGroupStd.getString("name"),next.getString("materialgroup.name"),data));

                    String[] errorArr = new String[]{
                            ResManager.loadKDString("\u81ea\u5b9a\u4e49\u6210\u672c\u52a8\u56e0\u6570\u503c\u751f\u6548",
                                    "DiyCostDriverEditPlugin_23", "macc-sca-form", new Object[0]), "Error", errorTip.toString()
                    };
                    errorList.add(errorArr);
                }
                break;
            default:
                return errorList;
        }
        return errorList;
    }

    /**
     * 判断当前单据是否重复
     * @param dataEntity
     * @return
     */
    private DynamicObject existsDiyCostDriver(DynamicObject dataEntity) {
        QFilter[] filters = this.getQFilter(dataEntity, true);
        if (filters == null) {
            return null;
        }
        return removeNotDuplicateDiyCostDriver(dataEntity, filters);
    }

    /**
     * 移除不重复的分录行，返回已存在的重复单据
     * @param dataEntity
     * @param filters
     */
    private DynamicObject removeNotDuplicateDiyCostDriver(DynamicObject dataEntity, QFilter[] filters){
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        DynamicObjectCollection existsDiyCostDrivers = QueryServiceHelper.query("sca_diycostdriver", "billno,entryentity.id,entryentity.benefcostcenter,entryentity.costobject," +
                "entryentity.matnum,entryentity.matauxpty,entryentity.materialgroup,entryentity.oproperation," +
                "entryentity.workstation,entryentity.oprdescription,entryentity.processseq,entryentity.oprno", filters);
        if(!CadEmptyUtils.isEmpty(existsDiyCostDrivers)){
            DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
            String allocClass = costDriver.getString("allocclass");
            switch (allocClass) {
                case COSTCENTER:
                    List<Long> benefitCostCenterIds = existsDiyCostDrivers.stream()
                            .map(e -> Long.parseLong(e.get("entryentity.benefcostcenter").toString())).collect(Collectors.toList());
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        if(!benefitCostCenterIds.contains(next.getLong("benefcostcenter.id"))){
                            iterator.remove();
                        }
                    }
                    break;
                case MATERIAL:
                    List<Long> materialIds = existsDiyCostDrivers.stream().map(e -> Long.parseLong(e.get("entryentity.matnum").toString())).collect(Collectors.toList());
                    List<Long> matAuxPtyIds = existsDiyCostDrivers.stream().map(e -> Long.parseLong(e.get("entryentity.matauxpty").toString())).collect(Collectors.toList());
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        // A row is kept when its material id is among the found materials and its
                        // aux property id is among the found aux property ids; the two lists are
                        // checked on their own, not paired per row.
                        if(!materialIds.contains(next.get("matnum.id")) || !matAuxPtyIds.contains(next.getLong("matauxpty.id"))){
                            iterator.remove();
                        }
                    }
                    break;
                case COSTOBJECT:
                case COSTOBJECTJOIN:
                    List<Long> costObjectIds = existsDiyCostDrivers.stream()
                            .map(e -> Long.parseLong(e.get("entryentity.costobject").toString())).collect(Collectors.toList());
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        if(!(costObjectIds.contains(next.get("costobject.id")))){
                            iterator.remove();
                        }
                    }
                    break;
                case MATERIALGROUP:
                    List<Long> materialGroupIds = existsDiyCostDrivers.stream()
                            .map(e -> Long.parseLong(e.get("entryentity.materialgroup").toString())).collect(Collectors.toList());
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        if(!(materialGroupIds.contains(next.get("materialgroup.id")))){
                            iterator.remove();
                        }
                    }
                    break;
                case PROCESS:
                    // The process setting is read from the model's driver rather than from
                    // dataEntity; for the clone made in beforeItemClick both hold the same driver.
                    DynamicObject costdriver = (DynamicObject)this.getModel().getValue("costdriver");
                    if(CadEmptyUtils.isEmpty(costdriver)){
                        break;
                    }
                    String processSetting = costdriver.getString("processsettings");
                    switch (processSetting) {
                        case "OPROPERATION":
                            Set<Long> processIds = existsDiyCostDrivers.stream().map(e -> e.getLong("entryentity.oproperation")).collect(Collectors.toSet());
                            while (iterator.hasNext()) {
                                DynamicObject next = iterator.next();
                                if(!(processIds.contains(next.getLong("oproperation.id")))){
                                    iterator.remove();
                                }
                            }
                            break;
                        case "WORKSTATION":
                            Set<Long> workStationIds = existsDiyCostDrivers.stream().map(e -> e.getLong("entryentity.workstation")).collect(Collectors.toSet());
                            while (iterator.hasNext()) {
                                DynamicObject next = iterator.next();
                                if(!(workStationIds.contains(next.getLong("workstation.id")))){
                                    iterator.remove();
                                }
                            }
                            break;
                        case "OPRDESCRIPTION":
                            Set<String> oprDescriptions = existsDiyCostDrivers.stream()
                                    .map(e -> e.getString("entryentity.oprdescription"))
                                    .collect(Collectors.toSet());
                            while (iterator.hasNext()) {
                                DynamicObject next = iterator.next();
                                if(!(oprDescriptions.contains(next.getString("oprdescription")))){
                                    iterator.remove();
                                }
                            }
                            break;
                        case "OPRNO":
                            // OPRNO rows are compared on the composite key
                            // costobject|processseq|oprno. Example: cost object 101, sequence
                            // "10", operation "0020" gives "101|10|0020", and all three parts must
                            // match.
                            Set<String> oprNoSet = existsDiyCostDrivers.stream()
                                    .map(e -> e.getLong("entryentity.costobject") + "|" + e.getString("entryentity.processseq")
                                            + "|" + e.getString("entryentity.oprno"))
                                    .collect(Collectors.toSet());
                            while (iterator.hasNext()) {
                                DynamicObject next = iterator.next();
                                if(!oprNoSet.contains(next.getLong("costobject.id") + "|" + next.getString("processseq")
                                        + "|" + next.getString("oprno"))){
                                    iterator.remove();
                                }
                            }
                            break;
                    }
                    break;
            }
            return existsDiyCostDrivers.get(0);
        }
        return null;
    }

    /**
     * 构建保存校验使用的过滤条件
     * @param dataEntity
     * @param includeEntryEntity
     * @return 必填信息未填写时返回空，否则返回过滤条件
     */
    private QFilter[] getQFilter(DynamicObject dataEntity, boolean includeEntryEntity) {
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
        if(org == null || costAccount == null || costDriver == null){
            return null;
        }
        DynamicObject manuOrg = dataEntity.getDynamicObject("manuorg");
        DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
        List<QFilter> qFilters = new ArrayList<>(10);
        //排除当前单据
        qFilters.add(new QFilter("id", "!=", dataEntity.getPkValue()));
        //核算组织是否相同
        qFilters.add(new QFilter("org", "=", org.getPkValue()));
        //生产组织是否相同
        qFilters.add(new QFilter("manuorg", "=", manuOrg == null ? 0L : manuOrg.getPkValue()));
        //核算账簿是否相同
        qFilters.add(new QFilter("costaccount", "=", costAccount.getPkValue()));
        //成本中心是否相同
        qFilters.add(new QFilter("costcenter", "=", costCenter == null ? 0L : costCenter.getPkValue()));
        //成本动因是否相同
        qFilters.add(new QFilter("costdriver", "=", costDriver.getPkValue()));
        //生效状态影响中
        qFilters.add(new QFilter("effectstatus", "in", new String[]{"E"}));
        //应用标识相同
        qFilters.add(new QFilter("appnum", "=", dataEntity.getString("appnum")));
        // The entry filter keeps only bills sharing at least one entry key with this bill; with no
        // rows no entry filter is added, so any effective bill with the same header matches.
        if (includeEntryEntity) {
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            String allocClass = costDriver.getString("allocclass");
            switch (allocClass) {
                case COSTCENTER:
                    List<Long> benefitCostCenterIds = entryEntity.stream()
                            .map(e -> Long.parseLong(e.get("benefcostcenter.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(benefitCostCenterIds)) {
                        qFilters.add(new QFilter("entryentity.benefcostcenter", "in", benefitCostCenterIds));
                    }
                    break;
                case MATERIAL:
                    List<Long> materialIds = entryEntity.stream().map(e -> Long.parseLong(e.get("matnum.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(materialIds)) {
                        qFilters.add(new QFilter("entryentity.matnum", "in", materialIds));
                    }
                    break;
                case COSTOBJECT:
                case COSTOBJECTJOIN:
                    List<Long> costObjectIds = entryEntity.stream()
                            .map(e -> Long.parseLong(e.get("costobject.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                        qFilters.add(new QFilter("entryentity.costobject", "in", costObjectIds));
                    }
                    break;
                case MATERIALGROUP:
                    List<Long> materialGroupIds = entryEntity.stream().map(e -> Long.parseLong(e.get("materialgroup.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(materialGroupIds)) {
                        qFilters.add(new QFilter("entryentity.materialgroup", "in", materialGroupIds));
                    }
                    break;
                case PROCESS:
                    DynamicObject costdriver = (DynamicObject)this.getModel().getValue("costdriver");
                    if(CadEmptyUtils.isEmpty(costdriver)){
                        break;
                    }
                    String processSetting = costdriver.getString("processsettings");
                    qFilters.add(this.getProcessFilter(entryEntity, processSetting));
                    break;
            }
        }
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * 判断是否在当前期间
     * @param orgId 核算组织id
     * @param currentPeriodId 当前期间id
     * @return
     */
    private boolean isInCurrentPeriod(Long orgId, Long costAccountId, Long currentPeriodId, boolean includeEntryEntity) {
        DynamicObject costDriver = (DynamicObject)this.getModel().getValue("costdriver");
        if (costDriver == null) {
            return false;
        }
        Long currentId = (Long)this.getModel().getValue("id");
        DynamicObject manuOrg = (DynamicObject)this.getModel().getValue("manuorg");
        DynamicObject costCenterGroup = (DynamicObject)this.getModel().getValue("costcentergroup");
        DynamicObject costCenter = (DynamicObject)this.getModel().getValue("costcenter");
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("id", "!=", currentId));
        qFilters.add(new QFilter("org", "=", orgId));
        qFilters.add(new QFilter("manuorg", "=", manuOrg == null ? 0L : manuOrg.getPkValue()));
        qFilters.add(new QFilter("costaccount", "=", costAccountId));
        qFilters.add(new QFilter("costcentergroup", "=", costCenterGroup == null ? 0L : costCenterGroup.getPkValue()));
        qFilters.add(new QFilter("costcenter", "=", costCenter == null ? 0L : costCenter.getPkValue()));
        qFilters.add(new QFilter("costdriver", "=", costDriver.getPkValue()));
        // 生效期间 effectperiod 等于 当前期间id 且 失效期间 expperiod 等于 0 且生效状态等于影响中 进行过滤
        qFilters.add(new QFilter("effectperiod", "=", currentPeriodId));
        qFilters.add(new QFilter("expperiod", "=", 0L));
        qFilters.add(new QFilter("effectstatus", "=", "E"));
        // 应用标识相同
        qFilters.add(new QFilter("appnum", "=", AppIdHelper.getCurAppNum(this.getView())));
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (includeEntryEntity) {
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            String allocClass = costDriver.getString("allocclass");
            switch (allocClass) {
                case COSTCENTER:
                    List<Long> benefitCostCenterIds = entryEntity.stream()
                            .map(e -> Long.parseLong(e.get("benefcostcenter.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(benefitCostCenterIds)) {
                        qFilters.add(new QFilter("entryentity.benefcostcenter", "in", benefitCostCenterIds));
                    }
                    break;
                case MATERIAL:
                    List<Long> materialIds = entryEntity.stream().map(e -> Long.parseLong(e.get("matnum.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(materialIds)) {
                        qFilters.add(new QFilter("entryentity.matnum", "in", materialIds));
                    }
                    break;
                case COSTOBJECT:
                case COSTOBJECTJOIN:
                    List<Long> costObjectIds = entryEntity.stream()
                            .map(e -> Long.parseLong(e.get("costobject.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                        qFilters.add(new QFilter("entryentity.costobject", "in", costObjectIds));
                    }
                    break;
                case MATERIALGROUP:
                    List<Long> materialGroupIds = entryEntity.stream().map(e -> Long.parseLong(e.get("materialgroup.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(materialGroupIds)) {
                        qFilters.add(new QFilter("entryentity.materialgroup", "in", materialGroupIds));
                    }
                    break;
                case PROCESS:
                    DynamicObject costdriver = (DynamicObject)this.getModel().getValue("costdriver");
                    if(CadEmptyUtils.isEmpty(costdriver)){
                        break;
                    }
                    String processSetting = costdriver.getString("processsettings");
                    qFilters.add(this.getProcessFilter(entryEntity, processSetting));
                    break;
            }
        }
        return QueryServiceHelper.exists("sca_diycostdriver", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 加工动因类型各过程维度的in过滤条件
     * @param entryEntity
     * @param processSetting
     * @return
     */
    private QFilter getProcessFilter(DynamicObjectCollection entryEntity, String processSetting){
        QFilter filter = null;
        switch (processSetting) {
            case "OPROPERATION":
                List<Long> processIds = entryEntity.stream().map(e -> e.getLong("oproperation" + ".id")).collect(Collectors.toList());
                if (!CadEmptyUtils.isEmpty(processIds)) {
                    filter = new QFilter("entryentity.oproperation", "in", processIds);
                }
                break;
            case "WORKSTATION":
                List<Long> workstationIds = entryEntity.stream().map(e -> e.getLong("workstation" + ".id")).collect(Collectors.toList());
                if (!CadEmptyUtils.isEmpty(workstationIds)) {
                    filter = new QFilter("entryentity.workstation", "in", workstationIds);
                }
                break;
            case "OPRDESCRIPTION":
                List<String> oprDescriptions = entryEntity.stream().map(e -> e.get("oprdescription").toString()).collect(Collectors.toList());
                if (!CadEmptyUtils.isEmpty(oprDescriptions)) {
                    filter = new QFilter("entryentity.oprdescription", "in", oprDescriptions);
                }
                break;
            case "OPRNO":
                // For OPRNO the filter starts from the never-true 1=2 and ORs one AND-group per
                // row, each seeded with 1=1. Example: rows (101,"10","0020") and (102,"20",empty)
                // give 1=2 OR (co=101 AND seq=10 AND oprno=0020) OR (co=102 AND seq=20); no rows
                // yields a filter matching nothing.
                filter = new QFilter("1", "=", 2);
                for (DynamicObject dynamicObject : entryEntity) {
                    QFilter curFilter = new QFilter("1", "=", 1);
                    long costObjectId = dynamicObject.getLong("costobject.id");
                    String processSeq = dynamicObject.getString("processseq");
                    String oprNo = dynamicObject.getString("oprno");
                    // Parts that CadEmptyUtils treats as empty are left out, which widens that
                    // row's match.
                    if (!CadEmptyUtils.isEmpty(costObjectId)) {
                        curFilter.and("entryentity.costobject", "=", costObjectId);
                    }
                    if (!CadEmptyUtils.isEmpty(processSeq)) {
                        curFilter.and("entryentity.processseq", "=", processSeq);
                    }
                    if (!CadEmptyUtils.isEmpty(oprNo)) {
                        curFilter.and("entryentity.oprno", "=", oprNo);
                    }
                    filter.or(curFilter);
                }
                break;
        }
        return filter;
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_new":
                // A new bill unlocks the driver and cost center that initOrgAndCostcenter may have
                // locked.
                this.getView().setVisible(true, new String[]{"bar_save"});
                this.getView().setEnable(true, new String[]{"costcenter", "costdriver"});
                this.setEnable(true);
                break;
            case "bar_copy":
                this.getView().setVisible(true, new String[]{"bar_save"});
                // A copy keeps the source's driver and cost center locked, and its effect periods,
                // dates and status are reset to "A" so it starts as not yet effective. The
                // sourceId cache entry written in beforeItemClick must exist, or Long.parseLong
                // fails.
                this.getView().setEnable(false, new String[]{"costdriver", "costcenter"});
                // 设置源单ID
                String recordSourceId = this.getView().getPageCache().get("sourceId");
                this.getModel().setValue("sourceid", Long.parseLong(recordSourceId));
                // 清空生效期间
                this.getModel().setValue("effectperiod", null);
                this.getModel().setValue("expperiod", null);
                this.getModel().setValue("effectdate", null);
                this.getModel().setValue("expdate", null);
                this.getModel().setValue("effectstatus", "A");
                this.setEnable(true);
                break;
        }

    }

    /**
     * 判断是否开启生效
     * @param orgId 核算组织
     * @return
     */
    private boolean isEnableEffectByOrg(Long orgId) {
        // The app id comes from the form show parameter; beforeItemClick reads it through
        // AppIdHelper instead.
        String appId = this.getView().getFormShowParameter().getAppId();
        return SysParamHelper.getEnableEffectByOrg(orgId, appId, "sca_diycostdriver");
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        // The changed flag is cached before the operation runs, for afterDoOperation to read; on a
        // new bill nothing is cached here.
        if(!OperationStatus.ADDNEW.equals(operationStatus)){
            boolean dataChanged = this.getModel().getDataChanged();
            this.getPageCache().put("dataChanged",String.valueOf(dataChanged));
        }
        // Save is stopped client-side when no driver is chosen, or when the driver's process
        // setting is OPRNO and no operation number is filled.
        if ("save".equals(((FormOperate)args.getSource()).getOperateKey())) {
            DynamicObject costdriver = (DynamicObject)this.getModel().getValue("costdriver");
            if(CadEmptyUtils.isEmpty(costdriver)){
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("\u6210\u672c\u52a8\u56e0\u4e0d\u80fd\u4e3a\u7a7a\u3002", "DiyCostDriverEditPlugin_26", "macc-sca-form", new Object[0]));
                return;
            }
            if("OPRNO".equals(costdriver.getString("processsettings")) && CadEmptyUtils.isEmpty((String) this.getModel().getValue("oprno"))){
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("\u5de5\u5e8f\u4fe1\u606f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "DiyCostDriverEditPlugin_27", "macc-sca-form", new Object[0]));
                return;
            }

        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        if (opResult != null && opResult.isSuccess()) {
            OperationStatus os = this.getView().getFormShowParameter().getStatus();
            if ("save".equals(args.getOperateKey())) {
                // A saved edit to a bill returns it to status "A" with its effect dates and
                // periods cleared, written straight to the database, so it must be made effective
                // again.
                String dataChanged = getPageCache().get("dataChanged");
                if(StringUtils.equals("true",dataChanged)){
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    dataEntity.set("effectstatus","A");
                    dataEntity.set("effectdate", null);
                    dataEntity.set("expdate", null);
                    dataEntity.set("effectperiod", null);
                    dataEntity.set("expperiod", null);
                    // 生效状态改为待生效后更新单据
                    SaveServiceHelper.update(dataEntity);
                }
                this.initOrgAndCostcenter(os);
                this.setVisibleByAllocClass();
                this.getView().setVisible(true, KEY_BARITEM_EFFECT);
                this.getModel().setDataChanged(Boolean.FALSE);
                DynamicObject org1 = (DynamicObject) this.getModel().getValue("org");
                // The org is read without a null check; when effect control is on, the uneffect
                // button is shown again.
                if (this.isEnableEffectByOrg(org1.getLong("id"))) {
                    // 设置反生效按钮可见
                    this.getView().setVisible(true, KEY_BARITEM_UNEFFECT);
                }
            } else if ("effect".equals(args.getOperateKey())) {
                // 设置不可编辑
                this.initOrgAndCostcenter(os);
            }
            if ("save".equals(args.getOperateKey()) || "effect".equals(args.getOperateKey())
                    || "uneffect".equals(args.getOperateKey())) {
                // After save, effect or uneffect the form is refreshed so it shows the stored
                // state, including the status written by SaveServiceHelper.
                this.getView().invokeOperation("refresh");
            }
            return;
        }

    }

    private void setColumn() {
        // Marks the key entry columns as fixed in the grid, for every class, whether or not a
        // column is visible.
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        entryGrid.setColumnProperty("benefcostcenter", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("orgdutyname", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matnum", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matname", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matmodelnum", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matauxpty", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matversion", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("configuredcode", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("tracknumber", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("entryqty", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("costobject", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("materialgroup", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("material", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("modelnum", "isFixed", Boolean.TRUE);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change of the set is handled, and its row index is passed to the
        // row-level helpers.
        ChangeData changeData=e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (name) {
            case "org":
                // A new accounting org clears the production org and recomputes whether it is
                // required and visible.
                this.getModel().setValue("manuorg", null);
                this.setManuorgMustInput();
                this.changManuorgStatus();
                return;
            case "costcenter":
                this.updateAccountorg();
                changeCostCenter(e);
                return;
            case "benefcostcenter":
                updateCostObject(rowIndex);
                break;
            case "costobject":
                updateMaterial(rowIndex);//同步物料等字段
                updateOprentryEntity(rowIndex); // 同步工序字段信息
                break;
            case "costdriver":
                // Changing the driver clears the cost center, resets visibility, base unit and
                // production org rules, and only then asks whether to clear the rows.
                this.getModel().setValue("costcenter", null);
                this.setVisibleByAllocClass();
                this.setBaseUnit();
                this.setManuorgMustInput();
                this.changManuorgStatus();
                changeCostDriver(e);
                return;
            case "entryqty":
                this.setQty();
                break;
            case "manuorg":
                changeManuOrg(e);
                break;
            case "materialgroupstd":
                changeMaterialGroupStd(e);
                break;
            case "oprno":
                updateOprentryEntity(rowIndex); // 同步工序字段信息
                break;
            case "processseq":
                updateOprentryEntity(rowIndex); // 同步工序字段信息
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        String appId = AppIdHelper.getCurAppNum(this.getView());
        Map<String,Object> sourceData = e.getSourceData();
        // Without an app id in the view, the source row must carry its own appnum or the row is
        // rejected; with one, the view's app id overwrites the source value.
        if(StringUtils.isEmpty(appId)){
            Object sourceAppNum = sourceData == null? null : sourceData.get("appnum");
            if(sourceAppNum ==null || StringUtils.isEmpty(sourceAppNum.toString())){
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("\u672a\u83b7\u53d6\u5230\u5e94\u7528\u6807\u8bc6\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165\u3002",
                        "DiyCostDriverEditPlugin_25", "macc-sca-form", new Object[0]));
                return;
            }
        }else{
            // 设置应用标识
            sourceData.put("appnum",appId);
        }
        // Imported bills start as status "A" with no effect periods, whatever the file says.
        sourceData.put("effectperiod", null);
        sourceData.put("expperiod", null);
        sourceData.put("effectstatus", "A");

    }

    private void changeCostDriver(PropertyChangedArgs e) {
        // The old driver id goes with the confirm as its custom value, an empty string when there
        // was none, so confirmOrNot can restore it; with no rows there is nothing to clear and no
        // prompt.
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        String oldId = "";
        if (oldValue != null) {
            DynamicObject oldCostObject = (DynamicObject)oldValue;
            oldId = String.valueOf(oldCostObject.getLong("id"));
        }
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        if (dynamicObjects.size() > 0) {
            this.getView().showConfirm(
                    ResManager.loadKDString("\u5207\u6362\u6210\u672c\u52a8\u56e0\u5c06\u6e05\u7a7a\u660e\u7ec6\u4fe1\u606f\uff0c\u662f\u5426\u6e05\u7a7a\uff1f", "DiyCostDriverEditPlugin_10", "macc-sca-form", new Object[0]),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("costdriverconfirm")
                    , null, oldId);
        }
    }

    /**
     * Same prompt-and-restore pattern as changeCostDriver, for the header cost center.
     */
    private void changeCostCenter(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        String oldId = "";
        if (oldValue != null) {
            DynamicObject oldCostObject = (DynamicObject)oldValue;
            oldId = String.valueOf(oldCostObject.getLong("id"));
        }
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        if (dynamicObjects.size() > 0) {
            this.getView().showConfirm(
                    ResManager.loadKDString("\u5207\u6362\u6210\u672c\u4e2d\u5fc3\u5c06\u6e05\u7a7a\u660e\u7ec6\u4fe1\u606f\uff0c\u662f\u5426\u6e05\u7a7a\uff1f", "DiyCostDriverEditPlugin_11", "macc-sca-form", new Object[0]),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(COST_CENTER_CONFIRM)
                    , null, oldId);
        }
    }

    private void changeMaterialGroupStd(PropertyChangedArgs e) {
        DynamicObject costDriver = (DynamicObject)this.getModel().getValue("costdriver");
        if (costDriver == null) {
            return;
        } else {
            // The rows are tied to the group standard only for MATERIALGROUP drivers, so other
            // classes change it without a prompt.
            if (!MATERIALGROUP.equals(costDriver.getString("allocclass"))) {
                return;
            }
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            ChangeData[] changeData = e.getChangeSet();
            Object oldValue = changeData[0].getOldValue();
            String oldId = "";
            if (oldValue != null) {
                DynamicObject oldCostObject = (DynamicObject)oldValue;
                oldId = String.valueOf(oldCostObject.getLong("id"));
            }
            if (dynamicObjects.size() > 0) {
                this.getView().showConfirm(
                        ResManager.loadKDString("\u5207\u6362\u7269\u6599\u5206\u7c7b\u6807\u51c6\u5c06\u6e05\u7a7a\u660e\u7ec6\u4fe1\u606f\uff0c\u662f\u5426\u6e05\u7a7a\uff1f", "DiyCostDriverEditPlugin_12", "macc-sca-form", new Object[0]),
                        "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(MATERIAL_GROUP_STD_CONFIRM)
                        , null, oldId);
            }
        }
    }

    private void changeManuOrg(PropertyChangedArgs e) {
        DynamicObject costDriver = (DynamicObject)this.getModel().getValue("costdriver");
        ChangeData[] changeData = e.getChangeSet();
        if (changeData == null) {
            return;
        }
        // The cost center is cleared when the new value is not the same object as the old one,
        // before any class check.
        if (changeData[0].getNewValue() != changeData[0].getOldValue()) {
            this.getModel().setValue("costcenter", null);
        }
        if (costDriver == null) {
            return;
        }

        else {
            // Only cost-object classes tie rows to the production org, so only they prompt to
            // clear rows.
            if (!COSTOBJECT.equals(costDriver.getString("allocclass")) && !COSTOBJECTJOIN.equals(costDriver.getString("allocclass"))) {
                return;
            }
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            Object oldValue = changeData[0].getOldValue();
            String oldId = "";
            if (oldValue != null) {
                DynamicObject oldCostObject = (DynamicObject)oldValue;
                oldId = String.valueOf(oldCostObject.getLong("id"));
            }
            if (dynamicObjects.size() > 0) {
                this.getView().showConfirm(
                        ResManager.loadKDString("\u5207\u6362\u751f\u4ea7\u7ec4\u7ec7\u5c06\u6e05\u7a7a\u660e\u7ec6\u4fe1\u606f\uff0c\u662f\u5426\u6e05\u7a7a\uff1f", "DiyCostDriverEditPlugin_13", "macc-sca-form", new Object[0]),
                        "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(MANU_ORG_CONFIRM)
                        , null, oldId);
            }
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Each callback id matches at most one branch. The effect branch invokes the "effect"
        // operation only for a Yes result.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MANU_ORG_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent, "manuorg");
        }
        if (COST_CENTER_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent, "costcenter");
        }
        if (COST_DRIVER_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent, "costdriver");
        }
        if (MATERIAL_GROUP_STD_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent, "materialgroupstd");
        }
        if (KEY_BARITEM_EFFECT.equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            this.getView().invokeOperation("effect");
        }

    }

    private void confirmOrNot(MessageBoxClosedEvent messageBoxClosedEvent, String field) {
        String oldValue = messageBoxClosedEvent.getCustomVaule();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Yes deletes every entry row and keeps the new header value. Any other result puts back
        // the old value.
        if (MessageBoxResult.Yes.equals(result)) {
            this.getModel().deleteEntryData("entryentity");
        } else {
            // The restore runs between beginInit and endInit so it does not fire propertyChanged
            // again and reopen the same confirm; updateView then redraws the field.
            this.getModel().beginInit();
            this.getModel().setValue(field, StringUtils.isEmpty(oldValue) ? null : Long.valueOf(oldValue));
            this.getModel().endInit();
            this.getView().updateView(field);
        }

    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        // 新增分录行时隐藏生效按钮
        this.getView().setVisible(false, KEY_BARITEM_EFFECT);
        // 如果是【成本核算对象联合】、【成本核算对象】，则受益成本中心等于成本中心字段的值且不可编辑。
        DynamicObject costdriverObject = (DynamicObject)this.getModel().getValue("costdriver");
        if(!CadEmptyUtils.isEmpty(costdriverObject)) {
            String allocClass = costdriverObject.getString("allocclass");
            if (COSTOBJECT.equals(allocClass) || COSTOBJECTJOIN.equals(allocClass)) {
                DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
                // The new row is taken to be the last one; for cost-object classes it gets the
                // header cost center as benefit cost center, and that cell is locked.
                int index = dynamicObjects.size();
                DynamicObject costCenter = (DynamicObject) this.getModel().getValue("costcenter");
                if (costCenter != null) {
                    this.getModel().setValue("benefcostcenter", costCenter.getLong("id"), index - 1);
                    this.getView().setEnable(false, index-1, "benefcostcenter");
                }
            }
        }
    }

    private void updateCostObject(int index) {
        // 受益成本中心与成本核算对象的成本中心不一致时，清空成本核算对象
        if ("pct".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            return;
        }
        DynamicObject benefCostCenter = (DynamicObject)this.getModel().getValue("benefcostcenter", index);
        if (benefCostCenter == null) {
            this.getModel().setValue("costobject", null);
            return;
        }
        DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject", index);
        if (costObject == null) {
            return;
        }
        long costCenterId = costObject.getLong("costcenter.id");
        long benefCostCenterId = benefCostCenter.getLong("id");
        if (costCenterId == benefCostCenterId) {
            return;
        }
        this.getModel().setValue("costobject", null);
    }

    private void setBaseUnit() {
        DynamicObject costdriver = (DynamicObject)this.getModel().getValue("costdriver");
        // The header base unit follows the driver's unit and is cleared when no driver is chosen.
        if (CadEmptyUtils.isEmpty(costdriver)) {
            this.getModel().setValue("costbaseunit", null);
            return;
        }
        this.getModel().setValue("costbaseunit", costdriver.getLong("unit.id"));
    }

    private void setQty() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // With no rows the total is left as it was. Otherwise null quantities count as zero.
        // Example: rows 2.5, empty and 1 give a total of 3.5.
        if (CadEmptyUtils.isEmpty(entryEntity)) {
            return;
        }
        BigDecimal sum = new BigDecimal(0);
        for (DynamicObject dynamicObject : entryEntity) {
            BigDecimal entryQty = dynamicObject.getBigDecimal("entryqty");
            entryQty = entryQty == null ? BigDecimal.ZERO : entryQty;
            sum = sum.add(entryQty);
        }
        this.getModel().setValue("qty", sum);
    }

    private void setManuorgMustInput() {
        // In the "pct" app the production org is not required; elsewhere it is required exactly
        // when the accounting org enables multiple factories.
        if ("pct".equals(getView().getFormShowParameter().getAppId())){
            BasedataEdit manuorgInput = this.getControl("manuorg");
            manuorgInput.setMustInput(false);
            return;
        }
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");
        boolean enableMulFactory = false;
        if (accountorg != null) {
            enableMulFactory = CostAccountHelper.isOrgEnableMulFactory(accountorg.getLong("id"),
                    AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        }
        BasedataEdit manuorgInput = this.getControl("manuorg");
        manuorgInput.setMustInput(enableMulFactory);
    }

    // 根据成本动因维度可见维度单据体字段
    private void setVisibleByAllocClass() {
        DynamicObject costdriver = (DynamicObject)this.getModel().getValue("costdriver");
        Boolean isCostObject = Boolean.TRUE;
        Boolean isMaterial = Boolean.FALSE;
        Boolean isMaterialGroup = Boolean.FALSE;
        Boolean isProcess = Boolean.FALSE;
        // With no driver every dimension column is hidden. COSTCENTER shows the benefit cost
        // center, MATERIAL the material columns, MATERIALGROUP the group fields, PROCESS the
        // process columns, and the two cost-object classes keep the cost object columns. An
        // unknown class leaves isCostObject true.
        if (CadEmptyUtils.isEmpty(costdriver)) {
            this.setMaterialVisible(false);
            isCostObject = Boolean.FALSE;
        } else {
            // 获取成本动因的成本动因维度
            String allocClass = costdriver.getString("allocclass");
            switch (allocClass) {
                case COSTCENTER:
                    isCostObject = Boolean.FALSE;//成本核算对象是否可见
                    isMaterial = Boolean.FALSE;
                    break;
                case MATERIAL:
                    isCostObject = Boolean.FALSE;
                    isMaterial = Boolean.TRUE;
                    break;
                case MATERIALGROUP:
                    isCostObject = Boolean.FALSE;
                    isMaterial = Boolean.FALSE;
                    isMaterialGroup = Boolean.TRUE;
                    break;
                case PROCESS:
                    isCostObject = Boolean.FALSE;
                    isProcess = Boolean.TRUE;
                    break;
                case COSTOBJECTJOIN:
                case COSTOBJECT:
                    break;
            }
        }
        this.getView().setVisible(isCostObject, new String[] { "costobject", "cbmanuorg" });
        BasedataEdit costObjectInput = this.getView().getControl("costobject");
        costObjectInput.setMustInput(isCostObject);
        this.getView().setVisible(isCostObject, new String[] { "material" });
        this.getView().setVisible(isCostObject, new String[] { "modelnum" });
        this.getView().setVisible(isCostObject, new String[] { "baseunit" });
        this.getView().setVisible(isCostObject, new String[] { "auxpty" });
        this.getView().setVisible(isCostObject, new String[] { "version" });
        this.getView().setVisible(isCostObject, new String[] { "sotype" });
        this.getView().setVisible(isCostObject, new String[] { "srcbillnumber" });
        this.getView().setVisible(isCostObject, new String[] { "srcbillrow" });
        this.getView().setVisible(!isMaterial && !isMaterialGroup && !isProcess, new String[] { "benefcostcenter" });
        this.getView().setVisible(!isMaterial && !isMaterialGroup && !isProcess, new String[] { "orgdutyname" });
        this.getModel().getValue("effectstatus");
        String effectStatus = (String)this.getModel().getValue("effectstatus");
        boolean isNotEffect = StringUtils.equals("A", effectStatus);
        // The header cost center is editable only while effectstatus is "A".
        this.getView().setEnable(isNotEffect, new String[] { "costcenter" });
        this.setMaterialVisible(isMaterial);
        this.getView().setVisible(isMaterialGroup, new String[] { "materialgroupstd", "materialgroup" });
        BasedataEdit materialGroupStd = this.getView().getControl("materialgroupstd");
        materialGroupStd.setMustInput(isMaterialGroup);
        BasedataEdit benefCostCenter = this.getView().getControl("benefcostcenter");
        // The benefit cost center is required unless the class is MATERIAL or PROCESS.
        benefCostCenter.setMustInput(!isMaterial && !isProcess);
        // eca 应用下隐藏物料、规格型号、生产组织等字段
        if("eca".equals(AppIdHelper.getCurAppNum(this.getView())) && Boolean.TRUE.equals(isCostObject)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "material" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "modelnum" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "cbmanuorg" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "auxpty" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "version" });
        }
        this.getView().setVisible(!isProcess, new String[] { "costcenter" });
        this.getView().setVisible(!isProcess, new String[] { "costcentergroup" });
        this.getView().setVisible(isProcess, new String[] { "processsettings" });
        // For PROCESS the driver's process setting picks the one dimension column shown. OPRNO
        // also shows cost object, material and model, and makes operation number, process sequence
        // and cost object required.
        if (isProcess) {
            DynamicObject costdriver1 = (DynamicObject)this.getModel().getValue("costdriver");
            if (costdriver1.getString("processsettings") != null) {
                String processSetting = costdriver1.getString("processsettings");
                // 各工序维度字段默认不可见
                Boolean process = false;
                Boolean workstation = false;
                Boolean oprdescription = false;
                Boolean oprno = false;
                switch (processSetting) {
                    case "OPROPERATION":
                        process = true;
                        break;
                    case "WORKSTATION":
                        workstation = true;
                        break;
                    case "OPRDESCRIPTION":
                        oprdescription = true;
                        break;
                    case "OPRNO":
                        oprno = true;
                        break;
                }
                this.getView().setVisible(process, new String[]{"oproperation", "oproperationname"});
                this.getView().setVisible(workstation, new String[]{"workstation", "workstationname"});
                this.getView().setVisible(oprdescription, new String[]{"OPRDESCRIPTION"});
                this.getView().setVisible(oprno, new String[]{"costobject", "material", "modelnum"});
                this.getView().setVisible(oprno, new String[]{"processentryid", "processseq", "oprno"});
                TextEdit oprnoInput = this.getView().getControl("oprno");
                TextEdit processSeqInput = this.getView().getControl("processseq");
                oprnoInput.setMustInput(oprno);
                processSeqInput.setMustInput(oprno);
                costObjectInput.setMustInput(oprno);

            }

        } else {
            this.getView().setVisible(false, new String[]{"oproperation", "oproperationname"});
            this.getView().setVisible(false, new String[]{"workstation", "workstationname"});
            this.getView().setVisible(false, new String[]{"OPRDESCRIPTION"});
            this.getView().setVisible(false, new String[]{"processentryid", "processseq", "oprno"});
        }
    }

    private void setMaterialVisible(boolean isVisible) {
        // Configured code and track number appear only in the SCA app, and the material version
        // column is hidden in every case.
        boolean isSca = AppIdHelper.isSCA(this.getView());
        this.getView().setVisible(isVisible, new String[] { "matnum" });
        this.getView().setVisible(isVisible, new String[] { "matname" });
        this.getView().setVisible(isVisible, new String[] { "matmodelnum" });
        this.getView().setVisible(isVisible && isSca, new String[] { "configuredcode" });
        this.getView().setVisible(isVisible && isSca, new String[] { "tracknumber" });
        this.getView().setVisible(isVisible, new String[] { "matauxpty" });
        this.getView().setVisible(false, new String[] { "matversion" });
    }

    private void updateOprentryEntity(int rowIndex) {
        DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject", rowIndex);
        String oprno = (String)this.getModel().getValue("oprno", rowIndex);
        String processSeq = (String)this.getModel().getValue("processseq", rowIndex);
        // Lookup needs a cost object with a production bill, an operation number and a process
        // sequence; until all are filled nothing happens.
        if (CadEmptyUtils.isEmpty(costObject) || CadEmptyUtils.isEmpty(costObject.getString("probill"))
                || CadEmptyUtils.isEmpty(oprno) || CadEmptyUtils.isEmpty(processSeq)) {
            return;
        }
        QFilter filter = new QFilter("mftorderentryid", "=", costObject.getLong("probill"));
        filter.and("oprno", "=", oprno);
        filter.and("processseq", "=", processSeq);
        // The cost object's probill is matched against mftorderentryid of the process structure.
        // With no match the operation number is blanked and a tip shown; if that change reaches
        // propertyChanged, the repeated call stops at the emptiness check.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_processstructure", "id", new QFilter[] { filter });
        if (dynamicObject == null) {
            this.getModel().setValue("oprno", "", rowIndex);
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u672a\u627e\u5230\u5bf9\u5e94\u7684\u5de5\u5e8f\u884c\u4fe1\u606f\u3002", "DiyCostDriverEditPlugin_9", "macc-sca-form", new Object[0]));
        } else {
            this.getModel().setValue("processentryid", dynamicObject.getLong("id"), rowIndex);
        }
    }

    private void updateMaterial(int changeRowIndex) {
        DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject", changeRowIndex);
        // Material and aux property follow the cost object. The benefit cost center comes from the
        // header cost center in "pct" and from the cost object's own cost center elsewhere.
        // Clearing the cost object leaves the benefit cost center as it is.
        if (!CadEmptyUtils.isEmpty(costObject)) {
            this.getModel().setValue("material", costObject.getLong("material.id"), changeRowIndex);
            this.getModel().setValue("auxpty", costObject.getLong("auxpty.id"), changeRowIndex);
            // 给受益成本中心赋值
            if ("pct".equals(AppIdHelper.getCurAppNum(this.getView()))) {
                DynamicObject costCenter = (DynamicObject)this.getModel().getValue("costcenter");
                this.getModel().setValue("benefcostcenter", (Object)costCenter, changeRowIndex);
            } else {
                this.getModel().setValue("benefcostcenter", (Object)costObject.getLong("costcenter.id"), changeRowIndex);
            }
        } else {
            this.getModel().setValue("material", null, changeRowIndex);
            this.getModel().setValue("auxpty", null, changeRowIndex);
        }
    }

    // 根据生效状态控制字段和按钮的可见性及可编辑性
    private void initOrgAndCostcenter(OperationStatus os) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // 未选择核算组织时视为未启用生效
        boolean isEnableEffect = org == null ? false : this.isEnableEffectByOrg(org.getLong("id"));
        this.getView().setVisible(isEnableEffect, new String[] { "effectperiod", "expperiod" });
        if (!OperationStatus.ADDNEW.equals(os)) {
            String effectStatus = (String)this.getModel().getValue("effectstatus");
            switch (effectStatus) {
                case "A":
                    // 设置分录和字段可编辑
                    this.getView().setEnable(true,
                            new String[] { "remark", "costdriver", "costcenter", "entryentity",
                                    "bar_newentry", "bar_deleteentry", "bar_configure" });
                    // With effect control on, a copy (one with a sourceid) in status "A" keeps
                    // driver, cost center and group locked, matching the lock set in itemClick.
                    if (isEnableEffect && !CadEmptyUtils.isEmpty((Long)this.getModel().getValue("sourceid"))) {
                        this.getView().setEnable(false, new String[] { "costdriver", "costcenter", "costcentergroup" });
                    }
                    this.getView().setVisible(true, new String[] { KEY_BARITEM_SAVE, KEY_BARITEM_EFFECT, KEY_BARITEM_DELETE });
                    this.getView().setVisible(false, new String[] { KEY_BARITEM_COPY, KEY_BARITEM_UNEFFECT });
                    break;
                case "E":
                    // In status "E" the dimension fields are locked. With effect control the rows
                    // are locked too and copy and effect are offered; without it the rows stay
                    // editable and the bill is saved rather than re-effected.
                    if (isEnableEffect) {
                        this.setEnable(false);
                        // 设置复制、生效按钮可见
                        this.getView().setVisible(true, new String[] { KEY_BARITEM_COPY, KEY_BARITEM_EFFECT });
                    } else {
                        // 设置分录和字段可编辑
                        this.getView().setEnable(true, new String[] { "entryentity", "bar_newentry", "bar_deleteentry", "bar_configure" });
                        // 复制、生效按钮不可见
                        this.getView().setVisible(false, new String[] { KEY_BARITEM_COPY, KEY_BARITEM_EFFECT });
                    }
                    this.getView().setEnable(false, new String[] { "billno", "remark", "costdriver", "costcenter", "costcentergroup"});
                    // 未启用生效时保存按钮可见
                    this.getView().setVisible(!isEnableEffect, new String[] { KEY_BARITEM_SAVE });

                    this.getView().setVisible(false, new String[] { KEY_BARITEM_DELETE });
                    break;
                case "F":
                    // 设置不可编辑
                    this.setEnable(false);
                    this.getView().setEnable(false, new String[] { "remark", "costdriver", "costcenter", "costcentergroup" });
                    this.getView().setVisible(false, new String[] { KEY_BARITEM_EFFECT , KEY_BARITEM_UNEFFECT, KEY_BARITEM_DELETE, KEY_BARITEM_SAVE, KEY_BARITEM_COPY});
                    break;
            }
        }

    }

    /**
     * The shared set of fields and entry buttons toggled together when a bill is copied, made new
     * or locked.
     */
    private void setEnable(Boolean enable) {
        this.getView().setEnable(enable, new String[] { "billno", "manuorg", "remark", "entryentity", "bar_newentry", "bar_deleteentry", "bar_configure" });
    }

    // 根据已选择的成本中心，更新核算组织字段
    private void updateAccountorg() {
        // The accounting org is set from the chosen cost center's accountorg, but only when the
        // form was not opened with a costcenter custom parameter.
        DynamicObject costcenter = (DynamicObject)this.getModel().getValue("costcenter");
        if (costcenter != null) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("costcenter");
            if (accountorg == null || "".equals(accountorg.toString())) {
                long costcenterId = costcenter.getLong("id");
                QFilter costcenterFilter = new QFilter("id", "=", costcenterId);
                DynamicObject query = QueryServiceHelper.queryOne("bos_costcenter", "accountorg", new QFilter[]{costcenterFilter});
                this.getModel().setValue("org", query.get(0));
            }
        }
    }

    /**
     * Entity name of the bill's data type, used as the bill key in permission and org lookups.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Collects the cost centers with status "C" and enabled, under the accounting orgs this user
     * can select for the bill and app. With no such org the accountorg filter is omitted; with no
     * cost center found it returns null; ids are de-duplicated in load order.
     */
    private List<Long> getCostCenterByUser() {
        List<ComboItem> accountOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(),
                this.getView().getFormShowParameter().getAppId());
        List<Long> ids = new ArrayList<>(accountOrgs.size());
        for(ComboItem accountOrg : accountOrgs){
            ids.add(Long.valueOf(accountOrg.getValue()));
        }
        List<QFilter> filters = new ArrayList<>();
        if(!accountOrgs.isEmpty()){
            filters.add(new QFilter("accountorg", "in", ids));
        }
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));

        DynamicObject[] costCenter = BusinessDataServiceHelper.load(BOS_COSTCENTER, "id,name", filters.toArray(new QFilter[] {}));
        if (CadEmptyUtils.isEmpty(costCenter)) {
            return null;
        }
        List<Long> centerIds = new ArrayList<>();
        for (DynamicObject center : costCenter) {
            Long id = center.getLong("id");
            if (!centerIds.contains(id)) {
                centerIds.add(id);
            }
        }
        return centerIds;
    }

    /**
     * 控制生产组织可见性
     */
    private void changManuorgStatus() {
        // The production org is hidden in "pct", and elsewhere shown only when the accounting org
        // enables multiple factories.
        if ("pct".equals(getView().getFormShowParameter().getAppId())) {
            this.getView().setVisible(false, new String[]{"manuorg"});
            return;
        }
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long)accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        //获取数据
        Object source = e.getSource();
        // The cost account id is taken from the row's "id", or looked up by "number" in
        // cal_bd_costaccount. It is cached only when non-zero, so a later row without a cost
        // account reuses the last cached one.
        Map<String, Object> sourceObj = ((RowMapper) source).getSourceObj();
        Map<String, Object> costAccount = (Map) sourceObj.get("costaccount");
        long costAccountId = 0L;
        if(!CadEmptyUtils.isEmpty(costAccount)) {
            if (costAccount.get("id") != null) {
                costAccountId = (long) costAccount.get("id");
            }
            else {
                //核算账簿基础资料
                String costAccountNumber = String.valueOf((costAccount.get("number")));
                QFilter numberQFilter = new QFilter("number", "=", costAccountNumber);
                DynamicObject costAccountData = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "id", numberQFilter.toArray());
                if (costAccountData != null)
                    costAccountId = costAccountData.getLong("id");
            }
        }

        // 缓存核算账簿
        if(!CadEmptyUtils.isEmpty(costAccountId)){
            this.getPageCache().put("costaccount", String.valueOf(costAccountId));
        }
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for(Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()){
            List<Object> baseData = entry.getValue();
            BasedataItem basedataItem = entry.getKey();
            // Only cost object fields whose search found more than one candidate are narrowed;
            // single or empty results pass through unchanged.
            if(CadEmptyUtils.isEmpty(baseData) || baseData.size() <= 1 || !"costobject".equals(basedataItem.getFieldKey())){
                continue;
            }
            String costAccountIdStr = this.getPageCache().get("costaccount");
            if(costAccountIdStr == null || CadEmptyUtils.isEmpty(costAccountIdStr)){
                continue;
            }

            costAccountId = Long.parseLong(costAccountIdStr);
            QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
            if("billno".equals(basedataItem.getSearchKey())){
                qFilter.and("billno","=",basedataItem.getSearchValue());
            }
            // Candidates are first limited to cost objects of the cached cost account, then, if
            // none match, to those stored with cost account 0; both use the bill number when that
            // is the search key. Example: candidates [5,6,7] and matches [6,9] leave [6]; no match
            // clears the list.
            List<Object> costObjectIds = QueryServiceHelper.queryPrimaryKeys(basedataItem.getEntityNumber(), qFilter.toArray(),null,-1);
            if(CadEmptyUtils.isEmpty(costObjectIds)){
                qFilter = new QFilter("costaccount", "=", 0L);
                if("billno".equals(basedataItem.getSearchKey())){
                    qFilter.and("billno","=",basedataItem.getSearchValue());
                }
                costObjectIds = QueryServiceHelper.queryPrimaryKeys(basedataItem.getEntityNumber(), qFilter.toArray(),null,-1);
            }
            if(!CadEmptyUtils.isEmpty(costObjectIds)){
                baseData.retainAll(costObjectIds);
            }else {
                baseData.clear();
            }
        }

    }

}
