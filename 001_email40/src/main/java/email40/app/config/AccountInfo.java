/*
 * Holds one mail account's settings and runtime state, and rebuilds accounts from stored records
 * as the factory for the "EmailAccountInfo2341" type. read and write move every field in one fixed
 * order behind a version int, so the two methods must change together. The credential is kept in
 * the properties table under the key name taken from the MailStore singleton. isConnected,
 * needsPrompt and hasSyncState all derive the login state from that credential plus lastSyncTime
 * and syncInterval. Item keys live in an LRU cache that is serialized last in each record.
 */
package email40.app.config;

import email40.app.account3.Account;
import email40.app.account3.LruTableCache;
import email40.app.account3.MailStore;
import email40.app.account3.Record;
import email40.app.account3.ObjectWriter;
import email40.app.account3.DataReader;
import email40.app.codec.ByteCodec;
import email40.app.factory.ObjectFactory;
import email40.app.log2.Log;
import email40.app.request.ClientRequest;
import email40.app.util.StringUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class AccountInfo implements Account, ObjectFactory {
	public boolean allowSync = false;
	private int retryCount = 0;
	private String accountId;
	/**
	 * Holds one entry, the same type string that create accepts and getTypeName returns.
	 */
	private static final String[] serviceNames = {"EmailAccountInfo2341"};

	/**
	 * 是否隐藏
	 */
	private boolean hidden = false;
	private boolean queueReady;
	/**
	 * Maps names to values; the credential sits here under MailStore's keyName, and write casts
	 * every value to String.
	 */
	private Hashtable properties;

	public long lastSyncTime = 0L;

	public long syncInterval = 0L;
	public boolean enabled = true;
	public String name = "";
	public String address = "";
	private boolean visible = true;
	public short timeout = 250;
	private short pollLimit = 50;
	public short weight = 0;
	public boolean secure = false;

	public int mode = 0;

	public boolean active = true;
	public boolean locked = false;
	public boolean notify = false;
	public boolean verified = false;
	/** The account list shows this account again when it is next built. */
	public boolean refreshPending = false;
	public String serverId = "";

	public String server = "";
	public String login = "";
	public String keyName = "";
	public short port = 0;
	public boolean secureConnection = false;

	public String token = "";
	public long size = 0L;
	public boolean dirty = false;

	public Vector queueIn = null;
	public Vector queueOut = null;

	/**
	 * 邮件项缓存
	 */
	private LruTableCache itemStore;

	/**
	 * Cache inbox items
	 */
	private Vector inbox = new Vector();

	/**
	 * Cache outbox items
	 */
	private Vector outbox = new Vector();

	private boolean queueLocked = false;

	private boolean checked = false;
	public boolean flagY;
	public boolean flagZ = false;
	public short levelA = 0;
	public short levelB;
	public short levelC;

	public AccountInfo() {
		properties = new Hashtable();
		// Tracks item keys for hasItem, addItem and removeItem; its contents are written at the
		// end of each record.
		itemStore = new LruTableCache(50, 50);
		accountId = "";
		// Copies flagZ and the level defaults from the store owner only when a store exists;
		// otherwise they keep their declared defaults, with levelB and levelC at zero. The owner
		// must be a ClientConfig or the cast throws.
		MailStore store = MailStore.getInstance();
		if (store != null) {
			ClientConfig config = (ClientConfig) store.getOwner();
			this.flagZ = config.flagZ;
			this.levelA = config.levelA;
			this.levelB = config.levelB;
			this.levelC = config.levelC;
		}
	}

	public final String getTypeName() {
		return "EmailAccountInfo2341";
	}

	public final String[] getNames() {
		return serviceNames;
	}

	/**
	 * Returns null for any other type name. An IOException while reading is swallowed, so a partly
	 * filled account can still be returned; other exceptions are rethrown.
	 */
	public final Record create(String type, DataReader reader) {
		AccountInfo account = null;
		if ("EmailAccountInfo2341".equals(type)) {
			account = new AccountInfo();
			try {
				account.read(reader);
			} catch (Exception e) {
				// 只忽略读取时的 IOException
				if (!(e instanceof IOException)) {
					throw (RuntimeException) e;
				}
			}
		}
		return account;
	}

	public final Vector getQueue(boolean in) {
		// Returns the live vector rather than a copy: true selects the inbox, false the outbox.
		Vector queue = in ? inbox : outbox;
		return queue;
	}


	/**
	 * 没有凭据时返回 false；凭据和同步时刻都有效时，若距过期不足 600 秒则返回 false，否则返回 true
	 *
	 * @return 是否帐号已经登陆
	 */
	public final boolean isConnected() {
		if (!StringUtils.isNotEmpty(getCredential())) return false;
		
		// Times are in seconds. Example: lastSyncTime 1000 and syncInterval 3600 expire at 4600,
		// so this returns false once the current second passes 4000. Without sync state, for
		// instance after reset sets both to -1, any stored credential gives true.
		return !(hasSyncState() && (hasSyncState() && (System.currentTimeMillis()) / 1000L > lastSyncTime + syncInterval - 60 * 10));
	}

	public final void reset() {
		setCredential(null);
		// The -1 values make hasSyncState false until new times are read or set.
		lastSyncTime = -1L;
		syncInterval = -1L;
		accountId = "";
	}

	/**
	 * Whether a given service is supported by current mail account.
	 */
	public final boolean supports(final ClientRequest request) {
		// Only a non-null request with type code 16 is supported.
		if (request == null || request.typeCode != 16) {
			return false;
		}
		return true;
	}

	public final void read(DataReader reader) throws IOException {
		// Any version other than 2341 reads nothing further and leaves every field unchanged.
		int version = reader.readInt();

		if (version == 2341) {//2341 表示版本号
			accountId = reader.readString();
			int size = reader.readInt();
			// Replaces the whole table, so entries not in the record, including an earlier
			// credential, are dropped.
			properties = new Hashtable(size);
			for (int i = 0; i < size; ++i) {
				// Keys and values are stored encrypted with ByteCodec; a value saved plain by an
				// earlier version is read as it is.
				String key = reader.readEncryptedString(ByteCodec.getInstance());
				Object data = reader.readObject();
				properties.put(key, data instanceof byte[] ? new String(ByteCodec.getInstance().transform((byte[]) data, false)) : data);
			}

			// The remaining reads must follow exactly the order used in write; a single shift
			// misreads every later field.
			enabled = reader.readBoolean();
			name = reader.readString();
			address = reader.readString();
			hidden = reader.readBoolean();
			visible = reader.readBoolean();
			timeout = reader.readShort();
			pollLimit = reader.readShort();
			weight = reader.readShort();
			secure = reader.readBoolean();
			mode = reader.readInt();
			server = reader.readString();
			login = reader.readString();
			keyName = reader.readString();
			port = reader.readShort();
			secureConnection = reader.readBoolean();
			token = reader.readString();
			this.size = reader.readLong();
			queueReady = reader.readBoolean();
			retryCount = reader.readInt();
			this.queueLocked = reader.readBoolean();
			this.checked = reader.readBoolean();
			this.lastSyncTime = reader.readLong();
			this.syncInterval = reader.readLong();
			this.allowSync = reader.readBoolean();
			this.flagY = reader.readBoolean();
			this.flagZ = reader.readBoolean();
			this.levelA = reader.readShort();
			this.levelB = reader.readShort();
			this.levelC = reader.readShort();
			this.locked = reader.readBoolean();
			this.notify = reader.readBoolean();
			this.verified = reader.readBoolean();
			this.itemStore.read(reader);
		}
	}

	public final void write(ObjectWriter writer) throws IOException {
		// Writes the same version number that read checks, followed by the fields in read's order.
		writer.writeInt(2341);
		writer.writeObject(accountId);
		writer.writeInt(properties.size());
		Enumeration keys = properties.keys();
		while (keys.hasMoreElements()) {
			String name = (String) keys.nextElement();
			writer.writeEncryptedString(name, ByteCodec.getInstance());
			// A value that is not a String throws ClassCastException and aborts the write partway
			// through.
			String data = (String) properties.get(name);
			writer.writeEncryptedString(data, ByteCodec.getInstance());
		}
		writer.writeBoolean(enabled);
		writer.writeObject(name);
		writer.writeObject(address);
		writer.writeBoolean(hidden);
		writer.writeBoolean(visible);
		writer.writeShort(timeout);
		writer.writeShort(pollLimit);
		writer.writeShort(weight);
		writer.writeBoolean(secure);
		writer.writeInt(mode);
		writer.writeObject(server);
		writer.writeObject(login);
		writer.writeObject(keyName);
		writer.writeShort(port);
		writer.writeBoolean(secureConnection);
		writer.writeObject(token);
		writer.writeLong(size);
		writer.writeBoolean(queueReady);
		writer.writeInt(retryCount);
		// debug
		Log.getInstance().log(null, "EmailAccountInfo::serialize(): mQueueLocked = " + queueLocked);
		writer.writeBoolean(queueLocked);
		writer.writeBoolean(checked);
		writer.writeLong(lastSyncTime);
		writer.writeLong(syncInterval);
		writer.writeBoolean(allowSync);
		writer.writeBoolean(this.flagY);
		writer.writeBoolean(this.flagZ);
		writer.writeShort(this.levelA);
		writer.writeShort(this.levelB);
		writer.writeShort(this.levelC);
		writer.writeBoolean(this.locked);
		writer.writeBoolean(this.notify);
		writer.writeBoolean(this.verified);
		this.itemStore.write(writer);
	}

	public final void setQueueLocked(boolean lock) {
		// The lock flag is persisted by write and restored by read.
		queueLocked = lock;
	}

	public final boolean isQueueLocked() {
		return queueLocked;
	}

	/**
	 * True when no credential is stored, so the password must be asked for again.
	 */
	public final boolean needsPrompt() {
		return !StringUtils.isNotEmpty(getCredential());
	}

	/**
	 * True only when a credential exists and neither time holds the -1 marker.
	 */
	private boolean hasSyncState() {
		boolean hasCredential = StringUtils.isNotEmpty(getCredential());
		boolean hasSyncSpec = lastSyncTime != -1 && syncInterval != -1;

		if (!hasCredential || !hasSyncSpec) {
			return false;
		} else {
			return true;
		}
	}

	public final String getCredential() {
		// The key comes from the MailStore singleton, so the store must exist before credentials
		// are read or set.
		return (String) properties.get(MailStore.getInstance().keyName);
	}

	public final void setCredential(String key) {
		// A null or empty key removes the stored credential instead of storing it.
		if (StringUtils.isNotEmpty(key)) {
			properties.put(MailStore.getInstance().keyName, key);
		} else {
			properties.remove(MailStore.getInstance().keyName);
		}
	}

	/**
	 * Decides whether the given account can log in on its own. Its provider descriptor picks the
	 * rule. When errorCode is not 1, or no descriptor exists, it needs a saved non-empty password.
	 * For errorCode 1, this object's credential also qualifies. A read-only provider gives false
	 * unless allowSync is set. The argument must be an account3.AccountInfo or the cast throws.
	 */
	public final boolean hasAccount(Account account) {
		email40.app.account3.AccountInfo accountToCheck = (email40.app.account3.AccountInfo) account;
		boolean isPopOrImapAccount = true;
		boolean availableForAutoLogin = false;
		AccountDescriptor desc = (AccountDescriptor) MailStore.getInstance().findItemById(accountToCheck.providerId);
		if (desc != null) {
			isPopOrImapAccount = desc.errorCode != 1;
		}

		if (isPopOrImapAccount) {
			availableForAutoLogin = accountToCheck.savePassword && StringUtils.isNotEmpty(accountToCheck.getPassword());
		} else {
			availableForAutoLogin = accountToCheck.savePassword && (StringUtils.isNotEmpty(this.getCredential())
					|| StringUtils.isNotEmpty(accountToCheck.getPassword()));
		}
		// 只读的帐号在未允许同步时不可用
		if (desc != null) {
			if (!this.allowSync && desc.readOnly) {
				availableForAutoLogin = false;
			}
		}
		return availableForAutoLogin;
	}


	/**
	 * Counts the cached inbox or outbox vector, chosen as in getQueue.
	 */
	public final int countItems(boolean mailbox) {
		Vector queue = getQueue(mailbox);
		return queue.size();
	}

	public final boolean hasItem(String itemKey) {
		return itemStore.containsKey(itemKey);
	}

	public final boolean addItem(String itemKey) {
		// Only the key's presence matters to hasItem, and the result is always true.
		itemStore.put(itemKey, new Boolean(true));
		return true;
	}

	public final void removeItem(String itemKey) {
		itemStore.remove(itemKey);
	}
}
