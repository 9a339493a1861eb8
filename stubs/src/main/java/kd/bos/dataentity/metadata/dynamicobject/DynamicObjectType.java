// Stand-in of the host platform's DynamicObjectType: named by the entity id (or the entry key); its
// properties are those that its rows have been given (there is no schema file).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return "t_" + name;
    }

    public String getExtendName() {
        return name;
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name) || entries.containsKey(name);
    }

    public void addProperty(String prop) {
        properties.computeIfAbsent(prop, DynamicProperty::new);
    }

    public void addProperty(IDataEntityProperty prop) {
        properties.put(prop.getName(), prop);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection col = new DataEntityPropertyCollection();
        col.addAll(properties.values());
        return col;
    }

    public IDataEntityProperty findProperty(String prop) {
        return properties.get(prop);
    }

    public boolean isEntry(String entry) {
        return entries.containsKey(entry);
    }

    public void addEntry(String entry, DynamicObjectType type) {
        entries.putIfAbsent(entry, type);
        addProperty(entry);
    }

    /** The type of the rows of an entry of this type, made on first use. */
    public DynamicObjectType entryType(String entry) {
        addProperty(entry);
        return entries.computeIfAbsent(entry, DynamicObjectType::new);
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    public DynamicObjectType getParent() {
        // This is always null here, even for an entry's type, which on the platform gives the type
        // that owns the entry.
        return null;
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }

    public Object getPrimaryKey() {
        return properties.computeIfAbsent("id", DynamicProperty::new);
    }

    @Override
    public String toString() {
        return name;
    }
}
