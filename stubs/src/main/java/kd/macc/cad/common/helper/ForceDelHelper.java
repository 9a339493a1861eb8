// Replacement of the kd.macc.cad module's ForceDelHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

/** Deletes bills whatever their status, without the delete operation's checks, and logs each one. */
public class ForceDelHelper {

    /** Removes the rows with these ids from the entity of the type (&lt;entity&gt;), in any status, writing a bos_log
     *  row per bill ("强制删除", its bill number) for the app. */
    public static void forceDel(DynamicObjectType entityType, Object[] pks, String appId) {
        if (pks == null || pks.length == 0) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks, entityType);
        DeleteServiceHelper.delete(entityType, pks);
        for (DynamicObject bill : bills) {
            WriteLogUtils.writeLog(null, RequestContext.get(), "强制删除",
                    String.format("单据编号%s强制删除成功。", bill.getString("billno")), entityType.getName(), appId);
        }
    }
}
