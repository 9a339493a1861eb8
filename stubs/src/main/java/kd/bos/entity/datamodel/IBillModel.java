// Stand-in of the host platform's i bill model.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
}
