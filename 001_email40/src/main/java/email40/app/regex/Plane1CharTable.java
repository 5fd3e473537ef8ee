package email40.app.regex;

/**
 * Plane 1 by block: historic scripts as letters, musical and other symbols, the mathematical
 * letters and digits, and the symbol and emoji blocks.
 */
final class Plane1CharTable extends RangeCharTable {
    static final CharTable INSTANCE = new Plane1CharTable();

    private Plane1CharTable() {
        super(new int[] {0x10000, 0x1D000, 0x1D400, 0x1D7CE, 0x1D800, 0x1F000, 0x1FBF0, 0x1FBFA},
                new byte[] {5, 28, 5, 9, 5, 28, 9, 0});
    }
}
