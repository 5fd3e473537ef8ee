/*
 * Provides static helpers for file names and MIME types, system property labels, name joining,
 * sorting vectors of Jsr75File objects, and a cached hashed device identifier. The only shared
 * state is the cached IMEI hash. It is filled by the first getImei call that finds the property
 * and is reused after that. getImei uses Crypto.md5Hex, and Crypto uses getImei to build its
 * device key.
 */
package email40.app.util;

import email40.app.file.Jsr75File;

import java.util.Hashtable;
import java.util.Vector;

public final class AppUtil {

    private static String imei = null;

    static {
        new Hashtable();
    }

    private AppUtil() {
    }

    /**
     * Looks up the lower-cased text after the last dot. "Photo.JPG" gives "image/jpeg", while
     * "a.tar.gz" gives "". A null or empty name, a missing dot or an unknown extension also gives
     * an empty string.
     */
    public static String mimeTypeOf(String filename) {
        String mimeType = "";
        if (!StringUtils.isNotEmpty(filename)) {
            return mimeType;
        }
        String extension;
        int idx = filename.lastIndexOf('.');
        if (idx != -1 && StringUtils.isNotEmpty(
                extension = filename.substring(idx + 1))) {
            extension = extension.toLowerCase();
            if (extension.equals("png"))
                mimeType = "image/png";
            else if (extension.equals("jpg") || extension.equals("jpeg"))
                mimeType = "image/jpeg";
            else if (extension.equals("gif"))
                mimeType = "image/gif";
            else if (extension.equals("bmp"))
                mimeType = "image/bmp";
            else if (extension.equals("svg") || extension.equals("svgz"))
                mimeType = "image/svg+xml";
            else if (extension.equals("nrw"))
                mimeType = "image/vnd.nokia-raw";
            else if (extension.equals("mpg") || extension.equals("mpeg"))
                mimeType = "video/mpeg";
            else if (extension.equals("avi"))
                mimeType = "video/avi";
            else if (extension.equals("mp3"))
                mimeType = "audio/mpeg3";
            else if (extension.equals("wav"))
                mimeType = "audio/wav";
            else if (extension.equals("amr"))
                mimeType = "audio/amr";
            // No extension matches both chains, so at most one assignment happens.
            if (extension.equals("txt"))
                mimeType = "text/plain";
            else if (extension.equals("doc"))
                mimeType = "application/msword";
            else if (extension.equals("xls"))
                mimeType = "application/excel";
            else if (extension.equals("ppt"))
                mimeType = "application/powerpoint";
            else if (extension.equals("pdf"))
                mimeType = "application/pdf";
        }
        return mimeType;
    }

    /**
     * Takes the text after the last forward slash, or after the last backslash only when there is
     * no forward slash. "c:\mail\note.txt" gives "note.txt", or "note" when strip is set. A null
     * or empty path is returned unchanged.
     */
    public static String fileNameOf(String path, boolean strip) {
        if (!StringUtils.isNotEmpty(path)) {
            return path;
        }
        int idx1 = path.lastIndexOf('/');
        if (idx1 == -1) {
            idx1 = path.lastIndexOf('\\');
        }
        String fileName = idx1 != -1 ? path.substring(idx1 + 1) : path;
        if (strip && StringUtils.isNotEmpty(fileName)) {
            idx1 = fileName.lastIndexOf('.');
            if (idx1 != -1) {
                fileName = fileName.substring(0, idx1);
            }
        }
        return fileName;
    }

    /**
     * "a.tar.gz" gives "gz", or ".gz" with withPeriod. The result is null for a null or empty name
     * or a name with no dot.
     */
    public static String extensionOf(String fileName, boolean withPeriod) {
        String ext = null;
        if (!StringUtils.isNotEmpty(fileName)) {
            return ext;
        }
        int idx1 = fileName.lastIndexOf('.');
        if (idx1 != -1) {
            ext = fileName.substring(!withPeriod ? idx1 + 1 : idx1);
        }
        return ext;
    }

    /**
     * Row 0 holds the values of the b.PROPERTY_KEYS properties that are set, and row 1 holds a
     * label for each, in the same order. The label comes from the "<key>.name" property, or falls
     * back to the value. It is then cut to its last path segment, so "x/y/z/" becomes "z".
     */
    public static String[][] getSystemInfo() {
        Vector vKeys = new Vector();
        Vector vValues = new Vector();
        String value;
        for (int i = 0; i < b.PROPERTY_KEYS.length; i++) {
            if ((value = System.getProperty(b.PROPERTY_KEYS[i])) != null) {
                String label = System.getProperty(
                        new StringBuffer().append(b.PROPERTY_KEYS[i]).append(
                        ".name").toString());
                if (label == null) {
                    label = value;
                }
                if (label.charAt(label.length() - 1) == '/') {
                    label = label.substring(0, label.length() - 1);
                }
                int idx = label.lastIndexOf('/');
                if (idx != -1) {
                    label = label.substring(idx + 1, label.length());
                }
                vKeys.addElement(value);
                vValues.addElement(label);
            }
        }
        String[][] ret = new String[2][vKeys.size()];
        vKeys.copyInto(ret[0]);
        vValues.copyInto(ret[1]);
        return ret;
    }

