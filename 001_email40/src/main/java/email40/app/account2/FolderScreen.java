/*
 * Shows one folder's stored messages as a form and rebuilds it whenever a request carrying the
 * shown account's name finishes. refreshList builds the form from the folder manager's message
 * names, then inserts the older headers from a cache cursor after them. computeSize then makes the
 * menu commands on whichever form is current, so it runs after every build. Opening an item goes
 * to compose for drafts and to the message screen otherwise. Older mail is asked for through a
 * different call for the inbox than for other folders.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.account3.FolderInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.cache.CacheCursor;
import email40.app.html.EmailLogic;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.request.ClientRequest;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.MessageItem;
import email40.app.ui.TextItem2;

/**
 * The message list of one folder. params: name = the account, userName = the folder.
 */
public final class FolderScreen extends BaseScreen implements FormListener {
	private Command openCommand;
	private Command refreshCommand;
	private Command olderCommand;
	private Command settingsCommand;
	private Command composeCommand;
	private Command backCommand2;
	private Command foldersCommand;

	public FolderScreen(IntMap params, IntMap startParams) {
		super(4, params, startParams);
		// the shown account is the current one again, also when the list is shown from the history
		store.setAccountName(((ProfileData) params).name);
		// refreshList sets currentForm; on this first build there was no previous form, so
		// computeSize is called here rather than inside refreshList.
		refreshList();
		computeSize();
	}

	/**
	 * Rebuilds the list from the stored headers of the folder, newest first as stored.
	 */
	public final void refreshList() {
		ProfileData data = (ProfileData) params;
		ItemScreen.setDefaultLayoutMode((short) 0);
		ItemScreen form = new ItemScreen(this, "FolderScreenUI");
		FolderManager folders = store.getIndexStore();
		// A negative index, a folder not found, gives fallback title 540, no names and no cursor,
		// which leaves only the older-mail row.
		int index = folders.indexOfFolder((short) 0, data.userName);
		// a folder of the server's own keeps its message list while it is the one shown
		folders.selectFolderAt((short) 0, index);
		form.addItem(TextItem2.create(form, index >= 0 ? AppUtils.getFolderName(folders.getFolderAt((short) 0, index)) : LocalizedStrings.getString((short) 540), 2));
		String[] names = index < 0 ? null : folders.listMessageNames((short) 0, index);
		Vector headers = new Vector();
		for (int i = 0; names != null && i < names.length; i++) {
			// findMessage may give null for a name; such entries stay in the vector and are
			// skipped when rows are built.
			headers.addElement(folders.findMessage((short) 0, index, names[i]));
		}
		// older mail the list keeps apart from its newest part follows that part
		int front = headers.size();
		CacheCursor back = index < 0 || folders.isFolderEmpty((short) 0, index) ? null : folders.getMessageCursor((short) 0, index, true);
		for (boolean more = back != null && back.hasPrevious(); more; more = back.movePrevious() != null) {
			// Each insert lands at index front, ahead of earlier inserts. Example: three listed
			// headers n1 n2 n3 and a cursor giving c0, then c1 after one movePrevious, end as n1
			// n2 n3 c1 c0.
			headers.insertElementAt(back.current(), front);
		}
		for (int i = 0; i < headers.size(); i++) {
			HeaderInfo header = (HeaderInfo) headers.elementAt(i);
			if (header != null) {
				// The first flag marks an item unread when readState is 0. The link is the header
				// id, which openCommand passes on as messageId.
				MessageItem item = MessageItem.create(form, header, 0, false, false, new boolean[] { header.readState == 0, false });
				item.setLink(header.id);
				item.setFocusable(true);
				form.addItem(item);
			}
		}
		// The older-mail row always closes the list, even for an empty or unknown folder.
		olderCommand = new Command(LocalizedStrings.getString((short) 413), LocalizedStrings.getString((short) 883), Command.SCREEN, 1);
		form.addItem(FormItem2.createCommandItem(form, this, olderCommand, 0, LocalizedStrings.getString((short) 883), true));
		ItemScreen previous = currentForm;
		currentForm = form;
		// Only a rebuild remakes the commands and re-activates the screen; the constructor does
		// both itself.
		if (previous != null) {
			computeSize();
			setActive(1, false);
		}
	}

	protected final void computeSize() {
		// All commands are made on the current form, so after a rebuild the fields hold new
		// Command objects, and onCommand compares against those.
		openCommand = currentForm.createCommand(LocalizedStrings.getString((short) 746));
		composeCommand = currentForm.createCommand(LocalizedStrings.getString((short) 562));
		refreshCommand = currentForm.createCommand(LocalizedStrings.getString((short) 847));
		settingsCommand = currentForm.createCommand(LocalizedStrings.getString((short) 727));
		foldersCommand = currentForm.createCommand(LocalizedStrings.getCurrentString(LanguageStrings.FOLDERS));
		backCommand2 = currentForm.createBackCommand(LocalizedStrings.getString((short) 725));
		currentForm.addExtraObject(refreshCommand);
		currentForm.setLeftCommand(backCommand2);
	}

