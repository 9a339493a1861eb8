// Stand-in machinery: the registry of entity types, one per entity id.
package kd.bos.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.MainEntityType;

public final class Types {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Types() {
    }

    public static MainEntityType main(String entity) {
        return TYPES.computeIfAbsent(entity, MainEntityType::new);
    }
}
