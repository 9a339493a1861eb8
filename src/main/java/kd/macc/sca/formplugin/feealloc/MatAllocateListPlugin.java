/*
 * Drives a list of sca_matalloc allocation records: it narrows the list filter, handles an
 * import-and-allocate action and re-runs allocation for chosen records. setFilter adds a
 * manufacturing-org filter, an app-id filter and a costaccount = 0 filter when neither a cost
 * account nor an org is filtered. When the list is opened with source "GardHomePlugin",
 * filterContainerInit and setFilter each apply the caller's defaults once, guarded by flags that
 * afterCreateNewData sets. doImport checks the org, book, period and closing state, takes a mutex
 * and runs the allocation in a progress task. The task writes its result to page cache key
 * "allocRes", and closedCallBack reads it back to show the outcome.
 */
package kd.macc.sca.formplugin.feealloc;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatAllocDataHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MessgeBoxUtils;
import kd.macc.sca.algox.alloc.MatAllocHelper;
import kd.macc.sca.algox.alloc.ScaMatAllocHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * Per-view state is the two one-shot flags below plus page cache entries ("org", "manuorg",
 * "costaccount", "period", "allocRes") that the filter, import and callback steps read and write.
 */
public class MatAllocateListPlugin extends BaseOrgAndCostAccountListPlugin {

   private static final Log logger = LogFactory.getLog(MatAllocateListPlugin.class);

   /**
    * Set in afterCreateNewData and cleared by the first filterContainerInit from the home page, so
    * the caller's default filter values are applied only once and later user choices are not
    * overwritten.
    */
   private boolean isFirstInitFilterByMainPage = false;

   /**
    * Same one-shot guard for setFilter, so the home page's serialized filter replaces the list
    * filter only on the first query.
    */
   private boolean isfirstSetFilterByMainPage = false;

   /**
    * Action id of the import page's close callback; closedCallBack takes no action for it.
    */
   private static final String closeBack_doImport = "doImport";

   /**
    * Action id of the progress task's close callback; closedCallBack uses it to read and show the
    * import result.
    */
   private static final String closeBack_importResult = "importResult";

   public MatAllocateListPlugin() {
       this.isCostAccountDef = Boolean.FALSE;
   }

