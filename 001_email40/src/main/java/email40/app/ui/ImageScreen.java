/*
 * Form item that shows one image at its natural size, drawn at the top-left with anchor TOP|LEFT
 * (20). When visible and the first paint flag is set, it fills its bounds with the background
 * colour first.
 */
package email40.app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageScreen extends FormItem {
    private Image image;

    public ImageScreen(final Image image) {
        this.image = image;
    }

    public final void setParent(final ItemScreen comp) {
        this.screen = comp;
    }

    protected void paint(final Graphics graphics, final boolean b, final boolean b2) {
        if (this.visible && b) {
            graphics.setColor(ItemScreen.backgroundColor);
            graphics.fillRect(0, 0, this.bounds.width, this.bounds.height);
        }
        graphics.drawImage(this.image, 0, 0, 20);
    }

    protected void setFocused(final boolean b) {
    }

    @Override
    public final Size computeSize() {
        if (this.image != null) {
            return new Size(this.image.getWidth(), this.image.getHeight());
        }
        // Without an image, the reported size is whatever Size's no-argument constructor gives.
        return new Size();
    }
}
