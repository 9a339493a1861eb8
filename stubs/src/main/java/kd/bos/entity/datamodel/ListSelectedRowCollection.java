// Stand-in of the host platform's list selected row collection.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(java.util.Collection<ListSelectedRow> rows) {
        super(rows);
    }

    public Object[] getPrimaryKeyValues() {
        java.util.LinkedHashSet<Object> pks = new java.util.LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            pks.add(row.getPrimaryKeyValue());
        }
        return pks.toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).toArray();
    }

    public java.util.List<String> getBillNoList() {
        return stream().map(ListSelectedRow::getBillNo).collect(java.util.stream.Collectors.toList());
    }
}
