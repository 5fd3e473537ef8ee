/*
 * Keeps an email status entry up to date on the "nokia.active-standby" service over the local
 * message protocol. updateState moves a small state machine between none, idle and active from
 * account event flags. notifyStatus turns the current state into localized text and an icon and
 * sends it as an "update" event, but only after an "activated" message has set ready2 and before
 * "deactivated" clears it. Every encoded and decoded message uses one of two field layouts chosen
 * by viewMode, which onDisconnected sets from the service's major version. Middle-key and tap
 * events ask the active controller to open the active account's inbox.
 */
package email40.app.notify;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.callback2.StatusListener;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.event.DiscoveryClient;
import email40.app.event.LocalMessageCodec;
import email40.app.html.BaseController;
import email40.app.icons.PhoneInfo;
import email40.app.lang.LocalizedStrings;
import email40.app.util.StringUtils;

import java.util.Vector;

public final class ActiveStandbyClient extends DiscoveryClient {

	/**
	 * State values shared by updateState, notifyStatus and the key handlers; updateState itself
	 * only assigns NONE, IDLE or ACTIVE, while the checking and new-mail values select their own
	 * texts and icons in notifyStatus.
	 */
	private static final short STATE_NONE			= 0;
	private static final short STATE_IDLE			= 1;
	private static final short STATE_ACTIVE			= 2;
	private static final short STATE_CHECKING		= 3;
	private static final short STATE_NEW_EMAIL		= 4;
	private static final short STATE_NEW_IMPORTANT	= 5;

	/**
	 * Values of viewMode; SINGLELINE uses one field layout, while MULTILINE and TICKER are always
	 * handled together with a second layout that adds a trans_id.
	 */
	private static final int MODE_SINGLELINE		= 0x01;
	private static final int MODE_MULTILINE			= 0x04;
	private static final int MODE_TICKER			= 0x03;


	/**
	 * Receives every string from the list in each "activated" message; entries accumulate across
	 * activations.
	 */
	private Vector pendingItems;
	/**
	 * Account that the checking and new-mail texts are shown for; notifyStatus falls back to it
	 * when no id is passed and shows those texts only when the id matches it case-insensitively.
	 */
	private String inboxAccount;
	/**
	 * Account that the ACTIVE state refers to; set when a selected account is reported, cleared
	 * when that account is deleted or overwritten.
	 */
	private String activeAccount;

	/**
	 * True after an "activated" message decoded completely and false again after "deactivated";
	 * notifyStatus sends nothing while it is false.
	 */
	private boolean ready2;

	private short state;
	private short pendingState;

	private String userAgent;
	/**
	 * Selects the field layout of every sent and received message; 0 matches no layout, so sent
	 * events then carry only the event name.
	 */
	private int viewMode;


	public ActiveStandbyClient() {
		this.serviceName = "nokia.active-standby";
		this.userAgent = null;
		this.pendingItems = new Vector();
		this.ready2 = false;
		// no layout until onDisconnected() has seen the service version
		this.viewMode = 0;
		this.state = STATE_NONE;
		this.pendingState = STATE_NONE;

		// Client id sent in the messages, of the form "java/<MIDlet-Name>/<MIDlet-Vendor>" built
		// from the application properties.
		userAgent = "java/" + BaseController.midlet.getAppProperty("MIDlet-Name") + "/" 
		+ BaseController.midlet.getAppProperty("MIDlet-Vendor");

		AccountManager syncStore = SyncManager.getInstance().getStore();
		int count = syncStore.getAccountCount();
		// With at least one stored account the entry starts in IDLE; with none it stays in NONE.
		if (count > 0) {
			state = STATE_IDLE;
		}
	}	

	protected final String getServiceAddress() {
		return this.serviceName;
	}

	/**
	 * Returns "3.[0-9]" rather than serviceName, which getServiceAddress returns instead.
	 */
	protected final String getServiceName() {
		return "3.[0-9]";
	}

