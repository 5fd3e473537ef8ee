/*
 * Describes a mail provider: its id, name, account-creation cookie, attachment limits, type,
 * supported protocols and icon. create builds it from an AccountDescriptor. encode writes ten
 * fixed items, and decode reads the same ten back by position, not by name, so the order in the
 * two methods must match.
 */
package email40.app.model;

import java.io.IOException;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import email40.app.config.AccountDescriptor;
import email40.app.util.StringUtils;

public final class ProviderInfo
{
	
	private String providerId = "";
	private String providerDisplayName = "";
	private String createAccountCookie = "";
	private int totalAttachmentsCount = 0;
	private int maxAttachmentSize = 0;
	private int maxTotalSizeOfAttachments = 0;
	private String providerType = "";
	private String providerProtocolType = "";
	private String providerIconPath = "";
	private String providerIconMimeType = "";	

	
	public ProviderInfo()
	{
		super();
	}
	
	
	/**
	 * Precondition: settings must not be null, and settings.slots must have at least six entries,
	 * because the loop below indexes 0 to 5.
	 */
	public static ProviderInfo create(AccountDescriptor settings)
	{
		ProviderInfo providerInfo = new ProviderInfo();
		providerInfo.providerId = settings.accountKey;
		providerInfo.providerDisplayName = settings.baseKey;
		// Example: accountKey "p1" gives "provider/p1?create=account".
		providerInfo.createAccountCookie = "provider/" + settings.accountKey +
			"?" + "create" + "=" + "account";
		providerInfo.totalAttachmentsCount = settings.queueDepth;
		providerInfo.maxAttachmentSize = settings.chunkSize;
		providerInfo.maxTotalSizeOfAttachments = settings.bufferSize;
		providerInfo.providerType = (settings.generic) ? "Generic" : "Branded";
		providerInfo.providerIconMimeType = settings.providerIconMimeType;
		
		if (StringUtils.hasText(settings.providerIconPath) &&
			settings.providerIconPath.startsWith("file:///"))
		{
			
			providerInfo.providerIconPath = settings.providerIconPath.substring(
				"file:///".length());
		}
		
		
		// Every slot from 0 to 5 whose value is not -1 adds its protocol name and a space. Slot 4
		// has no case, so it adds nothing even when set. Example: slots {2,-1,-1,0,-1,-1} give
		// "IMAP POP3 ".
		String types = "";
		for (int loop = 0; loop < 6; loop++)
		{
			if (settings.slots[loop] != -1)
			{
				switch (loop)
				{
				case 0:
					types += "IMAP ";
					break;
				case 1:
					types += "SyncML ";
					break;
				case 2:
					types += "MMT ";
					break;
				case 3:
					types += "POP3 ";
					break;
				case 5:
					types += "ActiveSync ";
					break;
				}
			}
		}
		// The trim removes the trailing space, so the example becomes "IMAP POP3"; when no slot is
		// set, the result is "".
		types = types.trim();
		
		    
		providerInfo.providerProtocolType = types;
		
		
		return providerInfo;
	}
	
	
	public void encode(DataEncoder enc) throws IOException
	{
		enc.put(10, "provider_id", providerId);
		enc.put(11, "provider_display_name", providerDisplayName);
    	enc.put(10, "create_account_cookie", createAccountCookie);
    	enc.put(5, "total_attachments_count", totalAttachmentsCount);
    	enc.put(5, "max_attachment_size", maxAttachmentSize);
    	enc.put(5, "max_total_size_of_attachments", maxTotalSizeOfAttachments);
    	enc.put(10, "provider_type", providerType);
    	enc.put(10, "provider_protocol_type", providerProtocolType);
    	enc.put(11, "provider_icon_path", providerIconPath);
    	enc.put(10, "provider_icon_mime_type",
    		providerIconMimeType);
	}
	
	
	/**
	 * Reads the ten values in exactly the order and with the types that encode uses, without
	 * checking names. Reordering either method shifts every field that follows.
	 */
	public void decode(DataDecoder dec) throws IOException
    {
		providerId = dec.getString(10);
		providerDisplayName = dec.getString(11);
		createAccountCookie = dec.getString(10);
		// The integer is narrowed to int, as for the other two limits below.
		totalAttachmentsCount = (int)dec.getInteger(5);
		maxAttachmentSize = (int)dec.getInteger(5);
		maxTotalSizeOfAttachments = (int)dec.getInteger(5);
		providerType = dec.getString(10);
		providerProtocolType = dec.getString(10);
		providerIconPath = dec.getString(11);
		providerIconMimeType = dec.getString(10);
    }
}
