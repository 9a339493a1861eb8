// Plain stand-in for the cost calculation engine that a started task runs (period-end WIP calculation,
// finished-product settlement): it records the task and its parameters in sca_taskrecord and runs no calculation.
package kd.macc.sca.algox.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计算任务：登记任务记录（sca_taskrecord）并交给计算引擎执行
 */
public class TaskHelper {

    /** 期末成本计算任务 */
    public static final Long PDEND_TASKID = 1000L;

    /**
     * 登记一条计算任务记录：任务配置、计算类型（1 期末成本计算，2 完工产品结算）、组织、账簿、期间、参数，状态 A（执行中）
     */
    public static Long startTask(IFormView view, IDataModel model, Long taskConfigId, String calcParam, String calcType) {
        // Org, cost account and period are copied from the form's data entity, so the form model
        // must carry those fields. The record takes whatever values they hold at this moment.
        DynamicObject data = model.getDataEntity();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        record.set("taskconfig", taskConfigId);
        record.set("calctype", calcType);
        record.set("org", data.get("org"));
        record.set("costaccount", data.get("costaccount"));
        record.set("period", data.get("period"));
        record.set("param", calcParam);
        record.set("status", "A");
        // The creator is the user of the current request context, and the start time is the server
        // clock at the moment of saving.
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("starttime", new Date());
        // The record is saved before the notice is shown and before its id is read, so the caller
        // receives the id as it stands after saving.
        SaveServiceHelper.save(new DynamicObject[]{record});
        view.showSuccessNotification(ResManager.loadKDString("计算任务已启动。", "TaskHelper_0", "macc-sca-algox"));
        return record.getLong("id");
    }
}
