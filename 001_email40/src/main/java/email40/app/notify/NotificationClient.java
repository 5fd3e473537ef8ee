/*
 * Talks to the "nokia_email" service over the local message protocol. The send methods encode
 * named events with the "Conv-BEB" codec and send them only when connected, and onMessage decodes
 * incoming events by name. sendAccountData clears the volatile responded flag, an
 * "__nmsemailnotify" or "sendemail" reply sets it again, and waitForReady polls it, so a caller
 * can send and then wait. "sendemail" replies fill the shared request returned by getAccountInfo,
 * and "__nmsemailsenddata" hands a request id and text to the active controller's setLabel.
 */
package email40.app.notify;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import email40.app.account3.MailStore;
import email40.app.config.ClientConfig;
import email40.app.event.DiscoveryClient;
import email40.app.event.LocalMessageCodec;
import email40.app.html.BaseController;
import email40.app.model.EmailClientInfo;
import email40.app.model.NewEmailDetails;
import email40.app.model.SendEmailRequest;
import email40.app.util.StringUtils;

import java.io.IOException;

public final class NotificationClient extends DiscoveryClient {

	/**
	 * Volatile so that the waitForReady loop sees the value written when a reply is handled.
	 */
	private volatile boolean responded;
	/**
	 * One object filled in place by each "sendemail" reply; getAccountInfo returns this same
	 * instance.
	 */
	private SendEmailRequest accountInfo;

	public NotificationClient() {
		this.responded = false;
		this.serviceName = "nokia_email";
		this.accountInfo = new SendEmailRequest();
	}

	public final SendEmailRequest getAccountInfo() {
		return accountInfo;
	}

	/**
	 * The nickName argument is sent in the exit_code field; nothing is sent when disconnected, and
	 * send failures are ignored.
	 */
	public final void sendLaunchNotify(String nickName, long requestId) {
		if (!isConnected()) {
			return;
		}
		try {
			DataEncoder enc = new DataEncoder("Conv-BEB");
			enc.putStart(14, "event");
			enc.put(13, "name", "launchemailnotify");
			enc.put(10, "exit_code", nickName);
			enc.put(7, "request_id", requestId);
			enc.putEnd(14, "event");
			byte[] encoded = enc.getData();
			connection.send(encoded, 0, encoded.length);
		} catch (Exception e) {
		}
	}

	/**
	 * Only IOException is caught here, so other exceptions from encoding reach the caller.
	 */
	public final void sendEmailNotify(String nickName, long requestId,
			String status, String accountName, String emailId) {
		if (!isConnected()) {
			return;
		}
		try {
			DataEncoder enc = new DataEncoder("Conv-BEB");
			enc.putStart(14, "event");
			enc.put(13, "name", "sendemailnotify");
			enc.put(7, "request_id", requestId);
			enc.put(10, "status", status);
			enc.put(10, "exit_code", nickName);
			enc.put(10, "account_id", accountName);
			enc.put(10, "email_id", emailId);
			enc.putEnd(14, "event");
			byte[] encoded = enc.getData();
			connection.send(encoded, 0, encoded.length);
		} catch (IOException e) {
		}
	}

	/**
	 * Clears responded before sending, so a later waitForReady waits for this request's reply;
	 * true means only that the event was sent.
	 */
	public final boolean sendAccountData(long requestId, String appName) {
		if (!isConnected()) {
			return false;
		}
		this.responded = false;
		try {
			DataEncoder enc = new DataEncoder("Conv-BEB");
			enc.putStart(14, "event");
			enc.put(13, "name", "__nmsemailnotify");
			enc.put(6, "request_id", requestId);
			enc.put(10, "account_data", appName);
			enc.putEnd(14, "event");
			byte[] encoded = enc.getData();
			connection.send(encoded, 0, encoded.length);
		} 
		catch (Exception e) {
			return false;
		} 
		return true;
	}

	/**
	 * The wrappers map to dispatchEvent modes: 1 is an account state change with a change_type
	 * text, 2 new mail, 4 an email state change with an email id, 8 capabilities and 16 the
	 * provider list.
	 */
	public final boolean sendNewEmail(String id) {
		return dispatchEvent(2, id, null, null);
	}

	public final boolean sendNotificationsEnabled(String accountName,
			boolean emailAddr) {
		// The flag chooses "NotificationsEnabled" or "NotificationsDisabled" as the change type.
		return dispatchEvent(1, accountName, (emailAddr) ? "NotificationsEnabled"
				: "NotificationsDisabled", null);
	}

	public final boolean sendInboxViewed(String id) {
		return dispatchEvent(1, id, "InboxViewed", null);
	}

	public final boolean sendAccountRenamed(String id) {
		return dispatchEvent(1, id, "AccountRenamed", null);
	}

	public final boolean sendAccountDeleted(String id) {
		return dispatchEvent(1, id, "AccountDeleted", null);
	}

	public final boolean sendAccountCreated(String id) {
		return dispatchEvent(1, id, "AccountCreated", null);
	}

	public final boolean sendRead(String id, String emailId) {
		return dispatchEvent(4, id, "Read", emailId);
	}

	public final boolean sendUnread(String id, String emailId) {
		return dispatchEvent(4, id, "Unread", emailId);
	}

	public final boolean sendDeleted(String id, String emailId) {
		return dispatchEvent(4, id, "Deleted", emailId);
	}

	public final boolean sendMoved(String id, String emailId) {
		return dispatchEvent(4, id, "Moved", emailId);
	}

	public final boolean sendProvidersChanged() {
		return dispatchEvent(16, null, null, null);
	}

	public final boolean sendCapabilitiesChanged() {
		return dispatchEvent(8, null, null, null);
	}

