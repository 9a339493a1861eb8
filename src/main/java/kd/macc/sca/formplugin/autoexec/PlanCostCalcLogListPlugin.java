/*
 * Customizes the plan cost calculation log list so that it shows only the cost types of the app
 * that opened it, and lets users relaunch selected calculations. Three hooks filter by cost type:
 * setFilter limits the list rows, filterContainerBeforeF7Select limits the cost type lookup, and
 * filterContainerInit rebuilds the options of the common filter. setFilter and the lookup use type
 * "0" for the sca app and "1" for aca. A relaunch goes through beforeItemClick, which checks
 * permission and can cancel it, then itemClick, which asks for confirmation when a selected log
 * has status "02", and finally executePlanCostCalc, which calls the remote service with the ids
 * from getSelectIds.
 */
package kd.macc.sca.formplugin.autoexec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 计划成本重新 计算
 */
public class PlanCostCalcLogListPlugin extends BaseOrgAndCostAccountListPlugin {

    private static final Log logger = LogFactory.getLog(PlanCostCalcLogListPlugin.class);
    
    /**
     * Adds a cost type condition on top of whatever super.setFilter added; for any app other than
     * sca or aca, no type condition is added, so logs of every cost type appear.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        if("sca".equals(appId)) {
            e.getQFilters().add(new QFilter("accountcosttype.type", "=", "0"));
        }else if("aca".equals(appId)) {
            e.getQFilters().add(new QFilter("accountcosttype.type", "=", "1"));
        }

    }
    
    /**
     * Only fields whose name begins with accountcosttype get the extra condition, and it is
     * written on "type" rather than "accountcosttype.type" because the lookup lists cost type
     * records directly.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        String appId = this.getView().getFormShowParameter().getAppId();
        if(fieldName.startsWith("accountcosttype") && "sca".equals(appId)) {
            args.getQfilters().add(new QFilter("type", "=", "0"));
        }else if(fieldName.startsWith("accountcosttype") && "aca".equals(appId)) {
            args.getQfilters().add(new QFilter("type", "=", "1"));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            // Only the cost type name column is relabeled and gets new options; every other common
            // filter column keeps what the base class set up.
            if ("accountcosttype.name".equals(commonFilterColumn.getFieldName())) {
                commonFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("模拟成本类型", "PlanCostCalcLogListPlugin_5", "macc-sca-form", new Object[0])));
                resetCostType((CommonFilterColumn)commonFilterColumn, this.getView().getFormShowParameter().getAppId());
            }
        }
    }
    
    /**
     * Empties the options returned by getComboItems before refilling them, so only cost types of
     * the matching type remain. When no cost types are found, the options stay empty and the
     * default value is set to "0" instead of installing an empty list.
     */
    protected void resetCostType(CommonFilterColumn commonFilterColumn, String appNum) {
        List<ComboItem > listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem> comboItems = getCostTypeComboItemListBy(appNum);
        if(CollectionUtils.isEmpty(comboItems)) {
            commonFilterColumn.setDefaultValue("0");
            return;
        }
        commonFilterColumn.setComboItems(comboItems);
    }

    /**
     * Builds one combo item per cost type, with the record name as caption and its id as value.
     * Any appNum other than sca, including null, selects type 1, whereas setFilter adds no
     * condition for apps other than sca and aca. A duplicate is dropped only when ComboItem's
     * equals recognizes it.
     */
    protected List<ComboItem> getCostTypeComboItemListBy(String appNum) {
        List<ComboItem> acctItems = new ArrayList<>();
        DynamicObject[] costTypes = null;
        if("sca".equals(appNum)) {
            costTypes = CostTypeHelper.getCostType(0);
        }else {
            costTypes = CostTypeHelper.getCostType(1);
        }
        // An empty result gives an empty list, which resetCostType treats as the case with no
        // options.
        if (CadEmptyUtils.isEmpty(costTypes)) {
            return acctItems;
        }
        for (DynamicObject costType : costTypes) {
            ComboItem item  = new ComboItem();
            item.setCaption(new LocaleString(costType.getString("name")));
            item.setValue(costType.getString("id"));
            if(!acctItems.contains(item)) {
                acctItems.add(item);
            }
        }
        return acctItems;
    }
    
