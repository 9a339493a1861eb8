// Stand-in of the host platform's Lang: the current language, always zh_CN.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
