/*
 * Static front that forwards every string and language call to the shared StringLookup in current,
 * which a subclass or same-package code must assign before any call.
 */
package email40.app.lang;

public class LocalizedStrings {
    protected static StringLookup current;

    public static void setLanguage(String language, int languageId) {
        current.setLanguage(language, languageId);
    }

    public static String getString(short id) {
        return current.getString(id);
    }

    public static String getStringWithArgs(short id, String[] args) {
        return current.getStringWithArgs(id, args);
    }

    public static String getCurrentString(short[] ids) {
        return current.getCurrentString(ids);
    }

    public static String getCurrentStringWithArgs(short[] ids, String[] args) {
        return current.getCurrentStringWithArgs(ids, args);
    }

    public static void reload() {
        current.reload();
    }
}
