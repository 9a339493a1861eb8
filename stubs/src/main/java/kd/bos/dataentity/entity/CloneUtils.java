// Stand-in of the host platform's CloneUtils: copies a data entity with its entry rows, clearing the primary
// keys (of the object and its entry rows) when asked.
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    /**
     * onlyDbProperty is ignored, so every held value is copied; the platform's class copies only
     * database-backed properties when it is true.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = new DynamicObjectCollection(from.getDynamicObjectType(), copy);
                for (DynamicObject row : from) {
                    to.add((DynamicObject) clone(row));
                }
                copy.set(e.getKey(), to);
            } else if (!(clearPrimaryKeyValue && "id".equals(e.getKey()))) {
                copy.set(e.getKey(), v);
            }
        }
        return copy;
    }
}
