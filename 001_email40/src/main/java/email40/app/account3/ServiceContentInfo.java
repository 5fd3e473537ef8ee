/*
 * Holds a named list of FileInfo entries that is persisted as a Record, plus a PagedBody and key
 * that are only loaded on demand. write emits the name as a tagged object, the entry count and
 * each FileInfo's own data, and read rebuilds the name and a fresh entry list in the same order.
 * openContent fills content and key from a store handle, and the static writeContentTo writes a
 * PagedBody to a handle's options writer.
 */
package email40.app.account3;

import java.io.IOException;
import java.util.Vector;

public final class ServiceContentInfo extends ServiceInfo implements Record {
    public Vector entries;
    public PagedBody content;
    public String key;

    public ServiceContentInfo() {
        this.entries = new Vector();
        this.content = null;
        this.key = null;
        new Vector();
    }

    public final String getTypeName() {
        return "ServiceContentInfo9032";
    }

    /**
     * Replaces entries with a new Vector holding exactly the count read, so earlier entries are
     * dropped.
     */
    public final void read(DataReader dataReader) throws IOException {
        this.name = dataReader.readString();
        int readInt = dataReader.readInt();
        this.entries = new Vector();
        for (int i = 0; i < readInt; i++) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.read(dataReader);
            this.entries.addElement(fileInfo);
        }
    }

    public final void write(ObjectWriter objectWriter) throws IOException {
        objectWriter.writeObject(this.name);
        objectWriter.writeInt(this.entries.size());
        for (int i = 0; i < this.entries.size(); i++) {
            ((FileInfo) this.entries.elementAt(i)).write(objectWriter);
        }
    }

    /**
     * Covers every entry, so only an empty list validates nothing.
     */
    public final void releaseEntries() {
        for (int i = 0; i < this.entries.size(); i++) {
            ((FileInfo) this.entries.elementAt(i)).validate();
        }
    }

    /**
     * Returns false when the handle or its reader is missing; on success content holds the new
     * body and key is str.
     */
    public final boolean openContent(StoreHandle handle, String str) throws IOException {
        DataReader openReader;
        if (handle != null) {
            openReader = handle.openReader();
        } else {
            openReader = null;
        }
        if (openReader == null) {
            return false;
        }
        try {
            this.content = new PagedBody();
            this.content.read(openReader);
            this.key = str;
        } catch (IOException e2) {
            this.content = null;
            this.key = null;
            handle.sync();
            throw e2;
        } finally {
            // The reader is closed on every path, with close errors ignored; the handle itself
            // stays open for the caller.
            if (openReader != null) {
                try {
                    openReader.close();
                } catch (IOException e3) {
                }
            }
        }
        return true;
    }

    /**
     * Returns false when there is no handle or options writer; otherwise writes the body and
     * returns true, letting any IOException propagate.
     */
    public static boolean writeContentTo(StoreHandle handle, PagedBody body) throws IOException {
        ObjectWriter openOptions;
        if (handle != null) {
            openOptions = handle.openOptions();
        } else {
            openOptions = null;
        }
        if (openOptions == null) {
            return false;
        }
        try {
            body.write(openOptions);
            return true;
        } catch (IOException e) {
            throw e;
        }
    }
}
