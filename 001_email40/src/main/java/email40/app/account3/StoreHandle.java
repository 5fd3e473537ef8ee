package email40.app.account3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

// Handle to an entry in the mail store
public interface StoreHandle
{
    // construct clone
    //    name - entry name
    //    return - entry copy
    StoreHandle withName(String name);

    // opens entry reader
    //    return - data reader
    DataReader openReader();
    
    // opens entry for serialization
    //    return - data writer
    ObjectWriter openOptions();
    
    // opens entry input
    //    return - data input
    DataInputStream openInput();

    // opens entry output
    //    return - data output
    DataOutputStream openOutput();
    
    // compares with another handle
    //    other - other handle
    //    return - result
    boolean equalsHandle(StoreHandle other);
    
    // syncs stream
    void sync();
    
    // releases the handle
    void close();
    
    // set items for listing
    //    handles - list of handles
    void setItems(Vector handles);

    // entry modification time
    long getLastModified();
    
    // entry size
    long getSize();
    
    // entry path
    String getPath();
}
