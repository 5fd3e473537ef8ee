/*
 * Holds one message header as a flat record that a DataReader fills and an ObjectWriter stores,
 * plus a table mapping string keys to short flags. create is the factory entry: it makes a fresh
 * instance and reads it, so a stored record comes back through read. read and write walk the
 * fields in one fixed order: 34 strings, 11 shorts, 2 longs, 14 booleans, then the flag table as
 * one object. The flag methods work only on that table and never touch the other fields.
 */
package email40.app.account3;

import email40.app.factory.ObjectFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The header of one message as a folder keeps it, keyed by id. Attachment and part keys carry a
 * short flag each.
 */
public class HeaderInfo implements Record, ObjectFactory {
    /**
     * The single type name this factory answers to, returned both alone and as the list of names.
     */
    private static final String[] typeNames = { "HeaderInfo" };
    /**
     * Every string starts null and every number and boolean at zero or false, which is what a new
     * header holds until it is read or set.
     */
    public String id = null;
    public String subject = null;
    public String from = null;
    public String to = null;
    public String cc = null;
    public String bcc = null;
    public String replyTo = null;
    public String references = null;
    public String inReplyTo = null;
    public String messageReference = null;
    public String uri = null;
    public String charset = null;
    public String snippet = null;
    public String senderName = null;
    public String threadKey = null;
    public String folder = null;
    public String folderName = null;
    public String keyName = null;
    public String locale = null;
    public String messageId = null;
    public String address = null;
    public String dateText = null;
    public String recipients = null;
    public String fromName = null;
    public String fromAddress = null;
    public String toNames = null;
    public String toAddresses = null;
    public String ccNames = null;
    public String ccAddresses = null;
    public String bccNames = null;
    public String bccAddresses = null;
    public String timeZone = null;
    public String contentType = null;
    public String transferEncoding = null;
    /**
     * Eleven shorts, stored right after the strings in this declaration order.
     */
    public short kind = 0;
    public short readState = 0;
    public short priority = 0;
    public short importance = 0;
    public short sensitivity = 0;
    public short category = 0;
    public short encoding = 0;
    public short deliveryState = 0;
    public short state = 0;
    public short status = 0;
    public short syncStatus = 0;
    public long timestamp = 0L;
    public long date = 0L;
    /**
     * The fourteen booleans come last before the flag table in both read and write.
     */
    public boolean urgent = false;
    public boolean quoteOriginal = false;
    public boolean hasAttachments = false;
    public boolean read = false;
    public boolean flagged = false;
    public boolean junk = false;
    public boolean complete = false;
    public boolean partial = false;
    public boolean answeredFlag = false;
    public boolean cornerMarked = false;
    public boolean primaryMarked = false;
    public boolean secondaryMarked = false;
    public boolean starred = false;
    public boolean starredAlt = false;
    /**
     * Maps each key to a Short; setFlag is the method here that adds entries, and read replaces
     * the whole table.
     */
    private Hashtable flags = new Hashtable();

    public String getTypeName() {
        return typeNames[0];
    }

    public String[] getNames() {
        return typeNames;
    }

    /**
     * typeName is not checked; any name yields a HeaderInfo read from in.
     */
    public Record create(String typeName, DataReader in) throws IOException {
        HeaderInfo info = new HeaderInfo();
        info.read(in);
        return info;
    }

    /**
     * Putting a key that is already there replaces its flag, so each key holds one flag at a time.
     */
    public final void setFlag(String key, short flag) {
        flags.put(key, new Short(flag));
    }

    public final boolean hasFlag(String key) {
        // A null key gives false before reaching containsKey, which a Hashtable does not accept
        // with null.
        return key != null && flags.containsKey(key);
    }

    public final void clearFlag(String key) {
        // Removing a key that is absent leaves the table as it is.
        flags.remove(key);
    }

    public final String[] getFlagNames() {
        // The array is sized to the table and filled in the table's enumeration order, which need
        // not be the order the keys were set.
        String[] names = new String[flags.size()];
        int i = 0;
        for (Enumeration e = flags.keys(); e.hasMoreElements(); ) {
            names[i++] = (String) e.nextElement();
        }
        return names;
    }

    /**
     * The keys whose flag equals flag.
     */
    public final String[] namesWithFlag(short flag) {
        // Matches go into a Vector first since their count is unknown: with flags a=1, b=2, c=1,
        // asking for 1 gives a and c, and asking for 3 gives an empty array.
        Vector found = new Vector();
        for (Enumeration e = flags.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            // Each value is read back as a Short, which is what setFlag puts in for the entries it
            // adds.
            if (((Short) flags.get(key)).shortValue() == flag) {
                found.addElement(key);
            }
        }
        String[] names = new String[found.size()];
        found.copyInto(names);
        return names;
    }

