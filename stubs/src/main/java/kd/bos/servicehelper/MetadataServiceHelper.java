// Stand-in of the host platform's metadata service helper.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Types;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Types.main(entity);
    }
}
