/*
 * Draws one row of a message list: a header line with status icons, a sender or recipient name and
 * a date, plus an optional subject row with star, status or flag, and priority icons. Icon images
 * and their sizes live in static fields shared by all instances. The constructor reloads them on
 * first use or when the sync server name changes, and looks up a theme under that name whose
 * bitmask and compactLayout choice drive the layout. Measurements flow from updateMetrics into
 * computeSize. setBounds fits the texts to the width once per message, and paint then only places
 * them, mirroring positions for right-to-left layouts. setMessage swaps the header and clears
 * layoutDone so the next setBounds refits the texts.
 */
package email40.app.ui;

import email40.app.account2.AppUtils;
import email40.app.account3.FolderInfo;
import email40.app.account3.HeaderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.icons.IconCache;
import email40.app.lang.LocalizedStrings;
import email40.app.mail.MailUtil;
import email40.app.util.StringUtils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageItem extends FormItem {
	protected int				rowOffset			= 0;

	/**
	 * Grey used for the text of headers whose readState is 1 or 2; all other headers are drawn in
	 * black.
	 */
	protected int				dimmedColor			= 0x969696;
	protected Font				titleFont			= ItemScreen.baseFont;
	/**
	 * Font used to draw the subject text.
	 */
	private Font				bodyFont			= ItemScreen.boldFont;

	private int					titleHeight			= 0;
	/**
	 * Height of the subject row.
	 */
	private int					bodyHeight			= 0;
	private int					titleWidth			= 0;
	private int					bodyWidth			= 0;
	private int					dateWidth			= 0;

	private HeaderInfo			header;
	private String				bodyText;
	private String				sizeText;
	private int					state				= 0;
	/**
	 * Set from previewOnFocus: the subject row is added only while the item is focused.
	 */
	protected boolean			expandable			= false;
	/**
	 * Set from showPreview: the subject row is always shown, and onSelect then skips the relayout.
	 */
	protected boolean			detailed			= false;

	protected boolean			focused				= false;
	protected int				index				= 0;		//item index

	/**
	 * Compared with FolderInfo.KIND_DRAFTS and KIND_SENT to choose between sender and recipients,
	 * and to decode entities in draft subjects.
	 */
	private int					mode;						// SENT or DRAFT header
	private boolean				fromDraft;
	private boolean				fromArchive;

	private String				text				= null;

	// calculated fields
	private String				subjectText;
	/**
	 * Fitted sender or recipient text for the header line, built in setBounds; senderText holds
	 * the date string instead.
	 */
	private String				addressText;
	private String				senderText;
	/**
	 * Guards setBounds so the fitted texts are computed only once; setMessage clears it.
	 */
	private boolean				layoutDone			= false;

	/**
	 * Shared by all instances and indexed by the ICON_ constants. A value of 0 from the selector
	 * methods means no icon, since no constant equals 0.
	 */
	private static Image[]		iconImages			= null;
	private static int[]		iconIds				= null;

	private static String		iconTheme			= null;

	/**
	 * Looked up by server name in the constructor; its colorIndex bitmask and compactLayout flag
	 * drive the layout, so it must be set before any measuring or painting.
	 */
	private static AccountDescriptor	theme		= null;

	private static int			unreadIconWidth;
	private static int			readIconWidth;
	private static int			starIconWidth;
	private static int			attachIconWidth;
	private static int			priorityIconWidth;
	private static int			flagIconWidth;
	private static int			lockIconWidth;

	private static int			unreadIconHeight;
	private static int			readIconHeight;
	private static int			starIconHeight;
	private static int			attachIconHeight;
	private static int			priorityIconHeight;
	private static int			flagIconHeight;
	private static int			lockIconHeight;

	private static int			ICON_UNREAD			= 1;
	private static int			ICON_UNREAD_ALT		= 2;
	private static int			ICON_READ			= 3;
	private static int			ICON_READ_ALT		= 4;
	private static int			ICON_READ_PLAIN		= 5;
	private static int			ICON_READ_PLAIN_ALT	= 6;
	private static int			ICON_STAR			= 7;
	private static int			ICON_STAR_ALT		= 8;
	private static int			ICON_PRIORITY_HIGH	= 9;
	private static int			ICON_PRIORITY_MID	= 10;
	private static int			ICON_PRIORITY_LOW	= 11;
	private static int			ICON_STATUS_A		= 12;
	private static int			ICON_STATUS_B		= 13;
	private static int			ICON_FLAG			= 14;
	private static int			ICON_FLAG_ALT		= 15;
	private static int			ICON_ATTACH			= 16;
	private static int			ICON_MARK_A			= 17;
	private static int			ICON_MARK_B			= 18;
	private static int			ICON_MARK_C			= 19;

	/**
	 * Length of the icon tables, one more than the highest constant.
	 */
	private static int			ICON_COUNT			= 20;

	public static MessageItem create(ItemScreen main, HeaderInfo header, int mode,
			boolean draftMsg, boolean archiveMsg, boolean[] fonts) {
		// The constructor has already measured with the default fonts; the fonts are replaced
		// below and updateMetrics runs again at the end.
		MessageItem mcmi = new MessageItem(main, header, mode, draftMsg, archiveMsg);
		// title font - bold?
		mcmi.titleFont = ItemScreen.baseFont;
		int fstyle = Font.STYLE_PLAIN;
		// fonts[0] makes the header line bold and fonts[1] the subject, so the array needs at
		// least two entries; face and size are kept from the screen fonts.
		if (fonts[0]) {
			fstyle |= Font.STYLE_BOLD;
		}
		mcmi.titleFont = Font.getFont(mcmi.titleFont.getFace(), fstyle,
				mcmi.titleFont.getSize());
		mcmi.bodyFont = ItemScreen.boldFont;
		// body font - bold?
		fstyle = Font.STYLE_PLAIN;
		if (fonts[1]) {
			fstyle |= Font.STYLE_BOLD;
		}
		mcmi.bodyFont = Font.getFont(mcmi.bodyFont.getFace(), fstyle,
				mcmi.bodyFont.getSize());
		// Update components measures
		mcmi.updateMetrics();
		return mcmi;
	}

	/**
	 * @param header
	 *            Msg information record. Can be <code>null</code>
	 */
	public MessageItem(ItemScreen main, HeaderInfo header, int mode,
			boolean draftMsg, boolean archiveMsg) {
		super();

		// init icons
		if ((iconTheme == null)
				|| (SyncManager.getInstance().getServerName().compareTo(
						iconTheme) != 0)) {
			// The icon tables are static, so this block runs only on first use or when the server
			// name differs from the cached one; the theme is found under the same name.
			String serverName = SyncManager.getInstance().getServerName();

			iconTheme = serverName;
			theme = (AccountDescriptor) MailStore.getInstance().findItemById(iconTheme);

			iconImages = new Image[ICON_COUNT];
			iconIds = new int[ICON_COUNT];

			iconIds[ICON_UNREAD] = 1051184;
			iconIds[ICON_UNREAD_ALT] = 1051186;
			iconIds[ICON_READ] = 1049280;
			iconIds[ICON_READ_ALT] = 1049285;
			iconIds[ICON_READ_PLAIN] = 1049281;
			iconIds[ICON_READ_PLAIN_ALT] = 1049286;
			iconIds[ICON_STAR] = 1051696;
			iconIds[ICON_STAR_ALT] = 1051698;
			iconIds[ICON_PRIORITY_HIGH] = 1051457;
			iconIds[ICON_PRIORITY_MID] = 1051458;
			iconIds[ICON_PRIORITY_LOW] = 1051459;
			iconIds[ICON_STATUS_A] = 1050929;
			iconIds[ICON_STATUS_B] = 1050930;
			iconIds[ICON_FLAG] = 1051937;
			iconIds[ICON_FLAG_ALT] = 1051936;
			iconIds[ICON_ATTACH] = 1049291;
			iconIds[ICON_MARK_A] = 1049283;
			iconIds[ICON_MARK_B] = 1049284;
			iconIds[ICON_MARK_C] = 1123648;

			// load icons
			for (int i = 0; i < ICON_COUNT; i++) {
				// Every slot from 0 to ICON_COUNT-1 is filled from the icon cache, including slot
				// 0.
				iconImages[i] = IconCache.getIcon(iconIds[i]);
			}

			// Sizes are stored only for icons that loaded, so a missing icon keeps the earlier
			// static size, which is zero on first load. The attachIcon sizes come from
			// ICON_STATUS_A and the lockIcon sizes from ICON_ATTACH.
			if (iconImages[ICON_UNREAD] != null) {
				unreadIconWidth = iconImages[ICON_UNREAD].getWidth();
				unreadIconHeight = iconImages[ICON_UNREAD].getHeight();
			}
			if (iconImages[ICON_READ] != null) {
				readIconWidth = iconImages[ICON_READ].getWidth();
				readIconHeight = iconImages[ICON_READ].getHeight();
			}
			if (iconImages[ICON_STAR] != null) {
				starIconWidth = iconImages[ICON_STAR].getWidth();
				starIconHeight = iconImages[ICON_STAR].getHeight();
			}
			if (iconImages[ICON_PRIORITY_HIGH] != null) {
				priorityIconWidth = iconImages[ICON_PRIORITY_HIGH].getWidth();
				priorityIconHeight = iconImages[ICON_PRIORITY_HIGH].getHeight();
			}
			if (iconImages[ICON_STATUS_A] != null) {
				attachIconWidth = iconImages[ICON_STATUS_A].getWidth();
				attachIconHeight = iconImages[ICON_STATUS_A].getHeight();
			}
			if (iconImages[ICON_FLAG] != null) {
				flagIconWidth = iconImages[ICON_FLAG].getWidth();
				flagIconHeight = iconImages[ICON_FLAG].getHeight();
			}
			if (iconImages[ICON_ATTACH] != null) {
				lockIconWidth = iconImages[ICON_ATTACH].getWidth();
				lockIconHeight = iconImages[ICON_ATTACH].getHeight();
			}
			if (iconImages[ICON_MARK_C] != null) {
				iconImages[ICON_MARK_C].getWidth();
				iconImages[ICON_MARK_C].getHeight();
			}
		}

		screen = main;
		type = 9;
		this.mode = mode;
		this.fromDraft = draftMsg;
		this.fromArchive = archiveMsg;
		visible = true;
		fullWidth = true;
		this.header = header;
		state = 0;

		needsLayout = true;
		setLayoutSize(new Size(1, 0));

		if (this.header != null) {
			// Recipients are stored with <| and |> delimiters; for example, A<|B|> becomes "A B;"
			// after both replacements.
			bodyText = this.header.recipients;
			bodyText = StringUtils.replace(bodyText, "<|", " ");
			bodyText = StringUtils.replace(bodyText, "|>", ";");
		}

		ClientConfig cfg = (ClientConfig) MailStore.getInstance().getOwner();

		// Preview settings are read once here, so a later config change does not reach existing
		// items.
		if (cfg.previewOnFocus) {
			expandable = true;
		}
		if (cfg.showPreview) {
			detailed = true;
		}

		// The date is formatted only for a positive timestamp; otherwise sizeText stays null and
		// getSecondaryText falls back to header.dateText.
		if ((this.header != null) && (this.header.timestamp > 0L)) {
			sizeText = AppUtils.formatDate(String.valueOf(header.timestamp),
					this.header.dateText, true, false);
		}

		// Runs last because it reads sizeText, header and mode, which are set above.
		updateMetrics();
	}

	public final void setMessage(HeaderInfo header) {
		this.header = header;

		// Cleared first so that a null header leaves no text from the previous message.
		bodyText = null;
		sizeText = null;
		if (this.header != null) {
			bodyText = this.header.recipients;
			bodyText = StringUtils.replace(bodyText, "<|", " ");
			bodyText = StringUtils.replace(bodyText, "|>", ";");
			if (this.header.timestamp > 0L) {
				sizeText = AppUtils.formatDate(String.valueOf(header.timestamp),
						this.header.dateText, true, false);
			}
		}
		updateMetrics();

		// The cache key is refreshed only when previews and caching are both on, as isActive
		// reports.
		if (isActive()) {
			refreshCacheKey();
		}

		// invalidate even if no message
		layoutDone = false;
		requestRepaint();
	}

	/**
	 * Draws the texts fitted by setBounds, so setBounds must have run since the last setMessage.
	 */
	protected void paint(Graphics g, boolean highlight, boolean pressed) {
		try {
			if (highlight) {
				FormItem2.paintFrameAtOrigin(g, 0, 0, bounds.width,
						bounds.height, highlight, pressed);
			}

			// Reading header throws when no message is set; the catch below then ends the paint
			// with only the frame drawn.
			if (header.readState == 1 || header.readState == 2) {
				g.setColor(dimmedColor);
			} else {
				g.setColor(0x000000);
			}

			// Consider detailed view (preview text)
			boolean expanded = detailed || (focused && expandable);

			// Centers the computeSize content height inside the bounds; for bounds 40 high and
			// content 36 high, y is 2.
			int y = (bounds.height - computeSize().height) / 2;

			int iconAreaWidth = getIconAreaWidth();
			boolean rtl = ItemScreen.isRtlLayout();

			int iconX;
			int addressX;
			int iconAnchor;
			int markAnchor;
			int cornerAnchor;
			int addressAnchor;
			int senderAnchor;
			int markX;
			int cornerX;
			int senderX;

			// Anchors are Graphics bit sums: 6 is VCENTER|LEFT, 10 is VCENTER|RIGHT, 20 is
			// TOP|LEFT and 24 is TOP|RIGHT. In right-to-left mode the icons start at the left edge
			// and advance right, and the address and date texts swap sides.
			if (rtl) {
				iconX = 2;
				addressX = iconAreaWidth;
				iconAnchor = 6;
				markAnchor = 20;
				cornerAnchor = 20;
				addressAnchor = 20;
				senderAnchor = 24;
				markX = 2;
				cornerX = 0;
				senderX = bounds.width - 2;
			} else {
				iconX = bounds.width - 2;
				addressX = bounds.width - iconAreaWidth;
				iconAnchor = 10;
				markAnchor = 24;
				cornerAnchor = 24;
				addressAnchor = 24;
				senderAnchor = 20;
				markX = bounds.width - 2;
				cornerX = bounds.width - 1;
				senderX = 2;
			}

			g.setFont(titleFont);

			// height of the tallest icon in the first row
			int iconRowHeight;
			// Matches the height rule in computeSize, counting only the icons this layout draws in
			// the first row.
			if (theme.compactLayout) {
				iconRowHeight = lockIconHeight;
				if (hasFlag(4)) {
					iconRowHeight = Math.max(iconRowHeight, flagIconHeight);
				}
			} else {
				iconRowHeight = readIconHeight;
				if (hasFlag(8)) {
					iconRowHeight = Math.max(iconRowHeight, unreadIconHeight);
				}
			}

			// Icons use VCENTER anchors, so iconY is the center of the row, while the TOP-anchored
			// text is shifted by half the height gap. With icons 16 high and a font 12 high, iconY
			// is y+10 and textY is y+4.
			int iconY = y + 2 + (Math.max(iconRowHeight, titleHeight) >> 1);
			int textY = y + 2
					+ ((Math.max(iconRowHeight, titleHeight) - Math.min(
							iconRowHeight, titleHeight)) >> 1);

			int icon;
			if (theme.compactLayout) {
				if (hasFlag(4)) {
					icon = getFlagIcon();
					if (icon != 0) {
						g.drawImage(iconImages[icon], iconX, iconY, iconAnchor);
					}
					// The column is reserved whenever the bit is set, even when no icon is drawn
					// in it, and iconX moves toward the text by its width.
					iconX += rtl ? flagIconWidth : -flagIconWidth;
				}

				icon = header.hasAttachments ? ICON_ATTACH : 0;
				if (icon != 0) {
					g.drawImage(iconImages[icon], iconX, iconY, iconAnchor);
				}
			} else {
				if (hasFlag(8)) {
					// Only syncStatus values 1 and 5 get an icon; any other value leaves the
					// column empty.
					switch (header.syncStatus) {
					case 1:
						icon = ICON_UNREAD_ALT;
						break;
					case 5:
						icon = ICON_UNREAD;
						break;
					default:
						icon = 0;
						break;
					}

					if (icon != 0) {
						g.drawImage(iconImages[icon], iconX, iconY, iconAnchor);
					}

					iconX += rtl ? unreadIconWidth : -unreadIconWidth;
				}

				// select read icon to draw
				if (header.readState != 1 && header.readState != 2) {
					// Unless readState is 1 or 2, the PLAIN variants are used; the _ALT form marks
					// messages with attachments.
					icon = header.hasAttachments ? ICON_READ_PLAIN_ALT
							: ICON_READ_PLAIN;
				} else {
					icon = header.hasAttachments ? ICON_READ_ALT : ICON_READ;
				}

				if (icon != 0) {
					g.drawImage(iconImages[icon], iconX, iconY, iconAnchor);
				}
			}

			// The primary mark takes precedence over the secondary one; both sit 2 pixels from the
			// top, while the corner mark touches the edge.
			if (header.primaryMarked) {
				g.drawImage(iconImages[ICON_MARK_A], markX, 2, markAnchor);
			} else if (header.secondaryMarked) {
				g.drawImage(iconImages[ICON_MARK_B], markX, 2, markAnchor);
			}

			if (header.cornerMarked) {
				g.drawImage(iconImages[ICON_MARK_C], cornerX, 0, cornerAnchor);
			}

			// Both texts were fitted to width in setBounds, so paint draws them without measuring.
			drawTextClipped(g, addressText, addressX, textY, addressAnchor);
			drawTextClipped(g, senderText, senderX, textY, senderAnchor);

			// Second row: Subject
			int[] coords = { iconAreaWidth,
					2 + Math.max(titleHeight, iconRowHeight) + y };

			// The subject row starts just below the header line, using the icon-area width as its
			// margin.
			if (expanded) {
				int margin = coords[0];
				int rowY = coords[1];
				int subjectY = coords[1];
				int starX = 2;
				int msciheight = 0;

				boolean msgRTL = ItemScreen.isRtlLayout();

				g.setFont(bodyFont);

				int subjectX = msgRTL ? margin : bounds.width - 1 - margin;

				int textAnchor;
				int iconwidth;
				// iconwidth holds an anchor, not a width: VCENTER|LEFT in right-to-left mode and
				// VCENTER|RIGHT otherwise.
				if (msgRTL) {
					textAnchor = 20;
					iconwidth = 6;
				} else {
					textAnchor = 24;
					iconwidth = 10;
				}

				// find out height of the status icons
				if (!theme.compactLayout) {
					// msciheight becomes the tallest icon the subject row can show, using the same
					// bits as computeSize.
					if (hasFlag(1) || hasFlag(2)) {
						msciheight = Math.max(0, starIconHeight);
					}

					if (hasFlag(4)) {
						if (!theme.useFlagIcon) {
							msciheight = Math.max(msciheight, attachIconHeight);
						} else {
							msciheight = Math.max(msciheight, flagIconHeight);
						}
					}

					if (hasFlag(16)) {
						msciheight = Math.max(msciheight, priorityIconHeight);
					}
				}

				// msciy is the vertical center of the subject row, used for the VCENTER-anchored
				// icons.
				int msciy = rowY + Math.max(msciheight, bodyHeight) / 2;

				// the star icon is centered in the left margin
				if (hasFlag(1) || hasFlag(2)) {
					if (msgRTL) {
						// The star is centered in the margin. For example, a margin of 37 and a
						// star width of 16 give starX 10, or width-1-10 in left-to-right mode.
						starX = (margin - starIconWidth) / 2;
					} else {
						starX = bounds.width - 1 - (margin - starIconWidth) / 2;
					}
				}

				// The text moves down by half the gap only when icons are present; with icons 16
				// high and a font 14 high, it drops by 1.
				if (msciheight > 0) {
					subjectY += (Math.max(msciheight, bodyHeight) - Math.min(
							msciheight, bodyHeight)) / 2;
				}

				// draw star icon
				if (!theme.compactLayout && (hasFlag(1) || hasFlag(2))) {
					// starred takes precedence over starredAlt, and each counts only when its bit
					// is set.
					icon = hasFlag(1) && header.starred ? ICON_STAR
							: hasFlag(2) && header.starredAlt ? ICON_STAR_ALT : 0;
					if (icon != 0) {
						g.drawImage(iconImages[icon], starX, msciy, iconwidth);
					}
				}

				// draw subject
				int wraperWidth = computeTextX();
				// wraperWidth is the subject's width budget from computeTextX; moving subjectX by
				// it places the status icon just past the subject area.
				drawTextClipped(g, subjectText, subjectX, subjectY, textAnchor);
				subjectX += msgRTL ? wraperWidth : -wraperWidth;

				if (!theme.compactLayout) {
					if (hasFlag(4)) {
						if (!theme.useFlagIcon) {
							icon = getStatusIcon();
						} else {
							icon = getFlagIcon();
						}

						if (icon != 0) {
							g.drawImage(iconImages[icon], subjectX, msciy,
									iconwidth);
						}
					}

					// The column is skipped whether or not an icon was drawn, so the priority icon
					// keeps a fixed position.
					int ntw2_offset = !theme.useFlagIcon ? attachIconWidth
							: flagIconWidth;
					subjectX += msgRTL ? ntw2_offset : -ntw2_offset;

					// draw priority icon
					if (hasFlag(16) && (icon = getPriorityIcon()) != 0) {
						g.drawImage(iconImages[icon], subjectX, msciy,
								iconwidth);
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends painting silently, leaving whatever was drawn before it.
			return;
		}
	}

	/**
	 * Returns the width left for the subject: the row width minus the icon area, 5 pixels of
	 * padding, and the status or flag and priority icons shown after the text. In left-to-right
	 * mode, a width of 240 and an icon area of 37 give 240-1-37-5 = 197 before icon widths. With
	 * no header it returns 0.
	 */
	private int computeTextX() {
		int leftright = getIconAreaWidth();

		// Position subject and body texts appropriately
		boolean rtl = ItemScreen.isRtlLayout();

		// left X or right X
		int nx1 = rtl ? leftright : bounds.width - 1 - leftright;

		if (header == null) {
			return 0;
		}

		int ntw1 = rtl ? (bounds.width - nx1) - 2 - (3) : (nx1 - 2 - (3));

		if (!theme.compactLayout) {
			if (hasFlag(4)) {
				int icon;
				if (!theme.useFlagIcon) {
					icon = getStatusIcon();
				} else {
					icon = getFlagIcon();
				}

				if (icon != 0) {
					if (!theme.useFlagIcon) {
						ntw1 -= attachIconWidth;
					} else {
						ntw1 -= flagIconWidth;
					}
				}
			}

			if (hasFlag(16) && getPriorityIcon() != 0) {
				ntw1 -= priorityIconWidth;
			}
		}

		return ntw1;
	}

	/**
	 * Icon column width plus 2 pixels before and 3 after. In non-compact mode with bit 8 set and
	 * both icons 16 wide, this gives 2+16+16+3 = 37.
	 */
	private int getIconAreaWidth() {
		if (theme.compactLayout) {
			if (hasFlag(4)) {
				return 2 + flagIconWidth + lockIconWidth + 3;
			} else {
				return 2 + lockIconWidth + 3;
			}
		} else {
			if (hasFlag(8)) {
				return 2 + unreadIconWidth + readIconWidth + 3;
			} else {
				return 2 + readIconWidth + 3;
			}
		}
	}

	/**
	 * True only when every bit of flag is set in the theme's colorIndex; callers pass single bits
	 * (1, 2, 4, 8, 16).
	 */
	private static boolean hasFlag(int flag) {
		if ((theme.colorIndex & flag) == flag) {
			return true;
		}

		return false;
	}

	/**
	 * Date text for the header line: the formatted sizeText, else the raw dateText, else an empty
	 * string.
	 */
	private String getSecondaryText() {
		if (StringUtils.isNotEmpty(sizeText)) {
			return sizeText;
		}
		if (header != null) {
			return header.dateText;
		}
		return "";
	}

	private String getPrimaryText() {
		if (header == null) {
			return "";
		}

		String title = header.subject;

		// Decode HTML entities for drafts
		if (mode == FolderInfo.KIND_DRAFTS) {
			// Both updateMetrics and setBounds go through here, so the decoded form is what gets
			// measured and fitted.
			title = MailUtil.decodeEntities2(title);
		}
		return title;
	}

	/**
	 * Priorities 1 to 3 map to high, mid and low; any other value yields 0, meaning no icon.
	 */
	private int getPriorityIcon() {
		switch (header.priority) {
		case 1:
			return ICON_PRIORITY_HIGH;
		case 2:
			return ICON_PRIORITY_MID;
		case 3:
			return ICON_PRIORITY_LOW;
		default:
			return 0;
		}
	}

	private int getStatusIcon() {
		switch (header.status) {
		case 1:
			return ICON_STATUS_A;
		case 2:
			return ICON_STATUS_B;
		default:
			return 0;
		}
	}

	/**
	 * Returns ICON_FLAG unless status is 1 or 2, so it never returns 0 and the caller always draws
	 * something.
	 */
	private int getFlagIcon() {
		if ((header.status != 1) && (header.status != 2)) {
			return ICON_FLAG;
		}

		return ICON_FLAG_ALT;
	}

	protected void setFocused(boolean b) {
		// Empty implementation
	}

	/**
	 * Returns a fresh empty Vector on each call, so the item contributes no commands.
	 */
	protected final Vector getCommands() {
		Vector cmds = new Vector();

		return cmds;
	}

	/**
	 * Requests a repaint and reports event 4 to the owning screen.
	 */
	public final void computeCacheKey() {
		requestRepaint();
		screen.notifyItemEvent(this, 4);
	}

	/**
	 * Must run again after any change to fonts, header or mode, because computeSize reads only
	 * these cached values. dateWidth and titleWidth both hold the width of the date text in
	 * titleFont.
	 */
	private void updateMetrics() {
		titleWidth = AppUtils.stringWidth(titleFont, getSecondaryText());
		bodyWidth = AppUtils.stringWidth(bodyFont, getPrimaryText());

		dateWidth = AppUtils.stringWidth(titleFont, getSecondaryText());
		titleHeight = titleFont.getHeight();

		bodyHeight = bodyFont.getHeight();
	}

	/**
	 * Fits the texts only on the first call after construction or setMessage; later resizes keep
	 * the earlier fitted strings.
	 */
	public final void setBounds(Rect rect) {
		super.setBounds(rect);

		if (!layoutDone) {
			int leftright = getIconAreaWidth();
			senderText = getSecondaryText();

			String from = "";
			// In the drafts and sent folders, or for draft or archive items, the recipients are
			// shown in place of the sender.
			if ((mode != FolderInfo.KIND_DRAFTS)
					&& (mode != FolderInfo.KIND_SENT) && !fromDraft
					&& !fromArchive) {
				if (header != null) {
					// Set sender
					from = StringUtils.isNotEmpty(header.fromName) ? header.fromName
							: header.fromAddress;
				}
			} else {
				from = bodyText;
			}

			// An empty name is replaced by localized string 845.
			if (!StringUtils.isNotEmpty(from)) {
				from = LocalizedStrings.getString((short) 845);
			}

			// Room left for the name beside the icons and the date: a width of 240, an icon area
			// of 37 and a date width of 50 give 240-37-2-2-50 = 149.
			int maxWidth = bounds.width - leftright - 2 // icon
					- 2 // padding
					- dateWidth;

			addressText = ItemScreen.fitText(titleFont, from, maxWidth);

			String title = getPrimaryText();
			if (!StringUtils.isNotEmpty(title)) {
				title = "";
			}

			// The subject is fitted to computeTextX, the same budget paint uses to place the icons
			// after it.
			subjectText = ItemScreen.fitText(bodyFont, title, computeTextX());

			layoutDone = true;
		}
	}

	/**
	 * @return the text associated with this item
	 */
	public final String getText() {
		return text;
	}

	/**
	 * Assigns the text associated with this item.
	 *
	 * @param string
	 */
	public final void setText(String string) {
		text = string;
	}

	/**
	 * A focus-only preview changes the height from computeSize, so the screen is relaid out before
	 * the base handling runs.
	 */
	protected final void onSelect(int direction) {
		focused = true;
		if (expandable && (!detailed)) {
			screen.relayout();
		}
		super.onSelect(direction);
	}

	protected final void onDeselect(int direction) {
		focused = false;
		super.onDeselect(direction);
	}

	/**
	 * Width is the icon area plus the wider of the date and subject texts. Height is the header
	 * row plus 2, then 2 more for padding, plus the subject row when shown. For example, a font 12
	 * high and a read icon 16 high give 18+2 = 20, and a subject row of max(14, star 16) brings
	 * the total to 36.
	 */
	public final Size computeSize() {

		Size size;

		int maxw = Math.max(getIconAreaWidth() + titleWidth, getIconAreaWidth() + bodyWidth);
		int maxh = 0;

		if (theme.compactLayout) {
			maxh = Math.max(titleHeight, lockIconHeight);

			if (hasFlag(4)) {
				maxh = Math.max(maxh, flagIconHeight);
			}

			maxh += 2;
		} else {
			maxh = Math.max(titleHeight, readIconHeight);

			if (hasFlag(8)) {
				maxh = Math.max(maxh, unreadIconHeight);
			}

			maxh += 2;
		}

		// 2 - vertical padding
		int top = maxh
				+ 2;

		// Add subject row
		if (detailed
				|| (visible && expandable && focused)) {
			// Unlike paint, this also requires visible before adding the focus-only row.
			int px = bodyHeight;

			if (!theme.compactLayout) {
				if (hasFlag(1) || hasFlag(2)) {
					px = Math.max(px, starIconHeight);
				}
				if (hasFlag(16)) {
					px = Math.max(px, priorityIconHeight);
				}
				if (hasFlag(4)) {
					px = Math.max(px, theme.useFlagIcon ? flagIconHeight : attachIconHeight);
				}
			}
			top += px;
		}

		size = new Size(maxw, top);

		return size;
	}

	public final Size getPreferredSize() {
		// Fixed at 7 by 0, regardless of the message content.
		return new Size(6 + 1, 0);
	}

	/**
	 * True only when previews are shown and the cache is enabled in the client config.
	 */
	protected boolean isActive() {
		if (!((ClientConfig) MailStore.getInstance().getOwner()).showPreview) {
			return false;
		}

		return ((ClientConfig) MailStore.getInstance().getOwner()).useCache;
	}

	/**
	 * Appends the header id and each state value that picks an icon or the text colour, then mode
	 * and the theme bitmask, so a change to any of them alters the key. Values are concatenated
	 * without separators.
	 */
	protected void appendCacheKey(StringBuffer sb) {
		if (header != null) {
			sb.append(header.id);
			sb.append(header.readState);

			sb.append(header.primaryMarked ? 1 : 0);
			sb.append(header.secondaryMarked ? 1 : 0);
			sb.append(header.cornerMarked ? 1 : 0);

			sb.append(header.status);
			sb.append(header.starred ? 1 : 0);
			sb.append(header.starredAlt ? 1 : 0);
			sb.append(header.priority);
			sb.append(header.hasAttachments ? 1 : 0);
			sb.append(header.syncStatus);

			sb.append(mode);
		}

		if (theme != null) {
			sb.append(theme.colorIndex);
		}
	}
}
