/*
 * Settles finished-product costs one cost account at a time. autoFinishCalc takes a distributed
 * lock per account and calls settle, releasing the lock before it moves to the next account.
 * settle writes one calc report row and links the account's waiting logs to it. Accounts are
 * handled in list order, and the result map keeps that order.
 */
package kd.macc.sca.servicehelper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plain stand-in of the finished-product calculation service: the settlement itself is a whole
 * calculation engine. Per cost account it records one calc log row (sca_calcreport: org, costaccount,
 * operkey, calctime, qty), marks the account's waiting automatic settlement logs (sca_autocalclog
 * status 01; failed ones wait again once relaunched) as settled (02) with that report, and returns the JSON result
 * {"calcExec": {account id: settled log count}}; {"mutex": true} when the account is being calculated.
 */
public class CostCalcServiceHelper {

    public static String autoFinishCalc(Long orgId, List<Long> costAccountIds, String operKey) {
        Map<String, Integer> calcExec = new LinkedHashMap<>();
        for (Long costAccountId : costAccountIds) {
            // The lock key combines org and account, so different accounts of one org can settle
            // at the same time.
            DLock lock = DLock.create("sca_finishcalc_" + orgId + "_" + costAccountId);
            // A lock that is already held ends the whole call with only the mutex marker. Counts
            // for accounts settled earlier in the loop are not returned.
            if (!lock.tryLock()) {
                JSONObject mutex = new JSONObject();
                mutex.put("mutex", Boolean.TRUE);
                return mutex.toJSONString();
            }
            try {
                calcExec.put(String.valueOf(costAccountId), settle(orgId, costAccountId, operKey));
            } finally {
                // close runs in finally, so the lock is released even when settle throws.
                lock.close();
            }
        }
        JSONObject result = new JSONObject();
        // calcExec is stored as JSON text, not as a nested object. The result looks like
        // {"calcExec":"{\"10\":3}"}, so a reader must parse it twice.
        result.put("calcExec", JSON.toJSONString(calcExec));
        return result.toJSONString();
    }

    private static int settle(Long orgId, Long costAccountId, String operKey) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("status", "=", "01");
        // Only logs of this org and account with status 01 are loaded.
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_autocalclog", "id,status,calcreportid,lastexecdate,trytimes,execlog", filter.toArray());
        Date now = new Date();
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_calcreport");
        report.set("org", orgId);
        report.set("costaccount", costAccountId);
        report.set("operkey", operKey);
        report.set("calctime", now);
        // The report is saved first so that its primary key exists for the logs to reference. qty
        // is the number of logs, 0 when none were waiting.
        report.set("qty", logs.length);
        SaveServiceHelper.save(new DynamicObject[]{report});
        for (DynamicObject log : logs) {
            log.set("status", "02");
            log.set("calcreportid", report.getPkValue());
            log.set("lastexecdate", now);
            // trytimes grows by one on each settlement: 2 becomes 3.
            log.set("trytimes", log.getInt("trytimes") + 1);
            log.set("execlog", "完工产品结算成功。");
        }
        // With no waiting logs, only the report row is written.
        if (logs.length > 0) {
            SaveServiceHelper.update(logs);
        }
        return logs.length;
    }
}
