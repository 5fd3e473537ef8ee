/*
 * Collects static helpers for the mail client's display layer: word-wrapping text to a pixel
 * width, expanding date templates and byte counts into localized text, mapping well-known folder
 * names to localized titles, and building new calendar-style entries. Message bodies pass through
 * two stages: buildLinkedText wraps action spans in private-use marker characters, and buildItems
 * decodes those markers into form items for a screen. Deep-link parameters from a system property
 * sit in a shared table that parseDeepLink fills, the accessors read and resetDeepLink clears
 * along with the interval label cache. The date caches and label tables are static fields shared
 * by every caller.
 */
package email40.app.account2;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import email40.app.account3.ActionItem;
import email40.app.account3.FolderInfo;
import email40.app.account3.HeaderInfo;
import email40.app.account3.MailStore;
import email40.app.avatar.FileBrowser;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.html.BaseController;
import email40.app.html.EmailUtils;
import email40.app.icons.PhoneInfo;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.message.c;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextItem;
import email40.app.util.Account;
import email40.app.util.StringUtils;

public final class AppUtils {

	/**
	 * Type codes accepted by createMessage; for any other value it returns null.
	 */
	public static final int EVENT_TYPE_MEMO = 8;
	public static final int EVENT_TYPE_TASK = 9;
	public static final int EVENT_TYPE_EVENT = 10;

	/**
	 * buildLinkedText writes SPACE before and WHITESPACE after each newline outside a span, and
	 * WHITESPACE after each closed span; buildItems turns each SPACE marker into a placeholder
	 * item or makes the previous item focusable.
	 */
	public static final char SPECIAL_CHAR_SPACE = (char) 0xE009;
	public static final char SPECIAL_CHAR_WHITESPACE = (char) 0xE008;

	/**
	 * Opening markers for URL and email spans; buildItems treats these two, and 0xE001, as the
	 * start of a link segment.
	 */
	private static final char SPECIAL_CHAR_LINK_URL = (char) 0xE002;
	private static final char SPECIAL_CHAR_LINK_EMAIL = (char) 0xE005;

	private static final Vector extensions = new Vector();

	private static final Vector phonePatterns = new Vector();

	/**
	 * Filled by parseDeepLink and emptied only by resetDeepLink; later keys overwrite earlier ones
	 * with the same name.
	 */
	private static final Hashtable deepLinkParams = new Hashtable();
	/**
	 * Property value recorded by resetDeepLink; parseDeepLink does nothing while the current value
	 * equals it.
	 */
	private static String lastDeepLink = null;

	/**
	 * Built on the first getIntervalLabel call and cleared by resetDeepLink, so the next call
	 * rebuilds it from the current localized strings.
	 */
	private static Hashtable intervalLabels = new Hashtable();

	static {
		if (MailStore.getInstance().getListener().getPicturesFolder() != null) {
			MailStore.getInstance().getListener().getPicturesFolder();
		} else if (BaseController.midlet != null) {
			BaseController.midlet.getAppProperty("pictures");
		}
		if (BaseController.midlet != null) {
			BaseController.midlet.getAppProperty("videos");
		}
		if (BaseController.midlet != null) {
			BaseController.midlet.getAppProperty("audios");
		}
		if (BaseController.midlet != null) {
			BaseController.midlet.getAppProperty("others");
		}

		String extension = ".png";
		if (".png".indexOf(".png") == -1)
			extension = ".png";
		String[] loadedArray = { extension };
		for (int i = 0; i < loadedArray.length; i++) {
			extensions.addElement(loadedArray[i]);
		}
	}

	/**
	 * When the vector already holds a line and the new one starts with '>' or '<', a space is put
	 * in front, so a second line "> quoted" is stored as " > quoted".
	 */
	private static void addLine(Vector vector, String line) {
		char char1 = 0x00;
		if ((vector.size() > 0) && (line.length() > 0)
				&& (((char1 = line.charAt(0)) == (char) 0x3e) || (char1 == (char) 0x3c))) {
			line = " " + line;
		}
		vector.addElement(line);
	}

