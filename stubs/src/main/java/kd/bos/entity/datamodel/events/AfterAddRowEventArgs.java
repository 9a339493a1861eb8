// Stand-in of the host platform's after add row event args.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterAddRowEventArgs extends EventObject {
    private final String entryKey;
    private final int[] rows;

    public AfterAddRowEventArgs(Object source, String entryKey, int[] rows) {
        super(source);
        this.entryKey = entryKey;
        this.rows = rows;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getEntryProp() {
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(entryKey);
    }

    public int[] getRowDataEntities() {
        return rows;
    }

    public int getInsertRow() {
        return rows.length == 0 ? -1 : rows[0];
    }
}
