/*
 * Result of a match, held as parallel start and end arrays sized by the constructor. text is the
 * searched string, and offset is added to the position that getStart reports. These methods read
 * only entry 0.
 */
package email40.app.regex;

final class Match implements MatchResult {
    String text;
    int[] starts;
    int[] ends;
    int offset;

    Match(int count) {
        this.starts = new int[count];
        this.ends = new int[count];
    }

    public final int getLength() {
        int length = this.ends[0] - this.starts[0];
        // A negative difference, for example start 5 and end 3, is reported as 0.
        return length > 0 ? length : 0;
    }

    public final int getStart(int index) {
        // Returns entry 0's start plus offset, or -1 when the arrays are empty or either bound is
        // negative.
        if (0 < this.starts.length) {
            int start = this.starts[0];
            int end = this.ends[0];
            if (start >= 0 && end >= 0) {
                return this.offset + start;
            }
        }
        return -1;
    }

    public final String toString() {
        String result = null;
        int index = 0;

        if (index < this.starts.length) {
            int start = this.starts[index];
            int end = this.ends[index];
            int length = this.text.length();
            if (start >= 0 && end >= 0) {
                // A non-empty range that lies inside text gives the substring. An in-order range
                // that is empty or outside text gives "". A reversed range or a negative bound
                // leaves null.
                if (start < length && end <= length && end > start) {
                    result = this.text.substring(start, end);
                } else if (start <= end) {
                    result = "";
                }
            }
        }
        return result;
    }
}
