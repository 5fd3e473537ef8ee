/*
 * Keeps one store entry as a single JSR-75 file or folder addressed by a file URL. openInput and
 * openOutput each call release first, so at most one stream and one FileConnection are open on a
 * handle at a time. close releases them and then, if equalsHandle stored a target, copies the
 * file's bytes into that target handle. sync drops that target, closes, and deletes the path,
 * recursing into folders. setItems, getLastModified and getSize each open their own short-lived
 * connection and close it in a finally block.
 */
package email40.app.storage;

import email40.app.account3.StoreHandle;
import email40.app.io.StreamConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A store entry kept as one JSR-75 file. sync() deletes the file; a handle passed to
 * equalsHandle() is made a copy of this file when this handle closes.
 */
public final class DataFile extends StreamConnection {
    private final String path;
    private final boolean makeDirs;
    private FileConnection conn = null;
    private DataInputStream in = null;
    private DataOutputStream out = null;
    /**
     * Target that close() copies this file into; set by equalsHandle and cleared before any copy
     * or delete.
     */
    private StoreHandle mirror = null;

    public DataFile(String path) {
        this(path, true);
    }

    /**
     * @param makeDirs whether writing creates the folders above the file
     */
    public DataFile(String path, boolean makeDirs) {
        this.path = path;
        this.makeDirs = makeDirs;
    }

    public final StoreHandle withName(String name) {
        // The new handle keeps this handle's makeDirs setting.
        return new DataFile(name, makeDirs);
    }

    private FileConnection open(String url, int mode) throws IOException {
        return (FileConnection) Connector.open(url, mode);
    }

    public final DataInputStream openInput() {
        // Closes any stream handed out earlier, so a caller must not keep using a previous stream
        // after reopening.
        release();
        try {
            conn = open(path, Connector.READ);
            // A missing file or a folder yields null rather than an exception.
            if (!conn.exists() || conn.isDirectory()) {
                release();
                return null;
            }
            in = conn.openDataInputStream();
            return in;
        } catch (Exception e) {
            release();
            return null;
        }
    }

    public final DataOutputStream openOutput() {
        release();
        try {
            if (makeDirs) {
                createFolders(path.substring(0, path.lastIndexOf('/') + 1));
            }
            conn = open(path, Connector.READ_WRITE);
            if (!conn.exists()) {
                conn.create();
            } else {
                // An existing file is truncated to zero first, so shorter new content leaves none
                // of the old bytes behind.
                conn.truncate(0);
            }
            out = conn.openDataOutputStream();
            return out;
        } catch (Exception e) {
            release();
            return null;
        }
    }

    private void createFolders(String dir) throws IOException {
        int start = dir.indexOf('/', dir.indexOf(":///") + 4) + 1;
        for (int i = dir.indexOf('/', start); i > 0; i = dir.indexOf('/', i + 1)) {
            FileConnection fc = open(dir.substring(0, i + 1), Connector.READ_WRITE);
            try {
                if (!fc.exists()) {
                    fc.mkdir();
                }
            } finally {
                fc.close();
            }
        }
    }

    public final boolean equalsHandle(StoreHandle other) {
        // Always returns true; the copy into other only happens on the next close().
        mirror = other;
        return true;
    }

    /**
     * Closes the file, then deletes it; a folder is deleted with everything in it.
     */
    public final void sync() {
        // Clearing mirror first stops close() from copying a file that is about to be deleted.
        mirror = null;
        close();
        delete(path);
    }

    private void delete(String url) {
        FileConnection fc = null;
        try {
            fc = open(url, Connector.READ_WRITE);
            if (!fc.exists()) {
                return;
            }
            if (fc.isDirectory()) {
                String dir = url.endsWith("/") ? url : url + "/";
                Vector names = new Vector();
                // Children, hidden ones included, are deleted before the folder itself, since
                // JSR-75 refuses to delete a folder that is not empty.
                for (Enumeration e = fc.list("*", true); e.hasMoreElements(); ) {
                    names.addElement(e.nextElement());
                }
                for (int i = 0; i < names.size(); i++) {
                    delete(dir + names.elementAt(i));
                }
            }
            fc.delete();
        } catch (Exception e) {
        } finally {
            closeQuietly(fc);
        }
    }

    public final void close() {
        release();
        if (mirror != null) {
            StoreHandle target = mirror;
            // mirror is cleared before copying so a later close() does not copy again.
            mirror = null;
            copyTo(target);
        }
    }

    private void release() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
        in = null;
        out = null;
        closeQuietly(conn);
        conn = null;
    }

    private void copyTo(StoreHandle target) {
        InputStream src = openInput();
        // With no readable file, nothing is written and the target is neither opened nor closed.
        if (src == null) {
            return;
        }
        OutputStream dst = target.openOutput();
        try {
            if (dst != null) {
                byte[] buf = new byte[1024];
                int n;
                // Copies in 1024-byte chunks until read reports end of stream.
                while ((n = src.read(buf)) > 0) {
                    dst.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
        } finally {
            // The target is closed and this file's connection released even when opening or
            // writing the target failed.
            target.close();
            release();
        }
    }

    private static void closeQuietly(FileConnection fc) {
        try {
            if (fc != null) {
                fc.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Adds the URL of each file of this folder and of its sub folders to handles.
     */
    public final void setItems(Vector handles) {
        FileConnection fc = null;
        try {
            String dir = path.endsWith("/") ? path : path + "/";
            fc = open(dir, Connector.READ);
            if (fc.exists() && fc.isDirectory()) {
                Enumeration e = fc.list();
                while (e.hasMoreElements()) {
                    String name = dir + e.nextElement();
                    // JSR-75 lists folders with a trailing slash; those are walked recursively, so
                    // handles ends up with the full URL of every file beneath this folder.
                    if (name.endsWith("/")) {
                        new DataFile(name).setItems(handles);
                    } else {
                        handles.addElement(name);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(fc);
        }
    }

    public final long getLastModified() {
        FileConnection fc = null;
        try {
            fc = open(path, Connector.READ);
            // A missing path, like any failure, reports 0.
            return fc.exists() ? fc.lastModified() : 0L;
        } catch (Exception e) {
            return 0L;
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * The file size, or the space free on the file system of a folder; -1 when nothing is there.
     */
    public final long getSize() {
        FileConnection fc = null;
        try {
            fc = open(path, Connector.READ);
            if (!fc.exists()) {
                return -1L;
            }
            // For a folder this is the free space of its file system, not the size of its
            // contents.
            return fc.isDirectory() ? fc.availableSize() : fc.fileSize();
        } catch (Exception e) {
            return -1L;
        } finally {
            closeQuietly(fc);
        }
    }

    public final String getPath() {
        return path;
    }
}
