/*
 * Keeps one shared store for the open account: lists of messages, folders, filters, drafts and
 * rules, plus a map from account key to a per-account Vector. openAccount switches accounts by
 * saving and emptying the lists of the account being left, then reading the new account's record
 * from MailStore. Only the message list and a few header fields are persisted, under a record
 * named "ab" plus the key, led by the tag "accounts" and the record version. Static helpers wrap
 * requests in Envelope events and post them, and verify compares strings case-insensitively for
 * the CredentialVerifier interface.
 */
package email40.app.html;

import email40.app.account3.AccountInfo;
import email40.app.account3.DataReader;
import email40.app.account3.MailStore;
import email40.app.account3.ObjectWriter;
import email40.app.account3.StoreHandle;
import email40.app.account3.SyncManager;
import email40.app.callback.CredentialVerifier;
import email40.app.callback.ResultHandler;
import email40.app.config.AccountDescriptor;
import email40.app.contacts.Contact2;
import email40.app.contacts.ContactLabels;
import email40.app.message.Envelope;
import email40.app.message.c;
import email40.app.registry.ServiceRegistry;
import email40.app.request.ClientRequest;
import email40.app.util.StringUtils;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AccountStore
implements CredentialVerifier
{
  /**
   * Set to 14 by the static block; saveAccount writes it after the "accounts" tag, and loadAccount
   * refuses any record whose stored version differs.
   */
  private static int recordVersion;
  protected String displayName = "";
  protected String address = "";
  /**
   * The only list that writeTo stores. It stays null until the first openAccount allocates it.
   */
  protected Vector messages = null;
  protected Vector folders = null;
  protected Vector filters = null;
  protected Vector rules = null;
  protected Vector drafts = null;
  /**
   * Allocated together with the other lists on the first openAccount, and emptied alongside
   * messages only by clearEntries.
   */
  private Vector pending = null;
  protected int itemCount;
  /**
   * Load counters for each list; refresh, clearEntries and resetEntries set them back to 0. Only
   * messageCount is saved and restored.
   */
  protected short messageCount = 0;
  protected short draftCount = 0;
  protected short folderCount = 0;
  protected short filterCount = 0;
  protected short ruleCount = 0;
  /**
   * Maps an account key to its Vector. openAccount adds an empty Vector the first time a key is
   * opened.
   */
  protected Hashtable entriesByName;
  /**
   * Created lazily by getInstance, so the first caller builds the one shared object.
   */
  protected static AccountStore instance;
  /**
   * An empty key means no account is open. hasAccountKey, clearEntries and saveAccount all test
   * for that.
   */
  private String accountKey = "";
  private static Class cachedClass;
  
  /**
   * Reposts a copy of the envelope with -1 as its first argument. Type 415 is rebuilt without its
   * flags, while every other type keeps them; the result is always true.
   */
  public static boolean dispatchEvent(final Envelope envelope) {
    Envelope envelope2;
    if (envelope.type == 415) {
      envelope2 = Envelope.ofValueWithMode(-1, envelope.type, envelope.count, (ClientRequest)envelope.payload);
    }
    else {
      envelope2 = Envelope.ofFullValue(-1, envelope.type, envelope.count, (ClientRequest)envelope.payload, envelope.flags);
    }
    c.getInstance().postEvent(envelope2);
    return true;
  }
  
  /**
   * Posts a 404 event whose value is the request's replyCode, or its typeCode when replyCode is
   * 22. A null request posts 22, and a request with replyCode 22 and typeCode 7 posts 7.
   */
  public static void postNotFound(final ClientRequest replyCode) {
    Envelope envelope;
    if (replyCode != null) {
      short code = replyCode.replyCode;
      if (code == 22) {
        code = replyCode.typeCode;
      }
      envelope = Envelope.ofValueWithMode(-1, 404, code, null);
    }
    else {
      envelope = Envelope.ofValueWithMode(-1, 404, 22, null);
    }
    c.getInstance().postEvent(envelope);
  }
  
  public static AccountStore getInstance() {
    if (AccountStore.instance == null) {
      AccountStore.instance = new AccountStore();
    }
    return AccountStore.instance;
  }
  
  /**
   * Only the name map is created here; the lists stay null until openAccount runs.
   */
  protected AccountStore() {
    this.drafts = null;
    this.pending = null;
    this.ruleCount = 0;
    this.messageCount = 0;
    this.folderCount = 0;
    this.filterCount = 0;
    this.draftCount = 0;
    this.accountKey = "";
    this.entriesByName = new Hashtable();
  }
  
  public final String getAccountKey() {
    return this.accountKey;
  }
  
  public final String getDisplayName() {
    return this.displayName;
  }
  
  public final void setDisplayName(final String displayName) {
    this.displayName = displayName;
  }
  
  public final String getAddress() {
    return this.address;
  }
  
  public final void setAddress(final String address) {
    this.address = address;
  }
  
  protected final boolean clearAccountKey() {
    this.accountKey = "";
    return true;
  }
  
  protected final boolean hasAccountKey() {
    if (this.accountKey.length() > 0) {
      return true;
    }
    return false;
  }
  
  public Vector loadEntries(final short n, final short n2, final short n3, final boolean b, final int n4) {
    return null;
  }
  
  public Object queryEntries(final short n, final short n2, final Vector vector, final boolean b, final short n3, final short n4, final short n5, final boolean b2, final boolean b3, final short n6, final boolean b4) {
    return null;
  }
  
  /**
   * The null check is needed because Hashtable.get throws on a null key. An unknown name returns
   * null.
   */
  public final Vector getEntries(final String s) {
    if (s == null) {
      return null;
    }
    return (Vector)this.entriesByName.get(s);
  }
  
  /**
   * Scans the account's list and returns the first non-null label set whose name is exactly
   * "default". It returns null when there is no list or no match.
   */
  public final ContactLabels getDefaultFolder(final String s) {
    final Vector entries = this.getEntries(s);
    if (entries == null) {
      return null;
    }
    for (short n = 0; n < entries.size(); ++n) {
      final ContactLabels contactLabels;
      if ((contactLabels = (ContactLabels)entries.elementAt((int)n)) != null) {
        final ContactLabels contactLabels2 = contactLabels;
        if (contactLabels.name.compareTo("default") == 0) {
          return contactLabels;
        }
      }
    }
    return null;
  }
  
  /**
   * Marks the cached lists of the given kinds (1 folders, 2 filters, 4 drafts, 8 messages) as not
   * loaded, so the next load builds them again.
   */
  public final void refresh(final short n) {
    if ((n & 0x1) != 0x0) {
      this.folderCount = 0;
    }
    if ((n & 0x2) != 0x0) {
      this.filterCount = 0;
    }
    if ((n & 0x4) != 0x0) {
      this.draftCount = 0;
    }
    if ((n & 0x8) != 0x0) {
      this.messageCount = 0;
    }
  }

  /**
   * Forgets the phone-book search text when it is the given query.
   */
  public final void removeQuery(final String s) {
    if (StringUtils.isEqual(this.address, s)) {
      this.address = "";
    }
  }

  public Vector getEntriesFor(final ClientRequest clientRequest) {
    return null;
  }
  
  public boolean storeEntry(final short n, final short n2, final Contact2 contact2) {
    return false;
  }
  
  public boolean updateEntry(final short n, final short n2, final String s, final Contact2 contact2) {
    return false;
  }
  
  public final Contact2 findEntry(final short n, final String s, final String s2) {
    // Both the account key and the id must be non-empty, and the key must equal the open account's
    // key; otherwise the result is null.
    if (s == null || s2 == null || s.length() == 0 || s2.length() == 0) {
      return null;
    }
    if (s.compareTo(this.accountKey) != 0) {
      return null;
    }
    Vector vector = null;
    Contact2 contact2 = null;
    boolean b = false;
    // The kind selects the list to search: 8 messages, 4 drafts, 2 filters, 1 folders. Any other
    // kind finds nothing.
    if (n == 8) {
      vector = this.messages;
    }
    else if (n == 4) {
      vector = this.drafts;
    }
    else if (n == 2) {
      vector = this.filters;
    }
    else if (n == 1) {
      vector = this.folders;
    }
    if (vector != null) {
      for (short n2 = 0; n2 < vector.size(); ++n2) {
        // The first entry whose id equals s2 wins, and contact2 keeps that entry after the break.
        if ((contact2 = (Contact2)vector.elementAt((int)n2)) != null && contact2.id.compareTo(s2) == 0) {
          b = true;
          break;
        }
      }
    }
    if (b) {
      // Before a hit is returned, its email and phone type lists are filled in. For messages they
      // come from the account's descriptor, found through its providerId; for drafts they come
      // from the registered ResultHandler's cookie and display name, if one exists.
      if (n == 8) {
        final AccountInfo accountInfo = SyncManager.getInstance().getStore().findAccountByName(s);
        final AccountDescriptor accountDescriptor = (AccountDescriptor)MailStore.getInstance().findItemById(accountInfo.providerId);
        contact2.emails.parse(accountDescriptor.emailTypeList);
        contact2.phones.parse(accountDescriptor.phoneTypeList);
      }
      else if (n == 4) {
        final ResultHandler service;
        // The ResultHandler Class object is loaded by name once and kept in cachedClass for later
        // lookups.
        if ((service = (ResultHandler)ServiceRegistry.getService((cachedClass == null) ? (cachedClass = loadClass("email40.app.callback.ResultHandler")) : cachedClass)) != null) {
          contact2.emails.parse(service.getCookie());
          contact2.phones.parse(service.getDisplayName());
        }
      }
      return contact2;
    }
    return null;
  }
  
  public Contact2 findEntryByKey(final short n, final String s, final short n2) {
    return null;
  }
  
  // Flags: 8 = messages, 1 = folders, 2 = filters, 4 = drafts
  public final void clearEntries(final short n) {
    // Does nothing when no account is open. Unlike resetEntries, this does not save first, and
    // clearing messages also empties pending.
    if (!this.hasAccountKey()) {
      return;
    }
    if ((n & 0x8) != 0x0 && this.messages != null) {
      this.messageCount = 0;
      this.messages.removeAllElements();
      this.pending.removeAllElements();
    }
    if ((n & 0x1) != 0x0 && this.folders != null) {
      this.folderCount = 0;
      this.folders.removeAllElements();
    }
    if ((n & 0x2) != 0x0 && this.filters != null) {
      this.filterCount = 0;
      this.filters.removeAllElements();
    }
    if ((n & 0x4) != 0x0 && this.drafts != null) {
      this.draftCount = 0;
      this.drafts.removeAllElements();
    }
  }
  
  // Saves the current account before clearing; flag 0x10 also clears the rules
  public final void resetEntries(final short n, final boolean b) {
    // Saving comes first so the leaving account's messages reach storage before they are removed.
    // The save runs whatever the flags are.
    this.saveAccount();
    if ((n & 0x8) != 0x0 && this.messages != null) {
      this.messageCount = 0;
      this.messages.removeAllElements();
    }
    if ((n & 0x1) != 0x0 && this.folders != null) {
      this.folderCount = 0;
      this.folders.removeAllElements();
    }
    if ((n & 0x2) != 0x0 && this.filters != null) {
      this.filterCount = 0;
      this.filters.removeAllElements();
    }
    if ((n & 0x10) != 0x0 && this.rules != null) {
      this.rules.removeAllElements();
    }
    if ((n & 0x4) != 0x0 && this.drafts != null) {
      this.draftCount = 0;
      this.drafts.removeAllElements();
    }
  }
  
  /**
   * Lowercases both strings, then mode 2 tests for a prefix, mode 1 for a substring and mode 4 for
   * equality. Other modes give false; for example "Alice" against "AL" in mode 2 gives true.
   */
  public final boolean verify(final String s, final String s2, final short n) {
    boolean b = false;
    final String lowerCase = s.toLowerCase();
    final String lowerCase2 = s2.toLowerCase();
    if (n == 2) {
      b = lowerCase.startsWith(lowerCase2);
    }
    else if (n == 1) {
      if (lowerCase.indexOf(lowerCase2) >= 0) {
        b = true;
      }
    }
    else if (n == 4 && lowerCase.compareTo(lowerCase2) == 0) {
      b = true;
    }
    return b;
  }
  
  // Returns false and bumps the matching contact's counter if any of its e-mail values equals s
  public static boolean isUnique(final Vector vector, final String s) {
    final int size = vector.size();
    boolean b = true;
    // Every loop also checks b, so the scan stops at the first match and only that contact's
    // counter is increased. An empty vector returns true.
    for (int i = 0; i < size && b; ++i) {
      final Contact2 contact2 = (Contact2)vector.elementAt(i);
      final Enumeration keys = contact2.emails.keys();
      while (keys.hasMoreElements() && b) {
        final String s2 = (String)keys.nextElement();
        final Vector values = contact2.emails.get(s2);
        final int size2 = values.size();
        for (int j = 0; j < size2 && b; ++j) {
          final String s3;
          if (StringUtils.isEqual(s3 = (String)values.elementAt(j), s)) {
            b = false;
            ++contact2.defaultType;
            break;
          }
        }
      }
    }
    return b;
  }
  
  /**
   * Each set bit requires one field: 8 emails, 1 first name, 2 last name, 4 name, 0x20 middle
   * name, 0x40 nickname, 0x80 title, 0x10 phones. With n = 0x09, the contact needs an email and a
   * first name; with n = 0, any non-null contact passes.
   */
  public static boolean isComplete(final Contact2 contact2, final short n) {
    if (contact2 == null) {
      return false;
    }
    if ((n & 0x8) != 0x0 && contact2.emails.size2() <= 0) {
      return false;
    }
    if ((n & 0x1) != 0x0 && contact2.firstName.length() == 0) {
      return false;
    }
    if ((n & 0x2) != 0x0 && contact2.lastName.length() == 0) {
      return false;
    }
    if ((n & 0x4) != 0x0 && contact2.name.length() == 0) {
      return false;
    }
    if ((n & 0x20) != 0x0 && contact2.middleName.length() == 0) {
      return false;
    }
    if ((n & 0x40) != 0x0 && contact2.nickname.length() == 0) {
      return false;
    }
    if ((n & 0x80) != 0x0 && contact2.title.length() == 0) {
      return false;
    }
    if ((n & 0x10) != 0x0 && contact2.phones.size2() <= 0) {
      return false;
    }
    return true;
  }
  
  public boolean isValid(final Object o) {
    return false;
  }
  
  /**
   * Reopening the account that is already open returns true at once, without reloading.
   */
  public final boolean openAccount(final String accountKey) {
    if (accountKey == null || accountKey.length() == 0) {
      return false;
    }
    if (this.hasAccountKey() && StringUtils.isEqual(this.accountKey, accountKey)) {
      return true;
    }
    if (this.hasAccountKey()) {
      // Each call saves and then empties one list, so the leaving account is written three times.
      // Drafts and rules are not cleared here.
      this.resetEntries((short)1, true);
      this.resetEntries((short)2, true);
      this.resetEntries((short)8, true);
    }
    else {
      // On the first open, all five lists are allocated; later opens reuse them.
      this.messages = new Vector();
      this.folders = new Vector();
      this.filters = new Vector();
      this.drafts = new Vector();
      this.pending = new Vector();
    }
    if (this.getEntries(accountKey) == null) {
      this.entriesByName.put(accountKey, new Vector());
    }
    // The key must be set before loadAccount, because loadAccount builds the record name from it.
    this.accountKey = accountKey;
    this.loadAccount();
    return true;
  }
  
  /**
   * Record layout: the key, then, only if the key is non-empty, messageCount, displayName, the
   * number of messages and each message.
   */
  private boolean writeTo(final ObjectWriter objectWriter) throws IOException {
    objectWriter.writeObject(this.accountKey);
    if (this.accountKey.length() > 0) {
      objectWriter.writeShort(this.messageCount);
      objectWriter.writeObject(this.displayName);
      final int size = this.messages.size();
      objectWriter.writeInt(size);
      for (int i = 0; i < size; ++i) {
        ((Contact2)this.messages.elementAt(i)).writeTo(objectWriter);
      }
    }
    return true;
  }
  
  /**
   * Reads the fields in exactly the order writeTo wrote them. The messages Vector must already
   * exist, which openAccount ensures.
   */
  private boolean readFrom(final DataReader dataReader) {
    this.accountKey = dataReader.readString();
    if (this.accountKey.length() > 0) {
      this.messageCount = dataReader.readShort();
      this.displayName = dataReader.readString();
      final int int1 = dataReader.readInt();
      this.messages.removeAllElements();
      for (int i = 0; i < int1; ++i) {
        final Contact2 contact2;
        (contact2 = new Contact2(null, null)).readFrom(dataReader);
        this.messages.addElement(contact2);
      }
    }
    return true;
  }
  
  private boolean saveAccount() {
    if (this.accountKey.length() <= 0) {
      return false;
    }
    // Example: key "k1" becomes record "abk1", appended to the store's base URL.
    final String string = "ab" + this.accountKey;
    final String string2 = MailStore.getInstance().getBaseUrl() + string;
    StoreHandle handle = null;
    boolean saved;
    try {
      // If the store gives no writer, the result is false, and the handle is still closed below.
      final ObjectWriter objectWriter = (handle = MailStore.getInstance().openStream(string2)).openOptions();
      if (objectWriter == null) {
        saved = false;
      }
      else {
        objectWriter.writeObject("accounts");
        objectWriter.writeInt(AccountStore.recordVersion);
        this.writeTo(objectWriter);
        saved = true;
      }
    }
    catch (Exception ex) {
      // Any Exception closes the handle and returns false. Other Throwables close it and are
      // rethrown.
      if (handle != null) {
        try {
          handle.close();
        }
        catch (Exception ex2) {
          return false;
        }
      }
      return false;
    }
    catch (Throwable t) {
      if (handle != null) {
        try {
          handle.close();
        }
        catch (Exception ex3) {}
      }
      throw t;
    }
    try {
      // Closing the handle after a successful write can still turn the result to false if the
      // close fails.
      handle.close();
    }
    catch (Exception ex4) {
      saved = false;
    }
    return saved;
  }
  
  private boolean loadAccount() {
    final String baseUrl = MailStore.getInstance().getBaseUrl();
    final String string = "ab" + this.accountKey;
    final String string2 = baseUrl + string;
    StoreHandle storeHandle = null;
    DataReader dataReader = null;
    try {
      storeHandle = MailStore.getInstance().openStream(string2);
      // With no reader, the result is true and the lists keep their current (empty) content.
      if ((dataReader = storeHandle.openReader()) != null) {
        final String string3 = dataReader.readString();
        final int version = dataReader.readInt();
        // Reject data with a foreign header or another record version
        if (string3.compareTo("accounts") != 0 || version != AccountStore.recordVersion) {
          dataReader.close();
          dataReader = null;
          return false;
        }
        // Replaces the message list and the key, count and name with the stored values.
        this.readFrom(dataReader);
        dataReader.close();
        dataReader = null;
      }
      return true;
    }
    catch (Exception ex) {
      // Any exception returns false. The finally block then closes the reader and the handle,
      // ignoring errors from either.
      return false;
    }
    finally {
      if (dataReader != null) {
        try {
          dataReader.close();
        }
        catch (Exception ex2) {}
      }
      if (storeHandle != null) {
        try {
          storeHandle.close();
        }
        catch (Exception ex3) {}
      }
    }
  }
  
  private static Class loadClass(final String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException ex) {
      // Turns a missing class into NoClassDefFoundError, so the caller needs no checked-exception
      // handling.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
  
  static {
    AccountStore.recordVersion = 14;
  }
}
