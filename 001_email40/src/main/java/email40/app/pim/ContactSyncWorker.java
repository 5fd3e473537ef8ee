/*
 * Runs a background worker that serves contact requests against the device's phone book through
 * the standard PIM API. Callers queue commands with setOptions; the worker thread takes them one
 * at a time in arrival order and dispatches on the command's action to load, update, add or search
 * contacts. Each operation opens the contact list in the access mode it needs through openList,
 * which keeps one open list and reopens it only when the mode changes. Results go back through the
 * AddressBookLogic handler set with setHandler, and reset stops the loop and drops pending work.
 */
package email40.app.pim;

import email40.app.util.QuotaTable;
import email40.app.util.StringUtils;
import email40.app.callback.ActionCommand;
import email40.app.addressbook.AddressBookLogic;
import email40.app.callback.CredentialVerifier;
import email40.app.callback.ResultHandler;
import email40.app.contacts.Contact2;
import email40.app.registry.ServiceRegistry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class ContactSyncWorker
  implements ResultHandler, Runnable
{
  /**
   * Monitor for the request queue and the wake-up signal; it is static, so every instance waits
   * and notifies on the same object.
   */
  private static final Object queueLock = new Object();
  /**
   * FIFO of ActionCommand objects; setOptions appends and run removes from index 0, both under
   * queueLock.
   */
  private Vector pendingRequests = new Vector();
  private volatile boolean stopped;
  /**
   * Name of the first contact list the PIM reports, read at the start of run and passed to every
   * openPIMList call.
   */
  private String listName = null;
  private ContactList contactList = null;
  private Object listLock = new Object();
  /**
   * PIM access mode of the open list (1 read-only, 2 write-only, 3 read-write), or -1 before any
   * list has been opened.
   */
  private int openedListId = -1;
  private AddressBookLogic callback;
  /**
   * Indexes into Contact2.DEFAULT_TYPES whose email values updateContact writes back.
   */
  private final short[] nameFieldIndexes = { 0, 1, 2 };
  /**
   * Indexes into Contact2.PHONE_TYPES for numbers carrying the mobile attribute; the first mobile
   * number gets PHONE_TYPES[4], the second PHONE_TYPES[5].
   */
  private final short[] extraPhoneIndexes = { 4, 5 };
  /**
   * Indexes into Contact2.PHONE_TYPES given in turn to numbers that have neither a home/work type
   * nor a mobile slot.
   */
  private final short[] fallbackIndexes = { 2, 3 };
  private static int enqueuedCount;
  /**
   * Email quota string built from the list's maximum EMAIL count, passed to each Contact2 built by
   * a search and returned by getCookie.
   */
  public static String capacityInfo;
  private static Class errorReporterClass;
  private static Class textMatcherClass;

  static {
    // Builds capacityInfo once at class load from a read-only contact list; a limit of zero or
    // less (such as an unlimited count) is replaced by 2, so a list allowing 3 emails gives
    // "other=5;MAX=3". Failures leave capacityInfo null until openList sets it.
    try
    {
      ContactList localContactList = (ContactList)PIM.getInstance().openPIMList(1, 1);
      int maxNotes = localContactList.maxValues(103);
      if (maxNotes <= 0)
        maxNotes = 2;

      capacityInfo = "other=5;MAX=" + maxNotes;
      localContactList.close();
    } catch (Exception localException) {
    }
  }

  public ContactSyncWorker()
  {
    // The worker thread starts at minimum priority as soon as the object exists, so it can already
    // be waiting on the queue before setHandler is called.
    try {
      Thread thread = new Thread(this);
      thread.setPriority(1);
      thread.start();
    }
    catch (Exception localException)
    {
    }
  }

  public final void setHandler(AddressBookLogic handler) {
    this.callback = handler;
  }

  /**
   * Reuses the open list when listId matches openedListId; otherwise closes the current one and
   * opens the list named listName in the requested mode, refreshing capacityInfo from its email
   * limit. If opening fails, contactList is left null and callers check for that.
   */
  private void openList(int listId)
  {
    synchronized (this.listLock) {
      if (this.openedListId != listId) {

        if (this.contactList != null)
          closeList();

        try {
          this.contactList =
            ((ContactList)PIM.getInstance().openPIMList(1, 
            listId, this.listName));

          int maxNotes = this.contactList.maxValues(103);
          if (maxNotes <= 0) {
            maxNotes = 2;
          }
          capacityInfo = "other=5;MAX=" + maxNotes;

          this.openedListId = listId;
        } catch (PIMException localPIMException) {
        }
      }
    }
  }

  /**
   * Closing errors are swallowed; the finally block clears contactList so a later openList does
   * not touch a closed list.
   */
  private void closeList() {
    synchronized (this.listLock) {
      if (this.contactList == null)
        return;
      try
      {
        this.contactList.close();
      } catch (PIMException localPIMException) {
      }
      finally {
        this.contactList = null;
      }
    }
  }

  public final void run() {
    // Type 1 is PIM.CONTACT_LIST; when no list names are returned listName stays null and
    // openPIMList uses the no-name form.
    String[] pimLists = PIM.getInstance().listPIMLists(1);
    if ((pimLists != null) && (pimLists.length > 0)) {
      this.listName = pimLists[0];
    }
    try
    {
      while (!this.stopped) {
        ActionCommand currentCommand = null;

        // Waits only while the queue is empty and checks again after waking, because reset clears
        // the queue before notifying and an interrupt also ends the wait.
        synchronized (queueLock) {
          if (this.pendingRequests.isEmpty()) {
            try {
              queueLock.wait(); } catch (InterruptedException localInterruptedException) {
            }
          }
          if (!this.pendingRequests.isEmpty()) {
            currentCommand = (ActionCommand)this.pendingRequests.elementAt(0);
            this.pendingRequests.removeElementAt(0);
          }
        }
        // A wake-up with nothing queued, as after reset, loops back to test the stopped flag.
        if (currentCommand == null)
          continue;
        switch (currentCommand.action) {
        case 1:
          loadContact(currentCommand);
          break;
        case 2:
          updateContact(currentCommand);
          break;
        case 4:
          addContact(currentCommand);
          break;
        case 3:
          // search the contact list for entries matching the query text
          ActionCommand queryCmd = currentCommand;
          boolean matched;
          String fullName;
          String firstName;
          String lastName;
          // The query is upper-cased before any comparison; the matching rule itself belongs to
          // the CredentialVerifier service and its matchMode.
          String queryText = ((String)queryCmd.arguments.elementAt(0)).toUpperCase();
          Vector resultList = new Vector();

          if (textMatcherClass == null) {
            textMatcherClass = loadClass("email40.app.callback.CredentialVerifier");
          }
          CredentialVerifier matcher = 
            (CredentialVerifier)ServiceRegistry.getService(
            textMatcherClass);
          String emailKey = Contact2.DEFAULT_TYPES[2];

          // At most 150 results are collected, fewer if the command asks for fewer.
          int limit = Math.min(150, queryCmd.maxResults);
          try
          {
            openList(1);
            if (this.contactList != null) {
              Enumeration contacts = this.contactList.items();
              while ((contacts != null) && (contacts.hasMoreElements()) && 
                (resultList.size() < limit)) {
                int valueCount = 0;
                Contact c = (Contact)contacts.nextElement();
                matched = false;
                fullName = null;
                lastName = null;
                firstName = null;
                if (StringUtils.hasText(queryText)) {
                  String[] parts;
                  // Bit 0x4 of searchFields selects the NAME field; a name of several
                  // space-separated words matches when any single word matches, and the whole name
                  // is tried if no word matched.
                  if ((queryCmd.searchFields & 0x4) != 0) {
                    fullName = getFieldValue(c, 106, 0);
                    if (fullName != null) {
                      parts = StringUtils.split(fullName, " ");
                      if ((parts != null) && (parts.length > 1)) {
                        for (int i = 0; i < parts.length; i++)
                          if ((parts[i] != null) && 
                            (matcher.verify(parts[i], queryText, queryCmd.matchMode)))
                          {
                            matched = true;
                            break;
                          }
                      }
                      else if (matcher.verify(fullName, queryText, queryCmd.matchMode))
                      {
                        matched = true;
                      }
                    }
                    if (!matched) {
                      matched = (matcher.verify(fullName, queryText, queryCmd.matchMode)) ;
                    }
                  }
                  // Bits 0x1 and 0x2 select fields 1 and 0, each tried only when the list supports
                  // the field and nothing earlier matched.
                  if ((!matched) && 
                    (this.contactList.isSupportedField(1)) && 
                    ((queryCmd.searchFields & 0x1) != 0) && (!matched)) {
                    firstName = getFieldValue(c, 1, 0);
                    if ((firstName != null) && 
                      (matcher.verify(firstName, queryText, queryCmd.matchMode))) {
                      matched = true;
                    }
                  }

                  if ((!matched) && 
                    (this.contactList.isSupportedField(0)) && 
                    ((queryCmd.searchFields & 0x2) != 0) && (!matched)) {
                    lastName = getFieldValue(c, 0, 0);
                    if ((lastName != null) && 
                      (matcher.verify(lastName, queryText, queryCmd.matchMode))) {
                      matched = true;
                    }
                  }

                  // Bit 0x8 tries each EMAIL value in order and stops at the first match.
                  if (!matched) if ((queryCmd.searchFields & 0x8) != 0)
                    {
                      int count = c.countValues(103);
                      for (int i = 0; (i < count) && (!matched); i++) {
                        String email = getFieldValue(c, 103, i);
                        if ((email != null) && 
                          (matcher.verify(email, queryText, queryCmd.matchMode)))
                          matched = true;
                      }
                    }
                }
                else
                {
                  // an empty query matches every contact
                  matched = true;
                  // With an empty query the name is fetched only when bit 0x4 of resultFields is
                  // set.
                  if ((queryCmd.resultFields & 0x4) != 0) {
                    fullName = getFieldValue(c, 106, 0);
                  }
                }

                if (matched) {
                  // Each result gets the list's email quota and the fixed phone quota that
                  // getDisplayName also returns.
                  Contact2 contact = new Contact2(capacityInfo, "home=5;work=5;personalmobile=5;workmobile=5;other=5;MAX=5");

                  // Field 117 is Contact.UID, which updateContact and loadContact later use to
                  // find the same entry.
                  contact.id = getFieldValue(c, 117, 0);
                  contact.name = (fullName != null ? fullName.trim() : "");
                  contact.firstName = (firstName != null ? firstName.trim() : "");
                  contact.lastName = (lastName != null ? lastName.trim() : "");

                  valueCount = c.countValues(103);
                  for (int i = 0; i < valueCount; i++) {
                    String email = getFieldValue(c, 103, i);
                    if (StringUtils.hasText(email)) {
                      // Every non-blank email is filed under DEFAULT_TYPES[2], whatever type the
                      // phone book gave it.
                      contact.emails.add(emailKey, email);
                    }
                  }
                  // The numbers come along as the addresses do, so a copied contact keeps them.
                  addPhones(c, contact.phones);
                  // A match is kept only when it has a non-blank name.
                  if (StringUtils.hasText(fullName)) {
                    resultList.addElement(contact);
                  }
                }
              }
            }
          } catch (Exception localException) {
          }
          // Status 1 means fewer results than the limit were found; status 2 means the limit was
          // reached, e.g. maxResults 20 and 20 matches gives status 2.
          if (resultList.size() < limit)
            this.callback.applyResults(resultList, 1);
          else {
            this.callback.applyResults(resultList, 2);
          }

        }

      }

      closeList(); return;
    } catch (Throwable localThrowable) {
      // On running out of memory the worker looks up the service registered for the reporter
      // class; other throwables end the thread with no callback.
      if ((localThrowable instanceof OutOfMemoryError)) {
        if (errorReporterClass == null) {
          errorReporterClass = loadClass("email40.app.account3.AttachmentCache");
        }
        ServiceRegistry.getService(
          errorReporterClass);
      }
    }
  }

  /**
   * Only the first call has effect: it sets stopped, empties the queue and wakes one waiting
   * thread so run can exit and close the list.
   */
  public final void reset() { if (!this.stopped) {
      synchronized (queueLock) {
        this.stopped = true;
        this.pendingRequests.removeAllElements();
        queueLock.notify();
      } } return;
  }

  /**
   * Queues the command and wakes one waiting thread; the command is handled later on the worker
   * thread.
   */
  public final void setOptions(ActionCommand ev) {
    synchronized (queueLock) {
      enqueuedCount += 1;

      this.pendingRequests.addElement(ev);
      queueLock.notify();
    }
  }

  /**
   * Opens the list read-write and edits the first entry whose UID equals the command's contact id,
   * committing and reporting 1; no match or any exception reports 0.
   */
  private void updateContact(ActionCommand event) {
    String uid = event.contact.id;
    try {
      openList(3);
      if (this.contactList != null) {
        Enumeration contacts = this.contactList.items();
        while ((contacts != null) && (contacts.hasMoreElements())) {
          Contact c = (Contact)contacts.nextElement();
          String cUid = getFieldValue(c, 117, 0);
          // A contact is chosen only when the stored UID equals the requested UID. Only the first
          // such contact is changed before returning.
          if ((!StringUtils.hasText(cUid)) || (!cUid.equals(uid)))
            continue;
          if (event.updateEmails) {
            QuotaTable emails = event.contact.emails;
            int count = c.countValues(103);
            // The quota's "MAX" entry must be present and an Integer, or the cast fails and the
            // catch reports 0.
            int max = ((Integer)emails.limits.get("MAX")).intValue();
            if (emails.size2() > max) {
              this.callback.notifyMode(0);
              return;
            }

            if (this.contactList.isSupportedField(103))
            {
              String[] keys = Contact2.DEFAULT_TYPES;
              // Removing index 0 repeatedly clears all existing addresses, since the remaining
              // values shift down after each removal.
              for (int i = 0; i < count; i++) {
                c.removeValue(103, 0);
              }
              for (int i = 0; i < this.nameFieldIndexes.length; i++) {
                Object emailList = 
                  emails.get(keys[this.nameFieldIndexes[i]]);
                addStrings(c, emailList, 103, 0);
              }
            }
          }
          if (event.updatePhones) {
            QuotaTable phones = event.contact.phones;
            int count = c.countValues(115);
            int max = ((Integer)phones.limits.get("MAX")).intValue();
            // The update is refused when the supplied numbers exceed MAX or the entry already
            // holds MAX numbers, so no number is added past the limit.
            if ((phones.size2() > max) || (count >= max)) {
              this.callback.notifyMode(0);
              return;
            }

            if (this.contactList.isSupportedField(115)) {
              Vector values = 
                new Vector();

              Vector exists = new Vector();

              // Maps each number back to its quota key so the new number's type can be found after
              // values is flattened.
              Hashtable keys = new Hashtable();
              Enumeration formatLabels = phones.keys();
              while (formatLabels.hasMoreElements()) {
                Object key = formatLabels.nextElement();
                Object value = phones.get(key);
                if ((value instanceof Vector)) {
                  Vector multiValue = (Vector)value;
                  for (int i = 0; i < multiValue.size(); i++) {
                    Object mv = multiValue.elementAt(i);
                    if ((mv instanceof String)) {
                      values.addElement(mv);
                      keys.put(mv, key);
                    }
                  }
                } else if ((value instanceof String)) {
                  values.addElement(value);
                  keys.put(value, key);
                }
              }
              for (int i = 0; i < count; i++) {
                exists.addElement(c.getString(115, i));
              }

              // only the first number not yet stored on the contact is added
              String newNumber = "", label = "";
              for (int i = 0; i < values.size(); i++) {
                String number = (String)values.elementAt(i);
                if (!exists.contains(number)) {
                  newNumber = number;
                  label = (String)keys.get(newNumber);
                  break;
                }
              }
              // Turns the label's position in PHONE_TYPES into TEL attributes: 0 home (8), 1 work
              // (512), 2 other (32), 3 pager (64), 4 and 5 mobile (16); a label not found leaves
              // 0.
              int code = 0;
              String[] phoneKeys = Contact2.PHONE_TYPES;
              for (int i = 0; i < phoneKeys.length; i++) {
                if (StringUtils.textEquals(phoneKeys[i], label)) {
                  switch (i) {
                  case 0:
                    code = 8;
                    break;
                  case 1:
                    code = 512;
                    break;
                  case 2:
                    code = 32;
                    break;
                  case 3:
                    code = 64;
                    break;
                  case 4:
                  case 5:
                    code = 16;
                  }
                  break;
                }
              }
              // Nothing is added when every supplied number is already stored, but the entry is
              // still committed and 1 reported.
              if (StringUtils.hasText(newNumber)) {
                c.addString(115, code, newNumber);
              }
            }

          }

          c.commit();
          this.callback.notifyMode(1); return;
        }
      }
    } catch (Exception localException) {
    }
    this.callback.notifyMode(0);
  }

  /**
   * Opens the list read-only and, for the first entry whose UID equals the command's id, replaces
   * the contact's phone numbers with the stored ones; postNotFound is called with the contact
   * whether or not an entry was found or an exception occurred.
   */
  private void loadContact(ActionCommand event) {
    try {
      String uid = event.contact.id;
      openList(1);
      Contact c2;
      String cUid;
      if (this.contactList != null) {
        Enumeration contacts = this.contactList.items();
        while ((contacts != null) && (contacts.hasMoreElements())) {
          c2 = (Contact)contacts.nextElement();
          cUid = getFieldValue(c2, 117, 0);
          if (uid.equals(cUid)) {
            event.contact.phones.clear();
            addPhones(c2, event.contact.phones);
            this.callback.postNotFound(event.contact);
            return;
          }
        }
      }
    } catch (Exception localException) {
    }
    this.callback.postNotFound(event.contact);
  }

  /** Adds the entry's numbers to phones, each under the type its attributes give. */
  private void addPhones(Contact c2, QuotaTable phones) {
    // Work is checked after home, so a number tagged both is filed as work; a mobile number past
    // the two mobile slots falls to the fallback keys, and numbers past those go to
    // PHONE_TYPES[2]. Example: three untagged numbers go to PHONE_TYPES[2], PHONE_TYPES[3], then
    // PHONE_TYPES[2].
    int count = c2.countValues(115);
    int i;
    int count2 = 0; int count3 = 0;
    String[] keys = Contact2.PHONE_TYPES;
    for (i = 0; i < count; i++) {
      String number = getFieldValue(c2, 115, i);
      String key = null;
      if (StringUtils.hasText(number)) {
        int code = c2.getAttributes(115, i);
        if ((code & 0x8) != 0) {
          key = keys[0];
        }
        if ((code & 0x200) != 0) {
          key = keys[1];
        }
        if ((code & 0x10) != 0) {
          key = count2 < this.extraPhoneIndexes.length ? keys[this.extraPhoneIndexes[(count2++)]] : null;
        }
        if (key == null) {
          key = count3 < this.fallbackIndexes.length ? keys[this.fallbackIndexes[(count3++)]] : null;
        }
        if (!StringUtils.hasText(key)) {
          key = keys[2];
        }
        phones.add(key, number);
      }
    }
  }

  /**
   * Reads one value as text by the field's data type: a STRING (4) is returned as is and a
   * STRING_ARRAY (5) is joined with spaces, skipping blank elements and the literal "null", so
   * {"Doe","Jane",null} gives "Doe Jane". Other types, a missing index or any error give null.
   */
  private static String getFieldValue(PIMItem contact, int field, int index)
  {
    try {
      if (contact.getPIMList().getFieldDataType(field) == 4) {
        String value = null;
        try {
          value = contact.getString(field, index);
        } catch (Exception localException) {
          value = null;
        }
        return value;
      }
      if (contact.getPIMList().getFieldDataType(field) == 5) {
        String[] s = null;
        try {
          s = contact.getStringArray(field, index);
        } catch (Exception localException) {
          s = null;
        }
        StringBuffer strBuffer = new StringBuffer();
        for (int i = 0; (s != null) && (i < s.length); i++) {
          if ((StringUtils.hasText(s[i])) && (!s[i].equals("null"))) {
            strBuffer.append(s[i]);
            strBuffer.append(' ');
          }
        }
        return strBuffer.toString().trim();
      }
    } catch (Exception localException) {
    }
    return null;
  }

  /**
   * Opens the list write-only, builds a new entry from the command's contact, commits it and
   * stores the UID the commit assigned back into the contact; 1 is reported on success and 0 if
   * the list cannot be opened or any step throws.
   */
  private void addContact(ActionCommand event) {
    Object uid = null;
    try {
      openList(2);
      if (this.contactList == null) {
        this.callback.notifyEnabled(0);
        return;
      }

      Contact contact = this.contactList.createContact();

      if ((this.contactList.isSupportedField(1)) && (StringUtils.hasText(event.contact.firstName)))
      {
        contact.addString(1, 0, event.contact.firstName);
      }

      if ((this.contactList.isSupportedField(0)) && (StringUtils.hasText(event.contact.lastName)))
      {
        contact.addString(0, 0, event.contact.lastName);
      }
      if ((this.contactList.isSupportedField(107)) && (StringUtils.hasText(event.contact.nickname)))
      {
        contact.addString(107, 0, event.contact.nickname);
      }
      // The full name is built before the NAME check so the test sees the combined name.
      event.contact.buildFullName();
      if ((this.contactList.isSupportedField(106)) && (StringUtils.hasText(event.contact.name)))
      {
        if (contact.getPIMList().getFieldDataType(106) == 4) {
          contact.addString(106, 0, event.contact.name);
        } else {
          // For a STRING_ARRAY name the array takes the list's size and is filled only when
          // element 1 is supported, with element 1 (Contact.NAME_GIVEN) as the first name and
          // element 0 (Contact.NAME_FAMILY) as the last name; unset elements stay null.
          String[] fullName = new String[this.contactList.stringArraySize(106)];
          
          if ((this.contactList.isSupportedArrayElement(106, 1)) && (fullName.length > 1))
          {
            fullName[1] = event.contact.firstName;
            fullName[0] = event.contact.lastName;
          }
          contact.addStringArray(106, 0, fullName);
        }
      }

      QuotaTable phones = event.contact.phones;
      // Work numbers are written with attribute 512 and home numbers with 8; both mobile types get
      // 16 and both fallback types are stored as home (8).
      if (this.contactList.isSupportedField(115)) {
        String[] keys = Contact2.PHONE_TYPES;
        Vector dataSet = phones.get(keys[1]);
        addStrings(contact, dataSet, 115, 512);

        dataSet = phones.get(keys[0]);
        addStrings(contact, dataSet, 115, 8);

        for (int i = 0; i < this.extraPhoneIndexes.length; i++) {
          dataSet = phones.get(keys[this.extraPhoneIndexes[i]]);
          addStrings(contact, dataSet, 115, 16);
        }
        for (int i = 0; i < this.fallbackIndexes.length; i++) {
          dataSet = phones.get(keys[this.fallbackIndexes[i]]);
          addStrings(contact, dataSet, 115, 8);
        }
      }

      if (this.contactList.isSupportedField(103)) {
        // Only addresses filed under DEFAULT_TYPES[2] are written, the same key search results
        // use.
        String key = Contact2.DEFAULT_TYPES[2];
        Object emailList = event.contact.emails.get(key);
        addStrings(contact, emailList, 103, 0);
      }

      // The UID is read only after commit, as the phone book assigns it when the entry is stored.
      contact.commit();
      event.contact.id = contact.getString(117, 0);
      this.callback.notifyEnabled(1); return;
    } catch (Exception ex) {
    }
    this.callback.notifyEnabled(0);
  }

  /**
   * Adds each element of a Vector as a String value of the given field with attribute bits i; any
   * other list, including null, adds nothing.
   */
  private static void addStrings(Contact contact, Object list, int index, int i) {
    if ((list instanceof Vector)) {
      Vector values = (Vector)list;
      for (int i2 = 0; i2 < values.size(); i2++) {
        String value = (String)values.elementAt(i2);
        contact.addString(index, i, value);
      }
    }
  }

  /**
   * Returns the email quota built from the last list opened, or from class loading if no list has
   * been opened yet.
   */
  public final String getCookie() {
    return capacityInfo;
  }

  public final String getDisplayName() {
    return "home=5;work=5;personalmobile=5;workmobile=5;other=5;MAX=5";
  }

  /**
   * Turns a missing class into NoClassDefFoundError, so the failure is not caught by the Exception
   * handlers around the caller.
   */
  private static Class loadClass(String sName) {
    try {
      return Class.forName(sName);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
