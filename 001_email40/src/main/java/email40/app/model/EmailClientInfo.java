/*
 * Collects the client's limits, protocol list, localized names and icon details from a
 * ClientConfig, then writes them as named items through a DataEncoder. When settings is null,
 * create returns an instance with zero counts, empty strings and an empty protocol vector.
 */
package email40.app.model;

import java.io.IOException;

import com.nokia.mid.s40.codec.DataEncoder;

import email40.app.config.ClientConfig;
import email40.app.lang.LocalizedStrings;
import email40.app.util.StringUtils;

import java.util.Vector;

public final class EmailClientInfo
{
	public int attachmentCount;
	public int maxAttachmentSize;
	public int maxTotalAttachmentsSize;
	/**
	 * Elements are expected to be Strings, because encode casts each one before writing it.
	 */
	public Vector providerProtocolTypes = new Vector();
	public String clientName = "";
	public String clientDisplayName = "";
	public String clientIconPath = "";
	public String clientIconMimeType = "";
	
	public EmailClientInfo()
	{
		super();
	}
	
	
	public static EmailClientInfo create(ClientConfig settings)
	{
		EmailClientInfo clientInfo = new EmailClientInfo();
		
		if (settings != null)
		{
			clientInfo.attachmentCount = settings.maxRetries;
			
			clientInfo.maxAttachmentSize = settings.bufferSize; 
			
			clientInfo.maxTotalAttachmentsSize = settings.maxCacheSize; 
	    	
			// This replaces the default empty vector with whatever getEntries returns, so encode
			// depends on those entries being Strings.
			clientInfo.providerProtocolTypes = settings.getEntries();
			
			clientInfo.clientName = LocalizedStrings.getString(
				(short) 0);
			
			clientInfo.clientDisplayName = LocalizedStrings.getString(
				(short) 0);
			
			clientInfo.clientIconMimeType = settings.iconMimeType;
			
			if (StringUtils.hasText(settings.iconPath) &&
				settings.iconPath.startsWith("file:///"))
			{
				clientInfo.clientIconPath = settings.iconPath.substring("file:///".length());
			}
			
		}
		
		return clientInfo;
	}
	
	
	public void encode(DataEncoder enc) throws IOException
	{
		enc.put(5, "total_attachents_count", attachmentCount);
		enc.put(5, "max_attachment_size", maxAttachmentSize);
		enc.put(5, "max_total_size_of_attachments",
			maxTotalAttachmentsSize);
		
		// Each protocol type is written as an unnamed item between the list markers, and an empty
		// vector gives an empty list.
		enc.putStart(16, "provider_protocol_type");
		
		for (int loop = 0; loop < providerProtocolTypes.size(); loop++)
		{
			enc.put(10, "",
				(String)providerProtocolTypes.elementAt(loop));
		}
		
		enc.putEnd(16, "provider_protocol_type");
		
		
		enc.put(11, "email_client_name", clientName);
		enc.put(11, "email_client_display_name",
			clientDisplayName);
    	
    	enc.put(11, "email_client_icon_path", clientIconPath);
    	
    	enc.put(10, "email_client_icon_mime_type",
    		clientIconMimeType);
	}

}
