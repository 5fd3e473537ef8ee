/*
 * Base screen that turns events posted by the navigation controller into updates of the shared
 * SyncManager and MailStore state, listener notifications, and alert, list or progress dialogs.
 * handleMessage always runs processEvent first for network, account and system events. It then
 * tracks per-request connection state. When state is 2 it offers the envelope to the subclass's
 * handleEvent and falls back to generic error handling when that returns false. Only one alert is
 * open at a time through alertForm, and the pressed command comes back through onCommand into
 * handleCommand, which branches on alertId. Static fields shared by every screen track one draft
 * send: its draft key, attachment index and progress value, which resetStatics clears.
 */
package email40.app.account2;

import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import com.oz.mobile.device.email40.j2me.application.AppController;

import email40.app.account.Account;
import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.FileInfo;
import email40.app.account3.ContentInfo;
import email40.app.account3.FolderInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.LruTableCache;
import email40.app.account3.MailStore;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.account3.AttachmentCache;
import email40.app.avatar.FileEntry;
import email40.app.comm2.CommunicationManager;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.file.Jsr75File;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.log2.Log;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.message.NavigationController;
import email40.app.message.Screen;
import email40.app.html.AccountStore;
import email40.app.html.BaseController;
import email40.app.html.EmailLogic;
import email40.app.registry.ServiceRegistry;
import email40.app.request.ClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.storage.DataFile;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.Widget;
import email40.app.util.BaseHandler;
import email40.app.util.StringUtils;

public abstract class BaseScreen extends Screen implements FormListener
{
	/**
	 * Overlay form set by showForm, such as a progress dialog; isCacheable is true exactly while
	 * this is non-null, and clearForm drops it.
	 */
	private ItemScreen activeForm = null;
	/**
	 * Looked up again by name inside activeForm on each updateProgress call, so it is only valid
	 * while that overlay is shown.
	 */
	protected FormItem2 progressBar = null;
	/**
	 * The screen's own main form, which clearForm(true) and setActive put back on display.
	 */
	protected ItemScreen currentForm = null;
	protected String progressLabel = null;
	protected ClientConfig account = null;
	protected MailStore session = null;
	protected SyncManager store = null;
	protected NavigationController navigator = null;
	// 2 while ready, 1 while a confirmation dialog is open
	public short state = 2;
	/**
	 * At most one alert at a time: showAlertWithOptions, showTimedAlert and showConfirm do nothing
	 * while this is non-null, so a second alert is dropped, not queued, until getDefaultCommand
	 * clears it.
	 */
	protected ItemScreen alertForm = null;
	/**
	 * Chooses the follow-up branch in handleCommand when the alert's button is pressed; -1 selects
	 * no follow-up.
	 */
	protected int alertId = -1;
	/**
	 * handleCommand compares these by identity, so they must be the same instances handed to the
	 * dialog, and a new alert replaces them.
	 */
	protected Command okCommand = null;
	protected Command cancelCommand = null;
	/**
	 * Cancel command attached to the progress dialogs of showLookupPrompt and showSecurePrompt.
	 */
	protected Command extraCommand = null;
	protected Command optionCommand = null;
	protected Command moreCommand = null;
	protected Command backCommand;
	/**
	 * Timer of showTimedAlert; it runs a DelayedCommandTask once after the given delay.
	 */
	private Timer alertTimer = null;
	/**
	 * List built by showList; it stays hidden until setListVisible lays it out and displays it.
	 */
	protected SimpleEntryDataScreen listScreen = null;
	protected SimpleEntryDataScreen promptScreen = null;
	protected int pendingId = -1;
	/**
	 * Handle of the outstanding request returned by EmailLogic or ProviderLookup; commitPending,
	 * isEditing and onDetach hand it on, and processFolder also mirrors it into lastPending.
	 */
	protected Object pendingData = null;
	protected LruTableCache cache = new LruTableCache(10);
	/**
	 * Handed-over request; handleRequest serves it first when it is a ContactSaveRequest and then
	 * sets it back to null.
	 */
	public static ProfileData lastScreen;
	private ItemScreen dialogForm;
	/**
	 * Holds the value returned by composeMessageAlt in sendMessage and is used as the key that
	 * finds the draft in FolderInfo.DRAFTS_INDEX.
	 */
	protected static String currentFolderName = null;
	/**
	 * Passed as the last argument of composeMessageAlt on every send.
	 */
	protected static boolean keepState = true;
	/**
	 * In processFolder, when true the body resume is skipped once the cached body is complete;
	 * when false it is skipped once any page is cached.
	 */
	protected static boolean retryEnabled = false;
	/**
	 * processFolder walks the original message's attachments only while this is 0.
	 */
	protected static short lastAction = -1;
	/**
	 * handleMessage treats request replies of count 15 or 3 as steps of the send flow only while
	 * this is true.
	 */
	public static boolean confirmPending = false;
	protected static Object cachedData = null;
	public static Object lastPending = null;
	public static boolean pendingFetch = false;
	public static AccountInfo pendingAccount = null;
	protected static String[] folderPath = null;
	/**
	 * Position in the original message's part-id list; it persists between processFolder calls so
	 * each call resumes from the first attachment not yet found downloaded.
	 */
	private static int itemIndex = 0;
	/**
	 * Denominator of every progress update: updateProgress shows 100 * progressValue / 4096,
	 * truncated.
	 */
	private static int progressTotal = 4096;
	/**
	 * Starting progress value; 100 * 409 / 4096 = 9.98, shown as 9 percent.
	 */
	protected static int defaultProgress = 409;
	/**
	 * Progress once the first attachment fetch starts: 100 * 1024 / 4096 = 25 percent.
	 */
	private static int partialProgress = 1024;
	/**
	 * Starts at 409 and is set to 2048 (50 percent) by the body-resume and attachment branches of
	 * processFolder; resetStatics does not reset it, so it stays 2048 afterwards.
	 */
	private static int extendedProgress = 409;
	protected static int progressValue = BaseScreen.defaultProgress;
	/**
	 * Makes the jump to partialProgress happen only on the first attachment fetch after a reset.
	 */
	private static boolean progressStarted = false;
	/**
	 * ProviderLookup class, loaded on first use through loadClass and reused by onDetach,
	 * showLookupPrompt and showSecurePrompt.
	 */
	private static Class lookupClass;

	// kinds 1 and 2 go to the global listeners, 3 and 4 to the listeners of the given account
	protected static void dispatchToListeners(int kind, int value, AccountInfo entry, int code)
	{
		// A kind of 3 or 4 with a null entry, or any kind outside 1 to 4, notifies nobody.
		if (kind != 1 && kind != 2)
		{
			if (null != entry && (kind == 3 || kind == 4))
			{
				// Holding the account's lock keeps addListener and removeListener from changing
				// the vector while it is walked.
				synchronized (entry.lock)
				{
					for (int index = 0; index < entry.items.size(); index++)
					{
						// An exception thrown by one listener is swallowed, so the listeners after
						// it are still notified.
						try
						{
							((EventListener) entry.items.elementAt(index)).onEvent(kind, value, code);
						} catch (Exception e)
						{
						}
					}
				}
				return;
			}
		}
		else
		{
			SyncManager manager;
			// The global listeners are held in SyncManager.pending and are guarded by the
			// SyncManager's lock in the same way.
			synchronized ((manager = SyncManager.getInstance()).lock)
			{
				for (int index = 0; index < manager.pending.size(); index++)
				{
					try
					{
						((EventListener) manager.pending.elementAt(index)).onEvent(kind, value, code);
					} catch (Exception e)
					{
					}
				}
			}
		}
	}

	/**
	 * Registers a listener for the global connection and metered events and, when accountName is
	 * non-empty, for that account's events. Each list replays its current value at once with code
	 * -1: connectedState as kind 1, metered as kind 2 and the account's connectionState as kind 3,
	 * so the new listener starts in step with the rest.
	 */
	public static void addListener(EventListener listener, String accountName)
	{
		SyncManager manager;
		synchronized ((manager = SyncManager.getInstance()).lock)
		{
			manager.pending.addElement(listener);
			// The replay runs inside the lock, so no dispatch can slip in between the add and the
			// first values.
			listener.onEvent(1, manager.connectedState, -1);
			listener.onEvent(2, manager.metered, -1);
		}
		if (StringUtils.isNotEmpty(accountName))
		{
			AccountInfo entry;
			// The account is locked through the result of findAccountByName, so the name must
			// belong to a stored account.
			synchronized ((entry = SyncManager.getInstance().getStore().findAccountByName(accountName)).lock)
			{
				entry.items.addElement(listener);
				listener.onEvent(3, entry.connectionState, -1);
			}
			return;
		}
	}

