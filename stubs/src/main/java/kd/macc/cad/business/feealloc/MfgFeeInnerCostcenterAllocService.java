// Replacement of the kd.macc.cad module's MfgFeeInnerCostcenterAllocService: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.ExecuteResult;

/**
 * Allocation within a cost centre: the centre's collected fees of the period (audited cad_mfgfeebill: org,
 * costaccount, period, appnum, entryentity.costcenter, entryentity.amount) are spread over the centre's cost
 * objects by their completed quantity of the period (audited cad_factnedoutputbill: entryentity.costobject,
 * entryentity.qty; cad_costobject.costcenter). One bill per centre (cad_mfgfeeallocco: billno, org, costaccount,
 * period, appnum, costcenter, amount, allocstatus (B allocated, C once confirmed by op_confirm; A when the centre has
 * no completed output),
 * billstatus A; entryentity: costobject, qty, amount).
 */
public class MfgFeeInnerCostcenterAllocService {

    private static final String TARGET = "cad_mfgfeeallocco";

    private QFilter scope(MfgFeeAllocImportParam param) {
        QFilter filter = new QFilter("org", "=", param.getOrg());
        filter.and("costaccount", "=", param.getCostaccount());
        filter.and("period", "=", param.getPeriod());
        filter.and("appnum", "=", param.getAppnum());
        return filter;
    }

    /** Whether the entity holds bills of the param's org, cost account, period and app. */
    public boolean isBillHasData(MfgFeeAllocImportParam param, String entity) {
        return QueryServiceHelper.exists(entity, scope(param).toArray());
    }

    /** Deletes the in-centre allocation bills of the param's org, cost account, period and app. */
    public void deleteInnerCostcenterBills(MfgFeeAllocImportParam param) {
        DeleteServiceHelper.delete(TARGET, scope(param).toArray());
    }

    /** Makes one allocation bill per cost centre with fees; the result counts the bills made. */
    public ExecuteResult feeAllocInnerCostcenterImport(MfgFeeAllocImportParam param, String progressId) {
        QFilter feeFilter = new QFilter("org", "=", param.getOrg());
        feeFilter.and("costaccount", "=", param.getCostaccount());
        feeFilter.and("period", "=", param.getPeriod());
        feeFilter.and("billstatus", "=", "C");
        Map<Long, BigDecimal> fees = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_mfgfeebill",
                "entryentity.costcenter costcenter, entryentity.amount amount", feeFilter.toArray())) {
            fees.merge(row.getLong("costcenter"), row.getBigDecimal("amount"), BigDecimal::add);
        }
        Map<Long, Map<Long, BigDecimal>> basis = completedQty(feeFilter);
        List<DynamicObject> bills = new ArrayList<>();
        for (Map.Entry<Long, BigDecimal> fee : fees.entrySet()) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(TARGET);
            bill.set("billno", "CO-" + param.getCostaccount() + "-" + param.getPeriod() + "-" + (bills.size() + 1));
            bill.set("org", Store.row("bos_org", param.getOrg()));
            bill.set("costaccount", Store.row("cal_bd_costaccount", param.getCostaccount()));
            bill.set("period", Store.row("bd_period", param.getPeriod()));
            bill.set("appnum", param.getAppnum());
            bill.set("costcenter", Store.row("bos_costcenter", fee.getKey()));
            bill.set("amount", fee.getValue());
            bill.set("billstatus", "A");
            Map<Long, BigDecimal> qty = basis.get(fee.getKey());
            BigDecimal total = qty == null ? BigDecimal.ZERO : qty.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            if (total.signum() == 0) {
                bill.set("allocstatus", "A");
            } else {
                bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                BigDecimal rest = fee.getValue();
                int i = 0;
                for (Map.Entry<Long, BigDecimal> co : qty.entrySet()) {
                    i++;
                    BigDecimal amount = i == qty.size() ? rest
                            : fee.getValue().multiply(co.getValue()).divide(total, 2, RoundingMode.HALF_UP);
                    rest = rest.subtract(amount);
                    DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
                    entry.set("costobject", Store.row("cad_costobject", co.getKey()));
                    entry.set("qty", co.getValue());
                    entry.set("amount", amount);
                }
            }
            bills.add(bill);
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        ExecuteResult result = new ExecuteResult();
        result.setSuccessQty(bills.size());
        return result;
    }

    /** Cost centre to its cost objects' completed quantity in the org, cost account and period. */
    private Map<Long, Map<Long, BigDecimal>> completedQty(QFilter filter) {
        Map<Long, Map<Long, BigDecimal>> basis = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_factnedoutputbill",
                "entryentity.costobject costobject, entryentity.costobject.costcenter costcenter, entryentity.qty qty", filter.toArray())) {
            basis.computeIfAbsent(row.getLong("costcenter"), c -> new LinkedHashMap<>())
                    .merge(row.getLong("costobject"), row.getBigDecimal("qty"), BigDecimal::add);
        }
        return basis;
    }

    /** The ids of the param's in-centre allocation bills with the given allocation status. */
    public List<Long> getCoEntityBillIds(MfgFeeAllocImportParam param, String allocStatus) {
        QFilter filter = scope(param);
        filter.and("allocstatus", "=", allocStatus);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(TARGET, "id", filter.toArray(), "billno")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
