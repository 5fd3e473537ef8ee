/*
 * Timer task: once a last tap time is set and the current time has passed it, sets it to -1 and
 * resumes the browser's loading.
 */
package email40.app.avatar;

import java.util.Date;
import java.util.TimerTask;

final class ExpiryTask extends TimerTask {
	private final FileBrowser owner;

	ExpiryTask(FileBrowser owner) {
		this.owner = owner;
	}

	public final void run() {
		if (FileBrowser.getLastTapTime(owner) > 0L && new Date().getTime() > FileBrowser.getLastTapTime(owner)) {
			FileBrowser.setLastTapTime(owner, -1L);
			FileBrowser.resumeLoading(owner);
		}
	}
}