    /**
     * Runs before itemClick; cancelling the event here stops the relaunch before any confirmation
     * or service call.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        switch (operationKey) {
        case "logrelaunch":
            List<Object> orgCache = this.getOrgCache();
            // Takes the first cached org as the accounting org, falling back to "0" when the cache
            // is null or empty.
            String acctOrgId = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
            // When this id counts as empty, the check moves to the orgs of the selected log
            // records: each org is tested on its own, and the relaunch is allowed if at least one
            // passes.
            if(CadEmptyUtils.isEmpty(acctOrgId)) {
                Set<Long> ids = getSelectIds();
                QFilter filter = new QFilter("id", "in", ids);
                // Reads only the org field of the selected logs; repeated orgs collapse into one
                // entry of the id set.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_plancostcalclog", "org", new QFilter[] {filter});
                Set<Long> orgs = DynamicObjectHelper.getIdSet(dynamicObjects, "org");
                dealHasPermissionOrgs(orgs);
                if(CadEmptyUtils.isEmpty(orgs)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“计划成本计算日志”的“重新发起”权限，请联系管理员。", "PlanCostCalcLogListPlugin_4", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }else {
                // With a known org, the current user must hold this permission item for the app
                // and the log entity on that single org.
                if(!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), acctOrgId, false,
                        this.getView().getFormShowParameter().getAppId(), "sca_plancostcalclog", "1ZL+0+336I/G")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“计划成本计算日志”的“重新发起”权限，请联系管理员。", "PlanCostCalcLogListPlugin_4", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            
            break;
        default:
            break;
        }
    }
    
    /**
     * Removes, in place, every org on which the current user lacks the permission item that
     * beforeItemClick checks; the caller then reads the reduced set, so the set passed in must be
     * mutable.
     */
    private void dealHasPermissionOrgs(Set<Long> orgs) {
        if(CadEmptyUtils.isEmpty(orgs)) {
            return;
        }
        Iterator<Long> iterator = orgs.iterator();
        while(iterator.hasNext()) {
            Long org = iterator.next();
            if(!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(org), false,
                    this.getView().getFormShowParameter().getAppId(), "sca_plancostcalclog", "1ZL+0+336I/G")) {
                iterator.remove();
            }
        }
        
    }

    /**
     * Returns without any message when no row is selected. If any selected log has status "02",
     * which the confirm text describes as a successful run whose results would be invalidated, the
     * user must confirm first and the calculation continues in confirmCallBack; otherwise it runs
     * at once.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        switch (operationKey) {
        case "logrelaunch":
            Set<Long> ids = getSelectIds();
            if(CadEmptyUtils.isEmpty(ids)) {
                return;
            }
            QFilter filter = new QFilter("id", "in", ids);
            filter.and("status", "=", "02");
            boolean exists = QueryServiceHelper.exists("sca_plancostcalclog", new QFilter[] {filter});
            if(exists) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmExec", this);
                String confirmTip = ResManager.loadKDString("当前所选行包含执行状态=成功，重新发起会将上次计算结果失效，并进行重新计算，是否继续？", "PlanCostCalcLogListPlugin_0", "macc-sca-form", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            }else {
                executePlanCostCalc();
            }
            
            break;
        default:
            break;
        }
    }
    
    /**
     * Answers the confirm opened by itemClick, matched by the "confirmExec" callback id; any
     * answer other than Yes leaves the logs untouched.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "confirmExec":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    executePlanCostCalc();
                }
                break;
            default:
                break;
        }
    }

    
    /**
     * Reads the selection again at call time and sends it, with the app id, to the selCalc
     * service. A true "status" in the returned map shows success and refreshes the list; any other
     * result shows a general error message.
     */
    private void executePlanCostCalc() {
        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("macc", "cad",
                "PlanCostService", "selCalc", new Object[] { getSelectIds(), this.getView().getFormShowParameter().getAppId() });
        boolean flag = (Boolean)result.get("status");
        if(flag) {
            this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "PlanCostCalcLogListPlugin_1", "macc-sca-form", new Object[0]));
            this.getView().invokeOperation("refresh");
        }else {
            this.getView().showMessage((ResManager.loadKDString("计划成本计算发生异常。", "PlanCostCalcLogListPlugin_3", "macc-sca-form", new Object[0])));
        }
    }
    /**
     * Collects the primary keys of the selected rows in the billlistap list. The set drops
     * duplicate keys, and each key is parsed as a long from its string form, so a key that is not
     * numeric throws NumberFormatException.
     */
    private Set<Long> getSelectIds(){
        Set<Long> ids = new HashSet<>(10);
        BillList billlist = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        ListSelectedRowCollection billSelect = selectedRows.getBillListSelectedRowCollection();
        for (ListSelectedRow listSelectedRow : billSelect) {
            ids.add(Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString()));
            
        }
        return ids;
    }
    
    /**
     * In any app other than sca, the cost type name column gets the same caption as the relabeled
     * common filter.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if("sca".equals(this.getView().getFormShowParameter().getAppId())) {
            return;
        }
        List<IListColumn> listColumns = args.getListColumns();
        for(IListColumn listColumn : listColumns) {
            if("accountcosttype.name".equals(listColumn.getListFieldKey())){
                listColumn.setCaption(new LocaleString(ResManager.loadKDString("模拟成本类型", "PlanCostCalcLogListPlugin_5", "macc-sca-form", new Object[0])));
            }
        }
    }

}
