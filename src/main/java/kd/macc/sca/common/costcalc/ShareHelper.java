/*
 * Scans the result objects and returns true as soon as one has product type "A"; an empty map
 * gives false.
 */
package kd.macc.sca.common.costcalc;

import java.util.Map;

/**
 * 主联产品分摊
 */
public class ShareHelper {

    /**
     * 是否含联产品（producttype A）
     */
    public static boolean existsJoinPro(Map<Long, CalcResultObjectInfo> objectInfoMap) {
        for (CalcResultObjectInfo info : objectInfoMap.values()) {
            if ("A".equals(info.getProductType())) {
                return true;
            }
        }
        return false;
    }
}
