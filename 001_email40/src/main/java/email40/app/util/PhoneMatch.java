package email40.app.util;

/**
 * Start offset and length of a phone-number match; the detector argument is not stored.
 */
final class PhoneMatch {
	public String text;
	public int start, length;

	PhoneMatch(LinkDetector detector) {
	}
}
