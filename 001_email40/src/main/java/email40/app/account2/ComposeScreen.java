/*
 * Runs the mail compose form. The constructor fills a ContactSaveRequest from a stored draft, an
 * edited message or the original of a reply or forward. buildScreen turns that request into form
 * items, and computeSize then adds the soft keys and menu commands. createBounds copies field text
 * back into the request, so computeCacheKey can tear the form down and rebuild it without losing
 * input. onCommand, getCommands, onItemEvent and handleEvent handle user actions and posted
 * events: recipient autocomplete, the signature toggle, attachments, draft saving and sending. The
 * field ids 2 to 6 and 10 upward are shared by focusField, indexOfItem, readField and
 * writeFieldMode, and alertId records which dialog a later command answers.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;

import email40.app.avatar.AvatarItem;
import email40.app.avatar.FileBrowser;
import email40.app.avatar.FileEntry;
import email40.app.config.ClientConfig;
import email40.app.config.AccountDescriptor;
import email40.app.config.AccountInfo;
import email40.app.html.BaseController;
import email40.app.html.AccountStore;
import email40.app.html.EmailUtils;
import email40.app.html.EmailLogic;
import email40.app.account3.FileInfo;
import email40.app.account3.AttachmentCache;
import email40.app.account3.BodyPage;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.account3.FolderInfo;
import email40.app.camera.CameraCapture;
import email40.app.comm2.CommunicationManager;
import email40.app.ui.FormItem2;
import email40.app.account3.PagedBody;
import email40.app.account3.HeaderInfo;
import email40.app.account3.FolderManager;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.message.NavigationController;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.request.ClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.registry.ServiceRegistry;
import email40.app.html.ThemeResources;
import email40.app.ui.CheckItem;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextInputItem;
import email40.app.ui.TextItem;
import email40.app.util.BaseHandler;
import email40.app.util.StringUtils;

/**
 * Compose screen for new, edited, reply, reply-all and forward messages. All state lives in
 * ContactSaveRequest so the form can be rebuilt from it.
 */
public final class ComposeScreen extends BaseScreen implements FormListener {
	/**
	 * Uid of the stored copy of this message, which a later save replaces and a discard removes.
	 * It is set from an edited Drafts message and from each saveDraft result, and sendNow clears
	 * it.
	 */
	private String pendingFilePath = null;

	/**
	 * Autocomplete state for the recipient fields: the last text and caret seen, the query word,
	 * its start and end offsets, and whether it counts as a match.
	 */
	private AutoCompleteState editState = new AutoCompleteState(this);

	/**
	 * Compose kind copied from the request. Kinds 2 and 4 take recipients from the original
	 * message, 3 gets the forward prefix, and 1 is sent as soon as the screen becomes active.
	 */
	private short composeType;

	private FormItem headerItem = null;

	private FormItem footerItem = null;

	private TextInputItem signatureField = null;

	private TextInputItem toField = null;

	/**
	 * Field id 3. Despite its name it holds the subject; its length limit is maxFieldLength and
	 * setFieldStyle applies the font and alignment images to it.
	 */
	private TextInputItem bodyField = null;

	/**
	 * Field id 4. It holds the message body, including any signature and quoted text, up to 5000
	 * characters.
	 */
	private TextInputItem quoteField = null;

	private TextInputItem ccField = null;

	private TextInputItem bccField = null;

	private TextItem footerBar = null;

	private TextItem headerBar = null;

	FormItem attachmentList = null;

	/**
	 * When set, the next setActive shows the attachment size choice list instead of restoring
	 * focus.
	 */
	protected boolean resumePending = false;

	int selectedSizeIndex = -1;

	/**
	 * Set by setActive to the number of size entries offered (2, 3 or 4), or -1 when only the
	 * fixed entries are listed.
	 */
	int sizeChoice = -1;

	/**
	 * Static, so the choice carries over to the next compose screen. The constructor recomputes it
	 * from the request's signatureMode and the account settings.
	 */
	private static boolean signatureEnabled = false;

	private static boolean advancedEnabled = false;

	/**
	 * Static, so the last state of the receipt toggle becomes the default for later compose
	 * screens.
	 */
	private static boolean receiptDefault = true;

	/**
	 * Contact list shown over the form during autocomplete; null while it is not showing.
	 */
	private AddressBookQuickFindScreen recipientPicker = null;

	/**
	 * Stage of the contact lookup that handleEvent advances; 0 means no lookup is running.
	 */
	private short pickerState = 0;

	private static short stateIdle = 0;

	private static short stateAddFirst = 1;

	private static short stateAddSecond = 2;

	private static short stateAddThird = 3;

	/**
	 * Read and write modes for readField and writeFieldMode: modeSet replaces the text, modeAppend
	 * inserts at the end, and modeNone only reads.
	 */
	private static short modeNone = 0;

	private static short modeSet = 1;

	private static short modeAppend = 2;

	private Command sendCommand;

	private Command backCommand2;

	private Command showCcBccCommand;

	private Command okCommand2;

	private Command cancelCommand2;

	private Command addBodyCommand;

	private Command addSignatureCommand;

	private Command mediaCommand;

	private Command recordCommand;

	private Command photoCommand;

	private Command removeAttachCommand;

	private Command pickRecipientCommand;

	private Command addRecipientCommand;

	private Command addressBookCommand;

	private Command helpCommand2;

	private Command optionsCommand;

	/**
	 * Menu group holding the bold, small and large commands. updateStyleMenu swaps it with
	 * mediumTextCommand depending on the current font style.
	 */
	private Vector styleCommands;

	private Command boldCommand;

	private Command smallTextCommand;

	private Command mediumTextCommand;

	private Command largeTextCommand;

	private Command leftAlignCommand;

	private Command centerAlignCommand;

	private Command rightAlignCommand;

	private Command justifyCommand;

	private Command sourceCommand;

	private Command doneCommand;

	private Command confirmCommand;

	private String emptyText = "";

	FormItem currentItem = null;

	private CheckItem signatureToggle;

	private CheckItem receiptToggle;

	/**
	 * Subject length limit, replaced by the server fieldLength when the account has server
	 * settings. It is also used to truncate a derived reply or forward subject.
	 */
	private int maxFieldLength = 1000;

	private static String ellipsis = "...";

	/**
	 * Set first from the camera service in the constructor, then reset in computeSize from the
	 * media version property. That later value decides whether the record command exists.
	 */
	private boolean hasMedia = false;

	/**
	 * Deferred alert: when set, setActive shows it once using pendingCode, pendingTitle,
	 * pendingText, pendingHint and pendingExtra.
	 */
	protected boolean errorPending = false;

	/**
	 * True right after buildScreen, so the next setActive chooses the initial focus once.
	 */
	private boolean screenBuilt = false;

	protected int pendingCode;

	protected String pendingTitle;

	protected String pendingText;

	protected String pendingHint;

	protected int pendingExtra;

	/**
	 * Receives attachment additions, removals, upload results and the answer of the file dialog
	 * from this screen.
	 */
	private TransferQueue attachmentHelper;

	int attachCounter = 0;

	/**
	 * Limits copied from ClientConfig and then lowered to the server values. quotaMid is the KB
	 * threshold for the size list in setActive.
	 */
	int quotaLow = 0;

	int quotaMid = 0;

	int quotaHigh = 0;

	private String signatureSeparator = "\n\n";

	/**
	 * True until the first getCommands call has moved the caret to the end of the To, Cc and Bcc
	 * fields.
	 */
	private boolean needsWidthUpdate = true;

	/**
	 * Cached CameraCapture class object, so classForName runs only once.
	 */
	private static Class mediaCapabilityClass;

	static Class classRef;

