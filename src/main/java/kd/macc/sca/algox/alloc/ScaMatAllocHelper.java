/*
 * Imports approved material consumption collection entries of the current period into allocation
 * bills, then allocates them. For each cost account map, toAlloc gets the period dates and
 * collects the entry ids already imported. It builds one new bill per remaining non-zero entry
 * with newBill, saves the bills, and queues those of alloctype 1. After all accounts are
 * processed, a single MatAllocHelper.doAlloc call allocates the queue. Its errors join the period
 * errors in the result's reasonMap and errorList.
 */
package kd.macc.sca.algox.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.output.AllocResult;

/**
 * 材料耗用分配引入：把成本账簿当前期间已审核的材料耗用归集单（sca_matusecollect，入账日期 bookdate 在期间内）分录，
 * 逐行生成材料耗用分配单（sca_matalloc，每个归集分录一张，已引入的不再引入），再按分配标准分配（{@link MatAllocHelper#doAlloc}）。
 * 归集分录已指定成本计算对象的直接计入该对象（分配类型 2）。
 */
public class ScaMatAllocHelper {

    /**
     * costAccountList 每项：org, manuorg, costaccountId, currentperiodId, currencyId, appnum。
     * 结果 reasonMap：success, successQty, false, useAmountIsEmptyTip；未能分配的单据在 errorList，并标记 reportContainError。
     */
    public static AllocResult toAlloc(List<Map<String, Object>> costAccountList, String progressId) {
        AllocResult result = new AllocResult();
        Map<String, String> reasonMap = new HashMap<>();
        List<String[]> errorList = new ArrayList<>();
        // imported counts every new bill, including those charged directly; zeroQty counts entries
        // skipped for zero quantity.
        int imported = 0;
        int zeroQty = 0;
        Set<Long> toAlloc = new LinkedHashSet<>();
        for (Map<String, Object> account : costAccountList) {
            long org = toLong(account.get("org"));
            long manuOrg = toLong(account.get("manuorg"));
            long costAccount = toLong(account.get("costaccountId"));
            long periodId = toLong(account.get("currentperiodId"));
            // A missing appnum defaults to sca.
            String appNum = account.get("appnum") == null ? "sca" : account.get("appnum").toString();
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
            // Without period dates, the account is reported in errorList under its costaccountnum
            // value and skipped; String.valueOf writes null when that key is absent.
            if (dates == null) {
                errorList.add(new String[]{String.valueOf(account.get("costaccountnum")),
                        ResManager.loadKDString("获取当前期间失败。", "ScaMatAllocHelper_0", "macc-sca-form")});
                continue;
            }
            QFilter filter = new QFilter("org", "=", org);
            QFilter accountFilter = new QFilter("costaccount", "=", costAccount);
            // Collections with no cost account (0) are picked up for every cost account of the
            // organization.
            accountFilter.or("costaccount", "=", 0L);
            filter.and(accountFilter);
            filter.and("billstatus", "=", "C");
            filter.and("appnum", "=", appNum);
            filter.and("bookdate", ">=", dates[0]);
            filter.and("bookdate", "<=", dates[1]);
            // A manuorg of 0 leaves manufacturing organizations unrestricted.
            if (manuOrg != 0L) {
                filter.and("manuorg", "=", manuOrg);
            }
            Set<Long> done = new HashSet<>();
            // The already-imported check uses only organization and cost account, not period, so
            // an entry imported once is never imported again. matcollect holds the collection
            // entry id written by newBill.
            for (DynamicObject row : QueryServiceHelper.query("sca_matalloc", "matcollect",
                    new QFilter[]{new QFilter("org", "=", org), new QFilter("costaccount", "=", costAccount)})) {
                done.add(row.getLong("matcollect"));
            }
            DynamicObject costAccountObj = BusinessDataServiceHelper.loadSingle(costAccount, "cal_bd_costaccount");
            DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
            DynamicObject currency = toLong(account.get("currencyId")) == 0L ? null
                    : BusinessDataServiceHelper.loadSingle(toLong(account.get("currencyId")), "bd_currency");
            List<DynamicObject> bills = new ArrayList<>();
            for (DynamicObject use : BusinessDataServiceHelper.load("sca_matusecollect", "id", filter.toArray(), "billno")) {
                for (DynamicObject entry : use.getDynamicObjectCollection("entryentity")) {
                    if (done.contains(MatAllocHelper.refId(entry, "id"))) {
                        continue;
                    }
                    // Only an exactly zero quantity is skipped; negative quantities are imported.
                    if (entry.getBigDecimal("qty").signum() == 0) {
                        zeroQty++;
                        continue;
                    }
                    bills.add(newBill(use, entry, costAccountObj, period, currency, appNum));
                }
            }
            if (!bills.isEmpty()) {
                // Bills are saved before they are queued because doAlloc reloads them by id.
                SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
            }
            imported += bills.size();
            for (DynamicObject bill : bills) {
                // Bills of alloctype 2 already carry their single row and status B, so they are
                // not queued.
                if ("1".equals(bill.getString("alloctype"))) {
                    toAlloc.add(MatAllocHelper.refId(bill, "id"));
                }
            }
        }
        // Called once for all accounts; with an empty queue it returns an empty list at once.
        List<String[]> allocErrors = MatAllocHelper.doAlloc(toAlloc);
        errorList.addAll(allocErrors);
        // Only allocation failures set reportContainError; period failures still set success to
        // false below.
        result.setReportContainError(!allocErrors.isEmpty());
        reasonMap.put("successQty", String.valueOf(imported));
        reasonMap.put("success", String.format(ResManager.loadKDString("引入材料耗用分配单%1$s张，分配成功%2$s张。",
                "ScaMatAllocHelper_1", "macc-sca-form"), imported, toAlloc.size() - allocErrors.size()));
        if (zeroQty > 0) {
            reasonMap.put("useAmountIsEmptyTip", String.format(ResManager.loadKDString("%s行材料耗用数量为0，未引入。",
                    "ScaMatAllocHelper_2", "macc-sca-form"), zeroQty));
        }
        if (!errorList.isEmpty()) {
            result.setSuccess(false);
            StringBuilder text = new StringBuilder();
            for (String[] error : errorList) {
                // Each error becomes its number, a full-width colon and its reason, one per line.
                text.append(text.length() == 0 ? "" : "\n").append(error[0]).append("：").append(error[1]);
            }
            reasonMap.put("false", text.toString());
        }
        result.setReasonMap(reasonMap);
        result.setErrorList(errorList);
        return result;
    }

