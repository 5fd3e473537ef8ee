/*
 * Static character tests and case mappings that pick a CharTable with CharTable.forCodePoint and
 * ask it for a category or a conversion. Most tests compare or mask the category number. An
 * instance only wraps a single char value.
 */
package email40.app.regex;

public final class CharProperties {
    private char value;

    public CharProperties() {}

    public CharProperties(char c) {
      this.value = c;
    }

    public final char getValue() {
        return value;
    }

    public static boolean isTab(char c) {
        return CharProperties.categoryOf(c) == 9;
    }

    public static int categoryOf(int c) {
        return CharTable.forCodePoint(c).getCategory(c);
    }

    public static boolean isSeparator(char c) {
        // Shift-and-mask test on the category: 0x23E has bits 1 to 5 and 9 set, so only those
        // categories give true.
        return (0x23E >> CharProperties.categoryOf(c) & 0x1) != 0;
    }

    public static boolean isAlphabetic(char c) {
        return CharTable.forCodePoint(c).isSpaceChar(c);
    }

    public static boolean isPunctuation(char c) {
        // 0x7000 has bits 12, 13 and 14 set, so only those three categories count here.
        return (0x7000 >> CharProperties.categoryOf(c) & 0x1) != 0;
    }

    public static boolean isLetterOrMark(char c) {
        int category = CharProperties.categoryOf(c);
        // True for category 2 or when the table reports a mark. The base CharTable.isMark returns
        // false, so a table that does not override it relies on the category alone.
        if (category == 2 || CharTable.forCodePoint(c).isMark(c)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isLetterOrDigit(char c) {
        CharTable charTable = CharTable.forCodePoint(c);
        int category = CharProperties.categoryOf(c);
        // True for category 1 or when the table's isDigit says so, which is false by default in
        // CharTable.
        if (category == 1 || charTable.isDigit(c)) {
            return true;
        }
        return false;
    }

    public static char toLowerChar(char c) {
        // The cast keeps only the low 16 bits of the mapped value.
        return (char) CharTable.forCodePoint(c).toLower(c);
    }

    public static char toUpperChar(char c) {
        return (char) CharTable.forCodePoint(c).toUpper(c);
    }
}
