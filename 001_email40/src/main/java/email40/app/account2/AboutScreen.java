package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.html.BaseController;
import email40.app.icons.PhoneInfo;
import email40.app.lang.LocalizedStrings;
import email40.app.account3.MailStore;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.comm2.CommunicationManager;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextItem;
import email40.app.ui.TextItem2;
import email40.app.util.StringUtils;

public final class AboutScreen extends BaseScreen implements FormListener {

	private Command backCommand13;

	private Command retryCommand;

	/** Constructor. */
	public AboutScreen(IntMap firstpendingdata, IntMap lastpendingdata) {
		super(9, firstpendingdata, lastpendingdata);
		AboutScreen moi = this;
		int defaultstyle = 0;
		moi.currentForm = new ItemScreen(this, "AboutScreen");
		// setDefaultLayoutMode is called on the class, so mode 0 is a static, class-wide setting
		// rather than one held by this form alone.
		ItemScreen.setDefaultLayoutMode((short) defaultstyle);
		moi.currentForm.enableWrap(true);

		// Title

		moi.currentForm.setIconId(1115392);

		// Banner

		moi.currentForm.addItem(FormItem2.createImageItem(moi.currentForm,
				1119232, "", false));

		// Section title

		TextItem2 heading = TextItem2.create(moi.currentForm,
				LocalizedStrings.getString((short) 157),
				2);
		moi.currentForm.addItem(heading);
		
		// Info.

		PhoneInfo info = (PhoneInfo) MailStore.getInstance().getListener();
		// The MailStore listener must be a PhoneInfo or this cast throws, and its field array
		// needs at least six entries because indices 2 and 5 are read.
		String[] vinfo = info.getFields();
		String carrier = vinfo[2];
		String model = vinfo[5];
		
		String version = BaseController.midlet.getAppProperty("NMS-version");
		// getAppProperty yields null for an undefined property, so a missing NMS-version shows as
		// 3.1.
		if (version == null) version = "3.1";
		String version2 = BaseController.midlet.getAppProperty("MIDlet-Version");
		String version3 = BaseController.midlet.getAppProperty("NMS-build-version");
		
		addInfoRow((short) 159, version);
		// The build row prefers NMS-build-version and falls back to MIDlet-Version; if the chosen
		// value has no text, addInfoRow adds nothing.
		addInfoRow((short) 152, version3 != null ? version3 : version2);
		
		addInfoRow((short) 158, carrier);
		addInfoRow((short) 154, model);
		
		// About

		FormItem[] itemsA = FormItem2.splitText(moi.currentForm,
				"This application includes  certain open source software. The exact terms of the licenses,  disclaimers, acknowledgements and notices are provided in 'Files - About - Email.txt'.",
				false, false, ItemScreen.itemColor, false, 7,
				false);
		for (int i = 0; i < itemsA.length; i++) {
			// Each wrapped line of the notice is made full width so the split lines stack
			// vertically.
			itemsA[i].setFullWidth(true);
		}
		moi.currentForm.addItems(itemsA);
		
		moi.currentForm.addItem(FormItem2.createSpacer(moi.currentForm,
				ItemScreen.baseFont.getHeight(), true));
		
		moi.currentForm.addItem(FormItem2.createSpacer(moi.currentForm,
				ItemScreen.baseFont.getHeight(), true));
		
		// Copyright
		
		String cyear = "2012";
		String[] arg = new String[1];
		arg[0] = cyear;
		// The single argument, the year string, is substituted into localized string 153.
		String copyright = LocalizedStrings.getStringWithArgs((short) 153, arg);
		FormItem[] itemsD = FormItem2.splitText(moi.currentForm,
				copyright, false, false, ItemScreen.itemColor, false, 7,
				false);
		for (int i = 0; i < itemsD.length; i++) {
			itemsD[i].setFullWidth(true);
		}
		moi.currentForm.addItems(itemsD);

		// Commands

		moi.computeSize();
	}
	
	/** Adds a label/value pair when the value is not empty. */
	private void addInfoRow(short key, String value) {
		// A row is added only when the value has text, so an absent value leaves no orphan label
		// behind.
		if(StringUtils.hasText(value)) {
			TextItem tikey = FormItem2.newFullWidthTextItem(currentForm,
				LocalizedStrings.getString(key), true, false, true);
			tikey.setBold(true);
			tikey.setPadding(4);
			currentForm.addItem(tikey);
			
			TextItem tivalue = FormItem2.newFullWidthTextItem(currentForm,
						value, true, false, true);
			tivalue.setBold(false);
			tivalue.setPadding(4);
			currentForm.addItem(tivalue);
			
			// A half-line spacer separates one label/value pair from the next.
			currentForm.addItem(FormItem2.createSpacer(currentForm, ItemScreen.baseFont.getHeight()/2, true));
		}
	}

	/** Creates and registers the form's commands. */
	public final void computeSize() {
		AboutScreen moi = this;

		// Command ok

		moi.backCommand13 = moi.currentForm.createBackCommand(LocalizedStrings
				.getString((short) 725));
		// Back becomes the left soft command, while retry is added as an extra object instead.
		moi.currentForm.setLeftCommand(moi.backCommand13);

		// Button retry

		moi.retryCommand = moi.currentForm.createCommand(LocalizedStrings
				.getString((short) 822));
		moi.currentForm.addExtraObject((Object) moi.retryCommand, false);
	}

	public final void onStart(IntMap morepending) {
	}

	public final boolean handleEvent(Envelope envelope) {
		// Returning false reports every envelope as not handled by this screen.
		return false;
	}

	// ____________________________________________________
	// FormListener

	/** Receives the commands activated on the form. */
	public final void onCommand(Command command, FormItem formItem,
			ItemScreen itemScreen) {
		AboutScreen moi = this;
		boolean[] ret = handleCommand(command);

		if (ret[0]) {
			moi.getDefaultCommand();
		}

		// Back

		if (command == moi.backCommand13) {
			moi.navigator.goBack();

			// Returning here keeps the back command from reaching the retry and extra checks
			// below.
			return;
		}

		// Retry

		if (command == moi.retryCommand) {
			// When isOffline reports false and a stored account name has text, the retry
			// time and count are reset before the account is reopened and the engine resumed.
			// Otherwise an alert is shown.
			if (!CommunicationManager.isOffline()) {
				MailStore store = MailStore.getInstance();
				if (StringUtils.hasText(store.accountName)) {
					// lastRetryTime is a static field of MailStore, while retryCount belongs to
					// the singleton instance.
					MailStore.lastRetryTime = System.currentTimeMillis();
					store.retryCount = 0;
					BaseController.openUrl(store.accountName);
					BaseController.activeController.resume();
				}
			} else {
				moi.showAlert(1123648, LocalizedStrings
						.getString((short) 897),
						LocalizedStrings.getString((short) 778), null, -1);
			}
			return;
		}

		// Extra

		if (command == moi.extraCommand) {
			// extraCommand is inherited from BaseScreen; activating it commits pending data.
			moi.commitPending();
		}
	}

	public final Vector getCommands(FormItem displayedItem, ItemScreen itemScreen) {
		// A null result means this screen offers no per-item commands.
		return null;
	}

	public final void onItemEvent(FormItem formItem, int i) {
	}
}
