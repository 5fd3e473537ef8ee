/*
 * Contract for objects that write themselves out and read themselves back by type name.
 */
package email40.app.account3;

import java.io.IOException;

public interface Record {

    public void read(DataReader paramDataReader)
        throws IOException;

    public void write(ObjectWriter paramObjectWriter)
        throws IOException;

    public String getTypeName();
}
