/*
 * Writes a new-mail notice: the account id, address and count at the top level, then the details
 * of the most recent mail inside a nested group. Empty text fields are left out of that group.
 */
package email40.app.model;

import java.io.IOException;

import com.nokia.mid.s40.codec.DataEncoder;

public final class NewEmailDetails
{
	public String accountId = "";
	public String emailId = "";
	public String emailAddress = "";
	/**
	 * A value of -1 means no count was set, and encode writes it unchanged.
	 */
	public int newMailCount = -1;
	
	public String recentEmailFrom = "";
	public String recentEmailSubject = "";
	public long recentEmailDate = 0L;
	public String providerDisplayName = "";
	public boolean hasAttachments = false;
	public int attachmentCount = 0;
	
    
    public void encode(DataEncoder enc) throws IOException
    {
    	enc.put(10, "account_id", accountId);
    	
    	enc.put(10, "email_address", emailAddress);
    	
    	enc.put(4, "new_mail_count", newMailCount);
    	
    	// Inside this group, the date and has_attachments are always written, but each text field
    	// appears only when it is non-empty.
    	enc.putStart(15, "new_email_details");
    	
    	if (emailId.length() > 0)
    	{
    		enc.put(10, "email_id", emailId);
    	}
    	
    	if (recentEmailFrom.length() > 0)
    	{
    		enc.put(11, "recent_email_from", recentEmailFrom);
    	}
    	
    	if (recentEmailSubject.length() > 0)
    	{
    		enc.put(11, "recent_email_subject",
    			recentEmailSubject);
    	}
    	
    	enc.put(7, "recent_email_date", recentEmailDate);
    	
    	if (providerDisplayName.length() > 0)
    	{
    		enc.put(11, "provider_display_name",
    			providerDisplayName);
    	}
    	
    	enc.put(0, "has_attachments", hasAttachments);
    	
    	// attachment_count is written only when hasAttachments is true and the count is not
    	// negative. For example, true with -1 emits just the flag.
    	if (hasAttachments)
    	{
    		if (attachmentCount >= 0)
    		{
    			enc.put(5, "attachment_count",
    				attachmentCount);
    		}
    	}
    	
    	
    	enc.putEnd(15, "new_email_details");
    }

}