	public final boolean isReady2() {
		return ready2;
	}

	// advances the standby state machine according to the account event flags
	public final void updateState(String checkingAccountId, boolean rejected, boolean overWritten, boolean deleted, boolean selected, boolean readRecipientInfoMethod, boolean unknownPrinterModel) {
		AccountManager syncStore = SyncManager.getInstance().getStore();
		int count = syncStore.getAccountCount();
		switch (state) {
		// In NONE only a rejected flag has an effect, moving to IDLE; every other flag is ignored.
		case STATE_NONE:
			if (rejected) {
				state = STATE_IDLE;
			}
			break;
		case STATE_IDLE:
			// A rejection, or an overwrite that still leaves accounts, keeps IDLE. Without an
			// overwrite, a selected non-empty account id switches to ACTIVE. An overwrite with
			// zero accounts left falls to NONE: e.g. overWritten=true, count=0, rejected=false
			// fails both earlier tests.
			if (rejected || (overWritten && count > 0)) {
				state = STATE_IDLE; 
			} 
			else if (!overWritten || count > 0) {
				if (selected && StringUtils.isNotEmpty(checkingAccountId)) {
					state = STATE_ACTIVE;
					activeAccount = checkingAccountId;
				}
			} 
			else {
				state = STATE_NONE;
			}
			break;
		case STATE_ACTIVE:
			// Both ids must be non-empty. For the active account (compared case-insensitively) a
			// delete returns to IDLE, and an overwrite returns to IDLE or NONE by the remaining
			// account count. Selecting a different account keeps ACTIVE and retargets
			// activeAccount.
			if (StringUtils.isNotEmpty(checkingAccountId) && StringUtils.isNotEmpty(activeAccount)) {
				if (checkingAccountId.equalsIgnoreCase(activeAccount)) {
					if (deleted) {
						state = STATE_IDLE;
						activeAccount = null;
					} 
					else if (overWritten) {
						if (count > 0) {
							state = STATE_IDLE;
						} else {
							state = STATE_NONE;
						}
						activeAccount = null;
					}
				} 
				else if (selected) {
					activeAccount = checkingAccountId;
				}
			}
			break;
		// CHECKING is left unchanged by every flag combination.
		case STATE_CHECKING:
			break;
		case STATE_NEW_EMAIL:
		case STATE_NEW_IMPORTANT:
			// If ACTIVE was stored as pendingState and the active account still exists, ACTIVE is
			// restored; otherwise the check below drops the new-mail state to IDLE or NONE by
			// account count.
			if (pendingState == STATE_ACTIVE) {
				AccountManager syncStore2 = SyncManager.getInstance().getStore();
				AccountInfo account = syncStore2.findAccountByName(activeAccount);
				if (account != null) {
					state = pendingState;
				}
			}

			if (state == STATE_NEW_IMPORTANT || state == STATE_NEW_EMAIL) {
				if (count > 0) {
					state = STATE_IDLE;
				}
				else {
					state = STATE_NONE;
				}
			}
			break;
		}
	}

