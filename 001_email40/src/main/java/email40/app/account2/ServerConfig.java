package email40.app.account2;

import email40.app.io.FileInfo;

/**
 * Params of the camera screen: its view state, the alert it still has to show and the photo it
 * saved. The caller reads mExitCode: 0 when a photo was taken and kept, 1 when cancelled.
 */
public final class ServerConfig extends ProfileData {
	/** 1 live preview, 2 the saved photo, 3 the resolution picker, 4 a pending error alert. */
	public int sessionMode = 1;
	public int retries;
	public String serverHost;
	public String secret;
	public FileInfo errorInfo;
}