    /**
     * Must read in exactly the order write uses; a field added to one and not the other shifts
     * every later field.
     */
    public void read(DataReader in) throws IOException {
        id = in.readString();
        subject = in.readString();
        from = in.readString();
        to = in.readString();
        cc = in.readString();
        bcc = in.readString();
        replyTo = in.readString();
        references = in.readString();
        inReplyTo = in.readString();
        messageReference = in.readString();
        uri = in.readString();
        charset = in.readString();
        snippet = in.readString();
        senderName = in.readString();
        threadKey = in.readString();
        folder = in.readString();
        folderName = in.readString();
        keyName = in.readString();
        locale = in.readString();
        messageId = in.readString();
        address = in.readString();
        dateText = in.readString();
        recipients = in.readString();
        fromName = in.readString();
        fromAddress = in.readString();
        toNames = in.readString();
        toAddresses = in.readString();
        ccNames = in.readString();
        ccAddresses = in.readString();
        bccNames = in.readString();
        bccAddresses = in.readString();
        timeZone = in.readString();
        contentType = in.readString();
        transferEncoding = in.readString();
        kind = in.readShort();
        readState = in.readShort();
        priority = in.readShort();
        importance = in.readShort();
        sensitivity = in.readShort();
        category = in.readShort();
        encoding = in.readShort();
        deliveryState = in.readShort();
        state = in.readShort();
        status = in.readShort();
        syncStatus = in.readShort();
        timestamp = in.readLong();
        date = in.readLong();
        urgent = in.readBoolean();
        quoteOriginal = in.readBoolean();
        hasAttachments = in.readBoolean();
        read = in.readBoolean();
        flagged = in.readBoolean();
        junk = in.readBoolean();
        complete = in.readBoolean();
        partial = in.readBoolean();
        answeredFlag = in.readBoolean();
        cornerMarked = in.readBoolean();
        primaryMarked = in.readBoolean();
        secondaryMarked = in.readBoolean();
        starred = in.readBoolean();
        starredAlt = in.readBoolean();
        // The flag table is replaced by the stored one, so flags set before read are dropped.
        flags = (Hashtable) in.readObject();
    }

    /**
     * Strings go through writeObject and the flag table goes last as one object, mirroring read
     * field for field.
     */
    public void write(ObjectWriter out) throws IOException {
        out.writeObject(id);
        out.writeObject(subject);
        out.writeObject(from);
        out.writeObject(to);
        out.writeObject(cc);
        out.writeObject(bcc);
        out.writeObject(replyTo);
        out.writeObject(references);
        out.writeObject(inReplyTo);
        out.writeObject(messageReference);
        out.writeObject(uri);
        out.writeObject(charset);
        out.writeObject(snippet);
        out.writeObject(senderName);
        out.writeObject(threadKey);
        out.writeObject(folder);
        out.writeObject(folderName);
        out.writeObject(keyName);
        out.writeObject(locale);
        out.writeObject(messageId);
        out.writeObject(address);
        out.writeObject(dateText);
        out.writeObject(recipients);
        out.writeObject(fromName);
        out.writeObject(fromAddress);
        out.writeObject(toNames);
        out.writeObject(toAddresses);
        out.writeObject(ccNames);
        out.writeObject(ccAddresses);
        out.writeObject(bccNames);
        out.writeObject(bccAddresses);
        out.writeObject(timeZone);
        out.writeObject(contentType);
        out.writeObject(transferEncoding);
        out.writeShort(kind);
        out.writeShort(readState);
        out.writeShort(priority);
        out.writeShort(importance);
        out.writeShort(sensitivity);
        out.writeShort(category);
        out.writeShort(encoding);
        out.writeShort(deliveryState);
        out.writeShort(state);
        out.writeShort(status);
        out.writeShort(syncStatus);
        out.writeLong(timestamp);
        out.writeLong(date);
        out.writeBoolean(urgent);
        out.writeBoolean(quoteOriginal);
        out.writeBoolean(hasAttachments);
        out.writeBoolean(read);
        out.writeBoolean(flagged);
        out.writeBoolean(junk);
        out.writeBoolean(complete);
        out.writeBoolean(partial);
        out.writeBoolean(answeredFlag);
        out.writeBoolean(cornerMarked);
        out.writeBoolean(primaryMarked);
        out.writeBoolean(secondaryMarked);
        out.writeBoolean(starred);
        out.writeBoolean(starredAlt);
        out.writeObject(flags);
    }
}