	/**
	 * Greedy wrap: words from appendNextWord are joined with single spaces while the measured
	 * width stays within targetWidth; a word that overflows ends the line and is retried on an
	 * empty line. For "aa bb" where only "aa" fits, the second pass emits "aa", the third starts
	 * over with "bb", and the final step adds "bb", giving two lines. Null or empty text yields an
	 * empty array, since no word is ever read.
	 */
	public static final String[] wrapText(String text, Font font, int targetWidth) {

		Vector resultVector = new Vector();
		StringBuffer wordBuffer = new StringBuffer();
		String currentLine = null;
		String previousLine = null;
		int nextWordStart = 0;

		nextWordStart = appendNextWord(text, wordBuffer, nextWordStart);
		StringBuffer lineBuffer = new StringBuffer();

		while (wordBuffer.length() > 0) {
			if (lineBuffer.length() > 0) {
				lineBuffer.append(' ');
			}

			lineBuffer.append(wordBuffer);
			previousLine = lineBuffer.toString();
			if (stringWidth(font, previousLine) <= targetWidth) {
				currentLine = previousLine;
				wordBuffer.setLength(0);
				nextWordStart = appendNextWord(text, wordBuffer, nextWordStart);
			} else {
				// Nothing fits yet on this line, so the word itself has to be split.
				if ((currentLine == null) || (currentLine.length() <= 0)) {

					boolean exceeds = true;
					int index = wordBuffer.length();
					String adjusted = null;

					// Drops one character at a time from the end until the prefix fits: if only
					// four characters of "abcdef" fit, "abcd" becomes a line and "ef" stays in
					// wordBuffer.
					while (exceeds) {
						adjusted = wordBuffer.toString().substring(0, --index);
						if (stringWidth(font, adjusted) <= targetWidth) {
							exceeds = false;
						}
					}

					addLine(resultVector, adjusted);
					wordBuffer.delete(0, index);
					// currentLine is still null here, so an overlong remainder is split again on
					// the next pass.
					lineBuffer.setLength(0);
				} else {
					// Emits the last line that fit; the rejected word is left in wordBuffer and
					// retried on an empty line.
					addLine(resultVector, currentLine.trim());
					currentLine = null;
					lineBuffer.delete(0, lineBuffer.length());
				}
			}
		}

		// The loop emits a line only when the next word overflows, so the last fitting line is
		// added here; the loop only ends after a fitting pass, so previousLine always fits.
		if ((previousLine != null) && (previousLine.length() > 0)) {
			addLine(resultVector, previousLine);
		}

		String[] lines = null;
		if (resultVector.size() > 0) {
			lines = new String[resultVector.size()];
			resultVector.copyInto(lines);
		} else {
			lines = new String[0];
		}

		return lines;
	}

	/**
	 * Skips leading spaces, appends the next word and returns the index just past its closing
	 * space, or -1 when the word ran to the end. For "a  b" from 0 it appends "a" and returns 2;
	 * from 2 it skips the space, appends "b" and returns -1, after which calls append nothing.
	 */
	private static final int appendNextWord(String source, StringBuffer word, int fromIndex) {
		if (source == null) {
			return -1;
		}

		int nextIndex = source.indexOf(' ', fromIndex);
		if (fromIndex == -1) {
			return -1;
		}

		while (nextIndex == fromIndex) {
			fromIndex++;
			nextIndex = source.indexOf(' ', fromIndex);
		}

		if (nextIndex > -1) {
			word.append(source.substring(fromIndex, nextIndex));
			return nextIndex + 1;
		} else {
			word.append(source.substring(fromIndex));
			return -1;
		}
	}

	/**
	 * The first formatDate call always refreshes the cached "now", because lastCalendarUpdate
	 * starts at 0.
	 */
	private static long lastCalendarUpdate = 0;
	private static Calendar cachedCalendar = null;

	/**
	 * Month ids are indexed by Calendar.MONTH (0 to 11) and day ids by DAY_OF_WEEK minus one; both
	 * are set once, on the first call that reaches placeholder substitution.
	 */
	private static short[] monthNameIds = null, dayNameIds = null;
	private static boolean namesLoaded = false, useAlternateLabels = false;

	public static final String formatDate(String timestamp, String pattern, boolean usePlain, boolean isOutgoing) {
		return formatDate(timestamp, pattern, usePlain, isOutgoing, null);
	}

