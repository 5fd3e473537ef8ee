/*
 * Reads a whole file into a byte array through the file connection API, converting the path to a
 * file URL first. A missing file or any I/O failure is rethrown unchecked, and the stream and the
 * connection are closed whenever they were opened.
 */
package email40.app.icons;

import email40.app.util.StringUtils;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileUtils {

    public static byte[] readFileBytes(String filePath) {
        byte[] b = null;
        FileConnection fConn = null;
        DataInputStream dis = null;

        try {
            filePath = StringUtils.toFileUrl(filePath);
            if ((fConn = (javax.microedition.io.file.FileConnection) Connector.open(filePath, Connector.READ)).exists()) {
                dis = fConn.openDataInputStream();
            } else {
                fConn.close();
                throw new Exception();
            }

            // A file whose size reads as zero or less yields null rather than an empty array.
            int fileSize = (int) fConn.fileSize();
            if (fileSize > 0 && dis != null) {
                b = new byte[fileSize];
                dis.readFully(b);
            }
        } catch (Exception e) {
            // rethrow lets the original checked exception escape unwrapped without a throws
            // clause.
            throw FileUtils.<RuntimeException>rethrow(e);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
            if (fConn != null) {
                try {
                    fConn.close();
                } catch (Exception e) {
                }
            }
        }

        return b;
    }

    /* Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
