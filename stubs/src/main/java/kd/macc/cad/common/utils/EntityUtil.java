// Replacement of the kd.macc.cad module's EntityUtil: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.utils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EntityUtil {

    /** Copies every property of {@code source} onto {@code target} except the id. Reads no entity. */
    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source) {
        copyPropertiesWithOutId(target, source, Collections.emptySet());
    }

    /**
     * Copies every property of {@code source} onto {@code target} except the id, the row sequence and the
     * given keys; entry rows are copied as new rows without their ids. Reads no entity.
     */
    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source, Set<String> ignoreKeys) {
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            String key = e.getKey();
            if ("id".equals(key) || "seq".equals(key) || (ignoreKeys != null && ignoreKeys.contains(key))) {
                continue;
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    copyPropertiesWithOutId(rows.addNew(), row);
                }
                continue;
            }
            target.set(key, e.getValue());
        }
    }
}
