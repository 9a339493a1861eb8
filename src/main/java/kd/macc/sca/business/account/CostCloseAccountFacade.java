/*
 * Closes and reopens cost periods per combination of accounting org, production org and cost
 * account. Each param is handled on its own. doCloseAccount rejects a combination that is already
 * closed for the requested period or has no sca_calcresult for it, and otherwise updates or
 * creates its close row. undoCloseAccount deletes the combination's rows. Both methods return only
 * rejected combinations keyed by buildKey, so an empty map means every param went through.
 */
package kd.macc.sca.business.account;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.closeaccount.CostCloseAccountParam;

/**
 * 成本关账、反关账：按核算组织 + 生产组织 + 成本账簿维护关账表（sca_closeaccounttable：calorg、manuorg、costaccount、closeperiod）
 */
public class CostCloseAccountFacade {

    private static final String CLOSE_TABLE = "sca_closeaccounttable";

    /**
     * 关账：当前期间已关账或未做成本计算的组合不关账；其余组合把关账期间写为当前期间。
     * 返回失败组合，key 为 核算组织&生产组织&成本账簿，value 为原因
     */
    public Map<String, String> doCloseAccount(CostCloseAccountParam[] params) {
        Map<String, String> result = new HashMap<>();
        for (CostCloseAccountParam param : params) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(CLOSE_TABLE, "id,calorg,manuorg,costaccount,closeperiod",
                    buildFilter(param).toArray());
            // Rows match by org, production org and account only, so the first row stands for the
            // combination. It is rejected only when its closeperiod_id equals the requested
            // period; a null requested period never counts as already closed.
            if (rows.length > 0 && param.getCloseperiod() != null && param.getCloseperiod() == rows[0].getLong("closeperiod_id")) {
                result.put(buildKey(param), String.format(ResManager.loadKDString("生产组织“%1$s”与成本账簿“%2$s”组合下当前期间已关账。",
                        "CostCloseAccountFacade_0", "macc-sca-business"), param.getManuorgName(), param.getCostaccountName()));
                continue;
            }
            // The production org is matched through the result's cost object, and only results of
            // the requested period count.
            QFilter calcFilter = new QFilter("org", QCP.equals, param.getCalorg());
            calcFilter.and(new QFilter("costobject.manuorg", QCP.equals, param.getManuorg()));
            calcFilter.and(new QFilter("costaccount", QCP.equals, param.getCostaccount()));
            calcFilter.and(new QFilter("period", QCP.equals, param.getCloseperiod()));
            if (!QueryServiceHelper.exists("sca_calcresult", calcFilter.toArray())) {
                result.put(buildKey(param), String.format(ResManager.loadKDString("核算组织“%1$s”与生产组织“%2$s”组合下未进行成本计算。",
                        "CostCloseAccountFacade_1", "macc-sca-business"), param.getCalorgName(), param.getManuorgName()));
                continue;
            }
            // An existing row is updated in place, so each combination keeps one record whose
            // closeperiod moves to the latest closed period. Without one, a new record is created.
            DynamicObject row = rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject(CLOSE_TABLE);
            row.set("calorg", BusinessDataServiceHelper.loadSingleFromCache(param.getCalorg(), "bos_org"));
            row.set("manuorg", BusinessDataServiceHelper.loadSingleFromCache(param.getManuorg(), "bos_org"));
            row.set("costaccount", BusinessDataServiceHelper.loadSingleFromCache(param.getCostaccount(), "cal_bd_costaccount"));
            row.set("closeperiod", BusinessDataServiceHelper.loadSingleFromCache(param.getCloseperiod(), "bd_period"));
            row.set("modifier", RequestContext.get().getCurrUserId());
            row.set("modifytime", new Date());
            // Saved inside the loop, per combination, so earlier combinations stay closed when a
            // later one is rejected.
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return result;
    }

    /**
     * 反关账：没有关账记录的组合不处理；其余组合删除关账记录。返回失败组合，key 同关账
     */
    public Map<String, String> undoCloseAccount(CostCloseAccountParam[] params) {
        Map<String, String> result = new HashMap<>();
        for (CostCloseAccountParam param : params) {
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(CLOSE_TABLE, buildFilter(param).toArray(), null, -1);
            // Any record of the combination counts whatever its period, and all of them are
            // deleted; the period itself is not compared.
            if (ids.isEmpty()) {
                result.put(buildKey(param), String.format(ResManager.loadKDString("生产组织“%1$s”与成本账簿“%2$s”组合下当前期间未关账。",
                        "CostCloseAccountFacade_2", "macc-sca-business"), param.getManuorgName(), param.getCostaccountName()));
                continue;
            }
            DeleteServiceHelper.delete(CLOSE_TABLE, new QFilter[]{new QFilter("id", QCP.in, ids)});
        }
        return result;
    }

    private QFilter buildFilter(CostCloseAccountParam param) {
        QFilter filter = new QFilter("calorg", QCP.equals, param.getCalorg());
        filter.and(new QFilter("manuorg", QCP.equals, param.getManuorg()));
        filter.and(new QFilter("costaccount", QCP.equals, param.getCostaccount()));
        return filter;
    }

    private String buildKey(CostCloseAccountParam param) {
        // Ids are joined with &: org 1, production org 2 and account 3 give "1&2&3". A null id
        // appears as the text null.
        return param.getCalorg() + "&" + param.getManuorg() + "&" + param.getCostaccount();
    }
}
