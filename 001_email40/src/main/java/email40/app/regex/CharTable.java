package email40.app.regex;

/**
 * The CharTable class names a set of methods to query Unicode character
 * properties.
 */
abstract class CharTable {

    /**
     * Returns the Unicode category of the given character.
     *
     * @param codepoint the codepoint for which to return the category
     * @return the Unicode category of the given codepoint
     */
    abstract int getCategory(int codepoint);

    /**
     * Converts the given codepoint to lowercase
     *
     * @param codepoint the codepoint to be converted
     * @return the codepoint argument, converted to lower case.
     */
    abstract int toLower(int codepoint);

    /**
     * Converts the given codepoint to upper case
     *
     * @param codepoint the codepoint to be converted
     * @return the codepoint argument, converted to upper case.
     */
    abstract int toUpper(int codepoint);

    /**
     * Determine whether a codepoint is a space character or not
     *
     * @param codepoint the codepoint to be tested.
     * @return true if specified character is a space character
     */
    abstract boolean isSpaceChar(int codepoint);

    /**
     * Determines whether a codepoint is a combining Unicode mark or not.
     *
     * @param codepoint the codepoint to be tested.
     * @return <code>true</code> if the codepoint is a Unicode mark
     *         character; <code>false</code> otherwise.
     */
    boolean isMark(int codepoint) {
        // Base tables report no marks; isLetterOrMark then relies on the category alone.
        return false;
    }

    /**
     * Determines whether a codepoint is a Unicode digit or not.
     *
     * @param codepoint the codepoint to be tested.
     * @return <code>true</code> if the codepoint is a Unicode digit
     *         character; <code>false</code> otherwise.
     */
    boolean isDigit(int codepoint) {
        // Base tables report no digits; isLetterOrDigit then relies on the category alone.
        return false;
    }

    /**
     * Gets the right character table for a given codepoint: one table for
     * code points below 256, otherwise one chosen by the Unicode plane,
     * with {@link DefaultCharTable} for the remaining planes.
     *
     * @param codepoint
     * @return the table containing information for the given code point
     */
    static final CharTable forCodePoint(int codepoint) {
        // Unsigned shift: 0..255 go to the Latin-1 table, and negative values fall through to the
        // switch as large planes.
        if (codepoint >>> 8 == 0) {
            return Latin1CharTable.INSTANCE;
        } else {
            // Plane number, e.g. 0x1F600 >>> 16 is 1 and 0x20000 >>> 16 is 2.
            switch (codepoint >>> 16) {
                case 0:
                    return BmpCharTable.INSTANCE;
                case 1:
                    return Plane1CharTable.INSTANCE;
                case 2:
                    return Plane2CharTable.INSTANCE;
                case 14:
                    return Plane14CharTable.INSTANCE;
                // Planes 15 and 16 share one table.
                case 15:
                case 16:
                    return BasicCharTable.INSTANCE;
                // Planes 3 to 13, values above 0x10FFFF and negative values, which give 0x8000 or
                // more here.
                default:
                    return DefaultCharTable.INSTANCE;
            }
        }
    }
}
