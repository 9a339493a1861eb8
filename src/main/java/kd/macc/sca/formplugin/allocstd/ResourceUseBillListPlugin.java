/*
 * Runs the resource-use collection bill list. It narrows list rows, filter lookups and cost
 * centers to the chosen accounting org, cost book, production org and cost centers. It checks
 * those choices before the new and import buttons run, and imports source data into bills.
 * Handlers pass choices to each other through page-cache keys; for example, the cost centers
 * picked in the filter panel are later read by the import. An import runs as a progress task that
 * stores a result map as JSON under responseInfo. The progress close callback reads that map and
 * may offer the collection report, which the confirm callback then opens from the same entry.
 */
package kd.macc.sca.formplugin.allocstd;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.SysImpEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.servicehelper.ResourceUseServiceHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * Most handlers take the first element of the base plugin's org cache as the accounting org, and
 * fall back to "0" when the cache is null or empty. For example, a cache of [1001, 1002] gives
 * "1001".
 */
public class ResourceUseBillListPlugin extends BaseOrgAndCostAccountListPlugin
{
    private final static String PAGECACHE_COSTCENTERSET     = "costcenterset";
    /**
     * Action id that the import's progress close callback carries; closedCallBack matches it to
     * pick the import-result branch.
     */
    private static final String IMPORT_RESULT = "importResult";

