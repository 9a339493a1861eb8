/*
 * Drives the edit form of an automatic cost-run scheme. It fills the business-type dropdown
 * according to the form's app id (sca, aca or eca) and the isRealTime custom parameter. It narrows
 * the F7 pickers for operation, organization and cost account, and it blocks the toolbar save when
 * a finish-settlement row lacks an organization or cost account. Each scheme is tied to a schedule
 * plan: clicking scheduleplan opens sch_schedule for a new or existing plan, and the close
 * callback writes the plan id and description back. A save copies the executor onto the plan's
 * sch_job, and closing a never-saved scheme deletes the plan and job it created. getFiltersByType
 * maps a business-type code to operation numbers, and both the operation picker and
 * propertyChanged use it.
 */
package kd.macc.sca.formplugin.autoexec;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 自动核算方案编辑页面插件，按应用（appid=sca、aca、eca）提供不同的业务类型
 */
public class ScaAutoExecShemeEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Shared logger; it is only written when updating the executor on the schedule job throws.
     */
    private static final Log logger = LogFactory.getLog(ScaAutoExecShemeEditPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AppIdHelper.setAppIdWhenAddNew(getView(), getModel());
        // Items are rebuilt on every data bind because the list depends on the form's app id and
        // isRealTime parameter, not on the stored record.
        initBusinessTypeItems();

        // 对系统预置的方案不允许编辑方案编码、方案名称、备注等
        initSysDataEnable();
        // 不标记数据已修改，这样在离开编辑页面的时候不会弹出保存提示框
        getModel().setDataChanged(false);

    }


    /**
     * @Description 对系统预置的方案不允许编辑方案编码、方案名称、备注等
     */
    private void initSysDataEnable() {
        // The value is unboxed for the negation below, so ispreset is expected to hold a non-null
        // Boolean. True disables the five listed fields and false enables them.
        Boolean ispreset = (Boolean) this.getModel().getValue("ispreset");
        this.getView().setEnable(!ispreset, new String[]{"advconap1", "number", "name", "remark", "appnum"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click only acts on scheduleplan. The other keys registered here reach click but no
        // branch in this class handles them.
        addClickListeners("scheduleplan");//任务名称F7选择点击按钮
        addClickListeners("addcard", "addimg", "addlabel", "modifycard");
        addClickListeners("deleteoper");

        // The plugin itself is the F7 listener for org, autoexecoper and costaccount;
        // beforeF7Select branches on the property name.
        BasedataEdit orgF7 = this.getControl("org");
        orgF7.addBeforeF7SelectListener(this);

        BasedataEdit autoexecoper = this.getControl("autoexecoper");
        autoexecoper.addBeforeF7SelectListener(this);

        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
    }

    /**
     * 跳转调度计划弹出窗口关闭回调，返回数据后，将计划信息回显到界面
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the newshedule action set by skiptoSchedulePlan is handled. A null return, for
        // example when the dialog is closed without saving, leaves the fields unchanged.
        String actionId = closedCallBackEvent.getActionId();
        Object rtn = closedCallBackEvent.getReturnData();
        if (rtn == null) return;
        if ("newshedule".equals(actionId) && rtn != null) { //新增调度计划
            DynamicObject scheduleInfo = (DynamicObject) rtn;
            if (scheduleInfo != null) {
                // 设置计划ID和计划描述
                String planid = (String) scheduleInfo.get("id");
                // The plan id stored here is what afterDoOperation, skiptoSchedulePlan and
                // beforeClosed later use to find the schedule.
                getModel().setValue("sheduleplanid", planid);
                String txtdesc = (String) scheduleInfo.get("txtdesc");
                // Carriage returns and line feeds are removed so the description fits the
                // single-line field. For example, "daily\nrun" becomes "dailyrun".
                txtdesc = txtdesc.replaceAll("[\r\n]", "");
                getModel().setValue("scheduleplan", txtdesc);
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        // The scheme name is a localized field, and only its value in the current locale is used.
        // A value that is not an ILocaleString leaves name null, which stops the jump with a tip.
        String key = ((Control) evt.getSource()).getKey();
        if ("scheduleplan".equals(key)) { //任务名称F7选择点击按钮
            Object sehmeName = getModel().getValue("name");//然后传到计划名称，注意国际化语言的处理
            String name = null;
            if (sehmeName instanceof ILocaleString) {
                name = ((ILocaleString) sehmeName).getLocaleValue();
            }
            if (CadEmptyUtils.isEmpty(name)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入方案“名称”。", "ScaAutoExecShemeEditPlugin_23", "macc-sca-form", new Object[0]));
                return;
            }
            // The name becomes part of the task name and schedule name built in
            // skiptoSchedulePlan.
            skiptoSchedulePlan(name);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the bar_save toolbar item is checked, before the save operation starts; cancelling
        // the event stops the save.
        if ("bar_save".equals(itemKey)) {//保存时触发
            String message = checkAutoFinish();
            if (StringUtils.isNotBlank(message)) {
                getView().showTipNotification(message);
                evt.setCancel(true);
            }
        }

    }
//校验，如果方案中有自动完工产品结算的单据，那么适用组织与成本账簿必填
    private String checkAutoFinish() {
        // Returns null when saving may go on, otherwise the first message found. With no execution
        // rows there is nothing to check.
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        if (entryentity == null || entryentity.isEmpty()) {
            return null;
        }
        boolean flag = false;

        // A single sca_finishcalwizards row is enough to require every organization row to be
        // complete.
        for (DynamicObject temp : entryentity) {//遍历所有执行信息，业务类型包含完工产品结算时，适用组织不能为空
            if ("sca_finishcalwizards".equals(temp.getString("businesstype"))) {
                flag = true;
                break;
            }
        }

        if (flag) {//如果包含有自动完工产品结算，判断下所有行的组织与成本账簿是否为空
            DynamicObjectCollection orgentry = getModel().getEntryEntity("orgentry");
            if (orgentry == null || orgentry.isEmpty()) {
                return ResManager.loadKDString("执行信息的业务类型包含有“完工产品结算”,适用组织与成本账簿不能为空。", "ScaAutoExecShemeEditPlugin_2", "macc-sca-form", new Object[0]);
            }
            // i is the 1-based row number shown to the user. For example, if row 1 is complete and
            // row 2 lacks a cost account, the message names row 2. The check stops at the first
            // incomplete row and tests the organization before the cost account on each row.
            int i = 1;
            for (DynamicObject temp : orgentry) {
                DynamicObject org = temp.getDynamicObject("org");
                DynamicObject costaccount = temp.getDynamicObject("costaccount");
                // A reference whose masterid is 0 counts as empty, the same as a null reference.
                if (org == null || org.getLong("masterid") == 0) {
                    return String.format(ResManager.loadKDString("执行信息的业务类型包含有“完工产品结算”,第%s行适用组织不能为空。", "ScaAutoExecShemeEditPlugin_24", "macc-sca-form", new Object[0]), i);
                }

                if (costaccount == null || costaccount.getLong("masterid") == 0) {
                    return String.format(ResManager.loadKDString("执行信息的业务类型包含有“完工产品结算”，第%s行适用组织的成本账簿不能为空。", "ScaAutoExecShemeEditPlugin_25", "macc-sca-form", new Object[0]), i);
                }
                i++;
            }
        }
        return null;
    }

    /**
     * 保存后将执行人更新到调度计划任务，保存成功后刷新界面
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {

            // This runs for every operation with the save key, before the success check below. Any
            // exception while updating the schedule job is logged inside updateSchemePlannExtor,
            // not shown to the user.
            Long executor = getModel().getDataEntity().getLong("executor.id");
            String shedulePlanId = getModel().getDataEntity().getString("sheduleplanid");
            // 更新执行人到调度计划任务中
            updateSchemePlannExtor(shedulePlanId, executor);
        }
        // The refresh happens only after a successful Save, so the view shows the stored state of
        // the scheme.
        if (args.getSource() instanceof Save)
            if (args.getOperationResult().isSuccess())
                getView().invokeOperation("refresh");
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("autoexecoper".equals(name)) {//控制自动执行操作的数据
            List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
            // The business type is taken from the focused entryentity row, so the picker is
            // narrowed for that row's type.
            String businesstype = (String) getModel().getValue("businesstype", getModel().getEntryCurrentRowIndex("entryentity"));
            if (CadEmptyUtils.isEmpty(businesstype)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务类型。", "ScaAutoExecShemeEditPlugin_3", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 根据业务类型确定可选的自动执行操作
            QFilter filtersByType = getFiltersByType(businesstype);
            // The added filter restricts the operation numbers to those mapped from the type. A
            // type with no case in getFiltersByType yields an empty number list.
            qFilters.add(filtersByType);
        } else if ("org".equals(name)) {

            // Organizations are limited by the executor's permissions, not the current user's,
            // because updateSchemePlannExtor makes the executor the job's runbyuser.
            DynamicObject exector = this.getModel().getDataEntity().getDynamicObject("executor");
            if (exector == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“执行人”。", "ScaAutoExecShemeEditPlugin_4", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            //根据执行人的权限，对于组织进行控制。
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(exector.getLong("id")).getHasPermOrgs();
            // The permitted organizations are filtered by the duty code "10". The fallback below
            // uses the same code.
            List<Long> hasPermAccountOrgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            // The fallback to every organization with that duty applies only when both lists are
            // empty. If the executor has permitted organizations but none has the duty, the list
            // stays empty.
            if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(hasPermAccountOrgIds)) { //如果管理员或无明细权限，则使用全部组织
                hasPermAccountOrgIds = OrgUnitServiceHelper.getAllOrg("10");
            }

            List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();

            // An empty list adds id = -1 instead of an empty in-list.
            if (hasPermAccountOrgIds.isEmpty()) {
                qFilters.add(new QFilter("id", "=", -1L));
            } else {
                qFilters.add(new QFilter("id", "in", hasPermAccountOrgIds));
            }
        } else if ("costaccount".equals(name)) {
            // The row comes from the event, meaning the orgentry row being edited. The
            // autoexecoper case uses the current entryentity row instead.
            Object org = getModel().getValue("org", beforeF7SelectEvent.getRow());
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "ScaAutoExecShemeEditPlugin_5", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
            // Candidate accounts are filtered by StartCostHelper using the chosen organization's
            // id and this view's app number.
            QFilter filter = StartCostHelper.getEndInitCostAccountIdsFilter(((DynamicObject) org).getLong("id"), AppIdHelper.getCurAppNum(this.getView()));
            // Accounts already set on any orgentry row are excluded, including the one on the row
            // being edited, so each account appears at most once in the grid.
            QFilter selectedFilter = getSelectedCountsFilter();
            qFilters.add(filter);
            if (selectedFilter != null) {
                qFilters.add(selectedFilter);//保证成本账簿不能重复
            }
            // 实时标识下，只能选择未分组的成本账簿
            String isRealTimeStr = (String) this.getView().getFormShowParameter().getCustomParam("isRealTime");
            // Only the exact string "true" counts. An absent parameter or any other value means
            // false, the same test used in initBusinessTypeItems.
            boolean isRealTime = isRealTimeStr != null && "true".equals(isRealTimeStr);
            if (isRealTime) {
                QFilter unGroupCostAccountFilter = GroupCostHelper.getUnGroupAccountFilter(((DynamicObject) org).getLong("id"));
                qFilters.add(unGroupCostAccountFilter);
            }
        }
    }


    /**
     * The schedule record gives its job id. The sch_job record then gets runbyuser set to the
     * executor and is updated, and afterUpdateJob is called with the job id only after that update
     * is stored.
     */
    private void updateSchemePlannExtor(String shedulePlanId, Long executor) {
        try {
            DynamicObject schSchedule = BusinessDataServiceHelper.loadSingle("sch_schedule", "job", new QFilter[]{new QFilter("id", QCP.equals, shedulePlanId)});
            String jobId = schSchedule.getString("job.id");
            DynamicObject schJob = BusinessDataServiceHelper.loadSingle("sch_job", "id,runbyuser", new QFilter[]{new QFilter("id", QCP.equals, jobId)});
            schJob.set("runbyuser", executor);
            SaveServiceHelper.update(schJob);

            ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
            scheduleManager.afterUpdateJob(schJob.getString("id"));

        } catch (Exception e) {

            // Any failure, such as a missing schedule or job, is only logged. The save flow
            // continues and the user sees no message.
            logger.error("更新调度作业执行人失败：", e);
        }
    }

    /**
     * 初始化业务类型下拉框控件的值，根据应用分配不同的业务类型Items
     */
    private void initBusinessTypeItems() {
        // Without an app id, setComboItems is never called, so the combo keeps whatever items it
        // already has.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (CadEmptyUtils.isEmpty(appId)) {
            return;
        }
        String isRealTimeStr = (String) this.getView().getFormShowParameter().getCustomParam("isRealTime");
        boolean isRealTime = isRealTimeStr != null && "true".equals(isRealTimeStr);


        ComboEdit businesstype = this.getControl("businesstype");
        // Item values are the business-type codes stored on each row. They must match the cases in
        // getFiltersByType for the row to get an operation, and sca_finishcalwizards must match
        // checkAutoFinish.
        List<ComboItem> items = new ArrayList<>(10);
        // The AI item is offered only when the background parameter showAutoAiCalc equals 1; the
        // default of 0 hides it.
        boolean showAutoAiCalc = CadBgParamUtils.getCadParamForInt("showAutoAiCalc", 0) == 1;
        // An app id other than sca, aca or eca matches no case, so the combo gets an empty list.
        switch (appId) {
            case "sca":
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本BOM", "ScaAutoExecShemeEditPlugin_10", "macc-sca-form", new Object[0])), "cad_costbom"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本BOM设置", "ScaAutoExecShemeEditPlugin_21", "macc-sca-form", new Object[0])), "cad_bomsetting"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本工艺路线", "ScaAutoExecShemeEditPlugin_11", "macc-sca-form", new Object[0])), "cad_router"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本工艺路线设置", "ScaAutoExecShemeEditPlugin_22", "macc-sca-form", new Object[0])), "cad_routersetting"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本核算对象", "ScaAutoExecShemeEditPlugin_6", "macc-sca-form", new Object[0])), "cad_costobject"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("计划产量归集", "ScaAutoExecShemeEditPlugin_7", "macc-sca-form", new Object[0])), "cad_plannedoutputbill"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("完工产量归集", "ScaAutoExecShemeEditPlugin_8", "macc-sca-form", new Object[0])), "cad_factnedoutputbill"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("资源耗用量归集", "ScaAutoExecShemeEditPlugin_9", "macc-sca-form", new Object[0])), "sca_resourceuse"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecShemeEditPlugin_12", "macc-sca-form", new Object[0])), "sca_matusecollect"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("实际费用归集", "ScaAutoExecShemeEditPlugin_13", "macc-sca-form", new Object[0])), "sca_mfgfeebill"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用分配", "ScaAutoExecShemeEditPlugin_14", "macc-sca-form", new Object[0])), "sca_matalloc"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("完工产品结算", "ScaAutoExecShemeEditPlugin_15", "macc-sca-form", new Object[0])), "sca_finishcalwizards"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("计划成本计算", "ScaAutoExecShemeEditPlugin_26", "macc-sca-form", new Object[0])), "sca_plancostcalclog"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("标准成本卷算", "ScaAutoExecShemeEditPlugin_27", "macc-sca-form", new Object[0])), "sca_salorderstdcalclog_CALC"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("标准成本更新", "ScaAutoExecShemeEditPlugin_28", "macc-sca-form", new Object[0])), "sca_salorderstdcalclog_UPDATE"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("物料标准价目表", "ScaAutoExecShemeEditPlugin_36", "macc-sca-form", new Object[0])), "cad_purprices"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("外协资源标准费率价目表", "ScaAutoExecShemeEditPlugin_37", "macc-sca-form", new Object[0])), "cad_resourceout"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("产品委外标准价目表", "ScaAutoExecShemeEditPlugin_31", "macc-sca-form", new Object[0])), "cad_outsourceprice"));
                if (showAutoAiCalc)//参数showAutoAiCalc为1时才提供AI自动卷算
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("AI自动卷算", "ScaAutoExecShemeEditPlugin_40", "macc-sca-form", new Object[0])), "cad_aiautocalcmatrange"));
                break;
            case "aca":
                // A real-time aca form offers only the real-time calculation type. A non-real-time
                // form offers the period-end set without it.
                if (!isRealTime) {
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本核算对象", "ScaAutoExecShemeEditPlugin_6", "macc-sca-form", new Object[0])), "cad_costobject"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("计划产量归集", "ScaAutoExecShemeEditPlugin_7", "macc-sca-form", new Object[0])), "cad_plannedoutputbill"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("完工产量归集", "ScaAutoExecShemeEditPlugin_8", "macc-sca-form", new Object[0])), "cad_factnedoutputbill"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("资源耗用量归集", "ScaAutoExecShemeEditPlugin_9", "macc-sca-form", new Object[0])), "sca_resourceuse"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecShemeEditPlugin_12", "macc-sca-form", new Object[0])), "aca_matusecollect"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("实际费用归集", "ScaAutoExecShemeEditPlugin_13", "macc-sca-form", new Object[0])), "aca_mfgfeebill"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用分配", "ScaAutoExecShemeEditPlugin_14", "macc-sca-form", new Object[0])), "aca_matalloc"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("期末成本计算", "ScaAutoExecShemeEditPlugin_17", "macc-sca-form", new Object[0])), "aca_terminalcalwizards"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("计划成本计算", "ScaAutoExecShemeEditPlugin_26", "macc-sca-form", new Object[0])), "sca_plancostcalclog"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("归集报告", "ScaAutoExecShemeEditPlugin_38", "macc-sca-form", new Object[0])), "colreport"));
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("计算报告", "ScaAutoExecShemeEditPlugin_39", "macc-sca-form", new Object[0])), "calcreport"));

                } else {
                    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("实时成本计算", "ScaAutoExecShemeEditPlugin_35", "macc-sca-form", new Object[0])), "aca_realtimecalclog"));
                }
                break;
            case "eca":
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本核算对象", "ScaAutoExecShemeEditPlugin_6", "macc-sca-form", new Object[0])), "cad_costobject"));
                // In eca, the material-usage label carries the aca_matalloc code, which
                // getFiltersByType maps to IMPORT.
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecShemeEditPlugin_12", "macc-sca-form", new Object[0])), "aca_matalloc"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("实际费用归集", "ScaAutoExecShemeEditPlugin_13", "macc-sca-form", new Object[0])), "cad_mfgfeebill"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本中心内分配", "ScaAutoExecShemeEditPlugin_19", "macc-sca-form", new Object[0])), "cad_mfgfeeallocco"));
                break;
        }

        businesstype.setComboItems(items);
    }

    /**
     * 根据业务类型，获取对应的功能,每次增加新的业务类型时，需要在这里配置对应业务类型的功能标识。
     *
     * @param businesstype
     * @return 自动执行操作编码的过滤条件
     */
    private QFilter getFiltersByType(String businesstype) {
        // Several codes share one operation number. sca_finishcalwizards and
        // cad_autocalcmatrangelog map to several numbers, and any code not listed leaves the list
        // empty. For example, aca_mfgfeebill gives number in (SYSIMPORT), and sca_finishcalwizards
        // gives number in (AUTOCALC, FINISH_CALC).
        List<String> numberList = new ArrayList<>(10);
        switch (businesstype) {
            case "cad_costbom":
                numberList.add("COSTBOM");//自动创建成本BOM
                break;
            case "cad_bomsetting":
                numberList.add("REFRESHBOM");//设置成本BOM
                break;
            case "cad_router":
                numberList.add("ROUTER");//自动创建成本工艺路线
                break;
            case "cad_routersetting":
                numberList.add("REFRESHROUTE");//设置成本工艺路线
                break;
            case "cad_costobject":
            case "aca_matusecollect":
            case "sca_matusecollect":
            case "sca_resourceuse":
            case "cad_plannedoutputbill":
            case "cad_factnedoutputbill":
            case "sca_mfgfeebill":
            case "aca_mfgfeebill":
            case "cad_mfgfeebill":
                numberList.add("SYSIMPORT");//从中间表导入这些 数据
                break;
            case "sca_matalloc":
            case "aca_matalloc":
            case "eca_workhoursfee":
            case "cad_mfgfeeallocco":
                numberList.add("IMPORT");  //从业务系统导入材料耗用、实际费用
                break;

            case "aca_mfgfeealloccc":
            case "sca_mfgfeealloc":
            case "aca_mfgfeeallocco":
                numberList.add("ALLOC");  //实际费用分配类
                break;
            case "sca_purchpricediff":
                numberList.add("IMPORT");  // 价差对冲
                break;
            case "sca_finishcalwizards":
                numberList.add("AUTOCALC");  // 完工产品结算包括自动结算和核算并结算
                numberList.add("FINISH_CALC");
                break;
            case "sca_plancostcalclog":
                numberList.add("PLANCOSTCALC"); //计划成本计算
                break;
            case "sca_salorderstdcalclog_CALC":
                numberList.add("STDCOSTCALC"); //标准成本卷算
                break;
            case "cad_autocalcmatrangelog":
                numberList.add("AUTO_CALCULATION_ALL"); //全部卷算
                numberList.add("AUTO_CALCULATION_ALL_RETRY"); //解冲后卷算
                numberList.add("AUTO_CALCULATION_UNDO"); //撤销后卷算
                numberList.add("AUTO_IMPORT_MATERIAL"); //自动导入材料

                break;
            case "sca_salorderstdcalclog_UPDATE":
                numberList.add("STDCOSTUPDATE"); //标准成本更新
                break;
            case "cad_purprices":
            case "cad_resourceout":
            case "cad_outsourceprice":
                numberList.add("PURCHASEPRICING"); //价目表类
                break;
            case "aca_realtimecalclog":
                numberList.add("REALTIMECALC"); //实时成本计算
                break;
            case "aca_terminalcalwizards":
                numberList.add("ACTCOSTCALC"); //期末实际成本计算
                break;
            case "cad_aiautocalcmatrange":
                numberList.add("AI_CALC");
                break;
            case "colreport":
            case "calcreport":
                numberList.add("CLEAR_DATA"); //清除数据
                break;
        }
        // The filter is on the number field of the operation records, and both the autoexecoper
        // picker and propertyChanged use it.
        return new QFilter("number", "in", numberList);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 关闭表单时,若自动方案已新建,则判断方案的单据是否已经保存，若无则删除方案的调度计划和计划任务，避免产生垃圾数据
        Object id = getModel().getValue("id");
        // Cleanup runs only when a plan id is set and no sca_autoexecsheme row has this scheme's
        // id, meaning the plan was created from a scheme that was never saved. A saved scheme
        // keeps its plan.
        String shedulePlanId = getModel().getDataEntity().getString("sheduleplanid");
        if (StringUtils.isNotBlank(shedulePlanId)) {
            boolean exists = QueryServiceHelper.exists("sca_autoexecsheme", new QFilter[]{new QFilter("id", QCP.equals, id)});
            if (!exists) {
                DynamicObject scheme = QueryServiceHelper.queryOne("sch_schedule", "job", new QFilter[]{new QFilter("id", QCP.equals, shedulePlanId)});
                if (scheme != null) {
                    // The job id is read before the schedule is deleted. Both the schedule and its
                    // job are then removed by id.
                    String jobId = scheme.getString("job");
                    DeleteServiceHelper.delete("sch_schedule", new QFilter[]{new QFilter("id", QCP.equals, shedulePlanId)});
                    DeleteServiceHelper.delete("sch_job", new QFilter[]{new QFilter("id", QCP.equals, jobId)});
                }
            }
        }

    }

    /**
     * @param name 方案名称，用于生成后台任务名称
     * @Description 跳转调度计划录入页面
     */
    private void skiptoSchedulePlan(String name) {
        // 获取模型，模型会记录view所的模型数据
        IBillModel billmodel = (IBillModel) this.getModel();
        // 获取主键
        long id = (long) billmodel.getValue("id");
        // 若尚未保存的数据，主键为空，还未启动事务，此时直接获取下一个id，并把第一个ID设置给计划方案的ID
        if (StringUtils.isBlank(id) || id == 0) {
            // 获取ID生成规则
            String tableName = billmodel.getDataEntityType().getAlias();
            // 得到ID生成规则后，生成第一个ID，并设置到数据主键里
            long[] ids = DBServiceHelper.genLongIds(tableName, 1);
            // A new id generated for the entity's table alias is put on the unsaved entity, so the
            // task parameters can carry the scheme id before the first save.
            id = ids[0];
            billmodel.getDataEntity().set("id", id);
        }
        // 跳转到调度计划
        BillShowParameter parameter = new BillShowParameter();
        // 设置弹出窗口类型，此处为模态弹出窗口
        parameter.getOpenStyle().setShowType(ShowType.Modal); // 模态弹窗
        parameter.setFormId("sch_schedule");// 具体的页面
        // The stored plan id may point to a plan that no longer exists, so the lookup below
        // decides between creating and editing.
        String scheduleId = (String) this.getView().getModel().getValue("sheduleplanid");
        // 先看调度计划表里是否存在该数据，防止产生脏数据
        QFilter qFilter = new QFilter("id", QCP.equals, scheduleId);
        DynamicObject schedulePlan = QueryServiceHelper.queryOne("sch_schedule", "id,number", qFilter.toArray());
        // A new plan is opened when the id is null, blank or not found in sch_schedule. Otherwise
        // the existing plan opens in edit mode with that primary key.
        if (scheduleId == null || scheduleId.trim().length() == 0 || schedulePlan == null) {
            // 若调度计划ID不存在，则使用新调度
            parameter.setStatus(OperationStatus.ADDNEW);
            String appId = this.getView().getFormShowParameter().getAppId();
            // {"schemeId": 9783203748723,"appId":"sca"}
            String idJson = "{\"schemeId\":" + id + ", \"appId\":\"" + appId + "\"}";
            // paramjsonstr passes the scheme id and app id to the task class named next. For
            // example, scheme 100 in aca gives {"schemeId":100, "appId":"aca"}.
            parameter.setCustomParam("paramjsonstr", idJson);
            parameter.setCustomParam("taskclassname", "kd.macc.sca.business.task.ScaAutoExecSchemeTask");

            // Each app gets its own task definition id and a task name made of the scheme name
            // plus a localized suffix. Any other app sets neither value.
            switch (appId) {
                case "aca":
                    parameter.setCustomParam("taskname", String.format(ResManager.loadKDString("%s_实际成本核算后台自动创建计划", "ScaAutoExecShemeEditPlugin_32", "macc-sca-form", new Object[0]), name));
                    parameter.setCustomParam("taskdefineid", "14IEF8L39FK=");
                    break;
                case "sca":
                    parameter.setCustomParam("taskdefineid", "0X5HC+L4=/63");
                    parameter.setCustomParam("taskname", String.format(ResManager.loadKDString("%s_标准成本核算后台自动创建计划", "ScaAutoExecShemeEditPlugin_33", "macc-sca-form", new Object[0]), name));

                    break;
                case "eca":
                    parameter.setCustomParam("taskdefineid", "2MNPRD=O/27R");
                    parameter.setCustomParam("taskname", String.format(ResManager.loadKDString("%s_服务成本核算后台自动创建计划", "ScaAutoExecShemeEditPlugin_34", "macc-sca-form", new Object[0]), name));
                    break;
            }
            // The schedule gets the same name as the task. For an app outside the three cases,
            // both are null.
            parameter.setCustomParam("schedulename", parameter.getCustomParam("taskname"));
            // The task number is the app id, then "_autocreate", then the current millisecond
            // clock value, so plans created at different moments get different numbers.
            parameter.setCustomParam("tasknumber", appId + "_autocreate" + System.currentTimeMillis());
            parameter.setCustomParam("taskappnumber", appId);
            DynamicObject executor = (DynamicObject) billmodel.getValue("executor");
            if (executor != null) {
                // The executor is passed only if one is already chosen. Either way, the save in
                // afterDoOperation later writes the executor onto the job.
                parameter.setCustomParam("executor", executor.get("id"));
            }
        } else {
            // 否则使用已新建的调度计划编辑
            parameter.setPkId(scheduleId);
            parameter.setStatus(OperationStatus.EDIT);
        }
        // The opened schedule form is granted rights through setHasRight(true).
        parameter.setHasRight(true);
        parameter.setCustomParam("frombiz", "true");
        // The newshedule action id is what closedCallBack checks before reading back the saved
        // plan.
        parameter.setCloseCallBack(new CloseCallBack(this, "newshedule"));
        this.getView().showForm(parameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        //执行信息分录的当前行
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        // Only the first change in the set supplies a row index, and only the org case uses it.
        // The businesstype case uses the current entryentity row instead.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (name) {
            case "businesstype":
                String type = (String) getModel().getValue("businesstype", index);
                if (CadEmptyUtils.isEmpty(type)) {  //设置为空
                    getModel().setValue("autoexecoper", null, index);
                    break;
                }
                // Choosing a type pre-fills autoexecoper with whichever matching operation
                // queryOne returns, or clears it when there is no match. For example,
                // sca_finishcalwizards may land on either AUTOCALC or FINISH_CALC, and the user
                // can change it in the picker.
                DynamicObject queryOne = QueryServiceHelper.queryOne("sca_autoexecoper", //自动执行操作
                        "id", new QFilter[]{getFiltersByType(type)});
                getModel().setValue("autoexecoper", queryOne == null ? null : queryOne.getLong("id"), index);
                // The cell is refreshed explicitly so the new operation shows on that row.
                this.getView().updateView("entryentity" + "." + "autoexecoper", index);
                break;
            case "org":
                // Changing a row's organization clears its cost account, because beforeF7Select
                // filters accounts by organization.
                updateCostAccount(rowIndex);
                break;
        }
    }

    private void updateCostAccount(int rowIndex) {
        // Only the edited orgentry row is cleared; other rows keep their accounts.
        getModel().setValue("costaccount", null, rowIndex);
    }

    /**
     * Collects the primary keys of cost accounts set on any orgentry row into a set, so repeated
     * keys collapse. For example, rows with accounts A, A and B give id not in (A, B). When no row
     * has an account, the method returns null and the caller adds no exclusion.
     */
    private QFilter getSelectedCountsFilter() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("orgentry");
        Set<Object> costAccounts = entry.stream().filter(e -> {
            DynamicObject costAccount = e.getDynamicObject("costaccount");
            return costAccount != null;
        }).map(e -> e.getDynamicObject("costaccount").getPkValue()).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(costAccounts)) {
            return new QFilter("id", QCP.not_in, costAccounts);
        }
        return null;
    }

}
