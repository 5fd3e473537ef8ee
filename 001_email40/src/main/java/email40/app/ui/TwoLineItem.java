/*
 * A two-line form item: a bold label, or an italic one from createAlternate, above a grey value,
 * both in small fonts derived from ItemScreen.baseFont. Once setFocused(true) has added up 2000 ms
 * in 250 ms steps, each further focused call moves the value one character. The value scrolls
 * forward until its remaining part fits and then scrolls back to the start, but only when the
 * whole value is wider than the item. paint and computeSize both draw or measure the value from
 * scrollOffset, and setFocused(false) resets the scroll state.
 */
package email40.app.ui;

import email40.app.account2.AppUtils;
import email40.app.account3.MailStore;
import email40.app.config.ClientConfig;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TwoLineItem extends FormItem {
    private String label;
    private String value;
    private int itemHeight;
    private int highlightColor;
    private int focusColor;
    private boolean scrolling;
    private int scrollStep;
    private int scrollOffset;
    private Image icon;
    private int padding2;
    private Command command;

    private static final Font boldFont;
    private static final Font plainFont;
    private static final Font italicFont;
    private Font labelFont;
    private Font valueFont;

    /**
     * Milliseconds of focus counted so far before scrolling starts.
     */
    private int scrollDelay;

    private TwoLineItem(ItemScreen itemScreen, String label, String value, boolean italic) {
        this.itemHeight = 0;
        this.highlightColor = -1;
        this.focusColor = -1;
        this.scrolling = false;
        this.scrollStep = 1;
        this.scrollOffset = 0;
        this.icon = null;
        this.padding2 = 0;
        this.command = null;

        this.label = label;
        this.value = value;
        this.screen = itemScreen;

        if (italic) {
            this.timed = false;
            this.labelFont = italicFont;
        } else {
            this.timed = true;
            this.labelFont = boldFont;
        }

        this.valueFont = plainFont;
        // Two rows of base font height plus 2 px above and below; for example, a 16 px font gives
        // 40.
        this.itemHeight = 2 * (2 + ItemScreen.baseFont.getHeight() + 2);
        this.needsLayout = true;
        this.delay = 200;
        resetDeadline();
    }

    public static TwoLineItem create(ItemScreen screen, String label, String value) {
        return new TwoLineItem(screen, label, value, false);
    }

    public static TwoLineItem createAlternate(ItemScreen screen, String label, String value) {
        TwoLineItem item = new TwoLineItem(screen, label, value, true);
        // The alternate item is untimed, and so is the italic constructor path.
        item.timed = false;
        return item;
    }

    protected final Vector getCommands() {
        return new Vector();
    }

    protected final void paint(Graphics graphics, boolean focused, boolean active) {
        try {
            if (focused) {
                FormItem2.paintFrameAtOrigin(graphics, 0, 0, this.bounds.width, this.bounds.height, focused, active);
                if (this.focusColor >= 0) {
                    graphics.setColor(this.focusColor);
                } else {
                    graphics.setColor(ItemScreen.labelColor);
                }
            } else if (this.highlightColor >= 0) {
                graphics.setColor(this.highlightColor);
            } else {
                graphics.setColor(ItemScreen.itemColor);
            }

            graphics.setFont(this.labelFont);
            // The label sits just above the middle and the value just above the bottom. For
            // example, itemHeight 40 and a 14 px small font give labelY = 20 - 14 + 2 = 8 and
            // valueY = 40 - 14 - 2 = 24.
            int labelY = ((this.itemHeight >> 1) - graphics.getFont().getHeight()) + 2;
            drawTextClipped(graphics, this.label, 2, labelY, 20);

            graphics.setFont(this.valueFont);
            graphics.setColor(128, 128, 128);
            int valueY = this.itemHeight - graphics.getFont().getHeight() - 2;
            drawTextClipped(graphics, this.value.substring(this.scrollOffset), 2, valueY, 20);
        } catch (Exception e) {
        }
    }

    protected final void setFocused(boolean focused) {
        if (!focused) {
            this.scrolling = focused;
            this.scrollStep = 1;
            this.scrollOffset = 0;
            this.scrollDelay = 0;
            return;
        }

        // The first focused call switches the item to 250 ms and passes that rate to the screen.
        if (this.delay != 250) {
            this.delay = 250;
            resetDeadline();
            this.screen.setRate(this.delay);
        }

        // The count starts at 0 and reaches 2000 after eight calls, so the ninth focused call is
        // the first that may scroll.
        if (this.scrollDelay < 2000) {
            this.scrollDelay += 250;
            return;
        }

        // A value narrower than the width less 4 px stays at offset 0 and does not scroll.
        if (AppUtils.stringWidth(this.valueFont, this.value) < this.bounds.width - 4) {
            this.scrolling = focused;
            this.scrollStep = 1;
            this.scrollOffset = 0;
            return;
        }

        if (!this.scrolling) {
            this.scrollStep = 1;
            this.scrollOffset = 0;
        }

        // For example, the offset rises 1, 2, 3… until the rest of the value fits within width - 6
        // px, then steps back by one per call. When it goes below 0 it is reset to 0 with a
        // forward step again.
        this.scrollOffset += this.scrollStep;

        if (this.scrollOffset < 0) {
            this.scrollStep = 1;
            this.scrollOffset = 0;
        }

        if (AppUtils.stringWidth(this.valueFont, this.value.substring(this.scrollOffset)) < this.bounds.width - 6) {
            this.scrollStep = -1;
        }

        this.scrolling = focused;
        requestRepaint();
    }

    /**
     * Width of label plus the visible part of the value plus 4 px; height is the fixed two-row
     * itemHeight.
     */
    public final Size computeSize() {
        int width = 0;
        width += AppUtils.stringWidth(this.labelFont, this.label);
        width += AppUtils.stringWidth(this.valueFont, this.value.substring(this.scrollOffset));
        width += 4;
        return new Size(width, this.itemHeight);
    }

    public final Size getLayoutHint() {
        return new Size(7, 0);
    }

    protected final boolean isCacheable() {
        return ((ClientConfig) MailStore.getInstance().getOwner()).useCache;
    }

    /**
     * The trailing 0 is appended for every item, whatever its state.
     */
    protected final void appendCacheKey(StringBuffer buffer) {
        if (this.label != null) {
            buffer.append(this.label.hashCode());
        }
        if (this.value != null) {
            buffer.append(this.value.hashCode());
        }
        buffer.append(0);
    }

    static {
        // ItemScreen.baseFont is read once here when the class loads, so later changes to it do
        // not reach these three fonts.
        Font base = ItemScreen.baseFont;
        boldFont = Font.getFont(base.getFace(), base.getStyle() | Font.STYLE_BOLD, Font.SIZE_SMALL);
        plainFont = Font.getFont(base.getFace(), base.getStyle(), Font.SIZE_SMALL);
        italicFont = Font.getFont(base.getFace(), base.getStyle() | Font.STYLE_ITALIC, Font.SIZE_SMALL);
    }
}
