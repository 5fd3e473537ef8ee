package email40.app.account2;

import java.util.Vector;

/**
 * Params of the compose screen: the account, the recipient, the text and the files to send.
 */
public final class ContactSaveRequest extends ProfileData {
	public boolean skipConfirm;
	public String recipient;
	public String body;
	public Vector attachments;
}
