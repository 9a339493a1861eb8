/*
 * Checks list operations against organization permissions and cost-account rules before they run.
 * beforeDoOperation reads the organization and cost account from the page cache. It reduces a
 * JSON-list organization value to its first element, then maps the operation key to a permission
 * item and, for some keys, to one extra cost-account check. A failing check shows a notification,
 * sets continueOp to false and cancels the operation. The cost-account checks skip their work once
 * continueOp is false, and subclasses read the outcome through continueOperate.
 */
package kd.macc.sca.formplugin.base;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.PermitItemEnum;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 权限列表插件
 */
public class PermissionListPlugin extends AbstractListPlugin {

    private static final String manuOrgCacheKey = "manuorg";
    private static final String orgCacheKey = "org";
    private static final String costAccountCacheKey = "costaccount";

    /**
     * arrayToStr treats a cached value as a JSON list when it starts with listKey and is longer
     * than listMinLen.
     */
    private String listKey = "[";
    private int listMinLen = 2;

    protected boolean continueOp = true;

    /**
     * Entity ids for which checkEliminPricePermission and checkCostAccountPermission apply;
     * checkImpCropDataPermission does not consult this list.
     */
    private List<String> billEntitys = Lists.newArrayList("cad_costobject", "cad_plannedoutputbill", "cad_factnedoutputbill",
            "sca_resourceuse", "sca_matusecollect", "aca_matusecollect", "sca_workqtycollec",
            "sca_diycostdriver", "cad_mfgfeebill", "cad_costconfigplan", "sca_equivalent");