    private static DynamicObject newBill(DynamicObject use, DynamicObject entry, DynamicObject costAccount,
            DynamicObject period, DynamicObject currency, String appNum) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
        // The bill number is the collection bill number plus "-" and the entry seq, so each entry
        // gets its own number.
        bill.set("billno", use.getString("billno") + "-" + entry.getInt("seq"));
        bill.set("org", use.get("org"));
        bill.set("costaccount", costAccount);
        bill.set("period", period);
        bill.set("currency", currency);
        bill.set("manuorg", use.get("manuorg"));
        bill.set("costcenter", use.get("costcenter"));
        bill.set("material", entry.get("material"));
        bill.set("matversion", entry.get("matversion"));
        bill.set("auxpty", entry.get("auxpty"));
        bill.set("project", entry.get("project"));
        bill.set("qty", entry.getBigDecimal("qty"));
        // Stores the collection entry's primary key; toAlloc reads it back into its
        // already-imported set.
        bill.set("matcollect", entry.getPkValue());
        bill.set("matcollectbillno", use.getString("billno"));
        bill.set("appnum", appNum);
        bill.set("billstatus", "A");
        bill.set("vouchernum", "");
        DynamicObject costObject = entry.getDynamicObject("costobject");
        // A collection entry with its own cost object gets one row with the full quantity and rate
        // 1, and status B. doAlloc skips such bills both for costobject and for alloctype 2.
        if (costObject != null) {
            // 耗用已指定成本计算对象：直接计入
            bill.set("alloctype", "2");
            bill.set("costobject", costObject);
            bill.set("allocstatus", MatAllocHelper.ALLOCSTATUS_ALLOC);
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("costobejctentry", costObject);
            row.set("material", costObject.get("material"));
            row.set("qty", entry.getBigDecimal("qty"));
            row.set("rate", BigDecimal.ONE);
        } else {
            // Leaves the bill with no rows and status A for doAlloc to fill.
            bill.set("alloctype", "1");
            bill.set("allocstatus", MatAllocHelper.ALLOCSTATUS_NOTALLOC);
        }
        return bill;
    }

    private static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        // Non-number values are parsed from their text, so non-numeric text throws
        // NumberFormatException.
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }
}
