/*
 * Drives the edit form of a work-quantity collection bill. It attaches lookup filters to five
 * basedata fields, so the choices offered depend on the header accounting org, the manufacturing
 * org and each entry row's beneficiary cost center. When data is bound it sets which fields are
 * mandatory, visible and enabled, and it fills new bills from the custom parameters the form was
 * opened with. Field changes cascade through the model: a work activity sets the cost driver and
 * base unit, and a cost object sets material, aux property and beneficiary cost center. Any change
 * to entry quantities recomputes the header total, and the cost account id is carried through the
 * unaudit operation's option.
 */
package kd.macc.sca.formplugin.allocstd;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 作业数量归集单插件
 */

public class WorkQtyCollecEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Used only to log the start of afterBindData.
     */
    private static final Log logger = LogFactory.getLog(WorkQtyCollecEditPlugin.class);

    /**
     * Cost driver entity name. It is queried to limit the work activity lookup and to resolve the
     * cost driver for a chosen work activity.
     */
    private static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";

    /**
     * Compared with the beneficiary cost center's orgduty number to decide whether a row's cost
     * object cell is editable. The comparison is made on this constant, so a null orgduty number
     * simply yields false.
     */
    private static final String baseproduction = "4";

    /**
     * The lookup listeners and the click listener on the advcontoolbarap toolbar must be
     * registered here, or beforeF7Select and itemClick never receive their events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.initFilter();
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * Returns the runtime entity name of the bound model. It serves as the entity key for the
     * permitted-org query and the beneficiary cost center filter.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }


    /**
     * Each control is cast to BasedataEdit and given this plugin as its before-lookup listener.
     * beforeF7Select then dispatches on the property name.
     */
    private void initFilter() {
        BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(this);
        BasedataEdit costcenterInput = (BasedataEdit) this.getControl("costcenter");
        costcenterInput.addBeforeF7SelectListener(this);
        BasedataEdit benefcostcenterInput = (BasedataEdit) this.getControl("benefcostcenter");
        benefcostcenterInput.addBeforeF7SelectListener(this);
        BasedataEdit costobjectInput = (BasedataEdit) this.getControl("costobject");
        costobjectInput.addBeforeF7SelectListener(this);
        BasedataEdit workActivityInput = (BasedataEdit) this.getControl("workactivity");
        workActivityInput.addBeforeF7SelectListener(this);
    }

    /**
     * Property names not listed here fall through, and their lookups open without extra filters.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case "manuorg":
                this.filterManuorg(evt);
                break;
            case "costcenter":
                this.filterCostcenter(evt);
                break;
            case "benefcostcenter":
                this.filterBenefcostcenter(evt);
                break;
            case "costobject":
                this.filterCostobject(evt);
                break;
            case "workactivity":
                this.filterWorkactivity(evt);
                break;
        }
    }

    /**
     * Lists only the manufacturing orgs the user holds permission for under the header accounting
     * org. With no accounting org, no filter is added and the lookup is left unrestricted.
     */
    private void filterManuorg(BeforeF7SelectEvent evt) {
        // 制造组织
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if (accountorg != null) {
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(accountorg.getLong("id")), this.getBillEntityId());
            QFilter orgfilter = new QFilter("id", "in", manuorgList);
            formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
        }
    }

    /**
     * The returned list is the lookup's live filter list, so clear() with no accounting org also
     * drops filters already on it. Otherwise the filter scopes cost centers by accounting org, the
     * header manufacturing org (wrapped in a one-element list), the app id and the view's entity
     * id.
     */
    private void filterCostcenter(BeforeF7SelectEvent evt) {
        DynamicObject accountorg = this.getModel().getDataEntity().getDynamicObject("org");
        List<QFilter> qFilters = this.getInputQFilters(evt);
        if (accountorg == null) {
            qFilters.clear();
            return;
        }
        qFilters.add(new QFilter("orgduty", "=", 5));
        Long manuorgId = this.getModel().getDataEntity().getLong("manuorg.id");
        List<Long> manuOrgList = new ArrayList<>();
        manuOrgList.add(manuorgId);
        QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(
                accountorg.getLong("id"),
                manuOrgList,
                this.getView().getFormShowParameter().getAppId(),
                this.getView().getEntityId());
        qFilters.add(costCenterIdFilter);
    }

    /**
     * Uses the same accounting-org guard as filterCostcenter, then scopes by accounting org with
     * no manufacturing-org restriction. Every beneficiary cost center already on any row is
     * excluded, so each can appear at most once across rows. For example, rows holding 101 and 102
     * add "id not in {101, 102}", which also hides the current row's own value.
     */
    private void filterBenefcostcenter(BeforeF7SelectEvent evt) {
        DynamicObject accountorg = this.getModel().getDataEntity().getDynamicObject("org");
        List<QFilter> qFilters = this.getInputQFilters(evt);
        if (accountorg == null) {
            qFilters.clear();
            return;
        }
        qFilters.add(CostCenterHelper.getCostCenterFilter(accountorg.getLong("id"), null, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId()));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Set<Long> costCenterSet = new HashSet<>();
        entryEntity.forEach(o -> costCenterSet.add(o.getLong("benefcostcenter.id")));
        if (!CadEmptyUtils.isEmpty(costCenterSet)) {
            qFilters.add(new QFilter("id", "not in", costCenterSet));
        }
    }

    /**
     * The status filters are added before the null check, so they apply even when the current row
     * has no beneficiary cost center. When the row has one, the list narrows to cost objects of
     * that center, which matches setCostObjectEnable clearing a cost object whose center differs.
     */
    private void filterCostobject(BeforeF7SelectEvent evt) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject benefcostcenter = (DynamicObject) this.getModel().getValue("benefcostcenter", rowIndex);
        List<QFilter> qf = this.getInputQFilters(evt);
        // 启用和审核成本对象

        qf.add(new QFilter("billstatus", "=", "C"));
        qf.add(new QFilter("bizstatus", "=", "A"));

        if (benefcostcenter == null) {
            return;
        }

        qf.add(new QFilter("costcenter", "=", benefcostcenter.getLong("id")));
    }

    /**
     * Offers only work activities linked to a cost driver visible to the accounting org that has
     * allocclass COSTCENTER, isrelatedwork true and the current app. Without an accounting org,
     * the list is filtered on createorg = -1 instead.
     */
    private void filterWorkactivity(BeforeF7SelectEvent evt) {
        List<QFilter> qf = this.getInputQFilters(evt);
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            qf.add(new QFilter("createorg", "=", -1L));
            return;
        }
        QFilter orgQf = BaseDataServiceHelper.getBaseDataFilter(
                ENTITY_CAD_COSTDRIVER, org.getLong("id"));
        QFilter allocClassQf = new QFilter("allocclass", "=", "COSTCENTER");
        QFilter isrelatedworkQf = new QFilter("isrelatedwork", "=", true);
        QFilter appQf = AppIdHelper.getAppIdFilter(this.getView());
        // Only id and workactivity are selected, since the ids of the linked work activities are
        // all the final "in" filter needs.
        DynamicObjectCollection costDrivers = QueryServiceHelper.query(
                ENTITY_CAD_COSTDRIVER, "id, workactivity",
                new QFilter[]{allocClassQf, isrelatedworkQf, orgQf, appQf});
        Set<Long> workActivityIdsForCostCenterLv = new HashSet<>(16);
        costDrivers.forEach(e -> workActivityIdsForCostCenterLv.add(e.getLong("workactivity")));
        // 过滤
        qf.add(new QFilter("id", "in", workActivityIdsForCostCenterLv));
    }

    /**
     * Returns the lookup's own filter list rather than a copy, which is why callers add to it or
     * clear it directly.
     */
    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        return filterParameter.getQFilters();
    }

    /**
     * Mandatory states are set first. Existing bills then get per-row cost object enabling and
     * refreshed material values. New bills take defaults from the custom parameters and the app
     * id, then are marked unchanged so these programmatic values do not count as user edits. On
     * both paths the manufacturing org requirement and visibility follow, and bill permissions are
     * applied last by cost account id.
     */
    @Override
    public void afterBindData(EventObject e) {
        logger.info("作业数量归集afterBindData开始");
        this.setCostDriverMust();
        this.setCostObjectMust();
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (!OperationStatus.ADDNEW.equals(operationStatus)) {
            this.intCostObjectEnable();
            this.setEntryMaterial();
        } else {
            this.initByListData();
            AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
            this.getModel().setDataChanged(false);
        }
        this.setManuorgMustInput();
        this.changManuorgStatus();

        PermissionHelper.setBillPermission(getView(), "costaccount", getModel().getDataEntity().getString("costaccount.id"));
    }

    /**
     * For unaudit only, copies the costaccount custom parameter into the operation option under
     * costaccountid, where afterDoOperation reads it back. The parameter is cast to String, so it
     * is expected as a string id.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        if (operate.getOperateKey().equals("unaudit")) {
            FormShowParameter fsp = getView().getFormShowParameter();
            String costAccountId = (String) fsp.getCustomParam("costaccount");
            if (!CadEmptyUtils.isEmpty(costAccountId)) {
                // 以FormOperate的Option对象传递成本核算体系参数
                ((FormOperate) args.getSource()).getOption().setVariableValue("costaccountid", costAccountId);
            }
        }
    }

    /**
     * After unaudit, restores costaccount on the model from the option variable when present.
     * Long.parseLong throws if the stored value is not numeric.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        if (operate.getOperateKey().equals("unaudit")) {
            // 判断是否存在成本核算体系信息
            boolean existCostAccountId = ((FormOperate) args.getSource()).getOption().containsVariable("costaccountid");
            if (existCostAccountId) {
                // 获取并设置当前单据的核算体系
                String costAccountStr = ((FormOperate) args.getSource()).getOption().getVariableValue("costaccountid");
                this.getModel().setValue("costaccount", Long.parseLong(costAccountStr));
            }
        }
    }

    /**
     * Makes the manufacturing org mandatory only when the accounting org enables multiple
     * factories for the current app. With no accounting org it returns early and keeps the
     * previous mandatory state.
     */
    private void setManuorgMustInput() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if (accountorg == null) {
            return;
        }
        BasedataEdit manuorgInput = (BasedataEdit) this.getControl("manuorg");
        manuorgInput.setMustInput(CostAccountHelper.isOrgEnableMulFactory(accountorg.getLong("id"), this.getView().getFormShowParameter().getAppId()));
    }

    /**
     * The cost driver is required on every bill, whatever its state.
     */
    private void setCostDriverMust() {
        BasedataEdit costdriverInput = (BasedataEdit) this.getControl("costdriver");
        costdriverInput.setMustInput(true);
    }

    /**
     * The cost object becomes mandatory exactly when the cost driver's allocclass is COSTOBJECT,
     * ignoring case. With no cost driver it returns early, so clearing the cost driver leaves the
     * previous mandatory state in place.
     */
    private void setCostObjectMust() {
        DynamicObject costdriver = this.getModel().getDataEntity().getDynamicObject("costdriver");
        if (costdriver == null) {
            return;
        }
        String allocclass = costdriver.getString("allocclass");
        BasedataEdit costobjectInput = (BasedataEdit) this.getControl("costobject");
        boolean isCostObject = "COSTOBJECT".equalsIgnoreCase(allocclass);
        costobjectInput.setMustInput(isCostObject);
    }

    /**
     * Runs only when billstatus is "A". Rows without a beneficiary cost center keep their current
     * enable state.
     */
    private void intCostObjectEnable() {
        if (!"A".equals(this.getModel().getValue("billstatus"))) {
            return;
        }
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entryentity) {
            DynamicObject benefcostcenter = entry.getDynamicObject("benefcostcenter");
            if (benefcostcenter == null) {
                continue;
            }
            String costcenterType = benefcostcenter.getDynamicObject("orgduty").getString("number");
            // 基本生产成本中心才可以编辑成本对象
            boolean isBaseProduction = baseproduction.equals(costcenterType);
            // Converts the row's seq to a zero-based row index, so seq values are taken to be
            // 1-based and contiguous.
            this.getView().setEnable(isBaseProduction, entry.getInt("seq") - 1, new String[]{"costobject"});
        }
    }

    /**
     * Copies the costcenter, manuorg and costaccount custom parameters into a new bill, skipping
     * missing or blank ones. The cost center and manufacturing org are set from string ids, and
     * the cost account is parsed to a long first.
     */
    private void initByListData() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String costcenterId = (String) fsp.getCustomParam("costcenter");
        if (costcenterId != null && !"".equals(costcenterId)) {
            this.getModel().setValue("costcenter", costcenterId);
        }
        String manuorgId = (String) fsp.getCustomParam("manuorg");
        if (!StringUtils.isBlank(manuorgId)) {
            this.getModel().setValue("manuorg", manuorgId);
        }
        String costAccountId = (String) fsp.getCustomParam("costaccount");
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            getModel().setValue("costaccount", Long.parseLong(costAccountId));
        }
    }

    /**
     * Presets the accounting org from the orgId parameter and the cost account from the
     * costaccount parameter. Both are parsed with Long.parseLong, so non-numeric values throw.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String orgId = (String) fsp.getCustomParam("orgId");
        if (!CadEmptyUtils.isEmpty(orgId)) {
            this.getModel().setValue("org", Long.parseLong(orgId));
        }
        String costAccountId = (String) fsp.getCustomParam("costaccount");
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            getModel().setValue("costaccount", Long.parseLong(costAccountId));
        }
    }

    /**
     * Deleting rows changes the quantity sum, so the header total is recomputed. Edits to existing
     * quantities are handled by the entryqty case in propertyChanged.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("deleteentry".equals(evt.getOperationKey())) {
            this.countQty();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // The row index comes from the first change only and is used by the entry-level cases
        // below.
        int rowIndex = changeSet[0].getRowIndex();
        String proName = e.getProperty().getName();
        switch (proName) {
            case "org":
                // Clears the manufacturing org because its lookup is scoped by accounting org,
                // then recomputes its mandatory state and visibility for the new org.
                this.getModel().setValue("manuorg", null);
                this.setManuorgMustInput();
                this.changManuorgStatus();
                break;
            case "workactivity":
                DynamicObject workactivity = (DynamicObject) changeSet[0].getNewValue();
                // Cost driver and base unit both follow the new work activity. If no cost driver
                // is found, setCostDriver clears the work activity again.
                this.setCostDriver(workactivity);
                this.setBaseUnit(workactivity);
                break;
            case "costdriver":
                this.setCostObjectMust();
                break;
            case "entryqty":
                this.countQty();
                break;
            case "benefcostcenter":
                DynamicObject benefcostcenter = (DynamicObject) changeSet[0].getNewValue();
                this.setCostObjectEnable(benefcostcenter, rowIndex);
                break;
            case "manuorg":
                ChangeData[] changeData = e.getChangeSet();
                // Clears the header cost center when the manufacturing org changes, since the cost
                // center lookup is scoped by manufacturing org.
                if (changeData != null && changeData[0].getNewValue() != changeData[0].getOldValue()) {
                    this.getModel().setValue("costcenter", null);
                }
                break;
            case "costobject":
                // Material and aux property are refreshed first, then the row's beneficiary cost
                // center is aligned with the cost object's own cost center.
                this.setMaterial(rowIndex);
                this.setCurrRowBenefCostCenter(rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only when a cost object is present, so clearing the cost object leaves the beneficiary
     * cost center unchanged.
     */
    private void setCurrRowBenefCostCenter(int rowIndex) {
        DynamicObject costObject = (DynamicObject) this.getModel().getValue("costobject", rowIndex);
        if (!CadEmptyUtils.isEmpty(costObject)) {
            this.getModel().setValue("benefcostcenter", costObject.get("costcenter.id"), rowIndex);
        }
    }

    /**
     * Refreshes material and aux property on every row when an existing bill is opened.
     */
    private void setEntryMaterial() {
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        if (entryRowCount <= 0) {
            return;
        }
        for (int i = 0; i < entryRowCount; ++i) {
            this.setMaterial(i);
        }

    }

    /**
     * Mirrors the cost object's material and aux property into the row, and clears both when the
     * cost object is empty.
     */
    private void setMaterial(int rowIndex) {
        DynamicObject costobject = (DynamicObject) this.getModel().getValue("costobject", rowIndex);
        if (costobject == null) {
            this.getModel().setValue("material", null, rowIndex);
            this.getModel().setValue("auxpty", null, rowIndex);
        } else {
            this.getModel().setValue("material", costobject.getLong("material.id"), rowIndex);
            this.getModel().setValue("auxpty", costobject.getLong("auxpty.id"), rowIndex);
        }
    }

    /**
     * With a null beneficiary cost center it returns early, leaving the cell's enable state and
     * value as they were. Otherwise the cost object is editable only for base production centers.
     */
    private void setCostObjectEnable(DynamicObject benefcostcenter, int rowIndex) {
        if (benefcostcenter == null) {
            return;
        }
        String costcenterType = benefcostcenter.getDynamicObject("orgduty").getString("number");
        // 基本生产成本中心才可以编辑成本对象
        boolean isBaseProduction = baseproduction.equals(costcenterType);
        this.getView().setEnable(isBaseProduction, rowIndex, new String[]{"costobject"});
        DynamicObject costObject = (DynamicObject) this.getModel().getValue("costobject", rowIndex);
        // Clears the cost object when it is empty or belongs to another cost center. For example,
        // new center 201 with a cost object under 200 is cleared, while a cost object under 201 is
        // kept.
        if (CadEmptyUtils.isEmpty(costObject) || benefcostcenter.getLong("id") != costObject.getLong("costcenter.id")) {
            this.getModel().setValue("costobject", null, rowIndex);
        }
    }

    /**
     * Writes the grid's sum of entryqty to the header qty. For example, rows of 3 and 4.5 give
     * 7.5.
     */
    private void countQty() {
        EntryGrid entrygrid = (EntryGrid) this.getControl("entryentity");
        BigDecimal qty = entrygrid.getSum("entryqty");
        this.getModel().setValue("qty", qty);
    }

    /**
     * The base unit follows the work activity's unit id and is cleared when the work activity is
     * cleared.
     */
    private void setBaseUnit(DynamicObject workactivity) {
        if (workactivity == null) {
            this.getModel().setValue("baseunit", null);
            return;
        }
        Object baseunitId = workactivity.get("unit.id");
        this.getModel().setValue("baseunit", baseunitId);
    }

    /**
     * Looks up a cost driver for this work activity in the current app that has status "C" and is
     * enabled. When none exists, it shows a tip and clears both the work activity and the cost
     * driver, so a work activity never stays without a cost driver here.
     */
    private void setCostDriver(DynamicObject workactivity) {
        if (workactivity == null) {
            this.getModel().setValue("costdriver", null);
            return;
        }
        QFilter workactivityQF = new QFilter("workactivity", "=", workactivity.getLong("id"));
        QFilter[] qf = new QFilter[]{workactivityQF, AppIdHelper.getAppIdFilter(this.getView())};
        qf = this.addCommonQF(qf);
        DynamicObject costdriver = QueryServiceHelper.queryOne(ENTITY_CAD_COSTDRIVER, "id", qf);
        if (costdriver == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护作业活动对应的成本动因。", "WorkQtyCollecEditPlugin_0", "macc-sca-form", new Object[0]));
            this.getModel().setValue("workactivity", null);
            this.getModel().setValue("costdriver", null);
            return;
        }
        this.getModel().setValue("costdriver", costdriver.getLong("id"));
    }

    /**
     * Builds a new array from the given filters plus the status and enable conditions, leaving the
     * caller's array unmodified.
     */
    private QFilter[] addCommonQF(QFilter[] qf) {
        List<QFilter> qfList = new ArrayList<>(10);
        for (QFilter q : qf) {
            qfList.add(q);
        }
        qfList.add(new QFilter("status", "=", "C"));
        qfList.add(new QFilter("enable", "=", Boolean.TRUE));
        return qfList.toArray(new QFilter[0]);
    }

    /**
     * Imported rows with a missing or empty appnum get the current app number. This gives them the
     * same app as bills created in the form, where AppIdHelper.setAppIdWhenAddNew sets it.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        if (sourceData.get("appnum") == null || StringUtils.isEmpty((String) sourceData.get("appnum"))) {
            sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));
        }
    }

    /**
     * Shows the manufacturing org only when an accounting org is set and OrgHelper reports
     * multi-factory enabled for it. This check does not take the app id, unlike the mandatory
     * check in setManuorgMustInput.
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }

}
