package email40.app.regex;

/**
 * Plane 14: the language tag characters (format characters) and the variation
 * selectors supplement (marks).
 */
final class Plane14CharTable extends RangeCharTable {
    static final CharTable INSTANCE = new Plane14CharTable();

    private Plane14CharTable() {
        super(new int[] {0xE0000, 0xE0001, 0xE0002, 0xE0020, 0xE0080, 0xE0100, 0xE01F0},
                new byte[] {0, 16, 0, 16, 0, 6, 0});
    }
}
