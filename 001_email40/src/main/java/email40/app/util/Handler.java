/*
 * Contract for a callback that reports readiness and a title and can be switched on or off.
 */
package email40.app.util;

public interface Handler extends Callback {
	boolean isReady();
	String getTitle();
	void setEnabled(boolean enabled);
}
