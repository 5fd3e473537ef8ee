package email40.app.html;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import email40.app.encoding.Base64Coder;
import email40.app.crypto.RsaEncryptor;
import email40.app.lang.LocalizedStrings;
import email40.app.regex.GrammarCompiler;
import email40.app.regex.ParseException;
import email40.app.regex.PatternMatcher;
import email40.app.regex.Context;
import email40.app.regex.Segment;
import email40.app.account3.LruTableCache;
import email40.app.account3.MailStore;
import email40.app.mail.MailUtil;
import email40.app.util.StringUtils;
import email40.app.util.Tokenizer;

/**
 * Assorted email-related utility functions.
 */
public final class EmailUtils {

    /** Cache of ciphered strings, keyed by their plain text. */
    private static LruTableCache decodedCache = null;

    /** Cipher initialised from the key bytes. */
    private static RsaEncryptor cipher = null;

    /** Encryption key bytes. */
    private static byte[] keyBytes = null;

    /** Table of mail protocols. */
    private static LruTableCache protocols = null;

    /** Table of security schemes and their ports. */
    private static LruTableCache ports = null;

    /**
     * Splits a list of email addresses (separated by ';') into a vector.
     *
     * @param addrList A list of email addresses (';' separated).
     * @return A vector of email addresses.
     */
    public static Vector parseAddressList(final String addrList) {
        Tokenizer tok = null;
        Vector list = new Vector();

        if (StringUtils.isNotEmpty(addrList)) {
            tok = new Tokenizer(addrList, ";");

            while (tok.hasMoreTokens()) {
                String s = tok.nextToken();
                int index = s.indexOf("@");
                if (index >= 1) {
                    list.addElement(s.trim());
                }
            }
        }
        return list;
    }