	/**
	 * The passed id may be null, in which case the state's own account is used; the config's
	 * default icon applies unless a state supplies another.
	 */
	public final void notifyStatus(String checkingAccountId) {
		ClientConfig config = (ClientConfig) MailStore.getInstance().getOwner();
		String string = null;
		String iconPath = config.iconPath;
		String mimeType2 = config.iconMimeType;
		switch (state) {
		case STATE_NONE:
			string = LocalizedStrings.getString((short) 178);
			break;
		case STATE_IDLE:
			AccountManager syncStore = SyncManager.getInstance().getStore();
			int count = syncStore.getAccountCount();
			// More than one account picks text 170, otherwise 171, both with the count as
			// argument; e.g. 3 accounts gives 170 with "3", and 0 accounts gives 171 with "0".
			if (count > 1) {
				string = LocalizedStrings.getStringWithArgs(
						(short) 170, new String[] { Integer
								.toString(count) });
			} else {
				string = LocalizedStrings.getStringWithArgs(
						(short) 171, new String[] { Integer
								.toString(count) });
			}
			break;
		case STATE_ACTIVE:
			if (checkingAccountId == null) {
				checkingAccountId = activeAccount;
			}
			AccountManager syncStore2 = SyncManager.getInstance().getStore();
			AccountInfo accountInfo = syncStore2.findAccountByName(
					checkingAccountId);
			// A known account matching activeAccount gets text 172 with its name and, when its
			// provider descriptor is found, the provider icon. A known but different account
			// leaves the text null, so nothing is sent. An unknown account gets text 173.
			if (accountInfo != null) {
				if (checkingAccountId.equalsIgnoreCase(activeAccount)) {
					AccountDescriptor accountDescriptor = (AccountDescriptor) MailStore
							.getInstance().findItemById(accountInfo.providerId);
					string = LocalizedStrings
							.getStringWithArgs(
									(short) 172,
									new String[] { accountInfo.acctName });
					if (accountDescriptor != null) {
						iconPath = accountDescriptor.providerIconPath;
						mimeType2 = accountDescriptor.providerIconMimeType;
					}
				}
			} 
			else {
				string = LocalizedStrings.getString(
						(short) 173);
			}
			break;
		case STATE_CHECKING:
		case STATE_NEW_EMAIL:
		case STATE_NEW_IMPORTANT:
			if (checkingAccountId == null) {
				checkingAccountId = inboxAccount;
			}
			AccountManager syncStore3 = SyncManager.getInstance().getStore();
			AccountInfo accountInfo2 = syncStore3
			.findAccountByName(checkingAccountId);
			// The checking and new-mail texts (ids 175, 177 and 176) carry the account's email
			// address, and each sets its own icon; any other account leaves the text null.
			if (accountInfo2 != null
					&& checkingAccountId.equalsIgnoreCase(inboxAccount)) {
				switch (state) {
				case STATE_CHECKING:
					string = LocalizedStrings.getStringWithArgs((short) 175, new String[] { 
							accountInfo2.emailAddr });
					iconPath = config.urlA;
					mimeType2 = config.urlAType;
					break;
				case STATE_NEW_EMAIL:
					string = LocalizedStrings.getStringWithArgs((short) 177, new String[] { 
							accountInfo2.emailAddr });
					iconPath = config.urlC;
					mimeType2 = config.urlCType;
					break;
				case STATE_NEW_IMPORTANT:
					string = LocalizedStrings.getStringWithArgs((short) 176, new String[] { 
							accountInfo2.emailAddr });
					iconPath = config.urlD;
					mimeType2 = config.urlDType;
					break;
				}
			}
			break;
		}
		// The text is computed even when it cannot be sent; sending needs a text, ready2 and an
		// open connection.
		if (string != null && ready2) {
			if (!isConnected()) {
				return;
			}
			// Any icon loading, encoding or send failure is swallowed, so a missed update is not
			// reported.
			try {
				byte[] array = null;
				// Icon bytes are loaded only for a non-empty path; otherwise content_icon is
				// encoded empty with length 0.
				if (StringUtils.isNotEmpty(iconPath)) {
					PhoneInfo cfg = (PhoneInfo) MailStore
							.getInstance().getListener();
					array = cfg.loadBytes(iconPath);
				}
				DataEncoder enc = new DataEncoder("Conv-BEB"); 
				enc.putStart(14, "event");
				enc.put(13, "name", "update");
				// The single-line layout sends the client id, a personalisation text and scrolling
				// off. The other layout adds a trans_id from nextDiscoveryId, turns all scroll and
				// key events off, and adds soft-key texts and an empty pop_up_options list. With
				// viewMode 0 only the event name is sent.
				if (viewMode == MODE_SINGLELINE) {
					enc.put(10, "client_id", userAgent);
					enc.put(11, "personalise_view_text",LocalizedStrings.getString((short) 0));
					enc.put(0, "activate_scroll_events", false);
					if (array != null) {
						enc.put("content_icon", array, array.length);
					} else {
						enc.put("content_icon", null, 0);
					}
					enc.put(10, "mime_type", mimeType2);
					enc.put(11, "content_text", string);
				} 
				else if (viewMode == MODE_MULTILINE || viewMode == MODE_TICKER) {
					enc.put(7, "trans_id", DiscoveryClient.nextDiscoveryId());
					enc.put(11, "client_id", userAgent);
					enc.put(0, "activate_scroll_up_down_events", false);
					enc.put(0, "activate_scroll_events", false);
					enc.put(0, "activate_scroll_icons", false);
					enc.put(0, "activate_send_key_events", false);
					if (array != null) {
						enc.put("content_icon", array, array.length);
					} else {
						enc.put("content_icon", null, 0);
					}
					enc.put(10, "mime_type", mimeType2);
					enc.put(11, "content_text", string);
					enc.put(11, "middle_sk_text", LocalizedStrings.getString((short) 807));
					enc.put(11, "left_sk_text", LocalizedStrings.getString((short) 780));
					enc.putStart(15, "pop_up_options");
					enc.putEnd(15, "pop_up_options");
				}
				enc.putEnd(14, "event");
				byte[] encoded = enc.getData();
				connection.send(encoded, 0, encoded.length);
			}
			catch (Exception e) {			
			}
		}
	}

