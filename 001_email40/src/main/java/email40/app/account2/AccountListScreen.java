/*
 * Builds a form with one command row per stored account, linked to its sessionId, and an add row,
 * then routes each command by comparing it with the Command fields made during that build. The
 * link of the row acted on is kept in selectedName, and the open, edit and remove commands and the
 * event handling all look the account up by it. Opening goes through openAccount, which either
 * shows an alert, sends the user to the sign-in form, opens the inbox at once, or shows a progress
 * dialog. In the progress case a later event 200 carrying the same name calls openInbox. Removal
 * happens only after the confirmation tagged REMOVE_ALERT is answered.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.FolderInfo;
import email40.app.account3.MailStore;
import email40.app.comm2.CommunicationManager;
import email40.app.html.BaseController;
import email40.app.html.EmailLogic;
import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.message.NavigationController;
import email40.app.request.ClientRequest;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextItem2;
import email40.app.util.StringUtils;

/**
 * The start screen when accounts exist: the accounts, each opening its inbox, and the commands to
 * add, edit or remove an account, change settings, read help and about, and exit. params: an
 * ExtendedProfile; name with locked2 opens that account at once (originalLabel: its password),
 * isDefault with displayLabel shows a notice once.
 */
public final class AccountListScreen extends BaseScreen implements FormListener {
	/**
	 * alertId given to the remove confirmation; onCommand compares its saved copy of alertId with
	 * this to know the answer belongs to a removal.
	 */
	private static final int REMOVE_ALERT = 3001;
	private Command openCommand;
	private Command addCommand;
	private Command removeCommand;
	private Command editCommand;
	private Command settingsCommand;
	private Command helpCommand;
	private Command aboutCommand;
	private AccountManager accounts;
	/**
	 * Name of the last account row acted on, or the name given to openAccount; it stays null until
	 * one of those sets it, and handleEvent matches finished requests against it.
	 */
	private String selectedName;

	public AccountListScreen(IntMap params, IntMap startParams) {
		super(2, params, startParams);
		// A null params becomes an empty ExtendedProfile, so this cast and every later cast of
		// params to ExtendedProfile hold.
		if (this.params == null) {
			this.params = new ExtendedProfile();
		}
		accounts = store.getStore();
		computeCacheKey();
		ExtendedProfile ep = (ExtendedProfile) this.params;
		// An account named with locked2 opens once at start; locked2 is cleared before and the
		// password dropped after, so the same params cannot open it a second time.
		if (ep.locked2 && StringUtils.isNotEmpty(ep.name)) {
			ep.locked2 = false;
			openAccount(ep.name, ep.originalLabel);
			ep.originalLabel = null;
		}
	}

	/**
	 * Builds the list of accounts again.
	 */
	protected final void computeCacheKey() {
		ItemScreen previous = currentForm;
		ItemScreen form = new ItemScreen(this, "AccountListScreenUI");
		form.addItem(TextItem2.create(form, LocalizedStrings.getString((short) 451), 2));
		openCommand = form.createCommand(LocalizedStrings.getString((short) 746));
		for (int i = 0; i < accounts.getAccountCount(); i++) {
			AccountInfo account = accounts.getAccount(i);
			// Each account row fires openCommand with itself as the item, and its link, the
			// sessionId, becomes selectedName in onCommand.
			FormItem row = FormItem2.createCommandItem(form, this, openCommand, 0, account.acctName, true);
			row.setLink(account.sessionId);
			form.addItem(row);
		}
		addCommand = form.createCommand(LocalizedStrings.getString((short) 11));
		// The add command is a row of its own at the end of the list, and getCommands also offers
		// it for any focused row without a link.
		form.addItem(FormItem2.createCommandItem(form, this, addCommand, 0, LocalizedStrings.getString((short) 11), true));
		// These commands are not rows: getCommands offers them by the focused item, and settings
		// is also added to the form as an extra object.
		removeCommand = form.createCommand(LocalizedStrings.getString((short) 1102));
		editCommand = form.createCommand(LocalizedStrings.getString((short) 700));
		settingsCommand = form.createCommand(LocalizedStrings.getString((short) 727));
		helpCommand = form.createCommand(LocalizedStrings.getString((short) 512));
		aboutCommand = form.createCommand(LocalizedStrings.getString((short) 157));
		form.addExtraObject(settingsCommand);
		form.setLeftCommand(ItemScreen.cmdExit);
		currentForm = form;
		// Only a rebuild, when a form was already shown, re-activates the screen with the new
		// form; the first build from the constructor does not.
		if (previous != null) {
			setActive(1, false);
		}
	}

