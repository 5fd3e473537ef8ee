/*
 * Copies a string's characters and keeps a start and end window over them; toString returns the
 * windowed text. setLimit stores a limit and always resets mark to -1.
 */
package email40.app.regex;

public final class Segment {
    char[] text;
    char[] buffer;

    int start;
    int end;
    int limit;
    /**
     * -1 means no mark is set, and setLimit puts it back to this value.
     */
    int mark = -1;

    private Segment(String input, int startIndex, int endIndex) {
        this.buffer = null;
        this.text = input.toCharArray();
        this.setLimit(0);
        this.start = 0;
        // start is 0, so end equals endIndex. The public constructor passes the input length, so
        // toString returns the whole input.
        this.end = this.start + endIndex;
    }

    public Segment(String input) {
        this(input, 0, input.length());
    }

    public final void setLimit(int newLimit) {
        this.limit = newLimit;
        this.mark = -1;
    }

    @Override
    public final String toString() {
        return new String(text, start, end - start);
    }
}
