// Stand-in of the host platform's filter info.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    public void addFilterItem(String propName, Object value) {
        addFilterItem(propName, value, "=");
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.removeIf(i -> i.getPropName().equals(propName));
        filterItems.add(new FilterItemInfo(propName, value, compareType));
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getString();
    }

    public long getLong(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? 0L : item.getLong();
    }

    public boolean getBoolean(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item != null && item.getBoolean();
    }

    public java.util.Date getDate(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getDate();
    }

    public DynamicObject getDynamicObject(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getDynamicObject();
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getDynamicObjectCollection();
    }
}
