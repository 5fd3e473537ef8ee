package email40.app.regex;

/**
 * A table of ranges: from each start in starts up to the next one, code points have the category
 * of the same index in categories. Case and space are left to subclasses.
 */
class RangeCharTable extends CharTable {
    private final int[] starts;
    private final byte[] categories;

    RangeCharTable(int[] starts, byte[] categories) {
        this.starts = starts;
        this.categories = categories;
    }

    int getCategory(int ch) {
        int lo = 0;
        int hi = starts.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >> 1;
            if (starts[mid] <= ch) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return starts[lo] <= ch ? categories[lo] : 0;
    }

    int toLower(int ch) {
        return ch;
    }

    int toUpper(int ch) {
        return ch;
    }

    boolean isSpaceChar(int ch) {
        return false;
    }
}