	/**
	 * Announces the client in viewMode's layout; unlike update, the multi-line layout turns
	 * scroll, scroll-icon and send-key events on here. Does nothing when disconnected and ignores
	 * send failures.
	 */
	public final void registerClient() {
		if (!isConnected()) {
			return;
		}
		try {
			DataEncoder enc = new DataEncoder("Conv-BEB");
			enc.putStart(14, "event");
			enc.put(13, "name", "register");
			if (viewMode == MODE_SINGLELINE) {
				enc.put(10, "client_id", userAgent);
				enc.put(11, "personalise_view_text", LocalizedStrings.getString((short) 0));
				enc.put(0, "activate_scroll_events", false);			
			} 
			else if (viewMode == MODE_MULTILINE || viewMode == MODE_TICKER) {
				enc.put(7, "trans_id", DiscoveryClient.nextDiscoveryId());
				enc.put(11, "client_id", userAgent);
				enc.put(0, "activate_scroll_up_down_events", true);
				enc.put(0, "activate_scroll_events", true);
				enc.put(0, "activate_scroll_icons", true);
				enc.put(0, "activate_send_key_events", true);			
			}

			enc.putEnd(14, "event");
			byte[] encoded = enc.getData();
			connection.send(encoded, 0, encoded.length);
		} 
		catch (Exception e) {		
		}
	}


	/**
	 * Sends the matching deregister event with the client id, plus a trans_id in the multi-line
	 * layout.
	 */
	public final void deregisterClient() {
		if (!isConnected()) {
			return;
		}
		try {
			DataEncoder enc = new DataEncoder("Conv-BEB");
			enc.putStart(14, "event");
			enc.put(13, "name", "deregister");
			if (viewMode == MODE_SINGLELINE) {
				enc.put(10, "client_id", userAgent);
			} else if (viewMode == MODE_MULTILINE || viewMode == MODE_TICKER) {
				enc.put(7, "trans_id", DiscoveryClient.nextDiscoveryId());
				enc.put(11, "client_id", userAgent);
			}

			enc.putEnd(14, "event");
			byte[] encoded = enc.getData();
			connection.send(encoded, 0, encoded.length);
		} 
		catch (Exception e) {			
		}
	}

