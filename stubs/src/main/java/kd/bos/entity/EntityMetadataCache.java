// Stand-in of the host platform's metadata cache: one type per entity id.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.standin.Types;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return Types.main(entity);
    }

    /**
     * Ignores keys; platform gives subset type.
     */
    public static MainEntityType getSubDataEntityType(String entity, Collection<String> keys) {
        return Types.main(entity);
    }
}
