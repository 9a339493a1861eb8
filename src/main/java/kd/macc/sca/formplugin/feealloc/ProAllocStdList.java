/*
 * Configures the list of cost allocation standard bills. Rows are sorted by bill number and then
 * effective date, some element and driver columns are hidden, and an effective-status filter
 * column is added. The cost-account choices and the F7 lookup only offer cost accounts enabled for
 * the selected organizations in the current application. The new button is cancelled until an
 * organization is chosen. Force delete first asks for confirmation under the callback id
 * "forcedel"; confirmCallBack then deletes the selected rows and refreshes the bill list.
 */
package kd.macc.sca.formplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.EffectiveHelper;
import kd.macc.cad.common.helper.ForceDelHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class ProAllocStdList extends BaseOrgAndCostAccountListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The fixed keys go after any sort already set, so "createtime asc" becomes "createtime
        // asc,billno desc,effectdate desc"; with no existing sort only the two keys are used.
        String orderBy = e.getOrderBy();
        if(StringUtils.isNotBlank(orderBy)){
            orderBy = orderBy.concat(",").concat("billno desc").concat(",").concat("effectdate").concat(" desc");
        }else {
            orderBy = "billno desc,effectdate desc";
        }
        e.setOrderBy(orderBy);

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 隐藏列表列
        ListViewUtils.hiddenListColumn(args, Sets.newHashSet("element.name", "subelement.name",
            "costdriverdetail", "diffcalccdriverdetail"));
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        EffectiveHelper.buildEffectStatusFilterColumn(args);

    }

    @Override
    public void initialize() {
        super.initialize();
        // Registering "tblnew" lets beforeItemClick intercept the new button and cancel it when no
        // organization is chosen.
        this.addClickListeners("tblnew");
    }

    @Override
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList){
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        // The old choices are cleared before the lookup, so when nothing qualifies the column is
        // left with no choices rather than those of the previous organization.
        listcomitem.clear();
        List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
        if(CollectionUtils.isEmpty(comboItems)) {
            return;
        }
        commonFilterColumn.setComboItems(comboItems);
    }

    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        // Returns null for an empty organization list and also when no cost account matches;
        // resetCostAccount treats both as no choices.
        if (CadEmptyUtils.isEmpty(orgId)) {
            return null;
        }
        List<Long> orgList = new ArrayList<>(orgId.size());
        for (Object object : orgId) {
            // Empty-string ids are skipped, and every other entry is parsed from its string form,
            // so a non-numeric entry throws NumberFormatException.
            if ("".equals(object)) {
                continue;
            }
            orgList.add(Long.parseLong(object + ""));
        }
        // A cost account qualifies only if its start record belongs to one of the organizations,
        // its entry is both enabled and initialized, and the record's app number equals the
        // current form's app id.
        QFilter filter = new QFilter("org", "in", orgList);
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter appNum = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        DynamicObjectCollection ccs = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id,entryentity.costaccount.name name",
                new QFilter[]{filter, isStartStdCostFilter, isInitFilter, appNum});
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc ->
        {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            // Several start records can name the same cost account, so an item that ComboItem
            // equality finds already in the list is not added again.
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    /**
     * 重写成本账簿字段获取的流程
     */
    @Override
    protected void getCostAccountIdsFilter(BeforeFilterF7SelectEvent args, Long orgId) {
        // An empty organization id adds no filter, and the lookup keeps only the base filters.
        if(!CadEmptyUtils.isEmpty(orgId)) {
            List<Long> orgIdList = new ArrayList<>();
            orgIdList.add(orgId);
            QFilter enabledCostAccountIdsFilter = StartCostHelper.getUseEnabledCostAccountIdsFilter(
                    orgIdList,
                    AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            args.getQfilters().add(enabledCostAccountIdsFilter);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        if ("tblnew".equals(itemkey)) {
            String orgId = this.getPageCache().get(ORG_FIELD);
            if (!StringUtils.isEmpty(orgId)) {
                // The cached organization is a JSON list and only its first entry is checked.
                List<Object> orgList = SerializationUtils.fromJsonString(orgId, List.class);
                if (!CadEmptyUtils.isEmpty(orgList)) {
                    orgId = (String) orgList.get(0);
                }
            }
            // An id of "0" counts as no organization, the same as an empty one.
            if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("核算组织为空不能执行新增操作。", "ProAllocStdList_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }

        // 强制删除
        if("forcedel".equals(itemkey)){
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // With no rows selected nothing happens and no confirmation is shown.
            if(CadEmptyUtils.isEmpty(selectedRows)){
                return;
            }
            // 弹出确认框
            this.getView().showConfirm(ResManager.loadKDString("强制删除可能会导致有效期间不连续，是否继续？", "ProAllocStdList_1", "macc-sca-form", new Object[0])
                    , MessageBoxOptions.OKCancel, ConfirmTypes.Delete,new ConfirmCallBackListener("forcedel",this));

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Deletion runs only for the "forcedel" confirmation answered with Yes, and it uses the
        // rows selected at that moment.
        if("forcedel".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()){
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // 执行强制删除，然后刷新界面
            ForceDelHelper.forceDel(this.getBillEntityType(),selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(),this.getView().getFormShowParameter().getAppId());
            BillList list = this.getView().getControl("billlistap");
            if(list !=null){
                list.refresh();
            }
        }
    }

    /**
     * Assumes the view is a list view and takes the entity type from its list model for the
     * force-delete call.
     */
    protected EntityType getBillEntityType() {
        return ((IListView)this.getView()).getListModel().getDataEntityType();
    }
}
