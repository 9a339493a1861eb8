/*
 * Runs the form that enables and initializes cost accounts for one accounting org under one app
 * code: sca, aca, eca or pct. On first creation it loads the org's existing sca_startstdcost bill
 * for that app, or builds rows from the cal_sysctrlentity parameters. It then drops accounts that
 * bills of other apps already use. Four row operations (enable, reverse enable, close init,
 * reverse close) check the selection and bill uniqueness, change flags on the model and save the
 * whole bill. For sca, aca and pct they also write or clear follow-on records, and pct keeps its
 * own periods in pct_costaccountperiod.
 */
package kd.macc.sca.formplugin.init;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ProjectCostAccountHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.helper.AcaInitHelper;
import kd.macc.sca.common.helper.ScaInitHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Form plugin for the sca_startstdcost bill; it also listens to the period pickers so their lists
 * can be narrowed per entry row.
 */
public class StartStdCostEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Used only by the pct period-record helpers, which log failures instead of throwing them.
     */
    private static final Log logger = LogFactory.getLog(StartStdCostEditPlugin.class);
    /**
     * 成本核算系统参数实体
     */
    private final static String CAL_SYSCTRLENTITY = "cal_sysctrlentity";
    /**
     * Appended after each failure group so several groups show on separate lines inside one
     * showMessage dialog.
     */
    public static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * Key of both the entry grid control and the entry collection on the data entity; every row
     * operation reads its selection and rows through it.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Operation keys matched in beforeDoOperation; any other key passes through untouched.
     */
    private static final String ENABLE_USE = "enableuse";
    private static final String CLOSE_INIT = "closeinit";
    private static final String ANTI_CLOSE_INIT = "anticloseinit";
    private static final String ANTI_ENABLE_USE = "antienableuse";
    /**
     * 成本类型
     */
    public final static Long ACA_COST_TYPE_ID = 957770985921275904L;

    /**
     * Picks the caption from the app id the form was opened with; any other app id keeps the
     * form's default caption.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = (FormShowParameter) (e.getSource());
        if ("sca".equals(formShowParameter.getAppId())) {
            formShowParameter.setCaption(ResManager.loadKDString("启用标准成本核算", "StartStdCostEditPlugin_1", "macc-sca-form", new Object[0]));
        } else if ("aca".equals(formShowParameter.getAppId())) {
            formShowParameter.setCaption(ResManager.loadKDString("启用实际成本核算", "StartStdCostEditPlugin_2", "macc-sca-form", new Object[0]));
        } else if ("eca".equals(formShowParameter.getAppId())) {
            formShowParameter.setCaption(ResManager.loadKDString("启用服务成本核算", "StartStdCostEditPlugin_33", "macc-sca-form", new Object[0]));
        } else if ("pct".equals(formShowParameter.getAppId())) {
            formShowParameter.setCaption(ResManager.loadKDString("启用项目成本核算", "StartStdCostEditPlugin_37", "macc-sca-form", new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both period fields share this plugin as listener, so beforeF7Select sees them by
        // property name.
        BasedataEdit startperiod = this.getControl("startperiod");
        startperiod.addBeforeF7SelectListener(this);
        BasedataEdit currentperiod = this.getControl("currentperiod");
        currentperiod.addBeforeF7SelectListener(this);
    }

    /**
     * Both period fields fall through to the same filtering; any other property adds nothing. The
     * filters are added to the picker's own list, so they narrow what the user can choose.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        switch (name) {
            case "startperiod":
            case "currentperiod":
                // Row of the cell that opened the picker; getPeriodFilter uses it to find that
                // row's cost account.
                int index = beforeF7SelectEvent.getRow();
                qFilters.add(new QFilter("isadjustperiod", "=", false));
                qFilters.add(getPeriodFilter(index));
            default:
                break;
        }
    }

    /**
     * Returns null when the index is past the last row, or when the org or the row's cost account
     * is empty. Otherwise StartCostHelper builds a period-type filter from the form's app id, the
     * org id and the account id.
     */
    private QFilter getPeriodFilter(int index) {
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        if (collection.size() <= index) {
            return null;
        } else {
            DynamicObject entry = collection.get(index);
            DynamicObject costAccount = entry.getDynamicObject("costaccount");

            //指定了核算组织和成本账簿时，按期间类型过滤
            Long orgId = this.getOrgId();
            if (null != orgId && null != costAccount) {
                long costAccountId = costAccount.getLong("id");
                return StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgId, costAccountId);
            }
            return null;
        }
    }

    /**
     * Order matters: the app code is set first, then the org is resolved, and only then are the
     * bill loaded or rows built, since both look up data by org and app.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //新增时设置应用编码
        AppIdHelper.setAppIdWhenAddNew(this.getView(), getModel());

        //未指定核算组织的首次加载：清空核算组织后直接返回
        Boolean isFilterByNoSpecificOrgAndPageFirstInit = isFilterByNoSpecificOrgAndPageFirstInit();
        if (isFilterByNoSpecificOrgAndPageFirstInit) {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org != null) {
                this.getModel().setValue("org", null);
            }
            // The page-cache flag marks this page as initialized;
            // isFilterByNoSpecificOrgAndPageFirstInit and the org-parameter check below both read
            // it, so neither applies again in this page.
            this.getPageCache().put("init", "true");
            return;
        }
        //给核算组织赋值，如果有的情况下
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The org parameter is JSON text for a list, and its first element is used as the org pk.
        // For example, a list whose first element is 100 sets org to 100; an empty list or a blank
        // first element leaves the org unchanged.
        if (null != customParams && null != customParams.get("org") && this.getPageCache().get("init") == null) {
            List orgList = (List) SerializationUtils.fromJsonString(customParams.get("org").toString(), List.class);
            if (!CadEmptyUtils.isEmpty(orgList) && !CadEmptyUtils.isEmpty(String.valueOf(orgList.get(0))))
                this.getModel().setValue("org", orgList.get(0));
        }
        this.getPageCache().put("init", "true");
        // Only one bill per org and app is looked up. If it exists, the model switches to it by
        // pk, so the new blank data is replaced by the stored rows.
        DynamicObject stdCostInfo = this.loadDbInfo();
        //如果有直接加载
        if (null != stdCostInfo) {
            ((BillModel) this.getModel()).setPKValue(stdCostInfo.get("id"));
            ((BillModel) this.getModel()).load(stdCostInfo.get("id"));
        } else {
            // No stored bill: rows are built from the system parameters and saved at once when a
            // bill number is already set.
            this.createStdCostForNewOp();
        }
        // Runs after either path so that rows loaded from the database also lose accounts that
        // another app has since taken.
        this.separateAccountByAppNum();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding so the displayed current periods reflect the latest sources;
        // setCurrentPeriod resets the changed flag afterwards.
        this.setCurrentPeriod();
        //设置应用编码隐藏域
        AppIdHelper.setAppId(this.getView(), this.getModel());
        //成本账簿按应用分开
        this.separateAccountByAppNum();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Locking is applied after binding so it acts on the rows the grid actually shows.
        setStartperiodEnable();
    }

    /**
     * For pct the start period stays editable only on rows that are not yet enabled. For every
     * other app it is locked on all rows, because enableUse writes it from the resolved current
     * period.
     */
    private void setStartperiodEnable() {
        String appNum = this.getView().getFormShowParameter().getAppId();
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue(ENTRY_ENTITY);
        if (CadEmptyUtils.isEmpty(entrys)) return ;
        if ("pct".equals(appNum)){
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                this.getView().setEnable(!entry.getBoolean("isenabled"), i,
                        new String[]{"startperiod"});
            }
        } else {
            for (int i = 0; i < entrys.size(); i++) {
                this.getView().setEnable(false, i, new String[]{"startperiod"});
            }
        }

    }

    /**
     * 成本账簿按应用分开
     */
    private void separateAccountByAppNum() {
        // Removes rows whose cost account is enabled or initialized on another non-pct app's bill
        // for the same org, then redraws the grid; pct bills keep all rows.
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue(ENTRY_ENTITY);
        String appNum = this.getView().getFormShowParameter().getAppId();
        // && binds before ||, so this returns for pct, or when both the row list and the org are
        // empty.
        if (CadEmptyUtils.isEmpty(entrys) && CadEmptyUtils.isEmpty(this.getOrgId()) || "pct".equals(appNum))
            return;
        Iterator<DynamicObject> iterator = entrys.iterator();
        // Queried once before the loop; contains is then a list scan per row.
        List<Long> costAccountByAppId = getCostAccountNotCurrentAppId(this.getOrgId());
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            if (costAccountByAppId.contains(next.getLong("costaccount.id"))) {
                iterator.remove();
            }
        }
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Each operation returns quietly when the bill number is empty. Otherwise it requires a
     * selected row and a unique bill, and a thrown KDBizException ends the handling before any row
     * changes. Each operation method saves the bill itself through showNotificationAfterSave.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operationKey = ((FormOperate) args.getSource()).getOperateKey();
        String billNo = (String) getModel().getValue("billno");
        if (ENABLE_USE.equals(operationKey)) {
            if (CadEmptyUtils.isEmpty(billNo)) return;
            checkEntryEntity();
            checkData();
            enableUse();
            // Re-applied because enabling changes isenabled, which drives the pct start-period
            // lock.
            setStartperiodEnable();
        } else if (ANTI_ENABLE_USE.equals(operationKey)) {
            if (CadEmptyUtils.isEmpty(billNo)) return;
            checkEntryEntity();
            checkData();
            antiEnableUse();
            setStartperiodEnable();
        } else if (CLOSE_INIT.equals(operationKey)) {
            if (CadEmptyUtils.isEmpty(billNo)) return;
            checkEntryEntity();
            checkData();
            //存在未审核成本初始化单据，不可结束初始化
            if ("aca".equals(AppIdHelper.getCurAppNum(getView()))) {
                existUnAuditWipCostInit();
            } else if ("pct".equals(AppIdHelper.getCurAppNum(getView()))) {
                existUnAuditWipCostInit("pct");
            }
            closeInit();
        } else if (ANTI_CLOSE_INIT.equals(operationKey)) {
            if (CadEmptyUtils.isEmpty(billNo)) return;
            checkEntryEntity();
            checkData();
            antiCloseInit();
        }
    }

    /**
     * Rejects an empty bill number, org or app code, then rejects a second sca_startstdcost bill
     * with the same number, org and app. For example, bill number S1 for org 100 in aca fails if
     * another aca bill S1 for org 100 exists, but passes if that bill is in sca.
     */
    private void checkData() {
        Object billno = this.getModel().getValue("billno");
        if (billno == null)
            throw new KDBizException(ResManager.loadKDString("请填写单据编号。", "StartStdCostEditPlugin_29", "macc-sca-form", new Object[0]));
        Object org = this.getModel().getValue("org");
        if (org == null)
            throw new KDBizException(ResManager.loadKDString("请填写核算组织。", "StartStdCostEditPlugin_30", "macc-sca-form", new Object[0]));
        Object appnum = this.getModel().getValue("appnum");
        if (appnum == null)
            throw new KDBizException(ResManager.loadKDString("请填写所属应用。", "StartStdCostEditPlugin_31", "macc-sca-form", new Object[0]));
        QFilter billnoQf = new QFilter("billno", "=", billno);
        // Excludes this bill's own pk, so saving an existing bill again does not match itself.
        QFilter idQf = new QFilter("id", "!=", getModel().getDataEntity().getPkValue());
        QFilter orgQf = new QFilter("org", "=", ((DynamicObject) org).getPkValue());
        QFilter appFilter = new QFilter("appnum", "=", appnum);
        boolean exists = QueryServiceHelper.exists("sca_startstdcost", new QFilter[]{billnoQf, orgQf, idQf, appFilter});
        if (exists)
            throw new KDBizException(ResManager.loadKDString("“单据编号”、“核算组织” 的组合值与其他表单重复，请至少修改一项。", "StartStdCostEditPlugin_32", "macc-sca-form", new Object[0]));
    }


    /**
     * 所选成本账簿分录是否存在未审核的成本初始化单据
     */
    private void existUnAuditWipCostInit() {
        existUnAuditWipCostInit("aca");
    }

    /**
     * Gathers the cost accounts of the selected rows and queries aca_wipcostinit, or pct_init when
     * the app is pct, for bills not in status C. If any are found, it throws one error listing all
     * their numbers.
     */
    private void existUnAuditWipCostInit(String app) {
        EntryGrid entryEntityGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryEntityGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        // A set, so several selected rows on one account produce one filter value.
        Set<Long> costAccountIdSet = Sets.newHashSetWithExpectedSize(16);
        for (int selectRow : selectRows) {
            DynamicObject rowData = entryEntity.get(selectRow);
            Long costAccountId = rowData.getLong("costaccount.id");
            costAccountIdSet.add(costAccountId);
        }
        QFilter costAccountF = new QFilter("costaccount", "in", costAccountIdSet);
        QFilter statusF = new QFilter("billstatus", "!=", "C");
        String target = "aca_wipcostinit";
        if ("pct".equals(app)) {
            target = "pct_init";
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(target, "billno", new QFilter[]{costAccountF, statusF});
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            // Bill numbers are joined with commas into the single %s of the message; for example,
            // bills W1 and W2 give "W1,W2".
            String billNos = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.joining(","));
            String msg;
            if ("pct".equals(app)) {
                msg = ResManager.loadKDString("不能结束初始化，单据编号%s项目成本初始化单据未审核。", "StartStdCostEditPlugin_40", "macc-sca-form", new Object[0]);
            } else {
                msg = ResManager.loadKDString("不能结束初始化，单据编号%s在产品成本初始化单据未审核。", "StartStdCostEditPlugin_36", "macc-sca-form", new Object[0]);
            }
            throw new KDBizException(String.format(msg, billNos));
        }

    }

    /**
     * The refresh button checks for an org clash on unsaved bills, then removes unusable accounts
     * and adds new ones from the app's source, and re-applies the start-period lock. The success
     * message is shown after a save only when the refresh changed the model.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        if ("refreshcostaccount".equals(operationKey)) {
            String appNum = this.getView().getFormShowParameter().getAppId();

            //组织是否存在
            if (this.checkOrgExistIfDataNotFromDB()) {
                return;
            }

            //去掉不可用的成本账簿
            if ("pct".equals(appNum)) {
                removeUnavailableProjectCostAccount();
                refreshNewProjectCostAccount();
            } else {
                removeUnavailableCostAccount();
                refreshNewCostAccount();
            }
            //设置启用期间是否可编辑
            setStartperiodEnable();

            // Data changes mean rows were added or removed, so the bill is saved before the
            // success notification; otherwise nothing needs saving.
            if (getModel().getDataChanged()) {
                this.showNotificationAfterSave(ResManager.loadKDString("刷新成本账簿成功。", "StartStdCostEditPlugin_24", "macc-sca-form", new Object[0]));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("刷新成本账簿成功。", "StartStdCostEditPlugin_24", "macc-sca-form", new Object[0]));
            }

        }
    }

    /**
     * 核算组织
     *
     * @return true-提示后立即返回，false-未提示退出
     */
    private boolean checkOrgExistIfDataNotFromDB() {
        // Only unsaved bills are checked: if a bill for the same org and app already exists, an
        // error is shown and true tells the caller to stop. Bills loaded from the database always
        // get false.
        if (!this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {

            //核算组织是否存在
            Long orgId = this.getOrgId();
            QFilter[] filters = this.getFiltersByOrgAndApplication(orgId, "org");
            boolean exists = QueryServiceHelper.exists("sca_startstdcost", filters);
            if (exists) {
                this.getView().showErrorNotification(ResManager.loadKDString("刷新成本账簿失败，核算组织已存在。", "StartStdCostEditPlugin_5", "macc-sca-form", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * The second argument is the org field path ("org" or "org.id"), combined with the app filter
     * from AppIdHelper.
     */
    private QFilter[] getFiltersByOrgAndApplication(Long orgId, String org) {
        QFilter orgFilter = new QFilter(org, "=", orgId);
        return new QFilter[]{orgFilter, AppIdHelper.getAppIdFilter(this.getView())};
    }

    /**
     * 刷新新的成本账簿
     */
    @SuppressWarnings("unchecked")
    private boolean refreshNewCostAccount() {
        // Syncs rows with the org's system parameters in two passes. First it drops rows whose
        // account left the parameters, but only rows neither enabled nor initialized; then it adds
        // a row with account and calc policy for each parameter account not yet present. Example:
        // parameters hold A and B, rows hold enabled A and plain C; C is removed and B added.
        // Returns false when the parameters give no accounts, leaving the rows untouched.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObjectCollection costAccountList = this.getCostAccountList();
        if (costAccountList == null || costAccountList.isEmpty()) {
            return false;
        }
        // Ids of every account currently available from the system parameters for this org.
        Set<Long> costAccountIdsForCalSysCtrl = costAccountList.stream().map(costAccount -> costAccount.getLong("cost_account_id")).collect(Collectors.toSet());
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        while (iterator.hasNext()) {
            DynamicObject costAccountInfo = iterator.next();
            long costAccountId = costAccountInfo.getLong("costaccount.id");
            if (!costAccountIdsForCalSysCtrl.contains(costAccountId)) {
                // Enabled or initialized rows survive even after their account leaves the
                // parameters.
                if (!costAccountInfo.getBoolean("isenabled") && !costAccountInfo.getBoolean("isinit")) {
                    iterator.remove();
                }
            }
        }
        // Recomputed after removal so that only accounts still missing get new rows.
        Set<Long> costIdSet = entryEntity.stream().map(el -> el.getLong("costaccount.id")).collect(Collectors.toSet());
        // New rows are filled between beginInit and endInit, and the grid is redrawn once
        // afterwards with updateView.
        this.getModel().beginInit();

        for (DynamicObject costAccount : costAccountList) {
            if (!costIdSet.contains(costAccount.getLong("cost_account_id"))) {
                int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                this.getModel().setValue("costaccount", costAccount.get("cost_account_id"), rowIndex);
                this.getModel().setValue("calpolicy", costAccount.get("calpolicy_id"), rowIndex);
            }
        }

        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
        return true;
    }

    /**
     * Same two-pass sync as refreshNewCostAccount, but the accounts come from
     * ProjectCostAccountHelper for the org, and there is no return value; an empty source leaves
     * the rows untouched.
     */
    private void refreshNewProjectCostAccount() {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObjectCollection costAccountList = ProjectCostAccountHelper.getCostAccountListFromCal(this.getOrgId());

        if (costAccountList == null || costAccountList.isEmpty()) {
            return;
        }
        Set<Long> costAccountIdsForCalSysCtrl = costAccountList.stream().map(costAccount -> costAccount.getLong("cost_account_id")).collect(Collectors.toSet());
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        while (iterator.hasNext()) {
            DynamicObject costAccountInfo = iterator.next();
            long costAccountId = costAccountInfo.getLong("costaccount.id");
            if (!costAccountIdsForCalSysCtrl.contains(costAccountId)) {
                if (!costAccountInfo.getBoolean("isenabled") && !costAccountInfo.getBoolean("isinit")) {
                    iterator.remove();
                }
            }
        }
        Set<Long> costIdSet = entryEntity.stream().map(el -> el.getLong("costaccount.id")).collect(Collectors.toSet());
        this.getModel().beginInit();
        for (DynamicObject costAccount : costAccountList) {
            if (!costIdSet.contains(costAccount.getLong("cost_account_id"))) {
                int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                this.getModel().setValue("costaccount", costAccount.get("cost_account_id"), rowIndex);
                this.getModel().setValue("calpolicy", costAccount.get("calpolicy_id"), rowIndex);
            }
        }

        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 去掉不可用的成本账簿
     */
    private boolean removeUnavailableCostAccount() {
        // Unites disabled accounts with accounts taken by other non-pct apps and removes every row
        // on any of them. The list returned by getCostAccountNotCurrentAppId is built fresh, so
        // addAll changes no shared state. Returns false, without touching the grid, when the union
        // is empty.
        Set<Long> unavailableCostAccountIds = this.getUnavailableCostAccountIds();
        List<Long> costAccountByAppId = getCostAccountNotCurrentAppId(this.getOrgId());
        costAccountByAppId.addAll(unavailableCostAccountIds);
        if (CollectionUtils.isEmpty(costAccountByAppId)) {
            return false;
        }
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
        for (Iterator<DynamicObject> entrys = entryEntity.iterator(); entrys.hasNext(); ) {
            DynamicObject next = entrys.next();
            if (costAccountByAppId.contains(next.getLong("costaccount.id"))) {
                entrys.remove();
            }
        }
        this.getView().updateView(ENTRY_ENTITY);
        return true;
    }

    /**
     * 去掉不可用的项目成本成本账簿
     */
    private void removeUnavailableProjectCostAccount() {
        // For pct only disabled accounts are removed; accounts used by other apps stay, matching
        // getCostAccountList, which pct does not use.
        Set<Long> unavailableCostAccountIds = this.getUnavailableCostAccountIds();
        if (CollectionUtils.isEmpty(unavailableCostAccountIds)) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
        entryEntity.removeIf(next -> unavailableCostAccountIds.contains(next.getLong("costaccount.id")));
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 获取不可用的成本账簿
     */
    private Set<Long> getUnavailableCostAccountIds() {
        // Only rows that are neither enabled nor initialized are candidates, and of those only
        // accounts whose cal_bd_costaccount record has enable false are returned. Enabled or
        // initialized rows are never removed by a refresh.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
        Set<Long> costAccountIds = entryEntity.stream().
                filter(costAccount -> !costAccount.getBoolean("isenabled") && !costAccount.getBoolean("isinit")).
                map(costAccount -> costAccount.getLong("costaccount.id")).collect(Collectors.toSet());
        QFilter enableFilter = new QFilter("enable", "=", false);
        QFilter idsFilter = new QFilter("id", "in", costAccountIds);
        QFilter[] filters = {enableFilter, idsFilter};
        DynamicObjectCollection unavailableCostAccountList = QueryServiceHelper.query("cal_bd_costaccount", "id", filters);
        if (CollectionUtils.isEmpty(unavailableCostAccountList)) {
            return Collections.emptySet();
        }
        return unavailableCostAccountList.stream().map(costAccount -> costAccount.getLong("id")).collect(Collectors.toSet());
    }

    /*
     *反初始化
     */
    private void antiCloseInit() {
        // Sorts each selected row into one outcome: not initialized, current period differing from
        // start, already calculated, or reversible. Reversible rows get isinit false. The bill is
        // saved once, follow-up data is cleared per app, and one message lists the failed row
        // numbers.
        EntryGrid entryEntityGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryEntityGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        List<Integer> needSaveRowIndexes = new ArrayList<>();
        List<Integer> alreadyDoCalculateRowIndexes = new ArrayList<>();
        List<Integer> notEndInitRowIndexes = new ArrayList<>();
        List<Integer> currPeriodNotEqualsStartPeriodRowIndexes = new ArrayList<>();
        List<Long> costAccountIds = new ArrayList<>();
        Map<Long, DynamicObject> costAccountIdAndStartPeriodMap = new HashMap<>();
        for (int selectRowIndex : selectRows) {
            DynamicObject row = entryEntity.get(selectRowIndex);
            //未结束初始化不能反初始化
            if (row.getBoolean("isinit") == Boolean.FALSE) {
                // Grid indexes are zero-based; +1 gives the row number the user sees, so index 0
                // is reported as row 1.
                notEndInitRowIndexes.add(selectRowIndex + 1);
            } else {
                Object startPeriod = row.getDynamicObject("startperiod").getPkValue();
                Object currentPeriod = null;
                if (row.getDynamicObject("currentperiod") != null) {
                    currentPeriod = row.getDynamicObject("currentperiod").getPkValue();
                }
                // Objects.equals treats a missing current period as unequal to any start period,
                // so such a row lands in the period failure group.
                if (!Objects.equals(startPeriod, currentPeriod)) {
                    currPeriodNotEqualsStartPeriodRowIndexes.add(selectRowIndex + 1);
                } else {
                    //已执行过产品结算的不许反初始化。
                    if (existProductCalculateResult(row)) {
                        alreadyDoCalculateRowIndexes.add(selectRowIndex + 1);
                    } else {
                        this.getModel().setValue("isinit", Boolean.FALSE, selectRowIndex);
                        needSaveRowIndexes.add(selectRowIndex);
                        costAccountIds.add(row.getLong("costaccount.id"));
                        // Account id maps to its start period object; AcaInitHelper receives this
                        // map with true here, while closeInit passes false.
                        costAccountIdAndStartPeriodMap.put(row.getLong("costaccount.id"), row.getDynamicObject("startperiod"));
                    }
                }
            }
        }
        // Successful rows are saved even when other selected rows failed; the failures are
        // reported afterwards in one message.
        if (CollectionUtils.isNotEmpty(needSaveRowIndexes)) {
            showNotificationAfterSave(ResManager.loadKDString("反初始化成功。", "StartStdCostEditPlugin_25", "macc-sca-form", new Object[0]));
            // sca deletes its calc results for the reversed accounts; aca updates period-end info
            // through AcaInitHelper. eca and pct have no follow-up here.
            if ("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
                ScaInitHelper.delCalcResult(this.getOrgId(), costAccountIds);
            }
            if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
                AcaInitHelper.insertOrUpdateCalcResultPeriodEndInfo(this.getOrgId(), costAccountIdAndStartPeriodMap, true);
            }

        }
        // Each non-empty group adds one line. For example, rows 2 and 5 not initialized fill the
        // first %s with "2,5" and the second with the line separator.
        StringBuilder errorMessages = new StringBuilder();
        if (CollectionUtils.isNotEmpty(alreadyDoCalculateRowIndexes)) {
            errorMessages.append(String.format(ResManager.loadKDString("反初始化失败，第%1$s行成本账簿已经进行了完工产品结算或期末在产品成本计算。%2$s", "StartStdCostEditPlugin_7", "macc-sca-form", new Object[0]), StringUtils.join(alreadyDoCalculateRowIndexes, ","), NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(notEndInitRowIndexes)) {
            errorMessages.append(String.format(ResManager.loadKDString("反初始化失败，第%1$s行成本账簿未结束初始化。%2$s", "StartStdCostEditPlugin_8", "macc-sca-form", new Object[0]), StringUtils.join(notEndInitRowIndexes, ","), NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(currPeriodNotEqualsStartPeriodRowIndexes)) {
            errorMessages.append(String.format(ResManager.loadKDString("反初始化失败，第%1$s行成本账簿当前期间不等于启用期间。%2$s", "StartStdCostEditPlugin_9", "macc-sca-form", new Object[0]), StringUtils.join(currPeriodNotEqualsStartPeriodRowIndexes, ","), NEW_LINE));
        }
        // A dialog appears only if at least one failure group has rows.
        if (!"".equals(errorMessages.toString())) {
            this.getView().showMessage(errorMessages.toString());
        }
    }

    /*
     *结束初始化
     */
    private void closeInit() {
        // A selected row passes only if it is enabled, not yet initialized, and its current period
        // equals its start period; passing rows get isinit true. After one save, sca copies init
        // cost into calc results and aca updates period-end info, both keyed by account id and
        // start period.
        EntryGrid entryEntityGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryEntityGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        List<Integer> needSaveRowIndexes = new ArrayList<>();
        List<Integer> isUnEnabledRowIndexes = new ArrayList<>();
        List<Integer> alreadyEndInitRowIndexes = new ArrayList<>();
        List<Integer> currPeriodNotEqualsStartPeriodRowIndexes = new ArrayList<>();
        Map<Long, DynamicObject> costAccountIdAndStartPeriodMap = new HashMap<>();
        for (int selectRowIndex : selectRows) {
            DynamicObject row = entryEntity.get(selectRowIndex);
            //未启用的不能结束初始化
            if (row.getBoolean("isenabled") == Boolean.FALSE) {
                // Failure groups are checked in this order, so a row lands in only one group: not
                // enabled, then already closed, then period mismatch.
                isUnEnabledRowIndexes.add(selectRowIndex + 1);
            } else {
                //已经结束初始化的不能结束初始化
                if (row.getBoolean("isinit")) {
                    alreadyEndInitRowIndexes.add(selectRowIndex + 1);
                } else {
                    Object startPeriod = row.getDynamicObject("startperiod").getPkValue();
                    Object currentPeriod = null;
                    if (row.getDynamicObject("currentperiod") != null) {
                        currentPeriod = row.getDynamicObject("currentperiod").getPkValue();
                    }
                    if (!Objects.equals(startPeriod, currentPeriod)) {
                        currPeriodNotEqualsStartPeriodRowIndexes.add(selectRowIndex + 1);
                    } else {
                        needSaveRowIndexes.add(selectRowIndex);
                        this.getModel().setValue("isinit", Boolean.TRUE, selectRowIndex);
                        // Duplicate accounts among the selected rows keep the last row's start
                        // period, since put replaces earlier values.
                        costAccountIdAndStartPeriodMap.put(row.getLong("costaccount.id"), row.getDynamicObject("startperiod"));
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(needSaveRowIndexes)) {
            showNotificationAfterSave(ResManager.loadKDString("结束初始化成功。", "StartStdCostEditPlugin_26", "macc-sca-form", new Object[0]));
            if ("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
                ScaInitHelper.initCostToCalcResult(getOrgId(), costAccountIdAndStartPeriodMap);
            }
            if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
                AcaInitHelper.insertOrUpdateCalcResultPeriodEndInfo(this.getOrgId(), costAccountIdAndStartPeriodMap, false);
            }
            if ("pct".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            }
        }
        // Failure groups are reported in the same order they are checked, each on its own line.
        StringBuilder errorMessages = new StringBuilder();
        if (CollectionUtils.isNotEmpty(isUnEnabledRowIndexes)) {
            errorMessages.append(String.format(ResManager.loadKDString("不允许结束初始化，第%1$s行成本账簿未启用。%2$s", "StartStdCostEditPlugin_11", "macc-sca-form", new Object[0]), StringUtils.join(isUnEnabledRowIndexes, ","), NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(alreadyEndInitRowIndexes)) {
            errorMessages.append(String.format(ResManager.loadKDString("不允许结束初始化，第%1$s行成本账簿已结束初始化。%2$s", "StartStdCostEditPlugin_12", "macc-sca-form", new Object[0]), StringUtils.join(alreadyEndInitRowIndexes, ","), NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(currPeriodNotEqualsStartPeriodRowIndexes)) {
            errorMessages.append(String.format(ResManager.loadKDString("不允许结束初始化，第%1$s行成本账簿的当前期间不是启用期间。%2$s", "StartStdCostEditPlugin_13", "macc-sca-form", new Object[0]), StringUtils.join(currPeriodNotEqualsStartPeriodRowIndexes, ","), NEW_LINE));
        }
        if (!"".equals(errorMessages.toString())) {
            this.getView().showMessage(errorMessages.toString());
        }
    }

    /*
     *反启用
     */
    private void antiEnableUse() {
        // A selected row can be reversed only if it is enabled and not initialized. For every app
        // except pct, its current period must also equal its start period. Reversed rows get
        // isenabled false, and after one save pct also deletes the accounts' period records.
        EntryGrid entryEntityGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryEntityGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        List<Integer> needSaveRowIndexes = new ArrayList<>();
        List<Integer> isNotEnabledRowIndexes = new ArrayList<>();
        List<Integer> alreadyEndInitRowIndexes = new ArrayList<>();
        List<Integer> currPeriodNotEqualsStartPeriodRowIndexes = new ArrayList<>();
        String appId = this.getView().getFormShowParameter().getAppId();
        for (int selectRowIndex : selectRows) {
            DynamicObject row = entryEntity.get(selectRowIndex);
            //未启用的不能反启用
            if (row.getBoolean("isenabled") == Boolean.FALSE) {
                isNotEnabledRowIndexes.add(selectRowIndex + 1);
            } else {
                //已经结束初始化的不能反启用
                if (row.getBoolean("isinit")) {
                    alreadyEndInitRowIndexes.add(selectRowIndex + 1);
                } else {
                    Object startPeriod = row.getDynamicObject("startperiod").getPkValue();
                    Object currentPeriod = null;
                    if (row.getDynamicObject("currentperiod") != null) {
                        currentPeriod = row.getDynamicObject("currentperiod").getPkValue();
                    }
                    //如果当前期间不等于启用期间，不允许反启用
                    if (!Objects.equals(startPeriod, currentPeriod) && !"pct".equals(appId)) {
                        currPeriodNotEqualsStartPeriodRowIndexes.add(selectRowIndex + 1);
                    } else {
                        this.getModel().setValue("isenabled", Boolean.FALSE, selectRowIndex);
                        needSaveRowIndexes.add(selectRowIndex);
                    }
                }
            }
        }
        //保存
        if (CollectionUtils.isNotEmpty(needSaveRowIndexes)) {
            // The save writes the whole bill; the pct period records are deleted only after it.
            showNotificationAfterSave(ResManager.loadKDString("反启用成功。", "StartStdCostEditPlugin_27", "macc-sca-form", new Object[0]));

            //删除项目成本账簿期间记录
            if ("pct".equals(appId))
                deletePctCostAccountPeriodRecords(entryEntity, needSaveRowIndexes);
        }
        StringBuilder errorMessages = new StringBuilder();
        if (CollectionUtils.isNotEmpty(isNotEnabledRowIndexes)) {
            // The not-enabled text depends on the app; see getNotEnabledErrorMsgByApp.
            errorMessages.append(String.format(getNotEnabledErrorMsgByApp(), StringUtils.join(isNotEnabledRowIndexes, ","), NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(alreadyEndInitRowIndexes)) {
            errorMessages.append(String.format(ResManager.loadKDString("反启用失败，第%1$s行成本账簿已结束初始化。%2$s", "StartStdCostEditPlugin_15", "macc-sca-form", new Object[0]), StringUtils.join(alreadyEndInitRowIndexes, ","), NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(currPeriodNotEqualsStartPeriodRowIndexes)) {
            // This group has a single %s and no line separator; it is always the last group
            // appended.
            errorMessages.append(String.format(ResManager.loadKDString("反启用失败。第%s行成本账簿当前期间≠启用期间。", "StartStdCostEditPlugin_16", "macc-sca-form", new Object[0]), StringUtils.join(currPeriodNotEqualsStartPeriodRowIndexes, ",")));
        }
        if (!"".equals(errorMessages.toString())) {
            this.getView().showMessage(errorMessages.toString());
        }
    }

    /*
     *启用
     */
    private void enableUse() {
        // Resolves a period for each selected row, then enables rows not yet enabled and stamps
        // that period as both start and current period. pct allows one enabled row per bill, and
        // aca also writes a fixed cost type. After one save, pct writes period records, and a
        // single message reports rows without a period, already enabled rows and pct rows refused.
        String appId = this.getView().getFormShowParameter().getAppId();
        EntryGrid entryEntityGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryEntityGrid.getSelectRows();
        List<Integer> noStartPeriodRowIndexes = new ArrayList<>();
        List<Integer> alreadyEnableUseRowIndexes = new ArrayList<>();
        List<Integer> needSaveRowIndexes = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        // Maps each account to its current period from the system parameters, falling back to the
        // start period; it includes accounts used by other apps.
        Map<Long, Long> costAccountIdAndCurrentPeriodIdMap = getCostAccountIdAndCurrentPeriodIdMap();
        // 项目成本特殊校验：同组织仅能启用单个成本账簿
        boolean pctAlreadyEnabledInBatch = false;
        // One-based row numbers refused by the pct single-account rule.
        List<Integer> pctCannotEnableRows = new ArrayList<>(10);
        for (int selectRowIndex : selectRows) {
            DynamicObject row = entryEntity.get(selectRowIndex);
            Long currentPeriod = costAccountIdAndCurrentPeriodIdMap.get(row.getLong("costaccount.id"));
            // pct may use the row's own start period when the parameters give none. Example: an
            // account missing from the map with start period 100 resolves to 100, while a zero
            // start period is reported as missing.
            if (currentPeriod == null && "pct".equals(appId)) {
                long periodId = row.getLong("startperiod.id");
                if (CadEmptyUtils.isEmpty(Long.valueOf(periodId))) {
                    noStartPeriodRowIndexes.add(selectRowIndex + 1);
                    continue;
                }
                currentPeriod = periodId;
            } else if (currentPeriod == null) {
                noStartPeriodRowIndexes.add(selectRowIndex + 1);
                continue;
            }

            // Already enabled rows are reported and left unchanged.
            if (row.getBoolean("isenabled")) {
                alreadyEnableUseRowIndexes.add(selectRowIndex + 1);
            } else {
                // Start and current period become equal here, which closeInit and, outside pct,
                // antiEnableUse later require.
                this.getModel().setValue("startperiod", currentPeriod, selectRowIndex);
                this.getModel().setValue("currentperiod", currentPeriod, selectRowIndex);
                // 项目成本特殊校验：同一组织在同一应用下仅允许启用单个成本账簿
                if ("pct".equals(appId)) {
                    // 检查是否已有启用的成本账簿（包括已存在的和本次批量中已启用的）
                    boolean hasOtherEnabled = false;
                    // Any other row already enabled blocks this one. pctAlreadyEnabledInBatch also
                    // covers rows enabled earlier in this loop. Example: rows 1 and 3 selected
                    // with none enabled; row 1 is enabled and row 3 is reported.
                    for (int i = 0; i < entryEntity.size(); i++) {
                        if (i != selectRowIndex && entryEntity.get(i).getBoolean("isenabled")) {
                            hasOtherEnabled = true;
                            break;
                        }
                    }
                    if (hasOtherEnabled || pctAlreadyEnabledInBatch) {
                        pctCannotEnableRows.add(selectRowIndex + 1);
                        continue;
                    }
                    pctAlreadyEnabledInBatch = true;
                }
                this.getModel().setValue("isenabled", Boolean.TRUE, selectRowIndex);
                //实际成本核算启用时设置成本类型
                if ("aca".equals(appId)) {
                    // aca rows get the constant ACA_COST_TYPE_ID as cost type when enabled.
                    this.getModel().setValue("costtype", ACA_COST_TYPE_ID, selectRowIndex);
                }
                needSaveRowIndexes.add(selectRowIndex);
            }
        }
        //保存
        if (CollectionUtils.isNotEmpty(needSaveRowIndexes)) {
            // One save writes the whole bill; for pct, records for the newly enabled rows follow.
            showNotificationAfterSave(ResManager.loadKDString("启用成功。", "StartStdCostEditPlugin_28", "macc-sca-form", new Object[0]));

            // 保存 pct_costaccountperiod 记录
            if ("pct".equals(appId))
                createPctCostAccountPeriodRecords(entryEntity, needSaveRowIndexes);
        }
        StringBuilder errorMessages = new StringBuilder();
        if (CollectionUtils.isNotEmpty(noStartPeriodRowIndexes)) {
            errorMessages.append(String.format(ResManager.loadKDString("启用失败，第%1$s行成本账簿未填充启用期间。%2$s", "StartStdCostEditPlugin_18", "macc-sca-form", new Object[0]), StringUtils.join(noStartPeriodRowIndexes, ","), NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(alreadyEnableUseRowIndexes)) {
            // The already-enabled text depends on the app; see getEnabledErrorMsgByApp.
            errorMessages.append(String.format(getEnabledErrorMsgByApp(), StringUtils.join(alreadyEnableUseRowIndexes, ","), NEW_LINE));
        }
        if (CollectionUtils.isNotEmpty(pctCannotEnableRows)) {
            errorMessages.append(String.format(ResManager.loadKDString("启用失败，第%1$s行成本账簿不允许启用，项目成本下同一组织仅允许启用一个成本账簿。%2$s", "StartStdCostEditPlugin_41", "macc-sca-form", new Object[0]), StringUtils.join(pctCannotEnableRows, ","), NEW_LINE));
        }
        if (!"".equals(errorMessages.toString())) {
            this.getView().showMessage(errorMessages.toString());
        }
    }

    /*
     *反启用失败提示
     */
    private String getNotEnabledErrorMsgByApp() {
        // Starts from the standard cost text and replaces it for aca, eca or pct. Every variant
        // keeps %1$s for the row list and %2$s for the line separator, matching the caller's
        // format arguments.
        String errorMsg = ResManager.loadKDString("反启用失败，第%1$s行成本账簿未启用标准成本核算。%2$s", "StartStdCostEditPlugin_19", "macc-sca-form", new Object[0]);
        if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            errorMsg = ResManager.loadKDString("反启用失败，第%1$s行成本账簿未启用实际成本核算。%2$s", "StartStdCostEditPlugin_20", "macc-sca-form", new Object[0]);
        } else if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            errorMsg = ResManager.loadKDString("反启用失败，第%1$s行成本账簿未启用服务成本核算。%2$s", "StartStdCostEditPlugin_34", "macc-sca-form", new Object[0]);
        } else if ("pct".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            errorMsg = ResManager.loadKDString("反启用失败，第%1$s行成本账簿未启用项目成本核算。%2$s", "StartStdCostEditPlugin_38", "macc-sca-form", new Object[0]);
        }
        return errorMsg;
    }

    /**
     * 启用失败提示
     */
    private String getEnabledErrorMsgByApp() {
        // Same app switch as getNotEnabledErrorMsgByApp, for rows that are already enabled.
        String errorMsg = ResManager.loadKDString("启用失败，第%1$s行成本账簿已启用标准成本核算。%2$s", "StartStdCostEditPlugin_21", "macc-sca-form", new Object[0]);
        if ("aca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            errorMsg = ResManager.loadKDString("启用失败，第%1$s行成本账簿已启用实际成本核算。%2$s", "StartStdCostEditPlugin_22", "macc-sca-form", new Object[0]);
        } else if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            errorMsg = ResManager.loadKDString("启用失败，第%1$s行成本账簿已启用服务成本核算。%2$s", "StartStdCostEditPlugin_35", "macc-sca-form", new Object[0]);
        } else if ("pct".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            errorMsg = ResManager.loadKDString("启用失败，第%1$s行成本账簿已启用项目成本核算。%2$s", "StartStdCostEditPlugin_39", "macc-sca-form", new Object[0]);
        }
        return errorMsg;
    }

    /*
     *校验是否选择了分录行
     */
    private void checkEntryEntity() {
        // A null or empty selection throws, which stops any of the four operations before the
        // selection is used.
        EntryGrid entryEntityGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryEntityGrid.getSelectRows();
        if (selectRows != null && selectRows.length != 0)
            return;
        throw new KDBizException(ResManager.loadKDString("请选择分录行。", "StartStdCostEditPlugin_23", "macc-sca-form", new Object[0]));
    }

    /**
     * 创建依据成本账簿系统参数的信息
     */
    private void createStdCostForNewOp() {
        // Builds one row per distinct account from the system parameters, setting account and calc
        // policy. When an account appears twice, the merge keeps the first value; only the calc
        // policy (element 0) is used. Collectors.toMap yields a HashMap, so row order follows its
        // iteration, not the query order. Example: two parameter rows for account A give one entry
        // row. Nothing is built when there is no org or no account.
        DynamicObjectCollection costAccountList = this.getCostAccountList();
        if (costAccountList == null || costAccountList.isEmpty())
            return;
        //按成本账簿去重，保留第一条
        Map<Object, Object> costAccountMap = costAccountList.stream().collect(
                Collectors.toMap(it -> it.get("cost_account_id"),
                        it -> Arrays.asList(it.get("calpolicy_id"), it.get("currentperiod")),
                        (v1, v2) -> v1));
        costAccountMap.forEach((costAccountId, calPolicyIdAndCurrentPeriod) -> {
            int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            this.getModel().setValue("costaccount", costAccountId, rowIndex);
            this.getModel().setValue("calpolicy", ((List<?>) calPolicyIdAndCurrentPeriod).get(0), rowIndex);
        });
        //刷新分录后，保存
        String billNo = (String) this.getModel().getValue("billno");
        // The save runs only when a bill number is already filled; otherwise the built rows stay
        // unsaved in the model.
        if (!CadEmptyUtils.isEmpty(billNo)) {
            OperationResult operationResult = this.getView().invokeOperation("save");
            if (operationResult.isSuccess())
                this.getView().getActionResult().clear();
        }
    }

    /**
     * 获取成本账簿数据，字段有：成本账簿 策略 启用期间 当前期间
     *
     * @return 动态对象集合
     */
    private DynamicObjectCollection getCostAccountList() {
        // Returns null when no org is set. Otherwise it lists the org's parameter entries whose
        // account is enabled and has a start period, leaving out accounts that bills of other
        // non-pct apps use.
        Long orgId = this.getOrgId();
        if (orgId == null) {
            return null;
        }
        //组织
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        //成本账簿启用
        QFilter costAccountEnableFilter = new QFilter("entry.costaccount.enable", "=", Boolean.TRUE);
        // Only entries with a start period set, meaning neither 0 nor null, count as usable.
        QFilter enableFilter = new QFilter("entry.startperiod", "!=", 0L);
        enableFilter.and("entry.startperiod", "is not null", null);

        // 过滤其他应用已启用的成本账簿
        List<Long> costAccountNotCurrentAppId = getCostAccountNotCurrentAppId(orgId);
        QFilter notCurrentAppIdCostAccountFilter = null;
        if (!CadEmptyUtils.isEmpty(costAccountNotCurrentAppId)) {
            notCurrentAppIdCostAccountFilter = new QFilter("entry.costaccount", "not in", costAccountNotCurrentAppId);
        }
        // The exclusion is added to the org filter only when some accounts are taken by other
        // apps.
        if (notCurrentAppIdCostAccountFilter != null)
            orgFilter = orgFilter.and(notCurrentAppIdCostAccountFilter);

        //多个过滤条件
        QFilter[] filters = new QFilter[]{orgFilter, costAccountEnableFilter, enableFilter};


        // Callers read the aliases cost_account_id, calpolicy_id, startperiod and currentperiod by
        // these exact names.
        String selectedFields = "id,entry.costaccount.id as cost_account_id, entry.costaccount.calpolicy.id as calpolicy_id," +
                "entry.startperiod as startperiod, entry.currentperiod as currentperiod";
        return QueryServiceHelper.query(CAL_SYSCTRLENTITY, selectedFields, filters);
    }

    /**
     * Same query as getCostAccountList but without excluding other apps' accounts, so period
     * lookups cover every account on the bill.
     */
    private DynamicObjectCollection getAllCostAccountFromCalSysByOrgId() {
        Long orgId = this.getOrgId();
        if (orgId == null) {
            return null;
        }
        //组织
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        //成本账簿启用
        QFilter costAccountEnableFilter = new QFilter("entry.costaccount.enable", "=", Boolean.TRUE);
        //过滤所有已启用的成本账簿
        QFilter startPeriodFilter = new QFilter("entry.startperiod", "!=", 0L);
        startPeriodFilter.and("entry.startperiod", "is not null", "null");


        QFilter[] filters = new QFilter[]{orgFilter, costAccountEnableFilter, startPeriodFilter};
        String selectedFields = "id,entry.costaccount.id as cost_account_id, entry.costaccount.calpolicy.id as calpolicy_id," +
                "entry.startperiod as startperiod, entry.currentperiod as currentperiod";
        return QueryServiceHelper.query(CAL_SYSCTRLENTITY, selectedFields, filters);
    }

    /**
     * Collects accounts on other sca_startstdcost bills of the org whose rows are enabled or
     * initialized. Bills of the current app and of pct are left out. Example: in sca, an aca bill
     * with account X enabled adds X. A null form app id yields an empty list, and the list can
     * hold duplicates.
     */
    private List<Long> getCostAccountNotCurrentAppId(Long orgId) {
        List<Long> costAccountId = new ArrayList<>(10);

        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter useFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        // Enabled or initialized: either flag marks the account as in use.
        useFilter.or(new QFilter("entryentity.isinit", "=", Boolean.TRUE));

        // pct bills never block an account for other apps.
        QFilter appFilter = new QFilter("appnum", "!=", "pct");
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost", "appnum,entryentity.costaccount costaccount",
                new QFilter[]{orgFilter, useFilter, appFilter});
        String appId = this.getView().getFormShowParameter().getAppId();
        for (DynamicObject startStdCost : startStdCosts) {
            if (appId != null && !appId.equals(startStdCost.getString("appnum"))) {
                costAccountId.add(startStdCost.getLong("costaccount"));
            }
        }
        return costAccountId;
    }

    /**
     * Returns the org pk as Long, or null when no org is chosen; callers skip their org-dependent
     * steps on null.
     */
    private Long getOrgId() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org != null) {
            return (Long) org.getPkValue();
        }
        return null;
    }

    /**
     * 从数据库中获取标准成本启用信息
     *
     * @return 动态对象
     */
    private DynamicObject loadDbInfo() {
        // Returns null when no bill exists for this org and app, which leads afterCreateNewData to
        // build rows instead.
        Long orgId = this.getOrgId();
        QFilter[] filters = this.getFiltersByOrgAndApplication(orgId, "org.id");
        return QueryServiceHelper.queryOne("sca_startstdcost", "id", filters);
    }

    /**
     * Refreshes the current period of each row that has a start period. pct reads it from
     * pct_costaccountperiod and the other apps from the system parameters; an account missing from
     * the map gets a null current period. The changed flag is cleared afterwards, so refreshed
     * display values do not mark the bill dirty for the refresh button's save check.
     */
    private void setCurrentPeriod() {
        DynamicObjectCollection entryEntityList = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(entryEntityList)) {
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        Map<Long, Long> costAccountIdAndCurrentPeriodIdMap;
        if ("pct".equals(appId)) {
            costAccountIdAndCurrentPeriodIdMap = getPctCostAccountPeriodMap(entryEntityList);
        } else {
            costAccountIdAndCurrentPeriodIdMap = this.getCostAccountIdAndCurrentPeriodIdMap();
        }

        if(costAccountIdAndCurrentPeriodIdMap == null) return;

        for (int i = 0; i < entryEntityList.size(); i++) {
            if (this.getModel().getValue("startperiod", i) != null) {
                this.getModel().setValue("currentperiod", costAccountIdAndCurrentPeriodIdMap
                        .get(entryEntityList.get(i).getDynamicObject("costaccount").getPkValue()), i);
            }
        }
        this.getModel().setDataChanged(false);

    }

    /**
     * Ignores rows with no account or account 0 and returns an empty map without querying when
     * none remain. If an account has several records, the last one read wins, since put
     * overwrites.
     */
    private Map<Long, Long> getPctCostAccountPeriodMap(DynamicObjectCollection entryEntityList) {
        Set<Long> costAccountIds = entryEntityList.stream()
                .map(entry -> entry.getLong("costaccount.id"))
                .filter(id -> id != null && id != 0)
                .collect(Collectors.toSet());
        if (costAccountIds.isEmpty()) {
            return new HashMap<>();
        }
        QFilter costAccountFilter = new QFilter("costaccount", "in", costAccountIds);
        DynamicObjectCollection records = QueryServiceHelper.query("pct_costaccountperiod",
                "costaccount,period", new QFilter[]{costAccountFilter}, null);
        Map<Long, Long> resultMap = new HashMap<>();
        for (DynamicObject record : records) {
            resultMap.put(record.getLong("costaccount"), record.getLong("period"));
        }
        return resultMap;
    }

    /**
     * Creates one pct_costaccountperiod record per enabled row, holding the account and the start
     * period, plus the calc policy when it is non-zero, and saves them in one call. Exceptions are
     * logged, not thrown, so the enable success already shown stands.
     */
    private void createPctCostAccountPeriodRecords(DynamicObjectCollection entryEntity, List<Integer> needSaveRowIndexes) {
        try {
            List<DynamicObject> recordsToSave = new ArrayList<>(needSaveRowIndexes.size());
            for (int rowIndex : needSaveRowIndexes) {
                DynamicObject row = entryEntity.get(rowIndex);
                Long costAccountId = row.getLong("costaccount.id");
                Long periodId = row.getLong("startperiod.id");
                Long calPolicyId = row.getLong("calpolicy.id");
                DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject("pct_costaccountperiod");
                newRecord.set("costaccount", costAccountId);
                newRecord.set("period", periodId);
                if (calPolicyId != null && calPolicyId != 0) {
                    newRecord.set("calpolicy", calPolicyId);
                }
                recordsToSave.add(newRecord);
            }
            if (!recordsToSave.isEmpty()) {
                SaveServiceHelper.save(recordsToSave.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            logger.error("创建 pct_costaccountperiod 记录失败", e);
        }
    }

    /**
     * Deletes every pct_costaccountperiod record of the reversed accounts, whatever its period. As
     * on create, failures are only logged.
     */
    private void deletePctCostAccountPeriodRecords(DynamicObjectCollection entryEntity, List<Integer> needSaveRowIndexes) {
        try {
            Set<Long> costAccountIdsToDelete = new HashSet<>(needSaveRowIndexes.size());
            for (int rowIndex : needSaveRowIndexes) {
                DynamicObject row = entryEntity.get(rowIndex);
                costAccountIdsToDelete.add(row.getLong("costaccount.id"));
            }

            QFilter deleteFilter = new QFilter("costaccount", "in", costAccountIdsToDelete);
            DeleteServiceHelper.delete("pct_costaccountperiod", new QFilter[]{deleteFilter});

        } catch (Exception e) {
            logger.error("删除 pct_costaccountperiod 记录失败", e);
        }
    }

    /**
     * Maps each account to its current period, or to its start period when the current period is
     * empty. Example: account A with current 0 and start 7 maps to 7. Duplicate accounts keep the
     * first entry; with no org or no entries the map is empty.
     */
    private Map<Long, Long> getCostAccountIdAndCurrentPeriodIdMap() {
        DynamicObjectCollection costAccountList = this.getAllCostAccountFromCalSysByOrgId();
        if (costAccountList == null || costAccountList.isEmpty()) {
            return new HashMap<>();
        }
        Map<Long, Long> costAccountIdAndCurrentPeriodIdMap = costAccountList.stream().collect(
                Collectors.toMap(costAccount -> costAccount.getLong("cost_account_id"),
                        costAccount -> {
                            long currentPeriod = costAccount.getLong("currentperiod");
                            if (CadEmptyUtils.isEmpty(Long.valueOf(currentPeriod))) {
                                return costAccount.getLong("startperiod");
                            }
                            return currentPeriod;
                        },
                        (v1, v2) -> v1));
        return costAccountIdAndCurrentPeriodIdMap;
    }


    /**
     * Runs the save operation on the whole data entity, so every row's changes are persisted, not
     * just the selected ones. The given success text appears only if the save succeeds; otherwise
     * the operation's own result is shown.
     */
    private void showNotificationAfterSave(String successNotification) {
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "save", "sca_startstdcost", new DynamicObject[]{this.getModel().getDataEntity()},
                OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(successNotification);
        } else {
            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * Checked in antiCloseInit for every app, always against sca_calcresult, by org, the row's
     * account and period begin date.
     */
    private boolean existProductCalculateResult(DynamicObject row) {
        QFilter orgFilter = new QFilter("org", "=", this.getOrgId());
        QFilter costAccountFilter = new QFilter("costaccount", "=", row.getLong("costaccount.id"));
        // The opening costs that closing initialization wrote sit in the period before the start
        // period; only results from the start period on count as calculated.
        QFilter periodFilter = new QFilter("period.begindate", ">=", row.getDate("startperiod.begindate"));
        QFilter[] filters = new QFilter[]{orgFilter, costAccountFilter, periodFilter};
        return QueryServiceHelper.exists("sca_calcresult", filters);
    }

    /**
     * True only on the page's first load, when the org parameter is exactly the literal list with
     * one blank element; after afterCreateNewData sets the init flag it is always false.
     */
    private boolean isFilterByNoSpecificOrgAndPageFirstInit() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParams && "[\"\"]".equals(customParams.get("org")) && this.getPageCache().get("init") == null) {
            return true;
        }
        return false;
    }
}
