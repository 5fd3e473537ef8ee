/*
 * Holds a text piece with start and end fields; the constructor stores nothing.
 */
package email40.app.util;

final class Token {

    public String text;
    public int start;
    public int end;

    Token(LinkDetector linkdetector) {
    }

}
