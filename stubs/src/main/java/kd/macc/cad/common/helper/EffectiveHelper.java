// Replacement of the kd.macc.cad module's EffectiveHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;

/** The effect status (effectstatus: "1" in effect, "0" history) of bills that take effect by version. */
public class EffectiveHelper {

    /** Gives the list's common filter an "effectstatus" column (added when missing) with its two values, "1" by default. Reads no entity. */
    public static void buildEffectStatusFilterColumn(FilterContainerInitArgs args) {
        List<FilterColumn> columns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        CommonFilterColumn column = null;
        for (FilterColumn c : columns) {
            if ("effectstatus".equals(c.getFieldName()) && c instanceof CommonFilterColumn) {
                column = (CommonFilterColumn) c;
            }
        }
        if (column == null) {
            column = new CommonFilterColumn("effectstatus");
            columns.add(column);
        }
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("生效", "EffectiveHelper_0", "macc-cad-common")), "1"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("失效", "EffectiveHelper_1", "macc-cad-common")), "0"));
        column.setComboItems(items);
        column.setDefaultValue("1");
    }
}
