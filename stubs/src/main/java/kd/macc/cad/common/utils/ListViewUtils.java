// Replacement of the kd.macc.cad module's ListViewUtils: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;

public class ListViewUtils {

    /**
     * Drops the list columns whose field keys are given and returns the columns as they were before,
     * so that a caller can put them back later with setListColumns. Reads no entity.
     */
    public static List<IListColumn> hiddenListColumn(BeforeCreateListColumnsArgs args, Set<String> fieldKeys) {
        List<IListColumn> before = new ArrayList<>(args.getListColumns());
        List<IListColumn> kept = new ArrayList<>();
        for (IListColumn column : before) {
            if (!fieldKeys.contains(column.getListFieldKey())) {
                kept.add(column);
            }
        }
        args.setListColumns(kept);
        return before;
    }
}
