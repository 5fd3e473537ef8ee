/*
 * Builds a flat snapshot of one account from three sources: the account record passed in, its
 * application account, and the provider descriptor looked up in MailStore. The snapshot holds ids,
 * view cookies, mail counts, a notification flag and provider details, and is written out as named
 * items through a DataEncoder. create gathers the data and encode emits it, with the provider
 * fields nested in their own group.
 */
package email40.app.model;

import java.io.IOException;

import com.nokia.mid.s40.codec.DataEncoder;

import email40.app.account3.MailStore;
import email40.app.config.AccountDescriptor;

public final class AccountInfo
{

	public String accountId = "";


	public String emailAddress = "";

	public String displayName = "";
	
 
	public String inboxCookie = "";
	
	
	public String composeCookie = "";
	
	
	public boolean notificationStatus = false;
	
	
	public int totalMailCount = 0;
	
	
	public int newMailCount = 0;
	
	
	public int unreadMailCount = 0;
	
	public ProviderInfo providerInfo = new ProviderInfo();
	
	public AccountInfo()
	{
		super();
	}


	/**
	 * Precondition: the application account of acctInfo must be a config AccountInfo, and
	 * MailStore must hold a descriptor for acctInfo.providerId, because both ai and descriptor are
	 * dereferenced below without checks.
	 */
	public static AccountInfo create(
		email40.app.account3.AccountInfo acctInfo, int totalMailCount,
		int newMailCount, int unreadMailCount)
	{
		
		AccountInfo accountInfo = new AccountInfo();
		
		email40.app.config.AccountInfo ai = (email40.app.config.AccountInfo)acctInfo.getApplicationAccount();
		
		MailStore store = MailStore.getInstance();
		
		AccountDescriptor descriptor = (AccountDescriptor)
			store.findItemById(acctInfo.providerId);
    	
		
		accountInfo.accountId = acctInfo.sessionId;
		
		
		// Example: sessionId "42" gives the inbox cookie "account/42?view=inbox", and the compose
		// cookie below becomes "account/42?create=email".
		accountInfo.inboxCookie = "account/" + acctInfo.sessionId + "?" +
			"view" + "=" + "inbox";
		
		
		accountInfo.displayName = acctInfo.acctName;
		
		accountInfo.emailAddress = acctInfo.emailAddr;
		
		accountInfo.composeCookie = "account/" + acctInfo.sessionId + "?" +
			"create" + "=" + "email";
		
		
		accountInfo.totalMailCount = totalMailCount;
		
		accountInfo.newMailCount = newMailCount;
		
		accountInfo.unreadMailCount = unreadMailCount;
		
		
		// Notifications are reported as on only when both the account and its provider descriptor
		// enable them.
		accountInfo.notificationStatus = (ai.notify && descriptor.notifyEnabled);
		
		
		accountInfo.providerInfo = ProviderInfo.create(descriptor);
		
		return accountInfo;
	}
	
	
	public void encode(DataEncoder enc) throws IOException
	{
		enc.put(10, "account_id", accountId);
		
		enc.put(10, "email_address", emailAddress);
		
		enc.put(11, "display_name", displayName);
		
		enc.put(10, "inbox_cookie", inboxCookie);
		
		enc.put(10, "compose_cookie", composeCookie);
		
		enc.put(0, "notification_status", notificationStatus);
		
		enc.put(5, "total_mail_count", totalMailCount);
		
		enc.put(5, "new_mail_count", newMailCount);
		
		enc.put(5, "unread_mail_count", unreadMailCount);
		
        // The provider fields are written between a start and an end marker with the same type and
        // name, so they form one nested item; the two calls must stay paired around
        // providerInfo.encode.
        enc.putStart(14, "provider_info");
		
		providerInfo.encode(enc);
		
		enc.putEnd(14, "provider_info");
	}
	
	
}
