package email40.app.contacts;

/**
 * The application controller as other parts see it: told when the application's state changed,
 * and naming the MIDlet it runs.
 */
public interface ContactObserver {

	public void onChanged();

	/**
	 * The MIDlet's class name.
	 */
	public String getId();

	public String getDisplayName();
}
