/*
 * Draws a vertical scroll indicator for a CameraCapture service looked up in ServiceRegistry. When
 * no service is registered, every method returns without effect. A release of key code -1 or -2
 * records the time under the shared lock, narrows the service's bounds by the arrow image width
 * and marks the indicator visible. It then moves the service and the tracked position. setFocused
 * hides the indicator and restores the full width once more than 3 seconds pass without such a
 * key, and paint draws the arrow image, a green track and a white fill sized from position.
 */
package email40.app.ui;

import email40.app.registry.ServiceRegistry;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollIndicatorItem extends ImageScreen {
    private boolean visible2;
    /**
     * Index moved by key presses and kept within 0 to measure(false) - 1.
     */
    private int position;
    /**
     * Time of the last scroll key or visibility change; reads and writes in the key and focus
     * paths hold lock.
     */
    private long lastInteraction;
    private final email40.app.camera.CameraCapture scroller;
    /**
     * Bounds of the service captured on the first updateScroll call, so hiding can restore the
     * original width.
     */
    private Rect bounds2;
    private final Image arrowImage;
    private static final Object lock = new Object();
    private static Class scrollerClass;

    public ScrollIndicatorItem(ItemScreen screen, Image image) {
        super(image);
        this.lastInteraction = System.currentTimeMillis();
        super.setParent(screen);
        this.arrowImage = image;

        // The Class object is resolved once and cached in the static field; loadClass turns a
        // missing class into NoClassDefFoundError.
        Object service = ServiceRegistry.getService(
            (scrollerClass == null) ? (scrollerClass = loadClass("email40.app.camera.CameraCapture")) : scrollerClass
        );
        this.scroller = (service instanceof email40.app.camera.CameraCapture) ? (email40.app.camera.CameraCapture) service : null;

        // The 500 ms timer is started only when a service was found.
        if (this.scroller != null) {
            startTimer(500);
        }
    }

    public final void setVisible2(boolean visible) {
        super.setVisible2(visible);
        this.lastInteraction = System.currentTimeMillis();
    }

    protected final void setFocused(boolean focused) {
        if (this.scroller != null) {
            if (this.scroller.isFocused()) {
                boolean selected = false;
                synchronized (lock) {
                    // For example, with the last key at t=0 a call at t=3001 ms hides the
                    // indicator, while one at t=3000 does not.
                    if (System.currentTimeMillis() - this.lastInteraction > 3000L) {
                        selected = true;
                    }
                }
                if (selected) {
                    updateScroll(true);
                }
            }
        }
    }

    protected final void paint(Graphics graphics, boolean focused, boolean active) {
        if (this.scroller == null || this.arrowImage == null || !this.visible2) {
            return;
        }

        // Full screen width, and the screen height less twice bounds.y. For example, a 240x320
        // screen with y=20 gives 240x280.
        this.bounds.width = DisplayManager.getInstance().getScreenSize().width;
        this.bounds.height = DisplayManager.getInstance().getScreenSize().height - (this.bounds.y << 1);

        int imageWidth = this.bounds.width;
        DisplayManager.getInstance().getScreenSize();
        int screenHeight = this.bounds.height;

        graphics.setColor(0);
        graphics.fillRect(0, 0, imageWidth, screenHeight);
        // The arrow image sits against the right edge and is centred vertically: arrowY =
        // (screenHeight - imageHeight) / 2.
        int arrowX = 0 + imageWidth - this.arrowImage.getWidth();
        int arrowY = 0 + screenHeight - this.arrowImage.getHeight();
        arrowY /= 2;
        graphics.drawImage(this.arrowImage, arrowX, arrowY, 20);

        graphics.setColor(0x00FF00);

        // The track is inset 6 px from each side of the arrow image and 19 px from its top and
        // bottom, hence width - 12 + 1 and height - 38.
        int lineX = arrowX + 6;
        int lineY = arrowY + 19;
        int lineWidth = this.arrowImage.getWidth() - 12 + 1;
        int lineHeight = this.arrowImage.getHeight() - 38;

        graphics.fillRect(lineX, lineY, lineWidth, lineHeight);

        // With no entries from measure(false) only the track is drawn.
        int total = this.scroller.measure(false);
        if (total <= 0) {
            return;
        }
        int pos = this.position;
        // Float division keeps the fraction: 62 / 10 = 6.2.
        float scale = (float) lineHeight / total;

        // The clip keeps the white fill inside the track.
        graphics.setClip(lineX, lineY, lineWidth, lineHeight);
        graphics.setColor(0xffffff);

        // At position 0 the whole track is filled. Otherwise, with track height 62, total 10 and
        // position 3, the fill is (int)(6.2 * 6) = 37 px, and at the last position (9) it is 0.
        if (pos > 0) {
            lineHeight = (int) (scale * (total - 1 - pos));
        }

        graphics.fillRect(lineX, lineY, lineWidth, lineHeight);
    }

    protected final boolean acceptKeyUp(int code) {
        if (this.scroller != null) {
            if (this.scroller.isFocused()) {
                // Code -1 passes 1 to measureWith and advances position; code -2 passes 2 and
                // moves it back.
                if (code == -1 || code == -2) {
                    synchronized (lock) {
                        this.lastInteraction = System.currentTimeMillis();
                    }
                    // Called before moving, so the indicator is shown and the service narrowed on
                    // every scroll key.
                    updateScroll(false);
                    if (code == -1) {
                        if (this.scroller != null) {
                            this.scroller.measureWith(1, false);
                            this.position++;
                            // With measure(false) returning 0, max is -1 and position becomes -1;
                            // paint then draws only the track because total is not positive.
                            int max = this.scroller.measure(false) - 1;
                            if (this.position > max) {
                                this.position = max;
                            }
                        }
                    } else {
                        if (this.scroller != null) {
                            this.scroller.measureWith(2, false);
                            this.position--;
                            if (this.position < 0) {
                                this.position = 0;
                            }
                        }
                    }
                }
            }
        }
        // Always false, whether or not the key was used.
        return false;
    }

    private void updateScroll(boolean hidden) {
        if (this.scroller == null) return;
        if (this.scroller.isFocused()) {
            // The first two values of getSizes become x and y, and the first two of getPositions
            // become width and height, both here and when reading the current bounds below.
            if (this.bounds2 == null) {
                int[] sizes = this.scroller.getSizes();
                int[] positions = this.scroller.getPositions();
                this.bounds2 = new Rect(sizes[0], sizes[1], positions[0], positions[1]);
            }

            try {
                int imageWidth = (this.arrowImage != null) ? this.arrowImage.getWidth() : 0;

                int x = this.bounds2.x;
                int y = this.bounds2.y;
                // Shown mode narrows the width by the arrow image width; for example, 240 with a
                // 12 px image gives 228.
                int width = hidden ? this.bounds2.width : this.bounds2.width - imageWidth;
                int height = this.bounds2.height;

                Rect calculated = new Rect(x, y, width, height);

                int[] sizes = this.scroller.getSizes();
                int[] positions = this.scroller.getPositions();
                Rect current = new Rect(sizes[0], sizes[1], positions[0], positions[1]);

                // setBounds is called only when the wanted bounds differ from the current ones.
                if (!calculated.equalsRect(current)) {
                    this.scroller.setBounds(x, y, width, height);
                }

                this.visible2 = !hidden;
                if (!hidden) {
                    requestRepaint();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Converts the checked ClassNotFoundException into an error, so the static field initialiser
     * expression needs no try block.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
