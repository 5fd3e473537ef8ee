/*
 * Mutable integer rectangle used for item bounds. Right and bottom edges are inclusive (x + width
 * - 1) and are clamped to zero. Containment and intersection tests are built on those edges, and
 * the offset methods return new instances while translate and setPosition change this one.
 */
package email40.app.ui;

public final class Rect {
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect(Rect other) {
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
    }

    public Rect(Point point, Size size) {
        this.x = point.x;
        this.y = point.y;
        this.width = size.width;
        this.height = size.height;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Rect(");
        sb.append("x:").append(this.x);
        sb.append(", y:").append(this.y);
        sb.append(", w:").append(this.width);
        sb.append(", h:").append(this.height);
        sb.append(", R:").append(getRight());
        sb.append(", B:").append(getBottom());
        sb.append(")");
        return sb.toString();
    }

    public final boolean equalsRect(Rect other) {
        return this.x == other.x && this.y == other.y && this.width == other.width && this.height == other.height;
    }

    /**
     * True only when both sides are zero, so a 0x5 rectangle counts as non-empty.
     */
    public final boolean isEmpty() {
        return this.width == 0 && this.height == 0;
    }

    public final Size getSize() {
        return new Size(this.width, this.height);
    }

    /**
     * For example, x=10 and width=5 give 14. A zero-width rectangle at x=0 would give -1 and is
     * clamped to 0.
     */
    public final int getRight() {
        int right = this.x + this.width - 1;
        if (right <= 0) {
            return 0;
        }
        return right;
    }

    public final int getBottom() {
        int bottom = this.y + this.height - 1;
        if (bottom <= 0) {
            return 0;
        }
        return bottom;
    }

    public final Point getPosition() {
        return new Point(this.x, this.y);
    }

    public final Point getBottomRight() {
        return new Point(getRight(), getBottom());
    }

    public final Point getCenter() {
        return new Point(this.x + this.width / 2, this.y + this.height / 2);
    }

    public final void setPosition(Point pt) {
        this.x = pt.x;
        this.y = pt.y;
    }

    /**
     * Uses the inclusive edges, so a rectangle contains itself and any rectangle sharing its
     * borders.
     */
    public final boolean contains(Rect other) {
        return other.x >= this.x && other.getRight() <= getRight() &&
               other.y >= this.y && other.getBottom() <= getBottom();
    }

    public final void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final Rect offsetBy(int dx, int dy) {
        return new Rect(this.x + dx, this.y + dy, this.width, this.height);
    }

    public final Rect offsetBy(Point pt) {
        return new Rect(this.x + pt.x, this.y + pt.y, this.width, this.height);
    }

    /**
     * For example, (0,0,10,10) with (5,5,10,10) gives x1=5, y1=5, right=min(9,14)=9, bottom=9, so
     * the result is (5,5,5,5). Rectangles that do not overlap yield a zero or negative width or
     * height, not an empty rectangle.
     */
    public final Rect intersection(Rect other) {
        // Equal rectangles skip the edge arithmetic and return a copy.
        if (equalsRect(other)) return new Rect(this);
        int x1 = Math.max(this.x, other.x);
        int y1 = Math.max(this.y, other.y);
        int right = Math.min(getRight(), other.getRight());
        int bottom = Math.min(getBottom(), other.getBottom());
        return new Rect(x1, y1, right - x1 + 1, bottom - y1 + 1);
    }
}
