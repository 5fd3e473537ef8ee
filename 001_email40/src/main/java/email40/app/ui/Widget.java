/*
 * Base class for drawable components. It keeps bounds, visibility and focus flags, an animation
 * rate with its previous value, a start time and a tag, and sends redraws through the
 * DisplayManager singleton. Subclasses implement paint and may override the empty event hooks.
 * Bounds default to an empty Rect, or to the display's usable size when DisplayManager already
 * exists.
 */
package email40.app.ui;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    int                                             delay;
    private boolean                                 animated;
    protected Rect                                  bounds;
    public boolean                                  visible;
    public boolean                                  focusable;
    public int                                      rate;
    protected int                                   previousRate;
    long                                            startTime;
    private int                                     tag;

    public Widget() {
        this.bounds = new Rect();
        this.previousRate = 0;
        this.visible = true;
        this.focusable = true;
        this.startTime = -1L;
        this.animated = true;
        this.tag = 0;
        this.delay = -1;
        this.startTime = -1L;
        if (DisplayManager.isCreated()) {
            this.bounds = new Rect(new Point(0, 0), DisplayManager.getInstance().getUsableSize());
        }
    }

    protected void onChange(final int n, final boolean b) {
    }

    protected void onKey(final int n) {
    }

    protected abstract void paint(final Graphics p0);

    protected void onRelease(final int n) {
    }

    protected final void requestRedraw() {
        this.redrawIn(new Rect());
    }

    protected void redrawIn(final Rect rect) {
        if (DisplayManager.getInstance().contains(this)) {
            // Nothing is queued unless DisplayManager holds this widget. An empty rect, as sent by
            // requestRedraw, passes through unchanged. Any other rect is taken as relative to the
            // widget, shifted by its position and clipped to its bounds.
            final Rect target = rect.isEmpty() ? rect : rect.offsetBy(this.bounds.getPosition()).intersection(this.bounds);
            DisplayManager.getInstance().repaint2(this, target);
        }
    }

    public final void setRate(final int rate) {
        // Each call overwrites previousRate, so only one step of history is kept.
        this.previousRate = this.rate;
        this.rate = rate;
    }

    protected void onStart() {
    }

    public final void startAnimation(final int rate) {
        this.delay = rate;
        // startTime lies delay milliseconds ahead of now, and the same value becomes the rate. For
        // example, rate 500 at time T gives startTime T+500 and rate 500.
        this.startTime = System.currentTimeMillis() + this.delay;
        this.setRate(this.delay);
    }

    protected void onTick(final int n) {
    }

    public void setBounds(final Rect bounds) {
        this.bounds = bounds;
    }

    public void setBoundsAnimated(final Rect rect, final boolean b) {
        this.bounds = rect;
    }

    public final Rect getBounds() {
        return this.bounds;
    }

    public final Rect getPaddedBounds() {
        if (!this.animated) {
            return this.bounds;
        }
        // Works on a copy moved by -1,-1 and grown by 3 in each dimension, so a 20-wide bounds
        // becomes 23 wide. Unanimated widgets get the live bounds object itself.
        final Rect rect = new Rect(this.bounds);
        rect.translate(-1, -1);
        rect.width += 3;
        rect.height += 3;
        return rect;
    }

    public final void stopAnimated(final boolean animation) {
        // After this, getPaddedBounds returns the plain bounds object.
        this.animated = false;
    }

    public final boolean isAnimated() {
        return this.animated;
    }

    public final int getTag() {
        return this.tag;
    }

    public final void setTag(final int tag) {
        this.tag = tag;
    }
}
