// Stand-in of the host platform's search click event: the search's live filter values.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class SearchClickEvent {

    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }

    /** The search's common filter values: {"customfilter": [{"FieldName": [name], "Value": [values]}]}. */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
