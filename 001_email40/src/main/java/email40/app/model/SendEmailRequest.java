/*
 * Carries an outgoing email as named items through a DataEncoder and DataDecoder. create fills it
 * from a stored header, the first page of a paged body, and matching attachments found in the sync
 * state's attachment cache. encode writes a text field only when it is non-empty, but always
 * writes body_cached, date and the attachment list. decode accepts items in any order and skips
 * unknown ones. The two attachment vectors are parallel and are read together by index.
 */
package email40.app.model;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import email40.app.account3.FolderInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.account3.AttachmentCache;
import email40.app.account3.FileInfo;
import email40.app.util.AppUtil;
import email40.app.util.StringUtils;
import email40.app.event.LocalMessageCodec;

import java.io.IOException;
import java.util.Vector;

public final class SendEmailRequest
{
	public String accountId = "";
	public String sendType = "";
	public String referenceEmailId = "";
	public String toAddresses = "";
	public String ccAddresses = "";
	public String bccAddresses = "";
	private String fromAddress = "";
	private String fromName = "";
	public String subject = "";
	private boolean bodyCached = false;
	public String body = "";
	
	private long date = 0;
	/**
	 * Parallel to attachmentTypes: entry i of each vector describes the same attachment, and
	 * encode reads both at the same index.
	 */
	public Vector attachmentPaths = new Vector();
	private Vector attachmentTypes = new Vector();
	public String interactionType = "";
	private String bodyViewCookie = "";
	
	/**
	 * Stays -1 until decode reads an attachment_paths list. That loop only stops on an
	 * IOException, which sets this to 3.
	 */
	private int errorCode = -1;
	
