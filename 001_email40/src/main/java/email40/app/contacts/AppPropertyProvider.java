package email40.app.contacts;

/**
 * Answers the MIDlet's application properties (the JAD attributes).
 */
public interface AppPropertyProvider {

	public String getAppProperty(String key);
}
