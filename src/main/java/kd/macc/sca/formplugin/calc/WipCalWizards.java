/*
 * Drives the wizard form for period-end cost calculation. It keeps the accounting org, cost
 * account, currency, period, cost centers and manufacturing orgs consistent with each other, and
 * limits every picker to what the user may use. Field changes cascade through the setters. When
 * "viewcalcrange" is on, each change rebuilds the entryentity grid from cost objects joined with
 * their planned and completed quantities. The check button builds a JSON parameter and opens the
 * check-task form. The calculate button validates the fields, refuses closed periods, takes the
 * "pdend" mutex and starts a background task with a serialized CalcDataArgs; the mutex is released
 * only if something inside that step throws.
 */
package kd.macc.sca.formplugin.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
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
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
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
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.WipCalcCheck;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CheckHelper;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.enums.ScaCheckerWayEnum;

import net.sf.json.JSONObject;

/**
 * Form plugin whose handlers all read and write the same model fields: org, costaccount,
 * costcenter, manuorg, period, currency, calcversion, viewcalcrange and the entryentity grid.
 */
public class WipCalWizards extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(WipCalWizards.class);
    /**
     * Permission item id passed to the org permission lookups and checked before "startcalc"; the
     * same literal also appears inline further down.
     */
    private static final String CALC_PERM = "4730fc9f000025ae";

    /**
     * Returns the name of the model's entity type, which the permission helpers use as the entity
     * key.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Attaches the toolbar click listener and a before-F7 filter to four base-data fields; each
     * filter is built when the picker opens, from the model values at that moment.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BasedataEdit accountOrg = this.getControl("org");
        accountOrg.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            // Only accounting orgs on which the user holds CALC_PERM for this form's app can be
            // picked.
            filterParameter.getQFilters().add(new QFilter("id", "in", OrgHelper.getHasPermAccountOrgIdsByPermItem(getBillEntityId(), this.getView()
                    .getFormShowParameter().getAppId(), CALC_PERM)));
        });

        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // The cost account filter needs the org id, so without an org the picker is cancelled
            // and a tip is shown instead.
            if (org == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择核算组织。", "WipCalWizards_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Limits cost accounts to those that StartCostHelper reports as past initialisation
            // for this org in the current app.
            filters.add(StartCostHelper.getEnableEndInitQfilterByOrg((Long) org.getPkValue(), AppIdHelper.getCurAppNum(this.getView())));
        });

        BasedataEdit center = this.getControl("costcenter");
        center.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
            // Takes the group-cost branch only when both org and cost account are set and
            // GroupCostHelper.isEliminPrice is true for the account; otherwise it uses the
            // ordinary cost center filter.
            if ((org != null) && (costaccount != null) && GroupCostHelper.isEliminPrice(costaccount.getLong("id"))) {
                QFilter grpFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costaccount.getLong("id"), this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
                // Both branches add this orgduty.number condition, so it applies to every picker
                // opening that is not cancelled.
                qList.add(new QFilter("orgduty.number", "=", "4"));
                qList.add(grpFilter);
            } else {
                qList.add(new QFilter("orgduty.number", "=", "4"));
                if (org != null) {
                    // Uses the manufacturing orgs already chosen on the form (master ids) to
                    // narrow the cost center filter.
                    List<Long> manuOrgList = new ArrayList(this.getManuorgSet());
                    String entityId = this.getView().getEntityId();
                    QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(), entityId);
                    qList.add(costCenterIdFilter);
                } else {
                    // Reached only when there is no org, so the picker is cancelled rather than
                    // opened without an org filter.
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WipCalWizards_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }
            }
        });

        BasedataEdit manuOrg = this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            List<Long> manuIdList = Lists.newArrayList();
            if (org != null) {
                // Limits manufacturing orgs to production orgs under the chosen accounting org for
                // which the user holds the calculation permission item.
                manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId(), "4730fc9f000025ae", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                qList.add(new QFilter("id", "in", manuIdList));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WipCalWizards_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        });

    }

    /**
     * Cancelling the event here stops the matching itemClick handler from running, so both buttons
     * are gated on org presence and permission.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "check":
                // The check button is guarded by its own permission item, which differs from the
                // calculation one.
                this.isHasPermission(evt, "0K6+MBJCKDS2");
                break;
            case "startcalc":
                this.isHasPermission(evt, "4730fc9f000025ae");
                break;
            default:
                break;
        }
    }

    /**
     * Collects the masterid of each selected manufacturing org row's "fbasedataid" object. A null
     * collection gives an empty set, and duplicate ids collapse into one.
     */
    private Set<Long> getManuorgSet() {
        Set<Long> manuorgSet = new HashSet(16);
        DynamicObjectCollection manuorgs = this.getModel().getDataEntity().getDynamicObjectCollection("manuorg");
        if (manuorgs == null) {
            return manuorgSet;
        } else {
            Iterator iterator = manuorgs.iterator();

            while (iterator.hasNext()) {
                DynamicObject row = (DynamicObject) iterator.next();
                DynamicObject manuOrgDyn = row.getDynamicObject("fbasedataid");
                manuorgSet.add(manuOrgDyn.getLong("masterid"));
            }

            return manuorgSet;
        }
    }

    /**
     * Dispatches the two toolbar buttons; any other key does nothing beyond the base handler.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "check":
                this.doCheck();
                break;
            case "startcalc":
                this.calculate();
        }
    }

    /**
     * Order matters: validate the fields, refuse if any selected manufacturing org's period is
     * closed, take the mutex, build the arguments, then start the task.
     */
    private void calculate() {
        if (!this.calcParamVilidator()) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().get("org");
        String orgName = org.getLocaleString("name").getLocaleValue();
        DynamicObject acct = (DynamicObject) this.getModel().getDataEntity().get("costaccount");
        String costAccName = acct.getLocaleString("name").getLocaleValue();
        // Derives the cost type id from the cost account's primary key; it is copied into the task
        // arguments below.
        String costTypeId = CalcMutexHelper.getCostTypeIdBy(acct.getPkValue());
        Long acctId = acct != null ? acct.getLong("id") : 0L;
        Set<Long> manuorgSet = this.getManuorgSet();
        // The closed-period check runs only when manufacturing orgs are selected. It checks each
        // one against the org, account and period, and the first closed one aborts with an error.
        if (!CadEmptyUtils.isEmpty(manuorgSet)) {
            for (Long manuOrgId : manuorgSet) {
                if (CostCloseAccountHelper.checkIsCloseAccount((Long) org.getLong("id"),
                        manuOrgId, acctId, Long.valueOf(((DynamicObject) this.getModel().getDataEntity().get("period")).getLong("id")))) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("当前期间已关账，不允许进行期末成本计算。", "WipCalWizards_2", "macc-sca-form", new Object[0]));
                    return;
                }
            }
        }

        boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(acctId);
        try {
            // A non-empty return means the lock was refused. The text is a format string with a
            // single %s placeholder.
            String lockErrStr = CalcMutexHelper.checkMutexAndLock("pdend", enableMulFactory, acctId, manuorgSet);
            if (StringUtils.isNotEmpty(lockErrStr)) {
                String costaccountTip = ResManager.loadKDString("成本账簿", "WipCalWizards_15", "macc-sca-form", new Object[0]);
                // If the message contains the localized cost-account word, the cost account name
                // fills the placeholder; otherwise the org name does.
                this.getView().showErrorNotification(String.format(lockErrStr, lockErrStr.contains(costaccountTip) ? costAccName : orgName ));
                return;
            }

            CalcDataArgs args = this.wrapCalcArgs();
            args.setCostTypeId(costTypeId);

            //启动任务
            String calcParam = SerializationUtils.toJsonString(args);
            TaskHelper.startTask(this.getView(), this.getModel(), TaskHelper.PDEND_TASKID, calcParam, "1");
        } catch (Exception e) {
            // Any exception inside the try, including one from the lock call itself, releases the
            // same "pdend" key set before rethrowing as KDBizException.
            CalcMutexHelper.releaseMuteFromSet("pdend", enableMulFactory, acctId, manuorgSet);
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Builds the full calculation arguments from the model. Missing org, cost account or currency
     * become 0L, and the period fields stay unset when there is no period.
     */
    private CalcDataArgs wrapCalcArgs() {
        CalcDataArgs args = new CalcDataArgs();
        args.setTime(System.currentTimeMillis());
        DynamicObject item = this.getModel().getDataEntity();
        args.setOrgId(Optional.ofNullable(item.getDynamicObject("org")).map(DataEntityBase::getPkValue).orElseGet(() -> {
            return 0L;
        }));
        args.setCostAcctId(Optional.ofNullable(item.getDynamicObject("costaccount")).map(DataEntityBase::getPkValue).orElseGet(() -> {
            return 0L;
        }));
        args.setCurrencyId(Optional.ofNullable(item.getDynamicObject("currency")).map(DataEntityBase::getPkValue).orElseGet(() -> {
            return 0L;
        }));
        DynamicObject period = item.getDynamicObject("period");
        if (period != null) {
            args.setPeriodId(period.getPkValue());
            args.setStartDate(period.getDate("begindate"));
            args.setEndDate(period.getDate("enddate"));
        }

        // Reads the property at index 1 of each cost center row as a DynamicObject and converts
        // its primary key to Long through its string form.
        List<Long> ccList = new ArrayList(10);
        DynamicObjectCollection ccs = item.getDynamicObjectCollection("costcenter");
        if (!CadEmptyUtils.isEmpty(ccs)) {
            ccs.forEach((s) -> {
                ccList.add(Long.valueOf(String.valueOf(((DynamicObject) s.get(1)).getPkValue())));
            });
        }

        args.getCostCenterIds().addAll(ccList);
        Set<Long> manuorgSet = this.getManuorgSet();
        // An empty manufacturing org set is passed as null rather than as an empty set.
        args.setManuOrgIds(manuorgSet.isEmpty() ? null : manuorgSet);
        Map<String, Long> ccAndcoInfos = Maps.newHashMapWithExpectedSize(10);
        // getCostObjectId returns the cost object ids and also fills ccAndcoInfos with the number
        // of cost objects per cost center id string.
        args.setCostObjects(this.getCostObjectId(ccAndcoInfos));
        args.setCcAndCoInfos(ccAndcoInfos);
        args.setCalcVersion((String) this.getModel().getValue("calcversion"));
        args.setMatCalType("1");
        args.setMfgCalType("2");
        return args;
    }

    /**
     * initOrg may set the org and cost account before currency and period are derived from them,
     * so this order lets those setters see the filled account.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Shows or hides the advconap1 container to match the viewcalcrange flag.
        boolean viewcalcrange = this.getModel().getDataEntity().getBoolean("viewcalcrange");
        this.getView().setVisible(viewcalcrange, new String[]{"advconap1"});
        this.initOrg();
        this.initCalpolicy();
        this.setCurrency();
        this.setPeriod();
        this.getView().updateView("costcenter");
        this.setManuorg();
        this.getView().updateView("manuorg");
        this.updateEntry();
    }

    /**
     * Cascades each field change to its dependent fields and then rebuilds the range grid.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        DynamicObject org;
        switch (proName) {
            // An org change reselects the cost account, drops cost centers that belong elsewhere,
            // reloads the period and the manufacturing-org rules, and rebuilds the grid.
            case "org":
                org = (DynamicObject) this.getModel().getValue("org");
                if (org != null) {
                    this.setCostaccount(org.getLong("id"));
                }

                this.setCostCenterByOrg();
                this.setPeriod();
                this.initCalpolicy();
                this.setManuorg();
                this.updateEntry();
                break;
            case "costaccount":
                // A cost account change fills the org only if it was empty, then refreshes
                // currency, period and grid.
                this.setOrgByCostAccount();
                this.setCurrency();
                this.setPeriod();
                this.updateEntry();
                break;
            case "costcenter":
                // A selection of more than 30 cost centers is reverted inside isOverMaxNum, so the
                // cascade is skipped and only a message is shown.
                if (this.isOverMaxNum(e)) {
                    this.getView().showMessage(ResManager.loadKDString("多选框不能选择超过30个。", "WipCalWizards_3", "macc-sca-form", new Object[0]));
                } else {
                    this.setOrgByCostCenter();
                    this.updateEntry();
                }
                break;
            case "manuorg":
                this.updateEntry();
                break;
            case "viewcalcrange":
                boolean viewcalcrange = this.getModel().getDataEntity().getBoolean("viewcalcrange");
                this.getView().setVisible(viewcalcrange, new String[]{"advconap1"});
                this.updateEntry();
        }

    }

    /**
     * On multi-factory orgs, manufacturing org becomes required and visible; otherwise it is
     * optional, cleared and hidden. With no org, nothing changes.
     */
    private void initCalpolicy() {
        DynamicObject dyo = (DynamicObject) this.getModel().getValue("org");
        if (dyo != null) {
            BasedataEdit manuorgEdit = this.getControl("manuorg");
            if (OrgHelper.isOrgEnableMultiFactory(dyo.getLong("id"))) {
                manuorgEdit.setMustInput(true);
                this.getView().setVisible(true, "manuorg");
            } else {
                manuorgEdit.setMustInput(false);
                this.getModel().setValue("manuorg", null);
                this.getView().setVisible(false, "manuorg");
            }
        }

    }

    /**
     * Inspects only the first change set entry. For example, 31 selected rows restores the old
     * value and returns true, while 30 rows returns false.
     */
    private boolean isOverMaxNum(PropertyChangedArgs e) {
        if (e.getChangeSet() != null && e.getChangeSet()[0] != null) {
            DynamicObjectCollection dyColl = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            if (dyColl != null && dyColl.size() > 30) {
                this.getView().getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing when an org is already present. Otherwise it defaults to the request context
     * org, but only if that org passes checkOrgFunction with code "10".
     */
    private void initOrg() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            return;
        }

        Long currAcctOrg = RequestContext.get().getOrgId();
        boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
        if (isAccounting) {
            this.getModel().setValue("org", currAcctOrg);
            this.getView().updateView("org");
            this.setCostaccount(currAcctOrg);
        }
    }

    /**
     * Maps each selected row's "fbasedataid" object to its masterid. The collection passed in must
     * not be null, because it is iterated directly.
     */
    private List<Long> getCostCenterIds(DynamicObjectCollection costcenters) {
        List<Long> costCenterIds = new ArrayList();
        Iterator iterator = costcenters.iterator();

        while (iterator.hasNext()) {
            DynamicObject row = (DynamicObject) iterator.next();
            DynamicObject costcenter = row.getDynamicObject("fbasedataid");
            costCenterIds.add(costcenter.getLong("masterid"));
        }

        return costCenterIds;
    }

    /**
     * Upserts one cad_userdatarecord per user: a new record holds modify time, user and JSON, and
     * an existing one gets only its JSON replaced. Any failure is logged and swallowed.
     */
    private void saveUserSetting() {
        try {
            QFilter[] filters = new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())};
            DynamicObject idInfo = QueryServiceHelper.queryOne("cad_userdatarecord", "id", filters);
            Long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            DynamicObjectCollection costcenters = (DynamicObjectCollection) this.getModel().getValue("costcenter");
            List<Long> costCenterIds = this.getCostCenterIds(costcenters);
            Set<Long> manuorgSet = this.getManuorgSet();
            // Serializes the org, cost center ids and manufacturing org ids into the JSON stored
            // under "conditionforend".
            Map<String, Object> saveMap = CadUserDataRecordHelper.toMap(orgId, costCenterIds, new ArrayList(manuorgSet));
            String saveJson = CadUserDataRecordHelper.toJSONString(saveMap);
            DynamicObject userDataRecord;
            if (idInfo == null) {
                userDataRecord = BusinessDataServiceHelper.newDynamicObject("cad_userdatarecord");
                userDataRecord.set("modifytime", new Date());
                userDataRecord.set("user", RequestContext.get().getUserId());
                userDataRecord.set("conditionforend", saveJson);
                SaveServiceHelper.save(new DynamicObject[]{userDataRecord});
            } else {
                userDataRecord = BusinessDataServiceHelper.loadSingle(idInfo.getLong("id"), "cad_userdatarecord");
                userDataRecord.set("conditionforend", saveJson);
                SaveServiceHelper.update(userDataRecord);
            }
        } catch (Exception e) {
            logger.error("用户数据记录保存失败。", e);
        }

    }

    /**
     * Opens the check-task setting form in a new main tab. The same JSON is passed as both
     * checkParam and calcParam, with checktype 1 and this form's id as calType.
     */
    private void doCheck() {
        if (!this.checkParamVilidator()) {
            return;
        }

        String checkParam = this.buildCheckParam(ScaCheckerWayEnum.CHECKERWAY_ONlY);
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("cad_checktasksetting");
        lsp.setCustomParam("checkParam", checkParam);
        lsp.setCustomParam("checktype", 1);
        lsp.setCustomParam("calcParam", checkParam);
        lsp.setCustomParam("calType", "sca_wipcalwizards");
        lsp.setCaption(ResManager.loadKDString("期末成本计算合法性检查", "WipCalWizards_4", "macc-sca-form", new Object[0]));
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setShowTitle(false);
        this.getView().showForm(lsp);
    }

    /**
     * Shares conditionVilidator with calcParamVilidator; only the message prefix differs.
     */
    private boolean checkParamVilidator() {
        String operName = ResManager.loadKDString("合法性检查失败。", "WipCalWizards_5", "macc-sca-form", new Object[0]);
        return this.conditionVilidator(operName);
    }

    private boolean calcParamVilidator() {
        String operName = ResManager.loadKDString("计算失败", "WipCalWizards_6", "macc-sca-form", new Object[0]);
        return this.conditionVilidator(operName);
    }

    /**
     * Checks in a fixed order and stops at the first failure: org, cost account, account enabled
     * in cache, account initialised, then period. The first missing item decides which error is
     * shown.
     */
    private boolean conditionVilidator(String operName) {
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().get("org");
        if (org == null) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("%s，核算组织为空。", "WipCalWizards_7", "macc-sca-form", new Object[0]), operName));
            return false;
        } else {
            DynamicObject costAccount = (DynamicObject) this.getModel().getDataEntity().get("costaccount");
            if (costAccount == null) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("%s，成本账簿为空。", "WipCalWizards_8", "macc-sca-form", new Object[0]), operName));
                return false;
            } else {
                DynamicObject costaccountDyn = BusinessDataServiceHelper.loadSingleFromCache(costAccount.getLong("id"), "cal_bd_costaccount");
                if (costaccountDyn != null && costaccountDyn.getBoolean("enable")) {
                    // The primary key is cast to a primitive long before boxing, so the cost
                    // account pk must be a Long.
                    boolean isInit = StartCostHelper.isInit(Long.valueOf((long) costAccount.getPkValue()), this.getView().getFormShowParameter().getAppId());
                    if (!isInit) {
                        this.getView().showErrorNotification(
                                String.format(ResManager.loadKDString("%s，账簿未结束初始化。", "WipCalWizards_9", "macc-sca-form", new Object[0]), operName));
                        return false;
                    } else {
                        DynamicObject period = (DynamicObject) this.getModel().getDataEntity().get("period");
                        if (period == null) {
                            this.getView().showErrorNotification(
                                    String.format(ResManager.loadKDString("%s，核算期间为空。", "WipCalWizards_10", "macc-sca-form", new Object[0]), operName));
                            return false;
                        } else {
                            QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
                            QFilter costaccountQF = new QFilter("entry.costaccount", "=", costAccount.getLong("id"));
                            DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id, entry.currentperiod currentperiod", new QFilter[]{orgQF, costaccountQF});
                            // Silently moves the period to the system control's current period and
                            // rebuilds the grid, and still returns true. For example, chosen
                            // period 100 with current period 101 ends with 101 selected.
                            if (sysCtrlEntity != null && sysCtrlEntity.getLong("currentperiod") != period.getLong("id")) {
                                this.getModel().setValue("period", sysCtrlEntity.getLong("currentperiod"));
                                this.updateEntry();
                            }

                            return true;
                        }
                    }
                } else {
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("%s，账簿不存在或被禁用，请重新选择。", "WipCalWizards_14", "macc-sca-form", new Object[0]), operName));
                    return false;
                }
            }
        }
    }

    /**
     * Restores saved cost centers only when the saved org equals the current org and the saved id
     * list is non-empty; without a saved record or JSON it leaves the form unchanged.
     */
    private void loadUserSetting() {
        String userId = RequestContext.get().getUserId();
        QFilter[] filters = new QFilter[]{new QFilter("user", "=", Long.valueOf(userId))};
        DynamicObject userDataRecord = QueryServiceHelper.queryOne("cad_userdatarecord", "conditionforend", filters);
        if (userDataRecord == null) {
            return;
        }

        String josnStr = userDataRecord.getString("conditionforend");
        if (StringUtils.isNotEmpty(josnStr)) {
            Map<String, Object> map = CadUserDataRecordHelper.fromJSONString(josnStr);
            if (map.get("orgId") != null) {
                Long orgId = (Long) map.get("orgId");
                DynamicObject orgDyo = (DynamicObject) this.getModel().getValue("org");
                // Long unboxes to long here, so the comparison is by value.
                if (orgDyo != null && orgDyo.getLong("id") == orgId && map.get("costCenterIds") != null) {
                    List<Long> ids = (List) map.get("costCenterIds");
                    if (ids.size() > 0) {
                        this.getModel().setValue("costcenter", ids.toArray());
                    }

                }
            }
        }
    }

    /**
     * Follows cost account to calpolicy to the policy's currency. With no account or no policy the
     * currency stays as it is.
     */
    private void setCurrency() {
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costaccount == null) {
            return;
        }

        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            return;
        }

        QFilter[] filters2 = new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))};
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", filters2);
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    /**
     * Copies the current period from cal_sysctrlentity for the org and cost account pair. It needs
     * both fields and leaves the period unchanged when no record matches.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (org != null && costaccount != null) {
            QFilter qfOrg = new QFilter("org", "=", org.getLong("id"));
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costaccount.getLong("id"));
            DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id,entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
            if (sysCtrlEntity != null) {
                this.getModel().setValue("period", sysCtrlEntity.getLong("currentperiod"));
                this.getView().updateView("period");
            }

        }
    }

    /**
     * When no cost account is found, the account, period and currency are all cleared together, so
     * no stale period or currency stays on the form.
     */
    private void setCostaccount(long orgId) {
        Long costAccountId = this.getCostAccountByAccoutOrg(orgId);
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            this.getModel().setValue("costaccount", costAccountId);
            this.getView().updateView("costaccount");
        } else {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("period", null);
            this.getModel().setValue("currency", null);
            this.getView().updateView("costaccount");
            this.getView().updateView("period");
            this.getView().updateView("currency");
        }

    }

    /**
     * Looks up enabled, initialised cost accounts for the org in the current app. With one row it
     * uses that row. With several it uses the first flagged as main account, e.g. rows A (not
     * main) and B (main) give B. With none, or no main among several, it returns null.
     */
    private Long getCostAccountByAccoutOrg(Long accountOrgId) {
        QFilter calorg = new QFilter("org", "=", accountOrgId);
        QFilter appnum = new QFilter("appnum", "=", AppIdHelper.getCurAppNum(this.getView()));
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        isStartStdCostFilter.and("entryentity.isinit", "=", Boolean.TRUE);
        DynamicObjectCollection cal_bd_costaccounts = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount", new QFilter[]{calorg, isStartStdCostFilter, appnum});
        Long costaccountId = null;
        if (cal_bd_costaccounts.size() == 1) {
            costaccountId = cal_bd_costaccounts.get(0).getLong("costaccount");
        } else if (cal_bd_costaccounts.size() > 1) {
            Iterator iterator = cal_bd_costaccounts.iterator();

            DynamicObject cal_bd_costaccount;
            do {
                // The do-while ends here with null when no row is marked as main.
                if (!iterator.hasNext()) {
                    return costaccountId;
                }

                cal_bd_costaccount = (DynamicObject) iterator.next();
            } while (!cal_bd_costaccount.getBoolean("ismainaccount"));

            costaccountId = cal_bd_costaccount.getLong("costaccount");
        }

        return costaccountId;
    }

    /**
     * Fills the org from the cost account's calorg only when the org is still empty, so a user's
     * explicit org is never overwritten.
     */
    private void setOrgByCostAccount() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            return;
        }

        DynamicObject account = (DynamicObject) this.getModel().getValue("costaccount");
        if (account == null) {
            return;
        }

        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(account.getPkValue(), "cal_bd_costaccount");
        this.getModel().setValue("org", costAccount != null ? costAccount.getLong("calorg.id") : null);
    }

    /**
     * Takes the accounting org of the first selected cost center only; any other selected centers
     * are not consulted.
     */
    private void setOrgByCostCenter() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            return;
        }

        DynamicObjectCollection costCenter = (DynamicObjectCollection) this.getModel().getValue("costcenter");
        if (costCenter.size() == 0) {
            return;
        }

        DynamicObject firstCenter = costCenter.get(0).getDynamicObject("fbasedataid");
        DynamicObject center = BusinessDataServiceHelper.loadSingle(firstCenter.getLong("masterid"), "bos_costcenter");
        this.getModel().setValue("org", center != null ? center.getLong("accountorg.id") : null);
    }

    /**
     * If any selected cost center's masterid is not among the new org's cost center ids, the whole
     * selection is cleared, not just the strays.
     */
    private void setCostCenterByOrg() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }

        DynamicObjectCollection center = (DynamicObjectCollection) this.getModel().getValue("costcenter");
        if (center.size() == 0) {
            return;
        }

        Set<Long> costCenterIds = new HashSet();
        DynamicObjectCollection costCenter = QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{new QFilter("accountorg", "=", org.getPkValue())});
        costCenter.forEach((p) -> {
            costCenterIds.add(p.getLong("id"));
        });
        Iterator iterator = center.iterator();

        while (iterator.hasNext()) {
            DynamicObject cen = (DynamicObject) iterator.next();
            if (!costCenterIds.contains(cen.getDynamicObject("fbasedataid").getLong("masterid"))) {
                this.getModel().setValue("costcenter", null);
                break;
            }
        }

        // Runs only when an org is set and cost centers were selected; in that case the
        // manufacturing org selection is always reset.
        this.getModel().setValue("manuorg", null);
    }

    /**
     * Returns null when the org, a positive cost account id, or the period is missing, or when the
     * org is multi-factory and no manufacturing org is selected; callers treat null as "no range".
     */
    private CalcDataArgs getCalcDataArgs() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return null;
        }
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null || costAccount.getLong("id") <= 0L) {
            return null;
        }
        DynamicObjectCollection costCenter = (DynamicObjectCollection) this.getModel().getValue("costcenter");
        List<Long> costCenterIds = Lists.newArrayList();
        if (costCenter.size() > 0) {
            costCenter.forEach((p) -> {
                // Cost center ids here come from the "fbasedataid" primary key, unlike the
                // masterid used in getManuorgSet and buildCheckParam.
                costCenterIds.add(Long.valueOf(p.getDynamicObject("fbasedataid").getPkValue().toString()));
            });
        }

        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (period == null) {
            return null;
        }


        CalcDataArgs args = new CalcDataArgs();
        args.setOrgId(org.get("id"));
        args.setCostAcctId(costAccount.getPkValue());
        args.setCostAccountId(costAccount.getPkValue());
        args.setCostCenterIds(costCenterIds);

        Set<Long> manuorgSet = this.getManuorgSet();
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (enableMulFactory && CadEmptyUtils.isEmpty(this.getManuorgSet())) {
            return null;
        }
        args.setManuOrgIds(manuorgSet.isEmpty() ? null : manuorgSet);
        args.setPeriodId(period.get("id"));
        return args;

    }

    /**
     * With isView false it returns just the cost object rows used for counting. With true it
     * left-joins planned and completed quantities, so cost objects without bills keep null
     * quantities.
     */
    private DataSet getData(boolean isView) {
        CalcDataArgs args = this.getCalcDataArgs();
        if (args == null) {
            return null;
        }

        long start = System.currentTimeMillis();
        Set<Long> costobjectIds = FinishCalcHelper.getWipCostObject(args);
        List<Object> costObjectListIds = new ArrayList(costobjectIds);
        logger.info("期末计算-展示期末范围数据：{}", System.currentTimeMillis() - start);
        start = System.currentTimeMillis();

        // 前置 获取计划和完工数量
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(args.getPeriodId(), "bd_period");
        if (CadEmptyUtils.isEmpty(period)) {
            return null;
        }
        // Cost objects are filtered by the helper's group, org and cost account filter plus
        // billstatus "C", and their ids are matched in chunks through InFilterHelper.
        QFilter coFilter = FinishCalcHelper.getGroupOrgCostaccountQFilter(args,"cad_costobject");
        coFilter.and("billstatus", "=", "C");
        DataSet csDataSet = InFilterHelper.queryDataSetIn("cad_costobject", "org,costcenter,id costobject,material,auxpty", coFilter, "id", costObjectListIds);

        if (!isView) {
            return csDataSet;
        }

        QFilter planFilter = FinishCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_plannedoutputbill");
        planFilter.and("billstatus", "=", "C");
        planFilter.and("bizdate", "<=", period.getDate("enddate"));
        DataSet plannedDataSet =  InFilterHelper.queryDataSetIn("cad_plannedoutputbill", "costobject,baseunit,qty", planFilter, "costobject", costObjectListIds);
        // Planned bills up to period end are summed per cost object with the largest baseunit
        // kept. For example, bills of 10 and 4 for one cost object give qty 14.
        plannedDataSet = plannedDataSet.groupBy(new String[]{"costobject"}).max("baseunit").sum("qty").finish();

        csDataSet = csDataSet.leftJoin(plannedDataSet).on("costobject","costobject")
                .select(new String[]{"org", "costcenter", "costobject", "material", "auxpty"}, new String[]{"baseunit","qty"}).finish();

        QFilter factFilter = FinishCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_factnedoutputbill");
        factFilter.and("billstatus", "=", "C");
        factFilter.and("bookdate", "<=", period.getDate("enddate"));
        DataSet factnedDataSet = InFilterHelper.queryDataSetIn("cad_factnedoutputbill",
                "entryentity.costobject costobject,entryentity.qty completeqty",
                factFilter, "entryentity.costobject", costObjectListIds);
        // Completed quantities booked up to period end are summed per cost object, e.g. 30 and 5
        // give completeqty 35.
        factnedDataSet = factnedDataSet.groupBy(new String[]{"costobject"})
                .sum("completeqty")
                .finish();

        csDataSet = csDataSet.leftJoin(factnedDataSet).on("costobject","costobject")
                .select(new String[]{"org", "costcenter", "costobject", "material", "auxpty","baseunit","qty"}, new String[]{"completeqty"})
                .finish();
        logger.info("期末计算-获取期末范围对应的计划和完工数量：{}", System.currentTimeMillis() - start);
        return csDataSet;
    }

    /**
     * The grid is always emptied first, so switching viewcalcrange off, or getData returning null,
     * leaves it empty.
     */
    private void updateEntry() {
        this.getModel().deleteEntryData("entryentity");
        boolean viewcalcrange = this.getModel().getDataEntity().getBoolean("viewcalcrange");
        if (!viewcalcrange) {
            return;
        }

        DataSet data = this.getData(true);
        if (data == null) {
            return;
        }
        long start = System.currentTimeMillis();
        TableValueSetter vs = this.getTableValueSetter();
        Iterator rows = data.iterator();
        // beginInit and endInit bracket the batch row creation, and the view is refreshed once
        // afterwards.
        this.getModel().beginInit();
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object[] container = new Object[vs.getFields().size()];
            int index = 0;

            BigDecimal planQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("qty"));
            BigDecimal completeqty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("completeqty"));
            // WIP quantity is planned minus completed, with nulls read as zero. Planned 100 and
            // completed 30 give 70; completed above planned gives a negative value.
            BigDecimal wipqty = planQty.subtract(completeqty);
            // The values are written in the same order as the fields added in getTableValueSetter;
            // costcenter fills costcenternumber.
            container[index++] = row.get("costcenter");
            container[index++] = row.get("costobject");
            container[index++] = row.get("material");
            container[index++] = row.get("baseunit");
            container[index++] = row.get("auxpty");
            container[index++] = planQty;
            container[index++] = completeqty;
            container[index] = wipqty;

            vs.addRow(container);
            // Flushes every 1000 rows and starts a fresh setter, so 2500 rows are created as
            // batches of 1000, 1000 and 500.
            if (vs.getCount() >= 1000) {
                model.batchCreateNewEntryRow("entryentity", vs);
                vs = this.getTableValueSetter();
            }
        }
        if (vs.getCount() > 0) {
            model.batchCreateNewEntryRow("entryentity", vs);
        }

        this.getModel().endInit();
        this.getView().updateView("entryentity");
        logger.info("期末计算-展示计算范围列表：{}", System.currentTimeMillis() - start);
    }

    /**
     * Defines the grid columns; their order must match the container filled in updateEntry.
     */
    private TableValueSetter getTableValueSetter() {
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("costcenternumber", new Object[0]);
        vs.addField("costobject", new Object[0]);
        vs.addField("material", new Object[0]);
        vs.addField("baseunit", new Object[0]);
        vs.addField("auxpty", new Object[0]);
        vs.addField("plannedqty", new Object[0]);
        vs.addField("factnedqty", new Object[0]);
        vs.addField("wipqty", new Object[0]);
        return vs;
    }

    /**
     * Returns null when the org or cost account is missing. Org, cost account and currency are
     * sent as masterid, while the period is sent as id with formatted begin and end dates.
     */
    private String buildCheckParam(ScaCheckerWayEnum checkWay) {
        JSONObject checkParamJs = new JSONObject();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return null;
        }
        checkParamJs.accumulate("org", org.getLong("masterid"));
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            return null;
        }

        checkParamJs.accumulate("costaccount", costAccount.getLong("masterid"));
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        checkParamJs.accumulate("currencyId", currency.getLong("masterid"));
        // "manuorglist" holds every production org the user may use under this org, separate from
        // the user's selection sent as "manuOrgIds".
        List<Long> manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId(), "4730fc9f000025ae", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        checkParamJs.accumulate("manuorglist", manuIdList);
        DynamicObjectCollection costcenter = (DynamicObjectCollection) this.getModel().getValue("costcenter");
        Set<Long> costCenterIds = new HashSet();
        if (!CadEmptyUtils.isEmpty(costcenter)) {
            Iterator iterator = costcenter.iterator();

            while (iterator.hasNext()) {
                DynamicObject row = (DynamicObject) iterator.next();
                DynamicObject center = row.getDynamicObject("fbasedataid");
                costCenterIds.add(center.getLong("masterid"));
            }
        }

        checkParamJs.accumulate("costcenters", costCenterIds);
        Set<Long> manuorgSet = this.getManuorgSet();
        checkParamJs.accumulate("manuOrgIds", manuorgSet);
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (period != null) {
            checkParamJs.accumulate("period", period.getLong("id"));
            checkParamJs.accumulate("startDate", TimeUtils.formatDate(period.getDate("begindate"), "yyyy-MM-dd HH:mm:ss"));
            checkParamJs.accumulate("endDate", TimeUtils.formatDate(period.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"));
        }

        checkParamJs.accumulate("checkway", checkWay.getValue());
        Set<Long> entryCostCenterIds = new HashSet(16);
        // Fills entryCostCenterIds as a side effect. When the calculation arguments are null, the
        // cost object list is null and the cost center set stays empty.
        Set<Long> costObjectIds = this.getCostObjectIdForCheck(entryCostCenterIds);
        checkParamJs.accumulate("entrycostcenters", entryCostCenterIds);
        checkParamJs.accumulate("costobjects", costObjectIds);
        return checkParamJs.toString();
    }

    /**
     * Returns the cost object ids and adds the cost center of each one to the given set.
     */
    private Set<Long> getCostObjectIdForCheck(Set<Long> entryCostCenterIds) {
        CalcDataArgs args = this.getCalcDataArgs();
        if (args == null) {
            return null;
        }

        DataSet csDataSet = null;
        Set<Long> costobjectIds =  FinishCalcHelper.getWipCostObject(args);
        // With 200000 or more ids, the query runs per chunk of 200000 and unions the results;
        // 450000 ids give chunks of 200000, 200000 and 50000.
        if (costobjectIds != null && costobjectIds.size() >= 200000) {
            List<Long> costobjectList = new ArrayList(costobjectIds);
            List<List<Long>> groupList = Lists.partition(costobjectList, 200000);
            Iterator groupIterator = groupList.iterator();

            while (groupIterator.hasNext()) {
                List<Long> list = (List) groupIterator.next();
                QFilter coFilter = new QFilter("id", "in", list);
                DataSet dataSet = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "costcenter", coFilter.toArray(), null).distinct();
                if (csDataSet == null) {
                    csDataSet = dataSet;
                } else {
                    csDataSet = csDataSet.union(dataSet);
                }
            }
        } else {
            QFilter filter = new QFilter("id", "in", costobjectIds);
            csDataSet = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "costcenter", filter.toArray(), null).distinct();
        }

        if (csDataSet != null) {
            Iterator rowIterator = csDataSet.iterator();

            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                entryCostCenterIds.add(row.getLong("costcenter"));
            }
        }

        return costobjectIds;
    }

    /**
     * Counts cost objects per cost center, keyed by the cost center id as a string. Three rows
     * with cost center 7 give "7" mapped to 3.
     */
    private Set<Object> getCostObjectId(Map<String, Long> ccAndcoInfos) {
        Set<Object> costObjectIds = new HashSet(16);

        DataSet data = this.getData(false);
        if (data == null) {
            return costObjectIds;
        }

        Iterator rows = data.iterator();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            costObjectIds.add(row.getLong("costobject"));
            Long cbCount = ccAndcoInfos.get(row.getString("costcenter"));
            if (cbCount == null) {
                cbCount = 0L;
            }
            ccAndcoInfos.put(row.getString("costcenter"), cbCount + 1L);

        }
        return costObjectIds;
    }

    /**
     * Runs a synchronous pre-calculation check using the sca_checkconfig of type "1". It returns
     * the check result id and the combined verdict for the listed check items, or an empty map
     * when the parameter or config is missing.
     */
    private Map<Object, Object> getCheckResult() {
        Map<Object, Object> result = new HashMap();
        String checkParam = this.buildCheckParam(ScaCheckerWayEnum.CHECKERWAY_BEFORECALC);
        if (StringUtils.isEmpty(checkParam)) {
            return result;
        } else {
            QFilter qfType = new QFilter("type", "=", "1");
            DynamicObject checkConfig = QueryServiceHelper.queryOne("sca_checkconfig", "id checkConfigId,taskconfig.id taskconfigId", new QFilter[]{qfType});
            if (checkConfig == null) {
                return result;
            } else {
                JSONObject checkParamJs = JSONObject.fromObject(checkParam);
                checkParamJs.accumulate("taskRecordId", WipCalcCheck.TASKID);
                checkParamJs.accumulate("checkConfigId", checkConfig.getString("checkConfigId"));
                Long checkResultId = CheckHelper.doCheck(checkParamJs.toString());
                // Only these check items feed the verdict that getCheckResult reports as "isCalc".
                Long[] checkItemId = new Long[]{WipCalcCheck.PLANNEDOUTPUTBILLAUDIT, WipCalcCheck.FACTNEDOUTPUTBILLAUDIT, WipCalcCheck.MATUSECOLLECTAUDIT, WipCalcCheck.RESOURCEUSEBILLAUDIT, WipCalcCheck.MFGFEEBILLAUDIT, WipCalcCheck.MATALLOCSTD, WipCalcCheck.MFGFEEALLOCSTD, WipCalcCheck.PLANNEDOUTPUTBILLMAT, WipCalcCheck.RESOURCEUSEPRICE};
                result.put("checkResultId", checkResultId);
                result.put("isCalc", CheckHelper.getCheckResult(checkResultId, checkItemId));
                return result;
            }
        }
    }

    /**
     * Cancels the click when there is no org, or when the current user lacks the given permission
     * item on that org for the wizard form.
     */
    private void isHasPermission(BeforeItemClickEvent evt, String permItem) {
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().get("org");
        if (org == null) {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请先填写核算组织。", "WipCalWizards_11", "macc-sca-form", new Object[0]));
            return;
        }

        boolean flag = PermissionHelper.checkOrgPermission(Long.valueOf(RequestContext.get().getUserId()), org.getLong("id"), "sca_wipcalwizards", permItem);
        if (!flag) {
            evt.setCancel(true);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("您没有此操作的功能权限，请联系管理员。", "WipCalWizards_16", "macc-sca-form", new Object[0]));
        }

    }

    /**
     * On multi-factory orgs it shows manufacturing org and preselects all permitted production
     * orgs; if there are none, the current value is kept. Otherwise the field is hidden and
     * cleared.
     */
    private void setManuorg() {
        Object accountorg = this.getModel().getValue("org");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) ((DynamicObject) accountorg).getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
            List<Long> manuIdList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) ((DynamicObject) accountorg).getPkValue(), this.getBillEntityId(), "4730fc9f000025ae", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            if (!CadEmptyUtils.isEmpty(manuIdList)) {
                this.getModel().setValue("manuorg", manuIdList.toArray());
            }
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
            this.getModel().setValue("manuorg", null);
        }

    }

}
