// Stand-in of the host platform's localisation: returns its text.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    /**
     * Ignores key and args, returning text; the platform translates by key.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static String LoadKDString(String text, String key) {
        return text;
    }

    public static String loadResFormat(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : java.text.MessageFormat.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