	/**
	 * Reverses addListener: the listener leaves the global list and, for a non-empty accountName,
	 * that account's list, each under the same lock used for dispatching.
	 */
	public static void removeListener(EventListener listener, String accountName)
	{
		SyncManager manager;
		synchronized ((manager = SyncManager.getInstance()).lock)
		{
			manager.pending.removeElement(listener);
		}
		if (StringUtils.isNotEmpty(accountName))
		{
			AccountInfo entry;
			synchronized ((entry = SyncManager.getInstance().getStore().findAccountByName(accountName)).lock)
			{
				entry.items.removeElement(listener);
			}
			return;
		}
	}

	protected void computeSize()
	{
	}

	public void createBounds()
	{
	}

	/**
	 * Caches the singletons every subclass works with; account is the owner of the MailStore
	 * singleton, cast to ClientConfig.
	 */
	protected BaseScreen(int screen, IntMap data, IntMap layout)
	{
		super(screen, data, layout);
		new Stack();
		account = (ClientConfig) MailStore.getInstance().getOwner();
		session = MailStore.getInstance();
		store = SyncManager.getInstance();
		navigator = NavigationController.getInstance();
	}

	/**
	 * Only screen 1 acts, and the active flag is not read. With an overlay shown, clearForm(true)
	 * drops it and shows currentForm; otherwise currentForm is handed to the controller directly.
	 */
	protected void setActive(int screen, boolean active)
	{
		if (1 == screen)
		{
			if (isCacheable())
			{
				clearForm(true);
				return;
			}
			BaseController.activeController.setData(currentForm);
		}
	}

	/**
	 * Detaches currentForm from focus, listener and commands and stops its media before the
	 * references are dropped. clearForm(false) then hides any overlay without putting another form
	 * on display.
	 */
	protected void destroy()
	{
		if (null != currentForm)
		{
			DisplayManager.getInstance().clearFocus(currentForm);
			currentForm.clearListener();
			currentForm.clearCommands();
			currentForm.stopMediaItemsNow();
		}
		currentForm = null;
		alertForm = null;
		clearForm(false);

		okCommand = null;
		cancelCommand = null;
		extraCommand = null;
		moreCommand = null;
		pendingData = null;
		backCommand = null;
		return;
	}

	/**
	 * Makes a form the overlay; a null form or the form already shown is ignored. The previous
	 * overlay is cleared first, so only one progress dialog is tracked.
	 */
	public final void showForm(ItemScreen appWindow)
	{
		if (null != appWindow && activeForm != appWindow)
		{
			clearForm(false);
			activeForm = appWindow;

			BaseController.activeController.setData(activeForm);
		}
		return;
	}

	/**
	 * Acts only while an overlay is shown: it drops the overlay and its progress item and hides
	 * the progress display. Without an overlay even clearForm(true) shows nothing, so callers
	 * cannot rely on it to redisplay currentForm.
	 */
	public final void clearForm(boolean showDefault)
	{
		if (isCacheable())
		{
			activeForm = null;
			progressBar = null;
			progressLabel = null;

			DialogFactory.hideProgress(false);

			if (showDefault)
			{
				BaseController.activeController.setData(currentForm);
			}
		}
		return;
	}

	/**
	 * progressRatio must hold exactly {done, total}; any other length leaves the bar unchanged.
	 * The percentage is 100 * done / total truncated, so {1024, 4096} gives 25, and with
	 * showPercentage the text "Loading" becomes "Loading 25%".
	 */
	protected final void updateProgress(String progressLabel, long progressRatio[], String text, boolean showPercentage)
	{
		if (null != activeForm)
		{
			progressBar = (FormItem2) activeForm.findItemByName(progressLabel);
			if (null != progressBar && 2 == progressRatio.length)
			{
				short percentage = (short) (int) (100 * (progressRatio[0] / (double) (progressRatio[1])));
				if (showPercentage)
				{
					progressBar.setProgress(percentage, new StringBuffer().append(text).append(" ").append(percentage).append("%").toString());
					return;
				}
				progressBar.setProgress(percentage, text);
			}
		}
		return;
	}

