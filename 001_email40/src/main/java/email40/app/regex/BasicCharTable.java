/*
 * Fixed character table used by CharTable.forCodePoint for planes 15 and 16: case mapping returns
 * the code point unchanged and no code point is a space character.
 */
package email40.app.regex;

final class BasicCharTable extends CharTable {

    static final CharTable INSTANCE = new BasicCharTable();

    private BasicCharTable() {}

    final int getCategory(int ch) {
        // A code point whose low 16 bits are FFFE or FFFF, such as 0xFFFFE, gets category 0; any
        // other, such as 0xF0041, gets 18.
        if ((ch & 0xFFFE) == 0xFFFE) return 0;
        return 18;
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
