/*
 * Runs automatic completion settlement for each accounting org and cost account in an execution
 * scheme and records one log sub-detail per account outcome. execute groups the pairs by org,
 * dropping null or non-positive account ids. getOrderAccount then orders each org's accounts so
 * those set up with group cost mode crop and scenario eliminPrice come last. Each account is
 * settled on its own through CostCalcServiceHelper.autoFinishCalc, and its JSON reply is read for
 * a calcExec map of account id to result code. The scheme log is written as SUCCESS with the
 * collected sub-details whenever the pair list is non-empty.
 */
package kd.macc.sca.business.invocation.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.servicehelper.CostCalcServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Desc:自动完工结算
 */
public class AutofinishCalclogExecutor implements Executor {

    private static final Log logger = LogFactory.getLog(AutofinishCalclogExecutor.class);

    /**
     * The operation key goes to both the settlement call and the log; the entity name goes only to
     * the log.
     */
    private String operKey;
    private String entityName;

    public AutofinishCalclogExecutor(String entityName, String operKey) {
        this.operKey = operKey;
        this.entityName = entityName;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        // An empty pair list is logged as FAIL; otherwise the run ends as SUCCESS, and per-account
        // results appear only in the sub-details.
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    this.entityName, this.operKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }
        Map<Long, Set<Long>> orgAccountMap = new HashMap(16);
        if (!orgCostAccountUserList.isEmpty()) {
            orgCostAccountUserList.forEach((orgAccount) -> {
                // An org gets an entry even when its account id is null or not positive, so it may
                // end with an empty set and receive no settlement call.
                Set<Long> account = orgAccountMap.computeIfAbsent(orgAccount[0], (t) -> {
                    return new HashSet();
                });
                if (orgAccount[1] != null && orgAccount[1] > 0L) {
                    account.add(orgAccount[1]);
                }
            });
        }

        // Each org now maps to an ordered list of accounts, with the group-cost accounts placed
        // last.
        Map<Long, List<Long>> accountMap = this.getOrderAccount(orgAccountMap);
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList(10);
        Iterator entryIterator = accountMap.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<Long, List<Long>> entry = (Map.Entry) entryIterator.next();
            Iterator accountIterator = ((List) entry.getValue()).iterator();

            while (accountIterator.hasNext()) {
                Long costaccounId = (Long) accountIterator.next();
                // Each account gets its own call with a one-element list, so the order from
                // getOrderAccount is the settlement order within an org.
                List<Long> accountIds = new ArrayList(10);
                accountIds.add(costaccounId);
                String result = CostCalcServiceHelper.autoFinishCalc(entry.getKey(), accountIds, this.operKey);
                // The log prints the org's whole ordered list rather than the single account just
                // settled.
                logger.info("自动完工结算-操作类型：{}，核算组织id：{}，成本账薄：{}，计算结果：{}", new Object[]{this.operKey, entry.getKey(), entry.getValue(), result});
                Set<Long> calcAccounts = Sets.newHashSetWithExpectedSize(10);
                JSONObject jsonObject = JSON.parseObject(result);
                // calcExec is itself a JSON string nested in the reply; when it is empty, no
                // result codes are read.
                String calcExec = jsonObject.getString("calcExec");
                if (!StringUtils.isEmpty(calcExec)) {
                    Map<Object, Object> costexecMap = (Map) JSON.parseObject(calcExec, Map.class);
                    Iterator costIterator = costexecMap.entrySet().iterator();

                    while (costIterator.hasNext()) {
                        Map.Entry<Object, Object> costentry = (Map.Entry) costIterator.next();
                        // Keys and values are parsed through toString, so the key must be numeric
                        // text and the value an integer; the second field of each sub-detail is
                        // always 0.
                        Long accountId = Long.valueOf(costentry.getKey().toString());
                        calcAccounts.add(accountId);
                        schemeLogSubDetail.add(new SchemeLogSubDetail(entry.getKey(), 0L, accountId, Integer.parseInt(costentry.getValue().toString())));
                    }
                }

                // If the reply did not list the requested account, a sub-detail with code 0 is
                // added for it, so every settled account appears at least once.
                if (!calcAccounts.contains(costaccounId)) {
                    schemeLogSubDetail.add(new SchemeLogSubDetail(entry.getKey(), 0L, costaccounId, 0));
                }
            }
        }

        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(),
                this.entityName, this.operKey, AutoExecInvEnum.SUCCESS.getName(), schemeLogSubDetail);
        return true;
    }

    private Map<Long, List<Long>> getOrderAccount(Map<Long, Set<Long>> orgAccountMap) {
        List<Long> costaccountIds = new ArrayList(10);
        Iterator entryIterator = orgAccountMap.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<Long, Set<Long>> entry = (Map.Entry) entryIterator.next();
            costaccountIds.addAll((Collection) entry.getValue());
        }

        // One query covers every account of every org, picking those configured with group cost
        // mode crop and scenario eliminPrice.
        QFilter grpFilter = (new QFilter("grpcostmode", "=", "crop")).and("grpcostscen", "=", "eliminPrice").and("costaccount", "in", costaccountIds);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_grpcostsetting", "costaccount", new QFilter[]{grpFilter});
        Set<Long> cropCASet = new HashSet(10);
        Iterator dynIterator = dynamicObjectCollection.iterator();

        while (dynIterator.hasNext()) {
            DynamicObject dyn = (DynamicObject) dynIterator.next();
            cropCASet.add(dyn.getLong("costaccount"));
        }

        // 集团成本场景的成本账簿排在后面，其余排在前面
        Map<Long, List<Long>> accountMap = new HashMap(10);
        Iterator orgIterator = orgAccountMap.entrySet().iterator();

        while (orgIterator.hasNext()) {
            Map.Entry<Long, Set<Long>> entry = (Map.Entry) orgIterator.next();
            List<Long> accountIds = accountMap.computeIfAbsent(entry.getKey(), (t) -> {
                return new ArrayList(3);
            });
            Iterator costaccountIterator = ((Set) entry.getValue()).iterator();

            while (costaccountIterator.hasNext()) {
                Long costaccountId = (Long) costaccountIterator.next();
                // Crop accounts are appended and the others are inserted at index 0. For a set
                // iterated as A (crop), B, C, the list becomes C, B, A, so non-crop accounts run
                // in reverse iteration order before the crop ones.
                if (cropCASet.contains(costaccountId)) {
                    accountIds.add(costaccountId);
                } else {
                    accountIds.add(0, costaccountId);
                }
            }
        }

        return accountMap;
    }


}
