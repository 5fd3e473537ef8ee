/*
 * Fallback table that CharTable.forCodePoint uses for planes it does not route elsewhere: every
 * code point has category 0, maps to itself in both cases and is not a space.
 */
package email40.app.regex;

final class DefaultCharTable extends CharTable {
    static final CharTable INSTANCE = new DefaultCharTable();

    private DefaultCharTable() {}

    final int getCategory(int ch) {
        return 0;
    }

    final int toLower(int ch) {
        return ch;
    }

    final int toUpper(int ch) {
        return ch;
    }

    final boolean isSpaceChar(int ch) {
        return false;
    }
}
