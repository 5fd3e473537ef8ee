/*
 * Answers device, SIM, network and storage questions mostly from system properties, and forwards
 * session and mode calls unchanged to the Account given at construction. Several values are cached
 * in fields once a non-null value is found, including the IMEI, IMSI, home network id, SIM slot
 * count and the parsed platform string, so later changes to those properties are not seen.
 * Subclasses supply getCount; the other Account methods here either read properties or delegate.
 */
package email40.app.icons;

import email40.app.util.Account;
import email40.app.util.Crypto;
import email40.app.util.StringUtils;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

public abstract class PhoneInfo implements Account {

    /**
     * Used as the private directory when the fileconn.dir.private property is missing or empty.
     */
    private String rootDir = "file:///root1/";

    protected String imsi = null;

    private String imei = null;

    protected String msisdn = null;

    protected String mnc = null;

    private String[] platformParts = null;

    private int simSlots = -1;

    private Account delegate;

    protected PhoneInfo(Account phone) {
        this.delegate = phone;
    }

    public final String getDeviceCode() {
        String code;

        if ((code = getImei()) == null) {
            code = "";
        }

        // The last four hex digits of the MD5 of the IMEI plus a fixed suffix give a value from 0
        // to 65535, padded to five digits; for example hex 00ff gives 255 and then 00255. A
        // missing IMEI hashes the suffix alone.
        String hex = Crypto.md5Hex(code + "Nokia");
        hex = hex.substring(hex.length() - 4);

        String number = Integer.toString(Integer.parseInt(hex, 16));
        number = new StringBuffer().append("00000".substring(number.length())).append(number).toString();

        return number;
    }

    public final int getSlotCount() {
        // Never reports fewer than one slot, even when the property parses to zero or a negative
        // number.
        return Math.max(1, readSimSlots());
    }

    /**
     * Reports slot 1 unless a subclass overrides it.
     */
    public int getSlotIndex() {
        int simIndex = 1;
        return simIndex;
    }

    public String getImsi() {
        if (imsi == null) {
            imsi = System.getProperty("com.nokia.mid.imsi");
        }

        // An empty or missing IMSI is cached as unassigned, so the property is not read again.
        if (!StringUtils.hasText(imsi)) {
            imsi = "unassigned";
        }

        return imsi;
    }

    public String getMsisdn() {
        // Only a non-null value is cached; while the property is missing it is read again on each
        // call.
        if (msisdn == null) {
            msisdn = System.getProperty("com.nokia.mid.msisdn");
        }

        return msisdn;
    }

    public String getHomeNetworkId() {
        if (mnc == null) {
            mnc = System.getProperty("com.nokia.mid.mnc");
        }

        if (!StringUtils.hasText(mnc)) {
            mnc = "unassigned";
        }

        return mnc;
    }

    public String getNetworkId() {
        String networkID = System.getProperty("com.nokia.mid.networkID");

        if (!StringUtils.hasText(networkID)) {
            networkID = "unassigned";
        }

        return networkID;
    }

    public boolean matches(String left, String right) {
        // The base class never reports a match.
        return false;
    }

    public final boolean hasMultipleSims() {
        return (readSimSlots() > 1);
    }

    private int readSimSlots() {
        String str = null;

        // -1 means not yet read; a missing or non-numeric property counts as one slot, and the
        // result is cached.
        if (simSlots == -1) {
            if ((str = System.getProperty("com.nokia.multisim.slots")) == null) {
                simSlots = 1;
            } else {
                try {
                    simSlots = Integer.parseInt(str);
                } catch (NumberFormatException e) {
                    simSlots = 1;
                }
            }
        }

        return simSlots;
    }

    public String[][] listRootDirs() {
        Vector roots = new Vector();
        Enumeration drives = FileSystemRegistry.listRoots();
        while (drives.hasMoreElements()) {
            roots.addElement(drives.nextElement());
        }

        // Row 0 holds each root as listed and row 1 its display name, which defaults to the root
        // itself.
        String[][] expando = new String[2][roots.size()];
        for (int i = 0; i < roots.size(); ++i) {
            expando[0][i] = (String) roots.elementAt(i);
            expando[1][i] = (String) roots.elementAt(i);

            // A configured name is cut down to its last path segment after dropping one trailing
            // slash; for example /a/b/Card/ becomes Card.
            String path = System.getProperty(new StringBuffer("com.nokia.dir.name:")
                .append(expando[0][i]).toString());
            if (StringUtils.hasText(path)) {
                if (path.charAt(path.length() - 1) == '/') {
                    path = path.substring(0, path.length() - 1);
                }

                int start = path.lastIndexOf('/');
                if (start != -1) {
                    path = path.substring(start + 1, path.length());
                }

                expando[1][i] = path;
            }
        }

        return expando;
    }

