package email40.app.config;

/**
 * An account's login session with the contact server: the service path the server assigned and
 * the "pic" session cookie with the time it was set and its max-age, both in seconds.
 */
public final class Session {

	public String servicePath = "";
	public long picTime = -1L;
	public long picMaxAge = -1L;
	private String pic = "";

	public final String getPic() {
		return pic;
	}

	public final void setPic(String pic) {
		this.pic = pic == null ? "" : pic;
	}

	/**
	 * Drops the cookie, so the next request logs in again.
	 */
	public final void invalidate() {
		pic = "";
		picTime = -1L;
		picMaxAge = -1L;
	}
}