	public SendEmailRequest()
	{
		super();
	}

	
	/**
	 * Creates data model for sending email.
	 */
	public static SendEmailRequest create(String accountId,
		HeaderInfo headerInfo, PagedBody pagedBody, short op)
	{
		// Either headerInfo or pagedBody may be null, and the fields they would supply then keep
		// their defaults. Attachments are gathered only when both are present and
		// getFolderAt((short)1, 0) returns a folder.
		SendEmailRequest sendEmailRequest = new SendEmailRequest();
		SyncManager state = SyncManager.getInstance();
		FolderManager folderManager = state.getIndexStore();
		
		AttachmentCache attachmentCache = state.getSyncState();

		sendEmailRequest.accountId = accountId;
		
		
		if (headerInfo != null)
		{
			sendEmailRequest.fromAddress = headerInfo.fromAddress;
			sendEmailRequest.fromName = headerInfo.fromName;
			sendEmailRequest.subject = headerInfo.subject;
			
			sendEmailRequest.date = headerInfo.timestamp;
			
			if (StringUtils.hasText(headerInfo.to))
			{
					
				// Example: "<|a@x|><|b@y|>" first loses each "<|", then each "|>" becomes ";",
				// giving "a@x;b@y;".
				sendEmailRequest.toAddresses =	StringUtils.replace(
					headerInfo.to, "<|", "");
				
				sendEmailRequest.toAddresses = StringUtils.replace(
					sendEmailRequest.toAddresses, "|>", ";");
			}
			
			if (StringUtils.hasText(headerInfo.cc))
			{
				sendEmailRequest.ccAddresses = StringUtils.replace(
					headerInfo.cc, "<|", "");
				
				sendEmailRequest.ccAddresses = StringUtils.replace(
					sendEmailRequest.ccAddresses, "|>", ";");
			}
			
			// Example: accountId "7" and header id 12 give "account/7?view=content&id=12".
			sendEmailRequest.bodyViewCookie = "account/" + accountId +
				"?" + "view" + "=" + "content" + "&" +
				"id" + "=" + headerInfo.id;
			
		}
		
		if (pagedBody != null)
		{
			sendEmailRequest.bodyCached = pagedBody.modified;
			// Only the title of the first page becomes the body; with no pages, body stays "".
			if (pagedBody.getPageCount() > 0)
			{
				sendEmailRequest.body = pagedBody.getPage(accountId, 0).title;
			}

			FolderInfo folderInfo = folderManager.getFolderAt((short)1, 0);

			
			if (headerInfo != null && folderInfo != null)
			{
				Vector list = attachmentCache.findMatches((short)1, headerInfo);
				String path = null, mimeType = null;

				FileInfo fileInfo = null;
				int size = list.size();
				for (int loop = 0; loop < size; loop++)
				{
					// Both values are reset for each entry, so a skipped entry never reuses the
					// previous path or type.
					mimeType = path = null;
					fileInfo = (FileInfo)list.elementAt(loop);
					
					// Entries without a location or file name are skipped entirely, so the path
					// and type vectors always grow together.
					if (fileInfo != null && StringUtils.hasText(fileInfo.location) &&
						StringUtils.hasText(fileInfo.fileName))
					{
						if (StringUtils.hasText(fileInfo.mimeType))
						{
							mimeType = fileInfo.mimeType;
						}
						else
						{
							// When the entry has no MIME type, one is derived from the file name.
							mimeType = AppUtil.mimeTypeOf(fileInfo.fileName);
						}
						
						path = fileInfo.location;
						if (path.startsWith("file:///"))
						{
							path = path.substring("file:///".length());
						}
						
						if (!path.endsWith("/"))
						{
							path = path + "/";
						}
						
						path = path + fileInfo.fileName;
						
						sendEmailRequest.attachmentPaths.addElement(path);
						sendEmailRequest.attachmentTypes.addElement(mimeType);
					}
				}
			}
		}

		return sendEmailRequest;
	}
	
	
	public void encode(DataEncoder enc) throws IOException
	{
		// Empty strings are not written, and decode leaves the default "" for any field it does
		// not receive.
		if (accountId.length() > 0)
		{
			enc.put(10, "account_id", accountId);
		}

		if (sendType.length() > 0)
		{
			enc.put(10, "send_type", sendType);
		}
		
		if (referenceEmailId.length() > 0)
		{
			enc.put(10, "reference_email_id",
				referenceEmailId);
		}
		
		if (toAddresses.length() > 0)
		{
			enc.put(11, "to_addresses", toAddresses);
		}
		
		if (ccAddresses.length() > 0)
		{
			enc.put(11, "cc_addresses", ccAddresses);
		}
		
		if (bccAddresses.length() > 0)
		{
			enc.put(11, "bcc_addresses", bccAddresses);
		}
		
		if (fromAddress.length() > 0)
		{
			enc.put(11, "from_address", fromAddress);
		}
		
		if (fromName.length() > 0)
		{
			enc.put(11, "from_name", fromName);
		}
		
		if (subject.length() > 0)
		{
			enc.put(11, "subject", subject);
		}
		
		
		enc.put(0, "body_cached", bodyCached);
		
		if (body.length() > 0)
		{
			enc.put(11, "body", body);
		}
		
		enc.put(7, "date", date);
		
		
		// Each attachment is a path_info group holding the path and then the type; decode reads
		// them back in this order.
		enc.putStart(16, "attachment_paths");
		
		for (int lp = 0; lp < attachmentPaths.size(); lp++)
		{
			
			enc.putStart(14, "path_info");
			enc.put(11, "attachment_path",
				(String)attachmentPaths.elementAt(lp));
			
			enc.put(10, "attachment_type",
				(String)attachmentTypes.elementAt(lp));
			
			enc.putEnd(14, "path_info");
		}
		
		enc.putEnd(16, "attachment_paths");
		
		
		if (interactionType.length() > 0)
		{
			enc.put(10, "interaction_type", interactionType);
		}
		
		if (bodyViewCookie.length() > 0)
		{
			enc.put(10, "body_view_cookie", bodyViewCookie);
		}
	}
	
	
	/**
	 * Items are matched by type and case-insensitive name, and the value of anything unmatched is
	 * skipped. Decoded attachments are appended to the vectors' existing contents rather than
	 * replacing them.
	 */
	public void decode(DataDecoder dec) throws IOException
	{
		String itemName;
		
		int itemType;
		
		boolean skip = false;
		
		while (dec.listHasMoreItems())
		{
			skip = false;
			itemName = dec.getName();
			itemType = dec.getType();
			
			if (itemType == 10)
			{
				if (itemName.equalsIgnoreCase("account_id"))
				{
					accountId = dec.getString(itemType);
				}
				else if (itemName.equalsIgnoreCase("reference_email_id"))
				{
					referenceEmailId = dec.getString(itemType);
				}
				else if (itemName.equalsIgnoreCase("interaction_type"))
				{
					interactionType = dec.getString(itemType);
				}
				else if (itemName.equalsIgnoreCase("body_view_cookie"))
				{
					bodyViewCookie = dec.getString(itemType);
				}
				else if (itemName.equalsIgnoreCase("send_type"))
				{
					sendType = dec.getString(itemType);
				}
				else
				{
					skip = true;
				}
			}
			else if (itemType == 11)
			{
				if (itemName.equalsIgnoreCase("to_addresses"))
				{
					toAddresses = dec.getString(itemType);
				}
				else if (itemName.equalsIgnoreCase("cc_addresses"))
				{
					ccAddresses = dec.getString(itemType);
				}
				else if (itemName.equalsIgnoreCase("bcc_addresses"))
				{
					bccAddresses = dec.getString(itemType);
				}
				else if (itemName.equalsIgnoreCase("from_address"))
				{
					fromAddress= dec.getString(itemType);
				}
				else if (itemName.equalsIgnoreCase("from_name"))
				{
					fromName = dec.getString(itemType);
				}
				else if (itemName.equalsIgnoreCase("subject"))
				{
					subject = dec.getString(itemType);
				}
				else if (itemName.equalsIgnoreCase("body"))
				{
					body = dec.getString(itemType);
				}
				else
				{
					skip = true;
				}
			}
			else if (itemType == 7)
			{
				if (itemName.equalsIgnoreCase("date"))
				{
					date = dec.getInteger(itemType);
				}
				else
				{
					skip = true;
				}
			}
			else if (itemType == 0)
			{
				if (itemName.equalsIgnoreCase("body_cached"))
				{
					bodyCached = dec.getBoolean();
				}
				else
				{
					skip = true;
				}
			}
			else if (itemType == 16)
			{
				if (itemName.equalsIgnoreCase("attachment_paths"))
				{
					// After entering the list, path_info groups are read until one throws. That
					// exception marks the end of the list, sets errorCode to 3, and closes the
					// list with getEnd(16); a failure of that close is ignored.
					dec.getStart(itemType);

					// the list ends when reading the next entry fails
					boolean exceptionOccured = false;
					while (!exceptionOccured)
					{
						try
						{
							dec.getStart(14);
							attachmentPaths.addElement(
								dec.getString(11));
							attachmentTypes.addElement(
								dec.getString(10));
							
							dec.getEnd(14);
						}
						catch (IOException e)
						{
							exceptionOccured = true;
							errorCode = 3;
							try
							{
								dec.getEnd(16);
							}
							catch(IOException ex)
							{
							}
						}
					}
					// The list has already been consumed, so the generic skip step below is
					// bypassed.
					continue;
				}
				else
				{
					skip = true;
				}
			}
			else
			{
				skip = true;
			}
			
			if (skip)
			{
				LocalMessageCodec.skipValue(dec, itemType);
			}
		}
		
	}

	
	/**
	 * Returns -1 unless decode has read an attachment_paths list, in which case it returns 3.
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

}
