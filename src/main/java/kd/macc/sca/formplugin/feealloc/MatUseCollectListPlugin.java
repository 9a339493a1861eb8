/*
 * List plugin for material-use collection bills, shared by the sca and aca apps. It narrows the
 * list and its filter-panel lookups to the accounting org, cost account and cost centers held in
 * the base class's org cache and page cache. It also starts a background import from internal
 * systems and reacts when that import's progress dialog closes. The import task writes its result
 * map to the page cache under "responseInfo". closedCallBack and the "showReport" confirm callback
 * read it back, and closedCallBack may then run material allocation and pass the result to
 * dealAllocRes. Cost center selections flow through the "multiselectcostcenters" key:
 * filterContainerInit resets it, filterContainerSearchClick fills it and fromInnerSysImport reads
 * it.
 */
package kd.macc.sca.formplugin.feealloc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.SysImpEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatAllocHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.servicehelper.MatUseServiceHelper;
import kd.macc.sca.algox.alloc.ScaMatAllocHelper;
import kd.macc.sca.common.helper.MatUseHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class MatUseCollectListPlugin extends BaseOrgAndCostAccountListPlugin {
    private static final Log logger = LogFactory.getLog(MatUseCollectListPlugin.class);
    /**
     * Page-cache key for the JSON set of cost center combo values that filterContainerInit
     * collects from the cost center name filter column.
     */
    private static final String PAGECACHE_COSTCENTERSET = "costcenterset";
    /**
     * Action id that ties the import progress dialog's close callback to the import-result branch
     * of closedCallBack.
     */
    private static final String closeBack_importResult = "importResult";
    /**
     * Allocation helper class for the aca app, loaded by name in closedCallBack and called through
     * ACA_METHODNAME with a (List, String, Map) signature.
     */
    private static final String ACA_CLASSPATH = "kd.macc.aca.algox.alloc.AcaMatAllocHelper";
    private static final String ACA_METHODNAME = "toAlloc";



    /**
     * Hides toolbar items by app. In sca the new and import items go. In aca, when the direct
     * material allocation background parameter is on, a wider set of new, import, delete, submit,
     * check, report, trace and refresh items is hidden. Any other app keeps its toolbar as is.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (AppIdHelper.isSCA(this.getView())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "importdata", "importdetails"});
        } else if ("aca".equals(AppIdHelper.getCurAppNum(this.getView())) && CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "sysimport_aca", "tbldel", "tblsubmit", "tblcheck", "colreport", "tbl_traceup", "baritemap", "tblrefresh"});

        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers click handling for these four toolbar items so that itemClick receives them.
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"tblnew", "sysimport", "tbl_traceup", "sysimport_aca"});
    }

    /**
     * Restricts the F7 pick lists in the filter panel to the accounting org currently held in the
     * org cache.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<Object> org = this.getOrgCache();
        // With no cached org the id falls back to "0", so the Long.parseLong calls below still get
        // a number.
        String accountorgId = org == null || CadEmptyUtils.isEmpty(org) ? "0" : String.valueOf(org.get(0));

        // Cost center lookups list only enabled centers that CostCenterHelper ties to this org,
        // app and bill entity.
        if (fieldName.startsWith("costcenter")) {
            args.getQfilters().add(CostCenterHelper.getCostCenterFilter(Long.parseLong(accountorgId), null, getAppId(), this.getBillEntityId()));
            args.getQfilters().add(new QFilter("enable", "=", "1"));
        }

        // Production org lookups list only orgs the user has permission on under the accounting
        // org. With no org id, the always-false "1=0" filter leaves the lookup empty.
        if (fieldName.startsWith("manuorg")) {
            if (!CadEmptyUtils.isEmpty(accountorgId)) {
                List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(Long.parseLong(accountorgId)), this.getBillEntityId(),
                        AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                args.getQfilters().add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
            } else {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        }
    }

    /**
     * Pins the org, cost center and bill number columns so they stay fixed while scrolling. It
     * then hides product group columns in sca and the source audit date column in every other app.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        List<String> toFixedColList = Lists.newArrayList("org.number", "org.name", "costcenter.number", "costcenter.name", "billno");
        listColumns.forEach(e -> {
            String fieldKey = e.getListFieldKey();
            if (toFixedColList.contains(fieldKey)) {
                e.setFixed(true);
            }
        });
        if ("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            ListViewUtils.hiddenListColumn(args, Sets.newHashSet("productgroup.name", "productgroup.number"));

        } else {
            ListViewUtils.hiddenListColumn(args, Sets.newHashSet("srcauditdate"));
        }
    }


    /**
     * Adds the cached org, cost account, cost center and production org conditions to the list
     * query.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<Object> org = this.getOrgCache();
        String accountorgId = org == null || CadEmptyUtils.isEmpty(org) ? "0" : String.valueOf(org.get(0));
        // A missing cost account in the page cache gives 0, which skips the group-cost reset. For
        // example, a cached "123" that is not a common cost account has its org and cost-account
        // conditions rewritten by GroupCostHelper.
        Long costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get(COSTACCOUNT_FIELD)) ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
        if (costAccountId != 0 && !GroupCostHelper.isCommonCostAccount(costAccountId)) {
            GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD, CadEmptyUtils.isEmpty(accountorgId) ? 0 : Long.parseLong(accountorgId), COSTACCOUNT_FIELD, costAccountId);
        }
        QFilter costCenterFilter = this.getCostCenterFilter();
        if (costCenterFilter != null) {
            e.getQFilters().add(costCenterFilter);
        }

        // The production org condition is added only when the accounting org runs in multi-factory
        // mode and the base class supplies a filter.
        if (!CadEmptyUtils.isEmpty(accountorgId) && OrgHelper.isOrgEnableMultiFactory(Long.parseLong(accountorgId))) {
            QFilter manuOrgQFilter = this.getManuOrgQFilter();
            if (manuOrgQFilter != null) {
                e.getQFilters().add(manuOrgQFilter);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    /**
     * Picks the collection entity for the app: sca_matusecollect for sca and aca_matusecollect
     * otherwise. It then checks the fixed permission item on that entity for the current user.
     * Both import branches in itemClick depend on this check.
     */
    private boolean checkPerm() {
        String appId = getView().getFormShowParameter().getAppId();
        String entityNum = "aca_matusecollect";
        if ("sca".equals(appId)) {
            entityNum = "sca_matusecollect";
        }
        return PermissionServiceHelper.hasSpecificPerm(RequestContext.getOrCreate().getCurrUserId(), appId, entityNum, "47156aff000000ac");
    }

    /**
     * Dispatches toolbar clicks. sysimport and sysimport_aca both start the import with SYSIMPORT,
     * and sysimportcover starts it with SYSIMPORTCOVER. The remaining keys open trace-up, the
     * collection report list or the collection config lookup. Unknown keys do nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "sysimport":
            case "sysimport_aca":
                boolean hasPrem = checkPerm();
                if (!hasPrem) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“材料耗用归集”的“新增”权限，请联系管理员。", "MatUseCollectListPlugin_23", "macc-sca-form"));
                    // Leaving the switch after the notification means no import starts without the
                    // permission.
                    break;
                }
                this.fromInnerSysImport(SysImpEnum.SYSIMPORT.getValue());
                break;
            case "sysimportcover":
                boolean hasPremSca = checkPerm();
                if (!hasPremSca) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“材料耗用归集”的“新增”权限，请联系管理员。", "MatUseCollectListPlugin_23", "macc-sca-form"));
                    break;
                }
                this.fromInnerSysImport(SysImpEnum.SYSIMPORTCOVER.getValue());
                break;
            case "tbl_traceup":
                this.traceUpSourceBill();
                break;
            case "colreport":
                this.viewColReport();
                break;
            case "searchconfig":
                this.searchConfig();
                break;
            default:

        }
    }

    /**
     * Hides the loading mask before anything else. Every return path therefore clears it,
     * including the early return when the import left no response.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        this.getView().hideLoading();
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case closeBack_importResult:
                BillList billList = this.getControl("billlistap");
                // Written by the background task in fromInnerSysImport just before the progress
                // dialog closes. An empty value means there is nothing to report.
                String responseInfoStr = this.getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                // A "confirm" response refreshes the list and asks whether to open the collection
                // report. The answer is handled under "showReport" in confirmCallBack.
                if ("confirm".equals(responseInfo.get("type"))) {
                    billList.refresh();
                    this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showReport", this));
                } else {
                    MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);

                    // 归集后材料耗用分配
                    String allocAfterMatCollect = CadBgParamUtils.getCadBgParamForString("allocAfterMatCollect", "0");

                    if ("1".equals(allocAfterMatCollect) && "success".equals(responseInfo.get("type"))) {
                        // 只有成功时，才能进行分配
                        String changed = responseInfo.get("changed");
                        // Allocation runs only when the import reported "changed" as "1". An
                        // import that altered nothing skips it.
                        if ("1".equals(changed)) {
                            List<Object> org = this.getOrgCache();
                            String orgIdStr = org == null || CadEmptyUtils.isEmpty(org) ? "0" : String.valueOf(org.get(0));
                            Long orgId = Long.parseLong(orgIdStr);
                            String costAccountIdStr = this.getPageCache().get(COSTACCOUNT_FIELD);
                            Long costAccountId = Long.parseLong(costAccountIdStr);
                            String appId = getView().getFormShowParameter().getAppId();

                            // Builds a single-entry list that describes the current org and cost
                            // account. An empty list ends the callback without allocating.
                            List<Map<String, Object>> costAccountList = getCostAccountMaps();
                            if (CadEmptyUtils.isEmpty(costAccountList)) {
                                return;
                            }
                            try {
                                AllocResult allocResult = new AllocResult();
                                // Chooses the allocation path in this order: the sca helper for
                                // sca, then the elimination-price path for group or joint-venture
                                // group cost accounts, then the aca helper by reflection for aca.
                                // Any other app id leaves the empty AllocResult, which
                                // dealAllocRes still handles.
                                if ("sca".equals(appId)) {
                                    allocResult = ScaMatAllocHelper.toAlloc(costAccountList, null);
                                } /** 特殊处理 集团合营消除价格账簿 start  **/
                                else if ((GroupCostHelper.isGroupCostAccount(costAccountId) || GroupCostHelper.isCropGroupCostAccount(costAccountId))
                                        && GroupCostHelper.isEliminPrice(costAccountId)) {
                                    // The elimination-price path uses only the first account map
                                    // and returns a plain message map. That map is wrapped as the
                                    // reason map of a new AllocResult so that dealAllocRes can
                                    // treat it like the other paths.
                                    Map<String, String> allocResponseInfo = MatAllocHelper
                                            .toAEcaAlloc(costAccountList.get(0), null);
                                    allocResult.setReasonMap(allocResponseInfo);
                                    /** 特殊处理 集团合营消除价格账簿 end **/
                                } else {
                                    if ("aca".equals(appId)) {
                                        // Instantiates the aca helper through its no-arg
                                        // constructor and calls toAlloc with the account list and
                                        // two nulls. The returned object is copied into an
                                        // AllocResult through a JSON round trip, because its type
                                        // is not referenced at compile time here.
                                        Class<?> doClass = Class.forName(ACA_CLASSPATH);
                                        Object obj = doClass.newInstance();
                                        Method method = doClass.getMethod(ACA_METHODNAME, List.class, String.class, Map.class);
                                        Object object = method.invoke(obj, costAccountList, null, null);
                                        allocResult = JSON.parseObject(JSON.toJSONString(object), AllocResult.class);
                                    }
                                }

                                dealAllocRes(allocResult);
                            } catch (Exception ex) {
                                logger.error("核算组织{}材料耗用分配失败。", orgId, ex);
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("材料耗用分配失败：%s", "MatUseCollectListPlugin_24", "macc-sca-form"), ex.getMessage()));

                            }
                        }
                    }

                }
                break;
        }
    }

    /**
     * 处理分配结果
     *
     * @param alloc
     */
    private void dealAllocRes(AllocResult alloc) {
        Map<String, String> reasonMap = alloc.getReasonMap();
        IFormView view = this.getView();
        if (alloc.isReportContainError()) {
            view.updateView("billlistap");
            this.getView().showConfirm(ResManager.loadKDString("分配失败，请查看分配报告。", "MatUseCollectListPlugin_25", "macc-sca-form"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showAllocReport", this));
        } else if (alloc.isSuccess()) {
            // 返回的是成功
            String successInfo = reasonMap.get("success");
            logger.info("材料耗用分配引入成功：{}", successInfo);
            view.showSuccessNotification(successInfo);
            view.updateView("billlistap");
        } else {
            // 返回的是错误
            List<String[]> errorList = alloc.getErrorList();
            if (errorList != null && errorList.size() > 0) {
                // 存在错误弹错误列表
                MessgeBoxUtils.showDetailsMessageBox(view, ResManager.loadKDString("材料耗用分配导入数据。", "MatUseCollectListPlugin_26", "macc-sca-form")
                        , ResManager.loadKDString("材料耗用分配导入数据。", "MatAllocateListPlugin_8", "macc-aca-formplugin"), errorList);
            } else {
                // 都没有 弹文本错误提示
                String failInfo = reasonMap.get("false");
                logger.info("材料耗用分配引入失败：{}", failInfo);
                if (failInfo != null) {
                    view.showMessage(failInfo);
                }
            }
            view.updateView("billlistap");
        }
    }


    /**
     * 拼装材料耗用归集成本账簿
     *
     * @return
     */
    private List<Map<String, Object>> getCostAccountMaps() {
        List<Object> org = this.getOrgCache();
        String orgId = org == null || CadEmptyUtils.isEmpty(org) ? "0" : String.valueOf(org.get(0));

        String costAccountId = this.getPageCache().get(COSTACCOUNT_FIELD);
        List<Map<String, Object>> costAccountList = new ArrayList<>(10);

        Map<String, Object> costaccountMap = new HashMap<>();
        costaccountMap.put("org", Long.parseLong(orgId));
        costaccountMap.put("manuorg", 0L);
        QFilter accountFilter = new QFilter("calorg", "=", Long.parseLong(orgId));
        accountFilter.and("id", "=", Long.parseLong(costAccountId));
        // Loads the cost account by id alone, fetching only its number, calculation policy and
        // cost type.
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle("cal_bd_costaccount", "number,calpolicy,costtype", new QFilter[]{new QFilter("id", "=", Long.parseLong(costAccountId))});
        costaccountMap.put("costaccountnum", costAccount.getString("number"));

        costaccountMap.put("costaccountId", Long.parseLong(costAccountId));
        costaccountMap.put("costtypeId", this.getCosttype(costAccount));

        // Without a calculation policy the currency becomes 0 and the amount precision 10. With a
        // policy, both come from the policy's currency row.
        DynamicObject calpolicy = getCurrency(costAccount);
        costaccountMap.put("currencyId", calpolicy == null ? 0L : calpolicy.getLong("currency"));
        costaccountMap.put("amtprecision", calpolicy == null ? 10 : calpolicy.getInt("amtprecision"));


        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(Long.parseLong(costAccountId));
        if (currentPeriod != null) {
            costaccountMap.put("currentperiodId", currentPeriod.getLong("id"));
        }


        costaccountMap.put("appnum", getView().getFormShowParameter().getAppId());
        costAccountList.add(costaccountMap);
        return costAccountList;
    }


    /**
     * Returns null when either the account or its calculation policy is missing. Otherwise it
     * queries the policy row, aliasing the currency's precision as "amtprecision" so that the
     * caller's getInt finds it by that name.
     */
    private DynamicObject getCurrency(DynamicObject costaccount) {
        if (costaccount == null) {
            return null;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency, currency.amtprecision AS amtprecision", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
    }

    /**
     * A null account gives null. An account without a cost type falls back to
     * CommonConstant.ACA_COST_TYPE_ID, and otherwise the cost type's own id is returned.
     */
    private Long getCosttype(DynamicObject costaccount) {
        if (costaccount == null) {
            return null;
        }
        DynamicObject costtype = costaccount.getDynamicObject("costtype");
        if (costtype == null) {
            return CommonConstant.ACA_COST_TYPE_ID;
        }
        return costtype.getLong("id");
    }

    /**
     * Does nothing when no rows are selected. Otherwise it passes the selected primary keys to
     * ImportServiceHelper to look up their collection config.
     */
    private void searchConfig() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() == 0) {
            return;
        }
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), this.getBillEntityId(), this.getView());
    }

    /**
     * 报告查看
     * 进入列表页
     */
    private void viewColReport() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport", true, 1, false);
        List<Object> org = this.getOrgCache();
        String acctOrgId = org == null || CadEmptyUtils.isEmpty(org) ? "0" : String.valueOf(org.get(0));
        listShowParameter.setCustomParam("appnum", getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam("org", acctOrgId);
        listShowParameter.setCustomParam("colobj", CollectObjectEnum.MAT_USE.getObj());
        listShowParameter.setCaption(ResManager.loadKDString("材料耗用归集报告", "MatUseCollectListPlugin_2", "macc-sca-form"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * For unaudit only, passes the cached cost account id to the operation as the "costaccountid"
     * option variable. Other operations, and unaudit with no cached account, pass nothing.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (CadEmptyUtils.equals(operate.getOperateKey(), "unaudit")) {
            Object costAccount = this.getPageCache().get(COSTACCOUNT_FIELD);
            if (costAccount != null && !CadEmptyUtils.isEmpty(costAccount.toString())) {
                operate.getOption().setVariableValue("costaccountid", costAccount.toString());
            }
        }
    }

    /**
     * Acts only on a Yes result; any other answer closes the dialog with no effect.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        BillList billlist = this.getControl("billlistap");
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case "isDelete":
                    // Runs unaudit on every selected row against the entity MatUseHelper picks for
                    // the app. Success shows a notification and failure shows the operation
                    // result.
                    ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                    Object[] pkIds = selectedRows.getPrimaryKeyValues();
                    OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", MatUseHelper.getEntity(this.getView().getFormShowParameter().getAppId()), pkIds, OperateOption.create());
                    if (operationResult.isSuccess()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功。", "MatUseCollectListPlugin_4", "macc-sca-form"));
                    } else {
                        this.getView().showOperationResult(operationResult);
                    }
                    break;
                case "showReport":
                    // Rereads the import response left in the page cache and opens the collection
                    // report whose id it carries under "colReportId".
                    String responseInfoStr = this.getPageCache().get("responseInfo");
                    if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                        return;
                    }
                    Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                    this.showColReport(responseInfo.get("colReportId"));
                    break;
                case "showAllocReport":
                    this.showAllocColReport();
            }
        }
    }

    /**
     * The checks ignore case. aca hides new, import and export items, sca hides the aca-only
     * import item, and any other app keeps every item.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String appNum = getView().getFormShowParameter().getAppId();

        if ("aca".equalsIgnoreCase(appNum)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "importdata", "importdetails", "exportdata", "exportdata_expt"});
        }
        if ("sca".equalsIgnoreCase(appNum)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"sysimport_aca"});
        }
    }


    /**
     * Validates the org and cost account, then resolves cost centers and production orgs before
     * starting the import in a progress dialog. Every validation failure shows a notification and
     * returns before any background work starts.
     */
    private void fromInnerSysImport(String impType) {

        try {
            List<Object> org = this.getOrgCache();
            String orgId = org == null || CadEmptyUtils.isEmpty(org) ? "0" : String.valueOf(org.get(0));
            String costAccountId = this.getPageCache().get(COSTACCOUNT_FIELD);


            if (CadEmptyUtils.isEmpty(orgId)) {
                this.getView().showTipNotification(ResManager.loadKDString("无法进行操作，核算组织为空。", "MatUseCollectListPlugin_11", "macc-sca-form"));
                return;
            }
            if (CadEmptyUtils.isEmpty(costAccountId)) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "MatUseCollectListPlugin_17", "macc-sca-form"));
                return;
            }

            /** 特殊处理 集团合营消除价格账簿 start  **/
            Boolean isEliminPriceGrpAccount = (GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccountId)) || GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccountId))) && GroupCostHelper.isEliminPrice(Long.parseLong(costAccountId));
            /** 特殊处理 集团合营消除价格账簿 end  **/

            List<Long> costCenterIds = new ArrayList<>(10);
            // filterContainerInit seeds this key with "[]" and filterContainerSearchClick
            // overwrites it, so a non-empty list means centers were chosen in the last search. For
            // example, picking centers 11 and 12 gives [11, 12], and the single cost center and
            // production org are then ignored.
            List<Long> selectedCenterIds = (List) SerializationUtils.fromJsonString(this.getPageCache().get("multiselectcostcenters"), List.class);
            String costCenterId = this.getPageCache().get(COSTCENTER_FIELD);
            if (!CadEmptyUtils.isEmpty(selectedCenterIds)) {
                // 选择成本中心，则只获取选中成本中心
                costCenterIds.addAll(selectedCenterIds);
            } else if (!CadEmptyUtils.isEmpty(costCenterId)) {
                // 过滤条件选择了单个成本中心，则只获取选中成本中心
                costCenterIds.add(Long.parseLong(costCenterId));
            } else {
                // 都没选择，则获取当前生产组织下的所有成本中心
                String manuOrgId = this.getPageCache().get(MANUORG_FIELD);
                // Falls back to every center the base class lists for the cached production org,
                // with each combo value parsed as a long id.
                List<ComboItem> comboItems = this.getCostCenterComboItemListByManuOrg(orgId, manuOrgId);
                if (!CadEmptyUtils.isEmpty(comboItems)) {
                    comboItems.forEach(p -> {
                        costCenterIds.add(Long.parseLong(p.getValue()));
                    });
                }

                boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId));
                // Stops only in multi-factory mode. In single-factory mode an empty list carries
                // on to the data-rule check below.
                if (isEnableMultiFactory && CadEmptyUtils.isEmpty(comboItems)) {
                    // 如果核算组织启用多工厂模式下，且获取不到成本中心，则提示不能导入
                    this.getView().showErrorNotification(ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系。", "MatUseCollectListPlugin_12", "macc-sca-form"));
                    return;
                }
            }

            // Narrows the centers to those the user's data rules allow. This narrowed list feeds
            // the rule lookup and the import call below; it must not be empty, as the import takes
            // an empty list for all centers.
            List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(), Collections.singletonList(Long.parseLong(orgId)), Sets.newHashSet(costCenterIds),
                    MatUseHelper.getEntity(this.getView().getFormShowParameter().getAppId()), this.getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(enableCostCenters)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有有权限的成本中心。", "MatUseCollectListPlugin_27", "macc-sca-form"));
                return;
            }

            // Looks up cost object rules for the permitted centers. Missing rules stop the import
            // except for elimination-price group accounts, which skip this check and the scheme
            // check below.
            Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(Long.valueOf(Long.parseLong(orgId)), Long.valueOf(Long.parseLong(costAccountId)), enableCostCenters);
            if (!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(objRules)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可用的成本核算对象规则。", "MatUseCollectListPlugin_18", "macc-sca-form"));
                return;
            }

            // Runs only when the collection config scheme switch is on. The calculation dimensions
            // come from the unnarrowed costCenterIds together with the rules, and at least one
            // matching material-use config must exist.
            if (!isEliminPriceGrpAccount && ImportServiceHelper.isStartCollConfigScheme()) {
                Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(Long.parseLong(orgId), costCenterIds, objRules);
                List<DynamicObject> collConfigs = ImportServiceHelper.getCollConfigs(Long.parseLong(orgId), Long.parseLong(costAccountId), calDimensionIds,
                        MatUseHelper.getEntity(this.getView().getFormShowParameter().getAppId()), this.getView().getFormShowParameter().getAppId());
                if (CadEmptyUtils.isEmpty(collConfigs)) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有可用的材料耗用归集方案。", "MatUseCollectListPlugin_19", "macc-sca-form"));
                    return;
                }
            }

            // In multi-factory mode, no cached production org means every org the user may see,
            // and a cached one means just that org. Without multi-factory the list stays empty.
            Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
            List<Long> manuOrgs = new ArrayList<>(10);
            if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(this.getPageCache().get("manuorg"))) {
                // 核算组织启用多工厂模式下，获取用户有权限的生产组织
                List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(Long.parseLong(orgId)), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                manuOrgs.addAll(userHasPermManuOrgs);
            } else if (isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(this.getPageCache().get("manuorg"))) {
                // 核算组织启用多工厂模式下，获取生产组织
                manuOrgs.add(Long.parseLong(this.getPageCache().get("manuorg")));
            }

            // A fresh id ties the progress dialog to the import service and to
            // ProgressHelper.showError inside the task.
            String progressId = UUID.randomUUID().toString();


            // The task writes its result to the page cache. The close callback under
            // closeBack_importResult then sends control to closedCallBack, which reads it.
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("导入数据", "MatUseCollectListPlugin_21", "macc-sca-form"), () -> {
                Map<String, String> responseInfo = new HashMap<>(2);

                try {
                    // The import gets the data-rule filtered centers, not the raw selection, along
                    // with the resolved production orgs.
                    responseInfo = MatUseServiceHelper.importMatUse(null, Long.valueOf(Long.parseLong(orgId)), Long.valueOf(Long.parseLong(costAccountId)),
                            enableCostCenters, manuOrgs, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId(), progressId);
                } catch (Exception e) {
                    // On failure, both the raw exception text and the localized import-failed text
                    // are recorded under "error", and the progress dialog shows the exception
                    // message.
                    MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
                    MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s", "MatUseCollectListPlugin_22", "macc-sca-form"), e.toString()), responseInfo);
                    ProgressHelper.showError(progressId, e.getMessage());
                }
                String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                // The "changed" flag is also cached under its own key; the full map always goes in
                // as JSON under "responseInfo".
                if (responseInfo.get("changed") != null) {
                    this.getPageCache().put("changed", responseInfo.get("changed"));
                }
                this.getPageCache().put("responseInfo", responseInfoStr);

            }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
        } catch (Exception ex) {
            // Logs and rethrows, so failures raised before the task starts still reach the
            // framework.
            logger.error("从内部系统导入报错：", ex);
            throw ex;
        }
    }


    /**
     * Opens the single collection report bill with the given id in a new main tab.
     */
    private void showColReport(String colReportId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_colreport");
        billShowParameter.setCustomParam("id", colReportId);
        billShowParameter.setCaption(ResManager.loadKDString("材料耗用归集报告", "MatUseCollectListPlugin_2", "macc-sca-form"));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }


    /**
     * 查看分配报告，进入列表页
     */
    private void showAllocColReport() {
        List<Object> org = this.getOrgCache();
        String orgIdStr = org == null || CadEmptyUtils.isEmpty(org) ? "0" : String.valueOf(org.get(0));
        String costAccountIdStr = this.getPageCache().get(COSTACCOUNT_FIELD);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cad_allocreport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.getCustomParams().put("taskname","8");
        showParameter.getCustomParams().put("orgId",orgIdStr);
        if(!CadEmptyUtils.isEmpty(costAccountIdStr)) {
            showParameter.getCustomParams().put("accountId",costAccountIdStr);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * On each search, recomputes the cost centers chosen in the "costcenter.id" filter for the
     * cached org and stores them as JSON for fromInnerSysImport.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        List<Object> org = this.getOrgCache();
        String orgId = org == null || CadEmptyUtils.isEmpty(org) ? "0" : String.valueOf(org.get(0));

        if (!CadEmptyUtils.isEmpty(orgId)) {
            List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(args, "costcenter.id", Long.parseLong(orgId));
            this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
        }
    }

    /**
     * Caches the set of values offered by the cost center name filter. It also resets the
     * multi-selection to an empty list, so an import before any search falls back to the single
     * center or the production org.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn("costcenter.name");
        List<ComboItem> comboItems = filterColumn.getComboItems();
        Set<String> costCenterSet = new HashSet<>(10);
        for (ComboItem comboItem : comboItems) {
            costCenterSet.add(comboItem.getValue());
        }
        this.getPageCache().put(PAGECACHE_COSTCENTERSET, SerializationUtils.toJsonString(costCenterSet));

        this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList()));
    }

    /**
     * Does nothing without a selection. Otherwise it opens one search-up view per source bill
     * type, and selections with no imported rows get a tip instead.
     */
    private void traceUpSourceBill() {
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        if (selectedRows.size() > 0) {
            Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
            Map<String, List<Object>> probillEntryIdMap = getProbillEntryIds(primaryKeys);
            if (CadEmptyUtils.isEmpty(probillEntryIdMap)) {
                this.getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统导入，不能上查。", "MatUseCollectListPlugin_20", "macc-sca-form"));
                return;
            }
            for (Map.Entry<String, List<Object>> probill : probillEntryIdMap.entrySet()) {
                String source = probill.getKey();
                SrcBillShowerUtils.showSearchUpBillOrList(getView(), source, probill.getValue(), null);
            }

        }
    }

    /**
     * Groups source bill ids by source bill type for the given collection ids, keeping only rows
     * with a source bill id above 0. For example, rows (type X, 5), (type X, 7) and (type Y, 9)
     * give {X: [5, 7], Y: [9]}. Bills with no source yield an empty map.
     */
    private Map<String, List<Object>> getProbillEntryIds(Object[] objIds) {
        Map<String, List<Object>> probillEntryIdMap = new HashMap<>(10);
        QFilter filter = new QFilter("id", "in", objIds);
        filter.and(new QFilter("sourcebillid", ">", 0L));
        String appNum = getView().getFormShowParameter().getAppId();
        DynamicObjectCollection rows = QueryServiceHelper.query(MatUseHelper.getEntity(appNum), "id,sourcebillid,srcbilltype", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(rows)) {
            return probillEntryIdMap;
        }
        for (DynamicObject row : rows) {
            String srcbilltype = row.getString("srcbilltype");
            probillEntryIdMap.computeIfAbsent(srcbilltype, p->new ArrayList<>(10)).add(row.getLong("sourcebillid"));
        }
        return probillEntryIdMap;
    }
}
