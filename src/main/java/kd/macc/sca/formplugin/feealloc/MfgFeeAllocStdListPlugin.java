/*
 * Backs the list of manufacturing fee allocation standards (sca_mfgfeeallocstdnew), scoping rows
 * to the current app and the org chosen in the inherited filter panel. The org comes from
 * getOrgCache(), whose first element the create check, the cost-center F7 filter and the data
 * upgrade all read; an empty cache becomes "0". The "updatedata" operation trims stored documents
 * of one allocation mode so each keeps only its first entry row, saves them, then refreshes the
 * list.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaAllocEnum;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * @description: 制费分配标准查询页面插件
 */
public class MfgFeeAllocStdListPlugin extends BaseOrgAndCostAccountListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Rows sort by org number, then bill number within each org.
        e.setOrderBy("org.number asc,billno asc");
        e.addCustomQFilter(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        QFilter manuOrgQFilter = getManuOrgQFilter();
        // The base class may yield no production-org restriction, so the filter is added only when
        // one exists.
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Creating a standard is cancelled when checkOrg() fails; other operations fall through to
        // the base handling only.
        if ("new".equals(operateKey)) {
            boolean isValid = checkOrg();
            if (!isValid) {
                args.setCancel(true);
            }
            return;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "updatedata":
                // Without a valid org the upgrade is skipped silently beyond the tip that
                // checkOrg() already showed.
                if (!checkOrg()) {
                    return;
                }
                updatedata();
                // The list is refreshed after saving so trimmed documents show their new state.
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("数据升级成功。", "MfgFeeAllocStdListPlugin_0", "macc-sca-form", new Object[0]));
                break;
            default:
                break;
        }
    }

    /**
     * Loads every standard of the assist-product allocation mode for the first cached org, or org
     * 0 when the cache is empty, and saves them back with each entry collection cut to its first
     * row.
     */
    private void updatedata() {
        List<Object> orgCache = getOrgCache();
        String org = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
        Long orgId = Long.parseLong(org);
        //获取数据
        QFilter filter = new QFilter("allocmold", "=", ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue());
        filter.and("org", "=", orgId);
        DynamicObjectCollection ele = QueryServiceHelper.query("sca_mfgfeeallocstdnew", "id", new QFilter[]{filter});
        List<Long> ids = new ArrayList<>();
        for (DynamicObject el : ele) {
            ids.add(el.getLong("id"));
        }
        //加载单据，只保留分录首行
        DynamicObject[] updateData = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("sca_mfgfeeallocstdnew"));
        for (DynamicObject dynObj : updateData) {
            DynamicObjectCollection entry = dynObj.getDynamicObjectCollection("entryentity");
            if (entry.size() > 1) {
                // Rows are removed from the end down to index 1 so earlier indices do not shift;
                // with 4 rows, indices 3, 2, 1 go and row 0 stays.
                for (int i = entry.size() - 1; i > 0; i--) {
                    entry.remove(i);
                }
            }
        }
        // All loaded documents are saved in one call, including those whose entry needed no
        // trimming.
        SaveServiceHelper.save(updateData);

    }

    private boolean checkOrg() {
        List<Object> orgCache = getOrgCache();
        // An empty cache yields "0" rather than null, so whether the tip shows depends on how
        // CadEmptyUtils.isEmpty treats that string.
        String orgId = ((orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0)));
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MfgFeeAllocStdListPlugin_1", "macc-sca-form", new Object[0]));
            return false;
        }
        return true;
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 锁定单据编号首列
        List<IListColumn> listColumns = args.getListColumns();
        listColumns = args.getListColumns();
        // The first column whose toString() is "billno" is pinned; the loop stops there, so any
        // later match is left unpinned.
        Iterator iter = listColumns.iterator();
        while (iter.hasNext()) {
            IListColumn column = (IListColumn) iter.next();
            if (column.toString().equals("billno")) {
                column.setFixed(true);
                break;
            }
        }
    }

    /**
     * 过滤条件F7事件
     **/
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("costcenter")) {
            List<Object> orgCache = getOrgCache();
            // "0" is not blank, so with an empty cache the cost-center and enable filters are
            // still added, using org 0.
            String orgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
            if (StringUtils.isNotBlank(orgId)) {
                // Limits cost-center choices to those CostCenterHelper allows for this org, app
                // and bill entity, and only enabled ones.
                args.getQfilters().add(CostCenterHelper.getCostCenterFilter(Long.parseLong(orgId), null, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId()));
                args.getQfilters().add(new QFilter("enable", "=", "1"));
            }
        }

    }

    @Override
    protected List<ComboItem> getORGComboItemList() {
        return OrgHelper.getOrgComboItems("sca_mfgfeeallocstdnew", "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
    }

}