	/**
	 * Finds the account and its server settings, fills the request, adds any picked or preset
	 * attachments, settles the signature state, and then builds the form and its commands. For
	 * kinds 2, 3 and 4 it finally posts event 425, so handleEvent can ask about the original's
	 * attachments.
	 */
	public ComposeScreen(IntMap ownerEvent, IntMap event) {
		super(7, ownerEvent, event);
		attachmentHelper = new TransferQueue(this, this);
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		// When the account is missing, signatureSettings and serverSettings stay null, and the
		// later null checks skip the settings that depend on them.
		email40.app.account3.AccountInfo account = store.getStore().findAccountByName(params.name);
		AccountInfo signatureSettings = null;
		AccountDescriptor serverSettings = null;
		ClientConfig limits = (ClientConfig) MailStore.getInstance().getOwner();
		if (account != null) {
			signatureSettings = (AccountInfo) account.getApplicationAccount();
			serverSettings = (AccountDescriptor) session.findItemById(account.providerId);
			params.serverKey = account.providerId;
			ThemeResources.getInstance().setFlag(serverSettings.version, true);
			emptyText = account.emailAddr;
			StringUtils.isNotEmpty(emptyText);
		}
		// Parsed as (signatureMode 0 and settings present) ? the account's enabled flag :
		// signatureMode == 1. So mode 1 turns the signature on, mode 2 turns it off, and mode 0
		// without settings leaves it off.
		signatureEnabled = params.signatureMode == 0
				&& signatureSettings != null ? signatureSettings.enabled : params.signatureMode == 1;
		// Each quota is the lower of the client value and the server value. For example,
		// bufferSize 500 with a server chunkSize of 300 gives a quotaMid of 300.
		quotaLow = limits.maxRetries;
		quotaMid = limits.bufferSize;
		quotaHigh = limits.maxCacheSize;
		if (serverSettings != null) {
			maxFieldLength = serverSettings.fieldLength;
			quotaLow = Math.min(quotaLow, serverSettings.queueDepth);
			quotaMid = Math.min(quotaMid, serverSettings.chunkSize);
			quotaHigh = Math.min(quotaHigh, serverSettings.bufferSize);
			// fullAttachments selects lastAction 3, otherwise 0. Both isLargeAttachment and
			// checkSpace branch on this value.
			BaseScreen.lastAction = serverSettings.fullAttachments ? (short) 3 : (short) 0;
		}
		composeType = params.composeType;
		// Only kinds other than 2, 3 and 4 take this branch, and of those only requests with
		// editExisting load the stored message.
		if (composeType != 2 && composeType != 4 && composeType != 3) {
			if (params.editExisting) {
				HeaderInfo header = store.getIndexStore().findMessageIn((short) 0, params.folderName, params.messageId);
				int folderIndex = store.getIndexStore().indexOfFolder((short) 0, params.folderName);
				if (header != null) {
					// The composeType field was copied before this point, so the header's encoding
					// only changes the request.
					params.composeType = header.encoding;
					params.originalId = header.messageReference;
					params.originalName = header.inReplyTo;
					// A message from Drafts becomes pendingFilePath, so saving replaces it. A
					// message from any other folder has its id placed in currentFolderName
					// instead.
					if (folderIndex == FolderInfo.DRAFTS_INDEX) {
						pendingFilePath = params.messageId;
					} else {
						BaseScreen.currentFolderName = params.messageId;
					}
					if (StringUtils.isNotEmpty(header.to)) {
						params.recipient = header.to;
					}
					if (StringUtils.isNotEmpty(header.cc)) {
						params.ccRecipients = header.cc;
					}
					if (StringUtils.isNotEmpty(header.bcc)) {
						params.bccRecipients = header.bcc;
					}
					if (StringUtils.isNotEmpty(header.subject)) {
						params.subject = AppUtils.identity(header.subject);
					}
					PagedBody messageBody = (PagedBody) store.getSyncState().fetchItem((short) 0, 0,
							params.messageId, params.folderName);
					// The body is the title of each cached page joined in order. It stays empty
					// when nothing is cached for the message.
					params.body = "";
					if (messageBody != null) {
						StringBuffer buffer = new StringBuffer();
						int partCount = messageBody.getPageCount();
						for (int i = 0; i < partCount; i++) {
							buffer.append(messageBody.getPage(params.name, i).title);
						}
						params.body = buffer.toString();
					}
					params.body = AppUtils.identity(params.body);
					params.fontStyle = header.priority;
					params.alignStyle = header.importance;
					if (signatureSettings != null) {
						params.hasSignature = params.body.indexOf(signatureSettings.name) >= 0;
					}
					if (header.hasAttachments) {
						AttachmentCache attachmentStore = SyncManager.getInstance().getSyncState();
						// Only names carrying flag 1 are loaded as attachments.
						String[] ids = header.namesWithFlag((short) 1);
						params.items = new Vector();
						if (ids != null) {
							for (int i = 0; i < ids.length; i++) {
								FileInfo record = attachmentStore.getItem((short) 0,
										SyncManager.getInstance().getSyncState().indexOfItem((short) 0, ids[i]));
								String name;
								// Without a file name, the name is the part of location after its
								// last '/'.
								if (!StringUtils.isNotEmpty(record.fileName)) {
									int pos;
									for (pos = record.location.length() - 1; record.location.charAt(pos) != '/' && pos > 0; pos--) {
									}
									pos++;
									name = record.location.substring(pos);
								} else {
									name = record.fileName;
								}
								boolean exists = false;
								String url = null;
								// keep only attachments whose local file is still present
								if (StringUtils.isNotEmpty(record.location)) {
									url = record.location + name;
									Connection connection = null;
									try {
										FileConnection fileConnection = (FileConnection) Connector.open(url);
										connection = fileConnection;
										if (fileConnection.exists()) {
											exists = true;
										}
									} catch (Exception e) {
									} finally {
										try {
											if (connection != null) {
												connection.close();
											}
										} catch (Exception e) {
										}
									}
								}
								if (exists) {
									FileEntry attachment = new FileEntry(name, url, record.size, false, true);
									params.items.addElement(attachment);
								}
							}
						}
					}
				}
			}
		} else {
			HeaderInfo header;
			if ((header = store.getIndexStore().findMessageIn((short) 0, params.originalId,
					params.originalName)) != null) {
				// Kind 2 fills an empty recipient from the original's reply-to address, or from
				// its sender when reply-to is empty.
				if (composeType == 2) {
					if (!StringUtils.isNotEmpty(params.recipient)) {
						if (StringUtils.isNotEmpty(header.replyTo)) {
							params.recipient = header.replyTo;
						} else {
							params.recipient = header.from;
						}
					}
				} else if (composeType == 4) {
					// For kind 4, ',' becomes ';', this account's address is removed, and the
					// "<|"/"|>" markers become a space and ';'. The sender or reply-to address is
					// put first, and "; ;" gaps collapse to ';'.
					String recipients = StringUtils.replace(header.to, ",", ";");
					recipients = StringUtils.replace(recipients, account.emailAddr, "");
					recipients = StringUtils.replace(recipients, "<|", " ");
					recipients = StringUtils.replace(recipients, "|>", ";");
					if (StringUtils.isNotEmpty(header.replyTo)) {
						params.recipient = header.replyTo + ";" + recipients;
						params.recipient = StringUtils.replace(params.recipient, "; ;", ";");
					} else {
						params.recipient = header.from + ";" + recipients;
						params.recipient = StringUtils.replace(params.recipient, "; ;", ";");
					}
					params.ccRecipients = header.cc;
					// Lowercasing both the list and the account's address lets the removal ignore
					// case, but the Cc text that remains is lowercase.
					String address = store.getStore().findAccountByName(params.name).emailAddr;
					params.ccRecipients = StringUtils.replace(params.ccRecipients.toLowerCase(),
							"<|" + address.toLowerCase() + "|>", "");
					params.ccRecipients = StringUtils.replace(params.ccRecipients, "<|", " ");
					params.ccRecipients = StringUtils.replace(params.ccRecipients, "|>", ";");
					params.ccRecipients = StringUtils.replace(params.ccRecipients, "; ;", ";");
				}
				String prefix;
				// Kind 3 uses FORWARD_PREFIX, kinds 2 and 4 use codeTable3, and a missing string
				// becomes an empty prefix.
				if (composeType != 2 && composeType != 4) {
					prefix = LocalizedStrings.getString(LanguageStrings.FORWARD_PREFIX);
				} else {
					prefix = LocalizedStrings.getCurrentString(LanguageStrings.codeTable3);
				}
				if (!StringUtils.isNotEmpty(prefix)) {
					prefix = "";
				}
				String subject;
				if ((subject = AppUtils.identity(header.subject)) == null) {
					subject = "";
				}
				// The prefix is added only when the subject does not already start with it, so
				// replying to a reply does not stack prefixes.
				if (!subject.startsWith(prefix)) {
					subject = prefix + subject;
				}
				// With a limit of 1000, a 1200-character subject keeps its first 997 characters
				// plus "...", giving exactly 1000.
				if (StringUtils.isNotEmpty(subject) && subject.length() > maxFieldLength) {
					subject = subject.substring(0, maxFieldLength - ellipsis.length()) + ellipsis;
				}
				// A subject already in the request wins over the derived one.
				if (params.subject == null) {
					params.subject = subject;
				}
			}
		}
		CameraCapture mediaCapability = (CameraCapture) ServiceRegistry
				.getService(mediaCapabilityClass == null
						? (mediaCapabilityClass = classForName("email40.app.camera.CameraCapture"))
						: mediaCapabilityClass);
		// Media is assumed only when the registry returns a CameraCapture that reports it is
		// supported.
		hasMedia = mediaCapability != null && mediaCapability.isSupported();
		if (event instanceof ServerConfig && event.getIntOrDefault("mExitCode", -1) == 0) {
			ServerConfig selection = (ServerConfig) event;
			String path = selection.errorInfo.getPath();
			FileEntry attachment = FileBrowser.createEntry(path.substring(path.lastIndexOf('/') + 1), "file://" + path);
			attachmentHelper.addItem(attachment);
		}
		// Preset attachments are taken out of the request before sendItems, so a later rebuild
		// does not add them again.
		if (params.attachments != null && params.attachments.size() > 0) {
			Vector preview = params.attachments;
			params.attachments = null;
			attachCounter = 0;
			attachmentHelper.sendItems(preview);
		}
		// A stored signatureText that differs from the account's current signature is replaced by
		// it in the body. Otherwise hasSignature records whether the current signature appears in
		// the body.
		if (StringUtils.isNotEmpty(params.signatureText) && signatureSettings != null) {
			if (params.signatureText.compareTo(signatureSettings.name) != 0) {
				params.body = StringUtils.replace(params.body, params.signatureText, signatureSettings.name);
				params.hasSignature = true;
			} else {
				params.hasSignature = params.body.indexOf(signatureSettings.name) >= 0;
			}
		} else if (StringUtils.isNotEmpty(params.body) && signatureSettings != null) {
			params.hasSignature = params.body.indexOf(signatureSettings.name) >= 0;
		} else {
			params.hasSignature = false;
		}
		// signatureText is kept only when a signature is counted as present in the body.
		if (params.hasSignature && signatureSettings != null) {
			params.signatureText = signatureSettings.name;
		} else {
			params.signatureText = null;
		}
		buildScreen();
		computeSize();
		// Read as (kind not 2, 3 or 4) or skipAttachmentPrompt. The flag is cleared here, so a
		// single return from the address book skips the prompt only once.
		if (composeType != 3 && composeType != 2 && composeType != 4 || params.skipAttachmentPrompt) {
			params.skipAttachmentPrompt = false;
			return;
		}
		Envelope reEvent = Envelope.ofValueWithMode(-1, 425, -1, null);
		NavigationController.getInstance().postEvent(reEvent);
	}

	/**
	 * Copies each field's text and the id of the focused item into the request, so a rebuild or a
	 * return from another screen can restore the input. The insert command calls it before opening
	 * the insert screen.
	 */
	public final void createBounds() {
		ContactSaveRequest params;
		(params = (ContactSaveRequest) this.params).recipient = readField(2, modeAppend);
		params.toText = readField(2, modeSet);
		params.ccRecipients = readField(5, modeAppend);
		params.ccText = readField(5, modeSet);
		params.bccRecipients = readField(6, modeAppend);
		params.bccText = readField(6, modeSet);
		params.subject = readField(3, modeNone);
		params.body = readField(4, modeNone);
		FormItem currentFocus;
		if (currentForm != null && (currentFocus = currentForm.getFocusItem()) != null) {
			params.put("mLastFocusedItemIndex", indexOfItem(currentFocus));
		}
	}