    /**
     * Check if all entries in a String array are valid email addresses.
     *
     * @param addresses An array of Strings
     * @return <em>true</em> if all addresses are valid and <em>false</em> if not
     */
    public static boolean allValid(String[] addresses) {
        if (addresses == null) {
            return true;
        }
        for (int i = 0; i < addresses.length; i++) {
            if (!isValidAddress(addresses[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * An email address is valid if:<br>
     *   It does NOT contain prohibited characters.<br>
     *   It contains an '@' character, and the '@' is neither the first nor the last character in the address.<br>
     *   There is at least one character before the '@'.<br>
     *   There is at least one '.' in the domain part of the address.<br>
     *   The domain part does not begin or end with '.'<br>
     *   The domain part has at least three characters (example: a.ca).
     * An empty address counts as valid.
     *
     * @param address The email address to check.
     * @return <em>true</em> if the address is valid, and <em>false</em> if it is not.
     */
    public static boolean isValidAddress(final String address) {
        if (!StringUtils.isNotEmpty(address)) {
            return true;
        }

        {
            int index = "".length();
            for (int i = 0; i < index; i++) {
                if ((address.indexOf("".charAt(i)) >= 0)) {
                    return false;
                }
            }
        }

        {
            int index = address.indexOf('@');
            if (index == -1 || index == 0) {
                return false;
            }

            String localpart = address.substring(0, index);
            String domain = address.substring(index + 1, address.length());

            index = domain.indexOf('.');
            if (index == -1 || index == 0 || index == domain.length() - 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks an address against the address grammar.
     *
     * @param address The unvalidated email address.
     * @return true if the address matches the grammar (or is empty),
     *         false if it does not or the grammar cannot be compiled.
     */
    public static boolean isValidAddressSyntax(final String address) {
        if (!StringUtils.isNotEmpty(address)) {
            return true;
        }

        final String grammar = "";
        PatternMatcher matcher = new PatternMatcher();
        GrammarCompiler compiler = new GrammarCompiler();
        Context pattern = null;
        try {
            pattern = compiler.compile(grammar);
        } catch (ParseException e) {
            return false;
        }
        return (matcher.match(new Segment(address), pattern));
    }

    /**
     * Splits an email address into 2 parts: 'local' and 'domain' components,
     * such that '&lt;local&gt;@&lt;domain&gt;'
     *
     * @param address A (valid) email address string.
     * @return String[] 2 elements: {local, domain}
     */
    public static String[] splitAddress(final String address) {
        String localpart = null;
        String domain = null;

        if (!StringUtils.isNotEmpty(address)) {
            return new String[] { "", "" };
        }
        localpart = address;
        domain = "";
        int index = address.indexOf("@");
        if (index != -1) {
            localpart = address.substring(0, index);
            domain = address.substring(index + 1);
        }
        return new String[] { localpart, domain };
    }

    /**
     * Parses a date of the form 'zone, month, day, year, hour, minute'.
     *
     * @param date The date string to parse
     * @return The number of seconds since 1/1/1970, or -1 if the string is
     *         empty or does not have six fields.
     */
    public static long parseDate(final String date) {
        long retVal = -1;

        if (StringUtils.isNotEmpty(date)) {
            Vector dateFields = MailUtil.splitByString(date,
                ",",
                true,
                null,
                (short) 0);

            // GMT, month, day, year, hour, min
            if (dateFields.size() == 6) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + dateFields.elementAt(0)));
                calendar.set(Calendar.MONTH, Integer.parseInt(((String)dateFields.elementAt(1)).trim()) - 1);
                calendar.set(Calendar.DATE, Integer.parseInt(((String)dateFields.elementAt(2)).trim()));
                calendar.set(Calendar.YEAR, Integer.parseInt(((String)dateFields.elementAt(3)).trim()));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(((String)dateFields.elementAt(4)).trim()));
                calendar.set(Calendar.MINUTE, Integer.parseInt(((String)dateFields.elementAt(5)).trim()));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                retVal = calendar.getTime().getTime() / 1000;
            }
        }
        return retVal;
    }

    /**
     * Formats a time as 'zone, month, day, year, hour, minute' in GMT.
     *
     * @param date The date in milliseconds since 1/1/1970 GMT
     * @return The formatted date, or an empty string if the date is not positive
     */
    public static String formatDate(final long date) {
        // Join the fields with the delimiter
        StringBuffer formattedDate = new StringBuffer();
        String timezone = "+0000"; // UTC
        final String delimiter = ", ";

        if (date > 0) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + timezone));
            calendar.setTime(new Date(date));
            formattedDate.append(timezone);
            formattedDate.append(delimiter);
            formattedDate.append(calendar.get(Calendar.MONTH) + 1);
            formattedDate.append(delimiter);
            formattedDate.append(calendar.get(Calendar.DATE));
            formattedDate.append(delimiter);
            formattedDate.append(calendar.get(Calendar.YEAR));
            formattedDate.append(delimiter);
            formattedDate.append(calendar.get(Calendar.HOUR_OF_DAY));
            formattedDate.append(delimiter);
            formattedDate.append(calendar.get(Calendar.MINUTE));
        }
        return formattedDate.toString();
    }

    /**
     * Ciphers a string with the key given as Base-64 and returns the
     * result Base-64 encoded. Results are cached.
     *
     * @param keyId A Base-64 encoded key.
     * @param ident The string to be ciphered.
     * @return The Base-64 encoded ciphered string, or null.
     */
    public static String decrypt(final String keyId,
                                 final String ident) {
        if (StringUtils.isEmpty(keyId)
                || StringUtils.isEmpty(ident)) {
            return null;
        }

        if (keyBytes == null) {
            keyBytes = Base64Coder.decode(keyId);
        }
        if (keyBytes == null || keyBytes.length < 1) {
            return null;
        }

        Object obj = null;
        String back = null;

        try {
            if (cipher == null) {
                cipher = new RsaEncryptor();

                if (!cipher.importKey(keyBytes)) {
                    cipher = null;
                }
            }
            if (cipher == null) {
                return null;
            }
            if (decodedCache == null) {
                int test = 0;
                int size = (MailStore.getInstance().itemCount() / 2) * (2 + 1);
                decodedCache = new LruTableCache(3, size);
            }

            obj = decodedCache.get(ident);
            if (obj instanceof String) {
                back = (String)obj;
            } else {
                byte[] ciphered = cipher.encrypt(ident + "");
                if (ciphered != null && ciphered.length > 0) {
                    back = Base64Coder.encode(ciphered, 0, ciphered.length, 8);
                }
                if (StringUtils.isNotEmpty(back)) {
                    decodedCache.putAndEvict(ident, back);
                }
            }
        } catch (Exception e) {
            // fail.
            cipher = null;

            decodedCache = null;
        }
        return back;
    }

    /**
     * Reset the cipher, the cache and the key.
     */
    public static void reset() {
        cipher = null;
        decodedCache = null;
        keyBytes = null;
    }

    /**
     * Format a collection of headers (name, value) pairs.
     *
     * @param headers A collection of headers.
     * @return A string containing the formatted headers.
     */
    public static String formatHeaders(final Hashtable headers) {
        StringBuffer buf = new StringBuffer();
        Enumeration keys = headers.keys();
        while (keys != null && keys.hasMoreElements()) {
            Object hdrName = keys.nextElement();
            Object hdrValue = headers.get(hdrName);
            if (hdrName instanceof String
                    && hdrValue instanceof String
                    && StringUtils.isNotEmpty((String)hdrName)
                    && StringUtils.isNotEmpty((String)hdrValue)) {
                buf.append(((String)hdrName)).append(": ").append(((String)hdrValue)).append("\r\n");
            }
        }
        return buf.toString();
    }

    /**
     * Get the list of incoming protocol names supported by the app.
     *
     * @param incomingOnly Unused; only incoming (server to client)
     *         protocols are returned.
     * @return The names of supported incoming protocols
     */
    public static String[] getIncomingProtocols(final boolean incomingOnly) {
        if (protocols == null) {

            protocols = new LruTableCache(3, 10, 1);
            Hashtable item = new Hashtable();

            item.put("name", "pop3");
            item.put("incoming", Boolean.TRUE);
            protocols.put("pop3", item);

            item = new Hashtable();
            item.put("name", "imap");
            item.put("incoming", Boolean.TRUE);
            protocols.put("imap", item);

            item = new Hashtable();
            item.put("name", "");
            item.put("incoming", Boolean.FALSE);
            protocols.put("", item);
        }
        Vector nameList = new Vector();
        Enumeration names = protocols.keyEnumeration();
        Boolean bool = null;
        while (names.hasMoreElements()) {
            Object name = names.nextElement();
            Hashtable item = (Hashtable)protocols.get(name);
            bool = (Boolean)item.get("incoming");
            if (bool.booleanValue()) {
                nameList.addElement(item.get("name"));
            }
        }
        String[] list = new String[nameList.size()];
        nameList.copyInto(list);
        return list;
    }

    /**
     * Get the names of supported security schemes.
     *
     * @return The names of supported security schemes
     */
    public static String[] getProtocolNames() {
        if (ports == null) {
            initPorts();
        }
        Vector nameList = new Vector();
        Enumeration names = ports.keyEnumeration();
        while (names.hasMoreElements()) {
            Object name = names.nextElement();
            Hashtable item = (Hashtable)ports.get(name);
            nameList.addElement(item.get("name"));
        }
        String[] list = new String[nameList.size()];
        nameList.copyInto(list);
        return list;
    }

    /**
     * Get the (I18N) labels of supported security schemes.
     *
     * @return The (I18N) labels of supported security schemes.
     */
    public static String[] getProtocolLabels() {
        if (ports == null) {
            initPorts();
        }
        Vector labels = new Vector();
        Enumeration names = ports.keyEnumeration();
        while (names.hasMoreElements()) {
            Object name = names.nextElement();
            Hashtable item = (Hashtable)ports.get(name);
            labels.addElement(item.get("label"));
        }
        String[] list = new String[labels.size()];
        labels.copyInto(list);
        return list;
    }

    /**
     * Get the port for a security scheme/protocol combination.
     *
     * @param protocol A security scheme name (none, SSL or TLS).
     * @param scheme A mail protocol key (such as pop3 or imap).
     * @return The port for the combination, or -1 if the scheme is unknown
     *         or no protocol key is given.
     */
    public static int getPort(final String protocol, final String scheme) {
        if (ports == null) {
            initPorts();
        }

        Enumeration names = ports.keyEnumeration();
        while (names.hasMoreElements()) {
            Object key = names.nextElement();
            Hashtable item = (Hashtable)ports.get(key);

            String proc = (String)item.get("name");
            if (proc.equals(protocol)) {
                if (scheme != null) {
                    Integer back = (Integer)item.get(scheme);
                    return back.intValue();
                }
            }
        }
        return -1;
    }

    /**
     * Initialize the port table/cache.
     */
    private static void initPorts() {
        ports = new LruTableCache(4, 10, 1);

        Hashtable item = new Hashtable();
        item.put("name", "none");
        item.put("label", LocalizedStrings.getString((short) 934));
        item.put("pop3", Integer.valueOf("110"));
        item.put("imap", Integer.valueOf("143"));
        item.put("smtp", Integer.valueOf("25"));
        ports.put("none", item);

        item = new Hashtable();
        item.put("name", "SSL");
        item.put("label", LocalizedStrings.getString((short) 935));
        item.put("pop3", Integer.valueOf("995"));
        item.put("imap", Integer.valueOf("993"));
        item.put("smtp", Integer.valueOf("465"));
        ports.put("SSL", item);

        item = new Hashtable();
        item.put("name", "TLS");
        item.put("label", LocalizedStrings.getString((short) 936));
        item.put("pop3", Integer.valueOf("110"));
        item.put("imap", Integer.valueOf("143"));
        item.put("smtp", Integer.valueOf("25"));
        ports.put("TLS", item);
    }

}
