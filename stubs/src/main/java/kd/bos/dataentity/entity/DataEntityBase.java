// Stand-in of the host platform's base of data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    private final DataEntityState state = new DataEntityState();

    public abstract Object getPkValue();

    public DataEntityState getDataEntityState() {
        return state;
    }
}