	/**
	 * Creates a fresh ItemScreen in this order: To, optional Cc and Bcc, the subject field,
	 * attachments, body, signature toggle, optional receipt toggle and kind label. It writes the
	 * request's values into the fields, applies any pending insert text and sets screenBuilt for
	 * setActive.
	 */
	private void buildScreen() {
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		screenBuilt = true;
		currentForm = new ItemScreen(this, "ComposeScreenUI");
		currentForm.setPageSize(250);
		currentForm.setLayoutFlags(20);
		currentForm.enableWrap(true);
		pickRecipientCommand = ItemScreen.createBackCommand(LocalizedStrings.getString((short) 664), 1);
		// The To field holds up to 1500 characters and joins the form only when toVisible is set.
		// toText, when present, overwrites the recipient text.
		toField = (TextInputItem) FormItem2.createItemWithMode(currentForm, LocalizedStrings.getString((short) 462), "", 1, 1500, true);
		if (StringUtils.isNotEmpty(params.recipient)) {
			writeField(2, params.recipient);
		}
		if (StringUtils.isNotEmpty(params.toText)) {
			writeField(2, params.toText);
		}
		if (params.toVisible) {
			currentForm.addItem(toField);
		}
		bodyField = (TextInputItem) FormItem2.createItemWithMode(currentForm, LocalizedStrings.getString((short) 414), "", 0,
				maxFieldLength, true);
		setFieldStyle(bodyField, params.fontStyle, params.alignStyle);
		String[] fromArray = new String[] { "" };
		quoteField = (TextInputItem) TextInputItem.createTextItem(currentForm, LocalizedStrings.getStringWithArgs((short) 433, fromArray), "",
				0, 5000, 5);
		String s;
		// The markers become a space and ';', so "Ann<|a@x|>" turns into "Ann a@x;".
		s = StringUtils.replace(StringUtils.isNotEmpty(params.ccRecipients) ? params.ccRecipients : "", "<|", " ");
		s = s.trim();
		s = StringUtils.replace(s, "|>", ";");
		ccField = (TextInputItem) FormItem2.createItemWithMode(currentForm, LocalizedStrings.getString((short) 411), "", 1, 1500, true);
		writeField(5, s);
		if (StringUtils.isNotEmpty(params.ccText)) {
			writeField(5, params.ccText);
		}
		s = StringUtils.isNotEmpty(params.bccRecipients) ? params.bccRecipients : "";
		s = StringUtils.replace(s, "<|", " ");
		s = StringUtils.replace(s, "|>", ";");
		bccField = (TextInputItem) FormItem2.createItemWithMode(currentForm, LocalizedStrings.getString((short) 410), "", 1, 1500, true);
		writeField(6, s);
		if (StringUtils.isNotEmpty(params.bccText)) {
			writeField(6, params.bccText);
		}
		// Cc and Bcc join the form when they were requested or when either list has content.
		// activeField 5 then makes Cc the default target for address-book picks.
		if (params.ccBccVisible || StringUtils.isNotEmpty(params.ccRecipients)
				|| StringUtils.isNotEmpty(params.bccRecipients)) {
			currentForm.addItem(ccField);
			currentForm.addItem(bccField);
			params.activeField = 5;
			params.ccBccVisible = true;
		}
		currentForm.addItem(bodyField);
		if (currentItem == null) {
			currentItem = bodyField;
		}
		// Each attachment gets an AvatarItem after the list header. focusField and indexOfItem
		// count these in form order, starting from id 10.
		if (params.items != null && params.items.size() > 0) {
			int[] customKeys = new int[] { 1122304, 1122304, 1122304 };
			attachmentList = FormItem2.newTextItem(currentForm, LocalizedStrings.getString((short) 398), false, true);
			currentForm.addItem(attachmentList);
			for (int i = 0; i < params.items.size(); i++) {
				FileEntry attachment = (FileEntry) params.items.elementAt(i);
				AvatarItem attachmentItem = new AvatarItem(attachment, currentForm, customKeys, true);
				currentForm.addItem(attachmentItem);
			}
		}
		currentForm.addItem(quoteField);
		signatureToggle = CheckItem.create(currentForm, LocalizedStrings.getString((short) 431),
				new String[] { LocalizedStrings.getString((short) 249), LocalizedStrings.getString((short) 250) },
				new int[] { 1125153, 1125152 });
		currentForm.addItem(signatureToggle);
		signatureToggle.setChecked(signatureEnabled, false);
		email40.app.account3.AccountInfo account;
		AccountDescriptor serverSettings;
		// The receipt toggle exists only when the server settings allow read receipts. Otherwise
		// it stays null, and saveDraft and sendNow treat the receipt as requested.
		if ((account = store.getStore().findAccountByName(params.name)) != null
				&& (serverSettings = (AccountDescriptor) session.findItemById(account.providerId)) != null
				&& serverSettings.readReceipts) {
			receiptToggle = CheckItem.create(currentForm, LocalizedStrings.getString((short) 449),
					new String[] { LocalizedStrings.getString((short) 249), LocalizedStrings.getString((short) 250) },
					new int[] { 1125153, 1125152 });
			currentForm.addItem(receiptToggle);
			receiptToggle.setChecked(receiptDefault, false);
		}
		String attachLabel = null;
		// Kinds 2 and 4 get one label, kind 3 another, and other kinds none. splitText breaks the
		// label into several items.
		if (composeType != 2 && composeType != 4) {
			if (composeType == 3) {
				attachLabel = LocalizedStrings.getString((short) 427);
			}
		} else {
			attachLabel = LocalizedStrings.getString((short) 447);
		}
		if (StringUtils.isNotEmpty(attachLabel)) {
			FormItem[] forwardItems = FormItem2.splitText(currentForm, attachLabel, false, true, -1,
					false, 0, false);
			for (int i = 0; i < forwardItems.length; i++) {
				currentForm.addItem(forwardItems[i]);
			}
		}
		// For kind 3 with lastAction 0, the original's flag-1 attachment names are stored in
		// folderPath.
		if (composeType == 3 && BaseScreen.lastAction == 0) {
			FolderManager messages;
			HeaderInfo header;
			BaseScreen.folderPath = (header = (messages = store.getIndexStore()).findMessageIn((short) 0,
					params.originalId, params.originalName)).namesWithFlag((short) 1);
		}
		String subject = StringUtils.isNotEmpty(params.subject) ? params.subject : "";
		// text returned by the insert screen goes in at the remembered caret position
		if (StringUtils.isNotEmpty(params.insertText) && params.insertTarget == 1) {
			// Subject "Hello" with position 2 and insert text "XY " gives "HeXY llo", and the
			// caret goes to 2 + 3 = 5. Position 0 puts the text first.
			String prefix = params.insertPosition > 0 ? subject.substring(0, params.insertPosition) : "";
			String suffix = params.insertPosition > 0 ? subject.substring(params.insertPosition) : subject;
			subject = prefix + params.insertText + suffix;
		}
		writeField(3, subject);
		if (StringUtils.isNotEmpty(params.insertText) && params.insertTarget == 1) {
			bodyField.setCaret(params.insertPosition + params.insertText.length());
			currentForm.setFocus(bodyField);
		}
		// Assumes the account was found; its application account supplies the signature.
		AccountInfo signature = (AccountInfo) account.getApplicationAccount();
		String body = "";
		// A signature is added only when enabled and not already present, after two newlines, so
		// body "Hi" with signature "Sam" becomes "Hi\n\nSam". An empty body becomes "\n\nSam".
		if (StringUtils.isNotEmpty(params.body)) {
			if (signatureEnabled && !params.hasSignature) {
				body = params.body + signatureSeparator + signature.name;
				params.hasSignature = true;
				params.signatureText = signature.name;
			} else {
				body = params.body;
			}
		} else if (signatureEnabled && !params.hasSignature) {
			body = signatureSeparator + signature.name;
			params.hasSignature = true;
			params.signatureText = signature.name;
		}
		if (StringUtils.isNotEmpty(params.insertText) && params.insertTarget == 2) {
			String prefix = params.insertPosition > 0 ? body.substring(0, params.insertPosition) : "";
			String suffix = params.insertPosition > 0 ? body.substring(params.insertPosition) : body;
			// When the insert goes to the very start of a body that is only the signature, a
			// newline keeps the inserted text on its own line.
			if (!StringUtils.isNotEmpty(prefix) && body.equals(signature.name)) {
				params.insertText = params.insertText + "\n";
			}
			body = prefix + params.insertText + suffix;
		}
		writeField(4, body);
		if (StringUtils.isNotEmpty(params.insertText) && params.insertTarget == 2) {
			quoteField.setCaret(params.insertPosition + params.insertText.length());
			currentForm.setFocus(quoteField);
		}
		// Index 0 means no focus was saved, so the focus chosen here is recorded.
		if (params.getIntOrDefault("mLastFocusedItemIndex", 0) == 0) {
			currentItem = currentForm.getFocusItem();
			params.put("mLastFocusedItemIndex", indexOfItem(currentItem));
		}
		// Clearing the text stops a later rebuild from inserting it again.
		params.insertText = null;
	}

	/**
	 * Keeps exactly one of the two Cc/Bcc commands in the menu: okCommand2 (hide) while the fields
	 * are visible, showCcBccCommand otherwise.
	 */
	private void updateCommands() {
		ContactSaveRequest params;
		if ((params = (ContactSaveRequest) this.params).ccBccVisible) {
			currentForm.removeExtraObject(showCcBccCommand, false);
			currentForm.addExtraObject(okCommand2);
			return;
		}
		currentForm.removeExtraObject(okCommand2, false);
		currentForm.addExtraObject(showCcBccCommand);
	}

