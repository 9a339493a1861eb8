// Stand-in of the host platform's filter container search click args.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private final Map<String, List<Object>> values;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> values) {
        super(source);
        this.values = values;
    }

    public SearchClickEvent getSearchClickEvent() {
        return new SearchClickEvent(values);
    }

    public Map<String, Object> getFilterValues() {
        return getSearchClickEvent().getFilterValues();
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
