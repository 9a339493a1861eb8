// Stand-in of the host platform's property metadata.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    default String getAlias() {
        return null;
    }

    default Object getValue(Object entity) {
        return ((kd.bos.dataentity.entity.DynamicObject) entity).get(getName());
    }
}
