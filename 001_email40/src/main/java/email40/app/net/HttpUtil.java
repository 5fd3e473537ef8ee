package email40.app.net;

/**
 * Reads HTTP header values.
 */
public final class HttpUtil {

	/**
	 * Parses a Set-Cookie value such as "nic=abc; Max-Age=3600; Path=/": the first pair gives the
	 * name and value, the Max-Age attribute the max-age.
	 */
	public static Cookie parseCookie(String header) {
		Cookie cookie = new Cookie();
		int start = 0;
		boolean first = true;
		while (start <= header.length()) {
			int end = header.indexOf(';', start);
			if (end < 0) {
				end = header.length();
			}
			String part = header.substring(start, end).trim();
			int eq = part.indexOf('=');
			String key = eq < 0 ? part : part.substring(0, eq).trim();
			String value = eq < 0 ? "" : part.substring(eq + 1).trim();
			if (first) {
				cookie.name = key;
				cookie.value = value;
				first = false;
			} else if (key.toLowerCase().equals("max-age")) {
				try {
					cookie.maxAge = Long.parseLong(value);
				} catch (NumberFormatException e) {
				}
			}
			start = end + 1;
		}
		return cookie;
	}
}
