// Stand-in for the phone's PIM API (JSR-75 javax.microedition.pim): an open list of PIM items.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    int getFieldDataType(int field);

    int maxValues(int field);

    int stringArraySize(int field);

    boolean isSupportedArrayElement(int field, int element);

    void close() throws PIMException;
}
