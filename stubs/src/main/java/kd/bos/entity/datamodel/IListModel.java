// Stand-in of the host platform's i list model.
package kd.bos.entity.datamodel;

public interface IListModel {
    String getEntityId();

    default kd.bos.entity.MainEntityType getDataEntityType() {
        return kd.bos.standin.Types.main(getEntityId());
    }
}
