/*
 * Drives the edit form for a bill that ties an accounting org and a cost account to cost
 * allocation standards. The standards are held in an allocation entry (allocentry) and a
 * sub-element entry (productsubentry). Form events read startup parameters, narrow the F7 lists
 * for cost account and cost center, and validate the detail standards chosen per row. They also
 * cancel save or submit when another effective bill already uses the same cost account. Page-cache
 * keys carry state between events: costaccount and count drive the confirm shown on a cost account
 * switch. diffCalcIsMannual plus a row index, together with costdriverMannual, record whether a
 * difference-allocation standard was edited by hand, so automatic copying stops following it.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ProAllocStdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.wipallocstd.WipAllocStdService;

public class ProAllocStdEdit extends AbstractBillPlugIn {

    private static final String ELEMENT = "element";
    private static final String SUBELEMENT = "subelement";
    /**
     * costdriverdetail value that requires a cost center, a costdriver and a check by
     * WipAllocStdService before propertyChanged accepts it.
     */
    private static final String ASSEMBLEY = "3";

    /**
     * Seeds the bill from custom show parameters before binding. It then clears the changed flag
     * so those defaults alone do not count as user edits, and rebuilds the per-row manual flags,
     * which live only in the page cache.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置组织
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object acctOrg = formShowParameter.getCustomParam("orgId");
        Object costaccount = formShowParameter.getCustomParam("costaccount");
        if(acctOrg!=null){
            this.getModel().setValue("org",acctOrg);
        }
        //设置成本账簿
        Object costaccObj = this.getModel().getValue("costaccount");
        // The cost account parameter applies only when the model has none.
        // getCostAccountToPageCache runs first so that count is reset to 1 before the value is
        // set.
        if(costaccount!=null && costaccObj==null){
                getCostAccountToPageCache();
                this.getModel().setValue("costaccount",costaccount);
        }
        this.getModel().setValue("appnum", this.getView().getFormShowParameter().getAppId());
        // Must follow the setValue calls above, otherwise the defaults would mark the bill as
        // modified.
        this.getModel().setDataChanged(false);
        // i is the allocentry row index, matching the keys read by propertyChanged. A row with
        // costdriver A and diffcalccostdriver B is flagged as hand-edited. Equal values or a null
        // costdriver leave the row unflagged, so later costdriver edits keep copying into it.
        int i = 0;
        DynamicObjectCollection allocentry = getModel().getDataEntity().getDynamicObjectCollection("allocentry");
        for (DynamicObject allocentryObj : allocentry){
            if (allocentryObj.getString("costdriver") != null && !allocentryObj.getString("costdriver").equals(allocentryObj.getString("diffcalccostdriver"))){
                getPageCache().put("diffCalcIsMannual" + i, "1");
            }
            i++;
        }
    }

    /**
     * Adds filters to the two F7 lookups each time they open, so the lists reflect the current
     * org, cost account and entry rows rather than values captured at registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit costAccount = (BasedataEdit)this.getControl("costaccount");
        BasedataEdit costCenter = (BasedataEdit)this.getControl("costcenter");
        costAccount.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Snapshots the current cost account and resets count to 1 before the list opens.
                // This lets the costaccount case of propertyChanged ask for confirmation on the
                // next change.
                getCostAccountToPageCache();
                QFilter filters = getCostAccountFilter();
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                qFilters.add(filters);

            }
        });

        costCenter.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // 设置成本中心过滤
                QFilter[] filters = getCostCenterFilter();
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                // All filters from getCostCenterFilter are appended to those the list already
                // carries.
                qFilters.addAll(Arrays.asList(filters));
            }
        });


    }


    /**
     * Name of the bill's entity type, passed to GroupCostHelper when the cost-center filter is
     * built.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Save and submit run the same duplicate cost account check, differing only in resource id.
     * Every other operation passes through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        RefObject<String> afterConfirm = new RefObject<>();
        switch (operateKey) {
            case "save":

                showConfirmForm(e, operate, afterConfirm, "ProAllocStdEdit_0", "save");
                break;
            case "submit":
                showConfirmForm(e, operate, afterConfirm, "ProAllocStdEdit_1", "submit");
                break;
        }

    }


    /**
     * Handles the answer to the cost account switch prompt. Yes clears both entries. No, when the
     * model is marked changed, puts back the id cached before the F7 opened. That restore fires
     * propertyChanged again, but count is then above 1, so no second prompt appears.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "costaccount":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    deleteProAllocStdData();
                } else {
                    if (this.getModel().getDataChanged()) {
                        this.getModel().setValue("costaccount", this.getPageCache().get("costaccount"));
                    }
                }
                break;

        }
    }

    /**
     * Only the first ChangeData is read, so rowIndex is the row of that change. Several cases
     * instead read the current allocentry row or the selected productsubentry row, which need not
     * be the same row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        switch (proName) {
            case "subelement":
                setElement(e);
                // A type 001 sub-element copies the row's costdriverdetail into
                // diffcalccdriverdetail. Any other type, or clearing the sub-element, empties
                // diffcalccdriverdetail, so the difference detail standard stays only on type 001
                // rows.
                if (newValue != null && "001".equals(((DynamicObject) newValue).getString("type"))){
                    //如果子要素是物料类型，复制成本分摊标准明细分配标准到差异分摊明细分配标准
                    if ("001".equals(((DynamicObject) newValue).getString("type"))){
                        getModel().setValue("diffcalccdriverdetail", getModel().getValue("costdriverdetail", rowIndex), rowIndex);

                    }

                }else{
                    getModel().setValue("diffcalccdriverdetail", null, rowIndex);
                }
                break;
            case "costdriver":
                //差异分摊综合标准未手动修改过时，跟随综合分配标准修改
                int allocentryRowIndex = this.getModel().getEntryCurrentRowIndex("allocentry");
                String diffCalcIsMannual = this.getPageCache().get("diffCalcIsMannual" + allocentryRowIndex);
                if (!"1".equals(diffCalcIsMannual)){
                    // costdriverMannual marks the next diffcalccostdriver change as programmatic.
                    // That case removes the mark instead of flagging the row, so the copy below
                    // does not count as a manual edit.
                    this.getPageCache().put("costdriverMannual", "1");
                    //修改差异分摊综合标准
                    this.getModel().setValue("diffcalccostdriver", newValue, allocentryRowIndex);
                    this.getView().updateView("diffcalccostdriver", allocentryRowIndex);
                }
                break;
            case"diffcalccostdriver":
                //标识当前行差异分摊综合标准为手动修改
                if (!"1".equals(this.getPageCache().get("costdriverMannual"))){
                    // A user edit flags the current allocentry row, after which costdriver changes
                    // stop overwriting its difference standard.
                    int allocentryRowIndex1 = this.getModel().getEntryCurrentRowIndex("allocentry");
                    this.getPageCache().put("diffCalcIsMannual" + allocentryRowIndex1, "1");
                }else{
                    // Consumes the one-shot mark left by the costdriver case.
                    this.getPageCache().remove("costdriverMannual");
                }
                break;
            case "costaccount":
                String count = this.getPageCache().get("count");
                String costaccount = this.getPageCache().get("costaccount");
                // Both keys come from getCostAccountToPageCache, and parseInt needs count to be
                // present. Example: the F7 opens with account X cached and count 1, so the first
                // change prompts and count becomes 2. The restore after No then sees 2, skips the
                // prompt and sets count to 3.
                if (Integer.parseInt(count) == 1 && costaccount != null) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("切换成本账簿，会清空当前未保存的分配标准，请确认是否继续？", "ProAllocStdEdit_0", "macc-sca-form", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("costaccount", this));
                }
                // Incrementing on every change means only the first change after a snapshot can
                // prompt.
                this.getPageCache().put("count", String.valueOf(Integer.parseInt(count) + 1));

                break;
            case "costdriverdetail": {
                // Clearing the detail standard does nothing here, leaving enable states and the
                // difference standard as they were.
                if (newValue == null) break;
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("allocentry");
                // Value 3 needs a cost center and a costdriver on the current allocentry row. It
                // also needs a sub-element on the selected productsubentry row that
                // WipAllocStdService accepts for this org and cost center. Each failure shows a
                // message and puts back the old value.
                if (ASSEMBLEY.equals(newValue.toString())) {
                    DynamicObject costCenterDy = (DynamicObject) this.getModel().getValue("costcenter", currentRowIndex);
                    if (costCenterDy == null) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择分配标准第%s行成本中心。", "ProAllocStdEdit_1", "macc-sca-form", new Object[0]), String.valueOf(currentRowIndex + 1)));
                        // beginInit/endInit wrap the rollback so the model takes oldValue without
                        // raising another propertyChanged, which would re-run these checks.
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    String costDriverDy = (String) this.getModel().getValue("costdriver", currentRowIndex);
                    if (StringUtils.isEmpty(costDriverDy)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择分配标准第%s行综合分配标准。", "ProAllocStdEdit_2", "macc-sca-form", new Object[0]), String.valueOf(currentRowIndex + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                    EntryGrid subGrid = (EntryGrid)this.getView().getControl("productsubentry");
                    // Assumes a productsubentry row is selected; only the first selected row is
                    // checked.
                    int subRow = subGrid.getSelectRows()[0];
                    DynamicObject subElementDy = (DynamicObject) this.getModel().getValue("subelement", subRow);
                    if (subElementDy == null) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择成本子要素明细第%s行成本子要素", "ProAllocStdEdit_3", "macc-sca-form", new Object[0]), String.valueOf(subRow + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    String type = subElementDy.getString("type");
                    // A non-empty message from the service means this org, cost center and
                    // sub-element type do not allow the value.
                    String errorMsg = WipAllocStdService.isAllowAssemblyByOrgCc(org.getLong("id"), costCenterDy.getLong("id"), costCenterDy.getString("name"), type);
                    if (StringUtils.isNotEmpty(errorMsg)){
                        this.getView().showErrorNotification(ResManager.loadKDString(errorMsg, "ProAllocStdEdit_24", "ProAllocStdEdit_8", new Object[0]));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    // Once accepted, the sub-element and the allocentry cost center are locked so
                    // the checked combination cannot change beneath the standard.
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"subelement"});
                    this.getView().setEnable(Boolean.FALSE, currentRowIndex, new String[]{"costcenter"});
                } else if ("4".equals(newValue.toString())) {
                    // 成本分摊标准1中综合分配标准不为空
                    String costDriverDy = (String) this.getModel().getValue("costdriver", currentRowIndex);
                    // Value 4 needs only a costdriver and a type 001 sub-element; the cost center
                    // is not checked here.
                    if (StringUtils.isEmpty(costDriverDy)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择分配标准第%s行综合分配标准。", "ProAllocStdEdit_2", "macc-sca-form", new Object[0]), String.valueOf(currentRowIndex + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    //成本分摊标准2中得到选中的分录,校验属性为物料
                    EntryGrid subGrid = (EntryGrid)this.getView().getControl("productsubentry");
                    int subRow = subGrid.getSelectRows()[0];
                    DynamicObject subElementDy = (DynamicObject) this.getModel().getValue("subelement", subRow);
                    if (subElementDy == null) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择成本子要素明细第%s行成本子要素", "ProAllocStdEdit_3", "macc-sca-form", new Object[0]), String.valueOf(subRow + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    String type = subElementDy.getString("type");
                    if (!"001".equals(type)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("成本子要素明细第%s行成本子要素" +
                                ",属性不为物料,不能选择在产成本按材料盘点计算。", "ProAllocStdEdit_6", "macc-sca-form", new Object[0]), String.valueOf(subRow + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("costdriverdetail", oldValue, rowIndex);
                        this.getModel().endInit();
                        break;
                    }
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"subelement"});
                    this.getView().setEnable(Boolean.FALSE, currentRowIndex, new String[]{"costcenter"});
                } else {
                    // Any other value unlocks the two fields that values 3 and 4 lock.
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"subelement"});
                    this.getView().setEnable(Boolean.TRUE, currentRowIndex, new String[]{"costcenter"});
                }
                // After the checks pass, a type 001 sub-element row gets the same value copied
                // into diffcalccdriverdetail. The copy is skipped only when the current allocentry
                // row is flagged as manual and the difference standard already holds a value. An
                // empty one is always refilled.
                EntryGrid subGrid = (EntryGrid)this.getView().getControl("productsubentry");
                int subRow = subGrid.getSelectRows()[0];
                DynamicObject subElementDy = (DynamicObject) this.getModel().getValue("subelement", subRow);
                String diffcalccdriverdetail = (String) this.getModel().getValue("diffcalccdriverdetail", subRow);
                if (subElementDy != null && "001".equals(subElementDy.getString("type"))){
                    //差异分摊明细分配标准已手动修改且不为空时不跟随修改
                    String diffSubCalcIsMannual = this.getPageCache().get("diffCalcIsMannual" + currentRowIndex);
                    if ("1".equals(diffSubCalcIsMannual) && !StringUtils.isEmpty(diffcalccdriverdetail)){
                        break;
                    }
                    //修改差异分摊明细分配标准
                    this.getModel().setValue("diffcalccdriverdetail", newValue, rowIndex);
                    this.getView().updateView("diffcalccdriverdetail", rowIndex);
                }
                break;
            }
            case"diffcalccdriverdetail": {
                // Clearing the difference detail standard is allowed without checks.
                if (newValue == null) break;
                //选中的分录,校验属性为物料
                EntryGrid subGrid = (EntryGrid)this.getView().getControl("productsubentry");
                int subRow = subGrid.getSelectRows()[0];
                // The difference detail standard applies only to type 001 sub-elements. A missing
                // or other sub-element clears the value inside beginInit/endInit, so the clearing
                // raises no further change event.
                DynamicObject subElementDy = (DynamicObject) this.getModel().getValue("subelement", subRow);
                if (subElementDy == null) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择成本子要素明细第%s行成本子要素", "ProAllocStdEdit_3", "macc-sca-form", new Object[0]), String.valueOf(subRow + 1)));
                    this.getModel().beginInit();
                    this.getModel().setValue("diffcalccdriverdetail", null, rowIndex);
                    this.getModel().endInit();
                    break;
                }
                String type = subElementDy.getString("type");
                if (!"001".equals(type)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("成本子要素明细第%s行成本子要素，属性不为物料，差异分摊明细分配标准只支持物料类型的子要素。", "ProAllocStdEdit_9", "macc-sca-form", new Object[0]), String.valueOf(subRow + 1)));
                    this.getModel().beginInit();
                    this.getModel().setValue("diffcalccdriverdetail", null, rowIndex);
                    this.getModel().endInit();
                }
                break;
            }
        }

    }


    /**
     * Stores the current cost account id and resets count to 1. When no account is set, nothing is
     * stored and any previously cached id stays in place.
     */
    private void getCostAccountToPageCache() {
        DynamicObject tempCostAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (tempCostAccount != null) {
            this.getPageCache().put("costaccount", tempCostAccount.getString("id"));
        }
        int count = 1;
        this.getPageCache().put("count", String.valueOf(count));
    }



    /**
     * 导入
     */
    public void afterImportData(ImportDataEventArgs e) {
        // An import is cancelled when ProAllocStdHelper returns bill numbers of another
        // sca_proallocstd bill with the same cost account. The current pk is passed so the bill is
        // not matched against itself. Rows without a cost account are not checked.
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        DynamicObject costAccountDy = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccountDy != null) {
            String billNos = ProAllocStdHelper.checkExistProAllocStd(costAccountDy.getPkValue(), pkValue, "sca_proallocstd");
            if(!CadEmptyUtils.isEmpty(billNos)) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("该成本账簿已经被单据编号为“%s”使用，无法新增。", "ProAllocStdEdit_7", "macc-sca-form", new Object[0]), billNos));
            }
        }
    }

    /**
     * 校验成本账簿是否已被其他生效的分配标准单据使用
     */
    private void showConfirmForm(BeforeDoOperationEventArgs e, FormOperate operate, RefObject<String> afterConfirm, String resourceID, String callBackId) {

        // Counts bills with the same cost account, effectstatus 1 and a different id; a new bill
        // with no pk compares against 0. Any match shows a tip listing their numbers and cancels
        // the operation.
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        DynamicObject costAccountDy = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccountDy != null) {
            QFilter qFilter = new QFilter("costaccount", "=", costAccountDy.getPkValue());
            QFilter pkFilter = new QFilter("id", "!=", pkValue==null ? 0L : pkValue);
            QFilter effectStatusFilter = new QFilter("effectstatus","=","1");
            QFilter[] filter = {qFilter, pkFilter,effectStatusFilter};
            //提示信息
            DynamicObjectCollection proallostds = QueryServiceHelper.query("sca_proallocstd", "billno", filter);
            if (!CollectionUtils.isEmpty(proallostds)) {

                StringBuilder stringBuilder = new StringBuilder();

                for (DynamicObject proallocstd : proallostds) {
                    stringBuilder.append(proallocstd.getString("billno")).append("，");

                }
                // Drops the trailing separator, e.g. A01，A02， becomes A01，A02. At least one number
                // was appended, since the collection is non-empty here.
                int  length = stringBuilder.length();
                stringBuilder.setLength(length-1);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("该成本账簿已经被单据编号为“%s”使用，无法新增。", resourceID, "ProAllocStdEdit_7", new Object[0]), stringBuilder.toString()));
                e.setCancel(true);
            }
        }
    }


    /**
     * Empties both entries after the user confirms a cost account switch.
     */
    private void deleteProAllocStdData() {
        this.getModel().deleteEntryData("allocentry");
        this.getModel().deleteEntryData("productsubentry");
    }


    /**
     * Fills the element on the changed row from cad_elementdetail, using the element whose detail
     * holds the new sub-element. Nothing happens when the sub-element is cleared or no detail
     * matches.
     */
    private void setElement(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet !=null && changeSet.length>0){
            ChangeData changeData = changeSet[0];
            DynamicObject row = (DynamicObject)changeData.getDataEntity();
            DynamicObject subelement = row.getDynamicObject("subelement");
            if (subelement ==null) {
                return;
            }
            QFilter subeleIdFilter = new QFilter("subelement","=",subelement.getLong("id"));
            DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id AS element", new QFilter[]{subeleIdFilter});
            if (elementDetail !=null){
                int seq = row.getInt("seq");
                // seq is 1-based, so a row with seq 3 is written at index 2.
                int rowIndex =  seq-1;
                this.getModel().setValue("element", elementDetail.getLong("element"), rowIndex);
            }


        }

    }



    /**
     * Builds a filter excluding sub-elements already chosen in productsubentry, or returns null
     * when none is chosen.
     */
    private QFilter getSubElementFilter(){
        List<Long> ids = new ArrayList<>();
        int rowCount = this.getModel().getEntryRowCount("productsubentry");
        for (int row=0;row<rowCount;row++){
            DynamicObject subelement = (DynamicObject)this.getModel().getValue("subelement",row);
            if (subelement !=null){
                ids.add((Long) subelement.getPkValue());
            }
        }
        if (CadEmptyUtils.isEmpty(ids)) {
            return null;
        }
        return new QFilter("id", "not in", ids);
    }


    /**
     * 设置成本中心过滤
     */
    private QFilter[] getCostCenterFilter(){
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // 获取分录已经选择的成本中心
        List<Long> ids = new ArrayList<>();
        int rowCount = this.getModel().getEntryRowCount("allocentry");
        for (int row=0;row<rowCount;row++){
            DynamicObject costcenter = (DynamicObject)this.getModel().getValue("costcenter", row);
            if (costcenter !=null){
                ids.add((Long) costcenter.getPkValue());
            }
        }
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");

        // 工厂＋成本账簿限定,核算组织维护的成本中心
        if (org != null && costaccount != null){
            // 过滤掉已经选择的成本中心
            QFilter idFilter = new QFilter("id", "not in", ids);
            QFilter orgFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costaccount.getLong("id"), this.getView().getFormShowParameter().getAppId(), getBillEntityId());
            QFilter orgDutyFilter = new QFilter("orgduty", "=",4L);

            return new QFilter[]{idFilter,orgFilter,orgDutyFilter};


        }else{
            // Without an org or a cost account, the filter asks for id -1 instead of leaving the
            // list unfiltered.
            return new QFilter("id", "=",-1).toArray();
        }

    }


    /**
     * Offers cost accounts that are enabled and initialised for the org and app in
     * sca_startstdcost, minus those referenced by other sca_proallocstd bills of the same org
     * regardless of effect status. Example: start accounts 10, 11 and 12, with 11 used elsewhere,
     * leaves 10 and 12.
     */
    private QFilter getCostAccountFilter() {
        // 工厂+成本账簿 唯一
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        List<Long> ids = new ArrayList<>(10);
        List<Long> costaccountIds = new ArrayList<>();

        // A missing org filters on 0 instead of failing.
        QFilter orgFilter = new QFilter("org","=",org==null?0L:org.getPkValue());
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isinitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter qfAppNum = new QFilter("appnum","=", this.getView().getFormShowParameter().getAppId() );
        DynamicObjectCollection costaccounts = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id", new QFilter[]{orgFilter,isStartStdCostFilter,qfAppNum,isinitFilter});
        for(DynamicObject costaccount : costaccounts){
            costaccountIds.add(costaccount.getLong("id"));
        }

        // 过滤掉已被其他分配标准单据使用的成本账簿
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        QFilter[] filter = {orgFilter};
        // A saved bill excludes itself, so its own cost account stays selectable.
        if (pkValue !=null){
            QFilter pkFilter = new QFilter("id", "!=", pkValue);
            filter = new QFilter[]{orgFilter,pkFilter};
        }
        DynamicObjectCollection proallostds = QueryServiceHelper.query("sca_proallocstd", "costaccount.id id", filter);
        for (DynamicObject proallocstd : proallostds) {
            Long costaccount = proallocstd.getLong("id");
            ids.add(costaccount);
        }
        costaccountIds.removeAll(ids);

        return new QFilter("id", "in", costaccountIds);
    }
}
