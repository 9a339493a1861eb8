// Stand-in of the host platform's filter container init args.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(Object source, List<FilterColumn> columns) {
        super(source);
        this.event = new FilterContainerInitEvent(columns);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : event.getCommonFilterColumns()) {
            if (c.getFieldName().equals(fieldName)) {
                return c;
            }
        }
        return null;
    }
}