	/**
	 * Picks a template, from format or from the localized set, and replaces the first occurrence
	 * of each placeholder such as <MMM>, <dd>, <yyyy>, <HH>, <hh>, <mm> or <a> with a field of the
	 * received date. The timestamp is milliseconds as a decimal string; "0", an unparsable value
	 * or an empty template returns defaultFormat unchanged.
	 */
	public static final String formatDate(String timestamp, String defaultFormat, boolean usePlain, boolean isOutgoing,
			String format) {

		if (timestamp.equals("0")) {
			return defaultFormat;
		}
		// the "now" calendar is refreshed at most every two minutes
		Calendar received = Calendar.getInstance(TimeZone.getDefault());
		if (System.currentTimeMillis() - lastCalendarUpdate > 2 * 60 * 1000) {
			lastCalendarUpdate = System.currentTimeMillis();
			cachedCalendar = Calendar.getInstance();
			cachedCalendar.setTime(new Date(lastCalendarUpdate));
		}
		Calendar now = cachedCalendar;

		try {
			received.setTime(new Date(Long.parseLong(timestamp)));
		} catch (NumberFormatException nfe) {
			return defaultFormat;
		}

		Account acct = MailStore.getInstance().getListener();
		// useAlternateLabels is static and changes only when the listener is a PhoneInfo;
		// otherwise it keeps its last value, which starts as false.
		if (acct instanceof PhoneInfo) {
			useAlternateLabels = PhoneInfo.usesAmPmFormat();
		}
		String resolvedFormat = format;
		// An explicit format skips this choice. isOutgoing only matters for dates earlier in the
		// current year, and "today" is judged against a "now" that may be up to two minutes old.
		if (format == null) {
			if (received.get(Calendar.YEAR) == now.get(Calendar.YEAR)
					&& received.get(Calendar.MONTH) == now.get(Calendar.MONTH)
					&& received.get(Calendar.DATE) == now.get(Calendar.DATE)) {
				if (usePlain) {
					if (useAlternateLabels) {
						resolvedFormat = LocalizedStrings.getString((short) 282);
					} else {
						resolvedFormat = LocalizedStrings.getString((short) 281);
					}
				} else {
					if (useAlternateLabels) {
						resolvedFormat = LocalizedStrings.getString((short) 285);
					} else {
						resolvedFormat = LocalizedStrings.getString((short) 300);
					}
				}
			} else if (received.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
				resolvedFormat = LocalizedStrings.getString((short) 301);
			} else {
				if (usePlain) {
					resolvedFormat = LocalizedStrings.getString((short) 280);
				} else if (isOutgoing == true) {
					if (useAlternateLabels) {
						resolvedFormat = LocalizedStrings.getString((short) 284);
					} else {
						resolvedFormat = LocalizedStrings.getString((short) 299);
					}
				} else {
					if (useAlternateLabels) {
						resolvedFormat = LocalizedStrings.getString((short) 283);
					} else {
						resolvedFormat = LocalizedStrings.getString((short) 298);
					}
				}
			}
		}

		if (!StringUtils.hasText(resolvedFormat)) {
			return defaultFormat;
		}

		if (!namesLoaded) {
			namesLoaded = true;
			monthNameIds = new short[] { 289, 290, 291, 292, 293,

					294, 295, 296, 297, 286, 287, 288, };
			dayNameIds = new short[] { 279, 273, 274, 275, 276,

					277, 278, };
			Account acct1 = MailStore.getInstance().getListener();
			if (acct1 instanceof PhoneInfo) {
				useAlternateLabels = PhoneInfo.usesAmPmFormat();
			}
		}

		int position = resolvedFormat.indexOf("<MMM>");
		if (position >= 0) {
			resolvedFormat = resolvedFormat.substring(0, position)
					+ LocalizedStrings.getString(monthNameIds[received.get(Calendar.MONTH)])
					+ resolvedFormat.substring(position + 5);
		}

		position = resolvedFormat.indexOf("<MM>");
		if (position >= 0) {
			int value = received.get(Calendar.MONTH) + 1;
			// Zero-pads to two digits: March has MONTH 2, so value 3 becomes "03".
			String triggered = value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
			resolvedFormat = resolvedFormat.substring(0, position) + triggered
					+ resolvedFormat.substring(position + 4);
		}

		position = resolvedFormat.indexOf("<M>");
		if (position >= 0) {
			resolvedFormat = resolvedFormat.substring(0, position)
					+ String.valueOf(received.get(Calendar.MONTH) + 1) + resolvedFormat.substring(position + 3);
		}

		position = resolvedFormat.indexOf("<dd>");
		if (position >= 0) {
			int value = received.get(Calendar.DAY_OF_MONTH);
			String triggered = value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
			resolvedFormat = resolvedFormat.substring(0, position) + triggered
					+ resolvedFormat.substring(position + 4);
		}

		position = resolvedFormat.indexOf("<d>");
		if (position >= 0) {
			resolvedFormat = resolvedFormat.substring(0, position) + received.get(Calendar.DAY_OF_MONTH)
					+ resolvedFormat.substring(position + 3);
		}

		position = resolvedFormat.indexOf("<yyyy>");
		if (position >= 0) {
			resolvedFormat = resolvedFormat.substring(0, position) + received.get(Calendar.YEAR)
					+ resolvedFormat.substring(position + 6);
		}

		position = resolvedFormat.indexOf("<yy>");
		if (position >= 0) {
			// Keeps everything after the first two digits, so a four-digit year shows its last two
			// digits.
			resolvedFormat = resolvedFormat.substring(0, position)
					+ String.valueOf(received.get(Calendar.YEAR)).substring(2) + resolvedFormat.substring(position + 4);
		}

		position = resolvedFormat.indexOf("<EEE>");
		if (position >= 0) {
			// DAY_OF_WEEK runs from 1 to 7, hence the minus one for the array index.
			resolvedFormat = resolvedFormat.substring(0, position)
					+ LocalizedStrings.getString(dayNameIds[received.get(Calendar.DAY_OF_WEEK) - 1])
					+ resolvedFormat.substring(position + 5);
		}

		position = resolvedFormat.indexOf("<HH>");
		if (position >= 0) {
			int value = received.get(Calendar.HOUR_OF_DAY);
			String triggered = value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
			resolvedFormat = resolvedFormat.substring(0, position) + triggered
					+ resolvedFormat.substring(position + 4);
		}

		position = resolvedFormat.indexOf("<H>");
		if (position >= 0) {
			resolvedFormat = resolvedFormat.substring(0, position) + received.get(Calendar.HOUR_OF_DAY)
					+ resolvedFormat.substring(position + 3);
		}

		position = resolvedFormat.indexOf("<hh>");
		if (position >= 0) {
			String triggered;
			// Calendar.HOUR runs 0 to 11, so midnight and noon show as "12"; 15:05 has HOUR 3 and
			// shows as "03".
			if (received.get(Calendar.HOUR) == 0) {
				triggered = "12";
			} else {
				triggered = received.get(Calendar.HOUR) < 10 ? "0" + String.valueOf(received.get(Calendar.HOUR))
						: String.valueOf(received.get(Calendar.HOUR));
			}
			resolvedFormat = resolvedFormat.substring(0, position) + triggered
					+ resolvedFormat.substring(position + 4);
		}

		position = resolvedFormat.indexOf("<h>");
		if (position >= 0) {
			resolvedFormat = resolvedFormat.substring(0, position) + (received.get(Calendar.HOUR) == 0
					? "12" : String.valueOf(received.get(Calendar.HOUR))) + resolvedFormat.substring(position + 3);
		}

		position = resolvedFormat.indexOf("<mm>");
		if (position >= 0) {
			int value = received.get(Calendar.MINUTE);
			String triggered = value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
			resolvedFormat = resolvedFormat.substring(0, position) + triggered
					+ resolvedFormat.substring(position + 4);
		}

		position = resolvedFormat.indexOf("<a>");
		if (position >= 0) {
			resolvedFormat = resolvedFormat.substring(0, position) + (received.get(Calendar.AM_PM) == Calendar.AM
					? LocalizedStrings.getString((short) 272)
					: LocalizedStrings.getString((short) 302)) + resolvedFormat.substring(position + 3);
		}

		return resolvedFormat;
	}

