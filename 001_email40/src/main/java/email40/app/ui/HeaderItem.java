/*
 * Full-width, focusable header row for a file that draws an optional icon, the file's display name
 * as title and a formatted size as subtitle. The layout mirrors when ItemScreen.isRtlLayout is
 * true. The constructor picks which size to show and whether the title uses the selected colour.
 * title stays null until setBounds fits the display name to the width. computeSize measures
 * fileInfo.fileName in the bold font rather than the fitted title.
 */
package email40.app.ui;

import email40.app.account2.AppUtils;
import email40.app.account3.FileInfo;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HeaderItem extends AvatarItem {
    private String title;
    private String subtitle;
    private boolean highlighted;
    private Font title1Font;

    protected final void paint(final Graphics graphics, final boolean b, final boolean b2) {
        graphics.setColor(ItemScreen.itemColor);
        // When the first flag is set the item gets a frame, otherwise a border; both cover the
        // full bounds.
        if (b) {
            FormItem2.paintFrame(graphics, 0, 0, bounds.width, bounds.height, b, b2);
        }
        else {
            FormItem2.paintBorder(graphics, 0, 0, bounds.width, bounds.height, b);
        }
        // size stays 0 by 0 without an image, so the title then starts 4 pixels from the edge.
        Size size = new Size(0, 0);
        Point point = new Point();
        if (ItemScreen.isRtlLayout()) {
            if (image != null) {
                // Centres the image in a 40-pixel box offset by 2 pixels. For example, a
                // 16-pixel-wide image lands at x 14. drawIcon then reports 40 by 40 whatever the
                // image's real size.
                point.x = 20 - image.getWidth() / 2 + 2;
                point.y = 20 - image.getHeight() / 2 + 2;
                size = this.drawIcon(graphics, point, 20);
            }
            point.x = size.width + 4;
            // The title's top sits a quarter of the spare height down, for example bounds height
            // 48 with a 16-pixel font gives y 8. The subtitle goes 20 pixels lower at the opposite
            // edge, anchored TOP|RIGHT (24).
            point.y = (bounds.height - title1Font.getHeight()) / 4;
            this.drawTitle(graphics, point, 20);
            point.x = bounds.width - 4;
            point.y += 20;
            this.drawSubtitle(graphics, point, 24);
        }
        else {
            if (image != null) {
                // Mirror of the other branch: the icon box is pinned to the right edge with anchor
                // TOP|RIGHT (24), the title runs leftwards from beside it, and the subtitle starts
                // at x 4 with TOP|LEFT (20).
                point.x = bounds.width - (20 - image.getWidth() / 2) - 2;
                point.y = 20 - image.getHeight() / 2 + 2;
                size = this.drawIcon(graphics, point, 24);
            }
            point.x = bounds.width - size.width - 4;
            point.y = (bounds.height - title1Font.getHeight()) / 4;
            this.drawTitle(graphics, point, 24);
            point.x = 4;
            point.y += 20;
            this.drawSubtitle(graphics, point, 20);
        }
    }

    private Size drawIcon(final Graphics graphics, final Point point, final int n) {
        graphics.drawImage(image, point.x, point.y, n);
        return new Size(40, 40);
    }

    private void drawTitle(final Graphics graphics, final Point point, final int n) {
        // Downloadable images are drawn in the selected colour, based on highlighted as set in the
        // constructor.
        final int color = highlighted ? ItemScreen.selectedColor : ItemScreen.itemColor;
        graphics.setFont(title1Font);
        graphics.setColor(color);
        graphics.drawString(AppUtils.identity(title), point.x, point.y, n);
    }

    private void drawSubtitle(final Graphics graphics, final Point point, final int n) {
        graphics.setColor(ItemScreen.subtitleColor);
        graphics.drawString(AppUtils.identity(subtitle), point.x, point.y, n);
    }

    @Override
    public final Size computeSize() {
        int n = 0;
        if (image != null) {
            // 44 is the 40-pixel icon box plus 4 pixels of padding. The height is at least two
            // font lines plus 4, and it is raised to 44 when there is an icon.
            n += 44;
        }
        final int width = n + AppUtils.stringWidth(title1Font, fileInfo.fileName);
        int height = 2 * title1Font.getHeight() + 4;
        if (image != null) {
            height = Math.max(height, 44);
        }
        return new Size(width, height);
    }

    public final Size getPreferredSize() {
        return new Size(7, 0);
    }

    @Override
    public final void setBounds(final Rect bounds) {
        super.setBounds(bounds);
        // The name is fitted to the width minus the 40-pixel icon box even when there is no image,
        // and it is refitted on every bounds change.
        this.title = ItemScreen.fitText(this.title1Font, this.fileInfo.getDisplayName(), bounds.width - 40);
    }

    public HeaderItem(final FileInfo info, final int n, final ItemScreen itemScreen) {
        super(info, n, itemScreen);
        this.fullWidth = true;
        this.focusable = true;
        this.visible = true;
        this.type = 21;
        this.title1Font = AppUtils.getProportionalBoldFont();
        // The row shows info.size, except for downloadable images that are neither locked nor
        // hidden, which show estimatedSize. A null info leaves subtitle null and highlighted
        // false.
        int n2izeIn  = 0;
        if (info != null) {
            if (!info.downloadable) {
                n2izeIn  = info.size;
            }
            else if (info.isImage() && (info.locked || info.hidden)) {
                n2izeIn  = info.size;
            }
            else if (info.isImage() && !info.locked && !info.hidden) {
                n2izeIn  = info.estimatedSize;
            }
            else {
                n2izeIn  = info.size;
            }
            this.subtitle = AppUtils.formatFileSize(n2izeIn );
            this.highlighted = (info.isImage() && info.downloadable);
        }
    }
}
