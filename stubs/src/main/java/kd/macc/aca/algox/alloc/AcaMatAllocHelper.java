// Replacement of the kd.macc.aca module's AcaMatAllocHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.aca.algox.alloc;

import java.util.List;
import java.util.Map;

import kd.bos.standin.Values;
import kd.macc.cad.common.helper.MatAllocHelper;
import kd.macc.cad.common.output.AllocResult;

/**
 * Material allocation of the actual-cost app, loaded by name (a public no-argument constructor and
 * toAlloc(List, String, Map)). Each cost account map (org, manuorg, costaccountId, currentperiodId, appnum) goes to
 * the cad allocation ({@link MatAllocHelper#toAEcaAlloc}: aca_matusecollect into aca_matalloc, allocated by the
 * standards); the result sums "successQty", joins "success" and "false", and is not a success when any reason is
 * "false".
 */
public class AcaMatAllocHelper {

    public AllocResult toAlloc(List<Map<String, Object>> costAccountList, String progressId, Map<String, Object> param) {
        AllocResult result = new AllocResult();
        long successQty = 0L;
        for (Map<String, Object> costAccount : costAccountList) {
            Map<String, String> info = MatAllocHelper.toAEcaAlloc(costAccount, progressId);
            successQty += Values.toLong(info.get("successQty"));
            for (String key : new String[]{"success", "false"}) {
                if (info.containsKey(key)) {
                    result.getReasonMap().merge(key, info.get(key), (a, b) -> a + "\n" + b);
                }
            }
        }
        result.getReasonMap().put("successQty", String.valueOf(successQty));
        result.setSuccess(!result.getReasonMap().containsKey("false"));
        return result;
    }
}
