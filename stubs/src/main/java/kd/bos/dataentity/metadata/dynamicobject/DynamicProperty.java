// Stand-in of the host platform's dynamic property: a named property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    private DynamicObjectType parent;

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /**
     * Null in this stub; the platform returns the property's localized display name.
     */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
