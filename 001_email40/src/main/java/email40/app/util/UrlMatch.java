package email40.app.util;

/**
 * Start offset and length of a URL match; the detector argument is not stored.
 */
final class UrlMatch {
	public String text;
	public int start, length;

	UrlMatch(LinkDetector detector) {
	}
}