   @Override
   protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
       // Returns null for a null or empty list, and only the first org is used: with [100, 200],
       // books are loaded for org 100 only.
       if (CadEmptyUtils.isEmpty(orgId)) return null;
       //获取核算组织关联的成本帐簿
       return StartCostHelper.getCostAccountItems(Long.valueOf(orgId.get(0).toString()), null, AppIdHelper.getCurAppNum(this.getView()));
   }

   @Override
   public void setFilter(SetFilterEvent e) {
       super.setFilter(e);
       // Added only when a manufacturing-org filter is returned; a null result leaves the filters
       // unchanged.
       QFilter manuOrgQFilter = getManuOrgQFilter();
       if (manuOrgQFilter != null) {
           e.getQFilters().add(manuOrgQFilter);
       }

       // 添加appid过滤
       if (AppIdHelper.isMacc(this.getView())) {
           e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
       }
       // Checks whether the user already filtered by cost account (id or name) or by org; if not,
       // and the app is macc, the list is limited to rows whose costaccount is 0.
       boolean hasAccount = false;
       for (QFilter filter : e.getQFilters()) {
           if ("costaccount.id".equals(filter.getProperty()) || "costaccount.name".equals(filter.getProperty()) || "org.id".equals(filter.getProperty())) {
               hasAccount = true;
               break;
           }
       }
       if (!hasAccount && AppIdHelper.isMacc(this.getView())) {
           e.getQFilters().add(new QFilter("costaccount", "=", 0L));
       }

       // 从首页入口进来，设置过滤条件
       FormShowParameter formShowParameter = this.getView().getFormShowParameter();
       Map<String, Object> paramMap = formShowParameter.getCustomParams();

       // Runs only on the first query after opening from the home page. A non-blank "filter"
       // parameter replaces every filter added above with the deserialized one; a blank one keeps
       // them. The flag is cleared either way, so refreshes use the normal filters.
       if (isMatchCondition(paramMap) && isfirstSetFilterByMainPage) {
           String filterStr = (String) paramMap.get("filter");
           if (StringUtils.isNotBlank(filterStr)) {
               QFilter filter = QFilter.fromSerializedString(filterStr);
               e.getQFilters().clear();
               e.getQFilters().add(filter);
           }
           isfirstSetFilterByMainPage = false;
       }
   }


   /**
    * True only when the custom parameter "source" equals "GardHomePlugin"; a missing parameter
    * gives null and therefore false.
    */
   private boolean isMatchCondition(Map<String, Object> paramMap) {
       boolean flag = false;
       String key = (String) paramMap.get("source");
       if ("GardHomePlugin".equals(key)) {
           flag = true;
       }
       return flag;
   }


   @Override
   public void afterCreateNewData(EventObject e) {
       super.afterCreateNewData(e);
       // Arms both one-shot flags so that the next filter-container setup and the next query can
       // apply the home page parameters.
       this.isFirstInitFilterByMainPage = true;
       this.isfirstSetFilterByMainPage = true;
   }

   // 从首页跳转过来，设置过滤条件
   @Override
   public void filterContainerInit(FilterContainerInitArgs args) {
       super.filterContainerInit(args);
       FormShowParameter formShowParameter = this.getView().getFormShowParameter();
       List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
       Map<String, Object> paramMap = formShowParameter.getCustomParams();
       // Defaults are applied only for the home page entry and only on the first container setup.
       if (isMatchCondition(paramMap) && isFirstInitFilterByMainPage) {
           mainPageFilterInit(filterColumns, paramMap);
           isFirstInitFilterByMainPage = false;
       }

   }


   /**
    * 从首页入口跳转过来，设置默认值
    *
    * @param filterColumns
    * @param paramMap
    */
   private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap) {
       // Each common filter column is cast to CommonFilterColumn and given a default from the
       // custom parameters. A column whose parameter is missing, or that has no matching branch,
       // has its default cleared.
       for (int i = filterColumns.size() - 1; i >= 0; i--) {
           FilterColumn filterColumn = filterColumns.get(i);
           CommonFilterColumn schemeFilterColumn = (CommonFilterColumn) filterColumn;
           String schemeFilterColumnName = schemeFilterColumn.getFieldName();
           // The cost account column's choices are reloaded for the passed org before the default
           // is set, so the default book is among the choices. The book id is also cached under
           // "costaccount", which doImport later reads.
           if ("costaccount.name".equals(schemeFilterColumnName) && paramMap.get("costaccount") != null) {
               List<Object> orgIdList = new ArrayList<>();
               orgIdList.add(paramMap.get("org"));
               List<ComboItem> comboItems = this.getCostAccountComboItemListBy(orgIdList);
               schemeFilterColumn.setComboItems(comboItems);
               schemeFilterColumn.setDefaultValue(paramMap.get("costaccount").toString());
               this.getPageCache().put("costaccount", paramMap.get("costaccount").toString());
           } else if ("org.id".equals(schemeFilterColumnName) && paramMap.get("org") != null) {
               schemeFilterColumn.setDefaultValue(paramMap.get("org").toString());
           } else if ("allocstatus".equals(schemeFilterColumnName) && paramMap.get("allocstatus") != null) {
               // The parameter holds a JSON array, so several statuses can be preselected;
               // '["1","2"]' gives the default values "1" and "2".
               List<String> parseArray = JSONArray.parseArray(paramMap.get("allocstatus").toString(), String.class);
               schemeFilterColumn.setDefaultValues(parseArray.toArray());

           } else {
               schemeFilterColumn.setDefaultValue((String) null);
           }
       }
   }


   @Override
   public void beforeItemClick(BeforeItemClickEvent e) {
       super.beforeItemClick(e);
       String itemKey = e.getItemKey();
       switch (itemKey) {
           case "importcollc":
               // Import requires a permission item on sca_matalloc for the org in page cache
               // "org". On failure the click is cancelled, so itemClick never reaches doImport.
               if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), this.getPageCache().get("org"), true, "sca", "sca_matalloc", "47156aff000000ac")) {
                   this.getView().showErrorNotification(ResManager.loadKDString("无“材料耗用分配”的“新增”权限，请联系管理员。", "MatAllocateListPlugin_8", "macc-sca-form", new Object[0]));
                   e.setCancel(true);
                   return;
               }
               List<Object> orgIds = getOrgCache();
               // Uses the first cached org, or 0 when the org cache is null.
               Long orgId = orgIds == null ? 0L : Long.parseLong(orgIds.get(0).toString());
               // Cancels the import when the org has no cost account books; isExistCostAccount
               // already shows the tip.
               if (!isExistCostAccount(orgId)) {
                   e.setCancel(true);
                   return;
               }
               break;
           case "bar_allocate":
               BillList billList = this.getControl("billlistap");
               ListSelectedRowCollection selectedRows = billList.getSelectedRows();
               // A selection that is present and not empty (or a null selection) takes the normal
               // button path. With nothing selected, every row is selected, op_allocate is invoked
               // directly and the original click is cancelled so the operation does not run twice.
               if (null == selectedRows || selectedRows.size() > 0) break;
               billList.selectAllRows();
               this.getView().invokeOperation("op_allocate");
               e.setCancel(true);
               break;
       }
   }

   @Override
   public void itemClick(ItemClickEvent evt) {
       super.itemClick(evt);
       String itemKey = evt.getItemKey();
       switch (itemKey) {
           case "importcollc":
               // Only reached when beforeItemClick did not cancel, meaning the permission and book
               // checks passed.
               doImport();
               break;
       }
   }

   /**
    * 展示导入页面
    */
   private void showImportPage() {

       // Opens sca_matallocimport as a modal with the cached orgs; its close callback uses the
       // doImport action id, which closedCallBack accepts without further work.
       FormShowParameter fsp = new FormShowParameter();
       fsp.setFormId("sca_matallocimport");
       fsp.getOpenStyle().setShowType(ShowType.Modal);
       fsp.setCustomParam(ORG_FIELD, this.getOrgCache());
       fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), closeBack_doImport));
       this.getView().showForm(fsp);

   }

   /**
    * 判断成本帐簿是否为空
    *
    * @param orgId
    * @return
    */
   private boolean isExistCostAccount(Long orgId) {
       // Shows a tip and returns false when the org has no books for the current app.
       List<ComboItem> costAccountItems = StartCostHelper.getCostAccountItems(orgId, null, AppIdHelper.getCurAppNum(this.getView()));
       if (costAccountItems.isEmpty()) {
           this.getView().showTipNotification(ResManager.loadKDString("当前核算组织下没有成本账簿。", "MatAllocateListPlugin_0", "macc-sca-form", new Object[0]));
           return false;
       }
       return true;
   }

   @Override
   public void closedCallBack(ClosedCallBackEvent e) {
       super.closedCallBack(e);
       // The loading mask is hidden for every callback, whatever its action id.
       this.getView().hideLoading();
       String actionId = e.getActionId();
       switch (actionId) {
           case closeBack_importResult:
               // 导入结果
               dealAllocRes(e);
               break;
           case closeBack_doImport:
               break;
       }
   }

   /**
    * 处理分配结果
    *
    * @param e
    */
   private void dealAllocRes(ClosedCallBackEvent e) {
       // The result JSON is written by the progress task's finally block in doImport. A missing
       // entry or a failed deserialization leaves nothing to show.
       String resJsonString = this.getPageCache().get("allocRes");
       if (StringUtils.isEmpty(resJsonString)) return;

       AllocResult allocRes = SerializationUtils.fromJsonString(resJsonString, AllocResult.class);
       if (allocRes == null) return;
       showImportTip(allocRes);
   }

   /**
    * 显示导入信息
    *
    * @param allocRes
    */
   private void showImportTip(AllocResult allocRes) {
       IFormView view = this.getView();
       // reasonMap keys used: "success" and "false" hold the main messages, "useAmountIsEmptyTip"
       // an extra notice, and "successQty" the number of imported rows.
       Map<String, String> reasonMap = allocRes.getReasonMap();
       String useAmountIsEmptyTip = reasonMap.get("useAmountIsEmptyTip");
       if (allocRes.isSuccess()) {
           // 导入&分配-成功、分配-成功、未匹配到耗用归集对象提示信息
           if (StringUtils.isEmpty(useAmountIsEmptyTip)) {
               view.showSuccessNotification(reasonMap.get("success"));
           } else {
               view.showMessage(useAmountIsEmptyTip);
           }
       } else {
           List<String[]> errorList = allocRes.getErrorList();
           // Per-row errors take priority and go to a detail box. Otherwise the "false" reason is
           // shown followed by CRLF and the notice, with a null notice replaced by "".
           if (errorList != null && errorList.size() > 0) {
               // 弹框展示
               MessgeBoxUtils.showDetailsMessageBox(view, ResManager.loadKDString("材料耗用分配导入数据", "MatAllocateListPlugin_14", "macc-sca-form", new Object[0]),
                       ResManager.loadKDString("材料耗用分配导入数据", "MatAllocateListPlugin_14", "macc-sca-form", new Object[0]), errorList);
           } else {
               String tip = useAmountIsEmptyTip == null ? "" : useAmountIsEmptyTip;
               view.showMessage(reasonMap.get("false") + "\r\n" + tip);
           }
       }
       String successQty = reasonMap.get("successQty");
       // The list is refreshed only when at least one row was imported; for example "0" or an
       // empty count skips the refresh.
       if (StringUtils.isNotEmpty(successQty) && !"0".equals(successQty)) {
           view.updateView("billlistap");
       }
       // Releases the import lock for each cost account in the result, using the multi-factory
       // flag and manufacturing orgs stored with it.
       for (Long costAccountId : allocRes.getCostAccounts()) {
           SimpleMutexHelper.releaseMuteFromSet("importcollc", allocRes.getEnableMulFactory(), costAccountId, allocRes.getManuOrgIds());
       }
       // Removed so that a later importResult callback cannot show this result again.
       this.getPageCache().remove("allocRes");
   }

   /**
    * 调用分配工具类
    */
   @SuppressWarnings("unchecked")
   private void doImport() {
       Long org = 0L;
       if (!StringUtils.isEmpty(this.getPageCache().get("org"))) {
           // The cached org is a JSON list whose first element is parsed as a string; '["123"]'
           // gives org 123, and a missing cache leaves 0.
           List<Object> orgList = (List<Object>) SerializationUtils.fromJsonString(this.getPageCache().get("org"), List.class);
           if (!CadEmptyUtils.isEmpty(orgList))
               org = Long.parseLong((String) orgList.get(0));
       }

       // Both ids fall back to 0 when not cached. A missing book id therefore queries id 0, and
       // the null check below stops the import when no book loads.
       Long manuorg = CadEmptyUtils.isEmpty(this.getPageCache().get("manuorg")) ? 0L : Long.parseLong(this.getPageCache().get("manuorg"));
       Long costAccountId = CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount")) ? 0L : Long.parseLong(this.getPageCache().get("costaccount"));

       // 没有核算组织
       if (CadEmptyUtils.isEmpty(org)) {
           this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "MatAllocateListPlugin_33", "macc-sca-form", new Object[0]));
           return;
       }
       // 没有成本账簿
       DynamicObject costAccount = BusinessDataServiceHelper.loadSingle("cal_bd_costaccount", "number,name,calpolicy", new QFilter[]{new QFilter("id", "=", costAccountId)});
       if (costAccount == null) {
           this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "MatAllocateListPlugin_34", "macc-sca-form", new Object[0]));
           return;
       }
       // 无当前启用期间
       DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
       if (curPeriod == null) {
           this.getView().showTipNotification(ResManager.loadKDString("获取当前期间失败。", "MatAllocateListPlugin_35", "macc-sca-form", new Object[0]));
           return;
       }

       // 期间一致性
       Long curPeriodId = curPeriod.getLong("id");
       String periodId = this.getPageCache().get("period");
       // Checked only when a period is cached; for example, a cached "1001" against a current
       // period id of 1002 is refused.
       if (StringUtils.isNotEmpty(periodId) && !periodId.equals(String.valueOf(curPeriodId))) {
           this.getView().showTipNotification(ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。", "MatAllocateListPlugin_36", "macc-sca-form", new Object[0]));
           return;
       }
       // 已关账
       boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(org);
       // The closing check runs only for orgs with multiple factories, using the cached
       // manufacturing org and the current period.
       if (enableMulFactory && CostCloseAccountHelper.checkIsCloseAccount(org, manuorg, costAccountId, curPeriodId)) {
           this.getView().showTipNotification(String.format(ResManager.loadKDString("成本账簿%s当前期间已关账，不允许进行导入。", "MatAllocateListPlugin_15", "macc-sca-form", new Object[0]), costAccount.getString("name")));
           return;
       }

       // A single-entry parameter list for ScaMatAllocHelper.toAlloc, holding org, manufacturing
       // org, book, currency, precision, period and app.
       List<Map<String, Object>> costAccountList = new ArrayList<>(10);
       Map<String, Object> costaccountMap = new HashMap<>();
       costaccountMap.put("org", org);
       costaccountMap.put("manuorg", manuorg);
       costaccountMap.put("costaccountnum", costAccount.getString("number"));
       costaccountMap.put("costaccountId", costAccountId);

       DynamicObject calpolicy = getCurrency(costAccount);
       // Without a calculation policy the currency id is 0 and the amount precision falls back to
       // 10.
       costaccountMap.put("currencyId", calpolicy == null ? 0L : calpolicy.getLong("currency"));
       costaccountMap.put("amtprecision", calpolicy == null ? 10 : calpolicy.getInt("amtprecision"));

       costaccountMap.put("currentperiodId", curPeriodId);
       costaccountMap.put("appnum", getView().getFormShowParameter().getAppId());
       costAccountList.add(costaccountMap);

       // Left empty for single-factory orgs. For multi-factory orgs it holds the chosen
       // manufacturing org, or, when none is chosen, every production org the user may use for
       // sca_matalloc under this org.
       Set<Long> manuOrgs = new HashSet<>();
       if (enableMulFactory) {
           if (manuorg > 0) {
               manuOrgs.add(manuorg);
           } else {
               List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org, "sca_matalloc", getView().getFormShowParameter().getAppId());
               manuOrgs.addAll(manuorgList);
           }
       }

       // The lock is taken before the task starts. If it fails, the error is shown and nothing
       // runs, so no lock is left held.
       String lockErr = this.matAllocImportMutex(Collections.singleton(costAccountId), manuOrgs, enableMulFactory);
       if (StringUtils.isNotEmpty(lockErr)) {
           this.getView().showErrorNotification(lockErr);
           return;
       }

       // A fresh id ties the allocation's progress reports to this progress dialog.
       String progressId = UUID.randomUUID().toString();

       // Copied into an effectively final variable because org is reassigned above and the lambda
       // cannot capture it.
       Long finalOrg = org;
       ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("导入数据", "MatAllocateListPlugin_16", "macc-sca-form", new Object[0]),
               () -> {
                   AllocResult alloc = null;
                   try {
                       alloc = ScaMatAllocHelper.toAlloc(costAccountList, progressId);
                       ProgressHelper.showSuccess(progressId, ResManager.loadKDString("处理完成", "MatAllocateListPlugin_4", "macc-sca-form", new Object[0]), 0);
                   } catch (Exception ex) {
                       // On failure a failed result is built with the exception message under
                       // "false", so the close callback can still show it. The return still runs
                       // the finally block.
                       logger.error("材料耗用分配导入-报错", ex);
                       alloc = new AllocResult();
                       alloc.setSuccess(Boolean.FALSE);
                       Map<String, String> reasonMap = new HashMap<>();
                       reasonMap.put("false", String.format(ResManager.loadKDString("材料耗用分配导入失败：%s。", "MatAllocateListPlugin_17", "macc-sca-form", new Object[0]), ex.getMessage()));
                       alloc.setReasonMap(reasonMap);
                       ProgressHelper.showError(progressId, ResManager.loadKDString("材料耗用分配导入失败", "MatAllocateListPlugin_18", "macc-sca-form", new Object[0]));
                       return;
                   } finally {
                       // Runs on success and on failure: it fills the result's context, releases
                       // the lock and stores the result JSON under "allocRes", where dealAllocRes
                       // reads it on the importResult callback.
                       alloc.setOrgId(finalOrg);
                       alloc.setEnableMulFactory(enableMulFactory);
                       alloc.setCostAccounts(Collections.singleton(costAccountId));
                       alloc.setManuOrgIds(manuOrgs);
                       //释放导入互斥锁
                       SimpleMutexHelper.releaseMuteFromSet("importcollc", alloc.getEnableMulFactory(),
                               costAccountId, alloc.getManuOrgIds());
                       String resJsonString = SerializationUtils.toJsonString(alloc);
                       this.getPageCache().put("allocRes", resJsonString);
                   }
               }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
   }

   /**
    * Synchronized on the plugin instance. It locks each cost account in turn, and on the first
    * failure releases those already locked and returns that error; it returns null when every lock
    * succeeds. For {A, B}, A locking and B failing releases A and returns B's error.
    */
   private synchronized String matAllocImportMutex(Set<Long> costAccountSet, Set<Long> manuOrgIds, boolean enableMulFactory) {
       List<Long> cancelCostAccountIds = new ArrayList<>();
       String lockErr = null;
       boolean cancelFlag = false;
       for (Long costaccountId : costAccountSet) {
           lockErr = SimpleMutexHelper.checkMutexAndLock("importcollc", enableMulFactory, costaccountId, manuOrgIds);
           if (StringUtils.isNotEmpty(lockErr)) {
               cancelFlag = true;
               break;
           }
           cancelCostAccountIds.add(costaccountId);
       }
       if (StringUtils.isNotEmpty(lockErr) && cancelFlag && cancelCostAccountIds.size() > 0) {
           for (Long id : cancelCostAccountIds) {
               SimpleMutexHelper.releaseMuteFromSet("importcollc", enableMulFactory, id, manuOrgIds);
           }
       }
       return lockErr;
   }


   /**
    * Returns the book's calculation-policy row with "currency" and "amtprecision", or null when
    * the book or its policy is missing; doImport then uses defaults.
    */
   private DynamicObject getCurrency(DynamicObject costaccount) {
       if (costaccount == null) return null;
       DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
       if (calpolicy == null) return null;
       DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy",
           "currency, currency.amtprecision AS amtprecision",
           new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
       return result;
   }

   @Override
   public void billListHyperLinkClick(HyperLinkClickArgs e) {
       BillList billList = (BillList) e.getHyperLinkClickEvent().getSource();
       // The clicked row's primary key is read as a Long; an empty key ends the handler.
       Long pkVal = (Long) (billList.getCurrentSelectedRowInfo()).getPrimaryKeyValue();
       if (CadEmptyUtils.isEmpty(pkVal)) return;
       QFilter filter = new QFilter("id", "=", pkVal);
       // Records that are confirmed, have a costobject above 0 or have alloctype '2' are left
       // unchanged; any other record is re-allocated.
       filter.and(QFilter.of("allocstatus =? or costobject > 0 or alloctype ='2'", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()));
       if (QueryServiceHelper.exists("sca_matalloc", new QFilter[]{filter})) return;

       Set<Long> ids = new HashSet<>(16);
       ids.add(pkVal);
       // 将消耗标准初始化为空后重新分配
       MatAllocDataHelper.setMatAllocStdNull(ids);
       MatAllocHelper.doAlloc(ids);
   }

   @Override
   public void beforeDoOperation(BeforeDoOperationEventArgs e) {
       super.beforeDoOperation(e);
       FormOperate operate = (FormOperate) e.getSource();
       if ("op_allocate".equals(operate.getOperateKey())) {
           ListSelectedRowCollection list = e.getListSelectedData();
           // Keys are converted through toString, so both Long and String keys work; "123" becomes
           // 123.
           Object[] ids = list.getPrimaryKeyValues();
           Set<Long> idsSet = new HashSet<>(16);
           for (Object obj : ids) {
               idsSet.add(Long.valueOf(obj.toString()));
           }
           // 重新分配时，将消耗标准初始化为空
           MatAllocDataHelper.setMatAllocStdNull(idsSet);
       }

   }

   @Override
   public void afterDoOperation(AfterDoOperationEventArgs e) {
       super.afterDoOperation(e);
       BillList billList = (BillList) this.getControl("billlistap");
       // After op_allocate the selection is cleared and the list refreshed whatever the result.
       // After confirm and unconfirm this happens only when the operation succeeded.
       if ("op_allocate".equals(e.getOperateKey())) {
           billList.clearSelection();
           this.getView().updateView("billlistap");
       }
       if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
           switch (e.getOperateKey()) {
               case "op_confirm":
               case "op_unconfirm":
                   billList.clearSelection();
                   this.getView().updateView("billlistap");
                   break;
           }
       }

   }

   @Override
   public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
       super.beforeCreateListColumns(o);
       List<IListColumn> listColumns = o.getListColumns();//获取展示列
       listColumns = o.getListColumns();
       for (IListColumn column : listColumns) {
           // Columns are matched by their toString value; only the one reading "billno" is frozen.
           if (column.toString().equals("billno")) {
               // 冻结列
               column.setFixed(true);
           }
       }
   }
}
