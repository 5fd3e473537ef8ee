package email40.app.account2;

import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;

import email40.app.attachments.Attachment;
import email40.app.attachments.AttachmentFactory;
import email40.app.attachments.AttachmentItem;
import email40.app.config.DeviceLimits;
import email40.app.config.AccountDescriptor;
import email40.app.config.AccountInfo;
import email40.app.html.BaseController;
import email40.app.core.ContactsManager;
import email40.app.html.EmailUtils;
import email40.app.core.OutboxManager;
import email40.app.account3.Account;
import email40.app.account3.FileInfo;
import email40.app.account3.AttachmentCache;
import email40.app.data.BodyPart;
import email40.app.data.DataManager;
import email40.app.account3.SyncManager;
import email40.app.data.Folder;
import email40.app.account3.PagedBody;
import email40.app.account3.HeaderInfo;
import email40.app.account3.FolderManager;
import email40.app.delivery.DeliveryReport;
import email40.app.events.EventBus;
import email40.app.events.EventData;
import email40.app.events.EventMessage;
import email40.app.lang.StringIds;
import email40.app.lang.Strings;
import email40.app.protocol.MailRequest;
import email40.app.protocol.SyncResult;
import email40.app.registry.ServiceRegistry;
import email40.app.text.TextConverter;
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
	private String pendingFilePath = null;

	private AutoCompleteState editState = new AutoCompleteState(this);

	private short composeType;

	private FormItem headerItem = null;

	private FormItem footerItem = null;

	private TextInputItem signatureField = null;

	private TextInputItem toField = null;

	private TextInputItem bodyField = null;

	private TextInputItem quoteField = null;

	private TextInputItem ccField = null;

	private TextInputItem bccField = null;

	private TextItem footerBar = null;

	private TextItem headerBar = null;

	FormItem attachmentList = null;

	protected boolean resumePending = false;

	int selectedSizeIndex = -1;

	int sizeChoice = -1;

	/**
	 * Static, so the choice is shared by every compose screen for the life of the process.
	 */
	private static boolean signatureEnabled = false;

	private static boolean advancedEnabled = false;

	private static boolean receiptDefault = true;

	private AddressBookQuickFindScreen recipientPicker = null;

	private short pickerState = 0;

	/**
	 * Stages of the recipient search handled in handleEvent.
	 */
	private static short stateIdle = 0;

	private static short stateAddFirst = 1;

	private static short stateAddSecond = 2;

	private static short stateAddThird = 3;

	/**
	 * Read and write modes for recipient fields.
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

	private int maxFieldLength = 1000;

	private static String ellipsis = "...";

	private boolean hasMedia = false;

	protected boolean errorPending = false;

	private boolean screenBuilt = false;

	protected int pendingCode;

	protected String pendingTitle;

	protected String pendingText;

	protected String pendingHint;

	protected int pendingExtra;

	private TransferQueue attachmentHelper;

	int attachCounter = 0;

	/**
	 * Each quota is the lower of the device and server limits.
	 */
	int quotaLow = 0;

	int quotaMid = 0;

	int quotaHigh = 0;

	private String signatureSeparator = "\n\n";

	private boolean needsWidthUpdate = true;

	private static Class mediaCapabilityClass;

	static Class classRef;

	public ComposeScreen(EventData ownerEvent, EventData event) {
		super(7, ownerEvent, event);
		attachmentHelper = new TransferQueue(this, this);
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		Account account = store.getStore().findAccountByName(params.name);
		AccountInfo signatureSettings = null;
		AccountDescriptor serverSettings = null;
		DeviceLimits limits = (DeviceLimits) DataManager.getInstance().getDeviceLimits();
		if (account != null) {
			signatureSettings = (AccountInfo) account.getApplicationAccount();
			serverSettings = (AccountDescriptor) session.getServerSettings(account.serverKey);
			params.serverKey = account.serverKey;
			ThemeResources.getInstance().setFlag(serverSettings.version, true);
			emptyText = account.address;
			StringUtils.isNotEmpty(emptyText);
		}
		// Precedence is (mode == 0 && settings != null) ? settings.enabled : mode == 1. With mode
		// 0 and an account, the account setting decides. Otherwise the signature is on only for
		// mode 1. The field is static, so the choice carries over to the next compose screen.
		signatureEnabled = params.signatureMode == 0
				&& signatureSettings != null ? signatureSettings.enabled : params.signatureMode == 1;
		quotaLow = limits.low;
		quotaMid = limits.mid;
		quotaHigh = limits.high;
		if (serverSettings != null) {
			maxFieldLength = serverSettings.fieldLength;
			quotaLow = Math.min(quotaLow, serverSettings.queueDepth);
			quotaMid = Math.min(quotaMid, serverSettings.chunkSize);
			quotaHigh = Math.min(quotaHigh, serverSettings.bufferSize);
			BaseScreen.attachmentMode = serverSettings.fullAttachments ? (short) 3 : (short) 0;
		}
		composeType = params.composeType;
		if (composeType != 2 && composeType != 4 && composeType != 3) {
			if (params.editExisting) {
				HeaderInfo header = store.getIndexStore().findMessageIn((short) 0, params.folderName, params.messageId);
				int folderIndex = store.getIndexStore().indexOfFolder((short) 0, params.folderName);
				if (header != null) {
					params.composeType = header.encoding;
					params.originalId = header.folderName;
					params.originalName = header.messageId;
					if (folderIndex == Folder.DRAFTS) {
						pendingFilePath = params.messageId;
					} else {
						BaseScreen.editingMessageId = params.messageId;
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
						params.subject = TextConverter.convert(header.subject);
					}
					PagedBody messageBody = (PagedBody) store.getSyncState().fetchItem((short) 0, 0,
							params.messageId, params.folderName);
					params.body = "";
					if (messageBody != null) {
						StringBuffer buffer = new StringBuffer();
						int partCount = messageBody.getPageCount();
						for (int i = 0; i < partCount; i++) {
							buffer.append(messageBody.getPage(params.name, i).text);
						}
						params.body = buffer.toString();
					}
					params.body = TextConverter.convert(params.body);
					params.fontStyle = header.fontStyle;
					params.alignStyle = header.alignStyle;
					if (signatureSettings != null) {
						params.hasSignature = params.body.indexOf(signatureSettings.name) >= 0;
					}
					if (header.hasAttachments) {
						AttachmentCache attachmentStore = SyncManager.getInstance().getSyncState();
						String[] ids = header.namesWithFlag((short) 1);
						params.items = new Vector();
						if (ids != null) {
							for (int i = 0; i < ids.length; i++) {
								FileInfo record = attachmentStore.getItem((short) 0,
										SyncManager.getInstance().getSyncState().indexOfItem((short) 0, ids[i]));
								String name;
								if (!StringUtils.isNotEmpty(record.fileName)) {
									int pos;
									for (pos = record.path.length() - 1; record.path.charAt(pos) != '/' && pos > 0; pos--) {
									}
									pos++;
									name = record.path.substring(pos);
								} else {
									name = record.fileName;
								}
								boolean exists = false;
								String url = null;
								// keep only attachments whose local file is still present
								if (StringUtils.isNotEmpty(record.path)) {
									url = record.path + name;
									Connection connection = null;
									// Any failure to open or query the file counts as missing, and
									// that attachment is dropped.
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
									Attachment attachment = new Attachment(name, url, record.size, false, true);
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
				if (composeType == 2) {
					if (!StringUtils.isNotEmpty(params.recipient)) {
						if (StringUtils.isNotEmpty(header.replyTo)) {
							params.recipient = header.replyTo;
						} else {
							params.recipient = header.from;
						}
					}
				} else if (composeType == 4) {
					// Header lists mark each address as "<|addr|>". This chain turns them into a
					// ";"-separated list without your own address. For example, To "<|me@x|>"
					// becomes "<||>", then " |>", then " ;". Joined with sender "s@y" that gives
					// "s@y; ;", and the "; ;" rewrite below makes it "s@y;".
					String recipients = StringUtils.replace(header.to, ",", ";");
					recipients = StringUtils.replace(recipients, account.address, "");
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
					String address = store.getStore().findAccountByName(params.name).address;
					params.ccRecipients = StringUtils.replace(params.ccRecipients.toLowerCase(),
							"<|" + address.toLowerCase() + "|>", "");
					params.ccRecipients = StringUtils.replace(params.ccRecipients, "<|", " ");
					params.ccRecipients = StringUtils.replace(params.ccRecipients, "|>", ";");
					params.ccRecipients = StringUtils.replace(params.ccRecipients, "; ;", ";");
				}
				String prefix;
				if (composeType != 2 && composeType != 4) {
					prefix = Strings.get(StringIds.DRAFT_SUBJECT_PREFIX);
				} else {
					prefix = Strings.get(StringIds.RESPONSE_SUBJECT_PREFIX);
				}
				if (!StringUtils.isNotEmpty(prefix)) {
					prefix = "";
				}
				String subject;
				if ((subject = ScreenUtils.decodeSubject(header.subject)) == null) {
					subject = "";
				}
				if (!subject.startsWith(prefix)) {
					subject = prefix + subject;
				}
				// Long subjects are cut to maxFieldLength including the ellipsis. With 1000, that
				// is 997 characters plus "...".
				if (StringUtils.isNotEmpty(subject) && subject.length() > maxFieldLength) {
					subject = subject.substring(0, maxFieldLength - ellipsis.length()) + ellipsis;
				}
				// A subject supplied by the caller wins over the derived one.
				if (params.subject == null) {
					params.subject = subject;
				}
			}
		}
		// The Class object is looked up once and cached in the static field. hasMedia set here is
		// overwritten by computeSize later in this constructor.
		email40.app.aj.a mediaCapability = (email40.app.aj.a) ServiceRegistry
				.get(mediaCapabilityClass == null
						? (mediaCapabilityClass = classForName("email40.app.camera.CameraCapture"))
						: mediaCapabilityClass);
		hasMedia = mediaCapability != null && mediaCapability.isSupported();
		if (event instanceof FileSelection && event.getInt("mExitCode", -1) == 0) {
			FileSelection selection = (FileSelection) event;
			Attachment attachment = AttachmentFactory.create(selection.file.getUrl(), selection.file.getName());
			attachmentHelper.addItem(attachment);
		}
		// The pending list is detached before adding, so the items are added only once.
		if (params.attachments != null && params.attachments.size() > 0) {
			Vector preview = params.attachments;
			params.attachments = null;
			attachCounter = 0;
			attachmentHelper.sendItems(preview);
		}
		// When the draft carries an older signature text, it is swapped for the account's current
		// one. Afterwards signatureText is either the current text or null.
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
		if (params.hasSignature && signatureSettings != null) {
			params.signatureText = signatureSettings.name;
		} else {
			params.signatureText = null;
		}
		buildScreen();
		computeSize();
		// Only replies and forwards (types 2, 3, 4) post event 425, which triggers the attachment
		// prompt in handleEvent. skipAttachmentPrompt suppresses it once and is cleared here.
		if (composeType != 3 && composeType != 2 && composeType != 4 || params.skipAttachmentPrompt) {
			params.skipAttachmentPrompt = false;
			return;
		}
		EventMessage reEvent = EventMessage.create(-1, 425, -1, null);
		EventBus.getInstance().post(reEvent);
	}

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
		if (currentForm != null && (currentFocus = currentForm.getFocusedItem()) != null) {
			params.putInt("mLastFocusedItemIndex", indexOfItem(currentFocus));
		}
	}

	private void buildScreen() {
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		screenBuilt = true;
		currentForm = new ItemScreen(this, "ComposeScreenUI");
		currentForm.setScrollStep(250);
		currentForm.setStyle(ItemScreen.DEFAULT_STYLE);
		currentForm.prepare();
		pickRecipientCommand = ItemScreen.createScreenCommand(Strings.get((short) 718), 1);
		// Field ids used by readField, writeField, focusField and indexOfItem: 2 is toField, 3 is
		// bodyField (it receives the subject), 4 is quoteField (it receives the message body), 5
		// is ccField, 6 is bccField, and 10 and up are attachment items in form order.
		toField = (TextInputItem) TextItem.createTextField(currentForm, Strings.get((short) 462), "", 1, 1500, true);
		if (StringUtils.isNotEmpty(params.recipient)) {
			// writeField always replaces the text, so a non-empty toText written next overrides
			// toRecipients.
			writeField(2, params.recipient);
		}
		if (StringUtils.isNotEmpty(params.toText)) {
			writeField(2, params.toText);
		}
		if (params.toVisible) {
			currentForm.appendItem(toField);
		}
		bodyField = (TextInputItem) TextItem.createTextField(currentForm, Strings.get((short) 414), "", 0,
				maxFieldLength, true);
		setFieldStyle(bodyField, params.fontStyle, params.alignStyle);
		String[] fromArray = new String[] { "" };
		quoteField = (TextInputItem) TextItem.createTextArea(currentForm, Strings.format((short) 433, fromArray), "",
				0, 5000, 5);
		String s;
		// "<|" and "|>" markers become a space and ";". Only the Cc text is trimmed.
		s = StringUtils.replace(StringUtils.isNotEmpty(params.ccRecipients) ? params.ccRecipients : "", "<|", " ");
		s = s.trim();
		s = StringUtils.replace(s, "|>", ";");
		ccField = (TextInputItem) TextItem.createTextField(currentForm, Strings.get((short) 411), "", 1, 1500, true);
		writeField(5, s);
		if (StringUtils.isNotEmpty(params.ccText)) {
			writeField(5, params.ccText);
		}
		s = StringUtils.isNotEmpty(params.bccRecipients) ? params.bccRecipients : "";
		s = StringUtils.replace(s, "<|", " ");
		s = StringUtils.replace(s, "|>", ";");
		bccField = (TextInputItem) TextItem.createTextField(currentForm, Strings.get((short) 410), "", 1, 1500, true);
		writeField(6, s);
		if (StringUtils.isNotEmpty(params.bccText)) {
			writeField(6, params.bccText);
		}
		// Cc and Bcc are shown when requested or already filled. activeField 5 sends picker
		// results to Cc.
		if (params.ccBccVisible || StringUtils.isNotEmpty(params.ccRecipients)
				|| StringUtils.isNotEmpty(params.bccRecipients)) {
			currentForm.appendItem(ccField);
			currentForm.appendItem(bccField);
			params.activeField = 5;
			params.ccBccVisible = true;
		}
		currentForm.appendItem(bodyField);
		if (currentItem == null) {
			currentItem = bodyField;
		}
		if (params.items != null && params.items.size() > 0) {
			int[] customKeys = new int[] { 1122304, 1122304, 1122304 };
			attachmentList = TextItem.createLabel(currentForm, Strings.get((short) 398), false, true);
			currentForm.appendItem(attachmentList);
			for (int i = 0; i < params.items.size(); i++) {
				Attachment attachment = (Attachment) params.items.elementAt(i);
				AttachmentItem attachmentItem = new AttachmentItem(attachment, currentForm, customKeys, true);
				currentForm.appendItem(attachmentItem);
			}
		}
		currentForm.appendItem(quoteField);
		signatureToggle = CheckItem.create(currentForm, Strings.get((short) 431),
				new String[] { Strings.get((short) 249), Strings.get((short) 250) },
				new int[] { 1125153, 1125152 });
		currentForm.appendItem(signatureToggle);
		signatureToggle.setChecked(signatureEnabled, false);
		Account account;
		AccountDescriptor serverSettings;
		if ((account = store.getStore().findAccountByName(params.name)) != null
				&& (serverSettings = (AccountDescriptor) session.getServerSettings(account.serverKey)) != null
				&& serverSettings.readReceipts) {
			receiptToggle = CheckItem.create(currentForm, Strings.get((short) 449),
					new String[] { Strings.get((short) 249), Strings.get((short) 250) },
					new int[] { 1125153, 1125152 });
			currentForm.appendItem(receiptToggle);
			receiptToggle.setChecked(receiptDefault, false);
		}
		String attachLabel = null;
		if (composeType != 2 && composeType != 4) {
			if (composeType == 3) {
				attachLabel = Strings.get((short) 427);
			}
		} else {
			attachLabel = Strings.get((short) 447);
		}
		if (attachLabel != null) {
			FormItem[] forwardItems = TextItem.createWrappedLabels(currentForm, attachLabel, false, true, -1,
					false, 0, false);
			for (int i = 0; i < forwardItems.length; i++) {
				currentForm.appendItem(forwardItems[i]);
			}
		}
		if (composeType == 3 && BaseScreen.attachmentMode == 0) {
			FolderManager messages;
			HeaderInfo header;
			BaseScreen.attachmentIds = (header = (messages = store.getIndexStore()).findMessageIn((short) 0,
					params.originalId, params.originalName)).namesWithFlag((short) 1);
		}
		String subject = StringUtils.isNotEmpty(params.subject) ? params.subject : "";
		// text returned by the insert screen goes in at the remembered caret position
		if (StringUtils.isNotEmpty(params.insertText) && params.insertTarget == 1) {
			// Splices text from the insert screen in at the saved caret. For example, subject
			// "Hello", position 2 and insert "X " give "HeX llo". insertPosition must not exceed
			// the text length, or substring throws.
			String prefix = params.insertPosition > 0 ? subject.substring(0, params.insertPosition) : "";
			String suffix = params.insertPosition > 0 ? subject.substring(params.insertPosition) : subject;
			subject = prefix + params.insertText + suffix;
		}
		writeField(3, subject);
		if (StringUtils.isNotEmpty(params.insertText) && params.insertTarget == 1) {
			// The caret ends after the inserted text: 2 + "X ".length() = 4 in the example above.
			bodyField.setCaret(params.insertPosition + params.insertText.length());
			currentForm.focus(bodyField);
		}
		AccountInfo signature = (AccountInfo) account.getApplicationAccount();
		String body = "";
		if (StringUtils.isNotEmpty(params.body)) {
			// The signature is appended at most once, since hasSignature guards the second add.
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
			// When the insertion goes at the start of a body that is only the signature, a newline
			// keeps the inserted text off the signature line.
			if (!StringUtils.isNotEmpty(prefix) && body.equals(signature.name)) {
				params.insertText = params.insertText + "\n";
			}
			body = prefix + params.insertText + suffix;
		}
		writeField(4, body);
		if (StringUtils.isNotEmpty(params.insertText) && params.insertTarget == 2) {
			quoteField.setCaret(params.insertPosition + params.insertText.length());
			currentForm.focus(quoteField);
		}
		// With no stored focus index, the current focus is recorded so a rebuild can restore it.
		if (params.getInt("mLastFocusedItemIndex", 0) == 0) {
			currentItem = currentForm.getFocusedItem();
			params.putInt("mLastFocusedItemIndex", indexOfItem(currentItem));
		}
		// The insertion is consumed here, so a later rebuild does not insert it again.
		params.insertText = null;
	}

	private void updateCommands() {
		ContactSaveRequest params;
		if ((params = (ContactSaveRequest) this.params).ccBccVisible) {
			currentForm.removeCommand(showCcBccCommand, false);
			currentForm.addMenuItem(okCommand2);
			return;
		}
		currentForm.removeCommand(okCommand2, false);
		currentForm.addMenuItem(showCcBccCommand);
	}

	/**
	 * Builds every command and menu item. It must run after buildScreen, because it adds items to
	 * currentForm.
	 */
	public final void computeSize() {
		Account account = store.getStore().findAccountByName(store.getAccountName());
		AccountDescriptor serverSettings = (AccountDescriptor) session.getServerSettings(account.serverKey);
		backCommand2 = ItemScreen.BACK;
		helpCommand2 = ItemScreen.createCommand(Strings.get((short) 728), 13);
		currentForm.addMenuItem(helpCommand2);
		showCcBccCommand = ItemScreen.createCommand(Strings.get((short) 501), 10);
		okCommand2 = ItemScreen.createCommand(Strings.get((short) 506), 10);
		addBodyCommand = ItemScreen.createScreenCommand(Strings.get((short) 537), 2);
		addSignatureCommand = ItemScreen.createScreenCommand(Strings.get((short) 537), 2);
		styleCommands = new Vector();
		boldCommand = ItemScreen.createCommand(Strings.get(StringIds.FONT_STYLE), 21);
		smallTextCommand = ItemScreen.createCommand(Strings.get(StringIds.FONT_SMALL), 22);
		largeTextCommand = ItemScreen.createCommand(Strings.get(StringIds.FONT_LARGE), 24);
		mediumTextCommand = ItemScreen.createCommand(Strings.get(StringIds.FONT_MEDIUM), 23);
		styleCommands.addElement(boldCommand);
		styleCommands.addElement(smallTextCommand);
		styleCommands.addElement(largeTextCommand);
		leftAlignCommand = ItemScreen.createCommand(Strings.get((short) 571), 29);
		centerAlignCommand = ItemScreen.createCommand(Strings.get((short) 572), 30);
		rightAlignCommand = ItemScreen.createCommand(Strings.get((short) 569), 31);
		justifyCommand = ItemScreen.createCommand(Strings.get((short) 570), 32);
		removeAttachCommand = ItemScreen.createLabeledCommand(Strings.get((short) 483), Strings.get((short) 722), 5);
		addRecipientCommand = ItemScreen.createScreenCommand(Strings.get((short) 756), 3);
		sourceCommand = currentForm.newCommand(Strings.get((short) 725));
		doneCommand = currentForm.newCommand(Strings.get((short) 807));
		currentForm.setLeftCommand(backCommand2, false);
		sendCommand = ItemScreen.createLabeledCommand(Strings.get((short) 743), Strings.get((short) 509), 4);
		currentForm.addMenuCommand(sendCommand, false);
		currentForm.setSelectCommand(sendCommand);
		Vector voiceMediaCommands = new Vector();
		photoCommand = ItemScreen.createCommand(Strings.get((short) 482), 7);
		String mediaVersion;
		// A missing property, or one holding the text "null", means no media support, so only the
		// photo item is offered.
		hasMedia = !StringUtils.isEmpty(mediaVersion = System.getProperty("microedition.media.version"))
				&& !mediaVersion.trim().equals("null");
		if (hasMedia) {
			recordCommand = ItemScreen.createCommand(Strings.get((short) 485), 8);
			mediaCommand = ItemScreen.createLabeledCommand(Strings.get((short) 723), Strings.get((short) 499), 6);
			voiceMediaCommands.addElement(mediaCommand);
			voiceMediaCommands.addElement(photoCommand);
			voiceMediaCommands.addElement(recordCommand);
			currentForm.addMenuCommand(voiceMediaCommands, false);
		} else {
			currentForm.addMenuCommand(photoCommand, false);
		}
		cancelCommand2 = ItemScreen.createCommand(Strings.get((short) 508), 9);
		currentForm.addMenuCommand(cancelCommand2, false);
		if ((serverSettings.formatFlags & 8) == 8) {
			currentForm.addMenuCommand(styleCommands, false);
			updateStyleMenu();
		}
		optionsCommand = ItemScreen.createCommand(Strings.get((short) 476), 11);
		currentForm.addMenuCommand(optionsCommand, false);
		addressBookCommand = ItemScreen.createLabeledScreenCommand(Strings.get((short) 763),
				Strings.get((short) 531), 12);
		currentForm.addMenuCommand(addressBookCommand, false);
		updateCommands();
	}

	/**
	 * A picked address is appended to the active field's text unless the text already contains it.
	 * Field 2 is To, 5 is Cc, and any other value is Bcc.
	 */
	public final void onStart(EventData event) {
		if (event instanceof ProfileData) {
			ProfileData personResult = (ProfileData) event;
			ContactSaveRequest params = (ContactSaveRequest) this.params;
			if (StringUtils.isNotEmpty(personResult.selectedAddress)) {
				String field;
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
				// Text from the insert screen gets a trailing space. An empty result becomes "" so
				// buildScreen inserts nothing.
				params.insertText = result.insertText + " ";
				return;
			}
			params.insertText = "";
		}
	}

	public final void setActive(int direction, boolean redrawMenus) {
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		super.setActive(direction, redrawMenus);
		// Compose type 1 sends as soon as the screen becomes active, without user input.
		if (params.composeType == 1) {
			params.putInt("mExitCode", 0);
			if (sendNow()) {
				showForm(DialogFactory.createStatus((short) 2, null, this, true,
						new String[] { Strings.get((short) 910) }));
				return;
			}
		} else {
			if (resumePending) {
				resumePending = false;
				showChoiceDialog(1, false, Strings.get((short) 807), Strings.get((short) 728), 3);
				FormItem[] itemList = TextItem.createWrappedLabels(dialogForm, Strings.get((short) 409), false,
						true, ItemScreen.FULL_WIDTH, true, 0, false);
				for (int i = 0; i < itemList.length; i++) {
					dialogForm.appendItem(itemList[i]);
				}
				long limit;
				String[] items;
				// offer only the size options below the attachments' total size in KB
				if ((limit = TransferQueue.getCurrentSize(attachmentHelper) / 1024L) >= quotaMid) {
					sizeChoice = -1;
					items = new String[] { Strings.format((short) 489, new String[] { "50" }),
							Strings.format((short) 487, new String[] { "150" }),
							Strings.format((short) 486, new String[] { "300" }) };
				} else if (limit > 350L) {
					sizeChoice = 4;
					items = new String[] { Strings.format((short) 489, new String[] { "50" }),
							Strings.format((short) 487, new String[] { "150" }),
							Strings.format((short) 486, new String[] { "300" }),
							Strings.format((short) 488, new String[] { String.valueOf(limit) }) };
				} else if (limit > 180L) {
					sizeChoice = 3;
					items = new String[] { Strings.format((short) 489, new String[] { "50" }),
							Strings.format((short) 487, new String[] { "150" }),
							Strings.format((short) 488, new String[] { String.valueOf(limit) }) };
				} else {
					sizeChoice = 2;
					items = new String[] { Strings.format((short) 489, new String[] { "50" }),
							Strings.format((short) 488, new String[] { String.valueOf(limit) }) };
				}
				for (int i = 0; i < items.length && i < items.length; i++) {
					dialogForm.appendItem(TextItem.createChoiceItem(dialogForm, items[i]));
				}
				dialogForm.setChoices(items);
				showPendingDialog();
				return;
			}
			if (errorPending) {
				errorPending = false;
				showAlert(pendingCode, pendingTitle, pendingText, pendingHint, pendingExtra);
				return;
			}
			// The first activation after a build picks the focus. In order: the insert target, the
			// stored focus index, the body field for replies that already have recipients, then
			// the To field.
			if (screenBuilt) {
				screenBuilt = false;
				if (params.insertTarget != 0) {
					if (params.insertTarget == 2) {
						focusField(4);
					} else if (params.insertTarget == 1) {
						focusField(3);
					}
					params.insertTarget = 0;
					return;
				}
				if (params.getInt("mLastFocusedItemIndex", 0) != 0) {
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

	public final boolean handleEvent(EventMessage event) {
		boolean eventHandled = false;
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		if (event.type == 6) {
			if (event.id == 415 || event.id == 422) {
				eventHandled = true;
				if (event.data instanceof SyncResult) {
					SyncResult syncEvent = (SyncResult) event.data;
					Vector items = ContactsManager.getInstance().getResults(syncEvent);
					// Recipient lookup runs in up to three searches. Stage 1 shows the picker when
					// it gets at least 3 hits, otherwise it runs a wider search. Stage 2 drops the
					// query from the contacts cache and searches again; its own results are not
					// shown. Stage 3 shows whatever came back, or a "no contacts" alert. Each path
					// that shows a result resets pickerState to 0.
					if (pickerState == stateAddFirst && items.size() >= 3) {
						recipientPicker = new AddressBookQuickFindScreen(items, bodyField.getBounds().top, this,
								sourceCommand);
						BaseController.activeController.showPicker(recipientPicker);
						pickerState = 0;
					} else if (pickerState == stateAddFirst && items.size() < 3) {
						Vector emailVector = new Vector();
						emailVector.addElement(editState.query);
						ContactsManager.getInstance().search((short) 4, (short) 12, emailVector, false, (short) 12,
								(short) 24, (short) 1, true, false, (short) 10, true);
						pickerState = stateAddSecond;
					} else if (pickerState == stateAddSecond) {
						ContactsManager.getInstance().removeQuery(editState.query);
						Vector emailVector = new Vector();
						emailVector.addElement(editState.query);
						pickerState = stateAddThird;
						ContactsManager.getInstance().search((short) 15, (short) 12, emailVector, false, (short) 8,
								(short) 8, (short) 1, true, false, (short) 3, true);
					} else if (pickerState == stateAddThird) {
						if (items.size() <= 0) {
							showAlert(1114674, Strings.get(StringIds.NO_CONTACTS_FOUND), Strings.get((short) 778),
									null, 1);
						} else {
							recipientPicker = new AddressBookQuickFindScreen(items,
									currentForm.getFocusedItem().getBounds().bottom() + 1, this, sourceCommand);
							BaseController.activeController.showPicker(recipientPicker);
						}
						pickerState = 0;
					}
				}
			}
		} else if (event.type == 1) {
			MailRequest request;
			// Only events for this screen's current send request are handled. Others return false
			// so other listeners can take them.
			if (!(request = (MailRequest) event.data).requestId.equals(BaseScreen.sendRequestId)) {
				return false;
			}
			if (event.id == 200) {
				eventHandled = true;
			} else if (event.id == 201) {
				eventHandled = true;
				clearForm(true);
				if (BaseScreen.sending) {
					if (event.code == 50002) {
						showAlert(1123648, Strings.get((short) 209), Strings.get((short) 778), null, 12);
					} else {
						showErrorFor(event);
					}
					BaseScreen.resetSendState();
					refreshStatus();
				}
			} else if (event.id == 104) {
				eventHandled = true;
				MailRequest progress;
				if ((progress = (MailRequest) event.data) != null && isSuspended()) {
					progressLabel = Strings.format((short) 906, new String[] { String.valueOf(params.sentCount),
							String.valueOf(progress.total) });
					updateProgress("PBAR", progress.progress, progressLabel, false);
				}
			} else if (event.id == 457) {
				eventHandled = true;
				// Each 457 event counts one sent item for the "n of total" progress label.
				params.sentCount++;
				MailRequest progress;
				if ((progress = (MailRequest) event.data) != null && isSuspended()) {
					progressLabel = Strings.format((short) 906, new String[] { String.valueOf(params.sentCount),
							String.valueOf(progress.total) });
					updateProgress("PBAR", progress.progress, progressLabel, false);
				}
			} else if (event.id == 208) {
				DeliveryReport report = (DeliveryReport) event.data;
				eventHandled = true;
				clearForm(true);
				if (report.status == 200) {
					showTimedAlert(1123651, Strings.get((short) 854), 2, 9);
					refreshStatus();
				}
				BaseScreen.resetSendState();
			}
		}
		// These checks run for every event type, after the type-specific handling above.
		if (event.id == 451) {
			eventHandled = true;
			attachmentHelper.onUploadResult(event.data);
		} else if (event.id == 452 && alertId == 2010) {
			eventHandled = true;
			alertId = -1;
			if (BaseScreen.sending) {
				onCommand(sendCommand, currentForm.getFocusedItem(), currentForm);
			}
		} else if (event.id == 425) {
			eventHandled = true;
			boolean showPrompt = true;
			alertId = 13;
			String messageText = null;
			if (composeType != 2 && composeType != 4) {
				if (composeType == 3) {
					if (checkSpace()) {
						if (BaseScreen.attachmentMode != 3) {
							if (BaseScreen.attachmentMode == 0) {
								messageText = Strings.get((short) 264);
								if (isLargeAttachment()) {
									showPrompt = true;
								} else {
									showPrompt = false;
									BaseScreen.attachmentsConfirmed = true;
								}
							}
						} else {
							messageText = Strings.get((short) 265);
							if (isLargeAttachment()) {
								showPrompt = true;
								if (skipsPrompt(params.name)) {
									showPrompt = false;
								}
							} else {
								BaseScreen.attachmentsConfirmed = true;
								showPrompt = false;
							}
						}
					} else {
						showPrompt = false;
					}
				}
			} else if (BaseScreen.attachmentMode == 3) {
				messageText = Strings.get((short) 269);
				if (isLargeAttachment()) {
					showPrompt = true;
					if (skipsPrompt(params.name)) {
						showPrompt = false;
					}
				} else {
					BaseScreen.attachmentsConfirmed = true;
					showPrompt = false;
				}
			} else if (BaseScreen.attachmentMode == 0) {
				BaseScreen.attachmentsConfirmed = false;
				showPrompt = false;
			}
			if (showPrompt) {
				showAlert(1123649, messageText, Strings.get((short) 778), Strings.get((short) 728), 13);
			}
		}
		// Event 474 is posted when memory runs out during send or save. alertId 15 makes the
		// answer close the screen.
		if (event.id == 474) {
			showMessageById(50040);
			alertId = 15;
		}
		return eventHandled;
	}

	/**
	 * New messages and edits return to the previous screen. Replies and forwards go to screen 4.
	 */
	private void applyStatusChange() {
		if (composeType != 2 && composeType != 4 && composeType != 3) {
			navigator.goBack();
			return;
		}
		navigator.navigateTo(4);
	}

	public final void onCommand(Command cmd, FormItem field, ItemScreen form) {
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		boolean[] affirmative = super.handleCommand(cmd);
		// formState 3 means the file dialog is showing. Its answer goes straight to the attachment
		// helper.
		if (formState == 3) {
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
					attachmentHelper.removeCurrentItem(affirmative[1]);
					break;
				case 4 :
					if (affirmative[1]) {
						saveDraft();
						// saveDraft sets formState 15 when memory is low. In that case the screen
						// stays, and the close event below takes over.
						if (formState != 15) {
							if (BaseController.isSuspended()) {
								BaseController.activeController.resume();
							}
							params.putInt("mExitCode", 1);
							applyStatusChange();
						}
					}
					break;
				case 5 :
					if (affirmative[1]) {
						hideCcBcc(params);
					}
					break;
				case 6 :
					if (affirmative[1]) {
						currentItem = quoteField;
						writeField(2, "");
						currentForm.removeItem(toField);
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
					if (affirmative[1]) {
						if (composeType != 2 && composeType != 4) {
							if (composeType == 3
									&& (BaseScreen.attachmentMode == 0 || BaseScreen.attachmentMode == 3)) {
								BaseScreen.attachmentsConfirmed = true;
							}
							break;
						}
						if (BaseScreen.attachmentMode == 3) {
							BaseScreen.attachmentsConfirmed = true;
						}
						break;
					}
					if (composeType != 2 && composeType != 4) {
						if (composeType == 3) {
							applyStatusChange();
						}
						break;
					}
					if (BaseScreen.attachmentMode == 3) {
						BaseScreen.keepAttachments = false;
						BaseScreen.attachmentsConfirmed = false;
					}
					break;
				case 14 :
					this.navigator.goBack();
					break;
				case 15 : {
					formState = -1;
					alertId = -1;
					if (BaseController.isSuspended()) {
						BaseController.activeController.resume();
					}
					params.putInt("mExitCode", 1);
					applyStatusChange();
					break;
				}
				default :
					break;
			}
			getDefaultCommand();
			if (formState == 15) {
				EventMessage closeEvent = EventMessage.of(474, 201, new MailRequest());
				EventBus.getInstance().post(closeEvent);
				return;
			}
		} else {
			if (cmd == cancelCommand2) {
				params.putInt("mExitCode", 1);
				saveDraft();
				if (formState != 15) {
					this.navigator.goBack();
					return;
				}
				EventMessage closeEvent = EventMessage.of(474, 201, new MailRequest());
				EventBus.getInstance().post(closeEvent);
				return;
			}
			if (cmd == extraCommand) {
				abortSend(true);
				return;
			}
			if (cmd == doneCommand) {
				TextInputItem items = null;
				switch (params.getInt("mLastFocusedItemIndex", -1)) {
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
				if (validateRecipients(false)) {
					params.putInt("mExitCode", 0);
					if (sendNow()) {
						String messageText;
						// Network enabled but not connected means the message waits in the queue.
						// The text says so.
						if (!DataManager.getInstance().getNetworkState().isConnected()
								&& DataManager.getInstance().getNetworkState().isEnabled()) {
							messageText = Strings.get(StringIds.SENDING_QUEUED);
						} else {
							messageText = Strings.get(StringIds.SENDING);
						}
						HeaderInfo header = store.getIndexStore().findMessageIn((short) 0, params.originalId,
								params.originalName);
						ItemScreen sendForm;
						// A progress bar is used when there is something to upload: your own
						// attachments, or the original's attachments on a forward. Its right
						// command aborts the send.
						if (params.items != null && params.items.size() > 0
								|| header != null && header.hasAttachments && params.composeType == 3) {
							progressLabel = messageText;
							sendForm = DialogFactory.createProgress("PBAR", progressLabel, this);
							extraCommand = new Command(Strings.get((short) 728), 1, 1);
							sendForm.setRightCommand(extraCommand);
							params.sentCount = 0;
						} else {
							sendForm = DialogFactory.createStatusMessage((short) 2, null, this, true, messageText);
						}
						if (extraCommand == null) {
							extraCommand = new Command(Strings.get((short) 728), 1, 1);
						}
						sendForm.setRightCommand(extraCommand);
						BaseScreen.sending = true;
						showForm(sendForm);
						BaseScreen.lastRequestMark = BaseScreen.requestMark;
						newOffset();
					}
				}
				return;
			}
			if (cmd == addressBookCommand) {
				ProfileData recipientEvent;
				(recipientEvent = new ProfileData()).folderName = Strings.get((short) 380);
				recipientEvent.alias = Strings.get((short) 370);
				this.navigator.navigateWithParams(10, recipientEvent);
				return;
			}
			if (cmd == backCommand2 || cmd == helpCommand2) {
				// Back and help both ask to save when anything besides an unchanged signature was
				// entered.
				if (!isDraftEmpty()) {
					alertForm = DialogFactory.createQuestion(1114673, Strings.get((short) 270), null, this, false,
							false, false, true);
					alertId = 4;
					okCommand = new Command(Strings.get((short) 827), 1, 1);
					cancelCommand = new Command(Strings.get((short) 725), 1, 1);
					confirmCommand = new Command(Strings.get((short) 777), 1, 1);
					alertForm.addMenuCommand(okCommand, false);
					alertForm.addMenuCommand(confirmCommand, false);
					alertForm.setRightCommand(cancelCommand);
					BaseController.activeController.showForm(alertForm);
					return;
				}
				refreshStatus();
				params.putInt("mExitCode", 1);
				this.navigator.goBack();
				return;
			}
			if (cmd == showCcBccCommand) {
				// The fields were removed from the form when hidden, so they are reattached to the
				// form before insertion.
				ccField.setForm(currentForm);
				bccField.setForm(currentForm);
				currentForm.insertAfter(ccField, bodyField, false);
				currentForm.insertAfter(bccField, bodyField, false);
				currentForm.updateLayout();
				currentItem = ccField;
				currentForm.focus(ccField);
				params.activeField = 5;
				params.ccBccVisible = true;
				currentForm.refresh();
				updateCommands();
				return;
			}
			if (cmd == okCommand2) {
				if (cmd == okCommand2
						&& (getFieldText(5).trim().length() > 0 || getFieldText(6).trim().length() > 0)) {
					showAlert(1114673, Strings.get((short) 267), Strings.get((short) 827), Strings.get((short) 777),
							5);
					return;
				}
				hideCcBcc(params);
				return;
			}
			if (cmd == addBodyCommand || cmd == addSignatureCommand) {
				// State is saved to params first, because the screen is rebuilt from params on
				// return. insertTarget 1 records the bodyField caret and 2 records the quoteField
				// caret.
				createBounds();
				ContactSaveRequest attachmentParams;
				(attachmentParams = new ContactSaveRequest()).editExisting = false;
				attachmentParams.name = ((ContactSaveRequest) this.params).name;
				attachmentParams.editable = false;
				if (cmd == addBodyCommand) {
					params.insertTarget = 1;
					params.insertPosition = bodyField.getCaret();
				} else {
					params.insertTarget = 2;
					params.insertPosition = quoteField.getCaret();
				}
				this.navigator.navigateWithParams(21, attachmentParams);
				return;
			}
			if (cmd == addRecipientCommand) {
				ContactsManager.getInstance().setAccount(params.name);
				params.putInt("mLastFocusedItemIndex", indexOfItem(currentForm.getFocusedItem()));
				Vector overflowCommands = new Vector();
				overflowCommands.addElement(editState.query);
				pickerState = stateAddFirst;
				ContactsManager.getInstance().search((short) 15, (short) 12, overflowCommands, false, (short) 8,
						(short) 8, (short) 1, true, false, (short) 3, true);
				return;
			}
			if (cmd == pickRecipientCommand) {
				// skipAttachmentPrompt stops the rebuild after the picker returns from posting the
				// attachment prompt again.
				ContactsManager.getInstance().setAccount(params.name);
				ProfileData recipientEvent;
				(recipientEvent = new ProfileData()).name = params.name;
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
			if (hasMedia && cmd == recordCommand) {
				BaseHandler handler;
				if ((handler = BaseHandler.getInstance()) != null) {
					// ccRecipients is lowercased as a whole before your own address is removed, so
					// that match ignores case and the stored Cc list stays lowercase. The To list
					// match at 345 is case-sensitive.
					if (!handler.isBusy()) {
						attachmentHelper.showWarning();
						return;
					}
					showAlert(1123649, Strings.get((short) 314), Strings.get((short) 778), null, 8);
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
			// The font branch checks format flag bit 8. Small, medium and large map to fontStyle
			// 1, 3 and 5.
			if (cmd == smallTextCommand || cmd == mediumTextCommand || cmd == largeTextCommand
					|| cmd == leftAlignCommand || cmd == centerAlignCommand || cmd == rightAlignCommand
					|| cmd == justifyCommand) {
				Account account = store.getStore().findAccountByName(store.getAccountName());
				AccountDescriptor serverSettings;
				if (((serverSettings = (AccountDescriptor) session.getServerSettings(account.serverKey)).formatFlags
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
				Account account = store.getStore().findAccountByName(store.getAccountName());
				AccountDescriptor serverSettings;
				// Alignment needs format flag bit 16. alignStyle 0 means justified.
				if (((serverSettings = (AccountDescriptor) session.getServerSettings(account.serverKey)).formatFlags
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
			// Discarding deletes the stored draft file only for a message that was not opened for
			// editing.
			if (alertId == 4 && cmd == confirmCommand) {
				if (!params.editExisting && StringUtils.isNotEmpty(pendingFilePath)) {
					deleteDraft(pendingFilePath, true);
				}
				if (BaseController.isSuspended()) {
					BaseController.activeController.resume();
				}
				getDefaultCommand();
				refreshStatus();
				params.putInt("mExitCode", 1);
				this.navigator.goBack();
			}
		}
	}

	private void updateStyleMenu() {
		ContactSaveRequest params;
		switch ((params = (ContactSaveRequest) this.params).fontStyle) {
			case 1 :
			case 5 :
				// Small or large text shows only the medium item. Other styles show the bold,
				// small and large group. The two never appear together.
				if (currentForm.containsMenuItem(styleCommands)) {
					currentForm.removeMenuItem(styleCommands);
				}
				if (!currentForm.containsMenuItem(mediumTextCommand)) {
					currentForm.addMenuItem(mediumTextCommand);
					return;
				}
				break;
			default :
				if (!currentForm.containsMenuItem(styleCommands)) {
					currentForm.addMenuItem(styleCommands);
				}
				if (currentForm.containsMenuItem(mediumTextCommand)) {
					currentForm.removeMenuItem(mediumTextCommand);
				}
				break;
		}
	}

	/**
	 * The text is cleared before the rows are removed so a saved draft does not keep hidden
	 * recipients.
	 */
	private void hideCcBcc(ContactSaveRequest params) {
		writeField(5, "");
		writeField(6, "");
		currentItem = toField;
		currentForm.focus(currentItem);
		currentForm.detachItem((FormItem) null, false);
		currentForm.detachItem(ccField, false);
		currentForm.detachItem((FormItem) null, false);
		currentForm.detachItem((FormItem) null, false);
		currentForm.removeItem(bccField);
		params.activeField = 2;
		params.ccBccVisible = false;
		currentForm.refresh();
		updateCommands();
	}

	/**
	 * Returns true when no recipient, subject or attachment exists and the body is empty or only
	 * the signature. Only the account's signature setting is checked, not the on-screen toggle.
	 */
	private boolean isDraftEmpty() {
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		Account account;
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
				if ((positionOnly = bodyContent.indexOf(signatureSettings.name)) >= 0) {
					String signature = bodyContent.substring(positionOnly);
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

	/**
	 * The picked address replaces the word between editState.start and editState.end. Entries
	 * before it and ";"-terminated entries after it are kept, and each is rewritten with a
	 * trailing "; ". For example, "a@x; bo" with the caret at 7 and "bob@y" picked gives "a@x;
	 * bob@y; ".
	 */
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
		list.addElement(recipientPicker.selectedAddress);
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
		// Resetting the cursor makes the next prepareAutoComplete call recompute instead of
		// returning the cached result.
		editState.cursor = -1;
		currentForm.setSelectCommand(pickRecipientCommand);
	}

	private boolean prepareAutoComplete(TextInputItem field) {
		String fieldText = readField(indexOfItem(field), modeSet);
		int curPos = field.getCaret();
		// The result is cached per caret position and field text, so repeated menu builds skip
		// re-parsing.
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
			// The word is offered for completion only when it is non-empty and not already a full
			// address.
			editState.matched = !EmailUtils.isFullAddress(editState.query) && StringUtils.isNotEmpty(editState.query);
			if (editState.matched) {
				// start and end bound the word around the caret: from just after the previous ";"
				// to just before the next one. addRecipient splits the field text at these
				// offsets.
				editState.start = curPos - currentText.length();
				editState.end = curPos + inlineText.length();
				currentForm.repaintItem(ccField);
			}
		}
		return editState.matched;
	}

	public final Vector getCommands(FormItem field, ItemScreen form) {
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		if (this.currentItem != field) {
			this.currentItem = field;
		}
		Vector commands = new Vector(1);
		// Runs once, to move the caret to the end of each recipient field.
		if (needsWidthUpdate) {
			toField.setCaret(toField.getText().length());
			ccField.setCaret(ccField.getText().length());
			bccField.setCaret(bccField.getText().length());
			needsWidthUpdate = false;
		}
		// While the picker is open, only Done is offered, and the focused entry becomes the
		// selection.
		if (recipientPicker != null) {
			commands.addElement(doneCommand);
			recipientPicker.selectedAddress = field.getValue();
			return commands;
		}
		if (field != toField && field != ccField && field != bccField) {
			if (field != bodyField && field != quoteField) {
				currentForm.setSelectCommand(null);
			} else {
				currentForm.setSelectCommand(sendCommand);
			}
		} else if (prepareAutoComplete((TextInputItem) field)) {
			commands.addElement(addRecipientCommand);
			currentForm.setSelectCommand(addRecipientCommand);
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
			currentForm.setSelectCommand(pickRecipientCommand);
		}
		if (field == bodyField) {
			commands.addElement(addBodyCommand);
		} else if (field == quoteField) {
			commands.addElement(addSignatureCommand);
		}
		if (field instanceof AttachmentItem) {
			commands.addElement(removeAttachCommand);
		}
		return commands;
	}

	public final void onItemEvent(FormItem field, int action) {
		if (field == signatureToggle && field != null) {
			ContactSaveRequest params = (ContactSaveRequest) this.params;
			Account account;
			AccountInfo signatureSettings = (AccountInfo) (account = store.getStore()
					.findAccountByName(params.name)).getApplicationAccount();
			String bodyText = readField(4, modeNone);
			boolean textChanged = false;
			boolean checked;
			// The toggle updates the static default as well, so the next compose screen starts
			// with this state.
			signatureEnabled = checked = signatureToggle.isChecked();
			// the quoted original starts after three line breaks and its header line
			int quotePosition = bodyText.indexOf(StringUtils.NEWLINE + StringUtils.NEWLINE + StringUtils.NEWLINE
					+ Strings.get((short) 441));
			String quotSection = "";
			// Splits off the quoted original so the signature is added or removed above it. The
			// original is reattached before writing back.
			if (quotePosition >= 0) {
				quotSection = bodyText.substring(quotePosition, bodyText.length());
				bodyText = bodyText.substring(0, quotePosition);
			}
			if (checked) {
				params.signatureMode = 1;
				if (StringUtils.isNotEmpty(bodyText) && bodyText.indexOf(signatureSettings.name) < 0) {
					int lastLF = 0;
					// Counts trailing newlines so the separator is added only when fewer than two
					// are present. For example, "Hi\n" gives "Hi\n\n\nSig" and "Hi\n\n" gives
					// "Hi\n\nSig".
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
				if (StringUtils.isNotEmpty(bodyText) && bodyText.indexOf(signatureSettings.name) >= 0) {
					// Unchecking removes every occurrence of the signature text but leaves the
					// separator line breaks in place.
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
				quoteField.setText(bodyText);
			}
		} else if (receiptToggle != null && field == receiptToggle) {
			receiptDefault = receiptToggle.isChecked();
		} else if (field == null && currentForm != null) {
			currentForm.setSelectCommand(sendCommand);
		}
		FormItem focusedItem;
		if (field == null && action == 256 && (focusedItem = currentForm.getFocusedItem()) instanceof TextInputItem) {
			((TextInputItem) focusedItem).activate(true);
		}
	}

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
			// selects the second AttachmentItem.
			default :
				// ids from 10 upwards address the attachment items in order
				if (params.items != null) {
					int offset = fieldId - 10;
					if (0 <= offset && offset < params.items.size()) {
						for (FormItem item = currentForm.getFirstItem(); item != null
								&& item != currentForm.getEndItem(); item = item.next) {
							if (item instanceof AttachmentItem) {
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
		currentForm.focus(newFocusItem);
	}

	/**
	 * The inverse of focusField. null or an unknown item gives 0. The second attachment item gives
	 * 11.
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
		} else if (field instanceof AttachmentItem) {
			itemType = 10;
			for (FormItem item = currentForm.getFirstItem(); item != null
					&& item != currentForm.getEndItem(); item = item.next) {
				if (item instanceof AttachmentItem) {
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
	 * modeSet returns the committed text and modeAppend only the pending input. modeNone returns
	 * both joined when input is pending.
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
						text = item.getInputText();
						break;
					}
					if (StringUtils.isNotEmpty(item.getInputText())) {
						text = item.getText() + item.getInputText();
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

	private void writeFieldMode(int field, String value, short mode) {
		switch (field) {
			case 1 :
				((TextInputItem) null).setText(value);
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
						item.setText(value);
					} else if (mode == modeAppend) {
						item.appendText(value);
					}
					// The caret is set to the new value's length, in append mode too.
					item.setCaret(value.length());
				}
				break;
			}
			case 3 :
				bodyField.setText(value);
				return;
			case 4 :
				quoteField.setText(value);
				return;
			default :
				break;
		}
	}

	/**
	 * At least one of To, Cc or Bcc must be filled, except for reply-all (type 4).
	 */
	private boolean validateRecipients(boolean compactMode) {
		boolean validates = true;
		if (!StringUtils.isNotEmpty(readField(2, modeNone))) {
			if (!StringUtils.isNotEmpty(readField(5, modeNone))) {
				if (!StringUtils.isNotEmpty(readField(6, modeNone)) && composeType != 4) {
					validates = false;
					showAlert(1114674, Strings.get((short) 337), Strings.get((short) 778), null, 1);
				}
			}
		}
		return validates;
	}

	/**
	 * Walks the list split on ";" or ",", whichever comes first, and returns the first invalid
	 * entry, or null. Valid addresses are added to the account's recent list as it goes. For
	 * example, "a@x, b" records "a@x" and returns "b". Empty input returns null.
	 */
	private String findInvalidAddress(String address) {
		ContactSaveRequest params;
		String accountId = (params = (ContactSaveRequest) this.params).name;
		Account account = SyncManager.getInstance().getStore().findAccountByName(accountId);
		while (true) {
			String preparedAddress = address.trim();
			int emailAddressDelimiterIndex = preparedAddress.indexOf(';');
			int recipientDelimiterIndex = preparedAddress.indexOf(',');
			if (emailAddressDelimiterIndex < 0) {
				emailAddressDelimiterIndex = recipientDelimiterIndex;
			}
			if (emailAddressDelimiterIndex < 0 && StringUtils.isNotEmpty(preparedAddress)) {
				if (!EmailUtils.isValidAddress(preparedAddress)) {
					return preparedAddress;
				}
				account.addRecentAddress(preparedAddress);
				ContactsManager.getInstance().refresh((short) 1);
				return null;
			}
			if (emailAddressDelimiterIndex < 0) {
				break;
			}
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
					ContactsManager.getInstance().refresh((short) 1);
				}
			}
			address = preparedAddress.substring(emailAddressDelimiterIndex + 1, preparedAddress.length());
		}
		return null;
	}

	/**
	 * Medium font (3) and justified alignment (0) both map to style value 0.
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
		field.setStyles(new int[] { fontStyleValue, alignStyleValue });
	}

	/**
	 * Returns the new outbox uid, or null when the draft is empty or memory is short. On low
	 * memory it only sets formState 15 for the caller to check.
	 */
	private String saveDraft() {
		if (!BaseScreen.hasFreeMemory()) {
			formState = 15;
			return null;
		}
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		FolderManager folder = SyncManager.getInstance().getIndexStore();
		Account account = SyncManager.getInstance().getStore().findAccountByName(params.name);
		if (isDraftEmpty()) {
			return null;
		}
		short type = params.composeType;
		String protocolId = account.protocolId;
		int dsnPolicy = folder.indexOfFolder((short) 0, params.folderName);
		String cc = readField(5, modeNone);
		String bcc = readField(6, modeNone);
		String to = readField(2, modeNone);
		String subject = readField(3, modeNone);
		String body = readField(4, modeNone);
		String accountName = account.address;
		String displayName = account.displayName;
		String replyToText = "";
		boolean receipt = receiptToggle != null ? receiptToggle.isChecked() : true;
		String originalId = "";
		String originalFN = "";
		Vector attachments = new Vector();
		if (params.items != null) {
			for (int attachmentIndex = 0; attachmentIndex < params.items.size(); attachmentIndex++) {
				Attachment attachment = (Attachment) params.items.elementAt(attachmentIndex);
				FileInfo media;
				(media = new FileInfo()).path = attachment.getPath();
				media.fileName = attachment.getName();
				media.displayName = attachment.getName();
				media.size = (int) attachment.getSize();
				media.local = true;
				media.mimeType = attachment.getMimeType();
				media.hasMimeType = media.mimeType != null;
				attachments.addElement(media);
			}
		}
		if (StringUtils.isNotEmpty(params.originalName) && StringUtils.isNotEmpty(params.originalId)) {
			int originalUid = folder.indexOfFolder((short) 0, params.originalId);
			Folder originalFt = folder.getFolderAt((short) 0, originalUid);
			HeaderInfo originalEh;
			if ((originalEh = folder.getHeader((short) 0, originalUid, params.originalName)) != null
					&& originalFt != null) {
				originalId = originalEh.id;
				originalFN = originalFt.name;
				replyToText = originalEh.replyTo;
			}
		}
		String outboxUid;
		if (StringUtils.isNotEmpty(outboxUid = OutboxManager.getInstance().save(type, protocolId, (short) 0,
				accountName, displayName, replyToText, subject, to, cc, bcc, body, receipt, params.fontStyle,
				params.alignStyle, (short) 0, attachments, originalId, originalFN, BaseScreen.keepAttachments))
				&& StringUtils.isNotEmpty(pendingFilePath)) {
			String oldFilePath = pendingFilePath;
			// Once the new copy is stored, the previous draft file is deleted so only one copy
			// remains.
			deleteDraft(oldFilePath, false);
		}
		// A message edited from the Outbox is replaced by the saved copy. The old entry and its
		// editing mark are cleared.
		if (StringUtils.isNotEmpty(outboxUid) && dsnPolicy == Folder.OUTBOX) {
			OutboxManager.getInstance().deleteMessage(params.name, params.messageId, (short) 0, false);
			if (StringUtils.isNotEmpty(params.messageId) && params.messageId.equals(BaseScreen.editingMessageId)) {
				BaseScreen.editingMessageId = null;
			}
		}
		pendingFilePath = outboxUid;
		refreshStatus();
		return outboxUid;
	}

	private void deleteDraft(String outdatedUid, boolean delete) {
		ContactSaveRequest composeParams = null;
		if (params instanceof ContactSaveRequest) {
			composeParams = (ContactSaveRequest) params;
		}
		String accountId = composeParams != null ? composeParams.name : null;
		OutboxManager.getInstance().deleteDraft(accountId, outdatedUid, (short) 0, delete);
	}

	/**
	 * Checks run in order: busy, memory, empty draft, addresses. Each failure returns false before
	 * anything is sent.
	 */
	private boolean sendNow() {
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		if (isBusy()) {
			return false;
		}
		if (!BaseScreen.hasFreeMemory()) {
			EventMessage event = EventMessage.of(474, 201, new MailRequest());
			EventBus.getInstance().post(event);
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
		if (invalidTo != null || invalidCc != null || invalidBcc != null) {
			String initialText;
			if (invalidTo != null) {
				initialText = invalidTo;
			} else if (invalidCc != null) {
				initialText = invalidCc;
			} else {
				initialText = invalidBcc;
			}
			showAlert(1114674, Strings.format((short) 334, new String[] { initialText }), Strings.get((short) 778),
					null, 1);
			sendMessage = false;
		}
		if (!sendMessage)
			return false;
		// The stored draft is removed before sending so the message is not kept both as a draft
		// and as an outgoing item.
		if (StringUtils.isNotEmpty(pendingFilePath)) {
			OutboxManager.getInstance().deleteDraft(params.name, pendingFilePath, (short) 0, false);
			pendingFilePath = null;
		}
		boolean receipt = receiptToggle != null ? receiptToggle.isChecked() : true;
		sendMessage(readField(2, modeNone), readField(5, modeNone), readField(6, modeNone),
				readField(3, modeNone), readField(4, modeNone), params.items, receipt, params.fontStyle,
				params.alignStyle, params.composeType, params.originalName, params.originalId, (short) 0,
				params.name);
		return startSending(params.name);
	}

	/**
	 * 102400 bytes (100 KB) is the threshold for asking. Mode 3 counts the stored body. Mode 0
	 * counts the body, less its last part when the account trims it, plus attachments not yet
	 * downloaded.
	 */
	private boolean isLargeAttachment() {
		boolean ret = false;
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		PagedBody eb = (PagedBody) store.getSyncState().fetchItem((short) 0, 0, params.originalName,
				params.originalId);
		if (BaseScreen.attachmentMode == 3) {
			if (eb != null && eb.size > 102400L) {
				ret = true;
			}
		} else if (BaseScreen.attachmentMode == 0) {
			long bytes;
			if (trimsLastBodyPart(params.name)) {
				int bodyPartCount = eb.getPageCount();
				BodyPart bodyParts = eb.getPage(params.name, bodyPartCount - 1);
				bytes = eb.size - bodyParts.size;
			} else {
				bytes = 0L + eb.size;
			}
			FolderManager messages;
			HeaderInfo eh;
			if ((BaseScreen.attachmentIds = (eh = (messages = store.getIndexStore()).findMessageIn((short) 0,
					params.originalId, params.originalName)).namesWithFlag((short) 1)) != null) {
				for (int index = 0; index < BaseScreen.attachmentIds.length; index++) {
					int attachmentId = store.getSyncState().indexOfItem((short) 0, BaseScreen.attachmentIds[index]);
					FileInfo attachment = store.getSyncState().getItem((short) 0, attachmentId);
					if (!attachment.local) {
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
	 * 5242880 bytes is 5 MB, the cap on the original's size. memory holds the bytes still to
	 * download. It is checked against the store capacity, then against the reserve after
	 * compacting and after purging the cache.
	 */
	private boolean checkSpace() {
		boolean resourceExceeded = false;
		long total = 0L;
		long memory = 0L;
		ContactSaveRequest params = (ContactSaveRequest) this.params;
		PagedBody eb;
		if ((eb = (PagedBody) store.getSyncState().fetchItem((short) 0, 0, params.originalName,
				params.originalId)) != null) {
			if (BaseScreen.attachmentMode == 3) {
				resourceExceeded = eb.size > 5242880L;
				if (!trimsLastBodyPart(params.name)) {
					memory = eb.size;
				}
			} else if (BaseScreen.attachmentMode == 0) {
				FolderManager messages;
				HeaderInfo eh;
				if ((BaseScreen.attachmentIds = (eh = (messages = store.getIndexStore()).findMessageIn((short) 0,
						params.originalId, params.originalName)).namesWithFlag((short) 1)) != null) {
					for (int index = 0; index < BaseScreen.attachmentIds.length; index++) {
						int attachmentId = store.getSyncState().indexOfItem((short) 0, BaseScreen.attachmentIds[index]);
						FileInfo attachment;
						if ((attachment = store.getSyncState().getItem((short) 0, attachmentId)) != null) {
							total += (long) attachment.size;
							if (!attachment.local) {
								memory += (long) attachment.size;
							}
						}
					}
				}
				resourceExceeded = total + eb.size > 5242880L;
				if (trimsLastBodyPart(params.name)) {
					int bodyPartCount = eb.getPageCount();
					BodyPart bodyParts = eb.getPage(params.name, bodyPartCount - 1);
					memory += eb.size - bodyParts.size;
				} else {
					memory += eb.size;
				}
			}
		}
		if (resourceExceeded) {
			showAlert(1114674, Strings.get((short) 248), Strings.get((short) 778), null, 14);
			return false;
		}
		boolean enoughSpace = true;
		if (memory > -1L) {
			AttachmentCache attachmentStore;
			long used = (attachmentStore = store.getSyncState()).totalSize((short) 0);
			long capacity;
			// keep about 1000 KB of the store free after the download
			long reserved = (capacity = AttachmentCache.getCapacity()) - 1024000L;
			boolean checkReserve = true;
			// Exceeding the total capacity fails at once, without trying to free space.
			if (capacity > -1L && used + memory > capacity) {
				showMessageById(50026);
				enoughSpace = false;
				checkReserve = false;
			}
			if (checkReserve && used + memory > reserved) {
				attachmentStore.compact((short) 0);
				if (attachmentStore.totalSize((short) 0) + memory > reserved) {
					DataManager.getInstance().purgeCache();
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

	private static void refreshStatus() {
		if (ScreenUtils.isStatusVisible() || ScreenUtils.isIndicatorVisible()) {
			BaseController.activeController.setStatus((short) 1);
			BaseController.activeController.refresh();
		}
	}

	/**
	 * Rebuilds the form in place. Activation then runs again with screenBuilt set, so focus is
	 * restored.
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
	 * Fields are detached from the form before being dropped. rebuild keeps the form and only
	 * clears its contents.
	 */
	private void releaseScreen(boolean rebuild) {
		if (!rebuild) {
			super.destroy();
		} else {
			currentForm.clearItems();
			currentForm.clearCommands();
			currentForm.resetLayout();
		}
		if (toField != null) {
			toField.setForm((ItemScreen) null);
			toField = null;
		}
		if (bccField != null) {
			bccField.setForm((ItemScreen) null);
			bccField = null;
		}
		if (quoteField != null) {
			quoteField.setForm((ItemScreen) null);
			quoteField = null;
		}
		if (bodyField != null) {
			bodyField.setForm((ItemScreen) null);
			bodyField = null;
		}
		if (ccField != null) {
			ccField.setForm((ItemScreen) null);
			ccField = null;
		}
		attachmentList = null;
		footerBar = null;
		headerBar = null;
		System.gc();
	}

	/**
	 * A missing class is rethrown as the unchecked NoClassDefFoundError.
	 */
	static Class classForName(String clsName) {
		try {
			return Class.forName(clsName);
		} catch (ClassNotFoundException err) {
			throw new NoClassDefFoundError(err.getMessage());
		}
	}
}
