/*
 * Loads the given calculation results, writes one bizstatus to all of them and saves them in one
 * batch; a null or empty id list does nothing.
 */
package kd.macc.sca.algox.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本计算结果（sca_calcresult）
 */
public class CalcResultHelper {

    /**
     * 把计算结果的业务状态改为 status（A 未确认，B 已确认）
     */
    public static void updateBizStatus(List<Object> calcResultIds, String status) {
        if (calcResultIds == null || calcResultIds.isEmpty()) {
            return;
        }
        DynamicObject[] results = BusinessDataServiceHelper.load("sca_calcresult", "id,bizstatus",
                new QFilter[]{new QFilter("id", "in", calcResultIds)});
        for (DynamicObject result : results) {
            // The status is written as given, without checking it against A or B.
            result.set("bizstatus", status);
        }
        SaveServiceHelper.save(results);
    }
}
