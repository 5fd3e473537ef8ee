package email40.app.lang;

import email40.app.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The strings of one language file, read on the first lookup. The file is UTF-8 text with one
 * "id=text" entry a line; other lines are skipped. Arguments replace "%1", "%2", ... in the text.
 * The file read is lang.<language of microedition.locale>, falling back to lang.xx.
 */
final class StringTable {
    private final LangResource resource;
    private Hashtable strings;

    StringTable(LangResource resource) {
        this.resource = resource;
    }

    /**
     * An id the file lacks gives the empty string.
     */
    final synchronized String lookup(int id, String[] args) {
        if (strings == null) {
            strings = load();
        }
        String text = (String) strings.get(new Integer(id));
        if (text == null) {
            text = "";
        }
        return args == null ? text : StringUtils.format(text, args);
    }

    final synchronized void close() {
        resource.close();
        strings = null;
    }

    private Hashtable load() {
        Hashtable table = new Hashtable();
        String locale = System.getProperty("microedition.locale");
        InputStream in = resource.openResource(locale == null || locale.length() < 2 ? "xx" : locale.substring(0, 2));
        if (in == null) {
            return table;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                int eq = line.indexOf('=');
                if (eq > 0 && Character.isDigit(line.charAt(0))) {
                    try {
                        table.put(new Integer(Integer.parseInt(line.substring(0, eq))), line.substring(eq + 1));
                    } catch (NumberFormatException e) {
                    }
                }
                start = end + 1;
            }
        } catch (IOException e) {
        }
        resource.close();
        return table;
    }
}
