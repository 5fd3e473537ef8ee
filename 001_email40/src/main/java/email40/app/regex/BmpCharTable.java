package email40.app.regex;

import email40.app.util.StringUtils;

/**
 * Code points 256 to 0xFFFF, by block: each block start in STARTS has the category of the same
 * index in CATEGORIES (Unicode general category numbers as in Latin1CharTable). Letters of the
 * cased alphabets (Latin extended, Greek, Cyrillic, Armenian, full-width Latin) are upper or
 * lower case by their position; digits of the Indic, Thai and Lao blocks by their offset.
 */
final class BmpCharTable extends RangeCharTable {
    private static final int[] STARTS = {
        0x0100, 0x0250, 0x02B0, 0x02C2, 0x0300, 0x0370, 0x0391, 0x03AC, 0x03CF, 0x0400, 0x0482,
        0x0483, 0x048A, 0x0530, 0x0531, 0x0557, 0x0561, 0x0588, 0x0591, 0x05D0, 0x05F3, 0x0600,
        0x0606, 0x0620, 0x064B, 0x0660, 0x066A, 0x066E, 0x06F0, 0x06FA, 0x0900, 0x0F00, 0x0F20,
        0x0F2A, 0x1000, 0x1040, 0x104A, 0x10A0, 0x1680, 0x1681, 0x17E0, 0x17EA, 0x1800, 0x1810,
        0x181A, 0x1E00, 0x1F00, 0x2000, 0x200B, 0x2010, 0x2028, 0x2029, 0x202A, 0x202F, 0x2030,
        0x205F, 0x2060, 0x2070, 0x20A0, 0x20D0, 0x2100, 0x2150, 0x2190, 0x2460, 0x2500, 0x2C00,
        0x2E00, 0x2E80, 0x3000, 0x3001, 0x3040, 0x3200, 0x3400, 0x4DC0, 0x4E00, 0xD800, 0xE000,
        0xF900, 0xFE00, 0xFE10, 0xFE20, 0xFE30, 0xFE70, 0xFEFF, 0xFF00, 0xFF01, 0xFF10, 0xFF1A,
        0xFF21, 0xFF3B, 0xFF41, 0xFF5B, 0xFF66, 0xFFE0, 0xFFF9, 0xFFFC, 0xFFFE
    };

    private static final byte[] CATEGORIES = {
        1, 2, 4, 27, 6, 5, 1, 2, 5, 1, 28,
        6, 1, 0, 1, 24, 2, 24, 6, 5, 24, 16,
        25, 5, 6, 9, 24, 5, 9, 5, 5, 5, 9,
        11, 5, 9, 24, 5, 12, 5, 9, 11, 5, 9,
        5, 1, 5, 12, 16, 20, 13, 14, 16, 12, 24,
        12, 16, 11, 26, 6, 28, 10, 25, 11, 28, 5,
        24, 28, 12, 24, 5, 28, 5, 28, 5, 19, 18,
        5, 6, 24, 6, 24, 5, 16, 0, 24, 9, 24,
        1, 24, 2, 24, 5, 28, 16, 28, 0
    };

    static final CharTable INSTANCE = new BmpCharTable();

    private BmpCharTable() {
        super(STARTS, CATEGORIES);
    }

    /** True for the upper-case half of the pairs in Latin Extended-A, Cyrillic and Latin Extended Additional. */
    private static boolean isPairUpper(int ch) {
        if (ch >= 0x0139 && ch <= 0x0148 || ch >= 0x0179 && ch <= 0x017E || ch >= 0x04C1 && ch <= 0x04CE) {
            return (ch & 1) == 1;
        }
        return (ch & 1) == 0;
    }

    private static boolean isPaired(int ch) {
        return ch >= 0x0100 && ch <= 0x017E && ch != 0x0138 && ch != 0x0149
                || ch >= 0x0460 && ch <= 0x0481 || ch >= 0x048A && ch <= 0x052F && ch != 0x04C0
                || ch >= 0x1E00 && ch <= 0x1E95 || ch >= 0x1EA0 && ch <= 0x1EFF;
    }

    final int getCategory(int ch) {
        if (isPaired(ch)) {
            return isPairUpper(ch) ? 1 : 2;
        }
        if (ch >= 0x0900 && ch < 0x0E00 && (ch & 0x7F) >= 0x66 && (ch & 0x7F) <= 0x6F
                || ch >= 0x0E00 && ch < 0x0F00 && (ch & 0x7F) >= 0x50 && (ch & 0x7F) <= 0x59) {
            return 9;
        }
        if (ch == 0x0138 || ch == 0x0149 || ch == 0x017F) {
            return 2;
        } else if (ch >= 0x0410 && ch <= 0x042F) {
            return 1;
        } else if (ch >= 0x0430 && ch <= 0x045F) {
            return 2;
        }
        return super.getCategory(ch);
    }

    /** Distance from the upper-case letter to its lower-case one, or 0. */
    private static int caseOffset(int upper) {
        if (isPaired(upper)) {
            return 1;
        } else if (upper >= 0x0391 && upper <= 0x03AB || upper >= 0x0410 && upper <= 0x042F
                || upper >= 0xFF21 && upper <= 0xFF3A) {
            return 32;
        } else if (upper >= 0x0400 && upper <= 0x040F) {
            return 80;
        } else if (upper >= 0x0531 && upper <= 0x0556) {
            return 48;
        }
        return 0;
    }

    final int toLower(int ch) {
        if (ch == 0x0178) {
            return 0xFF;
        }
        return getCategory(ch) == 1 ? ch + caseOffset(ch) : ch;
    }

    final int toUpper(int ch) {
        if (ch == 0x03C2) {
            return 0x03A3;
        } else if (ch == 0x017F) {
            return 'S';
        }
        if (getCategory(ch) != 2) {
            return ch;
        }
        int offset = isPaired(ch) ? 1 : caseOffset(ch - 32) == 32 ? 32
                : caseOffset(ch - 80) == 80 ? 80 : caseOffset(ch - 48) == 48 ? 48 : 0;
        return ch - offset;
    }

    final boolean isSpaceChar(int ch) {
        return StringUtils.isWhitespace((char) ch);
    }
}
