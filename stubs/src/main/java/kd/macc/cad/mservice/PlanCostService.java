// Plain stand-in of the kd.macc.cad module's plan cost service (the plan cost calculation is a whole engine): a
// relaunch only records a new run on each selected log.
package kd.macc.cad.mservice;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PlanCostService {

    /**
     * Relaunches the plan cost calculation of the selected logs (sca_plancostcalclog): each gets status 02,
     * a new execdate and execlog. Returns {"status": true}.
     */
    public Map<String, Object> selCalc(Collection<Long> logIds, String appNum) {
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_plancostcalclog", "id",
                new QFilter[]{new QFilter("id", "in", logIds)});
        Date now = new Date();
        for (DynamicObject log : logs) {
            log.set("status", "02");
            log.set("execdate", now);
            log.set("execlog", "计划成本重新计算完成。");
        }
        SaveServiceHelper.update(logs);
        Map<String, Object> result = new HashMap<>();
        result.put("status", Boolean.TRUE);
        return result;
    }
}
