// Stand-in of the host platform's DynamicObject: a map-backed data entity whose type is named by its entity id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Forms;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class DynamicObject extends DataEntityBase {

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.hasProperty(name);
    }

    /** A key held as it is, else a path through references ("org.number") and a parent's values. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head == null) {
                return null;
            }
        }
        if (name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            // a reference's id property ("org_id"), as the platform's reference fields carry
            return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
        }
        if (type.isEntry(name)) {
            return getDynamicObjectCollection(name);
        }
        // a row not saved yet has the primary key 0, as the platform's new rows do
        return "id".equals(name) ? 0L : null;
    }

    public Object get(int index) {
        // Indexes follow the order in which values were first set, not the type's property order
        // that the platform uses.
        return values.values().toArray()[index];
    }

    public void set(String name, Object value) {
        String ref = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        Object held = ref == null ? null : values.get(ref);
        String refEntity = held instanceof DynamicObject ? ((DynamicObject) held).type.getName() : held == null && ref != null ? refEntity(ref) : null;
        if (refEntity != null) {
            // a reference's id property ("org_id"): setting it points the reference at the row with that id
            set(ref, Store.row(refEntity, value));
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) value;
            col.setParent(this);
            type.addEntry(name, col.getDynamicObjectType());
        }
        values.put(name, value);
        if (value instanceof Date && type.findProperty(name) == null) {
            // a date value makes a date property of the type, as its schema would hold it
            kd.bos.entity.property.DateTimeProp prop = new kd.bos.entity.property.DateTimeProp(name);
            prop.setParent(type);
            type.addProperty(prop);
        }
        type.addProperty(name);
    }

    /** The entity of a reference field of a bill or base data row (its top object's type), from the forms' metadata. */
    private String refEntity(String field) {
        return parent instanceof DynamicObject ? ((DynamicObject) parent).refEntity(field)
                : type instanceof kd.bos.entity.MainEntityType ? Forms.refEntity(type.getName(), field) : null;
    }

    public void set(int index, Object value) {
        set(values.keySet().toArray(new String[0])[index], value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return "";
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        return v instanceof String ? (String) v : Values.text(v);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public Integer getInteger(String name) {
        return getInt(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        int dot = name.indexOf('.');
        if (v == null && dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            // a path through a reference ("matnum.auxptyentry"): the referenced row's entry
            return getDynamicObject(name.substring(0, dot)).getDynamicObjectCollection(name.substring(dot + 1));
        }
        if (v == null) {
            DynamicObjectCollection col = new DynamicObjectCollection(type.entryType(name), this);
            values.put(name, col);
            type.addProperty(name);
            return col;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
