// Stand-in of the host platform's filter container search click args; plug-ins may change its filter values.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {

    private final SearchClickEvent searchClickEvent;
    private final String currentField;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues, String currentField) {
        super(source);
        this.searchClickEvent = new SearchClickEvent(filterValues);
        this.currentField = currentField;
    }

    /** The common filter the user changed last, as {"FieldName": [name], "Value": [values]}, or null. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentField == null ? null : getCurrentCommonFilter(currentField);
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return searchClickEvent.getFilterValues();
    }

    public Object getFilterValue(String fieldName) {
        List<Object> v = getFilterValues(fieldName);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public List<Object> getFilterValues(String fieldName) {
        Map<String, List<Object>> item = getCurrentCommonFilter(fieldName);
        return item == null ? null : item.get("Value");
    }

    /** The common filter whose field name starts with the given key, as {"FieldName": [...], "Value": [...]}. */
    public Map<String, List<Object>> getCurrentCommonFilter(String key) {
        List<Map<String, List<Object>>> custom = getFilterValues().get("customfilter");
        for (Map<String, List<Object>> item : custom == null ? List.<Map<String, List<Object>>>of() : custom) {
            if (item != null && String.valueOf(item.get("FieldName").get(0)).startsWith(key)) {
                return item;
            }
        }
        return null;
    }
}
