/*
 * Lets only one period-end or completion calculation run at a time per cost account, or per
 * production org under the account when multi-factory costing is on, by means of named distributed
 * locks. checkMutexAndLock builds the lock keys and refuses if any key is already held. Otherwise
 * it takes every key and stores each lock in HELD. releaseMuteFromSet, called later with the same
 * arguments, rebuilds those keys and unlocks what HELD still holds. Both public methods
 * synchronize on the class, so within one JVM a check and its locking never interleave with
 * another check or a release.
 */
package kd.macc.sca.algox.wip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;

/**
 * 成本计算互斥：同一成本账簿（多工厂时同一账簿下的同一生产组织）同时只能有一个期末计算或完工结算在执行。
 * 锁在计算任务启动时取得，由任务结束或启动失败时释放。
 */
public class CalcMutexHelper {

    private static final String LOCK_PREFIX = "sca/costcalc/";
    /**
     * Locks taken by this JVM, keyed by lock name. Release unlocks only entries found here, so a
     * lock held elsewhere is never unlocked through this map.
     */
    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

    /**
     * 成本账簿的成本类型（cal_bd_costaccount costtype）内码文本；账簿没有成本类型时为 "0"
     */
    public static String getCostTypeIdBy(Object costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "costtype",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        // If no account row matches, the result is "0"; an account whose costtype is 5 gives "5".
        return String.valueOf(row == null ? 0L : row.getLong("costtype"));
    }

    /**
     * 取得计算锁；成功返回 null。已被占用时不取任何锁，返回带一个 %s 的提示模板：
     * 账簿级锁被占用时提示成本账簿，生产组织级锁被占用时提示核算组织。
     */
    public static synchronized String checkMutexAndLock(String type, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        String accountKey = LOCK_PREFIX + costAccountId;
        List<String> keys = keys(enableMulFactory, costAccountId, manuOrgIds);
        // 账簿级锁与该账簿下任一生产组织级锁互斥；生产组织级锁可能由其他节点持有，按核算组织的生产组织查分布式锁
        boolean accountBusy = DLock.isHeld(accountKey);
        // Only an account-level request needs this second look, since its key list is just the
        // account key. For account 10 it checks sca/costcalc/10/200, /201 and so on for every
        // production org of the account's accounting org.
        if (!accountBusy && keys.contains(accountKey)) {
            DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                    new QFilter[]{new QFilter("id", "=", costAccountId)});
            accountBusy = account != null && OrgHelper.getProOrgIdsByCalcOrg(account.getLong("calorg")).stream()
                    .anyMatch(manuOrgId -> DLock.isHeld(accountKey + "/" + manuOrgId));
        }
        if (accountBusy) {
            return ResManager.loadKDString("成本账簿“%s”正在进行成本计算，请稍后再试。", "CalcMutexHelper_0", "macc-sca-algox");
        }
        // All keys are checked before any is taken, so a busy org found here leaves nothing
        // locked.
        for (String key : keys) {
            if (DLock.isHeld(key)) {
                return ResManager.loadKDString("核算组织“%s”下的生产组织正在进行成本计算，请稍后再试。", "CalcMutexHelper_1", "macc-sca-algox");
            }
        }
        for (String key : keys) {
            DLock lock = DLock.create(key, type);
            if (lock.tryLock()) {
                HELD.put(key, lock);
            } else {
                // A lock failed after the earlier keys succeeded. The keys before it in list order
                // are the ones this call just locked, so they are unlocked and dropped from HELD
                // before returning.
                for (String acquired : keys) {
                    if (acquired.equals(key)) {
                        break;
                    }
                    DLock held = HELD.remove(acquired);
                    if (held != null) {
                        held.unlock();
                    }
                }
                return key.equals(accountKey)
                        ? ResManager.loadKDString("成本账簿“%s”正在进行成本计算，请稍后再试。", "CalcMutexHelper_0", "macc-sca-algox")
                        : ResManager.loadKDString("核算组织“%s”下的生产组织正在进行成本计算，请稍后再试。", "CalcMutexHelper_1", "macc-sca-algox");
            }
        }
        return null;
    }

    /**
     * 释放 checkMutexAndLock 以相同参数取得的锁
     */
    public static synchronized void releaseMuteFromSet(String type, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        for (String key : keys(enableMulFactory, costAccountId, manuOrgIds)) {
            DLock lock = HELD.remove(key);
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * With multi-factory on and a non-empty org set, there is one key per org: account 10 with
     * orgs {200, 201} gives sca/costcalc/10/200 and sca/costcalc/10/201. Otherwise, including a
     * null or empty set, there is only sca/costcalc/10.
     */
    private static List<String> keys(boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        List<String> keys = new ArrayList<>();
        if (enableMulFactory && manuOrgIds != null && !manuOrgIds.isEmpty()) {
            for (Long manuOrgId : manuOrgIds) {
                keys.add(LOCK_PREFIX + costAccountId + "/" + manuOrgId);
            }
        } else {
            keys.add(LOCK_PREFIX + costAccountId);
        }
        return keys;
    }
}
