package com.oz.mobile.device.email40.j2me.application;

import email40.app.account2.ContactSaveRequest;
import email40.app.account2.ExtendedProfile;
import email40.app.account3.SyncManager;
import email40.app.html.BaseController;
import email40.app.html.MailOperationBase;
import email40.app.message.NavigationController;
import email40.app.model.SendEmailRequest;
import email40.app.notify.NmsEmailHandler;
import email40.app.notify.NotificationClient;

import java.util.Vector;

/**
 * A launch request from the local e-mail service ("launchemail|<request id>|<cookie>"): opens
 * the account the cookie names, and collects the mail changes the service's subscribers are told
 * of. A send request ("sendemail|<request id>|<cookie>") fetches its e-mail from the service and
 * opens it in compose, which sends it at once for ShowProgressAnimation; the service is told
 * when the request ends.
 */
final class LaunchCookieHandler {
	String accountName;
	String status;
	final Launcher launcher = new Launcher();
	private String requestId;
	private String cookie;
	private boolean send;
	private NotificationClient service;

	LaunchCookieHandler() {
	}

	final void parseCookieParts() {
		String url = BaseController.pendingUrl;
		if (url == null) {
			return;
		}
		int first = url.indexOf('|');
		int second = first < 0 ? -1 : url.indexOf('|', first + 1);
		if (second > 0 && (url.startsWith("launchemail") || url.startsWith("sendemail"))) {
			send = url.startsWith("sendemail");
			requestId = url.substring(first + 1, second);
			cookie = url.substring(second + 1);
		}
		BaseController.pendingUrl = null;
	}

	final void start2() {
		parseCookieParts();
	}

	final void handlePendingLaunch() {
		if (cookie == null) {
			parseCookieParts();
		}
	}

	/**
	 * Opens the inbox of the account of a cookie "account/<name>?view=inbox" from the account list.
	 * True when a cookie was handled.
	 */
	final boolean handleLaunchCookie2() {
		if (cookie == null) {
			return false;
		}
		ExtendedProfile profile = new ExtendedProfile();
		if (send) {
			cookie = null;
			return openEmail(profile);
		}
		if (cookie.startsWith("account/")) {
			int end = cookie.indexOf('?');
			String name = cookie.substring("account/".length(), end < 0 ? cookie.length() : end);
			if (SyncManager.getInstance().getStore().findAccountByName(name) != null) {
				profile.name = name;
				profile.locked2 = true;
				accountName = name;
			}
		}
		cookie = null;
		NavigationController.getInstance().navigateWithParams(2, profile);
		return true;
	}

	/** Opens compose on the service's pending e-mail through the account choice (27). */
	private boolean openEmail(ExtendedProfile profile) {
		service = new NotificationClient();
		if (!service.connect(null) || !service.sendAccountData(Long.parseLong(requestId), "sendemail")) {
			return false;
		}
		service.waitForReady(0);
		SendEmailRequest mail = service.getAccountInfo();
		ContactSaveRequest compose = new ContactSaveRequest();
		compose.recipient = mail.toAddresses;
		compose.ccRecipients = mail.ccAddresses;
		compose.bccRecipients = mail.bccAddresses;
		compose.subject = mail.subject;
		compose.body = mail.body;
		compose.composeType = (short) ("ShowProgressAnimation".equalsIgnoreCase(mail.interactionType) ? 1 : 0);
		profile.name = mail.accountId;
		profile.locked2 = true;
		profile.visible = true;
		// the client ends when compose is left, back to the app that asked
		profile.origin = 1;
		profile.layoutMode = 7;
		profile.parent = compose;
		NavigationController.getInstance().navigateWithParams(27, profile);
		return true;
	}

	final void setResultCode(short code) {
		status = code == 0 ? "Ok" : "Error";
	}

	final void complete(String exitCode) {
		if (service != null) {
			service.sendEmailNotify(exitCode, Long.parseLong(requestId), status == null ? "Ok" : status, accountName, "");
			// the service answers this after it has passed the notice on, so the notice goes before the service stops
			service.sendAccountData(-1, "");
			service.waitForReady(0);
			service.disconnect(true);
			service = null;
		}
		status = exitCode;
		requestId = null;
		cookie = null;
	}

	/**
	 * The changes of accounts and mail, told to the local service as its own client does, for its
	 * widget and subscribers; accounts with new mail are told when submitted.
	 */
	static final class Launcher {
		private final Vector changed = new Vector();

		private void mark(String account) {
			if (account != null && !changed.contains(account)) {
				changed.addElement(account);
			}
		}

		final void addTextField(String account, String id) { MailOperationBase.tellService(account, id, "Deleted"); }
		final void addNumberField(String account, String id) { MailOperationBase.tellService(account, id, "Moved"); }
		final void addPasswordField(String account, String id) { MailOperationBase.tellService(account, id, "Read"); }
		final void addDateField(String account, String id) { MailOperationBase.tellService(account, id, "Unread"); }
		final void selectRow(String account) { MailOperationBase.tellService(account, null, "AccountCreated"); }
		final void moveRow(String account) { MailOperationBase.tellService(account, null, "AccountRenamed"); }
		final void removeItem(String account) { MailOperationBase.tellService(account, null, "AccountDeleted"); }
		final void clearRow(String account) { mark(account); }
		final void setRowVisible(String account, boolean visible) { mark(account); }

		final void showLabel(String account) {
			mark(account);
			submitForm();
		}

		final void resetLayout() {
			changed.removeAllElements();
		}

		final void submitForm() {
			NmsEmailHandler service = (NmsEmailHandler) BaseController.pendingData;
			for (int i = 0; i < changed.size(); i++) {
				if (service != null) {
					service.updateState((String) changed.elementAt(i), true, true);
				}
			}
			changed.removeAllElements();
		}

		final void refreshView() {
			submitForm();
		}
	}
}
