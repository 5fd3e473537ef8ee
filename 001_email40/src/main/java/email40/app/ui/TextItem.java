/*
 * A one-line text form item that paints its text right-aligned, left-aligned under RTL layout, or
 * centred, with a focus box or highlight fill behind it. Types 10, 11 and 12 make it a link with
 * its own command set. Activation opens a web URL, or shows a dial editor dialog handled by
 * DialCommandListener, and Copy puts the link on the clipboard. computeSize rebuilds the font from
 * the selected and bold flags and stores the text width that paint later uses for the focus box.
 * The flag setters refresh the cache key only when ClientConfig.useCache is on.
 */
package email40.app.ui;

import com.nokia.mid.ui.Clipboard;

import email40.app.account2.AppUtils;
import email40.app.account2.DialogFactory;
import email40.app.account3.MailStore;
import email40.app.config.ClientConfig;
import email40.app.html.BaseController;
import email40.app.lang.LocalizedStrings;
import email40.app.util.StringUtils;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends FormItem {
    protected String text;
    protected int textColor;
    /**
     * -1 means no highlight fill.
     */
    private int highlightColor;
    protected int padding3;
    /**
     * Set by computeSize and read by paint, so paint assumes computeSize ran after the last text
     * or style change.
     */
    private int textWidth;
    protected Font font;
    protected boolean selected;
    private boolean bold;
    /**
     * Style bits this item added to the font itself, so the next computeSize can take them off
     * again.
     */
    private int addedStyle;
    protected boolean centered;
    private boolean showActions;
    /**
     * Last link resolved by handleCommand; it becomes part of the cache key.
     */
    private String linkUrl;

    protected TextItem(ItemScreen screen, String text, boolean visible, boolean focusable) {
        this.textColor = ItemScreen.itemColor;
        this.highlightColor = -1;
        this.padding3 = 0;
        this.textWidth = 0;
        this.font = ItemScreen.baseFont;
        this.selected = false;
        this.bold = false;
        this.centered = false;
        this.showActions = true;
        this.linkUrl = null;

        this.screen = screen;
        this.text = text;
        this.fullWidth = true;
        // Type 0 gives an empty command list and makes handleCommand return false until a link
        // type is set.
        this.type = 0;
        this.focusable = focusable;
        this.visible = visible;
    }

    /**
     * force is not used; this has the same effect as setSelected(false).
     */
    public final void deselect(boolean force) {
        this.selected = false;
        if (isCacheable()) {
            super.refreshCacheKey();
        }
    }

    public final String getText() {
        return this.text;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
        if (isCacheable()) {
            super.refreshCacheKey();
        }
    }

    public final void setBold(boolean bold) {
        this.bold = bold;
        if (isCacheable()) {
            super.refreshCacheKey();
        }
    }

    protected final void paint(Graphics graphics, boolean focused, boolean active) {
        int xOffset = 0;
        int width = this.bounds.width;
        int height = this.bounds.height;
        int bgColor = this.highlightColor;

        int leftAnchor = 0;
        int rightAnchor = width + 2;
        int align;

        // Graphics anchors: 20 is TOP|LEFT for RTL, 24 is TOP|RIGHT otherwise, and centred text
        // uses 17, TOP|HCENTER.
        if (ItemScreen.isRtlLayout()) {
            align = 20;
        } else {
            align = 24;
        }

        if (this.centered) {
            align = 17;
            leftAnchor = width / 2;
        } else {
            // leave room for the action indicator
            if ((getPadding() & 4) == 4 && this.showActions) {
                // For example, width 100 and padding3 4 give rightAnchor 102 - 6 = 96 in LTR, or
                // leftAnchor 6 in RTL.
                if (ItemScreen.isRtlLayout()) {
                    leftAnchor = 2 + this.padding3;
                } else {
                    rightAnchor -= 2 + this.padding3;
                }
            }
        }

        // A visible item draws its focus box one pixel further right.
        if (this.visible) {
            xOffset++;
        }

        if (this.text.length() > 0) {
            if (this.visible && focused) {
                graphics.setColor(ItemScreen.borderColor);
                // The box is textWidth + 2 wide and one font height plus one tall, starting at y=2
                // where the text is drawn.
                width = this.textWidth + 2;
                int rectHeight = 1 + this.font.getHeight();
                graphics.fillRect(xOffset - 1, 2, width, rectHeight);
            } else {
                if (this.highlightColor != -1) {
                    graphics.setColor(bgColor);
                    graphics.fillRect(0, 2, width, height);
                }
            }

            graphics.setColor(this.textColor);
            graphics.setFont(this.font);

            int textAnchor;
            // LTR non-centred text is anchored at the right edge; RTL and centred text use
            // leftAnchor.
            if (!ItemScreen.isRtlLayout() && !this.centered) {
                textAnchor = rightAnchor;
            } else {
                textAnchor = leftAnchor;
            }

            drawTextClipped(graphics, this.text, textAnchor, 2, align);
        }
    }

    protected final Vector getCommands() {
        Vector commands = new Vector();
        boolean advanced = false;

        if (this.screen != null) {
            advanced = this.screen.advancedMode;
        }

        // Copy is offered only in the screen's advancedMode, and only for types 10, 11 and 12.
        if (this.type == 10) {
            commands.addElement(ItemScreen.cmdSecondary);
            if (advanced) {
                commands.addElement(ItemScreen.cmdCopy);
            }
        } else if (this.type == 11) {
            commands.addElement(ItemScreen.cmdView);
            if (advanced) {
                commands.addElement(ItemScreen.cmdCopy);
            }
        } else if (this.type == 12) {
            commands.addElement(ItemScreen.cmdTertiary);
            if (advanced) {
                commands.addElement(ItemScreen.cmdCopy);
            }
        }

        return commands;
    }

    protected final boolean handleCommand(Command command) {
        boolean handled = false;

        if (this.type == 11 || this.type == 10 || this.type == 12) {
            if (command == ItemScreen.cmdSecondary || command == ItemScreen.cmdView) {
                this.linkUrl = getLink();

                if (this.type == 10) {
                    if (this.linkUrl.startsWith("HTTP")) {
                        int colon = this.linkUrl.indexOf(':');
                        if (colon > 0) {
                            this.linkUrl = this.linkUrl.substring(0, colon).toLowerCase() + this.linkUrl.substring(colon);
                        }
                    }

                    if (!this.linkUrl.toLowerCase().startsWith("http")) {
                        this.linkUrl = "http://" + this.linkUrl;
                    }
                } else if (this.type == 11) {
                    // The OK and Cancel commands are created here and given both to the listener
                    // and to the dialog, because the listener tells them apart by identity.
                    Command cmdOk = new Command(LocalizedStrings.getString((short) 726), Command.SCREEN, 1);
                    Command cmdCancel = new Command(LocalizedStrings.getString((short) 728), Command.SCREEN, 1);
                    DialCommandListener listener = new DialCommandListener(this, cmdOk, cmdCancel);
                    String display = StringUtils.formatForDisplay(this.linkUrl);

                    ItemScreen dialog = DialogFactory.createEditorDialog(
                        LocalizedStrings.getString((short) 841),
                        display,
                        listener,
                        cmdOk,
                        cmdCancel,
                        4
                    );

                    DisplayManager.getInstance().show(dialog);
                }

                // For type 11 the browser opens only if the link itself contains "http:" or
                // "https:".
                if (this.linkUrl.indexOf("http:") > -1 || this.linkUrl.indexOf("https:") > -1) {
                    BaseController.openUrl(this.linkUrl);
                }

                handled = true;
            } else if (command == ItemScreen.cmdCopy) {
                String link = getLink();
                if (StringUtils.isNotEmpty(link)) {
                    Clipboard.copyToClipboard(link);
                }
                handled = true;
            }
        }

        // False lets the caller handle the command, for type 0 items or commands not listed here.
        return handled;
    }

    public final String computeCacheKey() {
        return this.text;
    }

    protected final void setFocused(boolean focused) {
    }

    public final void setShowActions(boolean showActions) {
        this.showActions = showActions;
        if (isCacheable()) {
            super.refreshCacheKey();
        }
    }

    public final Size computeSize() {
        // For example, a plain font with selected set gives added = underline and addedStyle =
        // underline. If the next call has selected unset, style = underline & ~underline = plain,
        // and the underline is removed. A bold bit the font already had is never recorded in
        // addedStyle, so it is not removed.
        int style = this.font.getStyle() & ~this.addedStyle;
        int added = 0;

        if (this.selected) {
            added |= Font.STYLE_UNDERLINED;
        }
        if (this.bold) {
            added |= Font.STYLE_BOLD;
        }

        // The underline and bold bits added by the last call are cleared, then set again from the
        // current state; bits the font already had stay.
        this.addedStyle = added & ~style;
        this.font = Font.getFont(this.font.getFace(), style | added, this.font.getSize());
        this.textWidth = AppUtils.stringWidth(this.font, this.text);

        // For example, textWidth 50, padding3 4, the action indicator shown and visible set give 4
        // + 50 + 6 + 2 = 62.
        int width = this.padding3 + this.textWidth;
        if ((getPadding() & 4) == 4 && this.showActions) {
            width += 2 + this.padding3;
        }

        int height = this.font.getHeight() + 2;

        if (this.visible) {
            width += 2;
        }

        return new Size(width, height);
    }

    public final Size getLayoutHint() {
        if (this.centered) {
            return new Size(7, 0);
        }
        return super.getPreferredSize();
    }

    /**
     * The client config is read from MailStore on each call, so a change to useCache affects the
     * next setter.
     */
    protected final boolean isCacheable() {
        return ((ClientConfig) MailStore.getInstance().getOwner()).useCache;
    }

    protected final boolean isCacheAllowed() {
        return true;
    }

    /**
     * The key joins the text and link hash codes with every flag and colour that affects painting,
     * so a change to any of them gives a different cached entry.
     */
    protected final void appendCacheKey(StringBuffer buffer) {
        if (this.text != null) {
            buffer.append(this.text.hashCode());
        }
        buffer.append(this.fullWidth ? 1 : 0);
        buffer.append(this.type);
        buffer.append(this.focusable ? 1 : 0);
        buffer.append(this.visible ? 1 : 0);
        buffer.append(this.centered ? 1 : 0);
        buffer.append(this.textColor);
        buffer.append(this.highlightColor);
        buffer.append(this.bold ? 1 : 0);
        buffer.append(this.padding3);
        buffer.append(this.selected ? 1 : 0);
        if (this.linkUrl != null) {
            buffer.append(this.linkUrl.hashCode());
        }
    }
}
