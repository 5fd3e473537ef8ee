/*
 * TimerTask that, when the timer fires, passes the stored address and state to
 * EmailLogic.getValue.
 */
package email40.app.html;

import java.util.TimerTask;

public final class ProviderLookupTask extends TimerTask {

	private String address = "";
	private short state = -1;

	/**
	 * The scheduler argument is not kept.
	 */
	public ProviderLookupTask(TaskScheduler scheduler) {
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	public final void resetState(short state) {
		this.state = state;
	}

	/**
	 * Exceptions are swallowed so that none escapes run, because an uncaught exception would end
	 * the Timer's background thread.
	 */
	public final void run() {
		try {
			EmailLogic.getInstance().getValue(address, state);
		} catch (Exception e1) {
			return;
		}
	}

}
