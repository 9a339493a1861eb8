// Stand-in of the host platform's control filters: the filter values of a list's filter controls by field.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<ControlFilter>> filtersListMap = new LinkedHashMap<>();

    public Map<String, List<ControlFilter>> getFiltersListMap() {
        return filtersListMap;
    }
}
