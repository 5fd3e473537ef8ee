package email40.app.factory;

import email40.app.account3.DataReader;
import email40.app.account3.Record;

import java.io.IOException;

/**
 * Rebuilds a stored Record from the type name written before it.
 */
public interface ObjectFactory {

    public String[] getNames();

    public Record create(String typeName, DataReader in) throws IOException;
}