	/**
	 * True while showForm's overlay is on display.
	 */
	public final boolean isCacheable()
	{
		if (null != activeForm)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final void showMessageById(int id)
	{
		buildMessage(id, null);
	}

	/**
	 * The envelope's flags field serves as the message id, and the envelope supplies sender names
	 * and the request's extra message.
	 */
	public final void showErrorFor(Envelope e)
	{
		buildMessage(e.flags, e);
		return;
	}

	/**
	 * Maps a message id to a localized string and shows it in an OK-only alert with alertType -1,
	 * which handleCommand's default branch leaves to onCommand to dismiss. An id of 0 or less, or
	 * one with no case, yields no text and only clears the overlay.
	 */
	private void buildMessage(int id, Envelope envelope)
	{
		StringBuffer errorMessage = new StringBuffer();
		if (0 < id)
		{
			switch (id)
			{
				case 50001 :
					errorMessage.append(LocalizedStrings.getString((short) 303));
					break;
				case 50002 :
					errorMessage.append(LocalizedStrings.getString((short) 317));
					break;
				case 50003 :
					errorMessage.append(LocalizedStrings.getString((short) 336));
					break;
				case 50005 :
					errorMessage.append(LocalizedStrings.getString((short) 326));
					break;
				case 50006 :
					errorMessage.append(LocalizedStrings.getString((short) 308));
					break;
				case 50007 :
					errorMessage.append(LocalizedStrings.getString((short) 321));
					break;
				case 50010 :
					errorMessage.append(LocalizedStrings.getString((short) 336));
					break;
				case 50011 :
					errorMessage.append(LocalizedStrings.getString((short) 332));
					break;
				case 50012 :
					errorMessage.append(LocalizedStrings.getString((short) 326));
					break;
				case 50013 :
					errorMessage.append(LocalizedStrings.getString((short) 308));
					break;
				case 50015 :
					errorMessage.append(LocalizedStrings.getString((short) 333));
					break;
				case 50016 :
					errorMessage.append(LocalizedStrings.getString((short) 335));
					break;
				case 50017 :
					errorMessage.append(LocalizedStrings.getString((short) 312));
					break;
				case 50018 :
					errorMessage.append(LocalizedStrings.getString((short) 320));
					break;
				case 50019 :
					errorMessage.append(LocalizedStrings.getString((short) 339));
					break;
				case 50020 :
					errorMessage.append(LocalizedStrings.getString((short) 322));
					break;
				case 50021 :
					errorMessage.append(LocalizedStrings.getString((short) 348));
					break;
				case 50022 :
					errorMessage.append(LocalizedStrings.getString((short) 938));
					break;
				case 50023 :
					errorMessage.append(LocalizedStrings.getString((short) 303));
					break;
				case 50024 :
					errorMessage.append(LocalizedStrings.getString((short) 311));
					break;
				case 50025 :
					errorMessage.append(LocalizedStrings.getString((short) 191));
					break;
				case 50026 :
					errorMessage.append(LocalizedStrings.getString((short) 190));
					break;
				case 50027 :
					errorMessage.append(LocalizedStrings.getString((short) 304));
					break;
				case 50028 :
					errorMessage.append(LocalizedStrings.getString((short) 947));
					break;
				case 50029 :
					errorMessage.append(LocalizedStrings.getString((short) 945));
					break;
				case 50030 :
					// 50030 and 50031 fill the sender's account name from getSenderName, which is
					// an empty string when it cannot be found.
					errorMessage.append(LocalizedStrings.getStringWithArgs((short) 169, new String[]{getSenderName(envelope)}));
					break;
				case 50031 :
					errorMessage.append(LocalizedStrings.getStringWithArgs((short) 168, new String[]{getSenderName(envelope)}));
					break;
				case 50032 :
					errorMessage.append(LocalizedStrings.getString((short) 319));
					break;
				case 50033 :
					errorMessage.append(LocalizedStrings.getString((short) 338));
					break;
				case 50034 :
					errorMessage.append(LocalizedStrings.getString((short) 404));
					break;
				case 50035 :
					// shown only for some request kinds
					if (null != envelope)
					{
						// The text appears only when the envelope itself carries flags 50035, so
						// showMessageById(50035) with no envelope shows nothing. For example,
						// count 3 gives string 843 and count 2 gives no text.
						if (envelope.flags == 50035)
						{
							switch (envelope.count)
							{
								case 1 :
								case 3 :
								case 4 :
								case 6 :
								case 15 :
								case 20 :
								case 22 :
								case 35 :
									errorMessage.append(LocalizedStrings.getString((short) 843));
									break;
								default :
									break;
							}
						}
					}
					break;
				case 50037 :
					errorMessage.append(LocalizedStrings.getString((short) 313));
					break;
				case 50038 :
					errorMessage.append(LocalizedStrings.getString((short) 203));
					break;
				case 50039 :
					errorMessage.append(LocalizedStrings.getString((short) 202));
					break;
				case 50040 :
					// Uses the display name of the account that SyncManager currently has
					// selected.
					errorMessage.append(LocalizedStrings.getStringWithArgs((short) 204, new String[]{SyncManager.getInstance().getStore().findAccountByName(SyncManager.getInstance().getAccountName()).acctName}));
					break;
				case 50041 :
					errorMessage.append(LocalizedStrings.getString((short) 315));
					break;
				case 50042 :
					errorMessage.append(LocalizedStrings.getString((short) 316));
					break;
				case 50043 :
					errorMessage.append(LocalizedStrings.getString((short) 341));
					break;
				case 50044 :
					errorMessage.append(LocalizedStrings.getString((short) 345));
					break;
				case 56001 :
					errorMessage.append(LocalizedStrings.getString(LanguageStrings.EDITION_ERROR));
					break;
				case 56002 :
					errorMessage.append(LocalizedStrings.getString(LanguageStrings.EDITION_ERROR));
					break;
				case 56003 :
					errorMessage.append(LocalizedStrings.getString((short) 353));
					break;
				case 56004 :
					errorMessage.append(LocalizedStrings.getString((short) 353));
					break;
				case 570001 :
					errorMessage.append(LocalizedStrings.getString((short) 829));
					break;
				default :
					break;
			}
			ClientRequest request;
			// The request's own message is appended only while a log handler is installed, as a
			// second line in parentheses, for example "text\n(detail)".
			if (Log.getInstance().hasHandler() && null != envelope && envelope.payload instanceof ClientRequest)
			{
				request = (ClientRequest) envelope.payload;
				if (StringUtils.isNotEmpty(request.message))
				{
					errorMessage.append('\n').append('(').append(request.message).append(')');
				}
			}
			if (0 < errorMessage.length())
			{
				showAlert(1123648, errorMessage.toString(), LocalizedStrings.getString((short) 778), null, -1);
			}
			else
			{
				clearForm(true);
			}
		}
		else
		{
			clearForm(true);
		}
		return;
	}

	/**
	 * Looks up the account named by the envelope's request and returns its display name, or an
	 * empty string when the envelope, payload or account is missing. A non-null payload must be an
	 * EmailClientRequest, or the cast fails.
	 */
	private String getSenderName(Envelope envelope)
	{
		ClientRequest request = null;
		AccountInfo entry = null;

		if (null != envelope)
		{
			if ((request = (EmailClientRequest) envelope.payload) != null)
			{
				if ((entry = store.getStore().findAccountByName(request.name)) != null)
				{
					return entry.acctName;
				}
			}
		}
		return "";
	}

	/**
	 * Same as showAlertWithOptions with animateToggle false.
	 */
	public final void showAlert(int type, String prompt, String defaultLabel, String secondaryLabel, int alertType)
	{
		showAlertWithOptions(type, prompt, defaultLabel, secondaryLabel, false, alertType);
		return;
	}

	/**
	 * alertType is kept both as alertId for handleCommand and as pendingId. An empty label creates
	 * no command, so showAlert(..., null, -1) gives a single-button alert. The dialog is created
	 * with visible false, layout flags 1 and tag 33 before the controller takes it.
	 */
	public final void showAlertWithOptions(int type, String prompt, String primaryText, String secondaryText, boolean animateToggle, int alertType)
	{
		if (null == alertForm)
		{
			alertId = alertType;
			pendingId = alertType;

			okCommand = null;
			if (StringUtils.isNotEmpty(primaryText))
			{
				okCommand = new Command(primaryText, Command.SCREEN, 1);
			}
			cancelCommand = null;
			if (StringUtils.isNotEmpty(secondaryText))
			{
				cancelCommand = new Command(secondaryText, Command.SCREEN, 1);
			}
			alertForm = DialogFactory.createConfirmDialog(type, prompt, this, okCommand, cancelCommand, animateToggle);
			alertForm.visible = false;
			alertForm.setLayoutFlags(1);
			alertForm.setTag(33);
			BaseController.activeController.setData(alertForm);
		}
		return;
	}

	private void showRetryPrompt()
	{
		// The prompt is not stored in alertForm, so it does not block showAlert while it is open.
		Command okay = new Command(LocalizedStrings.getString((short) 778), Command.SCREEN, 1);
		Command cancel = new Command(LocalizedStrings.getString((short) 728), Command.SCREEN, 1);
		DeleteAccountListener listener = new DeleteAccountListener(this, okay, cancel);
		alertId = 2010;
		// alertId 2010 has no case in handleCommand. This prompt's commands go to
		// DeleteAccountListener.
		promptScreen = new SimpleEntryDataScreen(listener, 1, false, okay, cancel);
		// The text is split into form items first, then a single entry item is added, and the
		// right command is set before layoutItems runs.
		promptScreen.addItems(FormItem2.splitText(promptScreen, LocalizedStrings.getString((short) 303), false, false, ItemScreen.itemColor, false,
				7, false));
		promptScreen.addItem(FormItem2.createItemWithMode(promptScreen, LocalizedStrings.getString((short) 389), "", 65536, 100, true));
		promptScreen.setRightCommand(okay);
		promptScreen.layoutItems();
		BaseController.activeController.setData(promptScreen);
	}

	/**
	 * Creates the list with this screen as listener, but nothing is displayed until
	 * setListVisible. The returned count comes from the static
	 * SimpleEntryDataScreen.refreshCommands, not from listScreen.
	 */
	public final int showList(int type, boolean ascending, String defaultLabel, String secondaryLabel, int id)
	{
		pendingId = id;

		okCommand = null;
		if (StringUtils.isNotEmpty(defaultLabel))
		{
			okCommand = new Command(defaultLabel, Command.SCREEN, 1);
		}
		cancelCommand = null;
		if (StringUtils.isNotEmpty(secondaryLabel))
		{
			cancelCommand = new Command(secondaryLabel, Command.SCREEN, 1);
		}

		listScreen = new SimpleEntryDataScreen(this, type, ascending, okCommand, cancelCommand);
		int size = SimpleEntryDataScreen.refreshCommands();
		return size;
	}

	/**
	 * Requires a preceding showList, since listScreen is used without a null check.
	 */
	public final void setListVisible(boolean b)
	{
		listScreen.layoutItems(b);
		BaseController.activeController.setData(listScreen);
		return;
	}

	public final void getCommands()
	{
		setListVisible(true);
	}

	/**
	 * An alert without commands that runs DelayedCommandTask after duration seconds, for example 3
	 * gives a 3000 ms delay. The overlay is cleared first, and nothing happens while another alert
	 * is open.
	 */
	public final void showTimedAlert(int type, String message, int duration, int alertType)
	{
		clearForm(true);
		if (null == alertForm)
		{
			alertId = alertType;
			alertForm = DialogFactory.createConfirmDialog(type, message, this, null, null, false);
			BaseController.activeController.setData(alertForm);
			alertTimer = new Timer();
			alertTimer.schedule(new DelayedCommandTask(this), duration * 1000);
		}
		return;
	}

	/**
	 * Removes the alert and resets alertId to -1. handleCommand calls this before each follow-up,
	 * because a follow-up alert can only open once alertForm is null.
	 */
	public final void getDefaultCommand()
	{
		DisplayManager.getInstance().remove(alertForm);
		alertForm = null;
		cancelCommand = null;
		okCommand = null;
		alertId = -1;
		return;
	}

	/**
	 * Counterpart of getDefaultCommand for the list from showList; it also resets pendingId to -1.
	 */
	public final void getSecondaryCommand()
	{
		DisplayManager.getInstance().remove(listScreen);
		listScreen = null;
		cancelCommand = null;
		okCommand = null;
		pendingId = -1;
		return;
	}

	/**
	 * Returns {consumed, okPressed}. Only the alert's own ok or cancel instance counts, and only
	 * while the alert is open; any other command yields {false, false}. For ids without a case,
	 * such as 2007, the result is still consumed, and onCommand then dismisses the alert.
	 */
	public final boolean[] handleCommand(Command command)
	{
		boolean okPressed = false;
		boolean consumed = false;

		if ((command == okCommand || command == cancelCommand) && null != alertForm)
		{
			consumed = true;
			okPressed = (command == okCommand);
			switch (alertId)
			{
				// 2001 refreshes whichever button was pressed, while 2002 refreshes only on ok.
				case 2001 :
					getDefaultCommand();
					refreshFolder(MailStore.getInstance().accountName);
					break;
				case 2002 :
					getDefaultCommand();
					if (okPressed)
					{
						refreshFolder(MailStore.getInstance().accountName);
					}
					break;
				case 2003 :
					getDefaultCommand();
					break;
				case 2004 :
					getDefaultCommand();
					break;
				case 2005 :
					getDefaultCommand();
					// Away from screen 20 the navigation history is cleared and screen 20 opens
					// with settings 1025, mode 5 and profile event 1.
					if (20 != screenId)
					{
						NavigationController.getInstance().clearHistory();
						SettingsState folder = new SettingsState();
						folder.screenId = 1025;
						folder.mode = 5;
						folder.profileEvent = 1;

						NavigationController.getInstance().navigateWithParams(20, folder);
					}
					break;
				case 2006 :
					getDefaultCommand();
					BaseController.activeController.onChanged();
					break;
				case 2011 :
					getDefaultCommand();
					if (okPressed)
					{
						MailStore session = MailStore.getInstance();
						session.locked = true;
						String name = LocalizedStrings.getString((short) 464);
						// The field is added only the first time a session becomes verified; later
						// confirmations just lock the session.
						if (!session.verified)
						{
							session.verified = true;
							BaseController.activeController.addField(null, null, (short) 5, (short) 11);
						}

						setActive(1, false);

						showAlert(1123650, LocalizedStrings.getStringWithArgs((short) 711, new String[]{name}), LocalizedStrings.getString((short) 778), null, 2004);
						// Reporting not consumed keeps onCommand from calling getDefaultCommand,
						// which would otherwise close the 2004 alert just opened.
						consumed = false;
					}
					break;
				case 2012 :
					// On screen 20 this branch does not close the alert itself, but the consumed
					// result still lets onCommand call getDefaultCommand.
					if (20 != screenId)
					{
						getDefaultCommand();
					}
					break;
				default :
					break;
			}
		}
		return new boolean[]{consumed, okPressed};
	}

	/**
	 * Subclass handler. It runs from handleMessage only while state is 2; returning false lets the
	 * generic fallback for types 300 to 305, 101, 102 and 201 run.
	 */
	public abstract boolean handleEvent(Envelope envelope);

	/**
	 * Does nothing here; processEvent and handleMessage call it after account data changes.
	 */
	protected void computeCacheKey()
	{
	}

	/**
	 * Handles events that matter to every screen, in one else-if chain on envelope.type. Types
	 * 107, 462 and 463 are checked afterwards as separate ifs, so they run whatever the chain did.
	 */
	private void processEvent(Envelope envelope)
	{
		ProfileData searchReq = null;
		if (params instanceof ProfileData)
		{
			searchReq = (ProfileData) params;
		}
		FolderManager indexStore = SyncManager.getInstance().getIndexStore();
		// The same SyncManager singleton; the fields are written before dispatch, so listeners
		// receive the new value.
		SyncManager entry = SyncManager.getInstance();

		if (5 == envelope.type)
		{
			BaseController.activeController.showScreen();
			if (null != currentForm && currentForm.focusable)
			{
				currentForm.stopMediaItemsNow();
			}
		}
		else if (454 == envelope.type)
		{
			if (envelope.payload instanceof Widget)
			{
				DisplayManager.getInstance().activate((Widget) envelope.payload);
			}
		}
		else if (408 == envelope.type)
		{
			SyncManager.getInstance().connectedState = 0;
			dispatchToListeners(1, entry.connectedState, null, -1);
		}
		else if (407 == envelope.type)
		{
			SyncManager.getInstance().connectedState = 1;
			dispatchToListeners(1, entry.connectedState, null, -1);
		}
		else if (409 == envelope.type)
		{
			// Metered state 1 is taken only while ClientConfig.debugEnabled is set. The 2011
			// prompt appears only off screen 20, with the session unlocked and the handler closed.
			if (ClientConfig.debugEnabled)
			{
				entry.metered = 1;
				dispatchToListeners(2, entry.metered, null, -1);
				MailStore session = MailStore.getInstance();
				BaseHandler handler = BaseHandler.getInstance();
				if (20 != screenId && !session.locked && handler.isClosed())
				{
					showAlert(1123649, LocalizedStrings.getString((short) 712), LocalizedStrings.getString((short) 827), LocalizedStrings.getString((short) 777), 2011);
				}
			}
		}
		else if (410 == envelope.type)
		{
			entry.metered = 0;
			dispatchToListeners(2, entry.metered, null, -1);
		}
		else if (440 == envelope.type)
		{
			if (ClientConfig.debugEnabled)
			{
				entry.metered = 1;
				dispatchToListeners(2, entry.metered, null, -1);
				// Besides notifying listeners, 440 and 441 repost the change as value-only events
				// 215 and 216.
				Envelope notice = Envelope.ofValueOnly(215);
				NavigationController.getInstance().postEvent(notice);
			}
		}
		else if (441 == envelope.type)
		{
			entry.metered = 0;
			dispatchToListeners(2, entry.metered, null, -1);
			Envelope notice = Envelope.ofValueOnly(216);
			NavigationController.getInstance().postEvent(notice);
		}
		else if (201 == envelope.type)
		{
			if (null != envelope.payload && envelope.payload instanceof EmailClientRequest && 201 == envelope.type)
			{
				HeaderInfo message = null;
				// Count 4 and 20 build fixed message kinds 10 and 9. Count 1 builds kind 8 with
				// the address of an earlier message to the first recipient in the request's
				// folder, or a null address if none is found. Any other count stores nothing.
				if (4 == envelope.count)
				{
					message = AppUtils.createMessage((short) 10, null);
				}
				else if (20 == envelope.count)
				{
					message = AppUtils.createMessage((short) 9, null);
				}
				else
				{
					EmailClientRequest request;
					if (1 == envelope.count && null != envelope.payload && (request = (EmailClientRequest) envelope.payload).recipients != null)
					{
						String recipient = (String) request.recipients.elementAt(0);
						int folderIndex = store.getIndexStore().indexOfFolder((short) 0, request.folderName);
						HeaderInfo existing = store.getIndexStore().findMessage((short) 0, folderIndex, recipient);
						String address = null;
						if (null != existing)
						{
							address = existing.address;
						}
						message = AppUtils.createMessage((short) 8, address);
					}
				}
				if (null != message)
				{
					store.getIndexStore().storeMessage((short) 0, FolderInfo.OUTBOX_INDEX, message);
				}
			}
		}
		else if (405 == envelope.type)
		{
			// A String[] payload signals an account list change, and names must have at least two
			// entries. On screen 4 the value is requested only when names[1] is the selected
			// account and the shown folder sits at index 0.
			if (envelope.payload instanceof String[])
			{
				String current = SyncManager.getInstance().getAccountName();
				String[] names = (String[]) envelope.payload;
				if (2 == screenId)
				{
					computeCacheKey();
				}
				else if (4 == screenId && StringUtils.isEqual(current, names[1]))
				{
					ProfileData shown = (ProfileData) getParams();
					FolderManager folders = store.getIndexStore();
					int index = folders.indexOfFolder((short) 0, shown.userName);
					FolderInfo folder = folders.findFolderByName((short) 0, shown.userName);
					if (0 == index)
					{
						EmailLogic.getInstance().requestValue(shown.name, folder.name, (short) 0);
					}
				}
				return;
			}
			String name = null;
			if (null != envelope.payload)
			{
				if (envelope.payload instanceof ClientRequest)
				{
					name = ((ClientRequest) envelope.payload).name;
				}
				else if (envelope.payload instanceof String)
				{
					name = (String) envelope.payload;
				}
			}
			AccountInfo entry2 = null;
			if (StringUtils.isNotEmpty(name) && (entry2 = SyncManager.getInstance().getStore().findAccountByName(name)) != null)
			{
				email40.app.account3.Account clientEntry = entry2.getApplicationAccount();
				// A secure account gets state 4 and kind 4 listeners are told.
				if (clientEntry instanceof email40.app.config.AccountInfo && ((email40.app.config.AccountInfo) clientEntry).secure)
				{
					entry2.state = 4;
					dispatchToListeners(4, entry2.state, entry2, -1);
				}
				// On screen 2 the cast to email40.app.config.AccountInfo runs even when the secure
				// check above was false.
				if (2 == screenId)
				{
					((email40.app.config.AccountInfo) clientEntry).refreshPending = true;
					computeCacheKey();
				}
				else if (null != searchReq && 4 == screenId && indexStore.indexOfFolder((short) 0, searchReq.userName) == 0)
				{
					((FolderScreen) this).refreshList();
				}
			}
		}
		else if (414 == envelope.type)
		{
			// 414, 412 and 413 open alerts 2006, 2005 and 2007; handleCommand refreshes the
			// controller for 2006 and opens screen 20 for 2005.
			showAlert(1123648, LocalizedStrings.getString((short) 595), LocalizedStrings.getString((short) 778), null, 2006);
		}
		else if (412 == envelope.type)
		{
			showAlert(1123651, LocalizedStrings.getString((short) 597), LocalizedStrings.getString((short) 778), null, 2005);
		}
		else if (413 == envelope.type)
		{
			showAlert(1123651, LocalizedStrings.getString((short) 596), LocalizedStrings.getString((short) 778), null, 2007);
		}
		else if (453 == envelope.type)
		{
			BaseScreen screen = this;
			// Reapplies the CDS flag to every stored item. An owner with an empty imsi takes the
			// store's folderId with an empty source. The store is saved before the screen
			// refreshes.
			Vector records = MailStore.getInstance().getItemsSortedByDate();
			for (int index = 0; index < records.size(); index++)
			{
				MailStore.applyCdsFlag((AbstractItem) records.elementAt(index));
			}
			ClientConfig selected = (ClientConfig) MailStore.getInstance().getOwner();
			if (null != selected && StringUtils.isEmpty(selected.imsi))
			{
				selected.imsi = MailStore.getInstance().folderId;
				selected.imsiSource = "";
			}
			MailStore.getInstance().save();
			screen.clearForm(true);
			screen.computeCacheKey();
		}
		if (107 == envelope.type)
		{
			clearForm(true);
			showErrorFor(envelope);
			return;
		}
		if (462 == envelope.type)
		{
			BaseHandler.getInstance().getDescription();
			return;
		}
		Account details;
		// Navigation runs only when BaseHandler currently holds a non-null Account value.
		if (463 == envelope.type && (details = (Account) BaseHandler.getInstance().getValue()) != null)
		{
			AppController controller = (AppController) BaseController.activeController;
			controller.navigateToUrl(details.emailAddress, details.password);
		}
	}

	/**
	 * Entry point for every envelope. The order matters: processEvent runs first, then request
	 * bookkeeping, then the type 424 and 207 dialogs and the payload-text confirm, then the count
	 * 529 answer, and only while state is 2 does the subclass and fallback run.
	 */
	public final void handleMessage(Envelope envelope)
	{
		MailStore mailStore = MailStore.getInstance();
		processEvent(envelope);
		if (null != envelope.payload && envelope.payload instanceof ClientRequest)
		{
			ClientRequest request = (ClientRequest) envelope.payload;
			if (request instanceof EmailClientRequest)
			{
				EmailClientRequest emailRequest = (EmailClientRequest) request;
				// Reply codes 10, 1 and 12 belong to the account connection state machine in the
				// else branch; any other code is treated as part of the send flow.
				if (10 != request.replyCode && 1 != request.replyCode && 12 != request.replyCode)
				{
					if (confirmPending && (15 == envelope.count || 3 == envelope.count))
					{
						if (200 == envelope.type)
						{
							// A 200 reply continues the send: processFolder requests the next body
							// page, the next attachment or the message itself.
							processFolder(emailRequest.name);
							return;
						}
						if (201 == envelope.type)
						{
							clearForm(true);
							resetStatics();
							if (7 == screenId)
							{
								if (50002 == envelope.flags)
								{
									showAlert(1123648, LocalizedStrings.getString((short) 209), LocalizedStrings.getString((short) 778), null, 12);
								}
								else
								{
									showErrorFor(envelope);
								}
							}
						}
					}
				}
				else
				{
					AccountInfo entry = SyncManager.getInstance().getStore().findAccountByName(request.name);
					switch (envelope.type)
					{
						// Connection state trace: 103 sets 1 and notifies; 200 sets 2 silently;
						// 208 turns 1 into 2, notifies 2 and then sets 0 without notifying. A
						// cancelled 103 to 105 request changes nothing. Unlisted types set 3
						// without notifying.
						case 103 :
						case 104 :
						case 105 :
							if (!request.cancelled)
							{
								entry.connectionState = 1;
								dispatchToListeners(3, entry.connectionState, entry, request.replyCode);
							}
							break;
						case 200 :
							entry.connectionState = 2;
							break;
						case 204 :
							entry.connectionState = 0;
							dispatchToListeners(3, entry.connectionState, entry, request.replyCode);
							break;
						case 208 :
							if (1 == entry.connectionState)
							{
								entry.connectionState = 2;
							}
							dispatchToListeners(3, entry.connectionState, entry, request.replyCode);
							entry.connectionState = 0;
							// A reply code of 1 resets the send statics except on screens 7 and
							// 21.
							if (1 == request.replyCode && 7 != screenId && 21 != screenId)
							{
								resetStatics();
							}
							break;
						default :
							entry.connectionState = 3;
							break;
					}
				}
			}
			if (424 == envelope.type)
			{
				clearForm(true);
				if (null != envelope.payload && envelope.payload instanceof ClientRequest)
				{
					ClientRequest data = (ClientRequest) envelope.payload;
					// MailStore mode picks the dialog: 2 gives alert 2001; 1 switches to mode 0
					// and gives alert 2002 when offline or keepAlive; any other mode gives alert
					// 2003 only for keepAlive.
					if (2 == mailStore.mode)
					{
						showAlert(1123648, LocalizedStrings.getString((short) 866), LocalizedStrings.getString((short) 778), null, 2001);
					}
					else if (1 == mailStore.mode)
					{
						if (!mailStore.online || data.keepAlive)
						{
							mailStore.mode = 0;
							showAlert(1123649, LocalizedStrings.getString((short) 867), LocalizedStrings.getString((short) 778), LocalizedStrings.getString((short) 728), 2002);
						}
					}
					else if (data.keepAlive)
					{
						showAlert(1123648, LocalizedStrings.getString((short) 870), LocalizedStrings.getString((short) 778), null, 2003);
					}
				}
			}
			else if (207 == envelope.type && StringUtils.hasText(request.payloadText))
			{
				if (50036 == envelope.flags)
				{
					Command cancel = new Command(LocalizedStrings.getString((short) 778), Command.SCREEN, 1);
					LogoutListener listener = new LogoutListener(this, cancel);
					// This dialog uses dialogForm and its own listener, not alertForm, so it does
					// not block the alerts of this class.
					dialogForm = DialogFactory.createConfirmDialog(1123648, LocalizedStrings.getString((short) 303), listener, cancel, null, false);
					dialogForm.visible = false;
					dialogForm.setLayoutFlags(1);
					dialogForm.setTag(33);
					BaseController.activeController.setData(dialogForm);
				}
				else
				{
					showConfirm(LocalizedStrings.getString((short) 355), (short) 1, envelope);
				}
			}
			// payloadText is nulled before showing, so each text is confirmed once. When the 207
			// branch's showConfirm has just opened a dialog, state is already 1 and this block is
			// skipped.
			if (StringUtils.isNotEmpty(request.payloadText) && 2 == state)
			{
				String text = new String(request.payloadText);
				request.payloadText = null;
				showConfirm(text, (short) 1, envelope);
			}
		}
		if (529 == envelope.count)
		{
			// For count 529 the payload must be a Boolean, or the unboxing cast fails.
			boolean accepted = ((Boolean) envelope.payload).booleanValue();
			if (accepted)
			{
				clearForm(false);
				account.setFlag(true);
				BaseController.activeController.saveState();
				MailStore.getInstance().save();
				BaseController.activeController.addField(null, null, (short) 5, (short) 11);
				AppController appController = (AppController) BaseController.activeController;
				// After acceptance there is a fixed order of targets: a pending target address
				// first, else a refresh when accounts exist, else screen 1 to add an account.
				if (StringUtils.isNotEmpty(appController.targetAddress))
				{
					appController.dispatchToEntry();
				}
				else if (SyncManager.getInstance().getStore().getAccountCount() > 0)
				{
					computeCacheKey();
				}
				else
				{
					ProfileData addData = new ProfileData();
					navigator.navigateWithParams(1, addData);
				}
			}
			else
			{
				clearForm(true);
				showAlertWithOptions(1123648, LocalizedStrings.getString(BaseHandler.getInstance().isReadOnly() ? (short) 322 : (short) 901), LocalizedStrings.getString((short) 778), null, true, -1);
			}
		}
		if (2 == state && !handleEvent(envelope))
		{
			// Types 300, 301, 303 and 305 bring up the retry prompt on every screen except 3.
			boolean o = (300 == envelope.type || 301 == envelope.type || 305 == envelope.type || 303 == envelope.type);
			if (o)
			{
				if (3 != screenId)
				{
					clearForm(true);
					LocalizedStrings.getString((short) 303);
					LocalizedStrings.getString((short) 389);
					showRetryPrompt();
					return;
				}
			}
			else if (302 == envelope.type)
			{
				clearForm(false);
				// Type 302 opens screen 2 with an ExtendedProfile when accounts exist, otherwise
				// screen 1 to add one.
				if (store.getStore().getAccountCount() > 0)
				{
					ExtendedProfile acctPasswd = new ExtendedProfile();
					navigator.navigateWithParams(2, acctPasswd);
				}
				else
				{
					ProfileData addData = new ProfileData();
					navigator.navigateWithParams(1, addData);
				}
			}
			else if (101 == envelope.type)
			{
				clearForm(true);
				showAlert(1123648, LocalizedStrings.getString((short) 318), LocalizedStrings.getString((short) 778), null, -1);
			}
			else if (102 == envelope.type)
			{
				clearForm(true);
				showAlert(1123648, LocalizedStrings.getString((short) 330), LocalizedStrings.getString((short) 778), null, -1);
			}
			// failures other than a rejected password
			else if (201 == envelope.type && !isPasswordError(envelope))
			{
				clearForm(true);
				// Only screen 20 with count 531, or flags 50002, produce a message; any other
				// failure just clears the overlay.
				if (20 == screenId && 531 == envelope.count)
				{
					buildMessage(50041, null);
				}
				else if (50002 == envelope.flags)
				{
					buildMessage(envelope.flags, null);
				}
			}
		}
		return;
	}

	/**
	 * An empty or null name does nothing; otherwise the name is opened as a URL and the controller
	 * refreshes.
	 */
	private static void refreshFolder(String folderName)
	{
		if (StringUtils.isNotEmpty(folderName))
		{
			BaseController.openUrl(folderName);
			BaseController.activeController.onChanged();
		}
		return;
	}

	/**
	 * A password error is marked by count 14 on the envelope or by typeCode 14 on its
	 * ClientRequest payload; a null envelope gives false.
	 */
	protected static boolean isPasswordError(Envelope envelope)
	{
		boolean isPassErr = false;

		if (null != envelope)
		{
			if (14 == envelope.count)
			{
				isPassErr = true;
			}
			else
			{
				ClientRequest request;
				if (envelope.payload instanceof ClientRequest && 14 == (request = (ClientRequest) envelope.payload).typeCode)
				{
					isPassErr = true;
				}
			}
		}
		return isPassErr;
	}

	/**
	 * Does nothing, and is final so subclasses cannot give it a body.
	 */
	public final void dispatch(Envelope envelope)
	{
	}

	/**
	 * Form listener callback: the command goes through handleCommand, and the alert is removed
	 * only when the result is consumed.
	 */
	public void onCommand(Command pendingCommand, FormItem item, ItemScreen source)
	{
		boolean[] results = handleCommand(pendingCommand);
		if (results[0])
		{
			getDefaultCommand();
		}
	}

	/**
	 * canUse is static on EmailLogic. pendingData is cleared only when it returns true and is kept
	 * otherwise. The overlay is cleared either way.
	 */
	protected final boolean commitPending()
	{
		EmailLogic.getInstance();
		boolean result = EmailLogic.canUse(pendingData);
		clearForm(true);
		if (result)
		{
			pendingData = null;
		}
		return result;
	}

	/**
	 * params must be a ProfileData. getAltValue runs before resetStatics because it needs
	 * currentFolderName, which the reset sets to null. Kind 3 listeners then see state 0 with code
	 * 1.
	 */
	protected final boolean finishPending(boolean effect)
	{
		boolean result = commitPending();
		ProfileData profile = (ProfileData) params;
		if (effect)
		{
			EmailLogic.getInstance().getAltValue(profile.name, currentFolderName, (short) 0, false);
		}
		resetStatics();
		AccountInfo entry = store.getStore().findAccountByName(profile.name);
		if (null != entry)
		{
			entry.connectionState = 0;
			dispatchToListeners(3, entry.connectionState, entry, 1);
		}
		return result;
	}

	/**
	 * Unlike commitPending, pendingData is cleared whatever isValid returns.
	 */
	protected final boolean isEditing()
	{
		boolean result = AccountStore.getInstance().isValid(pendingData);
		pendingData = null;
		clearForm(true);
		return result;
	}

	/**
	 * Hands pendingData to the ProviderLookup service as a pending request, then clears it and the
	 * overlay.
	 */
	protected final boolean onDetach()
	{
		email40.app.html.ProviderLookup lookupService = (email40.app.html.ProviderLookup) ServiceRegistry.getService(lookupClass == null ? (lookupClass = loadClass("email40.app.html.ProviderLookup")) : lookupClass);
		boolean result = lookupService.addPendingRequest(pendingData);
		pendingData = null;
		clearForm(true);
		return result;
	}

	/**
	 * Sets state to 1 before opening, which stops handleMessage's subclass and fallback step and
	 * its payload-text confirm. Nothing in this class sets state back to 2. Nothing happens while
	 * another alert is open.
	 */
	private void showConfirm(String message, short alertType, Envelope envelope)
	{
		if (null == alertForm)
		{
			state = 1;
			Command defaultCommand = new Command(LocalizedStrings.getString((short) 778), Command.SCREEN, 1);
			boolean bulkMode = envelope != null && envelope.type == 207;
			alertForm = DialogFactory.createConfirmDialog(1114672, message, new ConfirmListener(this, defaultCommand, envelope, bulkMode), defaultCommand, null, true);
			// Only for type 207 events is the dialog hidden and a ContextHolder created for this
			// screen.
			if (bulkMode)
			{
				if (null != alertForm)
				{
					alertForm.visible = false;
					new ContextHolder(this);
					FormItem focused = alertForm.getFocusItem();
					// a focused item of type 10 loses focus and the command is taken away
					if (null != focused && 10 == focused.getType())
					{
						alertForm.setFocus(null);
						alertForm.removeExtraObject(defaultCommand);
					}
				}
			}
			BaseController.activeController.setData(alertForm);
		}
	}

	protected final void showLookupPrompt()
	{
		// The lookup runs only when isOffline returns false. A true result shows an alert
		// instead.
		if (!CommunicationManager.isOffline())
		{
			// The request handle goes into pendingData. The progress dialog becomes the overlay
			// through showForm, so a later clearForm removes it, and its extra command cancels.
			email40.app.html.ProviderLookup lookupService = (email40.app.html.ProviderLookup) ServiceRegistry.getService(lookupClass == null ? (lookupClass = loadClass("email40.app.html.ProviderLookup")) : lookupClass);
			lookupService.updateImsiFromSim();
			pendingData = lookupService.fetchPreferredProviders();
			ItemScreen progressDialog = DialogFactory.createProgressDialog((short) 3, LocalizedStrings.getString((short) 916), this, false, "");
			extraCommand = new Command(LocalizedStrings.getString((short) 728), Command.SCREEN, 1);
			progressDialog.addExtraObject(extraCommand);
			showForm(progressDialog);
			return;
		}
		// The offline alert uses id -1, so handleCommand takes no follow-up when it is closed.
		showAlert(1123648, LocalizedStrings.getString(BaseHandler.getInstance().isReadOnly() ? (short) 322 : (short) 901), LocalizedStrings.getString((short) 778), null, -1);
	}

	/**
	 * params must be a ProfileData naming a stored account whose application account is an
	 * email40.app.config.AccountInfo. When needsPrompt is true the overlay is dropped and the
	 * retry prompt opens.
	 */
	protected final boolean checkRetryPrompt()
	{
		ProfileData profile = (ProfileData) params;
		String name = profile.name;
		AccountInfo entry = SyncManager.getInstance().getStore().findAccountByName(name);
		boolean needsPrompt = ((email40.app.config.AccountInfo) entry.getApplicationAccount()).needsPrompt();
		if (needsPrompt)
		{
			clearForm(false);
			LocalizedStrings.getString((short) 303);
			LocalizedStrings.getString((short) 389);
			showRetryPrompt();
		}
		return needsPrompt;
	}

	/**
	 * Returns false for anything but a SigninModel. requirements.accountId must name an
	 * AccountDescriptor in the MailStore. The folder used for names is folder 0 of account 0 in
	 * the index store.
	 */
	protected final boolean handleRequest(IntMap request, boolean hasAccount)
	{
		if (!(request instanceof SigninModel))
		{
			return false;
		}
		ProfileData requirements = (SigninModel) request;
		AccountDescriptor defaults = (AccountDescriptor) session.findItemById(requirements.accountId);
		AccountInfo entry = store.getStore().findAccountByName(store.getAccountName());
		FolderInfo current = store.getIndexStore().getFolderAt((short) 0, 0);
		// a request handed over from another module is served first
		if (lastScreen instanceof ContactSaveRequest && null != entry)
		{
			postEvent(100, new ProfileData());
			ContactSaveRequest post = (ContactSaveRequest) lastScreen;
			post.name = entry.sessionId;
			postEvent(7, post);
			lastScreen = null;
			return true;
		}
		// Outside compose and share actions the request's layoutMode routes it: 4 to screen 4, 7
		// to compose, 5 to screen 5 with the password, anything else back. A sessionId of 1 posts
		// event 100 before the route.
		if (!AppUtils.isComposeAction() && !AppUtils.isShareAction())
		{
			// For a descriptor that is not of the primary type, the account's user id is copied
			// into its email address before routing.
			if (null != entry && !defaults.primaryType)
			{
				entry.emailAddr = entry.userId;
			}
			if (1 == requirements.sessionId)
			{
				postEvent(100, new ProfileData());
			}

			if (4 == requirements.layoutMode)
			{
				ProfileData current2 = new ProfileData();
				if (null != current)
				{
					current2.userName = current.name;
				}
				current2.name = entry.sessionId;
				current2.accountId = entry.providerId;
				current2.sessionId = requirements.sessionId;
				current2.locked = !hasAccount;
				current2.modified = true;
				postEvent(4, current2);
			}
			else if (7 == requirements.layoutMode)
			{
				ContactSaveRequest compose = new ContactSaveRequest();
				compose.code = requirements.code;
				compose.skipConfirm = false;
				compose.name = entry.sessionId;
				compose.sessionId = requirements.sessionId;
				postEvent(7, compose);
			}
			else if (5 == requirements.layoutMode)
			{
				ProfileData current2 = new ProfileData();
				current2.password = requirements.password;
				if (null != current)
				{
					current2.userName = current.name;
				}
				current2.name = entry.sessionId;
				current2.accountId = entry.providerId;
				current2.sessionId = requirements.sessionId;
				postEvent(5, current2);
			}
			else
			{
				navigator.goBack();
			}
			return true;
		}
		// Compose and share actions skip the routing and open screen 7 with code 5, the pending
		// recipient and attachments.
		ContactSaveRequest compose = new ContactSaveRequest();
		compose.code = 5;
		compose.skipConfirm = false;
		compose.name = entry.sessionId;
		compose.recipient = AppUtils.getRecipient();
		compose.attachments = AppUtils.getAttachedFiles();
		compose.accountName = ((email40.app.config.AccountInfo) entry.getApplicationAccount()).name;
		navigator.navigateWithParams(7, compose);
		return true;
	}

	public void setFocused(boolean focused)
	{
	}

	/**
	 * Wraps data into a kind envelope and posts it on the navigation controller's queue.
	 */
	public static void postEvent(int kind, IntMap data)
	{
		Envelope envelope = Envelope.ofKindAndListener(kind, data);
		NavigationController.getInstance().postEvent(envelope);
		return;
	}

	/**
	 * Differs from showLookupPrompt: it returns silently when no ProviderLookup is registered,
	 * does not refresh the IMSI, uses progress dialog kind 4, and closes its offline alert through
	 * id 2012.
	 */
	protected final void showSecurePrompt()
	{
		email40.app.html.ProviderLookup lookupService = (email40.app.html.ProviderLookup) ServiceRegistry.getService(lookupClass == null ? (lookupClass = loadClass("email40.app.html.ProviderLookup")) : lookupClass);
		if (null == lookupService)
		{
			return;
		}
		if (!CommunicationManager.isOffline())
		{
			pendingData = lookupService.fetchPreferredProviders();
			ItemScreen progressDialog = DialogFactory.createProgressDialog((short) 4, LocalizedStrings.getString((short) 916), this, false, "");
			extraCommand = new Command(LocalizedStrings.getString((short) 728), Command.SCREEN, 1);
			progressDialog.addExtraObject(extraCommand);

			showForm(progressDialog);
			return;
		}
		showAlert(1123648, LocalizedStrings.getString(BaseHandler.getInstance().isReadOnly() ? (short) 322 : (short) 901), LocalizedStrings.getString((short) 778), null, 2012);
	}

	/**
	 * True only when the value from DataFile.getSize at the store's base URL is above 1,024,000;
	 * exactly 1,024,000 gives false.
	 */
	protected static boolean hasFreeSpace()
	{
		long free = new DataFile(MailStore.getInstance().getBaseUrl()).getSize();
		if (free - 1024000L > 0L)
		{
			return true;
		}
		return false;
	}

	/**
	 * Ends one send flow: the draft key, attachment index and progress are cleared, so the next
	 * processFolder starts over from the first attachment.
	 */
	protected static void resetStatics()
	{
		currentFolderName = null;
		keepState = true;
		retryEnabled = false;
		lastAction = -1;
		confirmPending = false;
		cachedData = null;
		folderPath = null;
		itemIndex = 0;
		progressValue = defaultProgress;
		progressStarted = false;
		return;
	}

	/**
	 * Same as resetStatics except that confirmPending keeps its value.
	 */
	public static void clearState()
	{
		currentFolderName = null;
		keepState = true;
		retryEnabled = false;
		lastAction = -1;
		cachedData = null;
		folderPath = null;
		itemIndex = 0;
		progressValue = defaultProgress;
		progressStarted = false;
	}

	/**
	 * Advances one send step and returns whether a request was issued. Offline on screens 7 or 21
	 * it stops with alert 11. A draft of encoding 2, 3 or 4 whose body is unfinished resumes the
	 * body first. Then, for encoding 3, the next missing attachment is fetched. Otherwise the
	 * draft itself is requested.
	 */
	protected final boolean processFolder(String accountName)
	{
		ProfileData searchReq = (ProfileData) params;

		FolderManager folders = store.getIndexStore();
		short accountId = folders.setPrimaryFolder(accountName);
		HeaderInfo folder = folders.findMessage(accountId, FolderInfo.DRAFTS_INDEX, currentFolderName);
		if (CommunicationManager.isOffline() && (7 == screenId || 21 == screenId))
		{
			resetStatics();
			showAlert(1123648, LocalizedStrings.getString((short) 209), LocalizedStrings.getString((short) 778), null, 11);
			return false;
		}
		else if ((2 == folder.encoding || 4 == folder.encoding || 3 == folder.encoding) &&
				((retryEnabled && !hasBadge(accountName)) || (!retryEnabled && !hasPendingData(accountName))))
		{
			// continue the body download from the pages already cached
			extendedProgress = 2048;
			BaseScreen alert = this;
			short accType = store.getIndexStore().setPrimaryFolder(accountName);
			HeaderInfo message = alert.store.getIndexStore().findMessage(accType, FolderInfo.DRAFTS_INDEX, currentFolderName);
			ProfileData searchReq2 = (ProfileData) alert.params;
			String partId = null;
			String name = null;
			if (null != message)
			{
				partId = message.contentType;
				name = message.transferEncoding;
			}
			else
			{
				partId = searchReq2.originalId;
				name = searchReq2.originalName;
			}
			// Paging resumes after the cached pages: with 3 cached pages the request starts at
			// index 3, and with none at 0. A missing body issues no request but still returns
			// true.
			PagedBody body = (PagedBody) alert.store.getSyncState().fetchItem(accType, 0, name, partId);
			if (null != body)
			{
				int partsCached = body.getPageCount();
				body.compressed = true;
				if (0 == partsCached)
				{
					alert.pendingData = EmailLogic.getInstance().requestWithIndex(alert.store.getAccountName(), message.contentType, message.transferEncoding, 0, accType);
				}
				else
				{
					alert.pendingData = EmailLogic.getInstance().requestWithIndex(alert.store.getAccountName(), message.contentType, message.transferEncoding, partsCached, accType);
				}
				lastPending = alert.pendingData;
			}
			return true;
		}
		BaseScreen screen = this;
		boolean found = false;
		AttachmentCache syncState = screen.store.getSyncState();
		FolderManager index = screen.store.getIndexStore();
		AccountInfo entry = screen.store.getStore().findAccountByName(accountName);
		short a2 = index.setPrimaryFolder(accountName);
		HeaderInfo msg = index.findMessage(a2, FolderInfo.DRAFTS_INDEX, currentFolderName);
		HeaderInfo original = index.findMessageIn(a2, msg.contentType, msg.transferEncoding);
		FolderInfo originalFolder = null;
		String[] partIds = null;
		if (null != original)
		{
			originalFolder = index.findFolderByName(a2, msg.contentType);
			// Part ids carrying flag 1 on the original message are the attachments walked below.
			partIds = original.namesWithFlag((short) 1);
		}
		// fetch the first attachment of the original message that is not complete yet
		if (0 == lastAction && 3 == msg.encoding && null != partIds && itemIndex < partIds.length)
		{
			// Example: parts [a, b, c], with a downloaded and itemIndex 0, skips to 1 and requests
			// b. itemIndex stays 1, so the next call checks b again and moves on only once b
			// reports downloadSuccess.
			while (itemIndex < partIds.length)
			{
				ContentInfo item = syncState.fetchItem(a2, 1, partIds[itemIndex], originalFolder.name);
				if (!(item instanceof FileInfo) || !((FileInfo) item).downloadSuccess)
				{
					screen.pendingData = EmailLogic.getInstance().createEntry(entry.sessionId, a2, msg.contentType, msg.transferEncoding, partIds[itemIndex], null, true, false);
					lastPending = screen.pendingData;
					found = true;
					break;
				}
				itemIndex++;
			}
		}
		if (found)
		{
			extendedProgress = 2048;
			// Only the first attachment fetch after a reset raises progress to 1024 of 4096, which
			// is 25 percent.
			if (!progressStarted)
			{
				progressStarted = true;
				progressValue = partialProgress;
				if (7 == screenId)
				{
					newOffset();
				}
			}
			return true;
		}
		boolean requested = false;
		// The draft key is copied into the params' password field before the request.
		searchReq.password = currentFolderName;
		if (null != currentFolderName)
		{
			pendingData = EmailLogic.getInstance().requestWithName(accountName, accountId, currentFolderName);
			lastPending = pendingData;
			// A non-null request also sets cachedData and raises progress to extendedProgress; on
			// screen 7 the bar is updated at once.
			if (requested = pendingData != null)
			{
				cachedData = pendingData;
				progressValue = extendedProgress;
				if (7 == screenId)
				{
					newOffset();
				}
			}
			if (2 == folder.encoding || 4 == folder.encoding || 3 == folder.encoding)
			{
				HeaderInfo draft = folders.findMessage(accountId, FolderInfo.DRAFTS_INDEX, currentFolderName);
				HeaderInfo source = store.getIndexStore().findMessageIn(accountId, draft.contentType, draft.transferEncoding);
				// The original message is marked partial for a draft of encoding 3, and complete
				// for encoding 2 or 4.
				if (3 == draft.encoding)
				{
					source.partial = true;
					source.complete = false;
				}
				else if (2 == draft.encoding || 4 == draft.encoding)
				{
					source.complete = true;
					source.partial = false;
				}
			}
		}
		return requested;
	}

	/**
	 * Turns each FileEntry into a FileInfo and composes the message for the named account. The
	 * returned value becomes the new draft key in currentFolderName, even when it is empty. The
	 * reply-to address comes from a message found with bcc and cc as the lookup keys.
	 */
	protected final String sendMessage(String recipient, String subject, String body, String includTagName, String tag, Vector attachments, boolean flag, short sendImportance, short option, short option2, String cc, String bcc, short body2, String accountName)
	{
		AccountInfo entry = SyncManager.getInstance().getStore().findAccountByName(accountName);
		FolderManager a2 = store.getIndexStore();
		String replyTo = "";
		Vector attachmentContent = new Vector();
		HeaderInfo entry3 = a2.findMessageIn((short) 0, bcc, cc);
		if (null != entry3)
		{
			replyTo = entry3.replyTo;
		}
		if (null != attachments)
		{
			for (int index = 0; index < attachments.size(); index++)
			{
				FileEntry file = (FileEntry) attachments.elementAt(index);
				FileInfo fileInfo = new FileInfo();
				fileInfo.location = file.getParentPath();
				// fileName is the path with the parent prefix cut off: parent "/docs/" and path
				// "/docs/a.jpg" give "a.jpg".
				fileInfo.fileName = file.getPath().substring(fileInfo.location.length());
				fileInfo.mimeType = file.getMimeType();
				fileInfo.displayName = file.getName();
				// The size is narrowed to int, and hasContent reflects whether getContent returned
				// anything.
				fileInfo.size = (int) file.getSize();
				fileInfo.downloadSuccess = true;
				fileInfo.content = file.getContent();
				fileInfo.hasContent = fileInfo.content != null;
				attachmentContent.addElement(fileInfo);
			}
		}

		String messageType = EmailLogic.getInstance().composeMessageAlt(option2, accountName, (short) 0, entry.emailAddr, entry.fullName, replyTo, includTagName, recipient, subject, body, tag, flag,
				sendImportance, option, (short) 0, attachmentContent, cc, bcc, keepState);
		// the previous draft is dropped once a new one is stored
		if (StringUtils.isNotEmpty(messageType) && StringUtils.isNotEmpty(currentFolderName))
		{
			EmailLogic.getInstance().getAltValue(accountName, currentFolderName, (short) 0, false);
		}
		currentFolderName = messageType;
		return messageType;
	}

	/**
	 * True when a cached body for the draft has at least one page. Without a draft header, the
	 * params' originalId and originalName name the body. The argument is passed to
	 * setPrimaryFolder as an account name.
	 */
	protected final boolean hasPendingData(String partId)
	{
		boolean prepareForm = false;
		short accountId = store.getIndexStore().setPrimaryFolder(partId);
		HeaderInfo messageContent = store.getIndexStore().findMessage(accountId, FolderInfo.DRAFTS_INDEX, currentFolderName);
		ProfileData searchReq2 = (ProfileData) this.params;
		String attachPartId = null, attachName = null;

		if (null != messageContent)
		{
			attachPartId = messageContent.contentType;
			attachName = messageContent.transferEncoding;
		}
		else
		{
			attachPartId = searchReq2.originalId;
			attachName = searchReq2.originalName;
		}
		PagedBody body = (PagedBody) store.getSyncState().fetchItem(accountId, 0, attachName, attachPartId);
		if (null != body)
		{
			prepareForm = (0 < body.getPageCount());
		}
		return prepareForm;
	}

	/**
	 * Same lookup as hasPendingData, but true only when the cached body reports isComplete.
	 */
	protected final boolean hasBadge(String partId)
	{
		boolean prepareForm = false;
		short accountId = store.getIndexStore().setPrimaryFolder(partId);
		HeaderInfo messageContent = store.getIndexStore().findMessage(accountId, FolderInfo.DRAFTS_INDEX, currentFolderName);
		ProfileData searchReq2 = (ProfileData) this.params;
		String attachPartId = null, attachName = null;

		if (null != messageContent)
		{
			attachPartId = messageContent.contentType;
			attachName = messageContent.transferEncoding;
		}
		else
		{
			attachPartId = searchReq2.originalId;
			attachName = searchReq2.originalName;
		}
		PagedBody body = (PagedBody) store.getSyncState().fetchItem(accountId, 0, attachName, attachPartId);
		if (null != body)
		{
			prepareForm = body.isComplete();
		}
		return prepareForm;
	}

	/**
	 * Pushes progressValue out of 4096 to the item named PBAR with progressLabel, without a
	 * percentage suffix; with 2048 the bar reads 50.
	 */
	protected final void newOffset()
	{
		updateProgress("PBAR", new long[]{progressValue, progressTotal}, progressLabel, false);
	}

	/**
	 * Drops the screen's alertTimer reference and returns null.
	 */
	static Timer clearTimer(BaseScreen screen, Timer timer)
	{
		screen.alertTimer = null;
		return null;
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, so the lazy lookupClass expressions
	 * need no try block.
	 */
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		} catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Drops the screen's reference to the dialog opened for flags 50036 and returns null.
	 */
	static ItemScreen clearDialog(BaseScreen screen, ItemScreen form)
	{
		screen.dialogForm = null;
		return null;
	}

	/**
	 * Called by the form for item events; each subclass defines its reaction.
	 */
	public abstract void onItemEvent(FormItem item, int eventType);

	/**
	 * Returns the commands a subclass offers for the focused item of a form.
	 */
	public abstract Vector getCommands(FormItem item, ItemScreen focusedForm);
}