	public final boolean sendInternalCapabilitiesChanged() {
		// The "internal" marker makes the capabilities event carry __data true.
		return dispatchEvent(8, null, "internal", null);
	}

	/**
	 * Synchronized on this client, so events are encoded and sent one call at a time. A mode not
	 * listed sends an event with no name and still returns true.
	 */
	private synchronized boolean dispatchEvent(int mode, String id,
			String dateTimeSetMethod, String emailId) {
		if (!isConnected()) {
			return false;
		}
		try {
			DataEncoder enc = new DataEncoder("Conv-BEB");
			enc.putStart(14, "event");
			switch (mode) {
			case 1: {
				enc.put(13, "name", "accountstatechangednotify");
				String autoDateTimeSetMethod2 = dateTimeSetMethod;
				enc.put(10, "account_id", id);
				enc.put(10, "change_type", autoDateTimeSetMethod2);
				enc.putStart(15, "account_data");
				enc.putEnd(15, "account_data");
				break;
			}

			case 2: {
				enc.put(13, "name", "newemailnotify");
				// Only accountId is set on the new-mail details before they are encoded inside
				// new_mail_info.
				NewEmailDetails newEmail = new NewEmailDetails();
				newEmail.accountId = id;
				enc.putStart(14, "new_mail_info");
				newEmail.encode(enc);
				enc.putEnd(14, "new_mail_info");
				break;
			}

			case 4: {
				enc.put(13, "name", "emailstatechangednotify");
				String autoDateTimeSetMethod2 = dateTimeSetMethod;
				String lpszFileName = emailId;
				// A fresh request is encoded, not the accountInfo field, so replies stored there
				// are not sent back.
				SendEmailRequest email = new SendEmailRequest();
				email.accountId = id;
				enc.put(10, "change_type", autoDateTimeSetMethod2);
				enc.put(10, "email_id", lpszFileName);
				enc.putStart(15, "email_info");
				email.encode(enc);
				enc.putEnd(15, "email_info");
				break;
			}

			case 8: {
				enc.put(13, "name", "capabilitieschangednotify");
				ClientConfig config = (ClientConfig) MailStore
						.getInstance().getOwner();
				EmailClientInfo emailClientInfo = EmailClientInfo.create(config);
				enc.putStart(14, "capabilities_info");
				emailClientInfo.encode(enc);
				enc.putEnd(14, "capabilities_info");
				// __data is true only for exactly "internal"; null or any other text gives false.
				if (StringUtils.isNotEmpty(dateTimeSetMethod)
						&& dateTimeSetMethod.equals("internal")) {
					enc.put(0, "__data", true);
				} else {
					enc.put(0, "__data", false);
				}
				break;
			}

			case 16: {
				enc.put(13, "name", "providerslistchangednotify");
				enc.putStart(16, "provider_infos");
				enc.putEnd(16, "provider_infos");
				break;
			}
			}

			enc.putEnd(14, "event");
			byte[] encoded = enc.getData();
			connection.send(encoded, 0, encoded.length);
		} catch (Exception e) {
			return false;
		}
		return true;
	}


	// polls for up to 1.5 s until the service has answered
	public final void waitForReady(int timeout) {
		try {

			// responded is checked before each 500 ms sleep, so at most three sleeps run; a reply
			// during the second sleep ends the wait after about 1000 ms, and an interrupt ends it
			// silently.
			for (int retry = 0; !responded && (retry < 1500); retry += 500) {
				Thread.sleep(500);
			}
		} 
		catch (InterruptedException e) {
		}
	}

	protected final void onMessage(LocalMessageProtocolMessage lmp) {
		try {
			byte[] data = lmp.getData();
			int length = lmp.getLength();
			int offset = 0;
			DataDecoder decoder = new DataDecoder("Conv-BEB", data, offset,
					length);
			// Event names compare case-insensitively; unknown names and any decoding failure are
			// ignored.
			decoder.getStart(14);
			String transId = decoder.getString(13);
			if (transId.equalsIgnoreCase("__nmsemailnotify")) {	
				handleNmsEmailNotify(decoder);
				return;
			} else if (transId.equalsIgnoreCase("sendemail")) {			
				handleSendEmail(decoder);
				return;
			} else if (transId.equalsIgnoreCase("__nmsemailsenddata")) {
				handleSendData(decoder);
				return;
			} else if (transId.equalsIgnoreCase("Common")) {
				LocalMessageCodec.decodeMessageVersion(lmp.getData(), 
						lmp.getLength(), decoder, transId);
				return;
			}
		} catch (Exception e) {
		}
	}

	private int handleNmsEmailNotify(DataDecoder decoder) {
		try {
			decoder.getString(10);
			// responded is set only after the closing end is read, so a malformed reply leaves
			// waitForReady waiting its full time.
			decoder.getEnd(14);
			responded = true;
		} 
		catch (Exception e) {
		}
		return 0;
	}

	private int handleSendEmail(DataDecoder decoder) {
		try {
			decoder.getStart(15);
			// A failure partway through decoding can leave accountInfo partly updated while
			// responded stays false.
			accountInfo.decode(decoder);
			decoder.getEnd(15);
			decoder.getEnd(14);
			responded = true;
		} 
		catch (Exception e) {			
		}
		return 0;
	}

	private static int handleSendData(DataDecoder decoder) {
		try {
			// The request id is narrowed to int before reaching setLabel, which is called only
			// after the whole event has decoded.
			int requestId = (int) decoder.getInteger(6);
			String accountData = decoder.getString(10);
			decoder.getEnd(14);
			BaseController.activeController.setLabel(requestId, accountData);
		} 
		catch (Exception e) {
		}
		return 0;
	}

	protected final String getServiceAddress() {
		return this.serviceName;
	}

	protected final String getServiceName() {
		return "1.0";
	}
}
