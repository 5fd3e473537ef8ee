package email40.app.regex;

/**
 * Plane 2: the CJK ideograph extensions and compatibility ideographs, all other letters.
 */
final class Plane2CharTable extends RangeCharTable {
    static final CharTable INSTANCE = new Plane2CharTable();

    private Plane2CharTable() {
        super(new int[] {0x20000, 0x2A6DE, 0x2A700, 0x2B735, 0x2B740, 0x2B81E, 0x2B820, 0x2CEA2,
                0x2CEB0, 0x2EBE1, 0x2F800, 0x2FA1E},
                new byte[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0});
    }
}
