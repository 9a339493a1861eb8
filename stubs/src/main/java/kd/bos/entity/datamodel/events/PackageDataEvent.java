// Stand-in of the host platform's package data event.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {
    private final Object rowData;
    private Object formatValue;

    public PackageDataEvent(Object source, Object rowData) {
        super(source);
        this.rowData = rowData;
    }

    public kd.bos.dataentity.entity.DynamicObject getRowData() {
        return (kd.bos.dataentity.entity.DynamicObject) rowData;
    }

    private final java.util.List<String> noLinkKey = new java.util.ArrayList<>();

    /** The column keys whose cells of this row show no hyperlink. */
    public java.util.List<String> getNoLinkKey() {
        return noLinkKey;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
