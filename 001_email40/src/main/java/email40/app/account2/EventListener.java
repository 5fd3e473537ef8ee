/*
 * Callback interface that receives a notification id, a state and a count.
 */
package email40.app.account2;

public interface EventListener
{

	
	public abstract void onEvent(int notificationId, int state, int count);
}
