package email40.app.regex;

final class CharScanner {
    char[] chars;
    int pos;

    private CharScanner(char[] chars, int pos) {
        this.chars = chars;
        this.pos = 0;
    }

    CharScanner(char[] chars) {
        this(chars, 0);
    }

    final char current() {
        return charAt(pos);
    }

    final char charAt(int index) {
        return index < chars.length && index >= 0 ? chars[index] : '\uffff';
    }

    final char peekAt(int offset) {
        return charAt(pos + offset);
    }

    final int length() {
        return chars.length;
    }

    final int getPos() {
        return pos;
    }

    final void setPos(int index) {
        pos = index;
    }

    final boolean isAtEnd() {
        return pos >= chars.length;
    }

    final char advance(int step) {
        pos += step;
        if (isAtEnd()) {
            pos = chars.length;
            return '\uffff';
        } else {
            return chars[pos];
        }
    }

    final char next() {
        return advance(1);
    }

    final char previous() {
        // The position is clamped at 0. Unlike charAt, this indexes the array directly after the
        // clamp.
        pos--;
        if (pos < 0) {
            pos = 0;
        }
        return chars[pos];
    }

    final char consume() {
        // Returns the character before advancing. For example, at pos 2 of "abc" it yields 'c' and
        // leaves pos at 3.
        char result = current();
        advance(1);
        return result;
    }

    final String substringFrom(int index) {
        return new String(chars, index, chars.length - index);
    }

    public final String toString() {
        return substringFrom(0);
    }
}
