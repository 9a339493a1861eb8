/*
 * Drives the finished-product settlement wizard form. F7 lookups for accounting org, cost object,
 * cost center, cost account and production org are narrowed by permission, by initialization state
 * and by the current selections. Changing a header field cascades: org fills cost account, period
 * and currency, then production orgs and the calc scope grid. The grid is rebuilt from the
 * finished cost-object range, joined with planned and finished output quantities. After a
 * successful "check" or "calc" operation, the header is validated and turned into a JSON
 * parameter. That parameter either opens the check-task settings form or, once a mutex lock is
 * taken, starts the calculation task.
 */
package kd.macc.sca.formplugin.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CadUserDataRecordHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.enums.ScaCheckerWayEnum;

import net.sf.json.JSONObject;

/**
 * 完工产品结算
 */
public class FinishCalWizardsEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    protected static final Log logger = LogFactory.getLog(FinishCalWizardsEditPlugin.class);
    //正在初始化核算范围的标记。避免在beforeBindData和propertyChanged中同时调用。
    private boolean calcScopeiniting = false;
    private static final String CALC_PERM = "4730fc9f000025ae";
    /**
     * Returns the name of the model's entity type; the permission lookups below pass it as the
     * entity key when resolving permitted orgs.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the F7 listener on five base-data controls, so each lookup on
        // them reaches beforeF7Select. Each getControl result is cast to BasedataEdit, so every
        // key must name a base-data field on the form.
        super.registerListener(e);
        BasedataEdit orgControl = (BasedataEdit)this.getControl("org");
        orgControl.addBeforeF7SelectListener(this);
        BasedataEdit costObject = (BasedataEdit)this.getControl("costobject");
        costObject.addBeforeF7SelectListener(this);
        BasedataEdit center = (BasedataEdit)this.getControl("costcenter");
        center.addBeforeF7SelectListener(this);
        BasedataEdit costAccount = (BasedataEdit)this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
        BasedataEdit manuOrg = (BasedataEdit)this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Dispatches on the property name. Keys not listed open their lookup with no extra filter.
        String key = evt.getProperty().getName();
        switch (key) {
            case "org":
                this.filterOrg(evt);
                break;
            case "costobject":
                this.filterCostobject(evt);
                break;
            case "costcenter":
                this.filterCostcenter(evt);
                break;
            case "costaccount":
                this.filterCostaccount(evt);
                break;
            case "manuorg":
                this.filterManuorg(evt);
            default:
                break;
        }
    }

    private void filterOrg(BeforeF7SelectEvent evt) {
        // Replaces the lookup's single filter with "id in" the accounting orgs the user may use
        // under the given permission item. An empty permission list gives an empty "in" set.
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(getBillEntityId(), this.getView().getFormShowParameter().getAppId(), "4730fc9f000025ae");
        QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
        listFilterParameter.setFilter(orgIdsFilter);
    }

    private void filterCostobject(BeforeF7SelectEvent evt) {
        // Narrows cost objects to the finished range of the current header, minus those already
        // chosen in the calc scope grid. Unlike filterOrg, it sets a whole filter list.
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        List<Long> selectedCostObjectIds = new ArrayList<>();
        DynamicObjectCollection costObjectinfos = this.getModel().getEntryEntity("entryentity");
        // Ids are collected only while the grid holds fewer than 1000 rows. At 1000 rows or more
        // the loop body never runs and nothing is excluded. Example: rows holding objects 11 and
        // 12 plus one blank row give "id not in [11, 12]".
        for(int index = 0; index < costObjectinfos.size() && costObjectinfos.size() < 1000; ++index) {
            DynamicObject rowobject = costObjectinfos.get(index);
            DynamicObject costObjectInfo = (DynamicObject)rowobject.get("costobject");
            if(!CadEmptyUtils.isEmpty(costObjectInfo)){
                selectedCostObjectIds.add(costObjectInfo.getLong("id"));
            }
        }
        QFilter selectedCostObjectFilter = new QFilter("id", "not in", selectedCostObjectIds.toArray());
        filters.add(selectedCostObjectFilter);
        // getCalcDataArgs returns null when org, cost account or period is missing, or when a
        // multi-factory org has no production org.
        CalcDataArgs args = this.getCalcDataArgs();
        QFilter matFilter = null;
        if(args != null) {
            Set<Long> costObjectSet = this.getCostObjectRange(args);
            matFilter = new QFilter("id", "in", costObjectSet);
        } else {
            // The always-false condition makes the lookup show no rows while the header is
            // incomplete.
            matFilter = QFilter.of("1!=1", new Object[0]);
        }

        filters.add(matFilter);
        // Installs both filters together: not already selected, and inside the finished range.
        filterParameter.setQFilters(filters);
    }

    private void filterCostcenter(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        // Adds to the lookup's existing filter list rather than replacing it. The first filter
        // drops cost centers whose accounting org is 0.
        List<QFilter> qList = filterParameter.getQFilters();
        qList.add(new QFilter("accountorg", "!=", 0L));
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (org != null) {
            // When the cost account is an elimination-price account, the group-cost filter is
            // used. Otherwise the filter is scoped by the org and the selected production-org
            // master ids.
            if(costaccount != null && GroupCostHelper.isEliminPrice(costaccount.getLong("id"))) {
                QFilter grpFilter =
                    GroupCostHelper.getCostCenterFilter(org.getLong("id"), costaccount.getLong("id"),
                        this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
                qList.add(grpFilter);
            } else {
                List<Long> manuOrgList = new ArrayList<>(this.getManuorgSet());
                QFilter costCenterIdFilter =
                    CostCenterHelper.getCostCenterFilter(org.getLong("id"), manuOrgList,
                        this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
                qList.add(costCenterIdFilter);
            }
        }
        // The orgduty condition is appended whether or not an org is chosen.
        qList.add(new QFilter("orgduty", "=", 4L));
    }

    private void filterCostaccount(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> filters = filterParameter.getQFilters();

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without an org the lookup is cancelled and a tip is shown. With one, only cost accounts
        // that finished initialization for that org under "sca" are offered.
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "FinishCalWizardsEditPlugin_0", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
        } else {
            filters.add(StartCostHelper.getEndInitCostAccountIdsFilter((Long) org.getPkValue(), "sca"));
        }
    }

    private void filterManuorg(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        List<Long> manuIdList = Lists.newArrayList();
        // Offers only the production orgs the user has permission for under the chosen accounting
        // org. An empty permission list yields an empty "in" set, and a missing org cancels the
        // lookup with a tip.
        if (org != null) {
            manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId(), "4730fc9f000025ae", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            qList.add(new QFilter("id", "in", manuIdList));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "FinishCalWizardsEditPlugin_0", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
        }
    }

    private void initCalpolicy() {
        // Multi-factory orgs make manuorg required and visible. Single-factory orgs make it
        // optional, clear it and hide it. With no org, the field is left as is.
        DynamicObject dyo = (DynamicObject) this.getModel().getValue("org");
        if (dyo != null) {
            BasedataEdit manuorgEdit = (BasedataEdit) this.getControl("manuorg");
            if (OrgHelper.isOrgEnableMultiFactory(dyo.getLong("id"))) {
                manuorgEdit.setMustInput(true);
                this.getView().setVisible(true, new String[] {"manuorg"});
            } else {
                manuorgEdit.setMustInput(false);
                this.getModel().setValue("manuorg", null);
                this.getView().setVisible(false, new String[] {"manuorg"});
            }
        }
    }

    public void beforeBindData(EventObject e) {
        // Order matters here. Visibility of the scope panel is set first, then initCondition fills
        // org, cost account, period and currency. initCalpolicy and setManuorg both read the org.
        // initCalcScope runs last because it needs org, cost account and period in place.
        super.beforeBindData(e);
        //是否显示核算范围
        boolean viewcalcrange = this.getModel().getDataEntity().getBoolean("viewcalcrange");
        this.getView().setVisible(viewcalcrange, new String[]{"advconap1"});
        initCondition();
        initCalpolicy();
        setManuorg();
        initCalcScope();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        // Each branch updates the fields that depend on the changed one, then rebuilds the calc
        // scope grid from the new header.
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        switch (proName) {
            case "manuorg":
                initCalcScope();
                break;
            case "org":
                initCondition();
                initCalpolicy();
                setManuorg();
                initCalcScope();
                break;
            case "costcenter":
                // A cost-center selection over the limit is reverted inside isOverMaxNum and skips
                // the rebuild.
                if (isOverMaxNum(e)) {
                    this.getView().showMessage(
                        ResManager.loadKDString("多选框不能选择超过30个。", "FinishCalWizardsEditPlugin_1", "macc-sca-form"));
                    break;
                }
                initCalcScope();
                break;
            case "costaccount":
                // Order: fill the org from the account if it is empty, then the currency from the
                // account's calc policy, then the current period. The scope rebuild needs all
                // three.
                setOrgByCostAccount();
                setCurrency();
                setPeriod();
                initCalcScope();
                break;
            case "costobject":
                // Only the first change entry is read. Clearing a cost object leaves that row's
                // other columns untouched.
                if(null!=e.getChangeSet()[0].getNewValue()){
                    setRelatedInfo(e);
                }
                break;
            case "viewcalcrange":
                boolean viewcalcrange = this.getModel().getDataEntity().getBoolean("viewcalcrange");
                this.getView().setVisible(viewcalcrange, new String[]{"advconap1"});
                this.initCalcScope();
                break;
            default:
                break;
        }
    }

    /**
     * 成本中心-多选框不能选择超过30个
     * 
     * @param e
     */
    private boolean isOverMaxNum(PropertyChangedArgs e) {
        // A missing change set, or a missing first entry, counts as within the limit.
        if (e.getChangeSet() == null || e.getChangeSet()[0] == null) {
            return false;
        }
        DynamicObjectCollection dyColl = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
        // Example: choosing 31 cost centers restores the old value and returns true, so the caller
        // shows the message and does not rebuild the scope. Exactly 30 is still allowed.
        if (dyColl != null && dyColl.size() > 30) {
            // 当字段的聚合类型为非累计型时，修改字段的属性值，最终界面字段不会变。
            this.getView().getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Runs the follow-up only when the operation returned a result and that result succeeded.
        // A failed "calc" or "check" does nothing here.
        if(e.getOperationResult() == null || !e.getOperationResult().isSuccess()){
            return;
        }
        switch (e.getOperateKey()) {
            case "calc":
                doCalc();
                break;
            case "check":
                doCheck();
                break;
            default:
                break;
        }
    }
    
    private Set<Long> getManuorgSet() {
        // Collects the master ids of the selected production orgs from the multi-select
        // collection, one per row's fbasedataid. Duplicate master ids collapse into one entry. A
        // null collection gives an empty set.
        Set<Long> manuorgSet = new HashSet<>(16);
        DynamicObjectCollection manuorgs = getModel().getDataEntity().getDynamicObjectCollection("manuorg");
        if(manuorgs == null){
            return manuorgSet;
        }
        for (DynamicObject row : manuorgs) {
            DynamicObject manuOrgDyn = row.getDynamicObject("fbasedataid");
            manuorgSet.add(manuOrgDyn.getLong("masterid"));
        }
        return manuorgSet;
    }

    private void initCalcScope(){
        logger.info("initCalcScope 0");
        // Re-entry guard: while a rebuild is in progress, nested calls, such as those from value
        // changes made during it, return at once.
        if(calcScopeiniting){
            return;
        }
        boolean viewcalcrange = this.getModel().getDataEntity().getBoolean("viewcalcrange");
        // The grid is only maintained while the calc scope panel is shown.
        if(!viewcalcrange){
            return;
        }
        try {
            // Every early return below still passes through finally, so the guard is cleared on
            // all paths.
            calcScopeiniting = true;
            //核算组织不存在，不处理
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if(CadEmptyUtils.isEmpty(org)){
                return;
            }
            //成本账簿不存在，不处理
            DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
            if(CadEmptyUtils.isEmpty(costAccount)){
                return;
            }
            //期间
            DynamicObject period = (DynamicObject) getModel().getValue("period");
            if(period == null){
                return;
            }
            // The grid is rebuilt from scratch between beginInit and endInit. updateView then
            // pushes the new rows to the client.
            getModel().beginInit();
            //先删除
            logger.info("initCalcScope entryentity");
            getModel().deleteEntryData("entryentity");

            //对于核算范围，正常是根据成本中心初始范围，实际会尝试根据条件过滤成本对象范围，
            //这个范围单独查询，数据量可能会超过filter的长度
            logger.info("initCalcScope getCostObjectRange");
            CalcDataArgs args = getCalcDataArgs();
            // This stays null when args is null. getCostObjectRelateInfo then returns null too,
            // and the grid gets one blank row.
            Set<Long> noCalCcSet = null;
            if(args != null) {
                noCalCcSet = this.getCostObjectRange(args);
            }
            //再根据过滤范围获取核算范围
            logger.info("initCalcScope getCostObjectRelateInfo");
            DataSet calcDataSet = this.getCostObjectRelateInfo(args, noCalCcSet);
            //新增
            if (calcDataSet != null && !calcDataSet.isEmpty()) {
                TableValueSetter vs = getTableValueSetter();
                IDataModel dataModel = this.getModel();
                AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
                for (Row row : calcDataSet) {
                    // Values must follow the field order set in getTableValueSetter. costcenterid
                    // goes to subcostcenter and matmasterid to matnumber. qty goes to planyqyt and
                    // totalinqty to factnedqty.
                    Object[] container = new Object[vs.getFields().size()];
                    int index = 0;
                    container[index++] = row.get("costcenterid");
                    container[index++] = row.get("costobjectid");
                    container[index++] = row.get("matmasterid");
                    container[index++] = row.get("baseunit");
                    container[index++] = row.get("auxpty");
                    container[index++] = row.getBigDecimal("qty");
                    container[index++] = row.getBigDecimal("totalinqty");
                    vs.addRow(container);
                    // Rows are flushed in batches of 1000 with a fresh setter each time. Example:
                    // 2500 rows are written as 1000, 1000, then 500 by the final flush below.
                    if(vs.getCount() >= 1000){
                        model.batchCreateNewEntryRow("entryentity", vs);
                        vs = getTableValueSetter();
                    }
                }
                if (vs.getCount()>0) {
                    model.batchCreateNewEntryRow("entryentity", vs);
                }
            } else {
                // With no data the grid still gets one empty row.
                getModel().batchCreateNewEntryRow("entryentity", 1);
            }
            logger.info("initCalcScope createNewEntryRow");
            getModel().endInit();
            this.getView().updateView("entryentity");
        }finally {
            calcScopeiniting = false;
        }
        logger.info("initCalcScope end");
    }

    private TableValueSetter getTableValueSetter() {
        // Declares the grid columns in the exact order initCalcScope fills each row's value array.
        // Reordering here requires the same reordering there.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("subcostcenter", new Object[0]);
        vs.addField("costobject", new Object[0]);
        vs.addField("matnumber", new Object[0]);
        vs.addField("baseunit", new Object[0]);
        vs.addField("auxpty", new Object[0]);
        vs.addField("planyqyt", new Object[0]);
        vs.addField("factnedqty", new Object[0]);
        return vs;
    }
    
    private void initCondition() {
        logger.info("initCondition");
        // The org is taken from the form, or else from the login org when it passes the
        // org-function check. It may end up as 0L when neither applies.
        Long accountOrgId = getDefaultOrg();
        this.getModel().setValue("org", accountOrgId);
        boolean flag = false;
        Long costAccountId = getCostAccountByAccoutOrg(accountOrgId);
        // When a cost account is found, the period and currency follow from it. When none is
        // found, every field that depends on it is cleared.
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            flag = true;
            this.getModel().setValue("costaccount", costAccountId);
        } else {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("period", null);
            this.getModel().setValue("currency", null);
            this.getModel().setValue("manuorg", null);
        }
        if (flag) {
            DynamicObject periodId = PeriodHelper.getCurrentPeriod(costAccountId);
            // With no current period the currency is not set either.
            if (periodId == null) {
                return;
            }
            getModel().setValue("period", periodId.getLong("id"));
            setCurrency();
        }

    }

    private Long getCostAccountByAccoutOrg(Long accountOrgId) {

        // Looks for enabled and initialized cost accounts in the start-cost setup for this org and
        // the current app. A single hit is used directly. With several hits the first one marked
        // as main account wins. No hit, or several hits with no main account, returns null.
        // Example: two rows where only the second is main give the second's cost account.
        QFilter calorg = new QFilter("org", "=", accountOrgId);
        QFilter appnum = new QFilter("appnum", "=", AppIdHelper.getCurAppNum(this.getView()));
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        isStartStdCostFilter.and("entryentity.isinit", "=", Boolean.TRUE);
        DynamicObjectCollection cal_bd_costaccounts = QueryServiceHelper.query("sca_startstdcost",
            "entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
      new QFilter[] {calorg, isStartStdCostFilter, appnum});
        
        Long costaccountId = null;
        if (cal_bd_costaccounts.size() == 1) {
            costaccountId = cal_bd_costaccounts.get(0).getLong("costaccount");
        } else if (cal_bd_costaccounts.size() > 1) {
            for (Iterator iterator = cal_bd_costaccounts.iterator(); iterator.hasNext();) {
                DynamicObject cal_bd_costaccount = (DynamicObject)iterator.next();
                if (cal_bd_costaccount.getBoolean("ismainaccount")) {
                    costaccountId = cal_bd_costaccount.getLong("costaccount");
                    break;
                }
            }
        }
        return costaccountId;
     
    }

    private Long getDefaultOrg() {
        // An org already on the form is kept, as its master id. Otherwise the login org is used
        // when checkOrgFunction accepts it for "10", else 0L.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            return org.getLong("masterid");//只需要组织
        } else {
            long currentOrgId = RequestContext.getOrCreate().getOrgId();
            boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
            if (isaccount) {
                return Long.valueOf(currentOrgId);
            } else {
                return 0L;
            }
        }
    }
    
    private void doCalc() {
        // Steps: validate the header, refuse any closed period, build the parameter, take the
        // calculation lock, then start the task.
        if (!this.calcParaVilidator()) {
            return;
        }
        
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        String orgName = org.getLocaleString("name").getLocaleValue();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        String costAccName = costAccount.getLocaleString("name").getLocaleValue();
        Long costAccountId = costAccount.getLong("id");
        
        // 判断期间是否关账
        Set<Long> manuorgSet = getManuorgSet();
        // Each selected production org is checked against the current period. One closed pairing
        // stops the whole calculation. With no production org selected, no close check is done
        // here.
        if(!CadEmptyUtils.isEmpty(manuorgSet)){
            for(Long manuOrgId : manuorgSet){
                if(CostCloseAccountHelper.checkIsCloseAccount(org.getLong("id"), manuOrgId, costAccountId, this.getModel().getDataEntity().getDynamicObject("period").getLong("id"))){
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("当前期间已关账，不允许进行期末成本计算。", "FinishCalWizardsEditPlugin_2", "macc-sca-form", new Object[0]));
                    return;
                }
            }
        }
        boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costAccountId);
        try {
            String calcParam = this.buildCalcParam(ScaCheckerWayEnum.CHECKERWAY_BEFORECALC);
            // A null parameter means no cost objects were in scope.
            if(CadEmptyUtils.isEmpty(calcParam)){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("没有符合条件的成本核算对象，不能进行完工产品结算。", "FinishCalWizardsEditPlugin_3", "macc-sca-form", new Object[0]));
                return;
            }
            JSONObject calcParamJs = JSONObject.fromObject(calcParam);
            Long calcTaskConfigId = FinshCalcCheck.CALCTASKID;
            calcParamJs.accumulate("checkConfigId", FinshCalcCheck.CALCCHECKCONFIGID);
            // An empty return means the lock was taken for this cost account and these production
            // orgs. A non-empty return is a format string describing the conflict.
            String lockErrStr =
                CalcMutexHelper.checkMutexAndLock("finish", enableMulFactory, costAccountId, manuorgSet);
            if(StringUtils.isNotEmpty(lockErrStr)) {
                String costaccountTip = ResManager.loadKDString("成本账簿", "FinishCalWizardsEditPlugin_16", "macc-sca-form", new Object[0]);
                // When the message mentions the cost-account word, the cost-account name fills the
                // placeholder; otherwise the org name does.
                this.getView().showErrorNotification(String.format(lockErrStr,
                    lockErrStr.contains(costaccountTip) ? costAccName : orgName));
                return;
            }
            // Hands the JSON parameter to the task framework under the fixed calc task config id.
            TaskHelper.startTask(this.getView(), this.getModel(), calcTaskConfigId, calcParamJs.toString(),"2");
        } catch (Exception e) {
            // Any failure after the lock attempt, including in startTask, releases the same lock
            // keys before it is rethrown as a business exception.
            CalcMutexHelper.releaseMuteFromSet("finish", enableMulFactory, costAccountId, manuorgSet);
            throw new KDBizException(e.getMessage());
        }
    }
    
    private void doCheck() {
        // Uses the same header validation as calc, with a different operation name in the
        // messages. It builds the parameter in check-only mode and opens the check-task settings
        // form in a new main tab.
        if (!this.checkParaVilidator()) {
            return;
        }
        String checkParam = this.buildCalcParam(ScaCheckerWayEnum.CHECKERWAY_ONlY);
        if(CadEmptyUtils.isEmpty(checkParam)){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("没有符合条件的成本核算对象，不能进行合法性检查。", "FinishCalWizardsEditPlugin_4", "macc-sca-form", new Object[0]));
            return;
        }
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("cad_checktasksetting");
        lsp.setCustomParam("checktype", 2);
        lsp.setCustomParam("calcParam", checkParam);
        lsp.setCustomParam("calType", "sca_finishcalwizards");
        lsp.setCaption(ResManager.loadKDString("完工产品结算合法性检查", "FinishCalWizardsEditPlugin_5", "macc-sca-form"));
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(lsp);
    }
    
    private String buildCalcParam(ScaCheckerWayEnum checkWay){
        // Serializes the header into the JSON that both calc and check hand on. org, cost account
        // and currency are read without null checks, so callers run a validator first.
        JSONObject calcParamJs = new JSONObject();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        calcParamJs.accumulate("org", org.getLong("masterid"));
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        calcParamJs.accumulate("costaccount", costAccount.getLong("masterid"));
        String calcVersion = (String) this.getModel().getValue("calcversion");
        calcParamJs.accumulate("calcVersion", calcVersion);
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        // Period id and begin and end dates are added only when a period is set. Dates are
        // formatted as "yyyy-MM-dd HH:mm:ss".
        if (period != null) {
            calcParamJs.accumulate("period", period.getLong("id"));
            calcParamJs.accumulate("startDate", TimeUtils.formatDate(period.getDate("begindate"), "yyyy-MM-dd HH:mm:ss"));
            calcParamJs.accumulate("endDate", TimeUtils.formatDate(period.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"));
        }
        DynamicObject currency =(DynamicObject) this.getModel().getValue("currency");
        calcParamJs.accumulate("currencyId", currency.getLong("masterid"));
        Set<Long> costCenterSet = getCostCenterSet();
        Set<Long> manuorgSet = getManuorgSet();
        calcParamJs.accumulate("manuOrgIds", manuorgSet);
        // manuOrgIds holds the selected production orgs, while manuOrgList holds every production
        // org the user may use under the accounting org.
        List<Long> manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId(), "4730fc9f000025ae", this.getView().getFormShowParameter().getAppId());
        calcParamJs.accumulate("manuOrgList", manuIdList);
        calcParamJs.accumulate("costcenters", costCenterSet);
        calcParamJs.accumulate("entrycostcenters", new HashSet(1));
        //获取参与计算的成本对象
        Set<Long> calcCostObjects = this.getCostObjectIds();
        // An empty or null set returns null, which callers read as "no cost objects in scope".
        if(CadEmptyUtils.isEmpty(calcCostObjects)){
            return null;
        }
        calcParamJs.accumulate("costobjects", calcCostObjects);
        //是否显示核算范围
        boolean viewcalcrange = this.getModel().getDataEntity().getBoolean("viewcalcrange");
        Map<String, Long> ccAndCoInfos = null;
        // ccAndCoInfos maps each cost center, as a string key, to its number of cost objects. With
        // the grid shown it counts grid rows. Otherwise it groups the computed cost objects by
        // their costcenter. Example: objects 1 and 2 in center 100 and object 3 in center 200 give
        // {"100": 2, "200": 1}.
        if(viewcalcrange){
            //根据勾选计算范围组装ccAndCoInfos-core成本中心：成本对象数量
            ccAndCoInfos = getCCAndCoInfos();
        }else{
            //根据calcCostObjects组装ccAndCoInfos-core成本中心：成本对象数量
            QFilter filter = new QFilter("id", "in", calcCostObjects);
            DataSet ds = QueryServiceHelper.queryDataSet("finish-Cb", "cad_costobject", "costcenter,id", filter.toArray(), null);
            ds = ds.groupBy(new String[] { "costcenter" }).count("id").finish();
            ccAndCoInfos = new HashMap<String, Long>(10);
            for (Row row : ds) {
                ccAndCoInfos.put(row.getString("costcenter"), row.getLong("id"));
            }
        }
        calcParamJs.accumulate("ccAndCoInfos", ccAndCoInfos);
        calcParamJs.accumulate("checkway", checkWay.getValue());
        calcParamJs.accumulate("matCalType", "3");
        calcParamJs.accumulate("mfgCalType", "4");
        // The cost type id is derived from the cost account's master id.
        calcParamJs.accumulate("costtypeid", CalcMutexHelper.getCostTypeIdBy(costAccount.getLong("masterid")));
        calcParamJs.accumulate("maxDiffRate", this.getModel().getValue("maxrate"));
        calcParamJs.accumulate("minDiffRate", this.getModel().getValue("minrate"));
        return calcParamJs.toString();
    }
    
    private Set<Long> getCostCenterSet() {
        // Returns the master ids of the cost centers selected in the header. Empty when none are
        // selected.
        Set<Long> costCenterSet = Sets.newHashSet();
        DynamicObjectCollection costCenters = (DynamicObjectCollection) this.getModel().getValue("costcenter");
        if (!CadEmptyUtils.isEmpty(costCenters)) {
            for (DynamicObject row : costCenters) {
                DynamicObject costcenter = row.getDynamicObject("fbasedataid");
                costCenterSet.add(costcenter.getLong("masterid"));
            }
        }
        return costCenterSet;
    }

    private Set<Long> getCostObjectIds() {
        // With the grid shown, the ids come from the grid rows, so rows the user added or removed
        // count. Otherwise the whole finished range is recomputed, or null when the header is
        // incomplete.
        boolean viewcalcrange = this.getModel().getDataEntity().getBoolean("viewcalcrange");
        if(viewcalcrange){
            Set<Long> ids = new HashSet<>();
            DynamicObjectCollection costobjectinfos = this.getModel().getEntryEntity("entryentity");
            if(!CadEmptyUtils.isEmpty(costobjectinfos)) {
                for(int index = 0; index < costobjectinfos.size(); ++index) {
                    DynamicObject rowobject = costobjectinfos.get(index);    
                    DynamicObject costobjectitem =(DynamicObject) rowobject.get("costobject");
                    if(costobjectitem != null) {
                        ids.add(costobjectitem.getLong("id"));
                    }
                }
            }
            return ids;
        }
        CalcDataArgs args = this.getCalcDataArgs();
        if(args != null) {
            return this.getCostObjectRange(args);
        }
       return null;
    }

    private Map<String, Long> getCCAndCoInfos() {
        // Counts grid rows per sub cost center master id, skipping rows without a center.
        // Duplicate rows for the same cost object are counted again. Example: three rows on center
        // A and one on B give {A: 3, B: 1}.
        Map<String, Long> ccAndcoInfos = new HashMap();
        DynamicObjectCollection costobjectinfos = this.getModel().getEntryEntity("entryentity");
        if(!CadEmptyUtils.isEmpty(costobjectinfos)) {
            for(int index = 0; index < costobjectinfos.size(); ++index) {
                DynamicObject rowobject = costobjectinfos.get(index);    
                DynamicObject costcenteritem =(DynamicObject) rowobject.get("subcostcenter");
                if(!CadEmptyUtils.isEmpty(costcenteritem)) {
                    if(!ccAndcoInfos.containsKey(costcenteritem.getString("masterid"))){
                        ccAndcoInfos.put(costcenteritem.getString("masterid"),1L);
                    }else {
                        Long costObjectCount = ccAndcoInfos.get(costcenteritem.getString("masterid"));
                        costObjectCount = costObjectCount + 1;
                        ccAndcoInfos.put(costcenteritem.getString("masterid"), costObjectCount);
                    }
                }
            }
        }
        return ccAndcoInfos;
     }

    private List<Long> getCostCenterIds(DynamicObjectCollection costcenters){
        // Keeps order and duplicates. The collection is iterated directly, so it must not be null.
        List<Long> costCenterIds = new ArrayList<>();
        for (DynamicObject row : costcenters) {
            DynamicObject costcenter = row.getDynamicObject("fbasedataid");
            costCenterIds.add(costcenter.getLong("masterid"));
        }
        return costCenterIds;
    }
    
    private void setCurrency() {
        // The currency comes from the calc policy linked to the cost account, read from
        // cal_bd_calpolicy. Nothing changes when the account or its policy is missing.
        DynamicObject costaccount = (DynamicObject) getModel().getValue("costaccount");
        if (costaccount == null) {
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            return;
        }
        
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id","=", calpolicy.getLong("id"))});
        Long currency = result.getLong("currency");
        getModel().setValue("currency", currency);
    }
    
    private void setPeriod() {
        // Sets the period to the current period kept in cal_sysctrlentity for this org and cost
        // account. With no record, the period is left unchanged.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if(org == null || costaccount == null) {return;}
        QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccount.getLong("id"));
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id, entry.currentperiod currentperiod",new QFilter[] {orgQF, costaccountQF});
        if(sysCtrlEntity != null) {
            getModel().setValue("period", sysCtrlEntity.getLong("currentperiod"));
        }
    }

    private void setRelatedInfo(PropertyChangedArgs e) {
        // Fills the other columns of the edited grid row, located by the change's row index. The
        // sub cost center comes from the cost object's center. The material is reloaded by its
        // master id, and the base unit is taken from that material.
        DynamicObject costObject = (DynamicObject)e.getChangeSet()[0].getNewValue();
        if(CadEmptyUtils.isEmpty(costObject)) {
            return;
        }
        int curIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject material = costObject.getDynamicObject("material");
        DynamicObject costcenter = costObject.getDynamicObject("costcenter");
        getModel().setValue("subcostcenter", costcenter, curIndex);
        material = BusinessDataServiceHelper.loadSingleFromCache(material.getLong("masterid"), "bd_material");
        getModel().setValue("matnumber", material, curIndex);
        getModel().setValue("baseunit", material.getDynamicObject("baseunit"), curIndex);

        // Quantities reuse the same query as the full grid, limited to this single cost object id.
        // If several rows come back, the last one's values remain.
        Set<Long> costObjectIds = new HashSet<>();
        costObjectIds.add(costObject.getLong("id"));
        CalcDataArgs args = this.getCalcDataArgs();
        FinishCalcHelper.initGroupCalcParam(args);
        DataSet costObjectInfos = getCostObjectRelateInfo(args, costObjectIds);
        for (Row row : costObjectInfos) {
            getModel().setValue("auxpty", row.getLong("auxpty"), curIndex);
            getModel().setValue("factnedqty", row.getBigDecimal("totalinqty"), curIndex);
            getModel().setValue("planyqyt", row.getBigDecimal("qty"), curIndex);
        }
    }

    /**
     * 操作参数校验
     */
    private boolean conditionVilidator(String operName){
        // Checks run in order and stop at the first failure: org, cost account and period must be
        // set, then the period must be the cost account's current period. The account must exist
        // and be enabled, it must have finished initialization, the grid must not be empty, and
        // minrate must not exceed maxrate. operName fills the %s prefix of each error.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.
                    loadKDString("请按要求填写“核算组织”。", "FinishCalWizardsEditPlugin_6", "macc-sca-form", new Object[0]));                    
            return false;
        }
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (costAccount == null) {
            this.getView().showTipNotification(ResManager.
                        loadKDString("请按要求填写“成本账簿”。", "FinishCalWizardsEditPlugin_7", "macc-sca-form", new Object[0]));
            return false;
        }
        DynamicObject period = this.getModel().getDataEntity().getDynamicObject("period");
        if (period == null) {
            this.getView().showTipNotification(ResManager.
                    loadKDString("请按要求填写“核算期间”。", "FinishCalWizardsEditPlugin_13", "macc-sca-form", new Object[0]));
            return false;  
        }
        //判断当前期间是否是成本账簿当前期间
        QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costAccount.getLong("id"));
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", 
                "id, entry.currentperiod currentperiod",new QFilter[] {orgQF, costaccountQF});
        // A stale period is swapped for the current one and the scope is rebuilt. The method still
        // returns false so the user confirms the new range before running again.
        if (sysCtrlEntity != null && sysCtrlEntity.getLong("currentperiod") != period.getLong("id")) {
            getModel().setValue("period", sysCtrlEntity.getLong("currentperiod"));
            //修改期间后变更核算范围
            initCalcScope();
            this.getView().showTipNotification(ResManager.
                    loadKDString("“核算期间”非“成本账薄”的当前期间，刷新成当期期间并确认计算范围后再点击计算。", "FinishCalWizardsEditPlugin_14", "macc-sca-form", new Object[0]));
            return false; 
        }
        DynamicObject costaccountDyn = BusinessDataServiceHelper.loadSingleFromCache(costAccount.getLong("id"),"cal_bd_costaccount");
        if(costaccountDyn != null && costaccountDyn.getBoolean("enable")) {
          boolean isInit = StartCostHelper.isInit((Long) costAccount.getPkValue(), AppIdHelper.getCurAppNum(this.getView()));
           if (!isInit) {
              this.getView().showErrorNotification(String.format(
                  ResManager.loadKDString("%s，账簿未结束初始化。", "FinishCalWizardsEditPlugin_8", "macc-sca-form", new Object[0]), operName));
               return false;
           }
           // The single blank row initCalcScope adds when there is no data passes this check.
           // buildCalcParam then finds no cost object ids and returns null.
           if(CadEmptyUtils.isEmpty(this.getModel().getEntryEntity("entryentity"))){
               this.getView().showErrorNotification(String.format(
                       ResManager.loadKDString("%s，“核算范围”核算范围无数据。", "FinishCalWizardsEditPlugin_9", "macc-sca-form", new Object[0]), operName));
                   return false;
           }
           BigDecimal minRate =  this.getModel().getDataEntity().getBigDecimal("minrate");
           BigDecimal maxRate =  this.getModel().getDataEntity().getBigDecimal("maxrate");
           // Example: minrate 0.5 with maxrate 0.2 fails. Equal values pass.
           if(minRate.compareTo(maxRate) > 0){
               this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("%s，“差异率范围”设置不正确。", "FinishCalWizardsEditPlugin_10", "macc-sca-form", new Object[0]), operName));
               return false;
            }
            return true;
        }else {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("%s，账簿不存在或被禁用，请重新选择。", "FinishCalWizardsEditPlugin_15", "macc-sca-form", new Object[0]), operName));
            return false;
        }
    }
    
    /**
     * 合法性检查参数校验
     */
    private boolean checkParaVilidator(){
        // Wraps the shared validation with the operation name used in check messages.
        String operName = ResManager.loadKDString("合法性检查失败。", "FinishCalWizardsEditPlugin_11", "macc-sca-form", new Object[0]);
        return this.conditionVilidator(operName);
    };
      
    /**
     * 计算参数校验校验
     */
    private boolean calcParaVilidator(){       
       // When minrate's text is exactly this literal, the task record list opens and calculation
       // stops before any validation.
       if ("9999999999.0000".equals(this.getModel().getValue("minrate").toString())) {
           this.openTarskRecord();   
           return false;
       }
       String operName = ResManager.loadKDString("计算失败", "FinishCalWizardsEditPlugin_12", "macc-sca-form", new Object[0]);
       return this.conditionVilidator(operName);
    }
    
    private CalcDataArgs getCalcDataArgs() {
        //核算组织
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if(CadEmptyUtils.isEmpty(org)){
            return null;
        }
        //成本账簿
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        if(CadEmptyUtils.isEmpty(costAccount)){
            return null;
        }
        //期间
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if(period == null){
            return null;
        }
        //成本中心
        DynamicObjectCollection costcenters = (DynamicObjectCollection)getModel().getValue("costcenter");
        // The cost center collection is passed as read, so an empty selection gives an empty list.
        List<Long> costCenters = getCostCenterIds(costcenters);
        CalcDataArgs args = new CalcDataArgs();
        args.setOrgId(org.get("id"));
        args.setCostAcctId(costAccount.getPkValue());
        args.setCostCenterIds(costCenters);
        Set<Long> manuorgSet = getManuorgSet();
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if(enableMulFactory && CadEmptyUtils.isEmpty(getManuorgSet())) {
            return null;
        }
        //如果是单工厂未设置生产组织-核算组织本身
        args.setManuOrgIds(manuorgSet.size() > 0 ? manuorgSet : null);
        //期间
        args.setPeriodId(period.get("id"));
        return args;
    }

    private Set<Long> getCostObjectRange(CalcDataArgs args) {
        // Delegates to FinishCalcHelper to get the finished cost-object ids for these arguments.
        return FinishCalcHelper.getFinishedCostObject(args);
    } 
    
    /*
     * costObjects:costcenter过滤中途导致的costobject范围需要单独传进来
     */
    private DataSet getCostObjectRelateInfo(CalcDataArgs args, Set<Long> costObjects){
        //核算组织
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // Returns null when org, period or args is missing. Otherwise it returns one row per
        // approved cost object (billstatus C) in the given id set, with columns org, costcenterid,
        // costobjectid, matmasterid, baseunit, auxpty, qty and totalinqty.
        if(CadEmptyUtils.isEmpty(org)){
            return null;
        }
        //期间
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if(period == null){
            return null;
        }
        if(args == null){
            return null;
        }
        long start = System.currentTimeMillis();
        List<Object> costObjectListIds = null;
        // A null set becomes an empty id list passed to the in-filter.
        if(costObjects != null) {
            costObjectListIds = new ArrayList<>(costObjects);
        }else{
            costObjectListIds = new ArrayList<>(1);
        }
        QFilter coFilter = FinishCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_costobject");
        coFilter.and("billstatus", "=", "C");
        //核算组织，成本中心，成本对象Id，物料Id，辅助属性Id
        DataSet csDataSet = InFilterHelper.queryDataSetIn("cad_costobject", 
                 "org,costcenter costcenterid,id costobjectid,material matmasterid,auxpty", 
                 coFilter, "id", costObjectListIds);
        
        //计划产品表
        QFilter planFilter = FinishCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_plannedoutputbill");
        planFilter.and("billstatus", "=", "C");
        // Planned output counts only when its bizdate is on or before the period end date.
        planFilter.and("bizdate", "<=", period.getDate("enddate"));
        DataSet plannedDataSet = InFilterHelper.queryDataSetIn("cad_plannedoutputbill","costobject,baseunit,qty", 
                planFilter, "costobject", costObjectListIds);
        // Per cost object, qty is summed and baseunit is reduced to its maximum so each object
        // keeps a single row. Example: planned rows of 100 and 50 for object 7 give qty 150.
        plannedDataSet =plannedDataSet.groupBy(new String[] {"costobject"}).max("baseunit").sum("qty").finish();
        // A left join keeps cost objects that have no planned output, with null baseunit and qty.
        csDataSet = csDataSet.leftJoin(plannedDataSet).on("costobjectid", "costobject")
                .select(new String[] { "org", "costcenterid","costobjectid","matmasterid", "auxpty" },
                        new String[] { "baseunit", "qty"})
                .finish();
        
        //完工产品表
        QFilter factFilter = FinishCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_factnedoutputbill");
        factFilter.and("billstatus", "=", "C");
        // Finished output is filtered by bookdate up to the period end and summed per cost object.
        // Example: entries of 30 and 20 give totalinqty 50. Objects with none keep null after the
        // join.
        factFilter.and("bookdate", "<=", period.getDate("enddate"));
        DataSet factnedDataSet = InFilterHelper.queryDataSetIn("cad_factnedoutputbill",
            "entryentity.costobject costobject,entryentity.qty totalinqty", factFilter, "entryentity.costobject", costObjectListIds);
        factnedDataSet =factnedDataSet.groupBy(new String[] {"costobject"}).sum("totalinqty").finish();
        csDataSet = csDataSet.leftJoin(factnedDataSet).on("costobjectid", "costobject")
                .select(new String[] { "org", "costcenterid","costobjectid","matmasterid","baseunit", "auxpty","qty"},
                        new String[] { "totalinqty"})
              .finish();
        // Logs the elapsed milliseconds for building the range quantities.
        logger.info("完工计算-获取完工范围对应的计划和完工数量：{}", System.currentTimeMillis() - start);
        return csDataSet;
    }
    
    private void loadUserSetting(){
        String userId = RequestContext.get().getUserId();
        QFilter[] filters = new QFilter[] { new QFilter("user", "=", Long.valueOf(userId)) };
        DynamicObject userDataRecord = QueryServiceHelper.queryOne("cad_userdatarecord", "finishcalwizardsrate,condition", filters);
        if ((userDataRecord == null) || userDataRecord.getString("finishcalwizardsrate").trim().isEmpty()) {
            return;
        }
        String rate = userDataRecord.getString("finishcalwizardsrate");
        String[] rates = rate.split(",");
        int length = 2;
        if (rates.length == length) {
            this.getModel().setValue("minrate", rates[0]);
            this.getModel().setValue("maxrate", rates[1]);
        }
        String josnStr = userDataRecord.getString("condition");
        if(StringUtils.isNotEmpty(josnStr)) {
            Map<String, Object> map = CadUserDataRecordHelper.fromJSONString(josnStr);
            if(map.get("orgId") != null){
                Long orgId = (Long)map.get("orgId");
                DynamicObject orgDyo = (DynamicObject) this.getModel().getValue("org");
                if(orgDyo != null && orgDyo.getLong("id") == orgId.longValue()) {
                    if(map.get("costCenterIds") != null){
                        List<Long> ids = (List<Long>)map.get("costCenterIds");
                        if(ids.size() > 0) {
                            this.getModel().setValue("costcenter", ids.toArray());
                        }
                    }
                }
            }
        }        
    }

    private void saveUserSetting(){
        try{
            BigDecimal minRate =  this.getModel().getDataEntity().getBigDecimal("minrate");
            BigDecimal maxRate =  this.getModel().getDataEntity().getBigDecimal("maxrate");
            if(minRate == null || maxRate == null) {
                return;
            }
            String finishCalWizardsRate = String.format("%s,%s", minRate.toString(), maxRate.toString());
            QFilter[] filters = new QFilter[] {new QFilter("user", "=", RequestContext.get().getCurrUserId()) };
            DynamicObject idInfo = QueryServiceHelper.queryOne("cad_userdatarecord", "id", filters);
            
            Long orgId = ((DynamicObject)this.getModel().getValue("org")).getLong("id");
            DynamicObjectCollection costcenters = (DynamicObjectCollection)getModel().getValue("costcenter");
            List<Long> costCenterIds = getCostCenterIds(costcenters);
            Set<Long> manuorgSet = this.getManuorgSet();
            Map<String, Object> saveMap = CadUserDataRecordHelper.toMap(orgId, costCenterIds, new ArrayList<Long>(manuorgSet));
            String saveJson = CadUserDataRecordHelper.toJSONString(saveMap);
            if (idInfo != null) {
                DynamicObject userDataRecord = BusinessDataServiceHelper.loadSingle(idInfo.getLong("id"),
                    "cad_userdatarecord");
                userDataRecord.set("finishcalwizardsrate", finishCalWizardsRate);
                userDataRecord.set("condition", saveJson);
                SaveServiceHelper.update(userDataRecord);
            } else {
                DynamicObject userDataRecord =
                    BusinessDataServiceHelper.newDynamicObject("cad_userdatarecord");
                userDataRecord.set("modifytime", new Date());
                userDataRecord.set("user", RequestContext.get().getUserId());
                userDataRecord.set("finishcalwizardsrate", finishCalWizardsRate);
                userDataRecord.set("condition", saveJson);
                SaveServiceHelper.save(new DynamicObject[] { userDataRecord });
            }
        }catch(Exception e) {
            logger.error("用户数据记录保存失败。", e);
            return;
        }
    }
    
    private void setOrgByCostAccount() {
        // Only an empty org is filled, using the calc org of the selected cost account. An org
        // already set is kept.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            return;
        }
        DynamicObject account = (DynamicObject) this.getModel().getValue("costaccount");
        if (account == null) {
            return;
        } else {
            DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(account.getPkValue(),
                "cal_bd_costaccount");
            getModel().setValue("org", costAccount != null ? costAccount.getLong("calorg.id") : null);
        }

    }
    
    private void openTarskRecord() {
        // Opens the task record list in a new main tab.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("sca_taskrecord");
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }
    
    private void setManuorg() {
        // A multi-factory org shows manuorg and preselects every production org the user is
        // permitted for, leaving the field unchanged if the list is empty. Any other org, or none,
        // hides and clears the field.
        Object accountorg = getModel().getValue("org");
        if (null != accountorg && OrgHelper.isOrgEnableMultiFactory((Long)((DynamicObject)accountorg).getPkValue())) {
            this.getView().setVisible(true, new String[] {"manuorg"});
            List<Long> manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long)((DynamicObject)accountorg).getPkValue(), this.getBillEntityId(), "4730fc9f000025ae",
                AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            if (!CadEmptyUtils.isEmpty(manuIdList)) {
                getModel().setValue("manuorg", manuIdList.toArray());
            }
        } else {
            this.getView().setVisible(false, new String[] {"manuorg"});
            getModel().setValue("manuorg", null);
        }
    }
}
