// Stand-in of the host platform's after delete row event args.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterDeleteRowEventArgs extends EventObject {
    private final String entryKey;
    private final int[] rows;

    public AfterDeleteRowEventArgs(Object source, String entryKey, int[] rows) {
        super(source);
        this.entryKey = entryKey;
        this.rows = rows;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getEntryProp() {
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(entryKey);
    }

    public int[] getRowIndexs() {
        return rows;
    }
}
