// Replacement of the kd.macc.cad module's SimpleMutexHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;

/** Mutexes held in this process between two calls: one per job type and cost account, per production org when the org runs several factories. */
public class SimpleMutexHelper {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private static List<String> keys(String type, boolean enableMulFactory, Long costAccountId, Collection<Long> manuOrgIds) {
        List<String> keys = new ArrayList<>();
        if (enableMulFactory && manuOrgIds != null && !manuOrgIds.isEmpty()) {
            for (Long manuOrg : manuOrgIds) {
                keys.add(type + "_" + costAccountId + "_" + manuOrg);
            }
        } else {
            keys.add(type + "_" + costAccountId);
        }
        return keys;
    }

    /**
     * Takes the job's mutexes for the cost account (and production orgs); returns null when taken, else
     * the message that another run holds them (nothing is taken then). Reads no entity.
     */
    public static synchronized String checkMutexAndLock(String type, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        List<String> keys = keys(type, enableMulFactory, costAccountId, manuOrgIds);
        for (String key : keys) {
            if (HELD.contains(key) || HELD.contains(type + "_" + costAccountId)) {
                return ResManager.loadKDString("当前成本账簿正在执行引入，请稍后再试。", "SimpleMutexHelper_0", "macc-cad-common");
            }
        }
        HELD.addAll(keys);
        return null;
    }

    /** Releases the job's mutexes for the cost account (and production orgs). Reads no entity. */
    public static synchronized void releaseMuteFromSet(String type, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        HELD.removeAll(keys(type, enableMulFactory, costAccountId, manuOrgIds));
    }
}