    protected String getBillEntityId() {
        // The entity id comes from the list model's data entity type name.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    protected String getBillEntityName() {
        // The list caption with the localized text of resource PermissionListPlugin_0 removed,
        // used in the notification messages.
        return ((IListView) this.getView()).getFormShowParameter().getCaption().replaceAll(ResManager.loadKDString("列表", "PermissionListPlugin_0", "macc-sca-form", new Object[0]), "");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String appId = this.getView().getFormShowParameter().getAppId();
        String orgId = this.getPageCache().get(this.getOrgCacheKey());
        String costAccountId = this.getPageCache().get(this.getCostAccountCacheKey());
        orgId = this.arrayToStr(orgId);
        // "new", "copy" and "importdata" add the mark-up elimination check. "delete", "submit",
        // "unsubmit", "audit" and "unaudit" add the cost-account ownership check, and
        // "importcropdata" adds its own check. Any other key checks only the view permission.
        switch (operateKey) {
            case "new":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_NEW, args);
                this.checkEliminPricePermission(costAccountId, args);
                break;
            case "copy":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_COPY, args);
                this.checkEliminPricePermission(costAccountId, args);
                break;
            case "modify":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_MODIFY, args);
                break;
            case "delete":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_DELETE, args);
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "submit":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_SUBMIT, args);
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "unsubmit":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_UNSUBMIT, args);
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "audit":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_AUDIT, args);
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "unaudit":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_UNAUDIT, args);
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "importdata":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_MATALLOC_IMPORT, args);
                this.checkEliminPricePermission(costAccountId, args);
                break;
            case "importcropdata":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_IMPORTCROPDATA, args);
                this.checkImpCropDataPermission(costAccountId, args);
                break;
            default:
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_VIEW, args);
                break;
        }
    }

    protected void checkSpecificPermission(String appId, String orgId, PermitItemEnum permitItem, BeforeDoOperationEventArgs args) {
        // Skipped when no organization is cached; otherwise the id is parsed as a long before
        // PermissionHelper is asked.
        if (!CadEmptyUtils.isEmpty(orgId) && !PermissionHelper.checkPermission(appId, Long.parseLong(orgId), this.getBillEntityId(), permitItem.getKey())) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("该核算组织无“%1$s”的“%2$s”权限。", "PermissionListPlugin_1", "macc-sca-form", new Object[0]), this.getBillEntityName(), PermitItemEnum.getDesc(permitItem.getKey())));
            this.continueOp = false;
            args.setCancel(true);
        }
    }

    protected void checkEliminPricePermission(String costAccount, BeforeDoOperationEventArgs args) {
        // Entity "sca_diycostdriver" and an empty cost account pass. Otherwise the operation is
        // cancelled when the account is a group or corporate group cost account and
        // GroupCostHelper reports mark-up elimination for it.
        if (this.continueOp && billEntitys.contains(this.getBillEntityId())) {
            if ("sca_diycostdriver".equals(this.getBillEntityId())) {
                return;
            }
            if (CadEmptyUtils.isEmpty(costAccount)) {
                return;
            }
            if ((GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccount)) || GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccount)))
                    && GroupCostHelper.isEliminPrice(Long.parseLong(costAccount))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿的“%1$s”不允许新增。", "PermissionListPlugin_2", "macc-sca-form", new Object[0]), this.getBillEntityName()));
                this.continueOp = false;
                args.setCancel(true);
            }
        }
    }

    protected void checkImpCropDataPermission(String costAccount, BeforeDoOperationEventArgs args) {
        if (this.continueOp && !CadEmptyUtils.isEmpty(costAccount)) {
            // By Java precedence this reads (not group and not corporate group) or not
            // elimination. The operation is therefore cancelled unless the account is a group or
            // corporate group account in elimination mode.
            if (!GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccount)) && !GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccount))
                    || !GroupCostHelper.isEliminPrice(Long.parseLong(costAccount))) {
                this.getView().showTipNotification(ResManager.loadKDString("非集团成本核算“剔除加价”模式，不需要执行“引用法人核算数据”。", "PermissionListPlugin_3", "macc-sca-form", new Object[0]));
                this.continueOp = false;
                args.setCancel(true);
            }
        }
    }

    protected void checkCostAccountPermission(String costAccount, BeforeDoOperationEventArgs args) {
        if (this.continueOp && this.billEntitys.contains(this.getBillEntityId())) {
            // A listed entity with no cost account cached cannot be operated on at all.
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("该核算组织无“成本账簿”，不能操作。", "PermissionListPlugin_4", "macc-sca-form", new Object[0]));
                this.continueOp = false;
                args.setCancel(true);
                return;
            }
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.getBillEntityId());
            // The bill number is read from "billno", or from "number" renamed to billno, so the
            // message code below can use one field name.
            String selectField = "";
            if (dataEntityType.findProperty("billno") != null) {
                selectField = ",billno";
            } else if (dataEntityType.findProperty("number") != null) {
                selectField = ",number as billno";
            }
            FormOperate formOperate = (FormOperate) args.getSource();
            Object[] primaryKeyValues = formOperate.getListSelectedData().getPrimaryKeyValues();
            QFilter filter = new QFilter("id", "in", primaryKeyValues);
            // Selected rows match when their cost account is neither the current account nor 0, or
            // is null, so these are the rows belonging to another account.
            QFilter costAccountFilter = new QFilter(this.getCostAccountCacheKey(), "not in", new Long[]{Long.parseLong(costAccount), 0L});
            costAccountFilter.or(this.getCostAccountCacheKey(), "is null", null);
            filter.and(costAccountFilter);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(this.getBillEntityId(), "id" + selectField, new QFilter[]{filter});
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                return;
            }
            List<Long> notModifyDatas = DynamicObjectHelper.getIdList(dynamicObjects, "id");
            // If only some selected rows belong to another account, those rows are dropped from
            // the selection and the rest proceed. For example, 3 selected with 1 foreign leaves 2
            // to process. When every selected row is foreign, their numbers are joined with "、"
            // and the operation is cancelled.
            if (primaryKeyValues.length > notModifyDatas.size()) {
                formOperate.getListSelectedData().removeIf(t -> {
                    return notModifyDatas.contains(Long.parseLong(String.valueOf(t.getPrimaryKeyValue())));
                });
                return;
            } else {
                StringBuilder sb = new StringBuilder();
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String billno = dynamicObject.getString("billno");
                    if (CadEmptyUtils.isEmpty(sb.toString())) {
                        sb.append(billno);
                    } else {
                        sb.append("、").append(billno);
                    }
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("单据“编号：%s”不是当前成本账簿下的数据，不允许操作。", "PermissionListPlugin_6", "macc-sca-form", new Object[0]), sb.toString()));
                this.continueOp = false;
                args.setCancel(true);
                return;
            }
        }
    }

    private String arrayToStr(String serialStr) {
        // For example, a cached value of ["1001"] becomes "1001". The value "[]" is only two
        // characters long, so it is returned unchanged, as are plain ids.
        if (StringUtils.isNotNull(serialStr) && serialStr.startsWith(this.listKey) && serialStr.length() > this.listMinLen) {
            List<String> list = (List) SerializationUtils.fromJsonString(serialStr, List.class);
            serialStr = list.get(0);
        }

        return serialStr;
    }

    public String getManuOrgCacheKey() {
        return "manuorg";
    }

    public String getOrgCacheKey() {
        return "org";
    }

    public String getCostAccountCacheKey() {
        return "costaccount";
    }

    public boolean continueOperate() {
        // Reports whether every check run so far in this plugin let the operation continue.
        return this.continueOp;
    }
}
