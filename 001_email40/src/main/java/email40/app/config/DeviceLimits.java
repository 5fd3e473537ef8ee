package email40.app.config;

/**
 * The attachment quotas of the device, in KB.
 */
public final class DeviceLimits {
	public int low;
	public int mid;
	public int high;
}
