/*
 * Keeps one account's settings, credentials and address history. It hands live questions
 * (connection, request support, linked accounts, item counts) to a wrapped Account, or answers
 * false or 0 when there is none. write and read store and load the same fields in one fixed order,
 * behind the record id 5643, so a change to either needs the same change in the other.
 * syncAccountState saves that record into a store file keyed by sessionId. restoreAccount loads it
 * from the file for a key and turns to the backup of that key when the first read fails.
 * recentAddresses is capped at 50 entries and recentQueries at 30, each with the newest first.
 */
package email40.app.account3;

import email40.app.request.ClientRequest;
import email40.app.util.StringUtils;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AccountInfo implements Account {
	/**
	 * Maximum size of recentAddresses; addRecentAddress cuts entries at this index and beyond from
	 * the tail.
	 */
	private short maxRecentRecipients = 50;

	/**
	 * state and previousState are saved as shorts by write, loaded by read and shown by toString;
	 * no other method here changes them.
	 */
	public short state = 4;
	private short previousState = 4;
	public String imsi = "";
	public String userId = "";

	public boolean savePassword = false;
	/**
	 * Passwords by domain key. setPassword and getPassword use only the key "any", but read can
	 * load any keys that write stored. maskedPasswords uses the same keys.
	 */
	private Hashtable passwords = new Hashtable();
	private Hashtable maskedPasswords = new Hashtable();
	/**
	 * Saved and printed, but only read ever sets it.
	 */
	private int maskPasswordLength = 0;

	public String userName = "";
	public String sessionId = "";
	private String language = "";

	private String termOfUseAccepted = "";
	private String termOfUse = "";

	public boolean connected = false;
	/** Connection state shown to listeners: 0 idle, 1 connecting, 2 connected, 3 failed. */
	public int connectionState = 0;
	private boolean soundEnabled = false;

	public String acctName = "";
	private short acctNameIndex = 0;
	public String emailAddr = "";
	public String fullName = "";
	public String providerId = ""; 
	public boolean isVerified = false;
	public boolean isFirstFetchDone = false;

	private short attachmentUploadSizeTotalKB = 1024;
	private short attachmentUploadMaxFileSizeKB = 1024;
	private short attachmentUploadMaxCount = 10;

	public boolean syncEnabled = true;

	public int retryCount = 3;
	public boolean autoSync = false;
	public int refreshIntervalMinutes = 60;
	public String defaultFolder = "Inbox";

	public int unreadCount = 0;
	public int totalCount = 0;
	private int pendingCount = 0;
	private String pendingId = null;
	/**
	 * Setting entries whose name is an address and whose kind counts uses, newest first.
	 */
	public Vector recentAddresses = new Vector();
	public String signature;
	public String footer;
	/**
	 * Target of the delegating methods; write saves it and read replaces it.
	 */
	private Account applicationAccount;
	public int x = 0;
	public int y = 0;

	/**
	 * lock, items and count are not used by the methods here and write does not save them.
	 */
	public Object lock = new Object();
	public Vector items = new Vector();
	public int count = 0;
	private Vector favoriteAddresses = new Vector();
	/**
	 * Capped at 30 and not saved by write, so it lasts only for the life of this object.
	 */
	private Vector recentQueries = new Vector();

	/**
	 * account may be null; isConnected, supports and hasAccount then return false and countItems
	 * returns 0.
	 */
	public AccountInfo(Account account) {
		applicationAccount = account;
	}

	/**
	 * The number in this name is the same id that write puts first and that read checks.
	 */
	public final String getTypeName() { return ("AccountInfo5643"); }

	public final boolean isConnected() {
		if (applicationAccount != null)
			return applicationAccount.isConnected();

		return false;
	}

	public final String getPassword() { return (String)passwords.get("any"); }

	/**
	 * A null or empty value removes the entry, so getPassword then returns null.
	 */
	public final void setPassword(String psw) {
		if (StringUtils.isNotEmpty(psw))
			passwords.put("any", psw);
		else
			passwords.remove("any");
	}

	public final void setMaskedPassword(String psw) {
		if (StringUtils.isNotEmpty(psw))
			maskedPasswords.put("any", psw);
		else
			maskedPasswords.remove("any");
	}

	public final String getMaskedPassword() {
		return (String)maskedPasswords.get("any");
	}

	public final boolean supports(ClientRequest request) {
		if (applicationAccount != null)
			return applicationAccount.supports(request);

		return false;
	}

	/**
	 * A case-insensitive match only bumps that entry's kind and leaves it where it is. A new
	 * address goes to the front with kind raised once from the Setting's start value. addr must
	 * not be null.
	 */
	public final void addRecentAddress(String addr) {
		boolean found = false;
		Setting s;
		int i;

		for (i = 0; i < recentAddresses.size(); i++) {
			s = (Setting)recentAddresses.elementAt(i);
			if (addr.toLowerCase().equals(s.name.toLowerCase())) {
				found = true;
				s.kind++;
				break;
			}
		}
		if (found == false) {
			s = new Setting();
			s.name = addr;
			s.value = "";
			s.kind++;
			recentAddresses.insertElementAt(s, 0);
			// Example: with 50 entries, inserting a new one makes 51, and index 50 (the oldest) is
			// removed.
			if (recentAddresses.size() > maxRecentRecipients) {
				while (recentAddresses.size() > maxRecentRecipients)
					recentAddresses.removeElementAt(maxRecentRecipients);
			}
		}
	}

	/**
	 * Replaces the whole list with the array's contents in their order; a null array throws.
	 */
	public final void
	setFavoriteAddresses(String[] address) {
		favoriteAddresses.removeAllElements();
		for (int j = 0; j < address.length; j++)
			favoriteAddresses.addElement(address[j]);
	}

	/**
	 * A case-insensitive duplicate is ignored and not moved to the front. A new query is put first
	 * and the list is cut back to 30 from the tail.
	 */
	public final void addRecentQuery(String address) {
		boolean found = false;
		String s;
		int i;

		for (i = 0; i < recentQueries.size(); i++) {
			s = (String)recentQueries.elementAt(i);
			if (address.toLowerCase().equals(s.toLowerCase())) {
				found = true;
				break;
			}
		}
		if (found == false) {
			recentQueries.insertElementAt(address, 0);
			if (recentQueries.size() > 30) {
				while (recentQueries.size() > 30)
					recentQueries.removeElementAt(30);
			}
		}
	}

	/**
	 * Checks recentQueries and favoriteAddresses case-insensitively; recentAddresses is not
	 * checked.
	 */
	public final boolean isKnownAddress(String address) {
		boolean result = false;
		String s;
		int i;

		for (i = 0; i < recentQueries.size(); i++) {
			s = (String)recentQueries.elementAt(i);
			if (address.toLowerCase().equals(s.toLowerCase())) {
				result = true;
				break;
			}
		}

		for (i = 0; i < favoriteAddresses.size(); i++) {
			s = (String)favoriteAddresses.elementAt(i);
			if (address.toLowerCase().equals(s.toLowerCase())) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Writes header int 4 and then the record, holding AccountManager.lock. Returns false when
	 * opening fails, when no writer is returned, or when writing throws. The handle is always
	 * closed.
	 */
	public final boolean syncAccountState() {
		boolean error = false;
		ObjectWriter wr = null;
		StoreHandle target = null;

		try {
			target = MailStore.getInstance().openFile(sessionId);
			// equalsHandle is called with the backup handle for the same sessionId before any
			// writing starts.
			target.equalsHandle(
				MailStore.getInstance().openBackupNamed(sessionId));
			if ((wr = target.openOptions()) != null) {
				try {
					wr.writeInt(4);
					synchronized (AccountManager.lock) { write(wr); }
				} catch (Exception e) {
					// an IOException from the writer fails the sync
					if (!(e instanceof IOException))
						throw sneakyThrow(e);
					error = true;
				}
			} else
				error = true;
		} catch (Exception e) {
			// Any non-IOException that the inner catch rethrows also lands here, so every
			// Exception ends in false; an Error goes on to the caller.
			error = true;
		} finally {
			try {
				// A failure to close is swallowed so it cannot change the result.
				if (target != null)
					target.close();
			} catch (Exception e) {
			}
		}
		return (!error);
	}

	/**
	 * Tries the main file for key first. If it has no reader or throws any Exception, the record
	 * is read from the backup for key, and equalsHandle is then called with a new handle for the
	 * main file.
	 */
	public final void restoreAccount(String key) {
		StoreHandle target = null;
		boolean error = false;

		try {
			target = MailStore.getInstance().openFile(key);
			error = !readAccountFrom(target);
		} catch (Exception e) {
			error = true;
		}

		if (error) {
			try {
				if (target != null) {
					target.close();
					// sync is called on the same handle after it is closed.
					target.sync();
				}
			} catch (Exception e) {
			}
			target = null;
			try {
				target = MailStore.getInstance().openBackupNamed(key);
				// The boolean result is not checked, so a backup with no reader still goes on to
				// equalsHandle.
				readAccountFrom(target);
				target.equalsHandle(
					MailStore.getInstance().openFile(key));
			} catch (Throwable e) {
				// Unlike the first attempt, failures on the backup path reach the caller
				// unchecked.
				throw sneakyThrow(e);
			} finally {
				try {
					if (target != null)
						target.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns false only when fm is null or has no reader, and throws on read errors. In the false
	 * case fm is not closed here, which is why restoreAccount closes it.
	 */
	private boolean
	readAccountFrom(StoreHandle fm) {
		DataReader input = null;

		try {
			input = (fm != null) ? fm.openReader() : null;
			if (input == null)
				return false;
			try {
				// leading header int written by syncAccountState
				input.readInt();
				// Locks on AccountManager.lock, the same lock write holds in syncAccountState, so
				// a load and a save of the fields do not interleave.
				synchronized (AccountManager.lock) { read(input); }
			} finally {
				if (input != null)
					input.close();
				if (fm != null)
					fm.close();
			}
			return true;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Loads fields only when the first int is 5643. With any other id only that int is consumed
	 * and every field keeps its value. Read errors are thrown unchecked.
	 */
	public final void read(DataReader in) {
		int id = 0;

		try {
			if ((id = in.readInt()) == 5643) {
				userId = in.readString();
				savePassword = in.readBoolean();
				if (savePassword) {
					int size = in.readInt();
					// The maps are cleared only when savePassword is true; otherwise entries
					// already held stay as they were.
					passwords.clear();
					maskedPasswords.clear();
					for (int i = 0; i < size; i++) {
						String domain = null;
						String psw = null;
						String maskedPsw = null;

						domain = in.readEncryptedString(Transformer.getInstance());
						psw = in.readEncryptedString(Transformer.getInstance());
						maskedPsw = in.readEncryptedString(Transformer.getInstance());
						// A triple with any null part is still read from the stream but not
						// stored.
						if (domain != null && psw != null &&
						    maskedPsw != null) {
							passwords.put(domain, psw);
							maskedPasswords.put(domain, maskedPsw);
						}
					}
				}
				maskPasswordLength = in.readInt();
				userName = in.readString();
				sessionId = in.readString();
				language = in.readString();
				termOfUseAccepted = in.readString();
				termOfUse = in.readString();
				soundEnabled = in.readBoolean();
				acctName = in.readString();
				acctNameIndex = in.readShort();
				emailAddr = in.readString();
				fullName = in.readString();
				providerId = in.readString();
				isVerified = in.readBoolean();
				isFirstFetchDone = in.readBoolean();
				attachmentUploadSizeTotalKB = in.readShort();
				attachmentUploadMaxFileSizeKB = in.readShort();
				attachmentUploadMaxCount = in.readShort();
				state = in.readShort();
				previousState = in.readShort();
				imsi = in.readString();
				int size = in.readInt();
				Setting s = null;
				int i;
				recentAddresses.removeAllElements();
				for (i = 0; i < size; i++) {
					s = new Setting();
					s.name = in.readString();
					s.value = in.readString();
					s.kind = in.readInt();
					recentAddresses.addElement(s);
				}
				size = in.readInt();
				String a = null;
				favoriteAddresses.removeAllElements();
				for (i = 0; i < size; i++) {
					a = in.readString();
					favoriteAddresses.addElement(a);
				}
				signature = in.readString();
				footer = in.readString();
				// Rebuilt through readObject's Record path, so the stored type must have a factory
				// registered.
				applicationAccount = (Account)in.readObject();
				retryCount = in.readInt();
				autoSync = in.readBoolean();
				refreshIntervalMinutes = in.readInt();
				defaultFolder = in.readString();
				unreadCount = in.readInt();
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Writes the id 5643 and then every saved field, in the order read expects. Strings go through
	 * writeObject so that readString can read them back. Errors are thrown unchecked.
	 */
	public final void write(ObjectWriter out) {
		int i;
		Setting s;

		try {
			out.writeInt(5643);
			out.writeObject(userId);

			out.writeBoolean(savePassword);
			if (savePassword) {
				AbstractItem item =
					MailStore.getInstance().findItemById(this.providerId);
				out.writeInt(passwords.size());
				Enumeration e = passwords.keys();
				while (e.hasMoreElements()) {
					String k = (String)e.nextElement();
					out.writeEncryptedString(k,
					                         Transformer.getInstance());
					String v = (String)passwords.get(k);
					String m = (String)maskedPasswords.get(k);
					// A missing masked password is saved as an empty string, so its key's triple
					// is not dropped by read.
					if(m == null)
						m = "";
					// The domain key is still saved, so read still gets a full triple and keeps
					// the key with the values written here.
					if (item != null && item.errorCode == 1){
						out.writeEncryptedString("", Transformer.getInstance());
						out.writeEncryptedString("", Transformer.getInstance());
					} else {
						out.writeEncryptedString(v, Transformer.getInstance());
						out.writeEncryptedString(m, Transformer.getInstance());
					}					
				}
			}
			out.writeInt(maskPasswordLength);
			out.writeObject(userName);
			out.writeObject(sessionId);
			out.writeObject(language);
			out.writeObject(termOfUseAccepted);
			out.writeObject(termOfUse);
			out.writeBoolean(soundEnabled);
			out.writeObject(acctName);
			out.writeShort(acctNameIndex);
			out.writeObject(emailAddr);
			out.writeObject(fullName);
			out.writeObject(providerId);
			out.writeBoolean(isVerified);
			out.writeBoolean(isFirstFetchDone);
			out.writeShort(attachmentUploadSizeTotalKB);
			out.writeShort(attachmentUploadMaxFileSizeKB);
			out.writeShort(attachmentUploadMaxCount);
			out.writeShort(state);
			out.writeShort(previousState);
			// A null imsi is replaced in the field itself, not only in what is written.
			if (imsi == null)
				imsi = "";
			out.writeObject(imsi);
			out.writeInt(recentAddresses.size());

			for (i = 0; i < recentAddresses.size(); i++) {
				s = (Setting)recentAddresses.elementAt(i);
				out.writeObject(s.name);
				out.writeObject(s.value);
				out.writeInt(s.kind);
			}
			out.writeInt(favoriteAddresses.size());

			for (i = 0; i < favoriteAddresses.size(); i++) {
				String address = (String)favoriteAddresses.elementAt(i);
				out.writeObject(address);
			}
			out.writeObject(signature);
			out.writeObject(footer);
			// Saved as a nested object; read casts it back to Account.
			out.writeObject(applicationAccount);
			out.writeInt(retryCount);
			out.writeBoolean(autoSync);
			out.writeInt(refreshIntervalMinutes);
			out.writeObject(defaultFolder);
			out.writeInt(unreadCount);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public final Account getApplicationAccount() { return applicationAccount; }

	/**
	 * False when there is no wrapped account; otherwise the answer comes from it.
	 */
	public final boolean hasAccount(Account account) {
		return applicationAccount != null &&
		    applicationAccount.hasAccount(account);
	}

	public final int countItems(boolean includePopped) {
		if (applicationAccount != null)
			return applicationAccount.countItems(includePopped);

		return 0;
	}

	/**
	 * Passwords, signature and the address lists are left out. The notification count and UID are
	 * always shown as 0 and null.
	 */
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("AccountInfo");
		stringBuffer.append("{mAccountState=")
		    .append(state);
		stringBuffer.append(", mPreviousAccountState=")
		    .append(previousState);
		stringBuffer.append(", mIMSIForAccount='")
		    .append(imsi)
		    .append('\'');
		stringBuffer.append(", mUserID='")
		    .append(userId)
		    .append('\'');
		stringBuffer.append(", mSavePassword=")
		    .append(savePassword);
		stringBuffer.append(", mMaskPasswordLenght=")
		    .append(maskPasswordLength);
		stringBuffer.append(", mUserName='")
		    .append(userName)
		    .append('\'');
		stringBuffer.append(", mSessionID='")
		    .append(sessionId)
		    .append('\'');
		stringBuffer.append(", mLanguage='")
		    .append(language)
		    .append('\'');
		stringBuffer.append(", mTermOfUseAccepted='")
		    .append(termOfUseAccepted)
		    .append('\'');
		stringBuffer.append(", mTermOfUse='")
		    .append(termOfUse)
		    .append('\'');
		stringBuffer.append(", mSoundEnabled=")
		    .append(soundEnabled);
		stringBuffer.append(", mAcctName='")
		    .append(acctName)
		    .append('\'');
		stringBuffer.append(", mAcctNameIdx=")
		    .append(acctNameIndex);
		stringBuffer.append(", mEmailAddr='")
		    .append(emailAddr)
		    .append('\'');
		stringBuffer.append(", mFullName='")
		    .append(fullName)
		    .append('\'');
		stringBuffer.append(", mProviderID=")
		    .append(providerId);
		stringBuffer.append(", mIsVerified=")
		    .append(isVerified);
		stringBuffer.append(", mIsFirstFetchDone=")
		    .append(isFirstFetchDone);
		stringBuffer.append(", mAttachmentUploadSizeTotalInKB=")
		    .append(attachmentUploadSizeTotalKB);
		stringBuffer.append(", mAttachmentUploadMaxFileSizeKB=")
		    .append(attachmentUploadMaxFileSizeKB);
		stringBuffer.append(", mAttachmentUploadMaxCount=")
		    .append(attachmentUploadMaxCount);
		stringBuffer.append(", mPlatformNotificationMailCount=")
		    .append(0);
		stringBuffer.append(", mPlatformNotificationMailUID='")
		    .append((String)null)
		    .append('\'');
		stringBuffer.append(", mApplicationAccount=")
		    .append(applicationAccount);
		stringBuffer.append('}');
		return stringBuffer.toString();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast does nothing at run time, so callers get the original exception
		// unwrapped; the return type only lets call sites write throw.
		throw (T) thrown;
	}
}
