/*
 * Form-side logic of the difference allocation check report: it narrows F7 lookups, cascades
 * defaults between filter fields, checks required input and hides dimension columns.
 * registerListener attaches beforeF7Select to five basedata fields, and each lookup is filtered by
 * user permission or by the organisation and cost account already chosen. propertyChanged clears
 * dependent fields when the organisation or cost account changes, then refills them through
 * setCostAccount, setCurrencyAndPeriod and setPeriod. On a first open with no query parameter and
 * no organisation, initQueryInfo fills the same chain from the current organisation.
 * afterCreateColumn reads the muldisplaymodel selection to decide which dimension columns stay
 * visible.
 */
package kd.macc.sca.report.restore;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.algox.utils.CostAccountHelper;

/**
 * @Description 差异分摊对数报表
 */
public class DiffCheckRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Log service handed to WriteLogUtils when a query passes verification.
     */
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
    /**
     * Receives failures from writing the operation log, which are recorded but never block the
     * query.
     */
    private Log logger = LogFactory.getLog(DiffCheckRptPlugin.class);

    /**
     * Dimension column keys that afterCreateColumn hides unless they appear in muldisplaymodel;
     * the two product fields are added automatically when configuredcode or tracknumber is
     * selected.
     */
    private static final String[] dimFields = new String[]{"auxpty", "configuredcode","tracknumber","project","wbs","lot",
            "productconfigcode","producttracknumber"};

    /**
     * Each control registered here sends its lookup through beforeF7Select before the selection
     * list opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit org = getControl("forg");
        org.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = getControl("costacc");
        costaccount.addBeforeF7SelectListener(this);

        BasedataEdit costcenter = getControl("costcenter");
        costcenter.addBeforeF7SelectListener(this);

        BasedataEdit costobject = getControl("product");
        costobject.addBeforeF7SelectListener(this);

        BasedataEdit period = getControl("headperiod");
        period.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        ReportQueryParam reportQueryParam = reportShowParameter.getReportQueryParam();
        // Returning early when a query parameter already exists or an organisation is set stops
        // initQueryInfo from overwriting values supplied by the caller or the user.
        if (reportQueryParam != null) {
            return;
        }
        DynamicObject org = getModel().getDataEntity().getDynamicObject("forg");
        if (org != null) {
            return;
        }
        initQueryInfo();
    }


    /**
     * 查询前的校验
     *
     * @param queryParam
     * @return
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Only these four fields are required; cost center, product and the display options may
        // stay empty.
        List<String> props = Lists.newArrayList("forg", "costacc", "currency", "headperiod");
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, props);
        if (!isPass) {
            // Returning false here stops the query, so no operation log is written for a rejected
            // query.
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "DiffCheckRptPlugin_2", "macc-sca-form"));
            return false;
        }
        // 记录操作日志
        try {
            WriteLogUtils.writeLog(logService, RequestContext.get(), ResManager.loadKDString("查询", "DiffCheckRptPlugin_6", "macc-sca-form"), ResManager.loadKDString("查询成功", "DiffCheckRptPlugin_7", "macc-sca-form"), "sca_diffalloccheckrpt", getModel());
        } catch (Exception e) {
            logger.error("+++++差异分摊对数报表写操作日志错误" + e.getMessage());
        }
        // The base verification runs only after the required-field check passes.
        return super.verifyQuery(queryParam);
    }

    /**
     * Entity name of the form's model, used as the permission key when listing accessible
     * organisations.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the property name of the field whose lookup is opening.
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case "forg":
                filterForg(beforeF7SelectEvent);
                break;
            case "costacc":
                filterCostacc(beforeF7SelectEvent);
                break;
            case "costcenter":  //过滤成本中心
                filterCostcenter(beforeF7SelectEvent);
                break;
            case "product":  //过滤产品
                filterProduct(beforeF7SelectEvent);
                break;
            case "headperiod":  //过滤期间
                filterHeadperiod(beforeF7SelectEvent);
            default:
                break;
        }
    }

    private void filterForg(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // The organisation lookup is limited to the ids the user may access for this entity and
        // app.
        List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        QFilter idFilter = new QFilter("id", "in", hasPermAccountOrgIds);
        listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
    }

    private void filterCostacc(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject org = getModel().getDataEntity().getDynamicObject("forg");
        // Cost accounts depend on the organisation, so the lookup is cancelled with a tip when
        // none is chosen.
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckRptPlugin_0", "macc-sca-form"));
            evt.setCancel(true);
            return;
        }
        // The filter comes from StartCostHelper for the selected organisation's pk and the "sca"
        // app code.
        QFilter costAccountFilter = StartCostHelper.getEndInitCostAccountIdsFilter((Long) org.getPkValue(), "sca");
        listShowParameter.getListFilterParameter().getQFilters().add(costAccountFilter);
    }

    private void filterCostcenter(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject org = getModel().getDataEntity().getDynamicObject("forg");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "DiffCheckRptPlugin_5", "macc-sca-form"));
            evt.setCancel(true);
        } else {
            // Cost centers are limited by the selected organisation, the app and this entity, with
            // an extra condition of orgduty equal to 4.
            QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, getView().getFormShowParameter().getAppId(),getView().getEntityId());
            listShowParameter.getListFilterParameter().getQFilters().add(costCenterFilter);
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("orgduty", "=", 4L));
        }
    }

    private void filterProduct(BeforeF7SelectEvent evt) {
    }

    /**
     * 期间过滤
     */
    private void filterHeadperiod(BeforeF7SelectEvent evt) {
        // The period type filter needs both the organisation and the cost account pks.
        DynamicObject accountOrg = getModel().getDataEntity().getDynamicObject("forg");
        if (CadEmptyUtils.isEmpty(accountOrg)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckRptPlugin_0", "macc-sca-form"));
            evt.setCancel(true);

        }
        //期间类型过滤
        DynamicObject costAccount = getModel().getDataEntity().getDynamicObject("costacc");
        if (CadEmptyUtils.isEmpty(costAccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "DiffCheckRptPlugin_1", "macc-sca-form"));
            evt.setCancel(true);
        } else {
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // The pks go through String.valueOf and then Long.valueOf, so any numeric pk form
            // becomes a Long.
            qFilters.add(StartCostHelper.getPeriodTypeFilter(getView().getFormShowParameter().getAppId(), Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
        }

    }


    /**
     * 字段值改变
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        // Only the first entry of the change set is read as the new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "forg":  //核算组织
                // Dependent fields are cleared before the new organisation's default cost account
                // is set, so values from the old organisation never remain.
                getModel().setValue("costacc", null);
                getModel().setValue("currency", null);
                getModel().setValue("headperiod", null);
                getModel().setValue("product", null);
                setCostAccount(newValue);
                break;
            case "costacc":  //成本账簿
                getModel().setValue("currency", null);
                getModel().setValue("headperiod", null);
                getModel().setValue("product", null);
                setCurrencyAndPeriod(newValue);
                break;
            case "showdiffdetail":  //显示差异明细
                // The unboxing expects the checkbox to deliver a Boolean; the difference type
                // field is enabled only while details are shown.
                if((Boolean)newValue) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"difftypes"});
                }else {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"difftypes"});
                }
                break;
            case "muldisplaymodel":  //多维显示
                // The selection is a comma-delimited string; it is read back from the data entity,
                // and material is forced in. Example: empty becomes ",material,", and ",lot,"
                // becomes ",lot,material,".
                String muldisplaymodel = getModel().getDataEntity().getString("muldisplaymodel");
                if(CadEmptyUtils.isEmpty(muldisplaymodel)) {
                    muldisplaymodel = ",material,";
                    getModel().getDataEntity().set("muldisplaymodel", muldisplaymodel);
                }else {
                    //物料必须保留在多维显示中
                    if(!muldisplaymodel.contains("material")) {
                        muldisplaymodel += "material,";
                        getModel().getDataEntity().set("muldisplaymodel", muldisplaymodel);
                    }
                }
                break;
        }
    }


    /**
     * 指定核算组织的默认成本账簿
     *
     * @param org
     */
    private void setCostAccount(Object org) {
        if (org == null) {
            return;
        }
        DynamicObject orgDO = (DynamicObject) org;
        //指定核算组织的默认成本账簿
        Long costAccount = CostAccountHelper.getDefaultAccountByAcctOrg(orgDO.getLong("id"), AppIdHelper.getCurAppNum(this.getView()));
        // A returned id of 0 means the organisation has no default cost account, so the field is
        // cleared.
        if (costAccount != 0) {
            getModel().setValue("costacc", costAccount);
        } else {
            getModel().setValue("costacc", null);
        }
    }

    /**
     * 指定成本账簿的币别和期间
     *
     * @param costAccount
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        if (costAccount == null) {
            return;
        }
        DynamicObject costAccountDO = (DynamicObject) costAccount;
        // The currency is taken from the cost account and then locked, since it follows the
        // account.
        Long currency = CalcRptHelper.getCurrency(costAccountDO);
        getModel().setValue("currency", currency);
        this.getView().setEnable(Boolean.FALSE, new String[]{"currency"});
        setPeriod();
    }

    /**
     * Fills the current period only when both the organisation and the cost account are present in
     * the model.
     */
    private void setPeriod() {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("forg");
        DynamicObject costaccount = dataEntity.getDynamicObject("costacc");
        if (org == null || costaccount == null) {
            return;
        }
        Long orgId = org.getLong("id");
        Long costaccountId = costaccount.getLong("id");
        Long currperiod = CalcRptHelper.getCurrPeriod(orgId, costaccountId);
        // A null or 0 period leaves headperiod empty, as the callers cleared it beforehand.
        if (currperiod != null && currperiod != 0) {
            getModel().setValue("headperiod", currperiod);
        }
    }

    private void initQueryInfo() {
        // The current organisation is used only if checkOrgFunction passes for function code "10"
        // and the user has permission on it.
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
            getModel().setValue("forg", Long.valueOf(currentOrgId));
            // The organisation is set by id and then read back as a DynamicObject, which is the
            // form setCostAccount expects.
            setCostAccount(getModel().getDataEntity().getDynamicObject("forg"));
            setCurrencyAndPeriod(getModel().getDataEntity().getDynamicObject("costacc"));
            // updateView pushes the filled defaults to the client.
            this.getView().updateView();
        }
    }


    /**
     * 设置查询结果不显示的列
     * @param event
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);

        List<AbstractReportColumn> columns = event.getColumns();
        List<String> unSelectDimFields = new ArrayList<>();

        String muldisplaymodel = getModel().getDataEntity().getString("muldisplaymodel");
        // A null selection falls back to material only, matching the default that propertyChanged
        // writes.
        if(muldisplaymodel == null) {
            muldisplaymodel = ",material,";
        }
        //选择配置号时显示产品配置码，选择跟踪号时显示产品跟踪号
        if(muldisplaymodel.contains("configuredcode")) {
            muldisplaymodel += "productconfigcode,";
        }
        if(muldisplaymodel.contains("tracknumber")) {
            muldisplaymodel += "producttracknumber,";
        }
        for(String dimField:dimFields) {
            if(!muldisplaymodel.contains(dimField)) {
                unSelectDimFields.add(dimField);
            }
        }

        // Only ReportColumn instances are checked; other column kinds keep their visibility, and
        // the material version column is always hidden.
        for(AbstractReportColumn col: columns){
            //将无多维显示选项设置为隐藏
            if(col instanceof ReportColumn){
                ReportColumn reportColumn = (ReportColumn)col;
                String key = reportColumn.getFieldKey();
                //隐藏物料版本
                if("matversion".equals(key)) {
                    reportColumn.setHide(true);
                }
                if(unSelectDimFields.contains(key)) {
                    reportColumn.setHide(true);
                }
            }
        }
    }
}