    /**
     * Passes the book date cached on this list to any bill form opened from it, as the custom
     * param bookdate.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter bsp = e.getParameter();
        String bookDate = this.getPageCache().get("bookdate");
        bsp.setCustomParam("bookdate", bookDate);
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<Object> orgCache = this.getOrgCache();
        // The cost book id falls back to 0 when the page cache holds none, in the same way the org
        // falls back to "0".
        String org = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
        Long costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get(COSTACCOUNT_FIELD)) ? Long.valueOf(0L) : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
        // Only a chosen cost book that is not a common one has its org and cost book conditions
        // rebuilt by GroupCostHelper. With no book (0) or a common book, the filters from the base
        // class stay as they are.
        if (costAccountId != 0L && !GroupCostHelper.isCommonCostAccount(costAccountId)) {
            GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD, CadEmptyUtils.isEmpty(org) ? 0L : Long.parseLong(org), COSTACCOUNT_FIELD, costAccountId);
        }

        // The cost center and production org conditions come from the base plugin, and each is
        // added only when the base plugin returns one.
        QFilter costCenterFilter = getCostCenterFilter();
        if (costCenterFilter != null) {
            e.getQFilters().add(costCenterFilter);
        }

        QFilter manuOrgFilter = getManuOrgQFilter();
        if (manuOrgFilter != null) {
            e.getQFilters().add(manuOrgFilter);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The org entry here is a JSON list of org id strings, not the org cache; only its first
        // entry is parsed, and an empty list leaves the org as 0.
        String accountOrgId = this.getPageCache().get("org");

        // Each filter field whose name starts with costcenter is limited to the cost centers
        // CostCenterHelper allows for the org, app and bill entity, and also to enabled ones with
        // org duty 4.
        if (fieldName.startsWith("costcenter")) {
            if (!CadEmptyUtils.isEmpty(accountOrgId)) {
                List<String> orgIds = (List<String>) SerializationUtils.fromJsonString(accountOrgId,List.class);
                long orgId = 0L;
                if(!CadEmptyUtils.isEmpty(orgIds)){
                    orgId = Long.parseLong(orgIds.get(0));
                }
                args.getQfilters().add(CostCenterHelper.getCostCenterFilter(orgId,null, this.getView().getFormShowParameter().getAppId(),this.getBillEntityId()));  // 成本中心
                args.getQfilters().add(new QFilter("orgduty", "=", Long.valueOf(4L)).and(new QFilter("enable", "=", "1"))); // 生产部门
            } else {
                // With no org cached, the cost center lookup gets a condition that is never true,
                // so it lists nothing instead of every center.
                args.getQfilters().add(QFilter.of("1=0",new Object[0]));
            }
        }
        if(fieldName.startsWith("manuorg")){
            // With no org cached, the production org lookup gets no added condition.
            if(CadEmptyUtils.isEmpty(accountOrgId)){
                return;
            }
            // Production orgs are limited to those the user has permission for under the chosen
            // accounting org, the first of the cached org list.
            List<Object> orgCache = this.getOrgCache();
            long orgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? 0L : Long.parseLong(String.valueOf(orgCache.get(0)));
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId,this.getBillEntityId(),AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            args.getQfilters().add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The new button and the three import buttons are cancelled with a tip when the accounting
        // org or the cost book is missing, so the click does not reach itemClick.
        String key = evt.getItemKey();
        switch (key) {
            case "tblnew":
                List<Object> orgCache = this.getOrgCache();
                String acctOrgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));


                String costAccountId = this.getPageCache().get("costaccount");
                if (CadEmptyUtils.isEmpty(acctOrgId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ResourceUseBillListPlugin_1", "macc-sca-form"));
                    evt.setCancel(true);
                    return;
                }

                if (CadEmptyUtils.isEmpty(costAccountId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "ResourceUseBillListPlugin_2", "macc-sca-form"));
                    evt.setCancel(true);
                    return;
                }
                break;
            case "importdata":
            case "sysimport":
            case "sysimportcover":
                // The import buttons repeat the same two checks as the new button, reading the org
                // cache and the costaccount entry again because the new-button branch did not run.
                orgCache = this.getOrgCache();
                acctOrgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
                costAccountId = this.getPageCache().get("costaccount");

                if (CadEmptyUtils.isEmpty(acctOrgId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ResourceUseBillListPlugin_1", "macc-sca-form"));
                    evt.setCancel(true);
                    return;
                }

                if (CadEmptyUtils.isEmpty(costAccountId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "ResourceUseBillListPlugin_2", "macc-sca-form"));
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        // Stores the cost centers picked in the costcenter.id filter for the accounting org as a
        // JSON list under multiselectcostcenters. importSysDataToBill reads this list back to
        // decide which centers to import.
        super.filterContainerSearchClick(e);
        List<Object> orgCache = this.getOrgCache();
        String org = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
        if(!CadEmptyUtils.isEmpty(org)){
            List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(e, "costcenter.id", Long.parseLong(org));
            getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<Object> orgCache = this.getOrgCache();
        String orgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
        QFilter filter;
        // With an org, the cost center filter comes from CostCenterHelper and is narrowed to the
        // cached production org when one is set. Otherwise it covers the user's permitted orgs
        // that OrgUnitServiceHelper.filterOrgDuty keeps for "10", matched on accountorg.
        if (!StringUtils.isEmpty(orgId)) {
            String manuOrgId = this.getPageCache().get(MANUORG_FIELD);

            List<Long> manuOrgList = new ArrayList<>();
            if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                manuOrgList.add(Long.parseLong(manuOrgId));
            }
            filter = CostCenterHelper.getCostCenterFilter(Long.parseLong(orgId), manuOrgList, this.getView().getFormShowParameter().getAppId(), getBillEntityId());
        } else {
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            filter = new QFilter("accountorg", "in", orgIds);
        }
        // 成本中心加上启用和部门的过滤条件
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        // Only enabled cost centers with org duty 4 that pass the filter are read. Their ids are
        // cached as a JSON array under costcenterset, and a null or empty result caches [].
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[]{filter, enableFilter, orgdutyFilter});

        Set<Long> costCenterSet = new HashSet<>(10);
        if(!CollectionUtils.isEmpty(ccs)){
            ccs.forEach(cc -> costCenterSet.add(cc.getLong("id")));
        }
        this.getPageCache().put("costcenterset", JSON.toJSONString(costCenterSet));
        // The multi-select list is reset to an empty JSON array each time the filter panel
        // initialises. An import that follows without a search then falls back to the single
        // cached cost center or to the production org's centers.
        this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList<>()));

        // aca 应用下隐藏 factuse、factbatch
        String appNum = AppIdHelper.getCurAppNum(this.getView());
        // Uses the current app number, so the factuse and factbatch filter fields are hidden only
        // under aca.
        if ("aca".equals(appNum)) {
            this.getView().setVisible(false, "factuse", "factbatch");
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        List<Object> orgCache;
        switch (key) {
            // 系统导入
            case "sysimport":
                importSysDataToBill(SysImpEnum.SYSIMPORT.getValue());
                break;
            // A cover import first checks that the user has the add right on sca_resourceuse for
            // the accounting org, and stops with an error if not. A plain system import has no
            // such check in this handler.
            case "sysimportcover":
                // 校验当前组织的新增权限
                orgCache = this.getOrgCache();
                String acctOrgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
                if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(),acctOrgId, false,this.getView().getFormShowParameter().getAppId(), "sca_resourceuse","47156aff000000ac")){
                    this.getView().showErrorNotification(ResManager.loadKDString("无“资源耗用量归集”的“新增”权限，请联系管理员。", "ResourceUseBillListPlugin_19", "macc-sca-form"));
                    return;
                }
                importSysDataToBill(SysImpEnum.SYSIMPORTCOVER.getValue());
                break;
            case "searchup":
                searchUpBill();
                break;
            case "colreport":
                viewColReport();
                break;
            case "searchconfig":
                searchConfig();
                break;
        }
    }

    private void searchConfig() {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Does nothing without a selected row. Otherwise the selected bill ids go to
        // ImportServiceHelper.seachConfig for sca_resourceuse.
        if(rows.size() == 0) return;
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(),"sca_resourceuse",this.getView());

    }

    private void viewColReport() {
        // Opens the cad_colreport list, passing the app id, the accounting org and the
        // resource-use collection object as custom params for that list to use.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport", true, 1,false);
        List<Object> orgCache = this.getOrgCache();
        String acctOrgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
        listShowParameter.setCustomParam("appnum",this.getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam("org",acctOrgId);
        listShowParameter.setCustomParam("colobj", CollectObjectEnum.RESOURCE_USE.getObj());
        listShowParameter.setCaption(ResManager.loadKDString("资源耗用量归集报告","ResourceUseBillListPlugin_11","macc-sca-form"));
        this.getView().showForm(listShowParameter);

    }

    private void searchUpBill() {
        // 上查选中单据的来源单据
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if(rows.size() > 0){
            Object[] primaryKeys = rows.getPrimaryKeyValues();
            // Maps each source bill type of the selected rows to its source bill ids. An empty map
            // means none of the selected rows has a source bill id, so there is nothing to look
            // up.
            Map<String, List<Object>> probillEntryIdMap = getProbillEntryIds(primaryKeys);
            if(CadEmptyUtils.isEmpty(probillEntryIdMap)){
                this.getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统导入，不能上查。", "ResourceUseBillListPlugin_13", "macc-sca-form"));
                return;
            }

            for (Map.Entry<String, List<Object>> probill : probillEntryIdMap.entrySet()) {
                String source = probill.getKey();
                switch (source){
                    // Type "0" means no source type was recorded, so the ids are tried against six
                    // report entities and each entity with a match is opened. For example, ids {7,
                    // 9} found only in sfc_processreportbill open just that one.
                    case "0":
                        QFilter[] srcBillIdQf  = new QFilter[]{new QFilter("id", "in", probill.getValue())};
                        showSearchBill("sfc_processreportbill", srcBillIdQf);
                        showSearchBill("sfc_reportresource_adjust", srcBillIdQf);
                        showSearchBill("pom_mftorderreport", srcBillIdQf);
                        showSearchBill("om_processreport", srcBillIdQf);
                        showSearchBill("prop_processreportbill", srcBillIdQf);
                        showSearchBill("prop_mftorderreport", srcBillIdQf);
                        break;
                    default:
                        // A recorded type is used directly as the entity to show for its ids.
                        SrcBillShowerUtils.showSearchUpBillOrList(getView(), source, probill.getValue(), null);
                        break;
                }
            }
        }
    }

    /**
     * Reads only rows whose source bill id is above 0, and groups their source ids by source bill
     * type; a null or blank type is stored as "0". For example, rows (id 1, src 7, blank) and (id
     * 2, src 8, T) give {"0": [7], "T": [8]}.
     */
    private static Map<String, List<Object>> getProbillEntryIds(Object[] objIds) {
        Map<String, List<Object>> probillEntryIdMap = new HashMap<>(10);
        // 上查单据
        QFilter filter = new QFilter("id", "in", objIds);
        filter.and(new QFilter("srcbillid", ">", 0L));
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_resourceuse", "id,srcbillid,srcbilltype", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(rows)) {
            return probillEntryIdMap;
        }
        for (DynamicObject row : rows) {
            String srcbilltype = ("0");
            if (row.get("srcbilltype") == null || CadEmptyUtils.isEmpty(row.getString("srcbilltype"))) {
                srcbilltype = ("0");
            } else {
                srcbilltype = row.getString("srcbilltype");
            }
            probillEntryIdMap.computeIfAbsent(srcbilltype, p -> new ArrayList<>(10)).add(row.getLong("srcbillid"));
        }
        return probillEntryIdMap;
    }

    /**
     * Queries the entity for the given ids and opens a bill or list only when at least one exists,
     * so the six-entity search in searchUpBill opens nothing for entities without a match.
     */
    private void showSearchBill(String entity, QFilter[] srcBillIdQf) {
        DynamicObjectCollection srcBillIds = QueryServiceHelper.query(entity, "id", srcBillIdQf);
        if (!srcBillIds.isEmpty()) {
            SrcBillShowerUtils.showSearchUpBillOrList(this.getView(), entity,
                    DynamicObjectHelper.getFieldList(srcBillIds, "id"), null);
        }
    }

    /**
     * 导入数据逻辑
     * @param impType 导入类型
     */
    private void importSysDataToBill(String impType) {
        /*
         * 1、获取选择的归集组织、核算组织、成本中心
         */
        List<Object> orgCache = this.getOrgCache();
        // The cost book and the single cost center are read from the page cache. Both are parsed
        // to long further down, so they must hold numeric ids once the empty checks pass.
        String orgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
        String costAccountId = this.getPageCache().get(COSTACCOUNT_FIELD);
        String costCenterId = this.getPageCache().get(COSTCENTER_FIELD);
        List<Long> costCenters = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ResourceUseBillListPlugin_1", "macc-sca-form"));
            return;
        }

        if (CadEmptyUtils.isEmpty(costAccountId)) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "ResourceUseBillListPlugin_2", "macc-sca-form"));
            return;
        }

        //消元组织
        Boolean isEliminPriceGrpAccount = (GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccountId)) || GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccountId))) && GroupCostHelper.isEliminPrice(Long.parseLong(costAccountId));

        /*
         * 2、判断成本中心是否为空，为空则根据生产组织获取成本中心；不为空则根据数据规则排除没有权限的成本中心。
         * 	 判断生产组织是否为生产一体化组织，若为是则需根据生产组织找对应成本中心
         */
        List<Long> costCenterMultiSelect = (List)SerializationUtils.fromJsonString(this.getPageCache().get("multiselectcostcenters"), List.class);


        // Cost centers come from the filter-panel multi-select only when it holds two or more ids;
        // a list of exactly one falls through to the single cached cost center. For example, [11,
        // 12] imports both, while [11] with costcenter 12 cached imports only 12.
        if (!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1) {
            costCenters.addAll(costCenterMultiSelect);
        } else if (!CadEmptyUtils.isEmpty(costCenterId)) {
            costCenters.add(Long.parseLong(costCenterId));
        } else {
            // With neither a multi-select nor a single center, the centers come from
            // getCostCenterComboItemListByManuOrg for the accounting org and the cached production
            // org.
            String manuOrgId = this.getPageCache().get("manuorg");
            List<ComboItem> comboItems = this.getCostCenterComboItemListByManuOrg(orgId, manuOrgId);
            if (!CadEmptyUtils.isEmpty(comboItems)) {
                comboItems.forEach(p->costCenters.add(Long.parseLong(p.getValue())));
            }

            // A multi-factory org with no mapped center stops here. Other orgs carry on even when
            // no center was found.
            boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId));
            if (isEnableMultiFactory && CadEmptyUtils.isEmpty(comboItems)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系。", "ResourceUseBillListPlugin_16", "macc-sca-form"));
                return;
            }
        }
        // Duplicate ids are dropped by the HashSet, and only cost centers the user's data rule
        // allows for the first accounting org are kept. None kept stops here, as the import takes
        // an empty list for all centers.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(), Collections.singletonList(Long
                .parseLong(orgId)), Sets.newHashSet(costCenters), "sca_resourceuse", this.getView().getFormShowParameter().getAppId());
        if (CadEmptyUtils.isEmpty(enableCostCenters)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有有权限的成本中心。", "ResourceUseBillListPlugin_22", "macc-sca-form"));
            return;
        }

        // Cost object rules are looked up for the accounting org, the cost book and the permitted
        // centers. A missing rule stops the import unless the book is a group or corporate-group
        // book with elimination pricing, and such books also skip the collection-scheme check
        // below.
        Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(Long.valueOf(Long.parseLong(orgId)), Long.valueOf(Long.parseLong(costAccountId)), enableCostCenters);
        if (!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(objRules)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有可用的成本核算对象规则。", "ResourceUseBillListPlugin_17", "macc-sca-form"));
            return;
        }

        // When the collection scheme switch is on, schemes are looked up by accounting org, cost
        // book and the calculation dimensions derived from the centers and rules, and an empty
        // result stops the import.
        if (!isEliminPriceGrpAccount && ImportServiceHelper.isStartCollConfigScheme()) {
            Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(Long.parseLong(orgId), enableCostCenters, objRules);
            List<DynamicObject> collConfigs = ImportServiceHelper.getCollConfigs(Long.parseLong(orgId), Long.parseLong(costAccountId), calDimensionIds, "sca_resourceuse", this.getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(collConfigs)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("没有可用的资源耗用量归集方案。", "ResourceUseBillListPlugin_18", "macc-sca-form"));
                return;
            }
        }

        // Production orgs are sent only for multi-factory orgs. When none is cached, every
        // production org the user may use under the accounting org is sent; otherwise the cached
        // one is sent. Other orgs send an empty list.
        Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
        List<Long> manuOrgs = new ArrayList<>(10);
        if(isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(this.getPageCache().get("manuorg"))){
            List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.parseLong(orgId), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            manuOrgs.addAll(userHasPermManuOrgs);
        }else if(isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(this.getPageCache().get("manuorg"))){
            manuOrgs.add(Long.parseLong(this.getPageCache().get("manuorg")));
        }

        // The same random id names the progress dialog and is passed to the import service and to
        // ProgressHelper.showError, so both report to this dialog.
        String progressId = UUID.randomUUID().toString();
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("导入数据","ResourceUseBillListPlugin_20","macc-sca-form"), ()->{
            Map<String,String> responseInfo = new HashMap<>(2);
            // Only a NumberFormatException is caught here. It becomes an error entry in the result
            // map and an error on the progress dialog instead of ending the task.
            try{
                responseInfo = ResourceUseServiceHelper.importResourceUse(impType, Long.parseLong(orgId), Long.parseLong(costAccountId), enableCostCenters,manuOrgs, this.getView().getFormShowParameter().getAppId(), progressId);
            }catch (NumberFormatException e){
                MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s","ResourceUseBillListPlugin_21","macc-sca-form"),e.toString()) ,responseInfo);
                ProgressHelper.showError(progressId,e.getMessage());
            }
            // The result map, which is empty when nothing was filled in, is cached as JSON so that
            // closedCallBack can read it after the progress dialog closes with IMPORT_RESULT.
            String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
            this.getPageCache().put("responseInfo", responseInfoStr);

        }, new CloseCallBack(this.getClass().getName(), IMPORT_RESULT));
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The loading mask is hidden before the action id is checked, so it is cleared for any
        // dialog that closes on this list.
        this.getView().hideLoading();
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case IMPORT_RESULT:
                BillList billList = (BillList)this.getControl("billlistap");
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // If the progress task wrote no result, nothing is shown and the list is not
                // refreshed.
                if (CadEmptyUtils.isEmpty(responseInfoStr))
                    return;
                Map<String, String> responseInfo = (Map<String, String>)SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                // A confirm type refreshes the list and then asks whether to open the report,
                // sending the answer to confirmCallBack as showReport. Any other type is handed to
                // MsgUtils, which shows the message and refreshes the list.
                if ("confirm".equals(responseInfo.get("type"))) {
                    billList.refresh();
                    this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showReport", this));
                    break;
                }
                MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Acts only on a Yes answer. The report id is taken from the result map cached by the
        // import, not from the event.
        if (MessageBoxResult.Yes.equals(result))
            switch (callBackId) {
                case "showReport":
                    String responseInfoStr = this.getPageCache().get("responseInfo");
                    if (CadEmptyUtils.isEmpty(responseInfoStr))
                        return;
                    Map<String, String> responseInfo = (Map<String, String>)SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                    showColReport(responseInfo.get("colReportId"));
                    break;
            }
    }


    /**
     * Opens one collection report bill, chosen by id, in a new main tab, with the same caption as
     * the report list.
     */
    private void showColReport(String colReportId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_colreport");
        billShowParameter.setCustomParam("id", colReportId);
        billShowParameter.setCaption(ResManager.loadKDString("资源耗用量归集报告","ResourceUseBillListPlugin_11","macc-sca-form"));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    private void refreshData() {

        QFilter opraFilter = new QFilter("entryentity.opra", "=", 0L);
        DynamicObjectCollection resourcUses = QueryServiceHelper.query("sca_resourceuse", "id,srcbillid,entryentity.opra opra", new QFilter[]{opraFilter});
        Set<Long> ids = new HashSet<>(10);
        Set<Long> srcIds = new HashSet<>(10);
        for (DynamicObject resourcUse : resourcUses) {
            ids.add(resourcUse.getLong("id"));
            srcIds.add(resourcUse.getLong("srcbillid"));
        }
        QFilter idFilter = new QFilter("id", "in", srcIds);
        DynamicObject[] processerProBills = BusinessDataServiceHelper.load("sfc_processreportbill",
                "id,sumentry.opra", new QFilter[]{idFilter});
        Map<Long, Long> opraMap = new HashMap<>(16);
        for (DynamicObject processerProBill : processerProBills) {
            opraMap.put(Long.valueOf(processerProBill.getLong("id")),
                    Long.valueOf(processerProBill.getDynamicObjectCollection("sumentry").get(0).getLong("opra.id")));
        }
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObject[] resourcUseOpras = BusinessDataServiceHelper.load("sca_resourceuse", "srcbillid,entryentity.opra",
                new QFilter[]{filter});
        for (DynamicObject resourcUseOpra : resourcUseOpras) {
            resourcUseOpra.getDynamicObjectCollection("entryentity").get(0).set("opra",
                    opraMap.get(resourcUseOpra.getLong("srcbillid")));
            resourcUseOpra.getDynamicObjectCollection("entryentity");
        }
        SaveServiceHelper.update(resourcUseOpras);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // In the SCA app the new, data-import and detail-import buttons are hidden before data
        // binds.
        if(AppIdHelper.isSCA(getView())){
            getView().setVisible(Boolean.FALSE,new String[]{"tblnew","importdata","importdetails"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        super.beforeCreateListColumns(o);

        Set<String> hiddenKeys = new HashSet<>(3);
        List<IListColumn> listColumns = o.getListColumns();
        // Columns are matched by their string form. The cost center, production org, bill number
        // and resource name columns are pinned, and all others are left as they are.
        for (IListColumn column : listColumns) {
            switch (column.toString()) {
                case "costcenter.number":
                    column.setFixed(true);
                    break;
                case "costcenter.name":
                    column.setFixed(true);
                    break;
                case "manuorg.number":
                    column.setFixed(true);
                    break;
                case "manuorg.name":
                    column.setFixed(true);
                    break;
                case "billno":
                    column.setFixed(true);
                    break;
                case "resource.name":
                    column.setFixed(true);
                    break;
                default:
                    break;
            }
        }

        // Only the price date column under the aca app is added to the set, so elsewhere the set
        // stays empty and no column is hidden.
        if("aca".equals(getView().getFormShowParameter().getAppId())){
            hiddenKeys.add("pricedate");
        }

        if(!CadEmptyUtils.isEmpty(hiddenKeys)){
            ListViewUtils.hiddenListColumn(o,hiddenKeys);
        }
    }
}
