// Replacement of the kd.macc.cad module's CostCloseAccountHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Store;

/** Closing of the books per accounting org, production org and cost account (sca_closeaccounttable). */
public class CostCloseAccountHelper {

    /**
     * Whether the period is closed for the org, production org and cost account: a sca_closeaccounttable row
     * (calorg, manuorg, costaccount, closeperiod) whose closeperiod is this period or a later one (bd_period begindate).
     */
    public static boolean checkIsCloseAccount(Long orgId, Long manuOrgId, Long costAccountId, Long periodId) {
        QFilter filter = new QFilter("calorg", "=", orgId).and("manuorg", "=", manuOrgId)
                .and("costaccount", "=", costAccountId);
        DynamicObject period = Store.row("bd_period", periodId);
        Date begin = period == null ? null : period.getDate("begindate");
        for (DynamicObject row : QueryServiceHelper.query("sca_closeaccounttable",
                "closeperiod, closeperiod.begindate closebegin", new QFilter[]{filter})) {
            if (row.getLong("closeperiod") == 0L) {
                continue;
            }
            if (periodId != null && row.getLong("closeperiod") == periodId) {
                return true;
            }
            Date closeBegin = row.getDate("closebegin");
            if (begin != null && closeBegin != null && !closeBegin.before(begin)) {
                return true;
            }
        }
        return false;
    }
}
