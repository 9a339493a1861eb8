// Plain stand-in of the kd.macc.cad module's AI calculation helper (the AI roll-up is a whole engine): the rolling settings only.
package kd.macc.cad.mservice.ai.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AiCalcHelper {

    /** The cost type's rolling settings: bomDays and mftDays (cad_aicalcsetting: costtype, bomdays, mftdays; 0 when none). */
    public static Map<String, Integer> queryRollingSetting(Long costTypeId) {
        DynamicObject row = QueryServiceHelper.queryOne("cad_aicalcsetting", "bomdays, mftdays",
                new QFilter[]{new QFilter("costtype", "=", costTypeId)});
        Map<String, Integer> setting = new HashMap<>();
        setting.put("bomDays", row == null ? 0 : row.getInt("bomdays"));
        setting.put("mftDays", row == null ? 0 : row.getInt("mftdays"));
        return setting;
    }
}
