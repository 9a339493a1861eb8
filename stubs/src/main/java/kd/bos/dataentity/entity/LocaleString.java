// Stand-in of the host platform's multi-language string: one text for every language.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {

    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    /** The text for a language; the stand-in keeps one text for every language. */
    public LocaleString(String lcid, String value) {
        this.value = value;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        // Only the first entry's text is kept; the platform's class keeps every language in the
        // map.
        return new LocaleString(map.isEmpty() ? null : map.values().iterator().next());
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
