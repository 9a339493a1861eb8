/*
 * Runs the edit form of a fee allocation standard bill. It fills header fields from the caller's
 * custom parameters and shows, hides, enables or requires fields according to the allocation type
 * "allocmold", the "issender", "isexpense" and "isbeneficiary" switches and the accounting org.
 * Every F7 lookup is narrowed with filters built from the current header and entry values.
 * Framework events drive the flow: registerListener wires the toolbar, row-click and F7 listeners,
 * beforeBindData and afterBindData set initial values and layout, and propertyChanged clears
 * dependent fields and entries when a switch changes. Shared state lives in the data model and in
 * the page cache flag under ISINITED, and "subentryentity" rows belong to the current
 * "entryentity" row.
 */
package kd.macc.sca.formplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.FillBatchHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.enums.AllocMoldEnum;
import kd.macc.sca.common.enums.ScaAllocEnum;

/**
 * 制造费用分配标准 表单插件
 */
public class MfgFeeAllocStdEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Page-cache key marking that the header of a new bill has already been seeded from the show
     * parameters, so beforeBindData seeds it only once per page even if binding runs again.
     */
    protected static final String ISINITED = "isInited";

    @Override
    public void afterCreateNewData(EventObject e) {

        // Derives the allocation type from the cost center the caller passed; setDefaultValueOnAdd
        // later reads the stored type to choose the "isbeneficiary" default.
        setAllocMold();
    }

    protected String getBillEntityId(){
        // The entity name of the bound model; the org and cost-center helpers that build the F7
        // filters take it as an argument.
        return getView().getModel().getDataEntityType().getName();
    }
    /**
     * 根据传入的成本中心的组织职责，设置表头的分配类别。
     * 辅助生产职责：辅助生产分配
     * 基本生产职责：基本生产分配
     * 其他：非生产分配
     * 未传入成本中心时不做处理
     */
    private void setAllocMold() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The cost center id comes as a string custom parameter and is parsed to Long for the
        // query, which fetches only the org duty id of that cost center.
        String costCenterId = (String) fsp.getCustomParam("costcenter");
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter","orgduty.id orgduty",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(costCenterId))});
            // The duty is compared with the assist and basic production duty constants; every
            // other duty falls through to the non-production type.
            long orgDutyId = costCenter.getLong("orgduty");
            if (DutyIdConstants.ASSIST_PRODUCT_ID.equals(orgDutyId)) {
                this.getModel().setValue("allocmold", AllocMoldEnum.ASSIST_PRODUCT_ALLOC.getValue());
            } else if(DutyIdConstants.BASIC_PRODUCT_ID.equals(orgDutyId)){
                this.getModel().setValue("allocmold", AllocMoldEnum.BASIC_PRODUCT_ALLOC.getValue());
            }else {
                this.getModel().setValue("allocmold",AllocMoldEnum.NON_PRODUCT_ALLOC.getValue());
            }
        }
    }

    /**
     * 保存或提交操作 前端校验
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        // Only save and submit are checked; a cancel set by verifyEntryentity stops that
        // operation, and all other items pass through unchanged.
        switch (operationKey){
            case "save":// 保存
            case "submit":// 提交
                this.verifyEntryentity(evt);
                if(!evt.isCancel()){
                }
                break;
            default:
                break;
        }
    }

    /**
     * B 辅助生产分配的分配明细分录要有费用项目和分配标准
     * @param evt
     */
    private void verifyEntryentity(BeforeItemClickEvent evt) {
        // 获取分配类型：
        String allocMold = (String) getModel().getValue("allocmold");
        // Only type "B" is checked; any other allocation type saves without this entry check.
        switch (allocMold) {
            case "B":  // B 辅助生产分配
                DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
                // Only the first entry row is inspected, which fits the one-row rule
                // deleteEntryrow keeps for type "B". The check fails when there are no rows or
                // when the first row lacks either the expense item or the cost driver.
                if(CadEmptyUtils.isEmpty(dynamicObjectCollection) ||
                        CadEmptyUtils.isEmpty((DynamicObject)dynamicObjectCollection.get(0).get("expenseitem")) ||
                        CadEmptyUtils.isEmpty((DynamicObject)dynamicObjectCollection.get(0).get("costdriver"))){
                    // 进行保存或者提交操作时，如果分录上的费用项目为空或者分配标准为空，清空分录并取消操作
                    this.deleteEntryEntityAndAddNewRow();
                    // The entry has already been wiped and replaced by one blank row at this
                    // point, so the user re-enters both values from scratch; cancelling the event
                    // then stops the save or submit.
                    this.getView().showTipNotification(ResManager.loadKDString("保存失败，请维护费用项目和分配标准。",
                            "MfgFeeAllocStdEditPlugin_9", "macc-sca-form"));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 导入前，需要填写应用标识
     * @param e
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // The app id of the shown form is required because it is written into each imported row as
        // "appnum"; without it the import is cancelled with a message and nothing is written.
        final String appid = getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appid)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("未获取到应用标识，请重新导入。",
                    "MfgFeeAllocStdEditPlugin_10", "macc-sca-form"));
            return;
        }
        final Map<String, Object> sourceData = e.getSourceData();
        // Writes into the source map of the row being imported, so the imported bill carries the
        // app it was imported under.
        sourceData.put("appnum", appid);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Clicks from both toolbars arrive in itemClick.
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1");

        EntryGrid entryList = this.getControl("entryentity");
        // Row clicks on the main entry grid are routed to entryRowClick of this class.
        entryList.addRowClickListener(this);

        // Registers the F7 filter hooks and the row-trimming callbacks for the header and entry
        // lookups.
        this.addListener();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
    }

    /**
     * Each BasedataEdit here gets this class as its BeforeF7SelectListener, so beforeF7Select must
     * have a case for each of these property names; a name without a case opens with no extra
     * filter. Expense item, cost element and cost driver also get an after-select callback.
     */
    protected void addListener() {
        BasedataEdit orgEdit = this.getControl("org");// 核算组织
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit costaccountInput = this.getControl("costaccount");// 核算成本账户
        costaccountInput.addBeforeF7SelectListener(this);
        BasedataEdit manuorg = this.getControl("manuorg");// 生产组织
        manuorg.addBeforeF7SelectListener(this);
        BasedataEdit costCenterEdit = this.getControl("costcenter");// 成本中心
        costCenterEdit.addBeforeF7SelectListener(this);
        BasedataEdit costCenterGroupEdit = this.getControl("costcentergroup");// 成本中心组
        costCenterGroupEdit.addBeforeF7SelectListener(this);
        BasedataEdit expenseItemEdit = this.getControl("expenseitem");// 费用项目
        expenseItemEdit.addBeforeF7SelectListener(this);
        // Picking a new expense item calls deleteEntryrow, which under type "B" drops every entry
        // row but the first; the cost element and cost driver callbacks below do the same.
        expenseItemEdit.addAfterF7SelectListener(evt -> {
            this.deleteEntryrow();
        }); // 费用项目 添加事件监听：重新选择费用项目，辅助生产分配只保留第一行分录
        BasedataEdit subElementEdit = this.getControl("subelement");// 成本要素
        subElementEdit.addBeforeF7SelectListener(this);
        subElementEdit.addAfterF7SelectListener(evt -> {
            this.deleteEntryrow();// 成本要素 添加事件监听：重新选择成本要素，辅助生产分配只保留第一行分录
        });

        BasedataEdit centerGroupEdit = this.getControl("centergroup");
        centerGroupEdit.addBeforeF7SelectListener(this);

        BasedataEdit costDriver = this.getControl("costdriver");
        costDriver.addAfterF7SelectListener(afterF7SelectEvent -> {
            deleteEntryrow();
        });
        costDriver.addBeforeF7SelectListener(this);
        // 明细分录 受益成本中心
        BasedataEdit benfCostCenterEdit = this.getControl("benefcostcenter");// 受益成本中心
        benfCostCenterEdit.addBeforeF7SelectListener(this);
        BasedataEdit productGroupEdit = this.getControl("productgroup");// 产品分类
        productGroupEdit.addBeforeF7SelectListener(this);
    }
    /**
     * Collects the ids of enabled, status "C" cost drivers of the current app whose allocation
     * class is PROCESS or COSTOBJECTJOIN; filterCostDriver then excludes these ids from the cost
     * driver lookup.
     */
    private Set<Long> getFilterCostDriverIds() {
        Set<Long> filterCostDriverIds = new HashSet<>(16);
        QFilter commonQFilter = new QFilter("enable", "=", "1");
        commonQFilter.and(new QFilter("status", "=", "C"));
        commonQFilter.and(new QFilter("appnum","=",getView().getFormShowParameter().getAppId()));
        commonQFilter.and(new QFilter("allocclass", "in", new String[]{"PROCESS", "COSTOBJECTJOIN"}));
        DataSet rows = QueryServiceHelper.queryDataSet(
				"getCostDriverIds", "cad_costdriver", "id", new QFilter[] { commonQFilter }, null);
        // The DataSet is read in full here, one id per row, and duplicates collapse in the set.
        rows.forEach(s -> filterCostDriverIds.add(s.getLong("id")));

        return filterCostDriverIds;
    }
    /**
     * 成本动因集合中是否存在指定集合中的成本动因
     * @param costObjectCostDriverIds 待匹配的成本动因id集合
     * @param costDriverIds 成本动因id集合
     * @return boolean
     */
    private boolean isContainCostDriver(Set<Long> costObjectCostDriverIds, List<Long> costDriverIds) {
        // Returns true on the first id of the list found in the set and false for an empty list;
        // e.g. set {5, 7} with list [3, 7] returns true when it reaches 7.
        if (CadEmptyUtils.isEmpty(costDriverIds)) {
            return false;
        }
        for (Long costDriverId : costDriverIds) {
            if (costObjectCostDriverIds.contains(costDriverId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取公式中引用了定额或库存基本数量成本动因的复合成本动因，以及库存基本数量成本动因
     * @return 成本动因id集合
     */
    private List<Long> getMatQuotaDriverIds() {
        // Scans each enabled, status "C" complex cost driver of the current app, parses its
        // formula into the driver ids it references, and keeps the complex driver when the formula
        // references MAT_QUOTA_ACA or MFT_STOCK_BASEQTY_ACA.
        List<Long> matQuotaCostDriverIds = new ArrayList<>();
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("appnum","=",getView().getFormShowParameter().getAppId()));
        QFilter complexFilter = new QFilter("iscomplexcd", "=", true);
        DynamicObjectCollection complexCostDrivers = QueryServiceHelper.query("cad_costdriver", "id,formula",
            new QFilter[]{qFilter, complexFilter});
        for (DynamicObject costDriver:complexCostDrivers) {
            String formula = costDriver.getString("formula");
            List<Long> costDriverIds = getCostDriverIds(formula);
            // getCostDriverIds returns null for an empty formula, so a complex driver without a
            // formula is skipped here.
            if (costDriverIds != null && (costDriverIds.contains(CostDriverIdConstant.MAT_QUOTA_ACA) || costDriverIds.contains(CostDriverIdConstant.MFT_STOCK_BASEQTY_ACA))) {
                matQuotaCostDriverIds.add(costDriver.getLong("id"));
            }
        }
        // MFT_STOCK_BASEQTY_ACA itself is always appended, so the list is never empty and
        // filterCostDriver always adds its "not in" condition for it.
        matQuotaCostDriverIds.add(CostDriverIdConstant.MFT_STOCK_BASEQTY_ACA);
        return matQuotaCostDriverIds;
    }

    /**
     * @param formula
     * @return 将formula中取的成本动因id取出来
     */
    private static List<Long> getCostDriverIds(String formula) {
        // Returns null for a null or empty formula, and an empty list when no digits remain.
        if (StringUtils.isEmpty(formula)) {
            return null;
        }
        // Whitespace is removed first, then the string is split on every non-digit, so each run of
        // digits becomes one id; e.g. "{101} + {202} * 2" gives [101, 202, 2], numeric constants
        // included. A digit run longer than a long can hold makes Long.valueOf throw
        // NumberFormatException.
        String formulaString = formula.replaceAll("\\s*", "");
        List<Long> costDriverIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(formulaString)) {
            String[] formulaArr = formulaString.split("\\D");
            if (formulaArr != null) {
                for (String id: formulaArr) {
                    if (StringUtils.isNotBlank(id)) {
                        costDriverIds.add(Long.valueOf(id));
                    }
                }
            }
        }
        return costDriverIds;
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // "batchfillentry" hands the cost driver column of the entry to FillBatchHelper, while
        // "batchfillentity" copies the sub entry of the current row onto the rows after it.
        switch (itemKey) {
            case "batchfillentry":
                FillBatchHelper.batchFill(getView(),"entryentity",new String[]{"costdriver"});
                break;
            case "batchfillentity":
                batchFillEntry(getView(),"entryentity");
                break;
            case "addentryrow": // 新增分录行
            case "delentryrow": // 删除分录行
            case "addsubentry": // 新增子分录行
            case "deletesubentry": // 删除子分录行
            case "bar_unsubmit": // 反提交
                this.hideSubEntryEdit();
                break;
        }
    }
    /**
     * 将当前行的子分录批量填充到后续各行
     *
     * @param view
     * @param entryName
     */
    private void batchFillEntry(IFormView view, String entryName) {
        // Example: with current row 1 of 4 and two sub rows, rows 2 and 3 each lose their sub rows
        // and get two new ones with the same "benefcostcenter" and "centergroup"; rows 0 and 1 are
        // untouched.
        IDataModel model = view.getModel();
        int currentRow = model.getEntryCurrentRowIndex(entryName);
        DynamicObjectCollection coll = model.getEntryEntity("subentryentity");
        // -1 means no entry row is selected; an empty sub entry leaves the later rows as they are
        // instead of clearing them.
        if (currentRow == -1 || null == coll || coll.isEmpty()) {
            return;
        }
        // The two fields are copied into maps before any row switch, because moving the current
        // row changes which rows getEntryEntity("subentryentity") returns.
        List<Map<String, Object>> sourceData = new ArrayList<>();
        for (DynamicObject obj : coll) {
            Map<String, Object> row = new HashMap<>();
            row.put("benefcostcenter",obj.get("benefcostcenter"));
            row.put("centergroup",obj.get("centergroup"));
            sourceData.add(row);
        }

        int rowCount = model.getEntryRowCount(entryName);
        for (int i = currentRow + 1; i < rowCount; i++) {
            // Setting the current row is what makes deleteEntryData and createNewEntryRow act on
            // row i's sub entry.
            model.setEntryCurrentRowIndex(entryName, i);
            // 清空子分录
            model.deleteEntryData("subentryentity");
            for (int j = 0; j < sourceData.size(); j++) {
                int newRowIndex = model.createNewEntryRow("subentryentity");
                model.setValue("benefcostcenter", sourceData.get(j).get("benefcostcenter"), newRowIndex);
                model.setValue("centergroup", sourceData.get(j).get("centergroup"), newRowIndex);
            }
        }
        // Restores the row the user had selected, since the loop left the last row current.
        model.setEntryCurrentRowIndex(entryName, currentRow);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 新增状态，初始化成本中心、生产组织
        Long id = (Long) this.getModel().getDataEntity().getLong("id");
        // Seeds only an unsaved bill (empty id) and only once per page; without the cache flag a
        // later bind would overwrite user edits with the show parameters again.
        if (CadEmptyUtils.isEmpty(id) && CadEmptyUtils.isEmpty(this.getPageCache().get(ISINITED))) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            // 成本中心
            String costCenterId = (String) fsp.getCustomParam("costcenter");
            this.getModel().setValue("costcenter", costCenterId);
            // 生产组织
            String manuorgId = (String) fsp.getCustomParam("manuorg");
            // The production org is set only when the parameter is non-empty, and is parsed to
            // Long before setValue.
            if(StringUtils.isNotEmpty(manuorgId)){
                this.getModel().setValue("manuorg", Long.valueOf(manuorgId));
            }
            // The flag is stored before the two fields are redrawn.
            this.getPageCache().put(ISINITED, "true");
            this.getView().updateView("costcenter");
            this.getView().updateView("manuorg");
        }
    }

    /**
     * 设置字段显隐及创建态默认值
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // hideFields runs first because for type "B" it sets "issender", "isexpense" and
        // "isbeneficiary", which the next three layout methods read.
        this.hideFields();
        this.hideCenterGroupFields();
        // 明细分录 费用项目or 成本要素
        this.hideEntryFields();
        // 子明细字段显隐控制
        this.hideSubEntryFields();
        this.hideSubEntryEdit();
        this.enableManuOrg();
        this.changManuorgStatus();
        AppIdHelper.setAppIdWhenAddNew(getView(),getModel());
        // 设置创建态默认值
        this.setDefaultValueOnAdd();
        // Clears the changed flag so the values set programmatically above do not count as user
        // edits on a freshly opened bill.
        getModel().setDataChanged(false);
    }

    /**
     * 设置创建态默认值
     */
    private void setDefaultValueOnAdd() {
        // Only in add-new status. The accounting org comes from the "orgId" parameter and is
        // locked, or is cleared and left open for the user to choose.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        Object accountorg = formShowParameter.getCustomParam("orgId");
        // Outside ADDNEW, such as when viewing or editing a saved bill, none of these defaults are
        // written.
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            // A blank "orgId" string counts as no org: the field is cleared and left editable.
            if (accountorg != null && !"".equals(accountorg.toString())) {
                getModel().setValue("org", accountorg);
                this.getView().setEnable(Boolean.FALSE, "org");//不可编辑 核算组织
            }else {
                getModel().setValue("org", null);
                this.getView().setEnable(Boolean.TRUE, "org");//可编辑 核算组织
            }
            // Defaults: sender on and by-expense on for every type.
            getModel().setValue("issender",Boolean.TRUE);
            getModel().setValue("isexpense",Boolean.TRUE);// 默认 按费用
            String allocMold = getModel().getDataEntity().getString("allocmold");
            // "allocmold" was set earlier from the cost center's duty by setAllocMold; type "B"
            // defaults to no beneficiary link, every other type to linked.
            if("B".equals(allocMold)){
                getModel().setValue("isbeneficiary",Boolean.FALSE);// 辅助生产默认关联 否
            }else {
                getModel().setValue("isbeneficiary",Boolean.TRUE);// 关联受益单位 关联受益成本中心
            }
        }
    }

    /**
     * 表头字段值改变时，联动清空相关字段、分录及控制字段显隐
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "allocmold":// 分配类型
                // The cost center, dimension and entries are cleared because lookups and required
                // fields differ by type; hideFields then redraws the layout for the new type.
                getModel().setValue("costcenter","");// 成本中心
                getModel().setValue("allocdim",null);// 分配维度
                // 切换分配类型 删除数据分录(避免某些字段重置后仍旧有值的问题 )
                this.deleteEntryEntityAndAddNewRow();
                this.hideFields();
                break;
            case "org"://核算组织
                // enableManuOrg rechecks multi-factory for the new org and clears the production
                // org when it is off.
                this.enableManuOrg();
                break;
            case "manuorg"://生产组织
                // 清空成本中心 成本中心组信息
                getModel().setValue("costcenter",null);// 成本中心
                getModel().setValue("costcentergroup",null);// 成本中心组
                break;
            case "issender":
                // hideCenterGroupFields also clears whichever of cost center or cost center group
                // becomes hidden.
                this.hideCenterGroupFields();
                break;
            case "isexpense":
                // Entry rows hold either expense items or cost elements, so switching the mode
                // discards all rows and leaves one blank row.
                this.deleteEntryEntityAndAddNewRow();// 按费用or 按要素 切换后清空分录数据
                this.hideEntryFields();
                break;
            case "isbeneficiary":// 关联受益单位
                this.hideSubEntryFields();
                // 是否关联受益单位字段值发生改变后，系统默认清空子分录数据。
                this.getModel().deleteEntryData("subentryentity");
                this.hideSubEntryEdit();
                break;
            case "centergroup":
            default:
                break;
        }
    }

    /**
     * 未关联受益单位时，按子分录是否有数据设置子分录新增、删除按钮的可用性
     */
    private void setSubEntryStatusBySubEntry() {
        // Acts only when the beneficiary link is off: with sub rows both buttons are enabled,
        // without them add is disabled and delete stays enabled. The sub entry view is refreshed
        // in either case.
        boolean isBeneficiary = (boolean) getModel().getValue("isbeneficiary");// 是否关联受益单位
        if(!isBeneficiary){
            DynamicObjectCollection subEntryEntity = getModel().getEntryEntity("subentryentity");// 子分录信息
            if(null != subEntryEntity && !subEntryEntity.isEmpty()){
                getView().setEnable(Boolean.TRUE,"addsubentry");// 启用
                getView().setEnable(Boolean.TRUE,"deletesubentry");// 启用
            }else{
                getView().setEnable(Boolean.FALSE,"addsubentry");// 禁用
                getView().setEnable(Boolean.TRUE,"deletesubentry");// 启用
            }
        }
        this.getView().updateView("subentryentity");
    }

    private void hideSubEntryEdit() {
    }

    /**
     * 明细分录字段显隐：关联受益单位时显示受益成本中心，否则显示成本中心组
     */
    private void hideSubEntryFields() {
        // Each name column follows its base data column, and exactly one of the two pairs is
        // visible.
        boolean isBeneficiary = (boolean) getModel().getValue("isbeneficiary");// 是否关联受益单位
        getView().setVisible(isBeneficiary, "benefcostcenter");// 受益成本中心
        getView().setVisible(isBeneficiary, "benfcostcentername");// 受益成本中心
        // 成本中心组
        getView().setVisible(!isBeneficiary, "centergroup");// 成本中心组字段
        getView().setVisible(!isBeneficiary, "centergroupname");// 成本中心组字段
    }

    /**
     * 明细分录字段显隐：按费用时显示费用项目，否则显示成本要素，并设置必录
     */
    private void hideEntryFields() {
        // Exactly one of expense item and cost element is visible and required at a time, matching
        // the "isexpense" switch.
        boolean isExpense = (boolean) getModel().getValue("isexpense");
        getView().setVisible(isExpense,"expenseitem");// 费用项目
        getView().setVisible(isExpense,"expenseitemnumber");// 费用项目
        getView().setVisible(!isExpense,"subelement");// 成本要素
        getView().setVisible(!isExpense,"subelementnumber");// 成本要素
        BasedataEdit expenseItem = this.getControl("expenseitem");
        BasedataEdit subElement = this.getControl("subelement");
        expenseItem.setMustInput(isExpense);
        subElement.setMustInput(!isExpense);
    }

    /**
     * 改变"issender"时，清空并联动隐藏"成本中心"or"成本中心组"
     */
    private void hideCenterGroupFields() {

        // The field about to be hidden is cleared first, so a hidden value is not kept on the
        // bill.
        boolean isSender = (boolean) getModel().getValue("issender");
        if(isSender){
            // 切换按钮 清空数据
            getModel().setValue("costcentergroup",null);
        }else {
            getModel().setValue("costcenter",null);
        }
        // 成本中心
        this.getView().setVisible(isSender, "costcenter");// 成本中心
        // 成本中心组
        this.getView().setVisible(!isSender, "costcentergroup");// 成本中心组
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * Counts the org's cost accounts that have multi-factory enabled, but returns
     * Integer.MAX_VALUE when the count equals the number of accounts. E.g. 2 of 3 returns 2, 3 of
     * 3 returns MAX_VALUE, and an org with no accounts also returns MAX_VALUE because 0 equals 0.
     */
    private int getEnableMulFactory(Long orgId){

        DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, true,getView().getFormShowParameter().getAppId());
        int i = 0;
        for (DynamicObject obj : costAccounts){
            if(CostAccountHelper.isEnableMulFactory(obj.getLong("id"))){
                i++;
            }
        }
        if (i == costAccounts.size()){
            i =  Integer.MAX_VALUE;
        }
        return i;

    }

    /**
     * 清空分录及子分录，并新增一行空分录
     */
    private void deleteEntryEntityAndAddNewRow() {
        // 清空分录信息
        getModel().deleteEntryData("entryentity");
        // The sub entry is cleared only when a collection is returned for it.
        DynamicObjectCollection subEntryEntity = getModel().getEntryEntity("subentryentity");
        if(subEntryEntity != null){
            getModel().deleteEntryData("subentryentity");
        }
        // 开启一行新的空分录
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The blank row is added to the data entity's collection directly rather than through
        // createNewEntryRow.
        entryEntity.addNew();

        // Since the row was added to the collection directly, the grid is refreshed explicitly to
        // show it.
        getView().updateView("entryentity");
    }

    /**
     * 根据当前控件动态设置过滤条件
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // filterOrg, filterCostCenterGroup, filterCenterGroup and filterBenfCostCenter replace the
        // lookup's filter list with setQFilters, while the other filter methods append to the list
        // it already has.
        final String controlName = beforeF7SelectEvent.getProperty().getName();// 获取控件名称
        final ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        switch (controlName) {
            case "org":// 核算组织
                this.filterOrg(filterParameter);
                break;
            case "costaccount":// 核算成本账户
                this.filterCostAccount(beforeF7SelectEvent,filterParameter);
                break;
            case "manuorg": // 生产组织
                this.filterManuOrg(filterParameter);
                break;
            case "costcenter": // 成本中心
                this.filterCostCenter(filterParameter);
                break;
            case "costcentergroup": // 成本中心组
                this.filterCostCenterGroup(filterParameter);
                break;
            case "centergroup":
                this.filterCenterGroup(filterParameter);
                break;
            case "costdriver": // 成本动因（排除分配关系为物料、物料组的成本动因）
                this.filterCostDriver(filterParameter);
                break;
            case "benefcostcenter":  // 受益成本中心
                this.filterBenfCostCenter(filterParameter);
                break;
            case "expenseitem": // 费用项目
            case "subelement": // 成本要素
            case "productgroup": // 产品分类 过滤分录中已选择的值
                this.filterEntrySelectedItems(controlName,filterParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 核算组织 过滤
     * @param filterParameter
     */
    private void filterOrg(ListFilterParameter filterParameter) {
        // Limits the lookup to the org ids OrgHelper.getHasPermAccountOrgIds returns for this bill
        // entity and app.
        List<Long> permCalOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
        List<QFilter> filters =new ArrayList<>();
        filters.add(new QFilter("id", "in",permCalOrgIds));
        filterParameter.setQFilters(filters);
    }

    /**
     * 核算账户过滤
     * @param evt
     * @param filterParameter
     */
    private void filterCostAccount(BeforeF7SelectEvent evt, ListFilterParameter filterParameter) {
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");

        // Without an accounting org the lookup is cancelled with a tip instead of opening
        // unfiltered.
        if(CadEmptyUtils.isEmpty(org)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MfgFeeAllocStdEditPlugin_11", "macc-sca-form"));
            evt.setCancel(true);
            return;
        }
        // Appends the filter StartCostHelper builds from the org and app id.
        QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(org.getLong("id"),getView().getFormShowParameter().getAppId());
        filterParameter.getQFilters().add(enabledCostAccountIdsFilter);// 已启用的核算成本账户
    }

    /**
     * 过滤生产组织
     * @param filterParameter
     */
    @SuppressWarnings("unchecked")
    private void filterManuOrg(ListFilterParameter filterParameter) {
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");
        // With no accounting org, 0L is passed as the org id; getLong is boxed for the call.
        List<Long> manuorgList =ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg==null?0L:(Long)accountorg.getLong("id"),getBillEntityId());
        QFilter orgfilter = new QFilter("id", "in", manuorgList);
        filterParameter.getQFilters().add(orgfilter);
    }

    /**
     * 过滤成本中心
     * @param filterParameter
     */
    private void filterCostCenter(ListFilterParameter filterParameter) {
        // 成本中心使用控制：
        List<QFilter> filters = filterParameter.getQFilters();
        // 根据核算组织 & 生产组织判断 成本中心是否可用
        DynamicObject acctOrg = getModel().getDataEntity().getDynamicObject("org");//核算组织
        // With an org, CostCenterHelper builds the filter from the org, the single production org
        // and the app; without one, any cost center with an accounting org above 0 is allowed.
        if(acctOrg != null){
            Long manuorgId = getModel().getDataEntity().getLong("manuorg.id");
            List<Long> manuOrgList = new ArrayList<>();
            manuOrgList.add(manuorgId);
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(acctOrg.getLong("id"),manuOrgList,getView().getFormShowParameter().getAppId(),getBillEntityId());
            filters.add(costCenterIdFilter);
        }else {
            // 过滤条件：成本核算组织 > 0
            filters.add(new QFilter("accountorg", ">", 0L));
        }
        // The duty filter is skipped for the "pct" app. Otherwise NON_PRODUCT_ALLOC excludes both
        // production duties, ASSIST_PRODUCT_ALLOC keeps only the assist duty and
        // BASIC_PRODUCT_ALLOC only the basic duty; any other value adds no duty condition.
        if(!"pct".equals(getView().getFormShowParameter().getAppId())) {
            // 分配类型不同，成本中心根据组织职责进行过滤
            Object allocMold = getModel().getDataEntity().get("allocmold");
            if (ScaAllocEnum.NON_PRODUCT_ALLOC.getValue().equals(allocMold)) {//非生产分配 过滤掉基本生产、辅助生产组织职责
                filters.add(new QFilter("orgduty", "not in", Arrays.asList(DutyIdConstants.BASIC_PRODUCT_ID, DutyIdConstants.ASSIST_PRODUCT_ID)));
            }
            if (ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold)) {//分配类型辅助生产分配
                filters.add(new QFilter("orgduty", "=", DutyIdConstants.ASSIST_PRODUCT_ID));
            }
            if (ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold)) {//分配类型基本生产分配
                filters.add(new QFilter("orgduty", "=", DutyIdConstants.BASIC_PRODUCT_ID));
            }
        }
    }

    /**
     * 过滤成本中心组
     * @param filterParameter
     */
    private void filterCostCenterGroup(ListFilterParameter filterParameter) {
        // Starts from a new list, so filters the lookup already had are dropped.
        List<QFilter> filters = new ArrayList<>();
        // 获取 核算组织 生产组织 过滤成本中心组
        DynamicObject acctOrg = getModel().getDataEntity().getDynamicObject("org");//核算组织
        DynamicObject manuOrg  = getModel().getDataEntity().getDynamicObject("manuorg"); // 生产组织
        if(acctOrg != null){

            // Under multi-factory the group must also match the chosen production org, or 0L when
            // none is chosen.
            boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrg.getLong("id"));
            QFilter qFilter = new QFilter("org", "=", acctOrg.getPkValue());
            //核算组织启用多工厂时 增加生产组织过滤条件
            if (isEnableMultiFactory) {
                qFilter.and(new QFilter("manuorg","=",manuOrg==null?0L:manuOrg.getPkValue()));
            }
            filters.add(qFilter);
        }
        // 有效期过滤
        Date date = new Date();
        // Keeps groups whose effect date is on or before now and whose expiry is after now; a
        // group expiring exactly now is excluded.
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        filters.add(dateFilter);
        filterParameter.setQFilters(filters);
    }

    /**
     * centergroup 过滤
     * @param filterParameter
     */
    private void filterCenterGroup(ListFilterParameter filterParameter) {
        // 按核算组织所属集团组织过滤
        List<QFilter> filters = new ArrayList<>();
        DynamicObject acctOrg = getModel().getDataEntity().getDynamicObject("org");
        if(acctOrg != null){
            // The org primary key is parsed through its string form before GroupCostHelper returns
            // the related org ids.
            List<Long> ogList = GroupCostHelper.getGroupCropOrgIds(((Long)Long.parseLong(acctOrg.getPkValue().toString())));
            QFilter qFilter = new QFilter("org", "in", ogList);
            filters.add(qFilter);
        }
        // Same validity window as filterCostCenterGroup: effective on or before now and expiring
        // after now.
        Date date = new Date();
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        filters.add(dateFilter);
        filterParameter.setQFilters(filters);
    }

    /**
     * 过滤成本动因
     * @param filterParameter
     */
    private void filterCostDriver(ListFilterParameter filterParameter) {
        // Appends to the lookup's existing filters: enabled, status "C", current app, and no
        // MATERIAL or MATERIALGROUP allocation class.
        List<QFilter> qList = filterParameter.getQFilters();
        qList.add(new QFilter("enable", "=", "1"));// 启用
        qList.add(new QFilter("status", "=", "C"));
        qList.add(new QFilter("appnum", "=", getView().getFormShowParameter().getAppId()));
        qList.add(new QFilter("allocclass","not in", new String[]{"MATERIAL","MATERIALGROUP"}));//过滤掉物料类、物料组类成本动因
        //过滤引用定额、库存基本数量的成本动因
        List<Long> matQuotaCostDriverIds = getMatQuotaDriverIds();
        if (!CadEmptyUtils.isEmpty(matQuotaCostDriverIds)) {
            qList.add(new QFilter("id", "not in", matQuotaCostDriverIds));
        }
        // 过滤分配关系为工序、成本对象关联的成本动因
        Set<Long> filterCostDriverIds = getFilterCostDriverIds();
        if (!CadEmptyUtils.isEmpty(filterCostDriverIds)) {
            qList.add(new QFilter("id", "not in", filterCostDriverIds));
        }
        // 按分配类型切换过滤成本动因列表
        String allocMold = getModel().getDataEntity().getString("allocmold");
        // Type conditions apply only when a type is set: BASIC_PRODUCT_ALLOC requires
        // "isrelatedwork" false, ASSIST_PRODUCT_ALLOC allows only COSTCENTER or COSTOBJECT
        // drivers, and any non-null type excludes the four fixed ids below.
        if (allocMold != null) {
            if(AllocMoldEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold)){// 分配类型  基本生产分配,成本动因过滤关联工时为否
                qList.add(new QFilter("isrelatedwork","=",Boolean.FALSE));// 关联工时 否
            }
            if(AllocMoldEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold)){// 分配类型  辅助生产分配,只取成本中心、成本对象类成本动因
                QFilter qFilter = new QFilter("allocclass","=","COSTCENTER");// 成本中心
                // The OR is built inside one QFilter so the two classes stay a single entry in the
                // list.
                qFilter = qFilter.or(new QFilter("allocclass","=","COSTOBJECT")); // 成本对象
                qList.add(qFilter);
            }
            Set<Long> joinSideCostDriverIds = Sets.newHashSet(new Long[]{2249495155810073600L, 2249495530143195136L,
                    2249492240567345152L, 2249492609573822464L});
            qList.add(new QFilter("id","not in", joinSideCostDriverIds));//排除这四种成本动因
        }
    }

    /**
     * 受益成本中心过滤，排除子分录中已选择的受益成本中心
     * @param filterParameter
     */
    private void filterBenfCostCenter(ListFilterParameter filterParameter) {
        // Starts from a new list. With an org: if it has no cost accounts, cost centers must
        // belong to the org; otherwise the per-account filters are ORed together, skipping null
        // ones, and if all are null no org condition is added.
        List<QFilter> filters = new ArrayList<>();
        DynamicObject acctOrg = getModel().getDataEntity().getDynamicObject("org");
        if(acctOrg != null){
            QFilter filter = null;
            List<Long> costAccounts = GroupCostHelper.getCostAccounts(acctOrg.getLong("id"));
            if (CadEmptyUtils.isEmpty(costAccounts)) {
                filters.add(new QFilter("accountorg", "in", acctOrg.getLong("id")));
            } else {
                for (Long costAccount : costAccounts) {
                    QFilter curFilter = GroupCostHelper.getCostCenterFilter(acctOrg.getLong("id"), costAccount,getView().getFormShowParameter().getAppId(),getBillEntityId());
                    if (curFilter == null) {
                        continue;
                    }
                    if (filter == null) {
                        filter = curFilter;
                    } else {
                        filter = filter.or(curFilter);
                    }
                }
                if (filter != null) {
                    filters.add(filter);
                }
            }
        }
        List<Long> selectedItemIds = new ArrayList<>();
        DynamicObjectCollection subEntryInfos = getModel().getEntryEntity("subentryentity");
        // Reads the sub rows of the current entry row only, so a cost center used under another
        // entry row stays selectable here.
        for (int index = 0; index < subEntryInfos.size(); index++) {
            DynamicObject rowObject = subEntryInfos.get(index);
            DynamicObject benfCostCenter = (DynamicObject)rowObject.get("benefcostcenter");
            if (benfCostCenter != null) {
                // Selected cost centers are compared by "masterid", not by "id".
                selectedItemIds.add(Long.valueOf(benfCostCenter.getLong("masterid")));
            }
        }

        // Added whether or not an org is set, so already chosen beneficiary cost centers are
        // hidden in every case.
        filters.add(new QFilter("masterid", "not in", selectedItemIds.toArray()));

        filterParameter.setQFilters(filters);
    }

    /**
     * 过滤明细分录中已选择的值
     * @param controlName
     * @param filterParameter
     */
    private void filterEntrySelectedItems(String controlName ,ListFilterParameter filterParameter) {
        // Hides values already used in any entry row, the current row included, so the same
        // expense item, cost element or product group cannot appear twice. The match is by
        // masterid.
        List<QFilter> filters = new ArrayList<>();
        List<Long> selectedItemIds = new ArrayList<>();
        DynamicObjectCollection entryInfos = getModel().getEntryEntity("entryentity");
        for (int index = 0; index < entryInfos.size(); index++) {
            DynamicObject rowObject = entryInfos.get(index);
            DynamicObject selectedItem = (DynamicObject)rowObject.get(controlName);
            if (selectedItem != null) {
                selectedItemIds.add(Long.valueOf(selectedItem.getLong("masterid")));
            }
        }
        QFilter selectedItemFilter = new QFilter("masterid", "not in", selectedItemIds.toArray());
        // Product groups are further limited to "grouptype" "3".
        if("productgroup".equals(controlName)){
            // 产品分类过滤
            QFilter otherFilter = new QFilter("grouptype", "=", "3");
            filters.add(otherFilter);
        }
        filters.add(selectedItemFilter);
        // Appended, so any filters the lookup already had stay in place.
        filterParameter.getQFilters().addAll(filters);
    }

    /**
     * 页面字段隐藏相关
     */
    private void hideFields() {
        // 分配类型选项，eca应用下隐藏'B'辅助生产分配
        Map<String, LocaleString> itemMap = new HashMap<>(3);
        // The combo items are rebuilt on every call; ecaHideItem decides each option's visibility
        // from the current app number.
        itemMap.put("A", new LocaleString(ResManager.loadKDString("非生产分配", "MfgFeeAllocStdEditPlugin_1","macc-sca-form")));
        itemMap.put("B", new LocaleString(ResManager.loadKDString("辅助生产分配", "MfgFeeAllocStdEditPlugin_2","macc-sca-form")));
        itemMap.put("C", new LocaleString(ResManager.loadKDString("基本生产分配", "MfgFeeAllocStdEditPlugin_3","macc-sca-form")));
        ecaHideItem(itemMap, "B", "allocmold");
        // 执行条件选项，eca应用下隐藏 NO_COM
        itemMap.clear();
        itemMap.put("NO_WORK", new LocaleString(ResManager.loadKDString("当期无工时投入执行", "MfgFeeAllocStdEditPlugin_4","macc-sca-form")));
        itemMap.put("NO_COM", new LocaleString(ResManager.loadKDString("当期无完工执行", "MfgFeeAllocStdEditPlugin_5","macc-sca-form")));
        ecaHideItem(itemMap, "NO_COM", "execondition");

        // 分配类型不同 UI 隐藏字段
        String allocMold = getModel().getDataEntity().getString("allocmold");
        // With no type yet, both basic-only fields are hidden and the rest of the layout is left
        // as it was.
        if(allocMold == null){
            getView().setVisible(Boolean.FALSE, "noproduction");// 参与未生产物料分配
            getView().setVisible(Boolean.FALSE, "execondition");// 执行条件
            return;
        }
        // 基本生产分配
        Boolean isBasicProduct = ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold);
        if(!isBasicProduct){
            // "execondition" is a basic-production field, so it is cleared for every other type.
            getModel().setValue("execondition",null);// 执行条件
        }

        // 辅助生产分配
        Boolean isAssistProduct = ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold);
        if(isAssistProduct){
            // Type "B" is forced to the cost center mode, matching the cost center being required
            // further down.
            getModel().setValue("issender", Boolean.TRUE);
        }
        // 关联受益单位(辅助生产分配隐藏)
        this.getView().setVisible(!(isAssistProduct), "isbeneficiary");// 关联受益单位
        // Type "B" is fixed to by-expense with the beneficiary link set to null, and the switches
        // that would change this are hidden or disabled.
        if(isAssistProduct){
            getModel().setValue("isexpense", Boolean.TRUE);// 按费用
            getModel().setValue("isbeneficiary", null);// 关联受益成本中心
        }
        getView().setVisible(!isAssistProduct, "issender","isexpense" );// 分配表达
        getView().setEnable(!isAssistProduct, "issender");
        // 基本-参与未生产物料分配
        getView().setVisible(isBasicProduct, "noproduction");// 参与未生产物料分配
        getView().setVisible(isBasicProduct, "execondition");// 执行条件


        // 明细分录
        // 辅助生产分配隐藏受益单位面板，禁用分录按钮
        Boolean isAuxProduct = ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold);
        // isAuxProduct holds the same test as isAssistProduct; for that type the beneficiary panel
        // is hidden and the row and fill buttons are disabled, keeping the entry to the single row
        // deleteEntryrow enforces.
        this.getView().setVisible(!(isAuxProduct),"benifitcostcenterplane");// 隐藏受益单位
        this.getView().setEnable(!(isAuxProduct), "addentryrow");// 新增行
        this.getView().setEnable(!(isAuxProduct), "delentryrow");// 删除行
        this.getView().setEnable(!(isAuxProduct), "batchfillentry");// 批量填充
        this.getView().setEnable(!(isAuxProduct), "batchfillentity");// 填充下行

        ((FieldEdit) this.getView().getControl("costcenter")).setMustInput(isAuxProduct);//辅助生产分配时成本中心必填
        this.getView().setVisible(!AppIdHelper.isSCA(getView()) && !isAuxProduct,new String[]{"allocdim","importdim"});// sca应用及辅助生产分配不显示分配维度和导入分配维度
    }

    /**
     * eca应用下隐藏下拉选项
     * @param itemMap
     * @param field
     * @param key
     */
    private void ecaHideItem(Map<String, LocaleString> itemMap, String field, String key) {
        // "field" holds the option value to hide and "key" the combo control whose items are
        // replaced.
        List<ComboItem> comboItems = new ArrayList<>(itemMap.size());
        for (Map.Entry<String, LocaleString> entry : itemMap.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(entry.getValue());
            // An option is hidden only when it equals "field" and the current app number is "eca";
            // in every other app all options stay visible.
            item.setItemVisible(! (field.equals(entry.getKey()) && "eca".equals(AppIdHelper.getCurAppNum(getView()))));
            comboItems.add(item);
        }
        ComboEdit allocMoldCom = this.getControl(key);
        allocMoldCom.setComboItems(comboItems);
    }

    /**
     * 辅助生产分配时，分录只保留第一行
     */
    private void deleteEntryrow(){
        // Only ASSIST_PRODUCT_ALLOC trims rows; other types keep every row.
        String allocMold = getModel().getDataEntity().getString("allocmold");
        Boolean isAuxProduct =ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold);

        if(isAuxProduct){// 辅助生产分配 保留第一行，其他分录移除。
            DynamicObjectCollection entityCols = this.getModel().getEntryEntity("entryentity");
            if(entityCols.size()>1){
                // Removes from the last index down to 1 so indexes still to be removed do not
                // shift; with 4 rows it removes 3, 2 and 1 and keeps row 0, and it refreshes the
                // grid only when rows were removed.
                for (int i = entityCols.size() - 1; i > 0; i--) {
                    entityCols.remove(i);
                }
                this.getView().updateView("entryentity");
            }
        }

    }

    /**
     *  pct禁用生产组织并清空
     *  判断组织是否启用多工厂，若未启用，则生产组织禁用
     */
    private void enableManuOrg(){
        // Under "pct" the production org is always disabled, cleared and optional, whatever the
        // accounting org.
        if("pct".equals(getView().getFormShowParameter().getAppId())){
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "manuorg" });// 禁用生产组织字段
            this.getModel().setValue("manuorg",null);
            BasedataEdit manuorgEdit =  this.getControl("manuorg");
            manuorgEdit.setMustInput(false);
            return;
        }
        DynamicObject obj = this.getModel().getDataEntity().getDynamicObject("org");
        // Without an accounting org the production org field keeps its current state.
        if(obj == null){
            return;
        }
        Long orgId = obj.getLong("id");
        boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        // Multi-factory off: disabled, cleared and optional; on: required and enabled.
        if(!enableMultiFactory){
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "manuorg" });// 禁用生产组织字段
            this.getModel().setValue("manuorg",null);
            BasedataEdit manuorgEdit =  this.getControl("manuorg");
            manuorgEdit.setMustInput(false);
        }else{
            // 启用多工厂的时候需要 进行 必填
            BasedataEdit manuorgEdit =  this.getControl("manuorg");
            manuorgEdit.setMustInput(true);
            this.getView().setEnable(Boolean.valueOf(true), new String[] { "manuorg" });// 启用生产组织字段
        }
    }

    private void changManuorgStatus() {
        // Visibility counterpart of enableManuOrg: hidden under "pct", and otherwise shown only
        // when an accounting org is set and has multi-factory enabled.
        if("pct".equals(getView().getFormShowParameter().getAppId())){
            this.getView().setVisible(false, new String[] { "manuorg" });
            return;
        }
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        // The primary key is cast straight to Long for the multi-factory check.
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long)accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[] { "manuorg" });
        } else {
            this.getView().setVisible(false, new String[] { "manuorg" });
        }
    }

}
