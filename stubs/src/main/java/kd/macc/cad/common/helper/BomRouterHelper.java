// Replacement of the kd.macc.cad module's BomRouterHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Material switches that the BOM and routing side of costing looks at. */
public class BomRouterHelper {

    /**
     * Whether the material uses auxiliary properties that affect cost: bd_material isuseauxpty, and some row of
     * its entry auxptyentry has isaffectprice. A material object without these fields is loaded by its id first.
     */
    public static boolean isEnableAuxprop(DynamicObject material) {
        DynamicObject mat = full(material, "isuseauxpty");
        if (mat == null || !mat.getBoolean("isuseauxpty")) {
            return false;
        }
        for (DynamicObject row : mat.getDynamicObjectCollection("auxptyentry")) {
            if (row.getBoolean("isaffectprice")) {
                return true;
            }
        }
        return false;
    }

    /** Whether the material enables material versions: bd_material isenablematerialversion. */
    public static boolean isEnableMatversion(DynamicObject material) {
        DynamicObject mat = full(material, "isenablematerialversion");
        return mat != null && mat.getBoolean("isenablematerialversion");
    }

    private static DynamicObject full(DynamicObject material, String field) {
        if (material == null || material.getDataEntityType().hasProperty(field)) {
            return material;
        }
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_material");
        return loaded == null ? material : loaded;
    }
}