	public final void onStart(IntMap startParams) {
	}

	/**
	 * A verified account opens its inbox; a repeated sign-in after a new password (452 on the
	 * retry prompt) opens it again.
	 */
	public final boolean handleEvent(Envelope event) {
		ExtendedProfile ep = (ExtendedProfile) params;
		// Event 200 with count 5, 17, 18 or 19 and a ClientRequest payload opens the inbox only
		// when the request's name equals selectedName, so such events for other accounts fall
		// through.
		if (200 == event.type && (5 == event.count || 17 == event.count || 18 == event.count || 19 == event.count)
				&& event.payload instanceof ClientRequest && selectedName != null
				&& selectedName.equals(((ClientRequest) event.payload).name)) {
			clearForm(false);
			openInbox(accounts.findAccountByName(selectedName));
			return true;
		} else if (452 == event.type && 2010 == alertId) {
			// alertId 2010 marks the retry prompt; resetting it to -1 stops a second 452 from
			// reopening, and openAccount runs with no password.
			alertId = -1;
			openAccount(selectedName, null);
			return true;
		} else if (6 == event.type && MailStore.getInstance().mode == 1 && MailStore.getInstance().accountName != null
				&& MailStore.getInstance().accountName.startsWith("http")) {
			// an update found by the update check is offered, as on the account choice screen
			MailStore.getInstance().online = false;
			NavigationController.getInstance().postEvent(Envelope.ofFullValue(-1, 424, 17, new ClientRequest(), 0));
		} else if (6 == event.type && ep.isDefault && StringUtils.isNotEmpty(ep.displayLabel)) {
			showAlert(1123648, ep.displayLabel, LocalizedStrings.getString((short) 778), null, -1);
			ep.isDefault = false;
			ep.displayLabel = null;
		}
		// Only the two opening branches consume the event; the update offer and the notice let it
		// pass on.
		return false;
	}

	private void openAccount(String name, String password) {
		// An unknown name does nothing, and an account with syncEnabled false only gets an alert
		// and is not selected.
		AccountInfo account = accounts.findAccountByName(name);
		if (account == null) {
			return;
		}
		if (!account.syncEnabled) {
			showAlert(1123648, LocalizedStrings.getString((short) 320), LocalizedStrings.getString((short) 778), null, -1);
			return;
		}
		// handleEvent compares a finished request's name with this selection to decide whether to
		// open the inbox.
		selectedName = name;
		((ExtendedProfile) params).name = name;
		if (password != null) {
			account.setPassword(password);
		}
		CommunicationManager.getInstance().onConnectionChange(false, accounts.indexOfAccount(name));
		BaseController.activeController.setText(account.sessionId, null);
		if (password == null && !accounts.deleteAccount(name)) {
			// Without a kept password the sign-in form asks for it first, as the account choice does.
			SigninModel login = AccountSelectScreen.signinModel(account, accounts.indexOfAccount(name), true, null);
			// layoutMode 4 is set on the sign-in model before it goes to screen 3, the same screen
			// the edit command uses with mode 0.
			login.layoutMode = 4;
			navigator.navigateWithParams(3, login);
			return;
		}
		// A null result from updateAccount opens the inbox at once. Any other result shows a
		// progress dialog whose left command, kept in extraCommand, leads to clearForm(true) in
		// onCommand. Meanwhile event 200 for this account opens the inbox.
		if (EmailLogic.getInstance().updateAccount(account, true) == null) {
			openInbox(account);
		} else {
			ItemScreen progress = DialogFactory.createProgressDialog((short) 1, null, this, false, account.acctName);
			extraCommand = new Command(LocalizedStrings.getString((short) 728), Command.SCREEN, 1);
			progress.setLeftCommand(extraCommand);
			showForm(progress);
		}
	}

