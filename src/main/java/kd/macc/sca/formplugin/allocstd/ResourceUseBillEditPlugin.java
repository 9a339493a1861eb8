/*
 * Drives the edit form of a resource-usage bill. It narrows the lookup (F7) lists for cost center,
 * production org, cost object, work center and route so they match the header's accounting org,
 * cost account and cost center, and it carries header edits down to related fields and entry rows.
 * When a bill opens, the caller's custom parameters are applied first (beforeBindData,
 * afterCreateNewData). afterBindData then refreshes each row's cost-object details and sets field
 * visibility by app and by process-costing setting. A new cost center resets the entry rows and
 * defaults the work center, while a new work center can default an empty cost center. Import hooks
 * stamp the app number and narrow ambiguous work-center matches, and the "searchup" operation
 * opens the source bills.
 */
package kd.macc.sca.formplugin.allocstd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.sca.common.enums.SysParamEnum;

/**
 * Bill plugin that also acts as the before-F7 listener for its own lookup fields, so all lookup
 * filtering for the form is done in beforeF7Select.
 */
public class ResourceUseBillEditPlugin extends AbstractBillPlugIn
        implements BeforeF7SelectListener {

    /**
     * Attaches this plugin to five lookup controls. A field missing from this list never reaches
     * beforeF7Select, so a new filtered lookup must be registered here and also handled in that
     * method's switch.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit costcent = getControl("costcenter");
        costcent.addBeforeF7SelectListener(this);

        BasedataEdit manuorg = getControl("manuorg");
        manuorg.addBeforeF7SelectListener(this);

        BasedataEdit costobject = getControl("costobject");
        costobject.addBeforeF7SelectListener(this);

        BasedataEdit workCenter = getControl("workcenter");
        workCenter.addBeforeF7SelectListener(this);

        BasedataEdit routeEdit = getControl("route");
        routeEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Narrows a lookup by adding QFilters straight into the list held by the list show parameter's
     * filter parameter, choosing the filters by the field that opened it. Field names outside the
     * switch get no extra filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        // The header accounting org is read once here; the manuorg and costobject branches read it
        // again before use.
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        switch (name) {
            case "costcenter":
                // This filter is added before the accounting-org check, so when the tip is shown
                // and the method returns early, the list still opens limited to this orgduty
                // value.
                QFilter qFilter = new QFilter("orgduty", "=", 4);
                qList.add(qFilter);
                // Without an accounting org the user gets a tip, but the F7 is not cancelled.
                if (accountorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                            "ResourceUseBillEditPlugin_12", "macc-sca-form", new Object[0]));
                    return;
                }
                // 增加资源生产组织和成本中心过滤
                Long manuorgId = (Long) this.getModel().getDataEntity().getLong("manuorg.id");
                List<Long> manuOrgList = new ArrayList<>();
                manuOrgList.add(manuorgId);
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(accountorg.getLong("id"), manuOrgList,
                        this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                qList.add(costCenterIdFilter);
                break;
            case "manuorg":
                // 基于核算组织过滤
                accountorg = (DynamicObject) this.getModel().getValue("org");
                // An id equal to 0 matches no org, so with no accounting org the production-org
                // list opens empty.
                QFilter orgfilter = new QFilter("id", "=", 0L);
                if (accountorg == null) {// 核算组织为空，组织均不可选
                    qList.add(orgfilter);
                    return;
                } else {
                    // Otherwise the list holds only the production orgs that the user has
                    // permission for under this accounting org and bill entity.
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
                            Long.valueOf(accountorg.getLong("id")), this.getBillEntityId());
                    orgfilter = new QFilter("id", "in", manuorgList);
                    qList.add(orgfilter);
                }
                break;
            case "costobject":
                DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
                DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
                accountorg = (DynamicObject) this.getModel().getValue("org");
                if (CadEmptyUtils.isEmpty(costcenter)) {
                    this.getView().showTipNotification(ResManager.loadKDString("先确认成本中心后再选择成本核算对象。",
                                    "ResourceUseBillEditPlugin_0", "macc-sca-form", new Object[0]));
                    // Cancelling stops the list from opening until a cost center is set on the
                    // header.
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                // Gathers the cost object ids already used on any entry row. The HashSet drops
                // repeats, and the id on the row being edited is excluded too, so a row cannot
                // re-pick its own value from the list.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                Set<Object> costObjectId = new HashSet<>();
                if (!CadEmptyUtils.isEmpty(entryEntity)) {
                    for (DynamicObject dynamicObject : entryEntity) {
                        DynamicObject costObject = dynamicObject.getDynamicObject("costobject");
                        if (!CadEmptyUtils.isEmpty(costObject)) {
                            costObjectId.add(costObject.getLong("id"));
                        }
                    }
                }
                // 排除分录中已选的成本核算对象
                qList.add(new QFilter("id", "not in", costObjectId));

                // 核算组织下的成本中心
                if (!CadEmptyUtils.isEmpty(accountorg)) {
                    qList.add(new QFilter("costcenter.id", "in", getCostCenterByOrg(accountorg.getLong("id"))));
                }
                // 核算账簿
                if (costAccount == null) {
                    // With no cost account only cost objects whose costaccount is 0 are listed;
                    // with account 88 the filter becomes costaccount in (0, 88).
                    qList.add(new QFilter("costaccount", "=", Long.valueOf(0)));
                } else {
                    qList.add(new QFilter("costaccount", "in",
                            new Long[]{Long.valueOf(0), Long.valueOf(costAccount.getLong("id"))}));
                }
                // 产品类型
                qList.add(new QFilter("producttype", "=", "C"));
                // 成本中心
                qList.add(new QFilter("costcenter.id", "=", Long.valueOf(costcenter.getLong("id"))));
                // 审核状态
                qList.add(new QFilter("billstatus", "=", "C"));
                // 业务状态
                qList.add(new QFilter("bizstatus", "=", Character.valueOf('A')));

                // 成本核算账簿》当前期间》期间终止日期
                long costAccountId = CostAccountHelper
                        .getCostAccountByAccoutOrg(accountorg.getLong("id"), AppIdHelper.getCurAppNum(this.getView()));
                DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
                if (currentPeriod != null) {
                    Date endDate = currentPeriod.getDate("enddate");
                    qList.add(new QFilter("bookdate", "<=", DateUtils.getDayEndTime(endDate)));
                }
                break;
            case "workcenter":
                // getLong reads a missing header field as 0, and getWorkCenterFilter adds a filter
                // only for ids it does not treat as empty.
                long orgId = this.getModel().getDataEntity().getLong("org.id");
                long manuOrgId = this.getModel().getDataEntity().getLong("manuorg.id");
                long costCenterId = this.getModel().getDataEntity().getLong("costcenter.id");
                qList.addAll(getWorkCenterFilter(orgId, manuOrgId, costCenterId));
                break;
            case "route":
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                            "ResourceUseBillEditPlugin_12", "macc-sca-form", new Object[0]));
                    return;
                }
                Object manuOrg = this.getModel().getValue("manuorg");
                // 按生产组织控制工艺路线的可选范围
                if (manuOrg == null) {
                    List<Long> manuOrgIds = OrgHelper.getProOrgIdsByCalcOrg(org.getLong("id"));
                    QFilter orgCtrlQfilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(manuOrgIds, "pdm_route");
                    qList.add(orgCtrlQfilter);
                } else {
                    long manuOrgId1 = ((DynamicObject) manuOrg).getLong("id");
                    QFilter orgCtrlQfilter = MatBaseDataFilterHelper
                            .getOrgCtrlQfilter(Collections.singletonList(manuOrgId1), "pdm_route");
                    qList.add(orgCtrlQfilter);
                }
                // Routes must also have status C, be enabled, have process type A or B, and have a
                // process entry whose machining type is 1002 or 1003.
                qList.add(new QFilter("status", "=", "C"));
                qList.add(new QFilter("enable", "=", Boolean.TRUE));
                qList.add(new QFilter("processtype", "in", new String[]{"A", "B"}));
                qList.add(new QFilter("processentry.machiningtype", "in", new String[]{"1002", "1003"}));
                break;
            default:
                break;
        }
    }

    /**
     * Builds up to three filters: ids of the work centers mapped to the cost center, the base-data
     * scope of the using org, and createorg equal to the production org. Each is added only when
     * its id is not empty. If the cost center maps no work centers, the id filter is left out
     * rather than added as an empty "in". Example: cost center empty, org 100, production org 200
     * gives the base-data filter for 100 plus createorg = 200.
     */
    private List<QFilter> getWorkCenterFilter(long orgId, long manuOrgId, long costCenterId) {
        List<QFilter> workCenterFilters = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(Long.valueOf(costCenterId))) {
            // 成本中心》其变更表》其中工作中心带入、且有效
            List<Long> ids = getWorkCenter(costCenterId);
            if (!ids.isEmpty()) {
                workCenterFilters.add(new QFilter("id", "in", ids));
            }
        }
        if (!CadEmptyUtils.isEmpty(Long.valueOf(orgId))) {
            // 使用组织
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", orgId);
            workCenterFilters.add(baseDataFilter);

        }
        if (!CadEmptyUtils.isEmpty(Long.valueOf(manuOrgId))) {
            // 创建组织
            workCenterFilters.add(new QFilter("createorg", "=", Long.valueOf(manuOrgId)));
        }
        return workCenterFilters;
    }

    /**
     * Applies the string custom parameters "manuorg" and "costcenter" passed by the opening form.
     * A value that is set is written and its field is locked; a manuorg of "0" instead clears the
     * field and leaves it editable.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String costCenter = (String) formShowParameter.getCustomParam("costcenter");// 成本中心
        String manuOrg = (String) formShowParameter.getCustomParam("manuorg");// 生产组织
        // Example: "5001" sets manuorg to 5001 and locks it; "0" skips this block and clears the
        // field below; null or "" leaves the field as it is.
        if (!StringUtils.isEmpty(manuOrg) && !"0".equals(manuOrg)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"manuorg"});
            this.getModel().setValue("manuorg", manuOrg);
        }
        if ("0".equals(manuOrg)) {
            this.getModel().setValue("manuorg", null);
        }
        if (!StringUtils.isEmpty(costCenter)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"costcenter"});
            this.getModel().setValue("costcenter", costCenter);
        }
        // Resetting the changed flag keeps these preset values from counting as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Runs once the data is bound. It refreshes per-row cost-object fields, adjusts what can be
     * edited and seen by bill source and app, sets the app id for new bills and applies bill
     * permission by cost account.
     */
    @SuppressWarnings("hiding")
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        initProcessVisible();

        this.getView().getFormShowParameter().getStatus();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            // i follows the entry row position and is increased for every row, including rows
            // without a cost object, so each value is written back to the row it was read from.
            int i = 0;
            List<Long> listId = new ArrayList<>();
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject costobject = dynamicObject.getDynamicObject("costobject");
                if (!CadEmptyUtils.isEmpty(costobject)) {
                    listId.add(costobject.getLong("id"));
                    // Loads the full cad_costobject record for just this row's id, then copies
                    // sotype, srcbillnumber and srcbillrow into the row. listId is cleared right
                    // away, so each load holds one id only.
                    DynamicObject[] costobject1 = BusinessDataServiceHelper.load(listId.toArray(),
                            EntityMetadataCache.getDataEntityType("cad_costobject"));
                    listId.clear();
                    if (!CadEmptyUtils.isEmpty(costobject1)) {
                        costobject = costobject1[0];
                        this.getModel().setValue("sotype", costobject.getString("sotype"), i);
                        this.getModel().setValue("srcbillnumber", costobject.getString("srcbillnumber"), i);
                        this.getModel().setValue("srcbillrow", costobject.getBigDecimal("srcbillrow"), i);
                    }
                }
                i++;
            }
        }

        String source = this.getModel().getDataEntity().getString("source");
        // Bills whose source equals the object-rule component type get their base-info panel and
        // two other containers disabled.
        if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(source)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"fs_baseinfo", "fieldsetpanelap", "advconap"});
        }

        // 设置默认的appId
        AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
        // aca应用隐藏部分字段
        String appNum = AppIdHelper.getCurAppNum(this.getView());
        // In the aca app, factuse, factbatch and pricedate are hidden.
        if ("aca".equals(appNum)) {
            this.getView().setVisible(false, new String[]{"factuse", "factbatch"});
            this.getView().setVisible(false, new String[]{"pricedate"});
        }

        // SCA应用隐藏新增按钮
        if (AppIdHelper.isSCA(this.getView())) {
            this.getView().setVisible(false, new String[]{"bar_new"});
        }
        // Manuorg visibility follows the header org. The changed flag is then reset so the row
        // values and app id written above do not mark the bill as edited.
        changManuorgStatus();
        this.getModel().setDataChanged(false);
        // 用于查看单据权限
        PermissionHelper.setBillPermission(this.getView(), "costaccount",
                getModel().getDataEntity().getString("costaccount.id"));

    }

    /**
     * The process-step fields processseq, operationno and processentryid are always hidden. The
     * quantity and operation fields are shown only when ProcessCostHelper reports process costing
     * for the header cost account.
     */
    private void initProcessVisible() {
        this.getView().setVisible(false,
                new String[]{"processseq", "operationno", "processentryid"});
        Long costAccount = (Long) this.getModel().getDataEntity().getLong("costaccount.id");
        if (!ProcessCostHelper.processCostCalc(costAccount)) {
            this.getView().setVisible(false,
                    new String[]{"completqty", "qualifyqty", "junkqty", "oprprocessseq", "oprno"});
        }
    }

    /**
     * Handles field edits using only the first entry of the change set. Its row index is passed to
     * the row-level helpers, so a multi-row change acts on the first row only.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (name) {
            // The order matters: the accounting org is derived first, then the entry rows are
            // cleared (unless the caller fixed the cost center), then the default work center is
            // written.
            case "costcenter":
                // 带出核算组织
                updateAccountorg();
                // 清空分录
                clearEntity();
                // 带出默认工作中心
                updateWorkCenter();
                break;
            case "costobject":
                upMaterial(rowIndex);
                // The default work hours are set only when the row had no cost object before, that
                // is, on the first pick and not when one cost object replaces another.
                if (changeData.getOldValue() == null) {
                    setResourceUnitValue(rowIndex);
                }
                break;
            case "facthour":
                // Passing -1 makes the helper fall back to the entry row that is current.
                setResourceUnitValue(-1);
                break;
            case "org":// 核算组织，控制生产组织可见性
                changManuorgStatus();
                break;
            case "workcenter":// 工作中心，带出成本中心
                updateCostCenter();
                break;
            case "manuorg":
                // A new production org clears the route, and both branches blank the process
                // fields that come from the route.
                this.getModel().setValue("route", null);
                cleaRouteInfo();
                break;
            case "route":
                cleaRouteInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Blanks the header-level processseq and operationno values; no row index is given.
     */
    private void cleaRouteInfo() {
        this.getModel().setValue("processseq", "");
        this.getModel().setValue("operationno", "");
    }

    /**
     * When an imported value for workcenter matches more than one record, trims the candidate list
     * in place to work centers that fit the row's org, production org and cost center. Each of
     * those ids is taken from the source row's "id" or, failing that, looked up by "number". Other
     * fields and single matches are left as they are.
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            List<Object> baseData = entry.getValue();
            BasedataItem basedataItem = entry.getKey();
            if (!CadEmptyUtils.isEmpty(baseData) && baseData.size() > 1) {
                if ("workcenter".equals(basedataItem.getFieldKey())) {
                    Object source = e.getSource();
                    // The event source is cast to RowMapper to reach the raw imported row, whose
                    // org-type entries are maps with "id" or "number".
                    @SuppressWarnings("unchecked") Map<String, Object> sourceObj = ((RowMapper) source).getSourceObj();
                    @SuppressWarnings("unchecked") Map<String, Object> orgInfo = (Map<String, Object>) sourceObj.get("org");
                    @SuppressWarnings("unchecked") Map<String, Object> manuOrgInfo = (Map<String, Object>) sourceObj.get("manuorg");
                    @SuppressWarnings("unchecked") Map<String, Object> costCenterInfo = (Map<String, Object>) sourceObj.get("costcenter");

                    // Ids that cannot be resolved stay 0 and are then skipped by
                    // getWorkCenterFilter.
                    long orgId = 0L;
                    long manuOrgId = 0L;
                    long costCenterId = 0L;

                    if (!CadEmptyUtils.isEmpty(orgInfo)) {
                        if (orgInfo.get("id") != null) {
                            orgId = (Long) orgInfo.get("id");
                        } else {
                            String orgNumber = String.valueOf(orgInfo.get("number"));
                            QFilter numberQFilter = new QFilter("number", "=", orgNumber);
                            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id",
                                    numberQFilter.toArray());
                            if (org != null) {
                                orgId = org.getLong("id");
                            }
                        }
                    }

                    if (!CadEmptyUtils.isEmpty(manuOrgInfo)) {
                        if (manuOrgInfo.get("id") != null) {
                            manuOrgId = (Long) manuOrgInfo.get("id");
                        } else {
                            String manuOrgNumber = String.valueOf(manuOrgInfo.get("number"));
                            QFilter numberQFilter = new QFilter("number", "=", manuOrgNumber);
                            DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id",
                                    numberQFilter.toArray());
                            if (manuOrg != null) {
                                manuOrgId = manuOrg.getLong("id");
                            }
                        }
                    }

                    if (!CadEmptyUtils.isEmpty(costCenterInfo)) {
                        if (costCenterInfo.get("id") != null) {
                            costCenterId = (Long) costCenterInfo.get("id");
                        } else {
                            String costCenterNumber = String.valueOf(costCenterInfo.get("number"));
                            QFilter numberQFilter = new QFilter("number", "=", costCenterNumber);
                            // When the accounting org is known, the cost-center number lookup is
                            // limited to cost centers of that org.
                            if (!CadEmptyUtils.isEmpty(Long.valueOf(orgId))) {
                                numberQFilter.and("accountorg", "=", Long.valueOf(orgId));
                            }
                            DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter",
                                    "id", numberQFilter.toArray());
                            if (costCenter != null) {
                                costCenterId = costCenter.getLong("id");
                            }
                        }
                    }

                    List<QFilter> workCenterFilter = getWorkCenterFilter(orgId, manuOrgId, costCenterId);
                    // If none of the three ids resolved, the filter list is empty and the
                    // candidates stay untouched.
                    if (!CadEmptyUtils.isEmpty(workCenterFilter)) {
                        // When the import searched by number, the same number is added so only
                        // work centers with that number are queried.
                        if ("number".equals(basedataItem.getSearchKey())) {
                            workCenterFilter.add(new QFilter("number", "=", basedataItem.getSearchValue()));
                        }

                        List<Object> workCenterIds = QueryServiceHelper.queryPrimaryKeys(basedataItem.getEntityNumber(),
                                workCenterFilter.toArray(new QFilter[0]), null, -1);
                        // Example: candidates [11, 12] and query result [12, 40] leave [12]. If
                        // the query returns nothing, both candidates are kept instead of dropping
                        // every match.
                        if (!CadEmptyUtils.isEmpty(workCenterIds)) {
                            baseData.retainAll(workCenterIds);
                        }
                    }
                }
            }
        }

    }

    /**
     * Fills the cost center from the work center only when the cost center is empty and a work
     * center is set. It looks for a cost-center source map, valid now (effectdate <= now <
     * expdate), whose entry points to this work center with sourcetype mpdm_workcentre, and takes
     * the one row queryOne returns.
     */
    private void updateCostCenter() {
        long costCenter = this.getModel().getDataEntity().getLong("costcenter.id");
        long workCenter = this.getModel().getDataEntity().getLong("workcenter.id");
        if (CadEmptyUtils.isEmpty(Long.valueOf(costCenter)) && !CadEmptyUtils.isEmpty(Long.valueOf(workCenter))) {
            Date now = new Date();
            QFilter qFilter = new QFilter("entryentity.sourcedata", "=", workCenter);
            qFilter.and("entryentity.sourcetype", "=", "mpdm_workcentre");
            qFilter.and("effectdate", "<=", now);
            qFilter.and("expdate", ">", now);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_costcentersourcemap", "costcenter",
                    new QFilter[]{qFilter});
            if (dynamicObject != null) {
                this.getModel().setValue("costcenter", Long.valueOf(dynamicObject.getLong("costcenter")));
            }
        }
    }

    // 带出默认工作中心
    private void updateWorkCenter() {
        // The writes are wrapped in beginInit/endInit and the field is refreshed with updateView.
        // The work center is always cleared first and then set to the first id getWorkCenter
        // returns, in query order.
        this.getModel().beginInit();
        this.getModel().setValue("workcenter", null);// 清空
        long costCenter = this.getModel().getDataEntity().getLong("costcenter.id");
        if (!CadEmptyUtils.isEmpty(Long.valueOf(costCenter))) {
            List<Long> workCenter = getWorkCenter(Long.valueOf(costCenter));
            if (!workCenter.isEmpty()) {
                this.getModel().setValue("workcenter",
                        workCenter.get(0));
            }
        }
        this.getView().updateView("workcenter");
        this.getModel().endInit();
    }

    /**
     * Entity name of the bound model, passed to the org, permission and cost-center helpers; it is
     * protected, so a subclass can override it.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * New is cancelled with a tip when OrgHelper finds no accounting org the user may pick for
     * this bill and app.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "bar_new":
                // 校验组织
                List<ComboItem> orgComboItemList = OrgHelper.getOrgComboItems(this.getBillEntityId(),
                        this.getView().getFormShowParameter().getAppId());
                if (CadEmptyUtils.isEmpty(orgComboItemList)) {
                    this.getView()
                            .showTipNotification(
                                    String.format(ResManager.loadKDString("请输入核算组织。", "ResourceUseBillEditPlugin_1",
                                            "macc-sca-form", new Object[0])));
                    evt.setCancel(true);
                }

                break;
            default:
                break;
        }
    }

    /**
     * After the searchup operation has run, the source bills are opened; other operations need
     * nothing more here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "searchup": // 上查
                searchUpBill();
                break;
            default:
                break;
        }
    }

    /**
     * 多应用支持,导入前设置appnum数据包
     *
     * @param e 导入数据事件参数
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // The import is dropped when the form has no app id, because the appnum written below
        // would be empty.
        super.beforeImportData(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appId)) {
            e.setCancel(true);
            getView().showTipNotification(
                    ResManager.loadKDString("未获取到应用标识，请重新导入。",
                            "ResourceUseBillEditPlugin_13", "macc-sca-form", new Object[0]));
            return;
        }
        Map<String, Object> importData = e.getSourceData();
        Object bizdate = importData.get("bizdate");// 业务日期
        Object bookdate = importData.get("bookdate");// 记账日期
        // 记账日期为空时取业务日期
        if (bizdate != null && bookdate == null) {
            importData.put("bookdate", bizdate);
        }
        importData.put("appnum", appId);
    }

    /**
     * 上查操作
     */
    private void searchUpBill() {
        // A bill with no srcbillid has no source to open, so only a tip is shown.
        Long srcBillId = (Long) this.getModel().getValue("srcbillid");
        if (CadEmptyUtils.isEmpty(srcBillId)) {
            this.getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统导入，不能上查。",
                    "ResourceUseBillEditPlugin_11", "macc-sca-form", new Object[0]));
            return;
        }
        DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
        String source = srcBillType == null ? null : srcBillType.getString("id");

        // Without a source bill type, the id is checked in five entities one after another; every
        // entity that returns a row opens its own view.
        if (CadEmptyUtils.isEmpty(source)) {
            QFilter[] srcBillIdQf = new QFilter[]{new QFilter("id", "=", srcBillId)};
            showSearchBill("sfc_processreportbill", srcBillIdQf);
            this.showSearchBill("prop_processreportbill", srcBillIdQf);
            this.showSearchBill("sfc_reportresource_adjust", srcBillIdQf);
            this.showSearchBill("pom_mftorderreport", srcBillIdQf);
            this.showSearchBill("om_processreport", srcBillIdQf);
        } else {
            // With a known type, that bill type is opened directly with the single source id.
            SrcBillShowerUtils.showSearchUpBill(this.getView(), source, Collections.singletonList(srcBillId));
        }
    }

    /**
     * Runs the id query on one entity and opens a view only when rows come back, passing every id
     * returned.
     */
    private void showSearchBill(String entity, QFilter[] srcBillIdQf) {
        DynamicObjectCollection srcBillIds = QueryServiceHelper.query(entity, "id", srcBillIdQf);
        if (!srcBillIds.isEmpty()) {
            SrcBillShowerUtils.showSearchUpBill(this.getView(), entity,
                    DynamicObjectHelper.getFieldList(srcBillIds, "id"));
        }
    }

    /**
     * 带出物料等
     */
    private void upMaterial(int changeRowIndex) {
        // Uses the changed row when its index is 0 or more, else the current row. Example: current
        // row 2 with change row 0 writes to row 0; with -1 it writes to row 2. It then copies six
        // values from the cost object, with bomversion going into version, or clears all six when
        // the cost object is empty.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (changeRowIndex >= 0 && index != changeRowIndex) {
            index = changeRowIndex;
        }
        DynamicObject costObject = (DynamicObject) this.getModel()
                .getValue("costobject", index);
        if (!CadEmptyUtils.isEmpty(costObject)) {
            this.getModel().setValue("material", Long.valueOf(costObject.getLong("material.id")), index);
            this.getModel().setValue("sotype", costObject.getString("sotype"), index);
            this.getModel().setValue("srcbillnumber", costObject.getString("srcbillnumber"), index);
            this.getModel().setValue("srcbillrow", costObject.getBigDecimal("srcbillrow"), index);
            this.getModel().setValue("auxpty", Long.valueOf(costObject.getLong("auxpty.id")), index);
            this.getModel().setValue("version", Long.valueOf(costObject.getLong("bomversion.id")), index);
        } else {
            this.getModel().setValue("material", null, index);
            this.getModel().setValue("sotype", null, index);
            this.getModel().setValue("srcbillnumber", null, index);
            this.getModel().setValue("srcbillrow", null, index);
            this.getModel().setValue("auxpty", null, index);
            this.getModel().setValue("version", null, index);
        }
    }

    /**
     * 工时为空时设置默认值
     */
    private void setResourceUnitValue(int changeRowIndex) {
        // Uses the same row rule as upMaterial. workhour is set to 10 only when it is null, so an
        // existing value, zero included, is kept.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (changeRowIndex >= 0 && index != changeRowIndex) {
            index = changeRowIndex;
        }

        IDataModel model = this.getModel();

        if (this.getModel().getValue("workhour", index) == null) {
            model.setValue("workhour", Long.valueOf(10L), index);
        }
    }

    /**
     * 初始该核算组织和成本中心
     *
     * @param os 单据状态
     */
    private void initOrgAndCostcenter(OperationStatus os) {
        // Runs only for new bills and reads the custom parameters orgId, costaccount and
        // costcenter. The org field is locked whether a value was passed or not. A passed cost
        // center also derives the org, and a passed cost account is pushed to the view.
        if (OperationStatus.ADDNEW.equals(os)) {
            FormShowParameter fsp = getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("orgId"); // 核算组织
            Object costAccount = fsp.getCustomParam("costaccount");// 核算账簿
            Object costcenter = fsp.getCustomParam("costcenter");// 成本中心
            if (accountorg != null && !"".equals(accountorg.toString())) {
                this.getModel().setValue("org", accountorg);
                this.getView().setEnable(Boolean.FALSE, new String[]{"org"});
            } else {
                this.getModel().setValue("org", null);// 输入过的值改成null
                this.getView().setEnable(Boolean.FALSE, new String[]{"org"});
            }
            if (costcenter != null && !"".equals(costcenter.toString())) {
                this.getModel().setValue("costcenter", costcenter);
                updateAccountorg();
            }
            if (costAccount != null && !"".equals(costAccount.toString())) {
                this.getModel().setValue("costaccount", costAccount);
                this.getView().updateView("costaccount");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The open status from the show parameter decides whether the new-bill defaults are
        // applied.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        initOrgAndCostcenter(os);
    }

    /**
     * 根据成本中心带出核算组织
     */
    private void updateAccountorg() {
        // Derives the header org from the cost center's accountorg only when the caller passed no
        // "org" custom parameter. The org field is unlocked just long enough to write the value
        // and then locked again; query.get(0) is the single selected accountorg column.
        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
        if (costcenter != null) {
            FormShowParameter fsp = getView().getFormShowParameter();
            Object accountorg = fsp.getCustomParam("org"); // 核算组织
            if (accountorg == null || "".equals(accountorg.toString())) {
                long costcenterId = costcenter.getLong("id");
                QFilter costcenterFilter = new QFilter("id", "=", costcenterId);
                DynamicObject query = QueryServiceHelper.queryOne("bos_costcenter", "accountorg",
                        new QFilter[]{costcenterFilter});
                this.getView().setEnable(Boolean.TRUE, new String[]{"org"});
                this.getModel().setValue("org", query.get(0));
                this.getView().setEnable(Boolean.FALSE, new String[]{"org"});
            }
        }
    }

    /**
     * 清空分录
     */
    private void clearEntity() {
        // Runs only when the caller did not fix the cost center. Every row is deleted by index and
        // one blank row is added, so the grid never stays empty. Example: 3 rows gives indexes {0,
        // 1, 2} deleted, then 1 new row.
        FormShowParameter fsp = getView().getFormShowParameter();
        Object costcenter = fsp.getCustomParam("costcenter");
        if (costcenter == null || "".equals(costcenter.toString())) {
            // 清空分录
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            int[] entryRows = new int[entryRowCount];
            for (int i = 0; i < entryRowCount; i++) {
                entryRows[i] = i;
            }
            this.getModel().deleteEntryRows("entryentity", entryRows);
            // 重新增加一行
            this.getModel().createNewEntryRow("entryentity");
        }
    }

    /**
     * 获取用户可用核算组织下的成本中心
     */
    @SuppressWarnings("unused")
    private List<Long> getCostCenterByUser() {
        List<ComboItem> accountOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(),
                this.getView().getFormShowParameter().getAppId());

        List<Long> ids = new ArrayList<>(accountOrgs.size());
        for (ComboItem comboItem : accountOrgs) {
            ids.add(Long.valueOf(comboItem.getValue()));
        }
        List<QFilter> filters = new ArrayList<>();
        if (!accountOrgs.isEmpty()) {
            filters.add(new QFilter("accountorg", "in", ids));
        }
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));

        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name",
                filters.toArray(new QFilter[0]));
        if (!CadEmptyUtils.isEmpty(costCenter)) {
            List<Long> centerIds = new ArrayList<>();
            for (DynamicObject center : costCenter) {
                Long id = center.getLong("id");
                if (!centerIds.contains(id)) {
                    centerIds.add(id);
                }
            }
            return centerIds;
        }
        return null;
    }

    /**
     * 核算组织获取成本中心
     */
    private List<Long> getCostCenterByOrg(long org) {
        // Loads the cost centers that pass the helper's filter for this org (the other arguments
        // null) and returns their ids in load order with repeats dropped. It returns null when
        // none load.
        List<QFilter> filters = new ArrayList<>();
        filters.add(CostCenterHelper.getCostCenterFilter(org, null, null, null));
        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name",
                filters.toArray(new QFilter[0]));
        if (!CadEmptyUtils.isEmpty(costCenter)) {
            List<Long> centerIds = new ArrayList<>();
            for (DynamicObject center : costCenter) {
                Long id = center.getLong("id");
                if (!centerIds.contains(id)) {
                    centerIds.add(id);
                }
            }
            return centerIds;
        }

        return null;
    }

    /**
     * 根据是否开启多生产组织控制生产组织可见性
     */
    private void changManuorgStatus() {
        // The production-org field is shown only when a header org is set and that org has
        // multiple factories enabled; in every other case it is hidden.
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }

    /**
     * 获取默认工作中心
     */
    private List<Long> getWorkCenter(Long costCenter) {
        // Returns the work center ids from the cost-center source maps of this cost center that
        // are valid now and whose entries have sourcetype mpdm_workcentre, one per matching entry
        // row. It returns an empty list, not null, when none match, which lets callers call
        // isEmpty directly.
        List<Long> list = new ArrayList<>(10);
        Date now = new Date();
        QFilter qFilter = new QFilter("costcenter", "=", costCenter);
        qFilter.and("effectdate", "<=", now);
        qFilter.and("expdate", ">", now);
        qFilter.and("entryentity.sourcetype", "=", "mpdm_workcentre");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_costcentersourcemap",
                "entryentity.sourcedata as workcenter", new QFilter[]{qFilter});
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(r -> list.add(r.getLong("workcenter")));

        }
        return list;
    }
}
