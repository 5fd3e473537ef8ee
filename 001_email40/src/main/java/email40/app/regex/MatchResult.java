/*
 * Read-only view of a match: its length, its start position and its text form.
 */
package email40.app.regex;

public interface MatchResult {
    int getLength();
    int getStart(int index);
    String toString();
}
