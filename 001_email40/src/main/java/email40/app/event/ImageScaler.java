package email40.app.event;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import com.oz.mobile.device.email40.j2me.application.FileRequestQueue;

/**
 * Implements image scaler service client
 * 
 * Sends scale requests and receives file ready events when images are ready to be read
 */
public final class ImageScaler extends DiscoveryClient
{
	
	private FileRequestQueue appHost;
	
	/**
	 * Constructs a new scaler client
	 * 
	 * @param appHost application host receiving scale results
	 */
	public ImageScaler(FileRequestQueue appHost)
	{
		serviceName = "nokia.image-processing";
		this.appHost = appHost;
	}
	
	/**
	 * Sends scaling request that is limited to a maximum resolution
	 * @param path image file path
	 * @param hres maximum horizontal resolution
	 * @param vres maximum vertical resolution
	 * @param scaleId scale request transaction ID
	 * @return scale request transaction ID, 0 if not connected
	 */
	public final int scaleFullImage(String path, int hres, int vres, int scaleId)
	{
		// Resolution mode sends max_vres and max_hres. The kb limit is unused, so 0 is passed.
		return sendScaleRequest(path, true, hres, vres, 0, scaleId);
	}
	
	/**
	 * Sends scaling request that is limited to a maximum kilobyte size
	 * @param path image file path
	 * @param kb maximum image size allowed
	 * @param scaleId scale request transaction ID
	 * @return scale request transaction ID, 0 if not connected
	 */
	public final int scalePartialView(String path, int kb, int scaleId)
	{
		return sendScaleRequest(path, false, 0, 0, kb, scaleId);
	}
	
	/**
	 * Sends image scaling request through the local message protocol
	 * @param path image file path
	 * @param fullImage flag indicating to limit image to resolution (when set) instead of size
	 * @param hres maximum horizontal resolution
	 * @param vres maximum vertical resolution
	 * @param kb maximum image size allowed
	 * @param scaleId scale request transaction ID
	 * @return scale request transaction ID, 0 if not connected
	 */
	private int sendScaleRequest(String path, boolean fullImage, int hres, int vres, int kb, int scaleId)
	{
		if(!isConnected())
		{
			// A caller passing scaleId 0 cannot tell a sent request from this not-connected
			// result.
			return 0;
		}
		
		try
		{
			DataEncoder msg = new DataEncoder("Conv-BEB");
			msg.putStart(14, "event");
			msg.put(13, "name", "Scale");
			
			// Transaction ID identifies this request in the returned scale events
			msg.put(2, "trans_id", scaleId);
			
			// File path
			msg.put(11, "filename", path);
			
			// The mode is picked while the limits struct is written but is emitted only after the
			// struct is closed, so aspect is a field of the event, not of limits.
			msg.putStart(15, "limits");
			String mode;
			if(fullImage)
			{
				mode = "FullImage";
				// Max horizontal and vertical resolutions
				msg.put(5, "max_vres", vres);
				msg.put(5, "max_hres", hres);
			} 
			else
			{
				// Lock to partial view mode, limited by a maximum kilobyte size
				mode = "LockToPartialView";
				msg.put(5, "max_kb", kb);
			}
			msg.putEnd(15, "limits");
			
			// Preferred scaling aspect
			msg.put(10, "aspect", mode);
			
			msg.put(2, "quality", 0L);
			
			msg.putEnd(14, "event");
			
			byte[] data = msg.getData();
			// Any exception while encoding or sending makes the request return 0, as nothing
			// went out.
			connection.send(data, 0, data.length);
		}
		catch(Exception e)
		{
			return 0;
		}
		
		// Return scale request transaction ID
		return scaleId;
	}
	
	/**
	 * Cancels previously sent scaling request
	 * @param scaleId scaling job transaction ID to cancel
	 */
	public final void cancelScale(int scaleId)
	{
		try
		{
			DataEncoder msg = new DataEncoder("Conv-BEB");
			msg.putStart(14, "event");
			msg.put(13, "name", "Cancel");
			msg.put(2, "trans_id", scaleId);
			msg.putEnd(14, "event");
			byte[] data = msg.getData();
			connection.send(data, 0, data.length);
		}
		catch(Exception e)
		{
			// Send failures are ignored
		}
	}
	
	protected final void onMessage(LocalMessageProtocolMessage msg)
	{
		int errorCode = 0;
		String path = "";
		// -1 marks that no transaction ID was decoded.
		int transId = -1;
		try
		{
			DataDecoder decoder = new DataDecoder("Conv-BEB", msg.getData(), 0, msg.getLength());
			decoder.getStart(14);
			String name = decoder.getString(13);
			if(name.equals("Scale"))
			{
				// Returned file path points to the resized image
				transId = (int)decoder.getInteger(2);
				String imageQuality = decoder.getString(10);
				if(imageQuality.equals("Complete"))
				{
					path = decoder.getString(11);
				}
				else if(imageQuality.equals("Processing") || imageQuality.equals("Queued"))
				{
					errorCode = 4;
				}
				else
				{
					errorCode = 2;
				}
			}
			else if(name.equals("Cancel"))
			{
				transId = (int)decoder.getInteger(2);
				// This field is read only to step past it. A cancel always reaches the host as
				// failure 2 with an empty path.
				decoder.getString(10);
				errorCode = 2;
			}
			else if(name.equals("Common"))
			{
				// Common protocol message, handled without notifying the application host
				LocalMessageCodec.decodeMessageVersion(msg.getData(), msg.getLength(), decoder, name);
				errorCode = 1;
			}
			else
			{
				errorCode = 3;
			}
		}
		catch(Exception e)
		{
			// Unable to parse response
			errorCode = 2;
		}
		
		// Report the result to the application host unless still pending or a common message
		if(errorCode != 1 && errorCode != 4)
		{
			// The host is notified for every outcome except Common messages (1) and scales still
			// Processing or Queued (4). A Complete scale reports 0 with the resized path. Cancels,
			// unreadable replies and unrecognised quality values report 2. Unknown event names
			// report 3. The path stays "" unless the scale is Complete, and transId stays -1 if
			// decoding failed before the ID was read.
			appHost.onFileReady(errorCode, transId, path);
		}
	}
	
	protected final String getServiceAddress()
	{
		return serviceName;
	}
	
	/**
	 * This returns a version string rather than the service name. MessageReader sends it as the
	 * major protocol version when discovery is enabled.
	 */
	protected final String getServiceName()
	{
		return "1.0";
	}
	
}
