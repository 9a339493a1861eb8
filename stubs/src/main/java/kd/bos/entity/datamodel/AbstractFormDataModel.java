// Stand-in of the host platform's abstract form data model.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
