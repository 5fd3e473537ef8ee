/*
 * Maps each code point 0 to 255 to a Unicode general category by reading one char of CATEGORIES,
 * and derives lower case, upper case and space tests from that category.
 */
package email40.app.regex;

import email40.app.util.StringUtils;

/**
 * Code points 0 to 255. Each char of CATEGORIES is '0' plus the Unicode general category number
 * (1 upper-case letter, 2 lower-case, 9 digit, 12 space, 15 control, 20-24 punctuation, 25-28
 * symbols, 29-30 quotes ...).
 */
final class Latin1CharTable extends CharTable {
    static final CharTable INSTANCE = new Latin1CharTable();

    private static final String CATEGORIES =
            "????????????????????????????????" +
            "<HHHJHHHEFHIHDHH9999999999HHIIIH" +
            "H11111111111111111111111111EHFKG" +
            "K22222222222222222222222222EIFI?" +
            "????????????????????????????????" +
            "<HJJJJLHKL5MI@LKLI;;K2HHK;5N;;;H" +
            "11111111111111111111111I11111112" +
            "22222222222222222222222I22222222";

    private Latin1CharTable() {
    }

    final int getCategory(int ch) {
        // ch must lie within CATEGORIES' length, or charAt throws; subtracting '0' turns the
        // stored char back into the category number.
        return CATEGORIES.charAt(ch) - '0';
    }

    final int toLower(int ch) {
        // Only category 1 code points change, by adding 32.
        return getCategory(ch) == 1 ? ch + 32 : ch;
    }

    final int toUpper(int ch) {
        // These two results lie above 255, so callers of toUpper must accept code points outside
        // this table.
        if (ch == 0xB5) {
            return 0x39C;
        } else if (ch == 0xFF) {
            return 0x178;
        }
        // 0xDF is category 2 but is returned unchanged rather than shifted down by 32.
        return getCategory(ch) == 2 && ch != 0xDF ? ch - 32 : ch;
    }

    final boolean isSpaceChar(int ch) {
        // The cast to char is lossless here because every input is below 256.
        return StringUtils.isWhitespace((char) ch);
    }
}
