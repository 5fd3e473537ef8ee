// Stand-in for the phone's PIM API (JSR-75 javax.microedition.pim): one item of a PIM list, holding values per field.
package javax.microedition.pim;

public interface PIMItem {

    int STRING = 4;
    int STRING_ARRAY = 5;

    PIMList getPIMList();

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int getAttributes(int field, int index);

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void removeValue(int field, int index);

    void commit() throws PIMException;
}
