// Stand-in of the host platform's search click event.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchClickEvent {
    private final Map<String, List<Object>> values;

    public SearchClickEvent(Map<String, List<Object>> values) {
        this.values = values;
    }

    /** The search's common filter values: {"customfilter": [{"FieldName": [name], "Value": [values]}]}. */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : values.entrySet()) {
            Map<String, List<Object>> item = new HashMap<>();
            item.put("FieldName", new ArrayList<>(List.of(e.getKey())));
            item.put("Value", new ArrayList<>(e.getValue()));
            custom.add(item);
        }
        Map<String, List<Map<String, List<Object>>>> map = new HashMap<>();
        map.put("customfilter", custom);
        return map;
    }
}