	/**
	 * Divides by 1024 at most twice and picks one of three unit strings by the number of
	 * divisions. Each step also scales value by 1000/1024, so the digits after the integer part
	 * give three significant figures: for 1536 bytes, scaled is 1500 and div is 1000, giving "1",
	 * then "." and "50", so "1.50" plus the unit.
	 */
	public static String formatFileSize(long value) {

		int whole = 0;
		long reduced = value;
		// Only the count of divisions is used from this loop; the loop stops at two even for
		// larger values.
		for (; reduced >= 1024 && whole < 2; whole++, reduced /= 1024)
			;

		long scaled = value;
		long div = 1;
		for (int i = 0; i < whole; i++) {
			scaled = ((scaled * 1000) / 1024);
			div *= 1000;
		}

		StringBuffer buf = new StringBuffer();
		buf.append(scaled / div);
		// Integer parts of three or more digits, and plain byte counts, get no fraction.
		if (buf.length() < 3 && whole > 0) {
			final int len = buf.length();
			final int to = 3 - buf.length();
			buf.append(".");
			buf.append(Long.toString(scaled).substring(len, len + to));
		}
		buf.append(" ");

		if (whole == 0) {
			buf.append(LocalizedStrings.getString((short) 406));
		} else if (whole == 1) {
			buf.append(LocalizedStrings.getString((short) 407));
		} else {
			buf.append(LocalizedStrings.getString((short) 408));
		}
		return buf.toString();
	}

