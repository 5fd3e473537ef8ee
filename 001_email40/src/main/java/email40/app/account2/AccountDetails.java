package email40.app.account2;

import java.util.Date;

/**
 * Unsaved account settings, kept while the settings sub-screens (update mode and interval, quiet
 * hours) are open. A null value means the saved setting applies.
 */
public final class AccountDetails extends ProfileData {
	public String accountKey;
	public boolean dirty2;
	public Short sequence;
	public Boolean enabled3;
	public Boolean syncEnabled;
	public Date createdAt;
	public Date lastSyncAt;
	public String signature2;
	public int retryCount2;
}
