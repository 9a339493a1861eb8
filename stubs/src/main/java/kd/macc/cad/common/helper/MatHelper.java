// Replacement of the kd.macc.cad module's MatHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MatHelper {

    /** Material id to the id of its base unit, for the given materials. Reads bd_material (id, baseunit). */
    public static Map<Long, Long> getMatBaseUnit(Set<Long> materialIds) {
        Map<Long, Long> units = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id, baseunit",
                new QFilter[]{new QFilter("id", "in", materialIds)})) {
            if (row.getLong("baseunit") != 0L) {
                units.put(row.getLong("id"), row.getLong("baseunit"));
            }
        }
        return units;
    }
}
