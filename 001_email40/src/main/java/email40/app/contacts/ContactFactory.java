package email40.app.contacts;

import email40.app.account3.AccountInfo;

/**
 * The account operations a mail handler serves for EmailLogic.
 */
public interface ContactFactory {

	public boolean applyEntry(AccountInfo account, boolean enabled, short side, short mode);

	public Object createEntry(String sessionId, short side, String target, String value, String detail, String extra, boolean enabled, boolean forced);
}
