// Replacement of the kd.macc.cad module's WriteLogUtils: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Operation logs are rows of bos_log: opname, opdescription, bizobj (entity), bizapp, user, org, optime. */
public class WriteLogUtils {

    /** Logs the operation done on the entity's form (the app is not known here). Writes bos_log. */
    public static void writeLog(ILogService logService, RequestContext context, String opName, String opDescription,
                                String entityId, IDataModel model) {
        save(context, opName, opDescription, entityId, null);
    }

    /** Logs the operation done on the entity in the app. Writes bos_log. */
    public static void writeLog(ILogService logService, RequestContext context, String opName, String opDescription,
                                String entityId, String appId) {
        save(context, opName, opDescription, entityId, appId);
    }

    private static void save(RequestContext context, String opName, String opDescription, String entityId, String appId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log");
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("bizobj", entityId);
        log.set("bizapp", appId);
        log.set("user", context.getCurrUserId());
        log.set("org", context.getOrgId());
        log.set("optime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
