/*
 * Base for storage handles that turns subclass-provided data streams into the record reader and
 * writer. openReader and openOptions wrap the streams from openInput and openOutput, and return
 * null when the subclass supplies none. Everything else is left to subclasses.
 */
package email40.app.io;

import email40.app.account3.DataReader;
import email40.app.account3.ObjectWriter;
import email40.app.account3.StoreHandle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public abstract class StreamConnection implements StoreHandle {

	public DataReader openReader() {
		DataInputStream in = openInput();
		if (in != null) {
			return new DataReader(in);
		} else {
			return null;
		}
	}

	public ObjectWriter openOptions() {
		DataOutputStream out = openOutput();
		if (out != null) {
			return new ObjectWriter(out);
		} else {
			return null;
		}
	}

	public abstract void close();

	public abstract boolean equalsHandle(StoreHandle handle);

	public abstract String getPath();

	public abstract long getSize();

	public abstract long getLastModified();

	public abstract void setItems(Vector events);

	public abstract DataInputStream openInput();

	public abstract DataOutputStream openOutput();

	public abstract StoreHandle withName(String name);

	public abstract void sync();

}