    /**
     * Each index contributes its first name, or its last name if the first is empty, and nothing
     * if both are empty. A vector shorter than the other is ignored entirely: with two first names
     * and three last names, only last names are used. The delimiter follows each appended name
     * except at the final index.
     */
    public static String joinNames(Vector vFirstNames, Vector vLastNames,
            char cDelimiter) {
        if (vFirstNames == null) {
            vFirstNames = new Vector();
        }
        if (vLastNames == null) {
            vLastNames = new Vector();
        }
        StringBuffer sBuf = new StringBuffer();
        String firstName;
        String lastName;
        int idx = Math.max(vFirstNames.size(), vLastNames.size());
        for (int i = 0; i < idx; i++) {
            firstName = vFirstNames.size() == idx ? (String) vFirstNames.
                    elementAt(i) : "";
            lastName = vLastNames.size() == idx ? (String) vLastNames.
                    elementAt(i) : "";
            boolean append = true;
            if (StringUtils.isNotEmpty(firstName)) {
                sBuf.append(firstName);
            } else if (StringUtils.isNotEmpty(lastName)) {
                sBuf.append(lastName);
            } else {
                append = false;
            }
            if (append && i != idx - 1) {
                sBuf.append(cDelimiter);
            }
        }
        return sBuf.toString();
    }

    /**
     * Sorts by Jsr75File.compareTo, so with two or more elements every element must be a
     * Jsr75File. Both arrays start as identical copies because the merge sort swaps their roles at
     * each level. The sorted result lands in src, which then refills the vector.
     */
    public static void sortVector(Vector v) {
        if (v.size() < 1) {
            return;
        }
        Object[] src = null;
        Object[] dst = null;
        src = new Object[v.size()];
        v.copyInto(src);
        dst = new Object[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        int low = 0;
        int high = src.length;
        mergeSort(dst, src, low, high, 0);
        v.removeAllElements();
        for (int i = 0; i < src.length; i++) {
            v.addElement(src[i]);
        }
    }

    // Sorts dest[low..high) using src as scratch space; off shifts dest indices into src.
    private static void mergeSort(Object src[], Object dest[], int low,
            int high, int off) {
        int length = high - low;
        int destLow = low;
        int destHigh = high;
        int srcLow = low + off;
        int srcHigh = high + off;
        // Ranges shorter than 10 are insertion-sorted in place, which avoids recursing on small
        // pieces.
        if (length < 10) {
            for (int i = destLow; i < destHigh; i++) {
                for (int j = i; j > low && ((Jsr75File) dest[j - 1]).
                        compareTo(dest[j]) > 0; j--) {
                    Object tmp;
                    tmp = dest[j];
                    dest[j] = dest[j - 1];
                    dest[j - 1] = tmp;
                }
            }

            return;
        }
        // The + binds tighter than >>>, so this is the unsigned midpoint. The halves are sorted
        // into src with the array roles swapped and the offset negated.
        int mid = srcLow + srcHigh >>> 1;
        mergeSort(dest, src, srcLow, mid, -off);
        mergeSort(dest, src, mid, srcHigh, -off);
        // If the left half's last element is not greater than the right half's first, the halves
        // are already in order and one copy replaces the merge.
        if (((Jsr75File) src[mid - 1]).compareTo(src[mid]) <= 0) {
            System.arraycopy(src, srcLow, dest, destLow, length);
            return;
        }
        int left = srcLow;
        int right = mid;
        for (int i = destLow; i < destHigh; i++) {
            // Ties take the left element, which keeps the sort stable.
            if (right >= srcHigh || left < mid && ((Jsr75File) src[left]).
                    compareTo(src[right]) <= 0) {
                dest[i] = src[left++];
            } else {
                dest[i] = src[right++];
            }
        }

    }

    /**
     * Computes the MD5 hex of the com.nokia.mid.imei property once and caches it. While the
     * property is missing or empty, the result stays null and the next call tries again.
     */
    public static String getImei() {
        String key_imei = "com.nokia.mid.imei";
        String imei_value;
        if (imei == null &&
            StringUtils.isNotEmpty(imei_value = System.getProperty(key_imei))) {
            StringBuffer sb = new StringBuffer(64);
            sb.append(Crypto.md5Hex(imei_value));
            imei = sb.toString();
        }
        return imei;
    }

    public static boolean isImageFile(String filename) {
        if (filename != null) {
            String temp = filename.toLowerCase();
            if (StringUtils.isNotEmpty(temp) && (temp.endsWith(".jpg") || 
                    temp.endsWith(".jpeg") || temp.endsWith(".gif") ||
                    temp.endsWith(".png"))) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the value of the first key, in array order, that has an entry; values must be
     * Strings. The result is null if either argument is null or no key matches.
     */
    public static String firstValue(Hashtable props, String[] keys) {
        String value = null;
        int i = 0;
        if (keys == null || props == null) {
            return null;
        }
        while (i < keys.length) {
            if ((value = (String) props.get(keys[i++])) != null) {
                break;
            }
        }
        return value;
    }

}