	/**
	 * Each message is read as one event whose first field is its name. The name is lower-cased
	 * before comparing, so "Register" and "REGISTER" are handled alike. Any decoding failure drops
	 * the message silently.
	 */
	protected final void onMessage(LocalMessageProtocolMessage lmp) {
		try {
			byte[] data = lmp.getData();
			int length = lmp.getLength();
			int offset = 0;
			DataDecoder decoder = new DataDecoder("Conv-BEB", data, offset,
					length);
			decoder.getStart(14);
			String transId = decoder.getString(13);
			String versioning = transId.toLowerCase();
			// Replies to register, deregister and update are only read through to their closing
			// end and kept nowhere; the read order must match viewMode's layout, or the read
			// throws and the reply is ignored.
			if (versioning.equals("register")) {	
				try {
					if (viewMode == MODE_SINGLELINE) {
						decoder.getString(10);
						decoder.getString(10);
					} 
					else if (viewMode == MODE_MULTILINE || viewMode == MODE_TICKER) {
						decoder.getInteger(7);
						decoder.getString(11);
						decoder.getString(10);
					}

					decoder.getEnd(14);
					return;
				} 
				catch (Exception e) {
					return;
				}
			}
			if (versioning.equals("deregister")) { 
				try {
					if (viewMode == MODE_SINGLELINE) {
						decoder.getString(10);
						decoder.getString(10);
					} 
					else if (viewMode == MODE_MULTILINE || viewMode == MODE_TICKER) {
						decoder.getInteger(7);
						decoder.getString(11);
						decoder.getString(10);
					}

					decoder.getEnd(14);
					return;
				} 
				catch (Exception e) {
					return;
				}
			}
			if (versioning.equals("update")) {
				try {
					if (viewMode == MODE_SINGLELINE) {
						decoder.getString(10);
						decoder.getString(10);
					} 
					else if (viewMode == MODE_MULTILINE || viewMode == MODE_TICKER) {
						decoder.getInteger(7);
						decoder.getString(11);
						decoder.getString(10);
					}

					decoder.getEnd(14);
					return;
				} 
				catch (Exception e) {
					return;
				}
			}
			if (versioning.equals("activated")) {
				handleActivated(decoder);
				return;
			}
			if (versioning.equals("keyselected")) {
				try {
					String keyName = "";
					if (viewMode == MODE_SINGLELINE) {
						decoder.getString(10);
						keyName = decoder.getString(10);
					} 
					else if (viewMode == MODE_MULTILINE || viewMode == MODE_TICKER) {
						decoder.getInteger(7);
						decoder.getString(11);
						keyName = decoder.getString(10);
					}

					decoder.getEnd(14);
					// Only the middle soft key acts. In ACTIVE with an account, the controller
					// gets "account/<id>?view=inbox", e.g. "account/work?view=inbox"; otherwise it
					// gets an empty path. The active controller must implement StatusListener, or
					// the cast fails and the event is dropped.
					if (keyName.equals("MSK")) {
						Object baseController = BaseController.activeController;
						String viewPath = "";
						if (state == STATE_ACTIVE && StringUtils.isNotEmpty(activeAccount)) { 
							viewPath = new StringBuffer()
							.append("account/")
							.append(activeAccount)
							.append("?")
							.append("view")
							.append("=")
							.append("inbox").toString();
						}

						((StatusListener) baseController).recordEvent(viewPath, 0L, null);
					}
					return;
				} 
				catch (Exception e) {
					return;
				}
			}
			if (versioning.equals("touch")) {
				try {
					String keyName = "";
					// Only the multi-line layout reads the touch fields; in single-line mode
					// keyName stays empty, so a touch never triggers navigation.
					if (viewMode == MODE_MULTILINE || viewMode == MODE_TICKER) {
						decoder.getInteger(7);
						decoder.getString(11);
						keyName = decoder.getString(10);
						decoder.getInteger(5);
						decoder.getInteger(5);
					}

					decoder.getEnd(14);
					if (keyName.equals("Tapped")) {
						Object baseController = BaseController.activeController;
						String viewPath = "";
						if (state == STATE_ACTIVE && StringUtils.isNotEmpty(activeAccount)) { 
							viewPath = new StringBuffer()
							.append("account/")
							.append(activeAccount)
							.append("?")
							.append("view")
							.append("=")
							.append("inbox").toString();
						}

						((StatusListener) baseController).recordEvent(viewPath, 0L, null);
					}
					return;
				} 
				catch (Exception e) {
					return;
				}
			}

			if (versioning.equals("displayinfo")) {
				try {
					// Display info is only consumed; its values are discarded.
					if (viewMode == MODE_MULTILINE || viewMode == MODE_TICKER) {
						decoder.getInteger(7);
						decoder.getString(11);
						decoder.getBoolean();
						decoder.getString(10);
						decoder.getBoolean();
						decoder.getInteger(5);
						decoder.getInteger(5);
						decoder.getInteger(2);
						decoder.getBoolean();
					}

					decoder.getEnd(14);
					return;
				} 
				catch (Exception e) {
					return;
				}
			}

			if (versioning.equals("deactivated")) {
				try {
					if (viewMode == MODE_SINGLELINE) {
						decoder.getString(10);
					} 
					else if (viewMode == MODE_MULTILINE || viewMode == MODE_TICKER) {
						decoder.getInteger(7);
						decoder.getString(11);
					}

					decoder.getEnd(14);
					// Cleared only after the whole message decoded, which stops notifyStatus from
					// sending until the next activation.
					ready2 = false;
					return;
				} 
				catch (Exception e) {
					return;
				}
			}
			// The name is already lower-case, so this matches "common"; the raw message is passed
			// on with the decoder positioned after the name.
			if (versioning.equalsIgnoreCase("Common")) {
				LocalMessageCodec.decodeMessageVersion(lmp.getData(), lmp.getLength(), decoder, versioning);
				return;
			}
		} 
		catch (Exception e) {	

		} 
	}

