// Stand-in of the host platform's i list model.
package kd.bos.entity.datamodel;

public interface IListModel {
    String getEntityId();
}
