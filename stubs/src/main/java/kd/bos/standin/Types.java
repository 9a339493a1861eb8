// Stand-in machinery: the registry of entity types, one per entity id.
package kd.bos.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.MainEntityType;

public final class Types {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Types() {
    }

    /** Forgets the types, with the properties their rows gave them (a new run starts anew). */
    public static void reset() {
        TYPES.clear();
    }

    public static MainEntityType main(String entity) {
        return TYPES.computeIfAbsent(entity, Types::create);
    }

    /** A new type, with the multi-select combo properties that the forms' metadata ("mulcombos") gives the entity. */
    private static MainEntityType create(String entity) {
        MainEntityType type = new MainEntityType(entity);
        com.alibaba.fastjson.JSONObject combos = Forms.form(entity).getJSONObject("mulcombos");
        if (combos != null) {
            for (String field : combos.keySet()) {
                kd.bos.entity.property.MulComboProp prop = new kd.bos.entity.property.MulComboProp(field);
                combos.getJSONObject(field).forEach((value, name) -> prop.getComboItems()
                        .add(new kd.bos.entity.ValueMapItem(value, new kd.bos.dataentity.entity.LocaleString(String.valueOf(name)))));
                type.addProperty(prop);
            }
        }
        return type;
    }
}
