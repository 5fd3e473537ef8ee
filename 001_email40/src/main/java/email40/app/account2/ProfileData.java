package email40.app.account2;

import java.util.Vector;

import email40.app.contacts.Contact2;
import email40.app.message.IntMap;

/**
 * Params of a screen: the account, folder and message it shows, and the state handed back when
 * it is opened again from the history.
 */
public class ProfileData extends IntMap {
	public String name;
	public String userName;
	public String accountId;
	public String accountName;
	public String password;
	public String folderId;
	public String folderName;
	public String messageId;
	public String title;
	public String actionLabel;
	public String caption;
	public String alias;
	public String description;
	public String displayName;
	public String domain;
	public String originalId;
	public String originalName;
	public String selectedAddress;
	public String selectedLabel;
	public String signature;
	public String sourceAccountId;
	public String token;
	public String[] serverList;
	public Vector items;
	/** The address-book entry the screen shows, edits or copies. */
	public Contact2 contact;
	public int sessionId;
	public int layoutMode;
	public int code;
	public int mode;
	public int origin;
	public int screenId;
	public int returnScreen;
	public int itemType;
	public int status;
	public short authType;
	public boolean locked;
	public boolean modified;
	public boolean dirty;
	public boolean requiresAuth;
	public boolean pickMode;
	public boolean returnToList;
	public boolean replaceMode;
	public boolean allowEdit;
	public boolean emailField;
	public boolean phoneField;
	public boolean autoConfig;
	public boolean sslEnabled;
	public boolean checkedOnStartup;

	public final int getIntValue(String key, int defaultValue) {
		return getIntOrDefault(key, defaultValue);
	}
}
