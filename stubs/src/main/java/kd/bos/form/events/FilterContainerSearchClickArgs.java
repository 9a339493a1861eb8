// Stand-in of the host platform's filter container search click args.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private final Map<String, List<Object>> values;
    private final String currentField;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> values, String currentField) {
        super(source);
        this.values = values;
        this.currentField = currentField;
    }

    /** The common filter the user changed last, as {"FieldName": [name], "Value": [values]}, or null. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentField == null ? null : getCurrentCommonFilter(currentField);
    }

    public SearchClickEvent getSearchClickEvent() {
        return new SearchClickEvent(values);
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return new HashMap<>(getSearchClickEvent().getFilterValues());
    }

    public Object getFilterValue(String fieldName) {
        List<Object> v = values.get(fieldName);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public List<Object> getFilterValues(String fieldName) {
        return values.get(fieldName);
    }

    /** The common filter whose field name starts with the given key, as {"FieldName": [...], "Value": [...]}. */
    public Map<String, List<Object>> getCurrentCommonFilter(String key) {
        for (Map.Entry<String, List<Object>> e : values.entrySet()) {
            if (e.getKey().startsWith(key)) {
                Map<String, List<Object>> item = new HashMap<>();
                item.put("FieldName", new ArrayList<>(List.of(e.getKey())));
                item.put("Value", new ArrayList<>(e.getValue()));
                return item;
            }
        }
        return null;
    }
}