	/**
	 * Creates the command objects and places them in the menu and on the soft keys, ending with
	 * updateCommands. It uses currentForm, so it must run after buildScreen, and it expects the
	 * store's current account to exist.
	 */
	public final void computeSize() {
		email40.app.account3.AccountInfo account = store.getStore().findAccountByName(store.getAccountName());
		AccountDescriptor serverSettings = (AccountDescriptor) session.findItemById(account.providerId);
		backCommand2 = ItemScreen.cmdBack;
		helpCommand2 = ItemScreen.createCommand(LocalizedStrings.getString((short) 728), 13);
		currentForm.addExtraObject(helpCommand2);
		showCcBccCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 501), 10);
		okCommand2 = ItemScreen.createCommand(LocalizedStrings.getString((short) 506), 10);
		addBodyCommand = ItemScreen.createBackCommand(LocalizedStrings.getString((short) 537), 2);
		addSignatureCommand = ItemScreen.createBackCommand(LocalizedStrings.getString((short) 537), 2);
		styleCommands = new Vector();
		boldCommand = ItemScreen.createCommand(LocalizedStrings.getString(LanguageStrings.FONT_STYLE), 21);
		smallTextCommand = ItemScreen.createCommand(LocalizedStrings.getString(LanguageStrings.FONT_SMALL), 22);
		largeTextCommand = ItemScreen.createCommand(LocalizedStrings.getString(LanguageStrings.FONT_LARGE), 24);
		mediumTextCommand = ItemScreen.createCommand(LocalizedStrings.getString(LanguageStrings.FONT_MEDIUM), 23);
		styleCommands.addElement(boldCommand);
		styleCommands.addElement(smallTextCommand);
		styleCommands.addElement(largeTextCommand);
		leftAlignCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 571), 29);
		centerAlignCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 572), 30);
		rightAlignCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 569), 31);
		justifyCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 570), 32);
		removeAttachCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 483), LocalizedStrings.getString((short) 722), 5);
		addRecipientCommand = ItemScreen.createBackCommand(LocalizedStrings.getString((short) 756), 3);
		sourceCommand = currentForm.createCommand(LocalizedStrings.getString((short) 725));
		doneCommand = currentForm.createCommand(LocalizedStrings.getString((short) 807));
		currentForm.setLeftCommand(backCommand2, false);
		sendCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 743), LocalizedStrings.getString((short) 509), 4);
		currentForm.addExtraObject(sendCommand, false);
		currentForm.setRightCommand(sendCommand);
		Vector voiceMediaCommands = new Vector();
		photoCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 482), 7);
		String mediaVersion;
		// An empty media version property, or one reading "null", means no recording. Only the
		// photo command is offered then.
		hasMedia = !StringUtils.isEmpty(mediaVersion = System.getProperty("microedition.media.version"))
				&& !mediaVersion.trim().equals("null");
		if (hasMedia) {
			recordCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 485), 8);
			mediaCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 723), LocalizedStrings.getString((short) 499), 6);
			voiceMediaCommands.addElement(mediaCommand);
			voiceMediaCommands.addElement(photoCommand);
			voiceMediaCommands.addElement(recordCommand);
			currentForm.addExtraObject(voiceMediaCommands, false);
		} else {
			currentForm.addExtraObject(photoCommand, false);
		}
		cancelCommand2 = ItemScreen.createCommand(LocalizedStrings.getString((short) 508), 9);
		currentForm.addExtraObject(cancelCommand2, false);
		// Bit 8 of the server's format flags enables the font-size menu.
		if ((serverSettings.formatFlags & 8) == 8) {
			currentForm.addExtraObject(styleCommands, false);
			updateStyleMenu();
		}
		optionsCommand = ItemScreen.createCommand(LocalizedStrings.getString((short) 476), 11);
		currentForm.addExtraObject(optionsCommand, false);
		addressBookCommand = ItemScreen.createBackCommand(LocalizedStrings.getString((short) 763),
				LocalizedStrings.getString((short) 531), 12);
		currentForm.addExtraObject(addressBookCommand, false);
		updateCommands();
	}

	/**
	 * Takes results from other screens and stores them in the request before the form is rebuilt
	 * from it.
	 */
	public final void onStart(IntMap event) {
		if (event instanceof ProfileData) {
			ProfileData personResult = (ProfileData) event;
			ContactSaveRequest params = (ContactSaveRequest) this.params;
			if (StringUtils.isNotEmpty(personResult.selectedAddress)) {
				String field;
				// activeField 2 selects the To text, 5 the Cc text, and any other value the Bcc
				// text.
				switch (params.activeField) {
					case 2 :
						field = params.toText;
						break;
					case 5 :
						field = params.ccText;
						break;
					default :
						field = params.bccText;
						break;
				}
				// The picked address is appended after ';' unless the text already contains it.
				// For example, "a@x" plus "b@y" gives "a@x;b@y".
				if (!StringUtils.isNotEmpty(field)) {
					field = personResult.selectedAddress;
				} else if (field.indexOf(personResult.selectedAddress) == -1) {
					field += ";" + personResult.selectedAddress;
				}
				switch (params.activeField) {
					case 2 :
						params.toText = field;
						break;
					case 5 :
						params.ccText = field;
						break;
					default :
						params.bccText = field;
						break;
				}
			}
		}
		if (event instanceof ContactSaveRequest) {
			ContactSaveRequest result = (ContactSaveRequest) event;
			ContactSaveRequest params = (ContactSaveRequest) this.params;
			if (StringUtils.isNotEmpty(result.insertText)) {
				// Returned text gets a trailing space. An empty result sets "", which buildScreen
				// treats as nothing to insert.
				params.insertText = result.insertText + " ";
				return;
			}
			params.insertText = "";
		}
	}

	/**
	 * After the base activation, kind 1 sends at once. Otherwise it shows one deferred item in
	 * priority order: the size list, a pending alert, or the initial focus after a build.
	 */
	public final void setActive(int direction, boolean redrawMenus) {
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		super.setActive(direction, redrawMenus);
		if (params.composeType == 1) {
			// Exit code 0 is set before sending. A successful sendNow shows a progress dialog and
			// returns.
			params.put("mExitCode", 0);
			if (sendNow()) {
				showForm(DialogFactory.createProgressDialog((short) 2, null, this, true,
						new String[] { LocalizedStrings.getString((short) 910) }));
				return;
			}
		} else {
			if (resumePending) {
				resumePending = false;
				showList(1, false, LocalizedStrings.getString((short) 807), LocalizedStrings.getString((short) 728), 3);
				FormItem[] itemList = FormItem2.splitText(listScreen, LocalizedStrings.getString((short) 409), false,
						true, ItemScreen.itemColor, true, 0, false);
				for (int i = 0; i < itemList.length; i++) {
					listScreen.addItem(itemList[i]);
				}
				long limit;
				String[] items;
				// offer only the size options below the attachments' total size in KB
				if ((limit = TransferQueue.getCurrentSize(attachmentHelper) / 1024L) >= quotaMid) {
					sizeChoice = -1;
					items = new String[] { LocalizedStrings.getStringWithArgs((short) 489, new String[] { "50" }),
							LocalizedStrings.getStringWithArgs((short) 487, new String[] { "150" }),
							LocalizedStrings.getStringWithArgs((short) 486, new String[] { "300" }) };
				} else if (limit > 350L) {
					sizeChoice = 4;
					items = new String[] { LocalizedStrings.getStringWithArgs((short) 489, new String[] { "50" }),
							LocalizedStrings.getStringWithArgs((short) 487, new String[] { "150" }),
							LocalizedStrings.getStringWithArgs((short) 486, new String[] { "300" }),
							LocalizedStrings.getStringWithArgs((short) 488, new String[] { String.valueOf(limit) }) };
				} else if (limit > 180L) {
					sizeChoice = 3;
					items = new String[] { LocalizedStrings.getStringWithArgs((short) 489, new String[] { "50" }),
							LocalizedStrings.getStringWithArgs((short) 487, new String[] { "150" }),
							LocalizedStrings.getStringWithArgs((short) 488, new String[] { String.valueOf(limit) }) };
				} else {
					sizeChoice = 2;
					items = new String[] { LocalizedStrings.getStringWithArgs((short) 489, new String[] { "50" }),
							LocalizedStrings.getStringWithArgs((short) 488, new String[] { String.valueOf(limit) }) };
				}
				for (int i = 0; i < items.length && i < items.length; i++) {
					listScreen.addItem(FormItem2.createSingleChoice(listScreen, items[i]));
				}
				// The entry labels ride along as the list's user data.
				listScreen.setUserData(items);
				setListVisible(true);
				return;
			}
			if (errorPending) {
				errorPending = false;
				showAlert(pendingCode, pendingTitle, pendingText, pendingHint, pendingExtra);
				return;
			}
			if (screenBuilt) {
				screenBuilt = false;
				// Focus order: a pending insert target (2 selects id 4, 1 selects id 3), then the
				// saved focus index, then the body for kinds 2 and 4 that have a recipient, and
				// otherwise To.
				if (params.insertTarget != 0) {
					if (params.insertTarget == 2) {
						focusField(4);
					} else if (params.insertTarget == 1) {
						focusField(3);
					}
					params.insertTarget = 0;
					return;
				}
				if (params.getIntOrDefault("mLastFocusedItemIndex", 0) != 0) {
					focusField(((Integer) params.get("mLastFocusedItemIndex")).intValue());
					return;
				}
				if (StringUtils.isNotEmpty(params.recipient) && (composeType == 2 || composeType == 4)) {
					focusField(4);
					return;
				}
				focusField(2);
			}
		}
	}

	/**
	 * Returns whether the event was handled. It covers contact lookup results, send status and
	 * progress for the request in cachedData, upload results, a repeated send, the attachment
	 * prompt (425) and the low-memory message (474).
	 */
	public final boolean handleEvent(Envelope event) {
		boolean eventHandled = false;
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		// Count-6 events of type 415 or 422 deliver results for the contact lookup that
		// addRecipientCommand starts.
		if (event.count == 6) {
			if (event.type == 415 || event.type == 422) {
				eventHandled = true;
				if (event.payload instanceof ClientRequest) {
					ClientRequest syncEvent = (ClientRequest) event.payload;
					Vector items = AccountStore.getInstance().getEntriesFor(syncEvent);
					// With stateAddFirst, three or more entries open the picker under the subject
					// field, and fewer start a second query for the same word. A stateAddSecond
					// reply drops that query and starts a third. The stateAddThird reply shows the
					// picker or a no-contacts alert. Each final step resets pickerState.
					if (pickerState == stateAddFirst && items.size() >= 3) {
						recipientPicker = new AddressBookQuickFindScreen(items, bodyField.getBounds().y, this,
								sourceCommand);
						BaseController.activeController.setData(recipientPicker);
						pickerState = 0;
					} else if (pickerState == stateAddFirst && items.size() < 3) {
						Vector emailVector = new Vector();
						emailVector.addElement(editState.query);
						AccountStore.getInstance().queryEntries((short) 4, (short) 12, emailVector, false, (short) 12,
								(short) 24, (short) 1, true, false, (short) 10, true);
						pickerState = stateAddSecond;
					} else if (pickerState == stateAddSecond) {
						AccountStore.getInstance().removeQuery(editState.query);
						Vector emailVector = new Vector();
						emailVector.addElement(editState.query);
						pickerState = stateAddThird;
						AccountStore.getInstance().queryEntries((short) 15, (short) 12, emailVector, false, (short) 8,
								(short) 8, (short) 1, true, false, (short) 3, true);
					} else if (pickerState == stateAddThird) {
						if (items.size() <= 0) {
							showAlert(1114674, LocalizedStrings.getString(LanguageStrings.NO_CONTACTS_FOUND), LocalizedStrings.getString((short) 778),
									null, 1);
						} else {
							recipientPicker = new AddressBookQuickFindScreen(items,
									currentForm.getFocusItem().getBounds().getBottom() + 1, this, sourceCommand);
							BaseController.activeController.setData(recipientPicker);
						}
						pickerState = 0;
					}
				}
			}
		} else if (event.count == 1 && event.payload instanceof EmailClientRequest) {
			EmailClientRequest request;
			// Only events whose request payload equals cachedData are considered; any other
			// count-1 request event returns false at once.
			if (!(request = (EmailClientRequest) event.payload).payload.equals(BaseScreen.cachedData)) {
				return false;
			}
			if (event.type == 200) {
				eventHandled = true;
			} else if (event.type == 201) {
				// Type 201 ends the send and clears the form. If a send was confirmed, it shows an
				// alert (special text for flag 50002) or the event's error, then resets the
				// statics.
				eventHandled = true;
				clearForm(true);
				if (BaseScreen.confirmPending) {
					if (event.flags == 50002) {
						showAlert(1123648, LocalizedStrings.getString((short) 209), LocalizedStrings.getString((short) 778), null, 12);
					} else {
						showErrorFor(event);
					}
					BaseScreen.resetStatics();
					refreshStatus();
				}
			} else if (event.type == 104) {
				eventHandled = true;
				EmailClientRequest progress;
				if ((progress = (EmailClientRequest) event.payload) != null && isCacheable()) {
					// The label combines the parts sent so far with the request's timeout value.
					progressLabel = LocalizedStrings.getStringWithArgs((short) 906, new String[] { String.valueOf(params.sentCount),
							String.valueOf(progress.timeout) });
					updateProgress("PBAR", progress.timestamps, progressLabel, false);
				}
			} else if (event.type == 457) {
				eventHandled = true;
				// Type 457 counts one more sent part before updating the label.
				params.sentCount++;
				EmailClientRequest progress;
				if ((progress = (EmailClientRequest) event.payload) != null && isCacheable()) {
					progressLabel = LocalizedStrings.getStringWithArgs((short) 906, new String[] { String.valueOf(params.sentCount),
							String.valueOf(progress.timeout) });
					updateProgress("PBAR", progress.timestamps, progressLabel, false);
				}
			} else if (event.type == 208) {
				ClientRequest report = (ClientRequest) event.payload;
				eventHandled = true;
				clearForm(true);
				// Only status 200 shows the timed confirmation, but the statics are reset either
				// way.
				if (report.status == 200) {
					showTimedAlert(1123651, LocalizedStrings.getString((short) 854), 2, 9);
					refreshStatus();
				}
				BaseScreen.resetStatics();
			}
		}
		if (event.type == 451) {
			eventHandled = true;
			attachmentHelper.onUploadResult(event.payload);
		} else if (event.type == 452 && alertId == 2010) {
			eventHandled = true;
			alertId = -1;
			if (BaseScreen.confirmPending) {
				onCommand(sendCommand, currentForm.getFocusItem(), currentForm);
			}
		} else if (event.type == 425) {
			eventHandled = true;
			boolean showPrompt = true;
			alertId = 13;
			String messageText = null;
			if (composeType != 2 && composeType != 4) {
				if (composeType == 3) {
					if (checkSpace()) {
						if (BaseScreen.lastAction != 3) {
							if (BaseScreen.lastAction == 0) {
								messageText = LocalizedStrings.getString((short) 264);
								if (isLargeAttachment()) {
									showPrompt = true;
								} else {
									showPrompt = false;
									BaseScreen.retryEnabled = true;
								}
							}
						} else {
							messageText = LocalizedStrings.getString((short) 265);
							if (isLargeAttachment()) {
								showPrompt = true;
								if (hasBadge(params.name)) {
									showPrompt = false;
								}
							} else {
								BaseScreen.retryEnabled = true;
								showPrompt = false;
							}
						}
					} else {
						showPrompt = false;
					}
				}
			} else if (BaseScreen.lastAction == 3) {
				messageText = LocalizedStrings.getString((short) 269);
				if (isLargeAttachment()) {
					showPrompt = true;
					if (hasBadge(params.name)) {
						showPrompt = false;
					}
				} else {
					BaseScreen.retryEnabled = true;
					showPrompt = false;
				}
			} else if (BaseScreen.lastAction == 0) {
				BaseScreen.retryEnabled = false;
				showPrompt = false;
			}
			if (showPrompt) {
				showAlert(1123649, messageText, LocalizedStrings.getString((short) 778), LocalizedStrings.getString((short) 728), 13);
			}
		}
		// Event 474 shows the low-memory message and sets alertId 15, so the next answer leaves
		// through that case.
		if (event.type == 474) {
			showMessageById(50040);
			alertId = 15;
		}
		return eventHandled;
	}

	/**
	 * Kinds 2, 3 and 4 navigate to screen 4; every other kind goes back.
	 */
	private void applyStatusChange() {
		if (composeType != 2 && composeType != 4 && composeType != 3) {
			navigator.goBack();
			return;
		}
		navigator.navigateTo(4);
	}

	/**
	 * handleCommand returns two flags. The first routes the command to the alertId switch; the
	 * second picks the positive path where a case checks it. Any other command is matched against
	 * this screen's commands.
	 */
	public final void onCommand(Command cmd, FormItem field, ItemScreen form) {
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		boolean[] affirmative = super.handleCommand(cmd);
		// pendingId 3 means the file dialog is showing. Its answer goes straight to the attachment
		// helper.
		if (pendingId == 3) {
			attachmentHelper.finishSending(okCommand == cmd);
			return;
		}
		if (affirmative[0]) {
			switch (alertId) {
				case 1 :
					if (affirmative[1]) {
					}
					break;
				case 2 :
					// Alert 2 lets the attachment helper remove the current item, passing the
					// answer along.
					attachmentHelper.removeCurrentItem(affirmative[1]);
					break;
				case 4 :
					if (affirmative[1]) {
						// Alert 4 saves the draft and leaves with exit code 1, unless memory was
						// short.
						saveDraft();
						// saveDraft sets pendingId 15 when memory is low. In that case the screen
						// stays, and the close event below takes over.
						if (pendingId != 15) {
							if (BaseController.isSuspended()) {
								BaseController.activeController.resume();
							}
							params.put("mExitCode", 1);
							applyStatusChange();
						}
					}
					break;
				case 5 :
					if (affirmative[1]) {
						// Alert 5 confirms dropping Cc and Bcc text that is not empty.
						hideCcBcc(params);
					}
					break;
				case 6 :
					if (affirmative[1]) {
						// Alert 6 clears the To field and removes it from the form.
						currentItem = quoteField;
						writeField(2, "");
						currentForm.removeItem(toField, false);
						params.toVisible = false;
					}
					break;
				case 9 :
					getDefaultCommand();
					applyStatusChange();
					break;
				case 11 :
				case 12 :
					getDefaultCommand();
					applyStatusChange();
					break;
				case 13 :
					// Alert 13 answers the attachment prompt. Yes sets retryEnabled for kind 3
					// with lastAction 0 or 3, or for kinds 2 and 4 with lastAction 3. No leaves
					// the screen for kind 3, and for kinds 2 and 4 with lastAction 3 clears
					// keepState and retryEnabled.
					if (affirmative[1]) {
						if (composeType != 2 && composeType != 4) {
							if (composeType == 3
									&& (BaseScreen.lastAction == 0 || BaseScreen.lastAction == 3)) {
								BaseScreen.retryEnabled = true;
							}
							break;
						}
						if (BaseScreen.lastAction == 3) {
							BaseScreen.retryEnabled = true;
						}
						break;
					}
					if (composeType != 2 && composeType != 4) {
						if (composeType == 3) {
							applyStatusChange();
						}
						break;
					}
					if (BaseScreen.lastAction == 3) {
						BaseScreen.keepState = false;
						BaseScreen.retryEnabled = false;
					}
					break;
				case 14 :
					this.navigator.goBack();
					break;
				case 15 : {
					// Alert 15 follows the low-memory message: both ids are cleared and the screen
					// closes with exit code 1.
					pendingId = -1;
					alertId = -1;
					if (BaseController.isSuspended()) {
						BaseController.activeController.resume();
					}
					params.put("mExitCode", 1);
					applyStatusChange();
					break;
				}
				default :
					break;
			}
			getDefaultCommand();
			// A saveDraft that found low memory leaves pendingId 15, so event 474 is posted to
			// show the message.
			if (pendingId == 15) {
				Envelope closeEvent = Envelope.ofValue(474, 201, new EmailClientRequest());
				NavigationController.getInstance().postEvent(closeEvent);
				return;
			}
		} else {
			// Cancel saves the draft with exit code 1 and goes back. When memory is short it posts
			// event 474 instead.
			if (cmd == cancelCommand2) {
				params.put("mExitCode", 1);
				saveDraft();
				if (pendingId != 15) {
					this.navigator.goBack();
					return;
				}
				Envelope closeEvent = Envelope.ofValue(474, 201, new EmailClientRequest());
				NavigationController.getInstance().postEvent(closeEvent);
				return;
			}
			// extraCommand is the right soft key of the send progress dialog.
			if (cmd == extraCommand) {
				finishPending(true);
				return;
			}
			if (cmd == doneCommand) {
				TextInputItem items = null;
				// The picked match goes into the field recorded in mLastFocusedItemIndex (2, 5 or
				// 6). The picker is then removed either way.
				switch (params.getIntOrDefault("mLastFocusedItemIndex", -1)) {
					case 2 :
						items = toField;
						break;
					case 5 :
						items = ccField;
						break;
					case 6 :
						items = bccField;
						break;
					default :
						break;
				}
				if (items != null) {
					addRecipient(items);
				}
				DisplayManager.getInstance().remove(recipientPicker);
				recipientPicker = null;
				return;
			}
			if (cmd == sourceCommand) {
				getDefaultCommand();
				DisplayManager.getInstance().remove(recipientPicker);
				recipientPicker = null;
				return;
			}
			if (cmd == null) {
				clearForm(true);
				this.navigator.goBack();
				return;
			}
			if (cmd == sendCommand) {
				// At least one recipient is required before sendNow. Attachments on this message,
				// or a kind 3 original with attachments, get a progress bar whose part counter
				// restarts at 0; other messages get a plain progress dialog.
				if (validateRecipients(false)) {
					params.put("mExitCode", 0);
					if (sendNow()) {
						String messageText;
						// Without the network the message waits in the queue. The text says so.
						if (CommunicationManager.isOffline()) {
							messageText = LocalizedStrings.getCurrentString(LanguageStrings.codeTable131);
						} else {
							messageText = LocalizedStrings.getCurrentString(LanguageStrings.codeTable132);
						}
						HeaderInfo header = store.getIndexStore().findMessageIn((short) 0, params.originalId,
								params.originalName);
						ItemScreen sendForm;
						if (params.items != null && params.items.size() > 0
								|| header != null && header.hasAttachments && params.composeType == 3) {
							progressLabel = messageText;
							sendForm = DialogFactory.createSimpleProgressDialog("PBAR", progressLabel, this);
							extraCommand = new Command(LocalizedStrings.getString((short) 728), 1, 1);
							sendForm.setRightCommand(extraCommand);
							params.sentCount = 0;
						} else {
							sendForm = DialogFactory.createProgressDialog((short) 2, null, this, true, messageText);
						}
						if (extraCommand == null) {
							extraCommand = new Command(LocalizedStrings.getString((short) 728), 1, 1);
						}
						sendForm.setRightCommand(extraCommand);
						BaseScreen.confirmPending = true;
						showForm(sendForm);
						// The progress value is reset before newOffset.
						BaseScreen.progressValue = BaseScreen.defaultProgress;
						newOffset();
					}
				}
				return;
			}
			if (cmd == addressBookCommand) {
				ProfileData recipientEvent;
				(recipientEvent = new ProfileData()).folderName = LocalizedStrings.getString((short) 380);
				recipientEvent.alias = LocalizedStrings.getString((short) 370);
				this.navigator.navigateWithParams(10, recipientEvent);
				return;
			}
			if (cmd == backCommand2 || cmd == helpCommand2) {
				// Leaving a draft with content opens the alert-4 popup. okCommand saves through
				// case 4, and confirmCommand reaches the discard branch at the end of this method.
				// An empty draft simply leaves with exit code 1.
				if (!isDraftEmpty()) {
					alertForm = DialogFactory.createPopUp(1114673, LocalizedStrings.getString((short) 270), null, this, false,
							false, false, true);
					alertId = 4;
					okCommand = new Command(LocalizedStrings.getString((short) 827), 1, 1);
					cancelCommand = new Command(LocalizedStrings.getString((short) 725), 1, 1);
					confirmCommand = new Command(LocalizedStrings.getString((short) 777), 1, 1);
					alertForm.addExtraObject(okCommand, false);
					alertForm.addExtraObject(confirmCommand, false);
					alertForm.setRightCommand(cancelCommand);
					BaseController.activeController.setData(alertForm);
					return;
				}
				refreshStatus();
				params.put("mExitCode", 1);
				this.navigator.goBack();
				return;
			}
			if (cmd == showCcBccCommand) {
				// Cc and Bcc are attached to the form and inserted before the subject field, then
				// Cc takes the focus and becomes the address-book target.
				ccField.setScreen(currentForm);
				bccField.setScreen(currentForm);
				currentForm.insertBefore(ccField, bodyField, false);
				currentForm.insertBefore(bccField, bodyField, false);
				currentForm.relayout();
				currentItem = ccField;
				currentForm.setFocus(ccField);
				params.activeField = 5;
				params.ccBccVisible = true;
				currentForm.relayout();
				// The editors of the fields shown take their place and the focus.
				currentForm.updateMediaItems();
				updateCommands();
				return;
			}
			if (cmd == okCommand2) {
				// Hiding fields that still hold text asks first through alert 5.
				if (cmd == okCommand2
						&& (getFieldText(5).trim().length() > 0 || getFieldText(6).trim().length() > 0)) {
					showAlert(1114673, LocalizedStrings.getString((short) 267), LocalizedStrings.getString((short) 827), LocalizedStrings.getString((short) 777),
							5);
					return;
				}
				hideCcBcc(params);
				return;
			}
			if (cmd == addBodyCommand || cmd == addSignatureCommand) {
				// Saves the field texts, records the target (1 for the subject, 2 for the body)
				// and the caret there, then opens screen 21. Its result comes back through onStart
				// and is spliced in by buildScreen.
				createBounds();
				ContactSaveRequest attachmentParams;
				(attachmentParams = new ContactSaveRequest()).editExisting = false;
				attachmentParams.name = ((ContactSaveRequest) this.params).name;
				attachmentParams.editable = false;
				if (cmd == addBodyCommand) {
					params.insertTarget = 1;
					params.insertPosition = bodyField.getCaretOffset();
				} else {
					params.insertTarget = 2;
					params.insertPosition = quoteField.getCaretOffset();
				}
				this.navigator.navigateWithParams(21, attachmentParams);
				return;
			}
			if (cmd == addRecipientCommand) {
				// Saves the focus index and starts the first contact query for the typed word;
				// handleEvent carries on from there.
				AccountStore.getInstance().openAccount(params.name);
				params.put("mLastFocusedItemIndex", indexOfItem(currentForm.getFocusItem()));
				Vector overflowCommands = new Vector();
				overflowCommands.addElement(editState.query);
				pickerState = stateAddFirst;
				AccountStore.getInstance().queryEntries((short) 15, (short) 12, overflowCommands, false, (short) 8,
						(short) 8, (short) 1, true, false, (short) 3, true);
				return;
			}
			if (cmd == pickRecipientCommand) {
				AccountStore.getInstance().openAccount(params.name);
				ProfileData recipientEvent;
				(recipientEvent = new ProfileData()).name = params.name;
				// The address book picks an address for this message instead of starting another.
				recipientEvent.pickMode = true;
				this.navigator.navigateWithParams(12, recipientEvent);
				params.skipAttachmentPrompt = true;
				return;
			}
			if (cmd == optionsCommand) {
				ProfileData recipientEvent;
				(recipientEvent = new ProfileData()).token = params.name;
				this.navigator.navigateWithParams(26, recipientEvent);
				return;
			}
			// When the handler exists and is not closed, the helper shows its warning. When it is
			// closed, alert 8 is shown.
			if (hasMedia && cmd == recordCommand) {
				BaseHandler handler;
				if ((handler = BaseHandler.getInstance()) != null) {
					if (!handler.isClosed()) {
						attachmentHelper.showWarning();
						return;
					}
					showAlert(1123649, LocalizedStrings.getString((short) 314), LocalizedStrings.getString((short) 778), null, 8);
				}
				return;
			}
			if (cmd == photoCommand) {
				attachmentHelper.startUpload();
				return;
			}
			if (cmd == removeAttachCommand) {
				attachmentHelper.showErrorAlert();
				return;
			}
			// Font commands set fontStyle 1, 3 or 5 (small, medium, large), but only when bit 8 of
			// the format flags is set. The style images and the style menu are then refreshed.
			if (cmd == smallTextCommand || cmd == mediumTextCommand || cmd == largeTextCommand
					|| cmd == leftAlignCommand || cmd == centerAlignCommand || cmd == rightAlignCommand
					|| cmd == justifyCommand) {
				email40.app.account3.AccountInfo account = store.getStore().findAccountByName(store.getAccountName());
				AccountDescriptor serverSettings;
				if (((serverSettings = (AccountDescriptor) session.findItemById(account.providerId)).formatFlags
						& 8) == 8) {
					if (cmd == smallTextCommand) {
						params.fontStyle = 1;
					} else if (cmd == mediumTextCommand) {
						params.fontStyle = 3;
					} else if (cmd == largeTextCommand) {
						params.fontStyle = 5;
					}
					setFieldStyle(bodyField, params.fontStyle, params.alignStyle);
					updateStyleMenu();
				}
				return;
			}
			if (cmd == leftAlignCommand || cmd == centerAlignCommand || cmd == rightAlignCommand
					|| cmd == justifyCommand) {
				email40.app.account3.AccountInfo account = store.getStore().findAccountByName(store.getAccountName());
				AccountDescriptor serverSettings;
				if (((serverSettings = (AccountDescriptor) session.findItemById(account.providerId)).formatFlags
						& 0x10) == 16) {
					if (cmd == leftAlignCommand) {
						params.alignStyle = 1;
					} else if (cmd == centerAlignCommand) {
						params.alignStyle = 2;
					} else if (cmd == rightAlignCommand) {
						params.alignStyle = 3;
					} else if (cmd == justifyCommand) {
						params.alignStyle = 0;
					}
					setFieldStyle(bodyField, params.fontStyle, params.alignStyle);
				}
				return;
			}
			if (alertId == 4 && cmd == confirmCommand) {
				// A discard removes the stored copy only for new messages, not edits.
				if (!params.editExisting && StringUtils.isNotEmpty(pendingFilePath)) {
					deleteDraft(pendingFilePath, true);
				}
				if (BaseController.isSuspended()) {
					BaseController.activeController.resume();
				}
				getDefaultCommand();
				refreshStatus();
				params.put("mExitCode", 1);
				this.navigator.goBack();
			}
		}
	}

	/**
	 * Font style 1 or 5 replaces the group with the single medium command. Any other style shows
	 * the group of bold, small and large commands and hides medium.
	 */
	private void updateStyleMenu() {
		ContactSaveRequest params;
		switch ((params = (ContactSaveRequest) this.params).fontStyle) {
			case 1 :
			case 5 :
				if (currentForm.hasExtraObject(styleCommands)) {
					currentForm.removeExtraObject(styleCommands);
				}
				if (!currentForm.hasExtraObject(mediumTextCommand)) {
					currentForm.addExtraObject(mediumTextCommand);
					return;
				}
				break;
			default :
				if (!currentForm.hasExtraObject(styleCommands)) {
					currentForm.addExtraObject(styleCommands);
				}
				if (currentForm.hasExtraObject(mediumTextCommand)) {
					currentForm.removeExtraObject(mediumTextCommand);
				}
				break;
		}
	}

	/**
	 * Empties Cc and Bcc, removes them from the form, and makes To both the focus and the
	 * address-book target.
	 */
	private void hideCcBcc(ContactSaveRequest params) {
		writeField(5, "");
		writeField(6, "");
		currentItem = toField;
		currentForm.setFocus(currentItem);
		currentForm.removeItem((FormItem) null, false);
		currentForm.removeItem(ccField, false);
		currentForm.removeItem((FormItem) null, false);
		currentForm.removeItem((FormItem) null, false);
		currentForm.removeItem(bccField, false);
		params.activeField = 2;
		params.ccBccVisible = false;
		currentForm.relayout();
		updateCommands();
	}

	/**
	 * A draft is empty when To, Cc, Bcc and the subject are empty, there are no attachments, and
	 * the body is empty or holds only the enabled signature.
	 */
	private boolean isDraftEmpty() {
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		email40.app.account3.AccountInfo account;
		AccountInfo signatureSettings = (AccountInfo) (account = SyncManager.getInstance().getStore()
				.findAccountByName(params.name)).getApplicationAccount();
		boolean emptyDraft = true;
		String fieldContent = readField(2, modeNone);
		String ccFieldContent = readField(5, modeNone);
		String bccFieldContent = readField(6, modeNone);
		String subjectContent = readField(3, modeNone);
		String bodyContent = readField(4, modeNone);
		if (StringUtils.isNotEmpty(fieldContent) || StringUtils.isNotEmpty(ccFieldContent)
				|| StringUtils.isNotEmpty(bccFieldContent) || StringUtils.isNotEmpty(subjectContent)
				|| params.items != null && params.items.size() > 0) {
			emptyDraft = false;
		}
		// a body holding nothing but the signature still counts as empty
		if (StringUtils.isNotEmpty(bodyContent)) {
			if (signatureSettings.enabled) {
				int positionOnly;
				// For body "\n\nSam" with signature "Sam", removing it leaves "\n\n". Newlines
				// become spaces and trimming leaves "", so the draft still counts as empty.
				if ((positionOnly = bodyContent.indexOf(signatureSettings.name)) >= 0) {
					String signature = bodyContent.substring(positionOnly, positionOnly + signatureSettings.name.length());
					String body = StringUtils.replace(bodyContent, signature.trim(), "");
					body = body.replace('\n', ' ');
					body = body.trim();
					if (StringUtils.isNotEmpty(body)) {
						emptyDraft = false;
					}
				} else {
					emptyDraft = false;
				}
			} else {
				emptyDraft = false;
			}
		}
		return emptyDraft;
	}

	private void addRecipient(TextInputItem field) {
		String fieldText = readField(indexOfItem(field), modeSet);
		String part1 = fieldText.substring(0, editState.start);
		Vector list = new Vector();
		int position;
		while ((position = part1.indexOf(';')) >= 0) {
			String item = part1.substring(0, position);
			if ((item = item.trim()).length() > 0) {
				list.addElement(item);
			}
			part1 = part1.substring(position + 1);
		}
		list.addElement(recipientPicker.firstMatch);
		String part2 = fieldText.substring(editState.end, fieldText.length());
		while ((position = part2.indexOf(';')) >= 0) {
			String item = part2.substring(0, position);
			if ((item = item.trim()).length() > 0) {
				list.addElement(item);
			}
			part2 = part2.substring(position + 1);
		}
		part1 = "";
		for (int i = 0; i < list.size(); i++) {
			String item = (String) list.elementAt(i);
			part1 += item + "; ";
		}
		writeFieldMode(indexOfItem(field), part1, modeSet);
		// A cursor of -1 invalidates the cached autocomplete result, so the next getCommands
		// recomputes it.
		editState.cursor = -1;
		currentForm.setRightCommand(pickRecipientCommand);
	}

	/**
	 * Finds the word around the caret between ';' separators and stores it as the query with its
	 * offsets. The result is cached per text and caret position.
	 */
	private boolean prepareAutoComplete(TextInputItem field) {
		String fieldText = readField(indexOfItem(field), modeSet);
		int curPos = field.getCaretOffset();
		boolean currentlyAvailable = curPos == editState.cursor && editState.text.compareTo(fieldText) == 0;
		if (currentlyAvailable)
			return editState.matched;
		editState.text = fieldText;
		editState.cursor = curPos;
		editState.matched = false;
		if (StringUtils.isNotEmpty(fieldText)) {
			int position;
			String currentText;
			int lastSemi;
			currentText = fieldText.substring(curPos, fieldText.length());
			if ((position = currentText.indexOf(';')) < 0) {
				position = currentText.length();
			}
			String inlineText = currentText.substring(0, position);
			currentText = fieldText.substring(0, curPos);
			while ((lastSemi = currentText.indexOf(';')) >= 0) {
				currentText = currentText.substring(lastSemi + 1, currentText.length());
			}
			// strip the left-to-right and right-to-left marks from the typed word
			String query = StringUtils.removeChar(8207,
					StringUtils.removeChar(8206, (currentText + inlineText).trim()));
			editState.query = query;
			// Only a non-empty word that is not yet a valid address counts as a match.
			editState.matched = !EmailUtils.isValidAddress(editState.query) && StringUtils.isNotEmpty(editState.query);
			if (editState.matched) {
				editState.start = curPos - currentText.length();
				editState.end = curPos + inlineText.length();
				ccField.requestRepaint();
			}
		}
		return editState.matched;
	}

	/**
	 * Builds the context commands for the focused item and sets the right soft key to match.
	 */
	public final Vector getCommands(FormItem field, ItemScreen form) {
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		if (this.currentItem != field) {
			this.currentItem = field;
		}
		Vector commands = new Vector(1);
		if (needsWidthUpdate) {
			toField.moveCaretToEnd();
			ccField.moveCaretToEnd();
			bccField.moveCaretToEnd();
			needsWidthUpdate = false;
		}
		// In the picker, the only command is done, and firstMatch follows the focused entry's
		// link.
		if (form == recipientPicker) {
			commands.addElement(doneCommand);
			recipientPicker.firstMatch = field.getLink();
			return commands;
		}
		// The subject and body fields get send on the right key, and other non-recipient items get
		// none. Recipient fields get add-recipient when autocomplete matches, otherwise
		// pick-recipient, which also records the field as activeField.
		if (field != toField && field != ccField && field != bccField) {
			if (field != bodyField && field != quoteField) {
				currentForm.setRightCommand(null);
			} else {
				currentForm.setRightCommand(sendCommand);
			}
		} else if (prepareAutoComplete((TextInputItem) field)) {
			commands.addElement(addRecipientCommand);
			currentForm.setRightCommand(addRecipientCommand);
		} else {
			commands.addElement(pickRecipientCommand);
			if (field == toField) {
				params.activeField = 2;
			}
			if (field == ccField) {
				params.activeField = 5;
			}
			if (field == bccField) {
				params.activeField = 6;
			}
			currentForm.setRightCommand(pickRecipientCommand);
		}
		if (field == bodyField) {
			commands.addElement(addBodyCommand);
		} else if (field == quoteField) {
			commands.addElement(addSignatureCommand);
		}
		if (field instanceof AvatarItem) {
			commands.addElement(removeAttachCommand);
		}
		return commands;
	}

	/**
	 * The signature toggle adds or removes the signature in the body text before any quoted
	 * section. The receipt toggle updates the static default. A null field restores send on the
	 * right key, and action 256 refocuses a text input.
	 */
	public final void onItemEvent(FormItem field, int action) {
		if (field == signatureToggle && field != null) {
			ContactSaveRequest params = (ContactSaveRequest) this.params;
			email40.app.account3.AccountInfo account;
			AccountInfo signatureSettings = (AccountInfo) (account = store.getStore()
					.findAccountByName(params.name)).getApplicationAccount();
			String bodyText = readField(4, modeNone);
			boolean textChanged = false;
			boolean checked;
			signatureEnabled = checked = signatureToggle.isChecked();
			// the quoted original starts after three line breaks and its header line
			int quotePosition = bodyText.indexOf(StringUtils.NEWLINE + StringUtils.NEWLINE + StringUtils.NEWLINE
					+ LocalizedStrings.getString((short) 441));
			// Without a quote marker the whole body is edited.
			String quotSection = "";
			if (quotePosition >= 0) {
				quotSection = bodyText.substring(quotePosition, bodyText.length());
				bodyText = bodyText.substring(0, quotePosition);
			}
			if (checked) {
				params.signatureMode = 1;
				if (StringUtils.isNotEmpty(bodyText) && bodyText.indexOf(signatureSettings.name) < 0) {
					int lastLF = 0;
					// Counts the trailing newlines. "Hi\n" has one, which is below the separator's
					// two, so the result is "Hi\n\n\nSam". "Hi\n\n" gets no separator and becomes
					// "Hi\n\nSam".
					for (int i = bodyText.length() - 1; i >= 0 && '\n' == bodyText.charAt(i); i--) {
						lastLF += 1;
					}
					bodyText = bodyText + (lastLF < signatureSeparator.length() ? signatureSeparator : "")
							+ signatureSettings.name;
					params.signatureText = signatureSettings.name;
					textChanged = true;
				} else if (!StringUtils.isNotEmpty(bodyText)) {
					bodyText = signatureSeparator + signatureSettings.name;
					params.signatureText = signatureSettings.name;
					textChanged = true;
				}
			} else {
				params.signatureMode = 2;
				// Unchecking removes every occurrence of the signature text from the part before
				// the quote.
				if (StringUtils.isNotEmpty(bodyText) && bodyText.indexOf(signatureSettings.name) >= 0) {
					bodyText = StringUtils.replace(bodyText, signatureSettings.name, "");
					textChanged = true;
					params.signatureText = null;
				}
				params.signatureText = null;
			}
			if (textChanged) {
				if (quotePosition >= 0) {
					bodyText += quotSection;
				}
				// The body field is rewritten only when the text changed, with the quoted section
				// put back.
				quoteField.setText2(bodyText);
			}
		} else if (receiptToggle != null && field == receiptToggle) {
			receiptDefault = receiptToggle.isChecked();
		} else if (field == null && currentForm != null) {
			currentForm.setRightCommand(sendCommand);
		}
		FormItem focusedItem;
		if (field == null && action == 256 && currentForm != null && (focusedItem = currentForm.getFocusItem()) instanceof TextInputItem) {
			((TextInputItem) focusedItem).onFocusGained(true);
		}
	}

	/**
	 * Moves focus to a field id: 2 To, 3 subject, 4 body, 5 Cc, 6 Bcc, and 10 upward the
	 * attachments in form order. Id 1 sets focus to null.
	 */
	protected final void focusField(int fieldId) {
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		FormItem newFocusItem = toField;
		switch (fieldId) {
			case 0 :
				break;
			case 1 :
				newFocusItem = null;
				break;
			case 2 :
				newFocusItem = toField;
				break;
			case 3 :
				newFocusItem = bodyField;
				break;
			case 4 :
				newFocusItem = quoteField;
				break;
			case 5 :
				newFocusItem = ccField;
				break;
			case 6 :
				newFocusItem = bccField;
				break;
			// An id outside the attachment range leaves focus on the To field. For example, 11
			// selects the second AvatarItem.
			default :
				// ids from 10 upwards address the attachment items in order
				if (params.items != null) {
					int offset = fieldId - 10;
					if (0 <= offset && offset < params.items.size()) {
						// Walks the items through each one's parent link, starting at the first
						// item and stopping before the last.
						for (FormItem item = currentForm.getFirstItem(); item != null
								&& item != currentForm.getLastItem(); item = item.parent) {
							if (item instanceof AvatarItem) {
								if (offset == 0) {
									newFocusItem = item;
									break;
								}
								offset--;
							}
						}
					}
				}
				break;
		}
		currentForm.setFocus(newFocusItem);
	}

	/**
	 * Maps an item back to its id, the inverse of focusField. Null and unknown items give 0, and
	 * the second AvatarItem gives 11.
	 */
	protected final int indexOfItem(Object field) {
		int itemType = 0;
		if (field == null) {
			return 0;
		}
		if (field == null) {
			itemType = 1;
		} else if (field == toField) {
			itemType = 2;
		} else if (field == bodyField) {
			itemType = 3;
		} else if (field == quoteField) {
			itemType = 4;
		} else if (field == ccField) {
			itemType = 5;
		} else if (field == bccField) {
			itemType = 6;
		} else if (field instanceof AvatarItem) {
			itemType = 10;
			for (FormItem item = currentForm.getFirstItem(); item != null
					&& item != currentForm.getLastItem(); item = item.parent) {
				if (item instanceof AvatarItem) {
					if (field == item) {
						return itemType;
					}
					itemType++;
				}
			}
		}
		return itemType;
	}

	private String getFieldText(int index) {
		return readField(index, modeNone);
	}

	/**
	 * Returns the text of a field id: 2 To, 3 subject field, 4 body field, 5 Cc, 6 Bcc; other ids
	 * give "". For ids 2, 5 and 6, every mode returns the item's whole text.
	 */
	private String readField(int field, short mode) {
		String text = "";
		switch (field) {
			case 1 :
				text = ((TextInputItem) null).getText();
				break;
			case 2 :
			case 5 :
			case 6 : {
				TextInputItem item;
				if (field == 5) {
					item = ccField;
				} else if (field == 6) {
					item = bccField;
				} else {
					item = toField;
				}
				if (mode != modeSet) {
					if (mode == modeAppend) {
						text = item.getText();
						break;
					}
					if (StringUtils.isNotEmpty(item.getText())) {
						text = item.getText();
						break;
					}
				}
				text = item.getText();
				break;
			}
			case 3 :
				text = bodyField.getText();
				break;
			case 4 :
				text = quoteField.getText();
				break;
			default :
				break;
		}
		return text;
	}

	private void writeField(int field, String value) {
		writeFieldMode(field, value, modeSet);
	}

	/**
	 * For recipient fields, modeSet replaces the text and modeAppend inserts it at the end, and
	 * any mode then puts the caret at the value's length. A null recipient field is skipped. Ids 3
	 * and 4 always replace the text.
	 */
	private void writeFieldMode(int field, String value, short mode) {
		switch (field) {
			case 1 :
				((TextInputItem) null).setText2(value);
				return;
			case 2 :
			case 5 :
			case 6 : {
				TextInputItem item;
				if (field == 5) {
					item = ccField;
				} else if (field == 6) {
					item = bccField;
				} else {
					item = toField;
				}
				if (item != null) {
					if (mode == modeSet) {
						item.setText2(value);
					} else if (mode == modeAppend) {
						item.insertString(value, item.getText().length());
					}
					item.setCaret(value.length());
				}
				break;
			}
			case 3 :
				bodyField.setText2(value);
				return;
			case 4 :
				quoteField.setText2(value);
				return;
			default :
				break;
		}
	}

	/**
	 * Passes when any of To, Cc or Bcc has text. Kind 4 passes even when all three are empty;
	 * otherwise an alert is shown.
	 */
	private boolean validateRecipients(boolean compactMode) {
		boolean validates = true;
		if (!StringUtils.isNotEmpty(readField(2, modeNone))) {
			if (!StringUtils.isNotEmpty(readField(5, modeNone))) {
				if (!StringUtils.isNotEmpty(readField(6, modeNone)) && composeType != 4) {
					validates = false;
					showAlert(1114674, LocalizedStrings.getString((short) 337), LocalizedStrings.getString((short) 778), null, 1);
				}
			}
		}
		return validates;
	}

	private String findInvalidAddress(String address) {
		ContactSaveRequest params;
		String accountId = (params = (ContactSaveRequest) this.params).name;
		email40.app.account3.AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(accountId);
		while (true) {
			String preparedAddress = address.trim();
			int emailAddressDelimiterIndex = preparedAddress.indexOf(';');
			int recipientDelimiterIndex = preparedAddress.indexOf(',');
			// ';' is used when present, ',' otherwise, and the earlier ',' wins when both appear.
			if (emailAddressDelimiterIndex < 0) {
				emailAddressDelimiterIndex = recipientDelimiterIndex;
			}
			if (emailAddressDelimiterIndex < 0 && StringUtils.isNotEmpty(preparedAddress)) {
				if (!EmailUtils.isValidAddress(preparedAddress)) {
					return preparedAddress;
				}
				account.addRecentAddress(preparedAddress);
				AccountStore.getInstance().refresh((short) 1);
				return null;
			}
			if (emailAddressDelimiterIndex < 0) {
				break;
			}
			// A separator at index 0 skips the empty segment. A list ending in ';' ends the loop
			// with null.
			if (emailAddressDelimiterIndex > 0) {
				if (recipientDelimiterIndex >= 0 && recipientDelimiterIndex < emailAddressDelimiterIndex) {
					emailAddressDelimiterIndex = recipientDelimiterIndex;
				}
				String emailAddress = preparedAddress.substring(0, emailAddressDelimiterIndex);
				if (StringUtils.isNotEmpty(emailAddress)) {
					if (!EmailUtils.isValidAddress(emailAddress)) {
						return emailAddress;
					}
					account.addRecentAddress(emailAddress);
					AccountStore.getInstance().refresh((short) 1);
				}
			}
			address = preparedAddress.substring(emailAddressDelimiterIndex + 1, preparedAddress.length());
		}
		return null;
	}

	/**
	 * Font styles 1 and 5 and alignments 1 to 3 map to image ids; any other value passes 0 in its
	 * slot.
	 */
	private static void setFieldStyle(TextInputItem field, short fontStyle, short alignStyle) {
		int fontStyleValue = 0;
		int alignStyleValue = 0;
		switch (fontStyle) {
			case 1 :
				fontStyleValue = 1051186;
				break;
			case 5 :
				fontStyleValue = 1051184;
				break;
			default :
				break;
		}
		switch (alignStyle) {
			case 1 :
				alignStyleValue = 1051457;
				break;
			case 2 :
				alignStyleValue = 1051458;
				break;
			case 3 :
				alignStyleValue = 1051459;
				break;
			default :
				break;
		}
		field.setImageIds(new int[] { fontStyleValue, alignStyleValue });
	}

	/**
	 * Returns the new outbox uid, or null when the draft is empty or memory is short. On low
	 * memory it only sets pendingId 15 for the caller to check.
	 */
	private String saveDraft() {
		// The memory check comes first, so callers can test pendingId 15 right after the call.
		if (!BaseScreen.hasFreeSpace()) {
			pendingId = 15;
			return null;
		}
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		FolderManager folder = SyncManager.getInstance().getIndexStore();
		email40.app.account3.AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(params.name);
		if (isDraftEmpty()) {
			return null;
		}
		short type = params.composeType;
		String protocolId = account.sessionId;
		int dsnPolicy = folder.indexOfFolder((short) 0, params.folderName);
		String cc = readField(5, modeNone);
		String bcc = readField(6, modeNone);
		String to = readField(2, modeNone);
		String subject = readField(3, modeNone);
		String body = readField(4, modeNone);
		String accountName = account.emailAddr;
		String displayName = account.fullName;
		String replyToText = "";
		// Without a receipt toggle the receipt is requested.
		boolean receipt = receiptToggle != null ? receiptToggle.isChecked() : true;
		String originalId = "";
		String originalFN = "";
		Vector attachments = new Vector();
		// Each attachment becomes a FileInfo with its parent path, name, size cast to int and MIME
		// type.
		if (params.items != null) {
			for (int attachmentIndex = 0; attachmentIndex < params.items.size(); attachmentIndex++) {
				FileEntry attachment = (FileEntry) params.items.elementAt(attachmentIndex);
				FileInfo media;
				(media = new FileInfo()).location = attachment.getParentPath();
				media.fileName = attachment.getName();
				media.displayName = attachment.getName();
				media.size = (int) attachment.getSize();
				media.attached = true;
				media.mimeType = attachment.getMimeType();
				media.hasMimeType = media.mimeType != null;
				attachments.addElement(media);
			}
		}
		// The original's id, folder name and reply-to are filled only when both the folder and the
		// message can be found.
		if (StringUtils.isNotEmpty(params.originalName) && StringUtils.isNotEmpty(params.originalId)) {
			int originalUid = folder.indexOfFolder((short) 0, params.originalId);
			FolderInfo originalFt = folder.getFolderAt((short) 0, originalUid);
			HeaderInfo originalEh;
			if ((originalEh = folder.findMessage((short) 0, originalUid, params.originalName)) != null
					&& originalFt != null) {
				originalId = originalEh.id;
				originalFN = originalFt.name;
				replyToText = originalEh.replyTo;
			}
		}
		String outboxUid;
		// After a successful compose, the previously stored copy is passed to deleteDraft with the
		// delete flag false.
		if (StringUtils.isNotEmpty(outboxUid = EmailLogic.getInstance().composeMessageAlt(type, protocolId, (short) 0,
				accountName, displayName, replyToText, subject, to, cc, bcc, body, receipt, params.fontStyle,
				params.alignStyle, (short) 0, attachments, originalId, originalFN, BaseScreen.keepState))
				&& StringUtils.isNotEmpty(pendingFilePath)) {
			String oldFilePath = pendingFilePath;
			deleteDraft(oldFilePath, false);
		}
		// When the edited message came from the outbox, its id is handed to getAltValue, and
		// currentFolderName is cleared if it held that id.
		if (StringUtils.isNotEmpty(outboxUid) && dsnPolicy == FolderInfo.OUTBOX_INDEX) {
			EmailLogic.getInstance().getAltValue(params.name, params.messageId, (short) 0, false);
			if (StringUtils.isNotEmpty(params.messageId) && params.messageId.equals(BaseScreen.currentFolderName)) {
				BaseScreen.currentFolderName = null;
			}
		}
		// pendingFilePath becomes the new uid, or null when compose returned nothing.
		pendingFilePath = outboxUid;
		refreshStatus();
		return outboxUid;
	}

	/**
	 * Passes the uid, the account name and the delete flag to getAltValue. The account name is
	 * null when the request is not a ContactSaveRequest.
	 */
	private void deleteDraft(String outdatedUid, boolean delete) {
		ContactSaveRequest composeParams = null;
		if (params instanceof ContactSaveRequest) {
			composeParams = (ContactSaveRequest) params;
		}
		String accountId = composeParams != null ? composeParams.name : null;
		EmailLogic.getInstance().getAltValue(accountId, outdatedUid, (short) 0, delete);
	}

	/**
	 * Returns false when the screen is busy caching, memory is short (after posting event 474),
	 * the draft is empty, or an address is invalid. Otherwise it sends and returns processFolder's
	 * result.
	 */
	private boolean sendNow() {
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		if (isCacheable()) {
			return false;
		}
		if (!BaseScreen.hasFreeSpace()) {
			Envelope event = Envelope.ofValue(474, 201, new EmailClientRequest());
			NavigationController.getInstance().postEvent(event);
			return false;
		}
		if (isDraftEmpty()) {
			return false;
		}
		boolean sendMessage = true;
		String cc = readField(5, modeNone);
		String bcc = readField(6, modeNone);
		String invalidTo = findInvalidAddress(readField(2, modeNone));
		String invalidCc = findInvalidAddress(cc);
		String invalidBcc = findInvalidAddress(bcc);
		// The alert names the first invalid address, checking To, then Cc, then Bcc.
		if (invalidTo != null || invalidCc != null || invalidBcc != null) {
			String initialText;
			if (invalidTo != null) {
				initialText = invalidTo;
			} else if (invalidCc != null) {
				initialText = invalidCc;
			} else {
				initialText = invalidBcc;
			}
			showAlert(1114674, LocalizedStrings.getStringWithArgs((short) 334, new String[] { initialText }), LocalizedStrings.getString((short) 778),
					null, 1);
			sendMessage = false;
		}
		if (!sendMessage)
			return false;
		// Any stored copy is handed to getAltValue and forgotten before the message goes out.
		if (StringUtils.isNotEmpty(pendingFilePath)) {
			EmailLogic.getInstance().getAltValue(params.name, pendingFilePath, (short) 0, false);
			pendingFilePath = null;
		}
		boolean receipt = receiptToggle != null ? receiptToggle.isChecked() : true;
		sendMessage(readField(2, modeNone), readField(5, modeNone), readField(6, modeNone),
				readField(3, modeNone), readField(4, modeNone), params.items, receipt, params.fontStyle,
				params.alignStyle, params.composeType, params.originalName, params.originalId, (short) 0,
				params.name);
		return processFolder(params.name);
	}

	/**
	 * True when the data still to fetch exceeds 102400 bytes. For lastAction 0, a body of 80000
	 * bytes whose last page index is 30000 leaves 50000; an attachment of 60000 that is not yet
	 * attached brings the total to 110000, which is large.
	 */
	private boolean isLargeAttachment() {
		boolean ret = false;
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		PagedBody eb = (PagedBody) store.getSyncState().fetchItem((short) 0, 0, params.originalName,
				params.originalId);
		// With lastAction 3 only the body's total length counts.
		if (BaseScreen.lastAction == 3) {
			if (eb != null && eb.getTotalLength() > 102400L) {
				ret = true;
			}
		} else if (BaseScreen.lastAction == 0) {
			long bytes;
			if (eb == null) {
				bytes = 0L;
			} else if (hasPendingData(params.name)) {
				int bodyPartCount = eb.getPageCount();
				BodyPage bodyParts = eb.getPage(params.name, bodyPartCount - 1);
				bytes = eb.getTotalLength() - bodyParts.pageIndex;
			} else {
				bytes = 0L + eb.getTotalLength();
			}
			FolderManager messages;
			HeaderInfo eh;
			if ((BaseScreen.folderPath = (eh = (messages = store.getIndexStore()).findMessageIn((short) 0,
					params.originalId, params.originalName)).namesWithFlag((short) 1)) != null) {
				for (int index = 0; index < BaseScreen.folderPath.length; index++) {
					int attachmentId = store.getSyncState().indexOfItem((short) 0, BaseScreen.folderPath[index]);
					FileInfo attachment = store.getSyncState().getItem((short) 0, attachmentId);
					if (!attachment.attached) {
						bytes += (long) attachment.size;
					}
				}
			}
			if (bytes > 102400L) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Rejects originals over 5242880 bytes (body plus attachments), then checks the store has room
	 * for the bytes still to fetch. On failure it shows a message, sets alertId 14 and returns
	 * false.
	 */
	private boolean checkSpace() {
		boolean resourceExceeded = false;
		long total = 0L;
		long memory = 0L;
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		PagedBody eb;
		if ((eb = (PagedBody) store.getSyncState().fetchItem((short) 0, 0, params.originalName,
				params.originalId)) != null) {
			if (BaseScreen.lastAction == 3) {
				resourceExceeded = eb.getTotalLength() > 5242880L;
				if (!hasPendingData(params.name)) {
					memory = eb.getTotalLength();
				}
			} else if (BaseScreen.lastAction == 0) {
				FolderManager messages;
				HeaderInfo eh;
				if ((BaseScreen.folderPath = (eh = (messages = store.getIndexStore()).findMessageIn((short) 0,
						params.originalId, params.originalName)).namesWithFlag((short) 1)) != null) {
					for (int index = 0; index < BaseScreen.folderPath.length; index++) {
						int attachmentId = store.getSyncState().indexOfItem((short) 0, BaseScreen.folderPath[index]);
						FileInfo attachment;
						if ((attachment = store.getSyncState().getItem((short) 0, attachmentId)) != null) {
							total += (long) attachment.size;
							if (!attachment.attached) {
								memory += (long) attachment.size;
							}
						}
					}
				}
				// With lastAction 0 the limit covers all attachment sizes plus the body, while
				// memory counts only unattached parts and the body still to fetch.
				resourceExceeded = total + eb.getTotalLength() > 5242880L;
				if (hasPendingData(params.name)) {
					int bodyPartCount = eb.getPageCount();
					BodyPage bodyParts = eb.getPage(params.name, bodyPartCount - 1);
					memory += eb.getTotalLength() - bodyParts.pageIndex;
				} else {
					memory += eb.getTotalLength();
				}
			}
		}
		if (resourceExceeded) {
			showAlert(1114674, LocalizedStrings.getString((short) 248), LocalizedStrings.getString((short) 778), null, 14);
			return false;
		}
		boolean enoughSpace = true;
		if (memory > -1L) {
			AttachmentCache attachmentStore;
			long used = (attachmentStore = store.getSyncState()).totalSize((short) 0);
			long capacity;
			// keep about 1000 KB of the store free after the download
			long reserved = (capacity = AttachmentCache.currentSize()) - 1024000L;
			boolean checkReserve = true;
			// Example: capacity 3000000 gives a reserve limit of 1976000. Used 1500000 plus 600000
			// fits the capacity but exceeds that limit, so items are flushed, then the mail store
			// is reset, before the message is shown.
			if (capacity > -1L && used + memory > capacity) {
				showMessageById(50026);
				enoughSpace = false;
				checkReserve = false;
			}
			if (checkReserve && capacity > -1L && used + memory > reserved) {
				attachmentStore.flushItems((short) 0);
				if (attachmentStore.totalSize((short) 0) + memory > reserved) {
					MailStore.getInstance().reset();
					if (attachmentStore.totalSize((short) 0) + memory > reserved) {
						showMessageById(50025);
						enoughSpace = false;
					}
				}
			}
		}
		if (!enoughSpace) {
			alertId = 14;
			return false;
		}
		return true;
	}

	/**
	 * When the app was opened for a compose or share action, the active controller selects item 1
	 * and refreshes.
	 */
	private static void refreshStatus() {
		if (AppUtils.isComposeAction() || AppUtils.isShareAction()) {
			BaseController.activeController.selectItem((short) 1);
			BaseController.activeController.refresh();
			// The link is done once its message is sent or left.
			AppUtils.resetDeepLink();
		}
	}

	/**
	 * The order matters: release the old items, rebuild the form from the request, add the
	 * commands, then activate again so the initial focus is picked.
	 */
	protected final void computeCacheKey() {
		releaseScreen(true);
		buildScreen();
		computeSize();
		setActive(1, false);
	}

	protected final void destroy() {
		releaseScreen(false);
	}

	/**
	 * A rebuild clears the existing form's items and commands; otherwise the base screen is
	 * destroyed. Each field is then detached from its screen and dropped.
	 */
	private void releaseScreen(boolean rebuild) {
		if (!rebuild) {
			super.destroy();
		} else {
			currentForm.clearItems();
			currentForm.clearCommands();
			currentForm.reset();
		}
		if (toField != null) {
			toField.setScreen((ItemScreen) null);
			toField = null;
		}
		if (bccField != null) {
			bccField.setScreen((ItemScreen) null);
			bccField = null;
		}
		if (quoteField != null) {
			quoteField.setScreen((ItemScreen) null);
			quoteField = null;
		}
		if (bodyField != null) {
			bodyField.setScreen((ItemScreen) null);
			bodyField = null;
		}
		if (ccField != null) {
			ccField.setScreen((ItemScreen) null);
			ccField = null;
		}
		attachmentList = null;
		footerBar = null;
		headerBar = null;
		System.gc();
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, so the lookup needs no checked exception.
	 */
	static Class classForName(String clsName) {
		try {
			return Class.forName(clsName);
		} catch (ClassNotFoundException err) {
			throw new NoClassDefFoundError(err.getMessage());
		}
	}
}
