// Replacement of the kd.macc.cad module's CalcRptHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Store;

/** The cost calculation reports' filters (org, manuorg, costaccount, currency, fperiod, fcostcenter, fcostobject, fmaterial, fbizstatus). */
public class CalcRptHelper {

    /**
     * The filter item's value as the reports compare it: a reference gives its id, a multi-select its ids (rows
     * that wrap their record through fbasedataid give that record's id), other values stay. Reads no entity.
     */
    public static Object getFilterItemValue(FilterInfo filterInfo, String key) {
        return plain(filterInfo == null ? null : filterInfo.getValue(key));
    }

    /** Whether every listed filter item has a value. Reads no entity. */
    public static boolean verifyMustInput(ReportQueryParam queryParam, List<String> props) {
        for (String prop : props) {
            Object v = getFilterItemValue(queryParam.getFilter(), prop);
            if (v == null || (v instanceof String && ((String) v).trim().isEmpty())
                    || (v instanceof Number && ((Number) v).longValue() == 0L && !(v instanceof java.math.BigDecimal))
                    || (v instanceof Collection && ((Collection<?>) v).isEmpty())) {
                return false;
            }
        }
        return true;
    }

    /** The current period of the org's cost account, 0 when it has none. Reads cal_sysctrlentity (org, entry.costaccount, entry.currentperiod). */
    public static Long getCurrPeriod(Long orgId, Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("entry.costaccount", "=", costAccountId)});
        return row == null ? 0L : row.getLong("currentperiod");
    }

    /** The currency of the cost account's calculation policy, 0 when it has none. Reads cal_bd_costaccount (calpolicy) and cal_bd_calpolicy (currency). */
    public static Long getCurrency(DynamicObject costAccount) {
        if (costAccount == null) {
            return 0L;
        }
        DynamicObject account = costAccount.getDataEntityType().hasProperty("calpolicy") ? costAccount
                : Store.row("cal_bd_costaccount", costAccount.getPkValue());
        DynamicObject calpolicy = account == null ? null : account.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            return 0L;
        }
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[]{new QFilter("id", "=", calpolicy.getPkValue())});
        return row == null ? 0L : row.getLong("currency");
    }

    /**
     * Filter on sca_calcresult from the report's filter: org, costaccount, currency, period in fperiod, costcenter
     * in fcostcenter, bizstatus in fbizstatus, costobject.manuorg in manuorg, and the cost objects (fcostobject) and
     * materials (fmaterial) on the entry's calculation object (entryentity.obj) when entry is true, else on the
     * head's costobject. Empty items do not narrow.
     */
    public static QFilter getQFilter(ReportQueryParam queryParam, boolean entry) {
        FilterInfo filter = queryParam.getFilter();
        QFilter qf = new QFilter("org", "=", getFilterItemValue(filter, "org"));
        and(qf, "costaccount", getFilterItemValue(filter, "costaccount"));
        and(qf, "currency", getFilterItemValue(filter, "currency"));
        and(qf, "period", getFilterItemValue(filter, "fperiod"));
        and(qf, "costcenter", getFilterItemValue(filter, "fcostcenter"));
        and(qf, "costobject.manuorg", getFilterItemValue(filter, "manuorg"));
        Object bizStatus = getFilterItemValue(filter, "fbizstatus");
        if (bizStatus instanceof String) {
            List<Object> statuses = new ArrayList<>();
            for (String s : ((String) bizStatus).split(",")) {
                if (!s.trim().isEmpty()) {
                    statuses.add(s.trim());
                }
            }
            bizStatus = statuses;
        }
        and(qf, "bizstatus", bizStatus);
        String object = entry ? "entryentity.obj" : "costobject";
        and(qf, object, getFilterItemValue(filter, "fcostobject"));
        and(qf, object + ".material", getFilterItemValue(filter, "fmaterial"));
        return qf;
    }

    private static void and(QFilter qf, String field, Object value) {
        if (value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                || (value instanceof Number && ((Number) value).longValue() == 0L) || "".equals(value)) {
            return;
        }
        if (value instanceof Collection) {
            qf.and(field, "in", new ArrayList<>((Collection<?>) value));
        } else {
            qf.and(field, "=", value);
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object inner = o.values().get("fbasedataid");
            return inner instanceof DynamicObject ? ((DynamicObject) inner).getPkValue() : inner != null ? inner : o.getPkValue();
        }
        if (v instanceof Object[]) {
            v = Arrays.asList((Object[]) v);
        }
        if (v instanceof Collection) {
            List<Object> ids = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                Object id = plain(o);
                if (id != null) {
                    ids.add(id);
                }
            }
            return ids;
        }
        return v;
    }
}
