/*
 * Holds each log text with its resource id, and getName loads the localized text from the
 * macc-sca-common resources on every call. The SUCCESSIMPORTER text keeps a %s placeholder that
 * getName leaves unfilled.
 */
package kd.macc.sca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Detail texts of the scheme log lines written by the automatic execution executors.
 */
public enum AutoExecInvEnum {
    SUCCESS("执行成功。", "AutoExecInvEnum_0"),
    SUCCESSIMPORTER("执行成功，导入数据%s条。", "AutoExecInvEnum_1"),
    FAIL("执行失败，没有设置适用组织。", "AutoExecInvEnum_2"),
    NO_PERM("执行失败，执行人没有该业务的自动执行权限。", "AutoExecInvEnum_3");

    private final String name;
    private final String resId;

    AutoExecInvEnum(String name, String resId) {
        this.name = name;
        this.resId = resId;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "macc-sca-common");
    }
}
