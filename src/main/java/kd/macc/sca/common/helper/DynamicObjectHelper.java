/*
 * Forwards the string and entity type unchanged to the cad module's DynamicObjectHelper and
 * returns its result as is.
 */
package kd.macc.sca.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * 数据包与字符串的转换
 */
public class DynamicObjectHelper {

    /**
     * 将序列化后的数据包字符串还原为指定实体类型的数据包，空串返回 null
     */
    public static DynamicObject fromDynamicString(String dynamicString, MainEntityType entityType) {
        return kd.macc.cad.common.helper.DynamicObjectHelper.fromDynamicString(dynamicString, entityType);
    }
}