	/**
	 * Reads the activation event in viewMode's layout, storing the list strings and discarding the
	 * other fields. ready2 becomes true only if everything through the closing end decodes.
	 * notifyStatus runs afterwards in any case, so after a failed activation it sends only if an
	 * earlier activation had already set ready2.
	 */
	private void handleActivated(DataDecoder decoder) {
		try {
			if (viewMode == MODE_SINGLELINE) {

				decoder.getString(10);
				decoder.getStart(15);
				while (decoder.listHasMoreItems()) {
					pendingItems.addElement(decoder.getString(10));
				}
				decoder.getEnd(15);
				decoder.getInteger(2);
				decoder.getInteger(5);
				decoder.getInteger(5);
			} 
			else if (viewMode == MODE_MULTILINE || viewMode == MODE_TICKER) {
				decoder.getInteger(7);
				decoder.getString(11);
				decoder.getStart(15);
				while (decoder.listHasMoreItems()) {
					String item = decoder.getString(10);
					pendingItems.addElement(item);
				}
				decoder.getEnd(15);
				decoder.getInteger(2);
				decoder.getBoolean();
				decoder.getString(10);
				decoder.getBoolean();
				decoder.getInteger(5);
				decoder.getInteger(5);
			}

			decoder.getEnd(14);
			for (int i = 0; i < pendingItems.size(); ++i) {
			}

			ready2 = true;
		} 
		catch (Exception e) {
		}
		notifyStatus(null);
	}

	// picks the message layout from the service's major version
	protected final void onDisconnected() {
		// Major versions other than 4, 3 and 1 leave viewMode as it was, which stays 0 if none has
		// matched before.
		if (getVersionMajor() == 4) {
			viewMode = MODE_MULTILINE;
		} 
		else if (getVersionMajor() == 3) {
			viewMode = MODE_TICKER;
		} 
		else if (getVersionMajor() == 1) {
			viewMode = MODE_SINGLELINE;
		}
	}
}
