// Stand-in machinery: a list's columns ("listColumns" in the forms' metadata). Gives the list plug-ins their data
// provider (beforeCreateListDataProvider) and each shown cell to packageData, as the platform does when it draws a
// page, and returns the lines the runner prints.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

public final class ListColumns {

    private ListColumns() {
    }

    /** The printed cells of the list's rows, one line per row (per entry row when a column is an entry's field). */
    public static List<String> lines(View view, List<DynamicObject> bills) {
        List<String> out = new ArrayList<>();
        List<String> columns = Forms.names(view.getFormId(), "listColumns");
        if (columns.isEmpty()) {
            return out;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject bill : bills) {
            String entry = null;
            for (String c : columns) {
                if (c.contains(".") && Forms.entries(view.getFormId()).contains(c.substring(0, c.indexOf('.')))) {
                    entry = c.substring(0, c.indexOf('.'));
                }
            }
            List<DynamicObject> entryRows = entry == null ? null : bill.getDynamicObjectCollection(entry);
            for (int i = 0; i < (entryRows == null ? 1 : entryRows.size()); i++) {
                DynamicObject row = new DynamicObject(bill.getDataEntityType());
                row.set("id", bill.getPkValue());
                for (String c : columns) {
                    Object value;
                    if (entry != null && c.startsWith(entry + ".")) {
                        value = entryRows.get(i).get(c.substring(entry.length() + 1));
                    } else {
                        value = c.contains(".") ? null : bill.get(c);
                    }
                    row.values().put(c, value);
                }
                row.values().put("org.id", bill.getDynamicObject("org") == null ? null : bill.getDynamicObject("org").getPkValue());
                rows.add(row);
            }
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
        for (AbstractFormPlugin p : view.plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        }
        ListDataProvider provider = args.getListDataProvider() instanceof ListDataProvider
                ? (ListDataProvider) args.getListDataProvider() : new ListDataProvider();
        provider.setRows(rows);
        for (DynamicObject row : provider.getData(0, -1)) {
            StringBuilder line = new StringBuilder();
            for (String c : columns) {
                PackageDataEvent event = new PackageDataEvent(new ColumnDesc(c), row);
                for (AbstractFormPlugin p : view.plugins()) {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).packageData(event);
                    }
                }
                Object value = event.getFormatValue() != null ? event.getFormatValue() : row.values().get(c);
                line.append(line.length() == 0 ? "" : ", ").append(c).append("=")
                        .append(value instanceof DynamicObject ? Values.text((DynamicObject) value) : value);
            }
            out.add(line.toString());
        }
        return out;
    }
}
