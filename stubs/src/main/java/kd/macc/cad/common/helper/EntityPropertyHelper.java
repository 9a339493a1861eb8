// Replacement of the kd.macc.cad module's EntityPropertyHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Store;

/** The fields of an entity: with no schema file, those that its stored rows hold. */
public class EntityPropertyHelper {

    /** The head fields of the entity (not id, not its entries), as its stored rows hold them. Reads &lt;entity&gt;. */
    public static Set<String> getPropertys(String entity) {
        Set<String> props = new LinkedHashSet<>();
        for (DynamicObject row : Store.rows(entity)) {
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    props.add(e.getKey());
                }
            }
        }
        props.remove("id");
        return props;
    }

    /** The fields of the entity's entry rows (not id, seq or sub-entries), as its stored rows hold them. Reads &lt;entity&gt;. */
    public static Set<String> getEntryPropertys(String entity, String entryKey) {
        Set<String> props = new LinkedHashSet<>();
        for (DynamicObject head : Store.rows(entity)) {
            Object entry = head.values().get(entryKey);
            if (!(entry instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) entry) {
                for (Map.Entry<String, Object> e : row.values().entrySet()) {
                    if (!(e.getValue() instanceof DynamicObjectCollection)) {
                        props.add(e.getKey());
                    }
                }
            }
        }
        props.remove("id");
        props.remove("seq");
        return props;
    }
}
