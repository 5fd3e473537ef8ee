/*
 * Resolves string ids to text through a StringTable read from the app's "generic" language
 * resource. The language name and index are static and shared by all instances, and setLanguage
 * clears DateTemplate's cache only when either of them changes. The Current variants pick an id
 * from an array by language index. Every result has its escaped newlines and backslashes expanded.
 */
package email40.app.lang;

import email40.app.util.DateTemplate;
import email40.app.util.StringUtils;

public final class StringLookup {
    private StringTable table;
    private static int currentLanguageId = 0;
    private static String currentLanguage;
    private String appName;

    public StringLookup(String appName) {
        this.appName = appName;
        this.table = new StringTable(new LangResource(appName, "generic"));
    }

    public final synchronized void setLanguage(String language, int languageId) {
        boolean changed;
        if (languageId == currentLanguageId && language.equals(currentLanguage)) {
            changed = false;
        } else {
            changed = true;
        }

		currentLanguage = language;
        currentLanguageId = languageId;
        if (changed) {
            DateTemplate.clearCache();
        }

    }

    public final String getString(short id) {
        String[] args = null;
        return this.translate(id, args);
    }

    public final synchronized String getCurrentString(short[] ids) {
        return this.lookupString(ids, (String[])null, currentLanguageId);
    }

    public final String getStringWithArgs(short id, String[] args) {
        return this.translate(id, args);
    }

    public final synchronized String getCurrentStringWithArgs(short[] ids, String[] args) {
        return this.lookupString(ids, args, currentLanguageId);
    }

    /**
     * ids must have more than languageIndex entries; with ids {10, 20} and index 1, id 20 is
     * translated.
     */
    private String lookupString(short[] ids, String[] args, int languageIndex) {
        return this.translate(ids[languageIndex], args);
    }

    public final void reload() {
        this.table.close();
        this.table = new StringTable(new LangResource(this.appName, "generic"));
    }

    private final String translate(int id, String[] args) {
        String raw = this.table.lookup(id, args);
        // Turns the two-character sequence backslash-n into a line break first, and only then
        // turns doubled backslashes into single ones.
        String withNewlines = StringUtils.replace(raw, "\\n", "\n");
        return StringUtils.replace(withNewlines, "\\\\", "\\");
    }
}