	public final void onStart(IntMap startParams) {
	}

	/**
	 * A finished request of this account (fetch, refresh or older mail) shows the list again.
	 */
	public final boolean handleEvent(Envelope event) {
		// Any type-200 event whose ClientRequest name equals the shown account rebuilds the list,
		// whatever its count; the event is never consumed.
		if (200 == event.type && event.payload instanceof ClientRequest
				&& ((ProfileData) params).name != null && ((ProfileData) params).name.equals(((ClientRequest) event.payload).name)) {
			clearForm(false);
			refreshList();
		}
		return false;
	}

	public final void onCommand(Command command, FormItem item, ItemScreen screen) {
		ProfileData data = (ProfileData) params;
		FolderManager folders = store.getIndexStore();
		// pendingId 1 is the folder choice list opened by foldersCommand. Cancel yields no values,
		// while ok yields one per folder in list order, so i doubles as the folder index.
		if (pendingId == 1 && (command == okCommand || command == cancelCommand)) {
			// the folder list: the chosen folder's messages are shown in its own list
			Object[] values = command == okCommand ? listScreen.collectValues() : new Object[0];
			getSecondaryCommand();
			for (int i = 0; i < values.length; i++) {
				if (Boolean.TRUE.equals(values[i])) {
					ProfileData folder = new ProfileData();
					folder.name = data.name;
					folder.accountId = data.accountId;
					folder.userName = folders.getFolderAt((short) 0, i).name;
					navigator.navigateWithParams(4, folder);
				}
			}
		} else if (command == foldersCommand) {
			showList(1, false, LocalizedStrings.getString((short) 807), LocalizedStrings.getString((short) 725), 1);
			for (int i = 0; i < folders.countFolders((short) 0); i++) {
				listScreen.addItem(FormItem2.createSingleChoice(listScreen, AppUtils.getFolderName(folders.getFolderAt((short) 0, i))));
			}
			setListVisible(true);
		} else if (command == openCommand && item != null && item.getLink() != null
				&& store.getIndexStore().indexOfFolder((short) 0, data.userName) == FolderInfo.DRAFTS_INDEX) {
			// a draft opens again in the compose screen
			ContactSaveRequest draft = new ContactSaveRequest();
			// A draft is recognised by the shown folder's index equalling FolderInfo.DRAFTS_INDEX,
			// not by its name. It reopens in screen 7 with editExisting set and the item's link as
			// messageId.
			draft.name = data.name;
			draft.folderName = data.userName;
			draft.messageId = item.getLink();
			draft.editExisting = true;
			navigator.navigateWithParams(7, draft);
		} else if (command == openCommand && item != null && item.getLink() != null) {
			ProfileData message = new ProfileData();
			// The message screen gets the account name in both accountId and accountName, and the
			// folder name as folderId.
			message.accountId = data.name;
			message.accountName = data.name;
			message.folderId = data.userName;
			message.messageId = item.getLink();
			navigator.navigateWithParams(5, message);
		} else if (command == composeCommand) {
			// a new message from this account
			ContactSaveRequest compose = new ContactSaveRequest();
			compose.name = data.name;
			navigator.navigateWithParams(7, compose);
		} else if (command == refreshCommand) {
			EmailLogic.getInstance().requestWithFlag(data.name, data.userName, (short) 0, false);
		} else if (command == olderCommand) {
			// Folder index 0 uses sendEvent with type 0, while any other folder uses
			// requestWithObject with the folder name.
			if (folders.indexOfFolder((short) 0, data.userName) == 0) {
				EmailLogic.getInstance().sendEvent(data.name, (short) 0);
			} else {
				// older mail of another folder than the inbox
				EmailLogic.getInstance().requestWithObject(data.name, data.userName, null);
			}
		} else if (command == settingsCommand) {
			navigator.navigateWithParams(26, new ProfileData());
		} else if (command == backCommand2) {
			navigator.goBack();
		} else {
			// Commands not matched here, including ok and cancel when no folder list is pending,
			// go to BaseScreen.onCommand.
			super.onCommand(command, item, screen);
		}
	}

	public final Vector getCommands(FormItem item, ItemScreen screen) {
		Vector commands = new Vector();
		// Open is offered only on message rows. Compose, folders and settings appear only on the
		// main form, so the folder choice list offers none of them.
		if (item instanceof MessageItem) {
			commands.addElement(openCommand);
		}
		if (screen == currentForm) {
			commands.addElement(composeCommand);
			commands.addElement(foldersCommand);
			commands.addElement(settingsCommand);
		}
		return commands;
	}

	public final void onItemEvent(FormItem item, int eventType) {
	}
}
