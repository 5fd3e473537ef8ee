package email40.app.net;

/**
 * One cookie of a Set-Cookie header: its name, its value and its max-age in seconds (-1 when the
 * header gives none).
 */
public final class Cookie {
	public String name = "";
	public String value = "";
	public long maxAge = -1L;
}
