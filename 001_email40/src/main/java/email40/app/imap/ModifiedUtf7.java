/*
 * Decodes text in which runs of UTF-16 written as base64 sit between '&' and '-'. decode scans the
 * ASCII bytes for run boundaries and hands each plain or encoded stretch to appendDecoded, which
 * appends its text to one shared buffer.
 */
package email40.app.imap;

import email40.app.encoding.Base64Coder;
import java.io.UnsupportedEncodingException;

final class ModifiedUtf7 {

    /**
     * inRun 0 marks plain text, where each "&-" becomes '&'; otherwise the stretch is base64 with
     * ',' in place of '/', decoded as UTF-16 by Base64Coder.
     */
    private static void appendDecoded(byte[] bytes, int start, int end, int inRun, StringBuffer decoded) {
        if (inRun == 0) {
            String text = new String(bytes, start, end - start);

            int idx = text.indexOf("&-");
            while (idx >= 0) {
                decoded.append(text.substring(0, idx));
                decoded.append("&");
                text = text.substring(idx + 2, text.length());
                idx = text.indexOf("&-");
            }

            decoded.append(text);
        } else {
            String text = new String(bytes, start, end - start);
            text = text.replace(',', '/');
            decoded.append(new Base64Coder().decodeToString(text, "UTF-16"));
        }
    }

    // '&' opens a base64 run, '-' closes it; "&-" stands for a literal '&'
    public static String decode(String enecoded) {
        StringBuffer unicode = new StringBuffer();

        // flushStart marks the first byte not yet appended, and unicodeRun says whether that
        // stretch is encoded. Example "Entw&APw-rfe": '&' at 4 flushes "Entw" as plain and opens a
        // run at 5, '-' at 8 flushes "APw" as base64, and the end flushes "rfe" as plain.
        int flushStart = 0;
        int end = 0;
        int unicodeRun = 0;

        try {
            byte[] bytes = enecoded.getBytes("US-ASCII");

            for (int i = 0; i < bytes.length; i++) {
                end = i;

                switch (bytes[i]) {
                    case 38:
                        // A '&' followed by '-' opens no run and stays in the plain stretch for
                        // appendDecoded to turn into '&'; a '&' as the last byte is kept
                        // literally.
                        if ((i + 1 < bytes.length) && (bytes[(i + 1)] != 45)) {
                            if (end > flushStart) {
                                appendDecoded(bytes, flushStart, end, unicodeRun, unicode);
                            }
                            unicodeRun = 1;
                            flushStart = i + 1;
                        }
                        break;
                    case 45:
                        // Outside a run, '-' is ordinary text.
                        if (unicodeRun == 0) {
                            break;
                        }
                        if ((i > 0) && (bytes[(i - 1)] != 38) && (end > flushStart)) {
                            appendDecoded(bytes, flushStart, end, unicodeRun, unicode);
                        }
                        unicodeRun = 0;
                        flushStart = i + 1;
                        break;
                    default:
                        break;
                }
            }

            // The tail is flushed in whatever mode is open, so an unterminated run is still
            // decoded as base64.
            end = bytes.length;

            if (end > flushStart) {
                appendDecoded(bytes, flushStart, end, unicodeRun, unicode);
            }
            return unicode.toString();
        } catch (UnsupportedEncodingException exc) {
        }

        // Reached only if US-ASCII is unsupported, and every Java platform is required to provide
        // it.
        return null;
    }
}
