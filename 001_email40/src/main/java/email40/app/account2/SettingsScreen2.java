/*
 * Builds the general settings form with one command row that shows whether roaming is on, keeping
 * the pending value in an OverrideSettings object. The roaming command opens screen 19 with that
 * same object. The back command copies the pending value into the session and saves it before
 * leaving.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextItem2;

/**
 * The general settings; params: OverrideSettings, which the roaming screen changes.
 */
public final class SettingsScreen2 extends BaseScreen implements FormListener {
	private Command roamingCommand;
	private Command backCommand2;

	public SettingsScreen2(IntMap params, IntMap startParams) {
		super(6, params, startParams);
		OverrideSettings settings = (OverrideSettings) this.params;
		// Null means the value has not been seeded yet, so it takes the session's current setting;
		// a value already set is kept.
		if (settings.roamingEnabled == null) {
			settings.roamingEnabled = new Boolean(session.roamingEnabled);
		}
		currentForm = new ItemScreen(this, "SettingsScreen2UI");
		currentForm.addItem(TextItem2.create(currentForm, LocalizedStrings.getString((short) 727), 2));
		roamingCommand = currentForm.createCommand(LocalizedStrings.getString((short) 723));
		// The label follows the pending value in params, not the session's saved one.
		String roaming = LocalizedStrings.getString(settings.roamingEnabled.booleanValue() ? (short) 876 : (short) 873);
		currentForm.addItem(FormItem2.createCommandItem(currentForm, this, roamingCommand, 0,
				LocalizedStrings.getString((short) 715) + ": " + roaming, true));
		computeSize();
	}

	protected final void computeSize() {
		backCommand2 = currentForm.createBackCommand(LocalizedStrings.getString((short) 725));
		currentForm.setRightCommand(roamingCommand);
		currentForm.setLeftCommand(backCommand2);
	}

	public final void onStart(IntMap startParams) {
	}

	public final boolean handleEvent(Envelope event) {
		return false;
	}

	public final void onCommand(Command command, FormItem item, ItemScreen screen) {
		if (command == roamingCommand) {
			// The same params object goes on, so a change made there is in it when back is pressed
			// here.
			navigator.navigateWithParams(19, params);
		} else if (command == backCommand2) {
			// Back writes the pending value into the session and saves it before going back.
			session.roamingEnabled = ((OverrideSettings) params).roamingEnabled.booleanValue();
			session.save();
			navigator.goBack();
		} else {
			super.onCommand(command, item, screen);
		}
	}

	public final Vector getCommands(FormItem item, ItemScreen screen) {
		return null;
	}

	public final void onItemEvent(FormItem item, int eventType) {
	}
}