	public static boolean postAction(AccountDescriptor account, int mode) {
		return postAction(account, mode, null, null);
	}

	/**
	 * Sends a SettingsState through navigation code 20. Screen 1025 is used whenever the owner
	 * does not bypass, for any account; otherwise screen 1026 is used only for version 2 accounts
	 * or version 1 accounts that are not read-only. Any other account returns false without
	 * navigating.
	 */
	public static boolean postAction(AccountDescriptor account, int mode, String title, String message) {
		MailStore store = MailStore.getInstance();

		c navigation = c.getInstance();
		ClientConfig owner = (ClientConfig) store.getOwner();
		if (!owner.isBypassCds()) {
			SettingsState msg = new SettingsState();
			msg.accountId = account.accountKey;
			msg.screenId = 1025;
			msg.mode = mode;
			msg.title = title;
			msg.text = message;
			msg.enabled2 = account.usesOauth;
			navigation.navigateWithParams(20, msg);
			return true;
		} else if ((account.version == 1 && !account.readOnly) || (account.version == 2)) {
			SettingsState msg = new SettingsState();
			msg.accountId = account.accountKey;
			msg.screenId = 1026;
			msg.mode = mode;
			msg.title = title;
			msg.text = message;
			msg.enabled2 = account.usesOauth;
			navigation.navigateWithParams(20, msg);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The description is matched case-insensitively against seven fixed names; a folder with no
	 * description or any other one falls back to displayName, and a null folder returns null.
	 */
	public static String getFolderName(FolderInfo folder) {
		if (folder == null) {
			return null;
		}
		if (StringUtils.hasText(folder.description)) {
			if (folder.description.equalsIgnoreCase("Inbox")) {
				return LocalizedStrings.getString(LanguageStrings.INBOX);
			} else if (folder.description.equalsIgnoreCase("drafts")) {
				return LocalizedStrings.getString(LanguageStrings.DRAFTS);
			} else if (folder.description.equalsIgnoreCase("sent")) {
				return LocalizedStrings.getString(LanguageStrings.SENT);
			} else if (folder.description.equalsIgnoreCase("logs")) {
				return LocalizedStrings.getString(LanguageStrings.LOGS);
			} else if (folder.description.equalsIgnoreCase("outbox")) {
				return LocalizedStrings.getString(LanguageStrings.OUTBOX);
			} else if (folder.description.equalsIgnoreCase("spam")) {
				return LocalizedStrings.getString(LanguageStrings.SPAM);
			} else if (folder.description.equalsIgnoreCase("trash")) {
				return LocalizedStrings.getString(LanguageStrings.TRASH);
			}
		}

		return folder.displayName;
	}

	/**
	 * The current time in milliseconds becomes both subject and id, so two entries made in the
	 * same millisecond get the same id. threadKey holds the formatted current time and timestamp
	 * is parsed back from it.
	 */
	public static HeaderInfo createMessage(short type, String defaultFrom) {
		HeaderInfo message = null;
		if ((type != EVENT_TYPE_EVENT) && (type != EVENT_TYPE_TASK) && (type != EVENT_TYPE_MEMO)) {
			return message;
		}

		message = new HeaderInfo();
		message.subject = String.valueOf(System.currentTimeMillis());
		// the folder keeps the entry under its id
		message.id = message.subject;
		message.encoding = type;
		message.threadKey = EmailUtils.formatDate(System.currentTimeMillis());
		message.timestamp = EmailUtils.parseDate(message.threadKey);
		message.category = 0;
		message.priority = 3;
		message.hasAttachments = true;

		if (type == EVENT_TYPE_EVENT) {
			message.to = LocalizedStrings.getString((short) 842);
			message.folder = LocalizedStrings.getString((short) 843);
		} else if (type == EVENT_TYPE_TASK) {
			message.to = LocalizedStrings.getString((short) 862);
			message.folder = LocalizedStrings.getString((short) 863);
		} else if (type == EVENT_TYPE_MEMO) {
			// The sender appears in parentheses only when defaultFrom has text.
			message.to = LocalizedStrings.getString((short) 880) + (StringUtils.hasText(defaultFrom)
					? " (" + defaultFrom + ")" : "");
			message.folder = LocalizedStrings.getString((short) 881);
		}

		return message;
	}

	/**
	 * Copies body while wrapping action spans in markers. Actions are used strictly in list order,
	 * so they need ascending, non-overlapping start offsets (argument); priority is the span
	 * length in characters. For an action at offset 3 with length 2, index 3 writes the opening
	 * marker and the character with tag 1, and index 4 writes the next character, reaches tag 2
	 * and closes the span. A blank body yields an empty buffer.
	 */
	public static StringBuffer buildLinkedText(String body, Vector actions) {

		if (!StringUtils.hasText(body)) {
			return new StringBuffer("");
		}

		char[] chars = body.toCharArray();

		int index = 0, tag = 0;
		ActionItem action = null;
		boolean hasTags = false, inAction = false;

		if (actions != null && actions.size() > 0) {
			hasTags = true;
			action = (ActionItem) actions.elementAt(0);
		}

		int length = chars.length;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			if (action != null && action.priority == 0) {
				action.priority = 5; // default span length
			}

			char c = chars[i];
			// Control characters other than newline become spaces.
			if ((c < 0x20) && (c != 0x0a)) {
				c = 0x20;
			}
			// A newline inside an open span is copied like any other character and gets no
			// markers.
			if (c == '\n' && !inAction) {
				// mark the beginning of a new line
				buffer.append(SPECIAL_CHAR_SPACE);
				buffer.append('\n');
				buffer.append(SPECIAL_CHAR_WHITESPACE);
				continue;
			}

			int previousIndex = index;
			if (hasTags) {
				if (action.argument == i) {
					// an action element begins at the current position
					// add the leading special character

					int format;
					switch (action.kind) {
						case 1 :
							format = SPECIAL_CHAR_LINK_URL;
							break;
						case 2 :
							format = SPECIAL_CHAR_LINK_EMAIL;
							break;
						case 3 :
							format = 0xE001;
							break;
						default :
							format = 0xFFFF;
					}

					if (format > -1) {
						// we expect a logical action to follow
						inAction = true;
						tag = 1;
						buffer.append((char) format);

						// add parameter
						if (action.kind == 1) {
							// URL spans carry their label between <URLSTART> and <URLSEP>, then
							// the visible text, ending with <URLEND> when the span closes.
							buffer.append("<URLSTART>");
							buffer.append(action.label);
							buffer.append("<URLSEP>");
						}

						buffer.append(c);
					} else {
						// we expected an action item but could not add it
						index++;
					}
				} else if (inAction) {
					if (action.priority > tag) {
						tag++;
						buffer.append(c);
					}

					if (action.priority == tag) {
						// this is the closing tag for a previously open action
						index++;

						// add the closing special character
						inAction = false;
						if (action.kind == 1) {
							buffer.append("<URLEND>");
						}
						buffer.append(SPECIAL_CHAR_WHITESPACE);
					}
				} else {
					buffer.append(c);
				}
			} else {
				buffer.append(c);
			}

			// Moves to the next action once one has closed; after the last, hasTags turns off and
			// the rest of the body is copied as is.
			if (index > previousIndex) {
				if (hasTags) {
					if (index < actions.size()) {
						action = (ActionItem) actions.elementAt(index);
					} else {
						hasTags = false;
					}
				}
			}
		}

		return buffer;
	}

	/**
	 * Strips any run of localized reply and forward prefixes from the start, ignoring case and in
	 * any order. With prefixes "re:" and "fw:", "RE:FW:Hi" becomes "Hi"; text between prefixes,
	 * such as a space, ends the stripping.
	 */
	public static String stripPrefixes(String source) {
		String result = source;
		if (StringUtils.hasText(source)) {
			String[] prefixes = new String[] {
					LocalizedStrings.getString(LanguageStrings.REPLY_PREFIX).toLowerCase(),
					LocalizedStrings.getString(LanguageStrings.FORWARD_PREFIX).toLowerCase(), };
			int position = 0;
			boolean tag = true;
			String candidate = result.toLowerCase();

			while (tag && (position < candidate.length())) {
				tag = false;
				for (int i = 0; i < prefixes.length; i++) {
					if (candidate.startsWith(prefixes[i], position)) {
						position += prefixes[i].length();
						tag = true;
					}
				}
			}
			result = result.substring(position);
		}

		return result;
	}

	/**
	 * A null font or null text measures as 0.
	 */
	public static int stringWidth(Font font, String text) {
		if (font != null && text != null) {
			return font.stringWidth(text);
		} else {
			return 0;
		}
	}

	public static String identity(String source) {

		String result = source;

		return result;
	}

	/**
	 * Each getter asks Font.getFont for a small font of the face and style it passes.
	 */
	public static Font getSmallFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static Font getSmallDefaultFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static Font getSmallBoldFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public static Font getSmallPlainFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static Font getProportionalFont() {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static Font getBoldSystemFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public static Font getBoldDefaultFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public static Font getBoldFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public static Font getProportionalBoldFont() {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Walks body segment by segment: StringUtils.decodeChar fills currentSegment, reports the
	 * segment's marker in markerHolder and returns the next index. A SPACE marker adds a one-space
	 * item or makes the previous item focusable. A link segment becomes one item, while plain text
	 * is split on spaces and each non-blank word is added separately. forceFocus then sets the
	 * last item's focusability.
	 */
	public static FormItem[] buildItems(ItemScreen screen, char[] body, boolean lockFocus, boolean forceFocus,
			Font defaultFont) {

		int i = 0;
		Vector itemVector = new Vector();
		boolean linkFlag = false;

		int totalLength = body.length;
		StringBuffer currentSegment = new StringBuffer();
		char[] markerHolder = new char[1];
		short[] digitHolder = new short[1];
		char[] phoneBuffer = null;
		String phoneNumber = null;

		while (i < totalLength) {
			i = StringUtils.decodeChar(body, i, totalLength, currentSegment, markerHolder, digitHolder);
			char currentChar = markerHolder[0];
			int phoneState = 0;

			if (currentChar == (char) 0xE001 || currentChar == SPECIAL_CHAR_LINK_EMAIL
					|| currentChar == SPECIAL_CHAR_LINK_URL) {
				linkFlag = true;
			}

			if (currentChar == SPECIAL_CHAR_SPACE) {

				// add a placeholder item or make the previous item focusable
				if (itemVector.size() > 0) {
					FormItem previous = (FormItem) itemVector.elementAt(itemVector.size() - 1);
					if (previous.isFocusable()) {
						String item = " ";
						itemVector.addElement(FormItem2.newTextItemColored(screen, item, false, true, -1, false, false));
					} else {
						// force focus on the previous field to avoid the need
						// for "advancer" fields
						previous.setFocusable(true);
					}
				} else {
					String item = " ";
					itemVector.addElement(FormItem2.newTextItemColored(screen, item, false, true, -1, false, false));
				}
			} else if (!linkFlag) {
				String[] lines = StringUtils.splitOnChar(currentSegment.toString(), ' ', true);
				if (lines != null) {
					for (int count = 0; count < lines.length; count++) {
						if (StringUtils.hasText(lines[count])) {
							FormItem2.addText(screen, itemVector, defaultFont, lines[count], false, -1, false,
									false, false, 0, linkFlag, screen.getContentWidth(),
									currentChar, false);
						}
					}
				}
			} else {
				FormItem2.addText(screen, itemVector, defaultFont, currentSegment.toString(), false, -1, false,

						false, false, 0, linkFlag, screen.getContentWidth(), currentChar, false);
			}

			// Reset per segment, so only a segment that carries a link marker is treated as a
			// link.
			linkFlag = false;
		}

		boolean showContextItems = true;

		FormItem segmentArray[] = new FormItem[itemVector.size()];
		for (i = 0; i < itemVector.size(); i++) {
			segmentArray[i] = (FormItem) itemVector.elementAt(i);
			// Each built item must be a TextItem for this cast to succeed.
			TextItem textItem = (TextItem) segmentArray[i];
			if (textItem != null) {
				textItem.setShowActions(showContextItems);
			}
			// Each item shows actions only if the item before it is focusable; the first item
			// always does.
			showContextItems = segmentArray[i].isFocusable();
		}

		if (segmentArray.length >= 1) {
			segmentArray[segmentArray.length - 1].setFocusable(forceFocus);
		}

		return segmentArray;
	}

	public static void parseDeepLink() {

		String deepLink = System.getProperty("NokiaDeepLink");

		if (lastDeepLink == null || !lastDeepLink.equals(deepLink)) {
			if (StringUtils.hasText(deepLink)) {
				// Each '&'-separated part is split at its first '='; parts with no '=', or with an
				// empty key, are skipped.
				String[] parts = StringUtils.split(deepLink, "&");
				for (int i = 0; i < parts.length; i++) {
					int position = parts[i].indexOf('=');
					if (position > 0) {
						deepLinkParams.put(parts[i].substring(0, position), parts[i].substring(position + 1));
					}
				}
			}
		}
	}

	/**
	 * Records the current property value so parseDeepLink ignores it until it changes, and clears
	 * the parameters and interval labels.
	 */
	public static void resetDeepLink() {
		lastDeepLink = System.getProperty("NokiaDeepLink");
		deepLinkParams.clear();
		intervalLabels.clear();
	}

	public static boolean isComposeAction() {
		return "compose".equals(deepLinkParams.get("action"));
	}

	public static boolean isShareAction() {
		return "share".equals(deepLinkParams.get("action"));
	}

	public static String getRecipient() {
		return (String) deepLinkParams.get("to");
	}

	public static Vector getAttachedFiles() {
		Vector files = new Vector();

		if (deepLinkParams.containsKey("file")) {
			String compositeValue = (String) deepLinkParams.get("file"),
					simpleValue = null;
			String[] parts = StringUtils.split(compositeValue, "#");
			for (int i = 0; i < parts.length; i++) {
				simpleValue = StringUtils.replace(parts[i], "\\", "/");
				int position = simpleValue.lastIndexOf('/');
				String label = simpleValue;
				if (position > 0) {
					label = simpleValue.substring(position + 1);
				}
				if (!simpleValue.startsWith("file:///")) {
					simpleValue = "file:///" + simpleValue;
				}
				files.addElement(FileBrowser.createEntry(label, simpleValue));
			}
		}

		return files;
	}

	/**
	 * Only the nine minute values put here have their own labels; any other value gets the label
	 * for 60.
	 */
	public static String getIntervalLabel(int minutes) {
		if (intervalLabels.size() == 0) {
			intervalLabels.put(new Integer(0), LocalizedStrings.getString((short) 853));
			intervalLabels.put(new Integer(15),
					LocalizedStrings.getStringWithArgs((short) 852, new String[] { "15" }));
			intervalLabels.put(new Integer(20),
					LocalizedStrings.getStringWithArgs((short) 852, new String[] { "20" }));
			intervalLabels.put(new Integer(30),
					LocalizedStrings.getStringWithArgs((short) 852, new String[] { "30" }));
			intervalLabels.put(new Integer(60), LocalizedStrings.getString((short) 849));
			intervalLabels.put(new Integer(120),
					LocalizedStrings.getStringWithArgs((short) 851, new String[] { "2" }));
			intervalLabels.put(new Integer(240),
					LocalizedStrings.getStringWithArgs((short) 851, new String[] { "4" }));
			intervalLabels.put(new Integer(720), LocalizedStrings.getString((short) 850));
			intervalLabels.put(new Integer(1440), LocalizedStrings.getString((short) 848));
		}

		if (intervalLabels.containsKey(new Integer(minutes))) {
			return (String) intervalLabels.get(new Integer(minutes));
		} else {
			return (String) intervalLabels.get(new Integer(60));
		}
	}
}
