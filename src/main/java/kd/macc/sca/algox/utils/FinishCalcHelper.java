/*
 * Works out which cost objects a period-end or settlement run covers. getRangeCostObject builds
 * the base set from billstatus C cost objects under the args' org and cost account, narrowed by
 * cost centers and production orgs when given. getWipCostObject and getFinishedCostObject then
 * keep only objects that have matching planned-output or completion bills, bounded by the period
 * dates from PeriodHelper. Each of these calls runs the range query again. initGroupCalcParam only
 * fills costAccountId, which none of these filters read; they use costAcctId.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 期末计算、完工结算的计算范围：参与计算的成本核算对象
 */
public class FinishCalcHelper {

    /**
     * 按计算参数过滤实体的组织与账簿（集团账簿取其成员组织，账簿为本账簿或空）；成本核算对象另按所选生产组织过滤
     */
    public static QFilter getGroupOrgCostaccountQFilter(CalcDataArgs args, String entity) {
        QFilter filter = GroupCostHelper.getGroupOrgCostaccountQFilter(args.getOrgId(), args.getCostAcctId(), entity);
        // Production orgs narrow only cost objects; for any other entity the filter carries just
        // the org and account terms. A null or empty set means no narrowing.
        if ("cad_costobject".equals(entity) && args.getManuOrgIds() != null && !args.getManuOrgIds().isEmpty()) {
            filter.and("manuorg", "in", args.getManuOrgIds());
        }
        return filter;
    }

    /**
     * 期末在产品范围：范围内已审核的成本核算对象，且有截至期末已审核的计划产量单
     */
    public static Set<Long> getWipCostObject(CalcDataArgs args) {
        Set<Long> costObjects = getRangeCostObject(args);
        Set<Long> wip = new HashSet<>(costObjects.size());
        // An empty range returns the fresh empty set without querying bills.
        if (costObjects.isEmpty()) {
            return wip;
        }
        QFilter filter = new QFilter("costobject", "in", costObjects).and("billstatus", "=", "C");
        // Only the period end is applied here, so a C-status planned output bill dated in any
        // earlier period also counts. A null period or missing dates drops the date bound
        // entirely.
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(args.getPeriodId());
        if (dates != null) {
            filter.and("bizdate", "<=", dates[1]);
        }
        for (DynamicObject row : QueryServiceHelper.query("cad_plannedoutputbill", "costobject", filter.toArray())) {
            wip.add(row.getLong("costobject"));
        }
        return wip;
    }

    /**
     * 完工范围：范围内已审核的成本核算对象，且有本期记账的已审核完工入库单分录
     */
    public static Set<Long> getFinishedCostObject(CalcDataArgs args) {
        Set<Long> costObjects = getRangeCostObject(args);
        Set<Long> finished = new HashSet<>(costObjects.size());
        if (costObjects.isEmpty()) {
            return finished;
        }
        QFilter filter = new QFilter("entryentity.costobject", "in", costObjects).and("billstatus", "=", "C");
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(args.getPeriodId());
        // Both bounds apply, so only entries booked inside the period count. Without period dates,
        // any C-status completion entry counts.
        if (dates != null) {
            filter.and("bookdate", ">=", dates[0]).and("bookdate", "<=", dates[1]);
        }
        for (DynamicObject row : QueryServiceHelper.query("cad_factnedoutputbill", "entryentity.costobject costobject", filter.toArray())) {
            // Only rows whose cost object is in the range set are kept, whatever else the query
            // returns.
            if (costObjects.contains(row.getLong("costobject"))) {
                finished.add(row.getLong("costobject"));
            }
        }
        return finished;
    }

    /**
     * 集团账簿时补齐账簿参数：未指定 costAccountId 的取 costAcctId
     */
    public static void initGroupCalcParam(CalcDataArgs args) {
        // An explicitly set costAccountId is kept; null args are ignored.
        if (args != null && args.getCostAccountId() == null) {
            args.setCostAccountId(args.getCostAcctId());
        }
    }

    /**
     * Always returns a new set, empty rather than null when nothing matches.
     */
    private static Set<Long> getRangeCostObject(CalcDataArgs args) {
        QFilter filter = getGroupOrgCostaccountQFilter(args, "cad_costobject");
        filter.and("billstatus", "=", "C");
        List<Long> costCenterIds = args.getCostCenterIds();
        if (costCenterIds != null && !costCenterIds.isEmpty()) {
            filter.and("costcenter", "in", costCenterIds);
        }
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
