package email40.app.util;

/**
 * A window on an XML or HTML text for HtmlUtil. For a found element, offsets are relative to its
 * opening '<': start..end spans the attributes, offset follows the '>' and limit is the closing
 * "</"; limit is also the end of the window that find scans.
 */
public final class Range {
	public String text;
	public int start, end, limit, offset;
}
