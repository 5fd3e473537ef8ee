package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.config.AccountDescriptor;
import email40.app.html.ThemeResources;
import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextItem2;

/**
 * The e-mail providers to set an account up with, and "Other" for any other address.
 */
public final class ProviderScreen extends BaseScreen implements FormListener {
	private Command selectCommand;
	private Command exitCommand;

	public ProviderScreen(IntMap params, IntMap startParams) {
		super(1, params, startParams);
		currentForm = new ItemScreen(this, "ProviderScreenUI");
		currentForm.addItem(TextItem2.create(currentForm, LocalizedStrings.getString((short) 685), 2));
		selectCommand = currentForm.createCommand(LocalizedStrings.getString((short) 723));
		Vector providers = session.getItemsSortedByDate();
		for (int i = 0; i < providers.size(); i++) {
			AccountDescriptor provider = (AccountDescriptor) providers.elementAt(i);
			if (provider.listed && !"Other".equals(provider.baseKey)) {
				addRow(ThemeResources.resolveValue(provider.accountKey, -1), provider.accountKey);
			}
		}
		addRow(LocalizedStrings.getString((short) 698), "Other");
		computeSize();
	}

	private void addRow(String label, String link) {
		FormItem row = FormItem2.createSingleChoice(currentForm, label);
		row.setLink(link);
		currentForm.addItem(row);
	}

	protected final void computeSize() {
		exitCommand = currentForm.createExitCommand(LocalizedStrings.getString((short) 753));
		currentForm.setRightCommand(selectCommand);
		currentForm.setLeftCommand(exitCommand);
	}

	public final void onStart(IntMap startParams) {
	}

	public final boolean handleEvent(Envelope event) {
		return false;
	}

	/**
	 * A provider opens its sign-in (after its own terms where it has them), one with an account
	 * sign-up (type 9) its create-account screen; "Other" opens the sign-in that looks the address
	 * up once the provider list has been fetched, else the manual wizard.
	 */
	public final void onCommand(Command command, FormItem item, ItemScreen screen) {
		if (command == selectCommand && item != null) {
			AccountDescriptor provider = (AccountDescriptor) session.findItemById(item.getLink());
			if (provider == null || !AppUtils.postAction(provider, 1, null, null)) {
				SigninModel model = new SigninModel();
				model.mode = 1;
				model.layoutMode = 4;
				if (provider != null) {
					model.accountId = provider.accountKey;
				}
				navigator.navigateWithParams(provider != null && provider.version == 9 ? 24 : 3, model);
			}
		} else if (command == exitCommand) {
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
