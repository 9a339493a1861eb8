/*
 * Loads the cost parameter that carries the cost-restoration dimension for one org and cost book,
 * returning its id, dimension and calculation range.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本还原：成本参数
 */
public class CostReductHelper {

    /**
     * 核算组织、成本账簿在应用下维护了成本还原计算维度的成本参数（cad_sysparam：accountorg, costaccount, appnum,
     * restoredimension, restorecalcrange），没有时为 null
     */
    public static DynamicObject getCostParam(Long orgId, Long costAccountId, String appNum) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("accountorg", "=", orgId));
        filters.add(new QFilter("costaccount", "=", costAccountId));
        // A blank appNum leaves the app out of the filter, so parameters of any app can match.
        if (!CadEmptyUtils.isEmpty(appNum)) {
            filters.add(new QFilter("appnum", "=", appNum));
        }
        // Together these two conditions keep only parameters whose restoration dimension is
        // neither blank nor null.
        filters.add(new QFilter("restoredimension", "!=", ""));
        filters.add(new QFilter("restoredimension", "is not null", null));
        return QueryServiceHelper.queryOne("cad_sysparam", "id,restoredimension,restorecalcrange",
                filters.toArray(new QFilter[0]));
    }
}