    public abstract int getCount();

    public byte[] loadBytes(String filename) {
        // Returns null unless a subclass overrides it.
        return null;
    }

    public static boolean usesAmPmFormat() {
        String pattern = System.getProperty("com.nokia.mid.timeformat");

        boolean result;
        // True when the time format pattern contains the letter a; a missing pattern gives false.
        if ((pattern != null) && !(pattern.indexOf('a') < 0)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * The model, firmware, session, mode and state methods below pass straight through to the
     * wrapped Account.
     */
    public final String getModel() {
        return delegate.getModel();
    }

    public final String getFirmware() {
        return delegate.getFirmware();
    }

    public final String getImei() {
        if (imei != null) {
            return imei;
        }
        imei = System.getProperty("com.nokia.mid.imei");
        return imei;
    }

    public final String getMnc() {
        String mccMnc = getHomeNetworkId();
        // The home network id is split into a three-character country code and the rest as network
        // code, so 24412 gives MCC 244 and MNC 12; unassigned ids or ids of three characters or
        // fewer give null.
        if (mccMnc != null && mccMnc.length() > 3 && !"unassigned".equals(mccMnc)) {
            return mccMnc.substring(3);
        } else {
            return null;
        }
    }

    public final String getMcc() {
        String mccMnc = getHomeNetworkId();
        // Uses the same length and unassigned checks as getMnc and returns the first three
        // characters.
        if (mccMnc != null && mccMnc.length() > 3 && !"unassigned".equals(mccMnc)) {
            return mccMnc.substring(0, 3);
        } else {
            return null;
        }
    }

    /**
     * The store path, and through it getServerUrl and getBaseDir, is the private directory unless
     * a subclass overrides this.
     */
    public String getStorePath() {
        String path = getPrivateDir();
        return path;
    }

    public final String getPrivateDir() {
        String privateDir = System.getProperty("fileconn.dir.private");
        if (!StringUtils.hasText(privateDir)) {
            privateDir = rootDir;
        }
        return privateDir;
    }

    public final String getPicturesFolder() {
        String path = System.getProperty("fileconn.dir.photos");
        return path;
    }

    public final String getMemoryCardDir() {

        String d = System.getProperty("fileconn.dir.memorycard");
        return d;
    }

    public final String getMemoryCardName() {

        String n = System.getProperty("fileconn.dir.memorycard.name");
        return n;
    }

    public final String getGalleryName() {

        String n = System.getProperty("fileconn.dir.gallery.name");
        return n;
    }

    public final String getReceivedDir() {
        String path = System.getProperty("fileconn.dir.received");
        return path;
    }

    public final String[] getImageExtensions() {
        // Only JPEG extensions are listed.
        String[] ext = new String[] { "jpg", "jpeg" };
        return ext;
    }

    public final String[] getFields() {
        // Parsed once; any exception, such as a missing platform property, caches an empty array
        // instead.
        if (platformParts == null) {
            try {
				String platform = System.getProperty("microedition.platform");

                String name = null;
                String major = null;
                String minor = null;
                String series = null;
                String edition = null;
                String lang = null;

                int len = platform.length();
                int index = 0;
                int tmp;
                // indexOfChar returns the position just after the separator, so index - 1 is the
                // separator itself; for example Abcde6300/07.21 gives minor Abcde6300 and lang
                // 07.21.
                if ((index = indexOfChar(platform, len, 0, (char) '/')) > 0) {
                    minor = platform.substring(0, index - 1);

                    if ((tmp = indexOfChar(platform, len, index, (char) '/')) > 0) {
                        lang = platform.substring(index, tmp - 1);
                    } else if (index < len) {
                        lang = platform.substring(index, len);
                    }
                } else {
                    minor = platform;
                }

                len = minor.length();
                // minor is split at the first underscore, or failing that at the first hyphen,
                // into major and edition; with neither, major is all of minor.
                if ((index = indexOfChar(minor, len, 0, (char) '_')) > 0) {
                    major = minor.substring(0, index - 1);

                    if (index > 1) {
                        edition = minor.substring(index, len);
                    }
                } else if ((index = indexOfChar(minor, len, 0, (char) '-')) > 0) {
                    major = minor.substring(0, index - 1);

                    if (index > 1) {
                        edition = minor.substring(index, len);
                    }
                } else {
                    major = minor;
                }

                // series takes up to four characters after the first five of major, so Abcde6300
                // gives 6300.
                int length = 5;
                if (major != null && major.length() > length) {
                    series = major.substring(length, major.length() > length + 4
                                                     ? length + 4 : major.length());
                }

                if (major != null) {
                    major = StringUtils.normalize(major);
                }
                if (series != null) {
                    series = StringUtils.normalize(series);
                }
                if (edition != null) {
                    edition = StringUtils.normalize(edition);
                }

                // Fields are stored in the order platform, minor, major, series, edition, lang,
                // and series, edition and lang can be null.
                platformParts = new String[]{platform, minor, major, series, edition, lang};
            } catch (Exception e) {
                platformParts = new String[0];
            }
        }
        return platformParts;
    }

    public final void setMode(int mode) {
        delegate.setMode(mode);
    }

    public final void setModeEnabled(int mode, boolean enabled) {
        delegate.setModeEnabled(mode, enabled);
    }

    public final void clearMode(int mode) {
        delegate.clearMode(mode);
    }

    /**
     * Scans from index and returns one past the first match of ch, or -1 when index starts at len,
     * no match is found, or the match is the final character; for example searching for / in ab/c
     * returns 3, but in abc/ returns -1.
     */
    private static int indexOfChar(String value, int len, int index, char ch) {
        if (index == len) {
            return -1;
        } else {
            char c = (char)(ch - 1);
            do {
                c = (char)value.charAt(index);
                if (index < len) {
                    index++;
                }
                if (index == len) {
                    return -1;
                }
            } while(c != ch);
            return index;
        }
    }

    final public String getPhotosName() {
        String photosName = System.getProperty("fileconn.dir.photos.name");
        return photosName;
    }

    final public String getReceivedName() {
        String receivedName = System.getProperty("fileconn.dir.received.name");
        return receivedName;
    }

    public boolean isConnected() {
        return delegate.isConnected();
    }

    final public boolean isActive() {
        return delegate.isActive();
    }

    final public void setTarget(Object target) {
        delegate.setTarget(target);
    }

    public final boolean isSet() {
        return delegate.isSet();
    }

    public final String[] getClientIdFields() {
        return getFields();
    }

    public final String getServerUrl() {
        return getStorePath();
    }

    public final String getBaseDir() {
        return getStorePath();
    }

    /**
     * The user name is the IMSI, so it can be the string unassigned.
     */
    public final String getUserName() {
        return getImsi();
    }

    public final String getApplicationAccount() {
        return delegate.getApplicationAccount();
    }

    public final String[] getSlotNames() {
        return delegate.getSlotNames();
    }

    public final void updateSimInfo() {
        delegate.updateSimInfo();
    }

    public final String getServerName() {
        return delegate.getServerName();
    }

    public final boolean isReady() {
        return delegate.isReady();
    }

    public final boolean isEnabled() {
        return delegate.isEnabled();
    }

    public final boolean isOffline() {
        return delegate.isOffline();
    }

    public final boolean hasPendingSync() {
        return delegate.hasPendingSync();
    }

    public final boolean isForeground() {
        return delegate.isForeground();
    }

    public final void refreshSession() {
        delegate.refreshSession();
    }

    public final void prepare(int event) {
        delegate.prepare(event);
    }

    public final void setIndex(int index) {
        delegate.setIndex(index);
    }

    public final void setDelay(int millis) {
        delegate.setDelay(millis);
    }

    public final void activate(int event, boolean on) {
        delegate.activate(event, on);
    }

    public final void activateIndex(int index, boolean on) {
        delegate.activateIndex(index, on);
    }

}
