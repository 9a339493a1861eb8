/*
 * Edit-form logic for a manufacturing-fee import scheme bill. It sets the dropdowns, visibility,
 * enable and must-input states of its fields from the chosen source business system ("gl" or
 * "ap"), source bill and cost account, and keeps them in step as properties change. afterBindData
 * runs the same setup that a srcbizsys change triggers. It then either fills defaults for an
 * unsaved bill or restores the display and edit states of a stored one. The showassgrp button
 * opens the sca_amortassgrp modal, and closedCallBack stores its result as JSON in assgrp and
 * assgrpcondition, which fillAssgrp later turns back into readable names. Save and submit are
 * checked for source system, accounts and duplicate schemes, each F7 lookup is narrowed by org,
 * cost account or account book, and imports get fixed source values and narrower account matches.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.SrcBillEnum;
import kd.macc.cad.common.helper.AccountViewHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaMfgFeeImpSchEnum;
import kd.macc.sca.common.helper.DynamicObjectHelper;

/**
 * description: 制造费用引入方案
 */
public class MfgFeeImpSchEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Serves three roles that must stay equal: the form id of the modal that showAssgrpValue
     * opens, the action id that closedCallBack matches, and the entity type used to parse the
     * string the modal returns.
     */
    private final static String amortAssgrpEntity = "sca_amortassgrp";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("showassgrp");
        initFilter();

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the showassgrp control is handled. The current entryentity row index is passed on
        // so that closedCallBack can write the result back to the same row.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("showassgrp".equals(key)) {
            IDataModel model = this.getModel();
            int index = model.getEntryCurrentRowIndex("entryentity");
            showAssgrpValue(index);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A dialog closed without return data leaves every field unchanged.
        if (e.getReturnData() == null)
            return;
        if (amortAssgrpEntity.equals(e.getActionId())) {
            // The keys express, value and index come from the sca_amortassgrp dialog. Index is the
            // string that showAssgrpValue sent there, so it is parsed back into a number here.
            Map<String, Object> resultMap = (Map<String, Object>) e.getReturnData();
            if (resultMap.get("value") != null) {
                String expression = (String) resultMap.get("express");
                // 辅助核算组值
                String strObj = (String) resultMap.get("value");
                String indexStr = (String) resultMap.get("index");
                int index = 0;
                // A blank index makes the target row unknown, so the user gets a tip and nothing
                // is written.
                if (StringUtils.isBlank(indexStr)) {
                    getView().showTipNotification(ResManager.loadKDString("返回数据有误，请重新编辑表达式。", "MfgFeeImpSchEditPlugin_0", "macc-sca-form", new Object[0]));
                    return;
                } else {
                    index = Integer.parseInt(indexStr);
                }
                // 将过长字符串截取
                if (expression.length() > 100) {
                    expression = expression.substring(0, 100) + "...";
                }
                getModel().setValue("showassgrp", expression, index);
                // Rebuilds the dialog's serialized data as an sca_amortassgrp entity. A null
                // result means no row data to store, so assgrp and assgrpcondition keep their
                // previous values.
                DynamicObject assgrpCollec = DynamicObjectHelper.fromDynamicString(strObj, EntityMetadataCache.getDataEntityType(amortAssgrpEntity));
                // 将组装过滤条件
                if (assgrpCollec != null) {
                    // Both maps are keyed by the selected group item's flexfield. For example, a
                    // row with flexfield f1, condition c and value ids 10 and 11 yields
                    // {f1:[10,11]} and {f1:c}. Rows without values are skipped, so their flexfield
                    // appears in neither map.
                    Map<String, List<String>> srcAssgrpMap = new HashMap<>(16);
                    Map<String, String> assgrpConditionMap = new HashMap<>(16);
                    DynamicObjectCollection assgrpRows = assgrpCollec.getDynamicObjectCollection("entryentity");
                    for (DynamicObject assgrpRow : assgrpRows) {
                        DynamicObject assgrp = assgrpRow.getDynamicObject("fieldname");
                        DynamicObjectCollection assgrpValues = assgrpRow.getDynamicObjectCollection("value");
                        if (CadEmptyUtils.isEmpty(assgrpValues))
                            continue;
                        String condition = assgrpRow.getString("condition");
                        String assgrpFlexField = assgrp.getString("flexfield");
                        assgrpConditionMap.put(assgrpFlexField, condition);
                        for (int i = 0; i < assgrpValues.size(); i++) {
                            // computeIfAbsent lets several rows with the same flexfield add to one
                            // id list. The condition map keeps only the condition of the last such
                            // row.
                            srcAssgrpMap.computeIfAbsent(assgrpFlexField, s -> new ArrayList<String>())
                                    .add(assgrpValues.get(i).getString("fbasedataid_id"));
                        }
                    }
                    // Both maps are stored as JSON strings, in the shape that fillAssgrp and
                    // getAsstactTypeMap later read back.
                    String jsonString = SerializationUtils.toJsonString(srcAssgrpMap);
                    getModel().setValue("assgrpcondition", SerializationUtils.toJsonString(assgrpConditionMap));
                    getModel().setValue("assgrp", jsonString, index);
                }
            }

        }
    }


    @Override
    public void afterBindData(EventObject e) {
        // Checks whether the model id exists in sca_mfgfeeimpsch, to tell an unsaved bill (new or
        // copied) from a stored one.
        Long id = (Long) this.getModel().getValue("id");
        QFilter accFilter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("sca_mfgfeeimpsch", "id", new QFilter[]{accFilter});
        // 制造组织
        setManuOrg();
        fillComboBox();
        //当打开是新建时，不填充辅助核算组。
        if (CadEmptyUtils.isEmpty(id) || dynamicObject == null) {
            // On copy, the org and cost account taken from the list page are not applied, so the
            // copied values stay.
            if (!"copy".equals(getView().getFormShowParameter().getCustomParam("operate"))) {
                // 填充核算组织和成本账户
                initByListData();
            }
            // 填充默认值;
            initBill();
            // 当创建表单时，应用来源
            AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
        } else {
            // A stored bill rebuilds the group display text from assgrp and restores the enable
            // states from its source accounts.
            fillAssgrp();
            limitValueEdit();
            this.setEntryInputEnable();
        }
        this.hideAcaFields();
        setSrcField();
        // Clears the changed flag, so the values set during binding are not counted as user edits.
        this.getModel().setDataChanged(false);
    }

    private void setSrcField() {
        // srcfield is shown and required only while groupfield has a value. This runs on bind and
        // again on each groupfield change.
        String groupField = (String) this.getModel().getValue("groupfield");
        boolean mustInputSrcField = !CadEmptyUtils.isEmpty(groupField);
        this.getView().setVisible(mustInputSrcField, "srcfield");
        TextEdit textEdit = this.getControl("srcfield");
        textEdit.setMustInput(mustInputSrcField);
    }


    private void hideAcaFields() {
        // The app number of the current view decides which fields are hidden: aca hides the
        // beneficiary cost center pair, and sca or eca hide productgroup. Any other app number
        // hides none of them.
        String curAppNum = AppIdHelper.getCurAppNum(this.getView());
        if ("aca".equalsIgnoreCase(curAppNum)) {
            this.getView().setVisible(false, "benefcostcenter", "benefcostcentertype");
        }
        if ("sca".equalsIgnoreCase(curAppNum) || "eca".equalsIgnoreCase(curAppNum)) {
            this.getView().setVisible(false, "productgroup");
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // The row index comes from the first change only. Only the type-field cases below use it,
        // to address their entry row.
        int rowIndex = changeSet[0].getRowIndex();
        String proName = (e.getProperty()).getName();
        switch (proName) {
            // Order matters here: amount is cleared before its options are rebuilt, and for a
            // non-gl system fillAmountItem then sets e_localamt again. setSrcBill runs before
            // setCenterAndExp, so the latter reads the srcbill value that setSrcBill may have just
            // set or cleared.
            case "srcbizsys":
                //清除已选的引入金额
                this.cleanFieldValue();
                //引入金额字段动态加载
                this.fillAmountItem();
                //根据应用系统来动态显示或隐藏部份字段。
                this.setFieldVisibleBySys();
                //设置单据来源下拉
                this.setSrcBill();
                //设置成本中心与费用项目字段的值
                this.setCenterAndExp();
                break;
            // The account book follows the cost account, and manuorg visibility depends on whether
            // that cost account has multiple factories.
            case "costaccount":
                //成本账簿
                this.setAccountBook();
                // 制造组织
                setManuOrg();
                break;
            case "srcbill":
                //设置成本中心与费用项目字段的值
                this.setCenterAndExp();
                break;
            case "accountbook":
                // Source accounts are filtered by the book's account table in filterAccountViews,
                // so a new book discards the old selection.
                getModel().setValue("accountviews", null);
                break;
            case "accountviews":
                //来源科目对应的值来源设置成本中心、费用项目的值类型。
                limitEntryEntity();
                //清空辅助核算组的显示及其值
                cleanShowAssgrp();
                break;
            case "showassgrp":
                // Clearing the display text also clears the stored group data. Editing the text to
                // something non-empty keeps it.
                cleanAssgrp();
                break;
            case "costcentertype":
                // Each value-type field controls its paired field in the same row. See
                // setInputEnable for the rule.
                this.setInputEnable(rowIndex, "costcentertype", "costcenter");
                break;
            case "expenseitemtype":
                this.setInputEnable(rowIndex, "expenseitemtype", "expenseitem");
                break;
            case "projectnumbertype":
                this.setInputEnable(rowIndex, "projectnumbertype", "projectnumber");
                break;
            case "benefcostcentertype":
                this.setInputEnable(rowIndex, "benefcostcentertype", "benefcostcenter");
                break;
            case "groupfield":
                setSrcField();
                break;
            default:
                break;
        }
    }

    private void cleanFieldValue() {
        // Clears the chosen amount field, because its options depend on the source system.
        this.getModel().setValue("amount", null);
    }

    /**
     * 制造组织
     */
    public void setManuOrg() {
        // The multi-factory flag of the cost account decides both whether manuorg is visible and
        // whether it is editable.
        long costId = this.getModel().getDataEntity().getLong("costaccount.id");
        boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costId);
        this.getView().setVisible(enableMulFactory, "manuorg");
        this.getView().setEnable(enableMulFactory, "manuorg");
    }


    /**
     * 设置录入属性是否能编辑。
     */
    private void setEntryInputEnable() {
        // Uses row 0 only. The mapping entry is handled as a single row here and in
        // checkEntryEntity, limitValueEdit and setCenterAndExp.
        this.setInputEnable(0, "costcentertype", "costcenter");
        this.setInputEnable(0, "expenseitemtype", "expenseitem");
        this.setInputEnable(0, "benefcostcentertype", "benefcostcenter");
    }

    private void cleanAssgrp() {
        // Clears assgrp and assgrpcondition only when the display text is empty, so both follow
        // the user clearing showassgrp.
        String showAssgrp = (String) this.getModel().getValue("showassgrp");
        if (StringUtils.isEmpty(showAssgrp)) {
            this.getModel().setValue("assgrp", null);
            this.getModel().setValue("assgrpcondition", null);
        }
    }

    private void cleanShowAssgrp() {
        // Setting showassgrp to null already clears it. The explicit cleanAssgrp call then clears
        // the two stored fields.
        this.getModel().setValue("showassgrp", null);
        cleanAssgrp();
    }

    /**
     * 操作前检查。
     **/
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Each check cancels the operation by itself. For submitandnew both checks run even after
        // the first has cancelled, so two tips can appear.
        FormOperate operate = ((FormOperate) e.getSource());
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
                // 校验来源科目与费用类别的值
                checkAccountView(e);
                break;
            case "submit":
                // 校验来源科目与费用类别的值
                checkAccountView(e);
                break;
            case "submitandnew":
                // 校验来源科目与费用类别的值
                checkAccountView(e);
                //检验字段映射关系是否已维护
                checkEntryEntity(e);
                break;
            default:
                break;
        }
    }

    /**
     * 在导入操作开始前触发。
     *
     * @param e BeforeImportDataEventArgs
     */
    @Override
    public void beforeImportData(final BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // Every imported row gets these three keys, which replace any values the import file
        // supplied for them. appnum is the app number of the current view.
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("addtype", "execl");
        sourceData.put("appnum", AppIdHelper.getCurAppNum(getView()));
        sourceData.put("billstatus", "A");
    }

    /**
     * 检查来源科目与费用类别的值
     *
     * @param e
     */
    private void checkAccountView(BeforeDoOperationEventArgs e) {
        // Three cases: no source system cancels; "gl" requires at least one source account; any
        // other system must not duplicate an existing scheme.
        DynamicObject srcBizSys = (DynamicObject) this.getModel().getValue("srcbizsys");
        if (null == srcBizSys) {
            this.getView().showTipNotification(ResManager.loadKDString("来源业务系统不能为空。", "MfgFeeImpSchEditPlugin_1", "macc-sca-form", new Object[0]));
            e.setCancel(true);
        } else if ("gl".equals(srcBizSys.get("number"))) {
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("accountviews");
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                this.getView().showTipNotification(ResManager.loadKDString("保存失败，来源科目不能为空。", "MfgFeeImpSchEditPlugin_2", "macc-sca-form", new Object[0]));
                e.setCancel(true);
            }
        } else {
            // 查找引入方案是不是已经存在，存在则报错提示
            long orgId = this.getModel().getDataEntity().getLong("org.id");
            long costAccountId = this.getModel().getDataEntity().getLong("costaccount.id");
            DynamicObject manuOrg = this.getModel().getDataEntity().getDynamicObject("manuorg");
            // A missing manufacturing org is compared as id 0.
            long manuOrgId = manuOrg == null ? 0L : manuOrg.getLong("id");

            String srcBill = this.getModel().getDataEntity().getString("srcbill");
            String appId = this.getView().getFormShowParameter().getAppId();

            // A scheme is a duplicate when org, source bill, cost account, manufacturing org and
            // the form's app id all match.
            QFilter qFilter = new QFilter("org", "=", orgId)
                    .and("srcbill", "=", srcBill)
                    .and("costaccount", "=", costAccountId)
                    .and("manuorg", "=", manuOrgId)
                    .and("appnum", "=", appId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("sca_mfgfeeimpsch", "id", new QFilter[]{qFilter});
            // A match conflicts unless it is this same bill. For example, editing bill 100 passes
            // if the query returns 100 and is cancelled if it returns 200. An unsaved bill has no
            // id, so any match cancels it.
            if (dynamicObject != null) {
                long billId = this.getModel().getDataEntity().getLong("id");
                if (!CadEmptyUtils.isEmpty(billId)) {
                    long pageId = dynamicObject.getLong("id");
                    if (billId != pageId) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前核算组织已存在相同来源单据的引入方案。", "MfgFeeImpSchEditPlugin_11", "macc-sca-form", new Object[0]));
                        e.setCancel(true);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前核算组织已存在相同来源单据的引入方案。", "MfgFeeImpSchEditPlugin_11", "macc-sca-form", new Object[0]));
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 控件是否能编辑、默认值的设置。
     */
    private void limitEntryEntity() {
        // 获取来源科目
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("accountviews");
        // No accounts means no value sources, so edit states and defaults stay as they are.
        if (CadEmptyUtils.isEmpty(dynamicObjects)) return;

        Set<String> valueSource = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Checked before each account. Once two distinct value sources are collected, the
            // remaining accounts are not queried. For example, if the first account's leaves yield
            // bos_costcenter and er_expenseitemedit, the loop stops there. One account can still
            // add more than two.
            if (valueSource.size() == 2) break;
            Long id = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
            // 来源科目
            Set<Long> setIds = new HashSet<>();
            setIds.add(id);
            // 获取末级
            Set<Long> ids = AccountViewHelper.getLeafAccountViewByIds(setIds);
            for (Long accountViewId : ids) {
                Set<String> assValueSourceByAcc = getAssValueSourceByAcc(accountViewId);
                valueSource.addAll(assValueSourceByAcc);
            }
        }
        // Unlike the no-argument limitValueEdit, this path always resets the default value types,
        // because the user has just changed the accounts.
        limitValueEdit(valueSource);
        this.setDefaultValue(valueSource);
    }


    /**
     * 设置值来源的默认值
     *
     * @param valueSourceNumSet
     */
    private void setDefaultValue(Set<String> valueSourceNumSet) {
        // Row 0 gets the match type when the accounts carry the matching value source, and the
        // fixed type otherwise. Cost center and expense item are decided separately.
        IDataModel model = this.getModel();
        if (valueSourceNumSet.contains("bos_costcenter")) {
            // 成本中心
            model.setValue("costcentertype", ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue(), 0);
        } else {
            model.setValue("costcentertype", ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue(), 0);
        }

        if (valueSourceNumSet.contains("er_expenseitemedit")) {
            // 费用项目
            model.setValue("expenseitemtype", ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue(), 0);
        } else {
            model.setValue("expenseitemtype", ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue(), 0);
        }
    }

    /**
     * 根据值来源设置录入属性是否能编辑。
     *
     * @param valueSourceNumSet
     */
    private void limitValueEdit(Set<String> valueSourceNumSet) {
        // Example: a set holding only bd_project leaves projectnumbertype editable and disables
        // costcentertype and expenseitemtype in row 0.
        IFormView view = this.getView();
        Boolean hasCostCenter = valueSourceNumSet.contains("bos_costcenter");
        // 来源科目没选为成本中心时，若核算维度设置了职能部门、行政组织、基准组织字段，则条件可录入。
        boolean hasCostCenterSource = valueSourceNumSet.contains("mpdm_workcentre") || valueSourceNumSet.contains("bos_org") || valueSourceNumSet.contains("bos_adminorg");
        // 成本中心
        view.setEnable(hasCostCenter || hasCostCenterSource, 0, "costcentertype");

        // 费用项目
        Boolean hasExpenseItem = valueSourceNumSet.contains("er_expenseitemedit");
        view.setEnable(hasExpenseItem, 0, "expenseitemtype");

        // 项目
        Boolean hasProject = valueSourceNumSet.contains("bd_project");
        view.setEnable(hasProject, 0, "projectnumbertype");
    }


    /**
     * 限制录入属性初始状态
     */
    private void limitValueEdit() {
        // 获取来源科目
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("accountviews");
        // Collects value sources the same way as limitEntryEntity, including the stop at two
        // sources.
        if (CadEmptyUtils.isEmpty(dynamicObjects)) return;

        Set<String> valueSource = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (valueSource.size() == 2) break;
            Long id = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
            // 来源科目
            Set<Long> setIds = new HashSet<>();
            setIds.add(id);
            // 获取末级
            Set<Long> ids = AccountViewHelper.getLeafAccountViewByIds(setIds);
            for (Long accountViewId : ids) {
                Set<String> assValueSourceByAcc = getAssValueSourceByAcc(accountViewId);
                valueSource.addAll(assValueSourceByAcc);
            }
        }
        this.limitValueEdit(valueSource);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Default types are set only in the add-new status, so opening a stored bill keeps its
        // saved value types.
        if (OperationStatus.ADDNEW.equals(status)) this.setDefaultValue(valueSource);
    }

    /**
     * 查找来源单据科目对应的值来源。
     *
     * @param accountId
     * @return 值来源编码集合
     */
    private Set<String> getAssValueSourceByAcc(Long accountId) {
        // Returns one value-source number per check item of the account. The LinkedHashSet removes
        // repeats and keeps query order.
        Set<String> result = new LinkedHashSet<>(16);
        QFilter accFilter = new QFilter("id", "=", accountId);
        String fields = "checkitementry.asstactitem.valuesource.number AS valueSourceNum";
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview", fields, new QFilter[]{accFilter});
        for (DynamicObject col : cols) {
            result.add(col.getString("valueSourceNum"));
        }

        return result;
    }

    /**
     * 录入属性字段的检查。
     *
     * @param e
     */
    private void checkEntryEntity(BeforeDoOperationEventArgs e) {
        // The operation fails when there is no entry row, or when every mapping field of the first
        // row is empty.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CadEmptyUtils.isEmpty(entryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("保存失败。请维护字段映射关系。", "MfgFeeImpSchEditPlugin_4", "macc-sca-form", new Object[0]));
            e.setCancel(true);
            return;
        }
        DynamicObject entryEntityRow = entryEntity.get(0);
        String bizDate = entryEntityRow.getString("bizdate");
        String costcentertype = entryEntityRow.getString("costcentertype");
        String costcenter = entryEntityRow.getString("costcenter");
        String expenseitemtype = entryEntityRow.getString("expenseitemtype");
        String expenseitem = entryEntityRow.getString("expenseitem");
        String amount = entryEntityRow.getString("amount");
        DynamicObjectCollection benefcostcenter = entryEntityRow.getDynamicObjectCollection("benefcostcenter");
        // isEmpty is true only when all six fields are empty, so one filled field, such as amount,
        // is enough to pass.
        boolean isEmpty = StringUtils.isEmpty(bizDate)
                && StringUtils.isEmpty(costcentertype)
                && StringUtils.isEmpty(costcenter)
                && StringUtils.isEmpty(expenseitemtype)
                && StringUtils.isEmpty(expenseitem)
                && StringUtils.isEmpty(amount);

        // In the sca app, a filled benefcostcenter alone also passes. In other apps
        // benefcostcenter is ignored, so a row with only that field filled fails.
        if ("sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            isEmpty = isEmpty && CadEmptyUtils.isEmpty(benefcostcenter);
        }

        if (isEmpty) {
            this.getView().showTipNotification(ResManager.loadKDString("保存失败。请维护字段映射关系。", "MfgFeeImpSchEditPlugin_4", "macc-sca-form", new Object[0]));
            e.setCancel(true);
        }
    }


    /**
     * 填充辅助核算
     */
    private void fillAssgrp() {
        // map格式：辅助核算项标识，List<基础资料值>
        String assgrp = (String) this.getModel().getValue("assgrp");
        // Builds one segment per group item in the form "caption condition name1,name2;". For
        // example, caption X, no stored condition and names A and B give "X : A,B;".
        if (StringUtils.isEmpty(assgrp)) {
            return;
        }
        // Ids are read back as strings, the form closedCallBack stored them in, and are parsed to
        // long for the id query.
        Map<String, List<String>> assgrpMap = SerializationUtils.fromJsonString(assgrp, Map.class);
        if (CadEmptyUtils.isEmpty(assgrpMap))
            return;

        // map格式：辅助核算项标识，条件
        String assgrpCondition = (String) this.getModel().getValue("assgrpcondition");
        // A missing condition string gives an empty map, so every item then falls back to ":".
        Map<String, String> assgrpConditionMap = CadEmptyUtils.isEmpty(assgrpCondition) ? new HashMap<>(8) : SerializationUtils.fromJsonString(assgrpCondition, Map.class);

        // 组装辅助核算
        StringBuilder sb = new StringBuilder();
        Map<String, String> asstactTypeMap = getAsstactTypeMap(assgrpMap);
        for (Map.Entry<String, List<String>> entry : assgrpMap.entrySet()) {
            List<Long> ids = new ArrayList<>(16);
            for (String value : entry.getValue()) {
                ids.add(Long.parseLong(value));
            }
            String valuesourceStr = asstactTypeMap.get(entry.getKey());
            // Items whose flexfield has no basedata or assistant-data source in getAsstactTypeMap
            // are left out of the text.
            if (valuesourceStr == null)
                continue;

            // The value has the form "entity@caption": part 0 is the entity to query and part 1
            // the caption shown.
            String[] valuesourceArr = valuesourceStr.split("@");
            // Ids that no longer match a record just do not appear. If none match, the whole item
            // is skipped.
            DynamicObjectCollection valueCollec = QueryServiceHelper.query(valuesourceArr[0], "name", new QFilter[]{new QFilter("id", "in", ids)});
            if (CadEmptyUtils.isEmpty(valueCollec))
                continue;

            String condition = assgrpConditionMap.get(entry.getKey());
            if (CadEmptyUtils.isEmpty(condition))
                condition = ":";

            sb.append(valuesourceArr[1]).append(" ").append(condition).append(" ");
            for (int i = 0; i < valueCollec.size(); i++) {
                // Every name but the last is followed by a comma, and the last ends the segment
                // with a semicolon.
                if ((i + 1) < valueCollec.size()) {
                    sb.append(valueCollec.get(i).getString("name")).append(',');
                } else {
                    sb.append(valueCollec.get(i).getString("name")).append(';');
                }
            }
        }
        // Written without a row index, as the display text of the group selection.
        this.getModel().setValue("showassgrp", sb.toString());

    }

    /**
     * 获取辅助核算项类型为基础资料、辅助资料的取值来源
     *
     * @param assgrpMap
     * @return
     */
    private Map<String, String> getAsstactTypeMap(Map<String, List<String>> assgrpMap) {
        // Only the flexfields used in assgrp are queried. valuetype "1" maps a flexfield to its
        // value source's number and name, and valuetype "2" maps it to bos_assistantdata_detail
        // and the type's own name. Other types get no entry. If two rows share a flexfield, the
        // later one wins.
        Set<String> srcAssgrpNumSet = assgrpMap.keySet();
        DynamicObjectCollection asstactTypes = QueryServiceHelper.query("bd_asstacttype", "id, flexfield,valuetype,name, valuesource.number AS valuesourceNum, valuesource.name AS valuesourceName",
                new QFilter[]{new QFilter("flexfield", "in", srcAssgrpNumSet)});
        Map<String, String> asstactTypeMap = new HashMap<>();
        for (DynamicObject asstactType : asstactTypes) {
            String valueType = asstactType.getString("valuetype");
            String valueSourceNum = asstactType.getString("valuesourceNum");
            String valueSourceName = asstactType.getString("valuesourceName");

            if ("1".equals(valueType))
                asstactTypeMap.put(asstactType.getString("flexfield"), valueSourceNum + "@" + valueSourceName);
            if ("2".equals(valueType))
                asstactTypeMap.put(asstactType.getString("flexfield"),
                        "bos_assistantdata_detail@" + asstactType.getString("name"));
        }
        return asstactTypeMap;
    }

    private void setInputEnable(int rowIndex, String fieldType, String field) {
        // The paired field is editable only for the fixed type. Any other type, including null,
        // disables it and clears its value in that row.
        String type = (String) this.getModel().getValue(fieldType, rowIndex);
        boolean isFixedValue = ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(type);
        this.getView().setEnable(isFixedValue, rowIndex, field);
        if (!isFixedValue) {
            this.getModel().setValue(field, null, rowIndex);
            // Must-input is set on the costcenter control: cleared for a non-fixed type, and set
            // for a fixed type unless the type field is expenseitemtype.
            BasedataEdit basedataEdit = this.getControl("costcenter");
            basedataEdit.setMustInput(false);
        } else if (!StringUtils.equals("expenseitemtype", fieldType)) {
            BasedataEdit basedataEdit = this.getControl("costcenter");
            basedataEdit.setMustInput(true);
        }
    }


    private void fillAmountItem() {
        //引入金额的下拉动态填充
        DynamicObject srcbizsys = ((DynamicObject) this.getModel().getValue("srcbizsys"));
        // Without a source system the amount options stay as they are.
        if (srcbizsys == null) {
            return;
        }
        List<ComboItem> items = new ArrayList<ComboItem>();
        // A blank option always comes first, so the field can show no selection.
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        items.add(blankItem);

        // gl offers the enum entries named "amount". Any other system offers the "localamt"
        // entries and preselects e_localamt.
        if ("gl".equals(srcbizsys.getString("number"))) {
            for (ScaMfgFeeImpSchEnum value : ScaMfgFeeImpSchEnum.values()) {
                //只取业务系统为总账的引入类型
                if (value.getEnumName().contentEquals("amount")) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(ScaMfgFeeImpSchEnum.getName(value.getValue())));
                    item.setValue(value.getValue());
                    items.add(item);
                }
            }
        } else {
            for (ScaMfgFeeImpSchEnum value : ScaMfgFeeImpSchEnum.values()) {
                if (value.getEnumName().contentEquals("localamt")) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(ScaMfgFeeImpSchEnum.getName(value.getValue())));
                    item.setValue(value.getValue());
                    items.add(item);
                }
            }
            getModel().setValue("amount", "e_localamt");
        }
        ComboEdit amountEditor = (ComboEdit) this.getView().getControl("amount");
        amountEditor.setComboItems(items);
    }

    public void showAssgrpValue(int index) {
        // Opens the group dialog as a modal. Its result comes back through closedCallBack under
        // the same id.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(amortAssgrpEntity);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        IDataModel model = this.getModel();
        long orgId = (long) model.getValue("org_id");
        // 传入核算维度所需参数
        Map<String, Object> map = new HashMap<>();
        map.put("type", "entryentity");
        // The index goes as a string and closedCallBack parses it back, so both sides must keep
        // this form.
        map.put("index", index + "");
        map.put("orgId", orgId);
        // 传入科目
        StringJoiner accountViewIds = new StringJoiner(",");
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) model.getValue("accountviews");
        for (DynamicObject dynamicObject : dynamicObjects) {
            accountViewIds.add(dynamicObject.getDynamicObject("fbasedataid").getString("id"));
        }
        map.put("accountId", accountViewIds.toString());
        // 将存在的辅助核算组信息回传，生成组装后的字符串展示
        map.put("assgrp", this.getModel().getValue("assgrp"));
        map.put("assgrpcondition", this.getModel().getValue("assgrpcondition"));
        parameter.setCustomParams(map);
        parameter.setCloseCallBack(new CloseCallBack(this, amortAssgrpEntity));
        this.getView().showForm(parameter);
    }

    private void fillComboBox() {
        //根据应用系统来动态显示或隐藏部份字段
        this.setFieldVisibleBySys();

        // 动态加载单据来源
        this.setSrcBill();
        //引入金额的下拉动态填充
        this.fillAmountItem();

        //设置成本中心与费用项目字段的值
        this.setCenterAndExp();
    }

    /**
     * 根据来源业务系统和来源单据设置成本中心、费用项目字段的值及可编辑性
     */
    private void setCenterAndExp() {
        // With no source system nothing changes. For "ap" the gl-only fields are cleared, and row
        // 0's cost center type is fixed to match and locked with cost center and amount.
        DynamicObject srcBizSys = (DynamicObject) this.getModel().getValue("srcbizsys");
        if (srcBizSys == null) {
            return;
        }
        if ("ap".equals(srcBizSys.getString("number"))) {
            //来源业务系统为ap，则科目对应的是单据科目
            //则不填充来源科目，且不能编辑
            this.getModel().setValue("accountviews", null);
            this.getModel().setValue("accountbook", null);
            this.getModel().setValue("showassgrp", null);
            //成本中心默认为单据带出的值
            this.getModel().setValue("costcentertype", ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue(), 0);
            this.getView().setEnable(false, 0, "costcentertype");
            this.getView().setEnable(false, 0, "costcenter");

            this.getView().setEnable(false, 0, "amount");

            // For ap_process the expense type is locked to fixed but expenseitem stays editable.
            // Other bills lock both with the match type. A null srcbill leaves the expense fields
            // as they are.
            String billType = (String) this.getModel().getValue("srcbill");
            if (billType != null) {
                if (billType.equals("ap_process")) {
                    //费用项目由用户取值
                    this.getModel().setValue("expenseitemtype", ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue(), 0);
                    this.getView().setEnable(false, 0, "expenseitemtype");
                } else {
                    //费用项目默认为单据带出的值
                    this.getModel().setValue("expenseitemtype", ScaMfgFeeImpSchEnum.VALUETYPE_MATCH.getValue(), 0);
                    this.getView().setEnable(false, 0, "expenseitemtype");
                    this.getView().setEnable(false, 0, "expenseitem");
                }


            }

        } else {
            // Any non-ap system re-enables all five fields, which undoes the locks left after
            // switching from ap.
            this.getView().setEnable(true, 0, "costcenter");
            this.getView().setEnable(true, 0, "costcentertype");
            this.getView().setEnable(true, 0, "expenseitemtype");
            this.getView().setEnable(true, 0, "expenseitem");
            this.getView().setEnable(true, 0, "amount");
        }
    }


    private void setSrcBill() {
        // gl lists only gl bills and locks srcbill to gl_voucher. ap lists only ap bills, drops a
        // gl_voucher value and unlocks the field. Any other system leaves the list empty, so
        // srcbill has no options.
        DynamicObject srcBizSys = (DynamicObject) this.getModel().getValue("srcbizsys");
        if (srcBizSys == null) {
            return;
        }
        List<ComboItem> items = new ArrayList<ComboItem>();
        if ("gl".equals(srcBizSys.getString("number"))) {
            for (SrcBillEnum value : SrcBillEnum.values()) {
                if (value.getEnumName().contentEquals("gl")) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(SrcBillEnum.getName(value.getValue())));
                    item.setValue(value.getValue());
                    items.add(item);
                }
            }
            //设置不可编辑及默认值
            this.getModel().setValue("srcbill", "gl_voucher");
            setFiledEnable(false, "srcbill");
        } else if ("ap".equals(srcBizSys.getString("number"))) {
            //来源单据为总账凭证时清空
            String billType = this.getModel().getDataEntity().getString("srcbill");
            if ("gl_voucher".equals(billType)) {
                this.getModel().setValue("srcbill", null);
            }
            for (SrcBillEnum value : SrcBillEnum.values()) {
                if (value.getEnumName().contentEquals("ap")) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(SrcBillEnum.getName(value.getValue())));
                    item.setValue(value.getValue());
                    items.add(item);
                }

            }
            //设置可编辑
            setFiledEnable(true, "srcbill");
        }

        ComboEdit srcBillEditor = (ComboEdit) this.getView().getControl("srcbill");
        srcBillEditor.setComboItems(items);
    }

    /**
     * 根据应用系统来动态显示或隐藏部份字段
     */
    private void setFieldVisibleBySys() {
        // gl shows and requires the account fields, and ap hides them and drops the requirement.
        // Other systems leave both states unchanged.
        DynamicObject srcBizSys = (DynamicObject) this.getModel().getValue("srcbizsys");
        if (srcBizSys == null) {
            return;
        }
        if ("gl".equals(srcBizSys.getString("number"))) {
            setFiledVisible(true, "accountbook", "bookstype", "accountviews", "showassgrp");
            BasedataEdit accountView = this.getControl("accountviews");
            accountView.setMustInput(true);
        } else if ("ap".equals(srcBizSys.getString("number"))) {
            setFiledVisible(false, "accountbook", "bookstype", "accountviews", "showassgrp");
            BasedataEdit accountView = this.getControl("accountviews");
            accountView.setMustInput(false);
        }
    }

    /**
     * description: 设置字段是否可见
     *
     * @param flag   是否可见
     * @param fields 字段
     */
    private void setFiledVisible(Boolean flag, String... fields) {
        // Applies the same visibility flag to each named field.
        for (String field : fields) {
            this.getView().setVisible(flag, field);
        }
    }

    /**
     * description: 设置字段是否可编辑
     *
     * @param flag   是否编辑
     * @param fields 字段
     */
    private void setFiledEnable(Boolean flag, String... fields) {
        // Applies the same enable flag to each named field.
        for (String field : fields) {
            this.getView().setEnable(flag, field);
        }
    }

    /**
     * 成本账簿发生改变时，带入对应字段
     */
    private void setAccountBook() {
        // With no cost account the book is cleared. A group cost account that also uses
        // elimination prices takes the book from its cad_grpcostsetting, and any other takes a
        // matching gl_accountbook.
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costaccount)) {
            this.getModel().setValue("accountbook", null);
            return;
        }
        Object id = costaccount.get("id");
        // Both checks take the cost account id as a long, parsed from the id's string form.
        boolean isGroupCostAccount = GroupCostHelper.isGroupCostAccount(Long.parseLong(id.toString()));
        boolean isEliminPrice = GroupCostHelper.isEliminPrice(Long.parseLong(id.toString()));
        if (isGroupCostAccount && isEliminPrice) {
            DynamicObject groupParam = QueryServiceHelper.queryOne("cad_grpcostsetting", "id,accountbook.id accountbookid", new QFilter[]{new QFilter("costaccount", "=",
                    Long.parseLong(id.toString()))});
            if (groupParam != null) {
                this.getModel().setValue("accountbook", groupParam.getLong("accountbookid"));
            } else {
                this.getModel().setValue("accountbook", null);
            }
        } else {
            //查询成本账簿，并带出字段
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cal_bd_costaccount");
            String fields = "id,number,bookstype.accounttype as accounttype";
            QFilter orgQF = new QFilter("accountingsys", "=", dynamicObject.get("calsystem.id"));
            QFilter costaccountQF = new QFilter("b_entry.b_relatebook.fbasedataid", "in", costaccount.get("id"));
            QFilter[] qf = {orgQF, costaccountQF};
            DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook", fields, qf, "number asc");
            if (!CadEmptyUtils.isEmpty(accountBooks)) {
                // Example: books 001 (accounttype 2) and 002 (accounttype 1), sorted by number,
                // give 002. A lone 001 would be chosen as the first book.
                Long accountId = accountBooks.get(0).getLong("id");
                //默认取第一个账簿，存在主账簿时优先取主账簿
                for (DynamicObject accountBook : accountBooks) {
                    if ("1".equals(accountBook.getString("accounttype"))) {
                        accountId = accountBook.getLong("id");
                        break;
                    }
                }
                this.getModel().setValue("accountbook", accountId);
            } else {
                this.getModel().setValue("accountbook", null);
            }
        }
    }

    /**
     * 获取列表列表界面传入的值。
     */
    private void initByListData() {
        // Reads defaults passed in from the list view: the cost account from the parent page
        // cache, and org and manuorg from the custom params. Without a parent view nothing is set.
        IDataModel model = getModel();
        FormShowParameter fsp = getView().getFormShowParameter();
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            //获取成本账簿
            String costaccountId = parentView.getPageCache().get("costaccount");
            //获取制造组织
            String manuorgId = (String) fsp.getCustomParam("manuorg");
            //获取核算组织
            String orgIdStr = (String) fsp.getCustomParam("org");

            // 加载核算组织和成本账簿信息
            if (!CadEmptyUtils.isEmpty(orgIdStr)) {
                // The org parameter is a JSON list of ids, and only its first id is used.
                List<Long> orgIds = SerializationUtils.fromJsonString(orgIdStr, List.class);
                if (!CadEmptyUtils.isEmpty(orgIds)) {
                    model.setValue("org", orgIds.get(0));
                }
            }

            if (!CadEmptyUtils.isEmpty(costaccountId)) {
                model.setValue("costaccount", Long.parseLong(costaccountId));
            }
            if (costaccountId != null) {

                boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(Long.valueOf(costaccountId));
                // manuorg is kept only when it was passed and the cost account has multiple
                // factories. Otherwise it is cleared and its visibility follows the multi-factory
                // flag.
                if (!CadEmptyUtils.isEmpty(manuorgId) && enableMulFactory) {
                    model.setValue("manuorg", manuorgId);
                } else {
                    model.setValue("manuorg", null);
                    this.getView().setVisible(enableMulFactory, "manuorg");
                }
            }
        }

    }

    /**
     * 新建时，设置业务系统默认值
     */
    private void initBill() {
        // Defaults the source system to the business app numbered gl. If none exists, srcbizsys
        // stays empty.
        QFilter numberQF = new QFilter("number", "=", "gl");
        QFilter[] qf = {numberQF};
        DynamicObjectCollection bizApps = QueryServiceHelper.query("bos_devportal_bizapp", "id", qf);
        if (CadEmptyUtils.isEmpty(bizApps)) {
            return;
        }
        this.getModel().setValue("srcbizsys", bizApps.get(0).get("id"));
    }

    /**
     * 为基础资料字段注册F7选择监听
     */
    private void initFilter() {
        // Each control registered here has a case in beforeF7Select. benefcostcenter is
        // null-checked, so the form may lack it, while the others are used directly.
        BasedataEdit costaccountInput = (BasedataEdit) this.getControl("costaccount");
        costaccountInput.addBeforeF7SelectListener(this);
        BasedataEdit accountTableInput = (BasedataEdit) this.getControl("accountview");
        accountTableInput.addBeforeF7SelectListener(this);
        BasedataEdit accountsTableInput = (BasedataEdit) this.getControl("accountviews");
        accountsTableInput.addBeforeF7SelectListener(this);
        BasedataEdit costCenterInput = (BasedataEdit) this.getControl("costcenter");
        costCenterInput.addBeforeF7SelectListener(this);
        BasedataEdit benefCostCenterInput = (BasedataEdit) this.getControl("benefcostcenter");
        if (benefCostCenterInput != null) {
            benefCostCenterInput.addBeforeF7SelectListener(this);
        }
        BasedataEdit manuOrg = (BasedataEdit) this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(this);
        BasedataEdit srcBizSys = (BasedataEdit) this.getControl("srcbizsys");
        srcBizSys.addBeforeF7SelectListener(this);
        BasedataEdit accountBook = (BasedataEdit) this.getControl("accountbook");
        accountBook.addBeforeF7SelectListener(this);
        BasedataEdit productGroup = (BasedataEdit) this.getControl("productgroup");
        productGroup.addBeforeF7SelectListener(this);
    }

    /**
     * 按字段分发F7选择前的过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Routes each F7 lookup by property name. A property without a case keeps the platform's
        // default list.
        String name = evt.getProperty().getName();
        switch (name) {
            case "costaccount":
                filterCostAccount(evt);
                break;
            case "accountview":
                filterAccountView(evt);
                break;
            case "accountviews":
                filterAccountViews(evt);
                break;
            case "costcenter":
                filterCostCenter(evt);
                break;
            case "benefcostcenter":
                filterBenefCostCenter(evt);
                break;
            case "manuorg":
                filterManuOrg(evt);
                break;
            case "srcbizsys":
                filterSrcBizSys(evt);
                break;
            case "accountbook":
                filterAccountBook(evt);
                break;
            case "productgroup":
                filterProductGroup(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 过滤成本账簿。
     *
     * @param evt
     */
    private void filterCostAccount(BeforeF7SelectEvent evt) {
        // Without an org no filter is added, so the default list applies. Otherwise the helper's
        // enable filter for this org and app is added.
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        List<QFilter> qFilters = filterParameter.getQFilters();
        qFilters.add(StartCostHelper.getEnableQfilterByOrg(org.getLong("id"), null, AppIdHelper.getCurAppNum(getView())));

    }

    private void filterAccountView(BeforeF7SelectEvent evt) {
        // Offers only accounts of status C that belong to the account table of the chosen book.
        // Without an org, the list is narrowed to id -1. Without a book, the lookup is cancelled
        // with a tip.
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qf = filterParameter.getQFilters();
        qf.add(new QFilter("status", "=", "C"));
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        if (CadEmptyUtils.isEmpty(org)) {
            qf.add(new QFilter("id", "=", -1));
            return;
        }
        // 获取成本关联科目表的会计科目表
        DynamicObject accountbook = (DynamicObject) getModel().getValue("accountbook");
        if (CadEmptyUtils.isEmpty(accountbook)) {
            evt.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请先维护成本账簿与会计账簿的关联关系。",
                    "MfgFeeImpSchEditPlugin_5", "macc-sca-form", new Object[0]));
            return;
        }
        qf.add(new QFilter("accounttable", "=", accountbook.get("accounttable.id")));
    }

    private void filterAccountViews(BeforeF7SelectEvent evt) {
        // Same rules as filterAccountView, plus validity today: startdate is on or before now and
        // enddate is after now.
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qf = filterParameter.getQFilters();
        qf.add(new QFilter("status", "=", "C"));
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        if (CadEmptyUtils.isEmpty(org)) {
            qf.add(new QFilter("id", "=", -1));
            return;
        }
        // 获取成本关联科目表的会计科目表
        DynamicObject accountbook = (DynamicObject) getModel().getValue("accountbook");
        if (CadEmptyUtils.isEmpty(accountbook)) {
            evt.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请先维护成本账簿与会计账簿的关联关系。",
                    "MfgFeeImpSchEditPlugin_5", "macc-sca-form", new Object[0]));
            return;
        }
        Date date = new Date();
        QFilter dateFilter = new QFilter("startdate", "<=", date);
        dateFilter.and("enddate", ">", date);
        qf.add(dateFilter);
        qf.add(new QFilter("accounttable", "=", accountbook.get("accounttable.id")));
    }


    /**
     * 过滤成本中心
     *
     * @param evt
     */
    private void filterCostCenter(BeforeF7SelectEvent evt) {
        // A multi-factory org needs a manufacturing org first and offers only the cost centers
        // mapped to it. Otherwise the own org's cost centers are offered.
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costaccount = getModel().getDataEntity().getDynamicObject("costaccount");
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        if (CadEmptyUtils.isEmpty(org)) {
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }
        Long orgId = org.getLong("id");
        boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        // 与当前核算组织建立集团交易关系的核算组织
        List<Long> groupCropOrgIds = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(costaccount)) {
            groupCropOrgIds = GroupCostHelper.getGroupCropOrgIds(orgId, (Long) costaccount.getPkValue());
        }

        if (enableMultiFactory) {
            // 制造组织必须先填
            Long manuorg = this.getModel().getDataEntity().getLong("manuorg.id");
            if (CadEmptyUtils.isEmpty(manuorg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填充生产组织。", "MfgFeeImpSchEditPlugin_6", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
            List<Long> manuOrgs = new ArrayList<>();
            manuOrgs.add(manuorg);
            //如果当前核算组织启用了多工厂，则由生产组织过滤成本中心
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuOrgs, this.getView().getFormShowParameter().getAppId());
            // When no cost center maps to the manufacturing org, the list is narrowed to id -1
            // rather than left unfiltered.
            if (centerIds.isEmpty()) {
                qFilters.add(new QFilter("id", "=", -1));
            } else {
                qFilters.add(new QFilter("id", "in", centerIds));
            }
        } else {
            // 只取当前核算组织的成本中心
            QFilter orgQf = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
            // 固定值时过滤，建立集团交易关系的所有核算组织的成本中心
            if (ScaMfgFeeImpSchEnum.VALUETYPE_FIXED.getValue().equals(this.getModel().getValue("costcentertype"))
                    && !CadEmptyUtils.isEmpty(groupCropOrgIds)) {
                orgQf = new QFilter("accountorg", "in", groupCropOrgIds);
            }
            qFilters.add(orgQf);
        }
    }

    private void filterBenefCostCenter(BeforeF7SelectEvent evt) {
        // Offers the org's own cost centers, limited to orgduty "4". Without an org, the list is
        // narrowed to id -1.
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        if (CadEmptyUtils.isEmpty(org)) {
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }
        // 只取当前核算组织的成本中心
        QFilter qf = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
        // 按职能类型过滤受益成本中心
        qFilters.add(new QFilter("orgduty", "=", "4"));
        qFilters.add(qf);
    }

    /**
     * 过滤制造组织。
     * 取当前用户有权限的、核算组织下的生产组织。
     *
     * @param evt
     */
    private void filterManuOrg(BeforeF7SelectEvent evt) {
        // Requires an org first. The list is then limited to the production orgs under it that the
        // user may access for this bill's entity.
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = param.getListFilterParameter().getQFilters();
        DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
        Long org = orgObj == null ? null : orgObj.getLong("id");
        if (CadEmptyUtils.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MfgFeeImpSchEditPlugin_7", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
            return;
        }
        List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org, this.getBillEntityId());
        filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
    }

    /**
     * 过滤来源业务系统。
     *
     * @param evt
     */
    private void filterSrcBizSys(BeforeF7SelectEvent evt) {
        // gl is always offered. ap is added in every app except eca.
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        Set<String> numbers = new HashSet<String>();
        numbers.add("gl");
        if (!"eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            numbers.add("ap");
        }

        QFilter numberFilter = new QFilter("number", "in", numbers);
        qFilters.add(numberFilter);
    }

    /**
     * 过滤会计账簿
     *
     * @param evt
     */
    private void filterAccountBook(BeforeF7SelectEvent evt) {
        // Requires a cost account. Only a group cost account that uses elimination prices is
        // limited, to its configured book, or to id -1 when none is set. Other cost accounts keep
        // the default list.
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (CadEmptyUtils.isEmpty(costAccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账薄。", "MfgFeeImpSchEditPlugin_8", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
            return;
        }
        Set<Long> ids = new HashSet(5);
        Long costId = costAccount.getLong("id");
        boolean isGroupCostAccount = GroupCostHelper.isGroupCostAccount(costId);
        boolean isEliminPrice = GroupCostHelper.isEliminPrice(costId);
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        if (isGroupCostAccount && isEliminPrice) {
            DynamicObject groupParam = QueryServiceHelper.queryOne("cad_grpcostsetting", "id,accountbook.id accountbookid", new QFilter[]{new QFilter("costaccount", "=", costId)});
            if (groupParam != null) {
                ids.add(groupParam.getLong("accountbookid"));
            } else {
                ids.add(-1L);
            }
            if (CadEmptyUtils.isEmpty(ids)) {
                qFilters.add(new QFilter("id", "=", -1L));
                return;
            }
            QFilter filter = new QFilter("id", "in", ids);
            qFilters.add(filter);
        }

    }

    private void filterProductGroup(BeforeF7SelectEvent evt) {
        // Requires an org, then limits groups to grouptype "3" under that org.
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
        Long org = orgObj == null ? null : orgObj.getLong("id");
        if (CadEmptyUtils.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MfgFeeImpSchEditPlugin_7", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
            return;
        }
        qFilters.add(new QFilter("grouptype", "=", "3"));
        qFilters.add(new QFilter("calorg", "=", org));
    }

    /**
     * 导入时来源科目匹配到多个基础资料，按会计账簿的科目表及当前日期有效的科目缩小匹配结果
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        // Only accountviews items with more than one candidate are narrowed. For example, if a
        // number matches accounts 1, 2 and 3, and only 2 is valid today in the row's book table,
        // the candidates become [2].
        super.queryImportBasedata(e);
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            List<Object> baseData = entry.getValue();
            BasedataItem basedataItem = entry.getKey();
            if (CadEmptyUtils.isEmpty(baseData) || baseData.size() == 1) {
                continue;
            }
            if ("accountviews".equals(basedataItem.getFieldKey())) {
                Object source = e.getSource();
                Map<String, Object> sourceObj = ((RowMapper) source).getSourceObj();
                // The row's accountbook arrives as a map with either an id or a number. That
                // book's account table, when found, limits the query below.
                Map<String, Object> accountBookInfo = (Map<String, Object>) sourceObj.get("accountbook");
                long accountTableId = 0L;
                if (!CadEmptyUtils.isEmpty(accountBookInfo)) {
                    DynamicObject accountBook = null;
                    if (accountBookInfo.get("id") != null) {
                        long accountBookId = ((Long) accountBookInfo.get("id"));
                        QFilter idQFilter = new QFilter("id", "=", accountBookId);
                        accountBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "accounttable", idQFilter.toArray());
                    } else {
                        String number = String.valueOf(accountBookInfo.get("number"));
                        QFilter numberQFilter = new QFilter("number", "=", number);
                        accountBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "accounttable", numberQFilter.toArray());
                    }
                    if (accountBook != null) {
                        accountTableId = accountBook.getLong("accounttable.id");
                    }
                }
                Date date = new Date();
                QFilter qFilter = new QFilter("startdate", "<=", date);
                qFilter.and("enddate", ">", date);
                if (!CadEmptyUtils.isEmpty(accountTableId)) {
                    qFilter.and("accounttable", "=", accountTableId);
                }
                if ("number".equals(basedataItem.getSearchKey())) {
                    qFilter.and("number", "=", basedataItem.getSearchValue());
                }
                // If the query finds nothing, the candidates stay unchanged instead of being
                // emptied.
                List<Object> accountViewsIds = QueryServiceHelper.queryPrimaryKeys(basedataItem.getEntityNumber(), qFilter.toArray(), null, -1);
                if (!CadEmptyUtils.isEmpty(accountViewsIds)) {
                    baseData.retainAll(accountViewsIds);
                }
            }
        }
    }

    protected String getBillEntityId() {
        // The entity name of the bound model. filterManuOrg uses it as the scope of the permission
        // check.
        return this.getView().getModel().getDataEntityType().getName();
    }
}
