/*
 * Mutable width and height pair returned by computeSize and layout hints. The copy constructor
 * takes both fields, and toString prints them as Size(w=..., h=...).
 */
package email40.app.ui;

public final class Size {
    public int width = 0;
    public int height = 0;

    public Size() {
    }

    public Size(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public Size(Size other) {
        this.width = other.width;
        this.height = other.height;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Size(");
        sb.append("w=").append(this.width);
        sb.append(", h=").append(this.height);
        sb.append(")");
        return sb.toString();
    }
}
