// Replacement of the kd.macc.cad module's PermitItemEnum: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.enums;

/** Permission items checked on the cost bills' lists, by permission item id (the ids the project's code also uses, else the item's name), with their names. */
public enum PermitItemEnum {
    ITEM_VIEW("47150e89000000ac", "查看"),
    ITEM_NEW("47156aff000000ac", "新增"),
    ITEM_COPY("copy", "复制"),
    ITEM_MODIFY("modify", "修改"),
    ITEM_DELETE("delete", "删除"),
    ITEM_SUBMIT("submit", "提交"),
    ITEM_UNSUBMIT("unsubmit", "撤销"),
    ITEM_AUDIT("audit", "审核"),
    ITEM_UNAUDIT("unaudit", "反审核"),
    ITEM_MATALLOC_IMPORT("80513208000000ac", "引入"),
    ITEM_IMPORTCROPDATA("4A9BGL+QOEMK", "引用法人核算数据");

    private final String key;
    private final String desc;

    PermitItemEnum(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    /** The permission item id. Reads no entity. */
    public String getKey() {
        return key;
    }

    /** The name of the permission item with the given id, or "" when none has it. Reads no entity. */
    public static String getDesc(String key) {
        for (PermitItemEnum item : values()) {
            if (item.key.equals(key)) {
                return item.desc;
            }
        }
        return "";
    }
}
