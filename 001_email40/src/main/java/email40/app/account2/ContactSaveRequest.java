package email40.app.account2;

import java.util.Vector;

/**
 * Params of the compose screen: the account, the recipient, the text and the files to send. It
 * holds all compose state, so the form can be rebuilt from it; the quick text screen takes the
 * same object for its reply.
 */
public final class ContactSaveRequest extends ProfileData {
	public boolean skipConfirm;
	public String recipient;
	public String body;
	/** Files handed in to be attached; the attached ones are in items. */
	public Vector attachments;
	public String serverKey;
	public String ccRecipients;
	public String bccRecipients;
	public String toText;
	public String ccText;
	public String bccText;
	public String subject;
	public String signatureText;
	public String insertText;
	public short composeType;
	public int signatureMode;
	public short fontStyle;
	public short alignStyle;
	public int activeField;
	public int insertTarget;
	public int insertPosition;
	public int sentCount;
	public boolean editExisting;
	public boolean hasSignature;
	public boolean skipAttachmentPrompt;
	public boolean toVisible = true;
	public boolean ccBccVisible;
	public boolean editable;
	public boolean canReply;
}
