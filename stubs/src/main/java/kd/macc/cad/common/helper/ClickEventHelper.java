// Replacement of the kd.macc.cad module's ClickEventHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerSearchClickArgs;

/** The common filters of a list: what a column has selected, and dropping a filter from a search. */
public class ClickEventHelper {

    /** The values the common filter column has selected (a list), or null when it is no filter column. Reads no entity. */
    public static Object getSelectValue(Class<?> columnClass, Object column) {
        if (column instanceof FilterColumn && columnClass.isInstance(column)) {
            return new ArrayList<>(((FilterColumn) column).getDefaultValues());
        }
        return null;
    }

    /** Drops the field's values from the search: its entry of the "customfilter" list and its own values. Reads no entity. */
    public static void deleteCustomFilter(FilterContainerSearchClickArgs args, String fieldName) {
        Object custom = ((Map<?, ?>) args.getSearchClickEvent().getFilterValues()).get("customfilter");
        if (custom instanceof List) {
            ((List<?>) custom).removeIf(item -> item instanceof Map
                    && ((Map<?, ?>) item).get("FieldName") instanceof List
                    && !((List<?>) ((Map<?, ?>) item).get("FieldName")).isEmpty()
                    && fieldName.equals(String.valueOf(((List<?>) ((Map<?, ?>) item).get("FieldName")).get(0))));
        }
        List<Object> own = args.getFilterValues(fieldName);
        if (own != null) {
            own.clear();
        }
    }
}
