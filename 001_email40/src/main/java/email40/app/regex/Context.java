/*
 * Plain holder of parse state: an index range, nesting depth, three char buffers, open and closed
 * flags, and line and column counters, all package-visible with no behaviour of their own.
 */
package email40.app.regex;

public final class Context {
    int startIndex;
    int endIndex;
    int depth;

    char[] chars;
    char[] closeBuffer;
    char[] openBuffer;

    boolean isOpen;
    boolean isClosed;

    int lineStart;
    int lineEnd;
    int columnCount;

    Context() {
    }
}
