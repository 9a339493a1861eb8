// Stand-in of the host platform's filter item info.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Values;

public class FilterItemInfo {
    private String propName;
    private Object value;
    private String compareType = "=";

    public FilterItemInfo() {
    }

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getString() {
        return value == null ? null : value instanceof String ? (String) value : Values.text(value);
    }

    public long getLong() {
        return value instanceof DynamicObject ? Values.toLong(((DynamicObject) value).getPkValue()) : Values.toLong(value);
    }

    public boolean getBoolean() {
        return Values.toBoolean(value);
    }

    public java.util.Date getDate() {
        return Values.toDate(value);
    }

    public DynamicObject getDynamicObject() {
        return (DynamicObject) value;
    }

    public DynamicObjectCollection getDynamicObjectCollection() {
        return (DynamicObjectCollection) value;
    }
}
