// Stand-in machinery: a list's columns ("listColumns" in the forms' metadata), the columns handed to the list
// plug-ins' beforeCreateListColumns. Gives the list plug-ins their data provider (beforeCreateListDataProvider) and
// each shown cell to packageData, as the platform does when it draws a page, and returns the lines the runner prints:
// the columns (hidden, frozen, changed caption), then the cells (a cell without its link marked).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

public final class ListColumns {

    private ListColumns() {
    }

    /** A list column: its field key (also its string form), visibility, caption and whether it is frozen. */
    private static final class Column implements IListColumn {
        private final String key;
        private int visible = 1;
        private LocaleString caption;
        private boolean fixed;

        Column(String key) {
            this.key = key;
        }

        public String getListFieldKey() {
            return key;
        }

        public void setVisible(int visible) {
            this.visible = visible;
        }

        public int getVisible() {
            return visible;
        }

        public void setCaption(LocaleString caption) {
            this.caption = caption;
        }

        public LocaleString getCaption() {
            return caption;
        }

        public void setFixed(boolean fixed) {
            this.fixed = fixed;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /** The list's columns as its metadata names them. */
    public static List<IListColumn> columns(String formId) {
        List<IListColumn> out = new ArrayList<>();
        Forms.names(formId, "listColumns").forEach(c -> out.add(new Column(c)));
        return out;
    }

    /** The list's columns and the printed cells of its rows, one line per row (per entry row when a column is an
     *  entry's field); the columns are those the plug-ins left (null: none). */
    public static List<String> lines(View view, List<DynamicObject> bills, List<IListColumn> listColumns) {
        List<String> out = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        List<String> state = new ArrayList<>();
        for (IListColumn c : listColumns == null ? List.<IListColumn>of() : listColumns) {
            if (c.getVisible() != 0) {
                columns.add(c.getListFieldKey());
                state.add(c.getListFieldKey() + (((Column) c).fixed ? " (frozen)" : "")
                        + (c.getCaption() == null ? "" : " \"" + c.getCaption() + "\""));
            }
        }
        List<String> hidden = Forms.names(view.getFormId(), "listColumns");
        hidden.removeAll(columns);
        if (columns.isEmpty()) {
            return out;
        }
        out.add("columns " + state + (hidden.isEmpty() ? "" : ", hidden " + hidden));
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
                        value = bill.get(c);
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
                        .append(Values.text(value))
                        .append(event.getNoLinkKey().contains(c) ? " (no link)" : "");
            }
            out.add(line.toString());
        }
        return out;
    }
}
