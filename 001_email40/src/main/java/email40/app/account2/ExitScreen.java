/*
 * Screen 100 has no form, commands or event handling of its own. Whenever setActive runs with
 * isPrevious false, it only calls BaseController.activeController.onChanged().
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.html.BaseController;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.ui.FormItem;
import email40.app.ui.ItemScreen;

/**
 * The bottom of the history under a first screen: going back to it ends the application.
 */
public final class ExitScreen extends BaseScreen {

	public ExitScreen(IntMap params, IntMap startParams) {
		super(100, params, startParams);
	}

	protected final void setActive(int transition, boolean isPrevious) {
		// Only the false case acts; a call with isPrevious true leaves the screen doing nothing.
		if (!isPrevious) {
			BaseController.activeController.onChanged();
		}
	}

	public final void onStart(IntMap startParams) {
	}

	public final boolean handleEvent(Envelope event) {
		return false;
	}

	public final void onCommand(Command command, FormItem item, ItemScreen screen) {
	}

	public final Vector getCommands(FormItem item, ItemScreen screen) {
		return null;
	}

	public final void onItemEvent(FormItem item, int eventType) {
	}
}
