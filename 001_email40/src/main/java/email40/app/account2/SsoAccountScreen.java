package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.ui.FormItem;
import email40.app.ui.ItemScreen;

/**
 * Sign-in with the phone's own account: hands its params on to the sign-in screen, and is passed
 * over on the way back.
 */
public final class SsoAccountScreen extends BaseScreen {

	public SsoAccountScreen(IntMap params, IntMap startParams) {
		super(25, params, startParams);
	}

	protected final void setActive(int transition, boolean isPrevious) {
		if (isPrevious) {
			navigator.navigateWithParams(3, params instanceof SigninModel ? (SigninModel) params : new SigninModel());
		} else {
			navigator.goBack();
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
