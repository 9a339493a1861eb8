// Stand-in of the host platform's multi-language string.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    default String getLocaleValue_zh_CN() {
        return getLocaleValue();
    }
}
