package email40.app.auth;

import email40.app.config.Session;
import email40.app.request.ContactRequest;
import email40.app.request.HttpRequest;

import java.util.Hashtable;

import javax.microedition.io.Connection;

/**
 * Login state at the contact server: the client's "nic" cookie and, by account index, the session
 * (service path and "pic" cookie) and whether a rejected login is being retried.
 */
public final class AuthManager {
	private static AuthManager instance;
	private final Hashtable sessions = new Hashtable();
	private final Hashtable retrying = new Hashtable();
	/** The client's "nic" cookie, with the time it was set and its max-age, in seconds. */
	public String nicCookie = "";
	public long nicTime = -1L;
	public long nicMaxAge = -1L;

	public static synchronized AuthManager getInstance() {
		if (instance == null) {
			instance = new AuthManager();
		}
		return instance;
	}

	public final synchronized Session getSession(int accountIndex) {
		Integer key = new Integer(accountIndex);
		Session session = (Session) sessions.get(key);
		if (session == null) {
			session = new Session();
			sessions.put(key, session);
		}
		return session;
	}

	/** True while the account holds a "pic" cookie that has not expired. */
	public final boolean hasSession(int accountIndex) {
		Session session = getSession(accountIndex);
		if (session.getPic().length() == 0) {
			return false;
		}
		return session.picMaxAge < 0 || session.picTime + session.picMaxAge > System.currentTimeMillis() / 1000L;
	}

	/** A rejected login is sent again once, until a retry is under way. */
	public final synchronized boolean canRetry(HttpRequest request, int accountIndex) {
		return retrying.get(new Integer(accountIndex)) == null;
	}

	public final synchronized void setRetrying(boolean on, int accountIndex) {
		if (on) {
			retrying.put(new Integer(accountIndex), Boolean.TRUE);
		} else {
			retrying.remove(new Integer(accountIndex));
		}
	}

	/** Closes the connection a cancelled request still holds. */
	public final void release(HttpRequest request) {
		ContactRequest contactRequest = (ContactRequest) request;
		Object connection = contactRequest.connection;
		contactRequest.connection = null;
		if (connection instanceof Connection) {
			try {
				((Connection) connection).close();
			} catch (Exception e) {
			}
		}
	}
}
