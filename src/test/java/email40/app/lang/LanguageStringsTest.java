/*
 * Checks LocalizedStrings lookups after LanguageStrings.loadLanguage runs under a de-DE locale:
 * filling placeholders with arguments, picking an id from a table by the current language's index,
 * and plain lookups by id, all of which return English text here.
 */
package email40.app.lang;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LanguageStringsTest {

    @BeforeClass
    public static void load() {
        // Set before loadLanguage runs, and cleared in clearLocale so later tests see no locale.
        System.setProperty("microedition.locale", "de-DE");
        LanguageStrings.loadLanguage();
    }

    @AfterClass
    public static void clearLocale() {
        System.clearProperty("microedition.locale");
    }

    @Test
    public void argumentsFillThePlaceholders() {
        assertEquals("Every 15 minutes", LocalizedStrings.getStringWithArgs((short) 852, new String[] {"15"}));
    }

    @Test
    public void currentLanguagePicksItsIdFromATable() {
        short[] ids = {778, 728};
        // The second argument selects the table position: index 1 yields id 728 and index 0 yields
        // id 778.
        LocalizedStrings.setLanguage("en", 1);
        assertEquals("Cancel", LocalizedStrings.getCurrentString(ids));
        LocalizedStrings.setLanguage("en", 0);
        assertEquals("OK", LocalizedStrings.getCurrentString(ids));
        assertEquals("Accept", LocalizedStrings.getCurrentString(LanguageStrings.codeTable126));
        assertEquals("Work", LocalizedStrings.getCurrentString(LanguageStrings.EMAIL_TYPE_WORK));
        assertEquals("Inbox", LocalizedStrings.getString(LanguageStrings.INBOX));
    }
}
