/*
 * Runs the pre-calculation checks and records them. doCheck parses the JSON parameter and queries
 * unapproved planned output and completed output bills for the given cost objects. It adds one
 * result entry per item through addItem, saves the result and returns its id. getCheckResult later
 * reads that record back and tests the selected items.
 */
package kd.macc.sca.algox.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.WipCalcCheck;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 计算前合法性检查：按检查参数检查单据审核状态，结果记入检查结果（sca_checkresult，分录 checkitem、ispass、detail）
 */
public class CheckHelper {

    /**
     * 执行检查并保存检查结果，返回检查结果内码。检查项：计划产量单、完工入库单存在未审核单据时不通过。
     */
    public static Long doCheck(String checkParam) {
        JSONObject param = JSONObject.fromObject(checkParam);
        Set<Long> costObjects = new HashSet<>();
        JSONArray ids = param.optJSONArray("costobjects");
        if (ids != null) {
            for (Object id : ids) {
                // Ids pass through String, so numeric and text JSON values both work; non-numeric
                // text throws.
                costObjects.add(Long.valueOf(String.valueOf(id)));
            }
        }
        // Without a period, both queries run with no date limits.
        Date[] dates = param.has("period") ? PeriodHelper.getPeriodStartAndEndTime(param.getLong("period")) : null;

        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("sca_checkresult");
        result.set("taskrecord", param.optLong("taskRecordId"));
        result.set("checkconfig", param.optLong("checkConfigId"));
        result.set("param", checkParam);
        DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");

        // Planned bills count up to the period end by bizdate, with no lower bound.
        QFilter planned = new QFilter("costobject", "in", costObjects).and("billstatus", "!=", "C");
        if (dates != null) {
            planned.and("bizdate", "<=", dates[1]);
        }
        addItem(entries, WipCalcCheck.PLANNEDOUTPUTBILLAUDIT,
                QueryServiceHelper.query("cad_plannedoutputbill", "billno", planned.toArray()));

        QFilter factned = new QFilter("entryentity.costobject", "in", costObjects).and("billstatus", "!=", "C");
        if (dates != null) {
            // Completed output bills count only within the period, by bookdate.
            factned.and("bookdate", ">=", dates[0]).and("bookdate", "<=", dates[1]);
        }
        addItem(entries, WipCalcCheck.FACTNEDOUTPUTBILLAUDIT,
                QueryServiceHelper.query("cad_factnedoutputbill", "billno", factned.toArray()));

        SaveServiceHelper.save(new DynamicObject[]{result});
        // The id is read after the save.
        return result.getLong("id");
    }

    /**
     * 所列检查项在检查结果中都通过时返回 true；没有该检查结果时返回 false
     */
    public static boolean getCheckResult(Long checkResultId, Long[] checkItemIds) {
        // Items not present in the result are never checked, so they count as passing.
        List<Long> items = Arrays.asList(checkItemIds);
        DynamicObject result = BusinessDataServiceHelper.loadSingle(checkResultId, "sca_checkresult");
        if (result == null) {
            return false;
        }
        for (DynamicObject entry : result.getDynamicObjectCollection("entryentity")) {
            if (items.contains(entry.getLong("checkitem")) && !entry.getBoolean("ispass")) {
                return false;
            }
        }
        return true;
    }

    private static void addItem(DynamicObjectCollection entries, Long checkItemId, DynamicObjectCollection failedBills) {
        DynamicObject entry = entries.addNew();
        entry.set("checkitem", checkItemId);
        // An item passes when no bill matched; detail lists the failing bill numbers separated by
        // commas.
        entry.set("ispass", failedBills.isEmpty());
        StringBuilder detail = new StringBuilder();
        for (DynamicObject bill : failedBills) {
            detail.append(detail.length() == 0 ? "" : ",").append(bill.getString("billno"));
        }
        entry.set("detail", detail.toString());
    }
}
