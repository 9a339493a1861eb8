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

    /** The selected rows of bills (one per bill, its first selected row). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (ListSelectedRow row : this) {
            if (seen.add(kd.bos.standin.Values.key(row.getPrimaryKeyValue()))) {
                rows.add(row);
            }
        }
        return rows;
    }

    public java.util.List<String> getBillNoList() {
        return stream().map(ListSelectedRow::getBillNo).collect(java.util.stream.Collectors.toList());
    }
}
