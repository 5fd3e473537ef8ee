/*
 * Fills a mail status (status text, address, start date and end date) from the items of a decoder
 * list. Names are matched case-insensitively and must arrive with the expected type; anything else
 * is passed to LocalMessageCodec.skipValue.
 */
package email40.app.model;

import java.io.IOException;

import com.nokia.mid.s40.codec.DataDecoder;

import email40.app.event.LocalMessageCodec;

public final class MailStatus
{
	public String messageStatus = "";
	public String emailAddress = "";
	public long startDate = 0;
	public long endDate = 0;
	
	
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
				if (itemName.equalsIgnoreCase("message_status"))
				{
					messageStatus = dec.getString(itemType);
				}
				else if (itemName.equalsIgnoreCase("email_address"))
				{
					emailAddress = dec.getString(itemType);
				}
				else
				{
					skip = true;
				}
			}
			else if (itemType == 7)
			{
				if (itemName.equalsIgnoreCase("start_date"))
				{
					startDate = dec.getInteger(itemType);
				}
				else if (itemName.equalsIgnoreCase("end_date"))
				{
					endDate = dec.getInteger(itemType);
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
			
			// The value of an unmatched item is consumed here, so the next iteration starts at the
			// following item.
			if (skip)
			{
				LocalMessageCodec.skipValue(dec, itemType);
			}
		}
		
	}

}
