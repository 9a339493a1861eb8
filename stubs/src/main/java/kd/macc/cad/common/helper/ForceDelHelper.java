// Replacement of the kd.macc.cad module's ForceDelHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** Deletes bills whatever their status, without the delete operation's checks. */
public class ForceDelHelper {

    /** Removes the rows with these ids from the entity of the type (&lt;entity&gt;), in any status. The app id is not needed. */
    public static void forceDel(DynamicObjectType entityType, Object[] pks, String appId) {
        if (pks == null || pks.length == 0) {
            return;
        }
        DeleteServiceHelper.delete(entityType, pks);
    }
}
