// Replacement of the kd.macc.cad module's SysParamHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamHelper {

    /**
     * Whether effect control is on for the bill entity: its id is listed in the comma-separated
     * "effectcontrol" of the org's cost parameters. Reads cad_sysparam (actorg, appnum, effectcontrol).
     */
    public static boolean getEnableEffectByOrg(Long orgId, String appNum, String entityId) {
        QFilter filter = new QFilter("actorg", "=", orgId);
        filter.and("appnum", "=", appNum);
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "effectcontrol", filter.toArray())) {
            String effectControl = row.getString("effectcontrol");
            for (String entity : effectControl.split(",")) {
                if (entity.trim().equals(entityId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