	private void openInbox(AccountInfo account) {
		if (account == null) {
			return;
		}
		// Screen 4 reads name as the account and userName as the folder, so the folder params get
		// the sessionId and the name of folder 0.
		ProfileData folder = new ProfileData();
		FolderInfo inbox = store.getIndexStore().getFolderAt((short) 0, 0);
		if (inbox != null) {
			// With no folder 0 stored, userName stays null.
			folder.userName = inbox.name;
		}
		folder.name = account.sessionId;
		folder.accountId = account.providerId;
		folder.locked = true;
		navigator.navigateWithParams(4, folder);
	}

	public final void onCommand(Command command, FormItem item, ItemScreen screen) {
		// When handleCommand's first flag is set the command is consumed here. alertId is copied
		// before getDefaultCommand() runs, and only a copy equal to REMOVE_ALERT with the second
		// flag set drops the selected account.
		boolean[] result = handleCommand(command);
		if (result[0]) {
			int id = alertId;
			getDefaultCommand();
			if (REMOVE_ALERT == id && result[1]) {
				// an account no longer verified is dropped with its data, as at start-up
				accounts.findAccountByName(selectedName).isVerified = false;
				// Marking the account unverified is what makes removeInactiveAccounts drop it; the
				// list is then rebuilt without it.
				accounts.removeInactiveAccounts();
				computeCacheKey();
			}
			return;
		}
		// Any row with a non-empty link, that is an account row, becomes the selection before
		// dispatch; other rows keep the previous selection.
		if (item != null && StringUtils.isNotEmpty(item.getLink())) {
			selectedName = item.getLink();
		}
		if (command == openCommand) {
			openAccount(selectedName, null);
		} else if (command == addCommand) {
			// account.maxAccounts is both the bound and the number shown in the alert; at or above
			// it no add screen opens.
			if (accounts.getAccountCount() >= account.maxAccounts) {
				showAlert(1123648, LocalizedStrings.getStringWithArgs((short) 305, new String[] { String.valueOf(account.maxAccounts) }),
						LocalizedStrings.getString((short) 778), null, -1);
			} else {
				navigator.navigateWithParams(1, new ProfileData());
			}
		} else if (command == editCommand) {
			AccountInfo selected = accounts.findAccountByName(selectedName);
			if (selected != null) {
				SigninModel login = new SigninModel();
				login.mode = 0;
				login.accountId = selected.providerId;
				login.name = selected.sessionId;
				// The form shows the kept password and save choice, as the account list shows them
				login.savePassword = selected.savePassword;
				login.password = selected.getPassword();
				navigator.navigateWithParams(3, login);
			}
		} else if (command == removeCommand) {
			AccountInfo selected = accounts.findAccountByName(selectedName);
			if (selected != null) {
				// Remove only asks here; the account is dropped in the handleCommand branch above
				// once the alert tagged REMOVE_ALERT is answered.
				showAlert(1123649, LocalizedStrings.getStringWithArgs((short) 652, new String[] { selected.acctName }),
						LocalizedStrings.getString((short) 778), LocalizedStrings.getString((short) 728), REMOVE_ALERT);
			}
		} else if (command == settingsCommand) {
			navigator.navigateWithParams(26, new ProfileData());
		} else if (command == helpCommand) {
			ProfileData help = new ProfileData();
			help.folderName = LocalizedStrings.getString((short) 512);
			help.alias = LocalizedStrings.getString((short) 566);
			navigator.navigateWithParams(10, help);
		} else if (command == aboutCommand) {
			navigator.navigateWithParams(9, new ProfileData());
		} else if (command == ItemScreen.cmdExit) {
			// Exit makes the same BaseController.activeController.onChanged() call that ExitScreen
			// makes when it becomes active.
			BaseController.activeController.onChanged();
		} else if (command == extraCommand) {
			clearForm(true);
		}
	}

	public final Vector getCommands(FormItem item, ItemScreen screen) {
		Vector commands = new Vector();
		// An account row gets open, edit and remove; any other row gets add. Help and about are
		// offered every time, even with no item.
		if (item != null && StringUtils.isNotEmpty(item.getLink())) {
			commands.addElement(openCommand);
			commands.addElement(editCommand);
			commands.addElement(removeCommand);
		} else if (item != null) {
			commands.addElement(addCommand);
		}
		commands.addElement(helpCommand);
		commands.addElement(aboutCommand);
		return commands;
	}

	public final void onItemEvent(FormItem item, int eventType) {
	}
}
