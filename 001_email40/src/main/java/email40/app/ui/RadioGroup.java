/*
 * Single-choice list drawn as an optional wrapped title followed by rows, each with a check image,
 * a bold wrapped label and plain wrapped detail lines. create wraps all text to a content width
 * that depends on the first icon id, and loads the unchecked and checked images from imageIds 0
 * and 1. Keys -1 and -2 move selectedIndex, repaint, notify the screen with event 4 and scroll the
 * row into view. The default command checks the selected row, clears the rest and sends event 2.
 * paint, computeSize and updateScroll all advance each row by rowHeight plus 6.
 */
package email40.app.ui;

import email40.app.account2.AppUtils;
import email40.app.icons.IconCache;
import email40.app.util.StringUtils;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RadioGroup extends FormItem {
    private boolean enabled;
    private String title;
    private String[] labels;
    /**
     * Wrapped label lines per row, indexed like labels. paint and computeSize read detailLines by
     * the same index, so each label needs a detail entry.
     */
    private String[][] labelLines;
    private String[][] detailLines;
    private String[] titleLines;
    /**
     * Entry 0 gives the unchecked image and is also the icon that rowHeight and contentWidth
     * measure. Entry 1 gives the checked image.
     */
    private int[] imageIds;
    /**
     * One flag per label. handleCommand leaves exactly one set, while setChecked writes a single
     * flag directly.
     */
    private boolean[] checked;
    /**
     * The row that gets the focus frame and receives the default command; it is separate from
     * which row is checked.
     */
    private int selectedIndex;
    private Image checkedImage;
    private Image uncheckedImage;
    private Font titleFont;
    private Font itemFont;
    private Font selectedFont;

    private RadioGroup(final ItemScreen container) {
        // The group starts enabled with row 0 selected and baseFont for the title and details;
        // create fills in everything else.
        this.selectedIndex = 0;
        this.enabled = true;
        this.titleFont = ItemScreen.baseFont;
        this.itemFont = ItemScreen.baseFont;
        this.screen = container;
    }

    protected final void paint(final Graphics graphics, final boolean focus, final boolean flag){
        int itemIn = 0;
        int itemMax = 0;
        // In RTL, content anchors TOP|LEFT (20) from x 2. Otherwise it anchors TOP|RIGHT (24) from
        // width minus 2, so the text runs inwards from the right edge.
        if (ItemScreen.isRtlLayout()) {
            itemMax = 20;
            itemIn = 2;
        } else {
            itemMax = 24;
            itemIn = this.bounds.width - 2;
        }
        if (this.enabled) {
            graphics.setColor(ItemScreen.itemColor);
        }
        else {
            graphics.setColor(ItemScreen.inactiveColor);
        }
        int yIn = 0;
        if (this.title != null) {
            graphics.setFont(this.titleFont);
            // Title lines sit 3 pixels further in than the anchor edge, moving right in RTL and
            // left otherwise.
            int width = itemIn + 3 * (ItemScreen.isRtlLayout() ? 1 : -1);
            for (int i = 0; i < this.titleLines.length; ++i) {
                this.drawTextClipped(graphics, this.titleLines[i], width, yIn + i * this.titleFont.getHeight(), itemMax);
            }
            yIn += this.titleFont.getHeight() * this.titleLines.length;
            yIn += 2;
        }

        final int uncheckedImageWidth = this.uncheckedImage.getWidth();
        final int uncheckedImageHeight = this.uncheckedImage.getHeight();
        final int selectedFontHeight = this.selectedFont.getHeight();
        final int itemFontHeight = this.itemFont.getHeight();
        // Check images sit 2 pixels in from the anchor edge, and each row's text sits a further
        // image width plus 3. For example, width 200, LTR and a 16-pixel image anchor images at x
        // 196 and text at 177.
        final int checkBoxIn = itemIn + 2 * (ItemScreen.isRtlLayout() ? 1 : -1);
        int y = yIn;
        for (int i = 0; i < this.labels.length; ++i) {
            // Each cell is rowHeight plus 4, and y also gains 2 above the image, so each row
            // advances rowHeight plus 6.
            int cellHeight = this.rowHeight(this.labelLines[i].length, this.detailLines[i].length);
            cellHeight += 4;
            if (this.visible) {
                // The focus frame surrounds only the selected row, inset 2 pixels on each side and
                // 2 pixels taller than the cell.
                if (focus) {
                    if (this.selectedIndex == i) {
                        final int spaceBetween = 2;
                        final int spaceBetweenDouble  = spaceBetween * 2;
                        FormItem2.paintFrame(graphics, spaceBetween, y, this.bounds.width - spaceBetweenDouble, cellHeight + spaceBetween, focus, false);
                    }
                }
            }
            y += 2;
            graphics.drawImage(this.checked[i] ? this.checkedImage : this.uncheckedImage, checkBoxIn, y, itemMax);
            if (this.enabled) {
                graphics.setColor(ItemScreen.itemColor);
            }
            else {
                graphics.setColor(ItemScreen.inactiveColor);
            }
            int textWidth = checkBoxIn + (uncheckedImageWidth + 3) * (ItemScreen.isRtlLayout() ? 1 : -1);
            // The first label line is centred on the check image. For example, a 16-pixel image
            // and a 12-pixel font start it 2 pixels below the image top.
            int textY = y + (uncheckedImageHeight - this.selectedFont.getHeight()) / 2;
            graphics.setFont(this.selectedFont);
            for (int j = 0; j < this.labelLines[i].length; ++j) {
                this.drawTextClipped(graphics, this.labelLines[i][j], textWidth, textY, itemMax);
                textY += selectedFontHeight;
            }
            // Detail lines are drawn only while the group is enabled, although rowHeight still
            // counts them, so a disabled row keeps its height.
            if (this.enabled) {
                graphics.setFont(this.itemFont);
                for (int j = 0; j < this.detailLines[i].length; ++j) {
                    this.drawTextClipped(graphics, this.detailLines[i][j], textWidth, textY, itemMax);
                    textY += itemFontHeight;
                }
            }
            y += cellHeight;
        }
    }

    protected final void setFocused(final boolean focus) {
    }

    /**
     * Every key press reports event 4 to the screen and is never consumed; the selection moves in
     * acceptKeyUp.
     */
    protected final boolean acceptKeyDown(final int keyCode) {
        if (this.screen != null) {
            this.screen.notifyItemEvent(this, 4);
        }
        return false;
    }

    protected final boolean acceptKeyUp(final int keyCode) {
        boolean b = false;
        final int oldSelected = this.selectedIndex;
        // -1 moves up and -2 moves down, each only within range and only when there are two or
        // more rows. For example, key -1 at index 0 changes nothing and returns false.
        if (keyCode == -1) {
            if (this.checked.length > 1 && this.selectedIndex > 0) {
                --this.selectedIndex;
                this.startTimer(1000);
                this.updateScroll();
                b = true;
            }
        }
        else if (keyCode == -2 && this.checked.length > 1 && this.selectedIndex < this.checked.length - 1) {
            ++this.selectedIndex;
            this.startTimer(1000);
            this.updateScroll();
            b = true;
        }
        // The repaint and event 4 happen only when the index actually changed.
        if (this.selectedIndex != oldSelected) {
            this.requestRepaint();
            this.screen.notifyItemEvent(this, 4);
        }
        return b;
    }

    protected final boolean acceptKeyRepeat(final int keyCode) {
        return false;
    }

    protected final Vector getCommands() {
        final Vector commands = new Vector();
        // cmdDefault is offered only while enabled, and handleCommand likewise ignores every
        // command when disabled.
        if (this.enabled) {
            commands.addElement(ItemScreen.cmdDefault);
        }
        return commands;
    }

    protected final Command getDefaultCommand() {
        return null;
    }

    protected final void onSelect(final int n) {
        this.updateScroll();
    }

    private void updateScroll() {
        // Only full-width groups scroll. The target rect starts at the selected row's offset added
        // to bounds.y and is the row's rowHeight plus 6 tall.
        if (!this.isFullWidth()) {
            return;
        }
        final int height = this.rowHeight(this.labelLines[this.selectedIndex].length, this.detailLines[this.selectedIndex].length);
        final int spaceBetween = 2;
        final int n = 2;
        final int n2 = spaceBetween + 4;
        int n3 = height + n2;
        // Rows start 2 pixels below the title, if any, and each one before the selection adds
        // rowHeight + 6, e.g. with no title two rows of 20 put y at 54.
        int y = n;
        if (this.title != null) {
            y += this.titleFont.getHeight() * this.titleLines.length + 2;
        }
        for (int i = 0; i < this.selectedIndex; ++i) {
            y += this.rowHeight(this.labelLines[i].length, this.detailLines[i].length);
            y += n2;
        }
        final Rect r = new Rect(0, this.bounds.y + y, 0, n3);
        this.screen.scrollToRect(r);
    }

    protected final boolean handleCommand(final Command command) {
        if (!this.enabled) {
            return false;
        }
        boolean b = false;
        // Choosing a row that is already checked sends no event and causes no repaint, but the
        // command still counts as handled.
        if (command == ItemScreen.cmdDefault) {
            b = false;
            if (!this.checked[this.selectedIndex]) {
                // Clearing every flag first keeps the choice single. For example, flags
                // {true,false,false} with selection 2 become {false,false,true}, then event 2 is
                // sent.
                for (int i = 0; i < this.checked.length; ++i) {
                    this.checked[i] = false;
                }
                this.checked[this.selectedIndex] = true;
                b = true;
            }
            if (b) {
                this.requestRepaint();
                this.screen.notifyItemEvent(this, 2);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the index of the first checked row, or -1 when none is checked. setChecked uses -1
     * to detect that nothing is chosen.
     */
    public final int computeCacheKey() {
        for (int i = 0; i < this.checked.length; ++i) {
            if (this.checked[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces one row's label and icon id and rewraps both texts at the current content width.
     * Only the wrapped lines of s2 are kept, not s2 itself.
     */
    public final void setItem(final int n, final String s, final String s2, final int n2) {
        this.labels[n] = s;
        this.imageIds[n] = n2;
        final int contentWidth = this.contentWidth();
        this.labelLines[n] = AppUtils.wrapText(s, this.selectedFont, contentWidth);
        this.detailLines[n] = AppUtils.wrapText(s2, this.itemFont, contentWidth);
    }

    /**
     * A valid index sets that one flag without touching the others and moves the selection there.
     * An out-of-range index instead checks row 0, but only when no row is checked yet.
     */
    public final void setChecked(final int selectedIndex, final boolean b) {
        if (selectedIndex >= 0 && selectedIndex < this.checked.length) {
            this.checked[selectedIndex] = b;
            this.selectedIndex = selectedIndex;
        }
        else if (this.computeCacheKey() < 0) {
            this.checked[0] = true;
            this.selectedIndex = 0;
        }
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Height comes from icon imageIds[0], whatever the row, plus the line counts. One label line
     * with no details gives max(icon, itemFont height). Otherwise, for example with icon 16, both
     * fonts 12, 2 label lines and 1 detail line: (16-12)/2 + 24 + 12 = 38, the max with 16 is 38,
     * and adding 5 gives 43.
     */
    private int rowHeight(final int n, final int n2) {
        int height = 0;
        final int itemFontHeight = this.itemFont.getHeight();
        final int selectedFontHeight = this.selectedFont.getHeight();
        Image image = null;
        if (this.imageIds != null && this.imageIds.length > 0) {
            image = IconCache.getIcon(this.imageIds[0]);
        }
        if (image != null) {
            height = image.getHeight();
        }
        if (n == 1 && n2 == 0) {
            return Math.max(height, itemFontHeight);
        }
        return Math.max((height - itemFontHeight) / 2 + (n * selectedFontHeight + n2 * itemFontHeight), height) + 5;
    }

    /**
     * The screen's content width minus 6, the first icon's width and 4. For example, 240 with a
     * 16-pixel icon leaves 214.
     */
    private int contentWidth() {
        final Image icon = IconCache.getIcon(this.imageIds[0]);
        return this.screen.getContentWidth() - (6 + icon.getWidth() + 4);
    }

    /**
     * Width is 4 plus the widest line. Title lines count as measured, while label and detail lines
     * add 4, the check image width and 3. For example, a 16-pixel image and a 100-pixel label give
     * 127.
     */
    public final Size computeSize() {
        int max = 0;
        for (int i = 0; i < this.titleLines.length; ++i) {
            max = Math.max(max, AppUtils.stringWidth(this.titleFont, this.titleLines[i]));
        }
        int max2 = 0;
        final int uncheckedImageWidth = this.uncheckedImage.getWidth();
        final int n = 4 + uncheckedImageWidth + 3;
        for (int j = 0; j < this.labels.length; ++j) {
            for (int k = 0; k < this.labelLines[j].length; ++k) {
                max2 = Math.max(max2, n + AppUtils.stringWidth(this.selectedFont, this.labelLines[j][k]));
            }
            for (int l = 0; l < this.detailLines[j].length; ++l) {
                max2 = Math.max(max2, n + AppUtils.stringWidth(this.itemFont, this.detailLines[j][l]));
            }
        }
        final int spaceBetween = 4;
        final int spaceBetweenDouble = spaceBetween + Math.max(max, max2);
        final int n2 = 0;
        int yIn = 0;
        // The title block counts only when StringUtils.hasText accepts the title. Each row then
        // adds rowHeight plus 6.
        if (StringUtils.hasText(this.title)) {
            yIn = n2 + this.titleFont.getHeight() * this.titleLines.length;
            yIn += 2;
        }
        for (int l = 0; l < this.labelLines.length; ++l) {
            yIn += this.rowHeight(this.labelLines[l].length, this.detailLines[l].length);
            yIn += 6;
        }
        return new Size(spaceBetweenDouble, yIn);
    }

    public final Size getPreferredSize() {
        return new Size(7, 0);
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * labels must be non-null. The detail array needs an entry for each label, and imageIds needs
     * entries 0 and 1, since all three are read by index.
     */
    public static RadioGroup create(final ItemScreen screen, final String title, final String[] labels, final String[] array, final int[] imageIds) {
        if (labels == null) {
            throw new IllegalArgumentException("Illegal to create empty RadioButton");
        }
        final RadioGroup radioGroup = new RadioGroup(screen);
        radioGroup.visible = true;
        radioGroup.fullWidth = true;
        radioGroup.focusable = true;
        radioGroup.title = title;
        radioGroup.labels = labels;
        radioGroup.imageIds = imageIds;
        radioGroup.checked = new boolean[labels.length];
        radioGroup.type = 5;
        // Bold variant of itemFont for labels. OR-ing in 1 (Font.STYLE_BOLD) keeps any italic or
        // underline already set.
        final int n = radioGroup.itemFont.getStyle() | 0x1;
        radioGroup.selectedFont = Font.getFont(radioGroup.itemFont.getFace(), n, radioGroup.itemFont.getSize());
        int contentWidth = radioGroup.contentWidth();
        radioGroup.titleLines = AppUtils.wrapText(radioGroup.title, radioGroup.titleFont, contentWidth);
        contentWidth = radioGroup.contentWidth();
        radioGroup.labelLines = new String[labels.length][];
        for (int i = 0; i < labels.length; ++i) {
            radioGroup.labelLines[i] = AppUtils.wrapText(labels[i], radioGroup.selectedFont, contentWidth);
        }
        radioGroup.detailLines = new String[array.length][];
        for (int j = 0; j < array.length; ++j) {
            radioGroup.detailLines[j] = AppUtils.wrapText(array[j], radioGroup.itemFont, contentWidth);
        }
        // The images are loaded after the text is wrapped; contentWidth and rowHeight fetch icon 0
        // from IconCache themselves.
        radioGroup.uncheckedImage = IconCache.getIcon(radioGroup.imageIds[0]);
        radioGroup.checkedImage = IconCache.getIcon(radioGroup.imageIds[1]);
        return radioGroup;
    }
}
