// Stand-in for the phone's PIM API (JSR-75 javax.microedition.pim): one in-memory phone book ("Contacts") kept for the life of the VM.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PIM {

    public static final int CONTACT_LIST = 1;

    private static final String CONTACTS = "Contacts";
    private static final PIM instance = new PIM();

    /** Committed contacts, shared by every list opened. */
    private final Vector contacts = new Vector();
    private int nextUid = 1;

    private PIM() {
    }

    public static PIM getInstance() {
        return instance;
    }

    public String[] listPIMLists(int type) {
        // An unknown list type gives an empty array here, where JSR-75 throws
        // IllegalArgumentException; event and to-do lists are never listed.
        return type == CONTACT_LIST ? new String[] { CONTACTS } : new String[0];
    }

    public PIMList openPIMList(int type, int mode) throws PIMException {
        return openPIMList(type, mode, CONTACTS);
    }

    public PIMList openPIMList(int type, int mode, String name) throws PIMException {
        // The mode is ignored, so any value opens a list, even one JSR-75 rejects with
        // IllegalArgumentException; a bad list type throws PIMException here rather than JSR-75's
        // IllegalArgumentException.
        if (type != CONTACT_LIST || !CONTACTS.equals(name)) {
            throw new PIMException("no PIM list " + type + "/" + name);
        }
        return new Book();
    }

    /** The fields this phone book holds: NAME is a string array, the others strings. */
    private static int dataType(int field) {
        switch (field) {
        case Contact.NAME:
            return PIMItem.STRING_ARRAY;
        case Contact.EMAIL:
        case Contact.NICKNAME:
        case Contact.TEL:
        case Contact.UID:
            return PIMItem.STRING;
        default:
            // A field JSR-75 defines but this phone book lacks throws IllegalArgumentException
            // here, where JSR-75 throws UnsupportedFieldException.
            throw new IllegalArgumentException("unsupported field " + field);
        }
    }

    private final class Book implements ContactList {

        private boolean closed;

        public Contact createContact() {
            return new Entry(this);
        }

        public Enumeration items() throws PIMException {
            if (closed) {
                throw new PIMException("list closed");
            }
            synchronized (contacts) {
                Vector copy = new Vector();
                for (int i = 0; i < contacts.size(); i++) {
                    copy.addElement(contacts.elementAt(i));
                }
                return copy.elements();
            }
        }

        public boolean isSupportedField(int field) {
            try {
                dataType(field);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        public int getFieldDataType(int field) {
            return dataType(field);
        }

        /** -1 (no limit) for a multi-valued field, 1 for NAME and UID, 0 for an unsupported one. */
        public int maxValues(int field) {
            if (!isSupportedField(field)) {
                return 0;
            }
            return field == Contact.NAME || field == Contact.UID ? 1 : -1;
        }

        /** NAME has the five JSR-75 elements, family name to suffix. */
        public int stringArraySize(int field) {
            if (dataType(field) != PIMItem.STRING_ARRAY) {
                throw new IllegalArgumentException("not a string array field " + field);
            }
            return 5;
        }

        public boolean isSupportedArrayElement(int field, int element) {
            return element >= 0 && element < stringArraySize(field);
        }

        public void close() throws PIMException {
            if (closed) {
                throw new PIMException("list already closed");
            }
            closed = true;
        }
    }

    private final class Entry implements Contact {

        private final PIMList list;
        /** Field -> Vector of Object[] {value, attributes}. */
        private final Hashtable fields = new Hashtable();

        Entry(PIMList list) {
            this.list = list;
        }

        public PIMList getPIMList() {
            return list;
        }

        public int countValues(int field) {
            Vector values = (Vector) fields.get(new Integer(field));
            return values == null ? 0 : values.size();
        }

        public String getString(int field, int index) {
            return (String) value(field, index, PIMItem.STRING)[0];
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) value(field, index, PIMItem.STRING_ARRAY)[0];
        }

        public int getAttributes(int field, int index) {
            return ((Integer) value(field, index, dataType(field))[1]).intValue();
        }

        public void addString(int field, int attributes, String value) {
            add(field, attributes, value, PIMItem.STRING);
        }

        public void addStringArray(int field, int attributes, String[] value) {
            add(field, attributes, value, PIMItem.STRING_ARRAY);
        }

        public void removeValue(int field, int index) {
            value(field, index, dataType(field));
            ((Vector) fields.get(new Integer(field))).removeElementAt(index);
        }

        /** Puts the contact in the phone book; a contact without UID gets the next free one. */
        public void commit() throws PIMException {
            synchronized (contacts) {
                if (countValues(Contact.UID) == 0) {
                    addString(Contact.UID, 0, String.valueOf(nextUid++));
                }
                if (!contacts.contains(this)) {
                    contacts.addElement(this);
                }
            }
        }

        private void add(int field, int attributes, Object value, int type) {
            if (dataType(field) != type) {
                throw new IllegalArgumentException("field " + field + " is not of type " + type);
            }
            if (value == null) {
                throw new NullPointerException();
            }
            if (list.maxValues(field) == countValues(field)) {
                // A full field throws IllegalArgumentException here, where JSR-75 throws
                // FieldFullException.
                throw new IllegalArgumentException("field " + field + " is full");
            }
            Vector values = (Vector) fields.get(new Integer(field));
            if (values == null) {
                values = new Vector();
                fields.put(new Integer(field), values);
            }
            values.addElement(new Object[] { value, new Integer(attributes) });
        }

        private Object[] value(int field, int index, int type) {
            if (dataType(field) != type) {
                throw new IllegalArgumentException("field " + field + " is not of type " + type);
            }
            Vector values = (Vector) fields.get(new Integer(field));
            if (values == null || index < 0 || index >= values.size()) {
                throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
            }
            return (Object[]) values.elementAt(index);
        }
    }
}
