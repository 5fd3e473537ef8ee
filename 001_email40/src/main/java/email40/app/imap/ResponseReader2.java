/*
 * Reads IMAP server responses byte by byte from a stream into ReadResult objects. readResponse
 * returns one line, readResponseWithLimit up to a given number of lines, and readTaggedResponse
 * everything up to the line starting with the command tag. At each newline the current line goes
 * through endsWithTag, endsWithOkTag and checkNotBye. Callers keep calling while finished is
 * false.
 */
package email40.app.imap;

import email40.app.comm2.CommunicationManager;
import email40.app.util.StringUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResponseReader2 {

    protected final ReadResult readResponse(InputStream is, String tag, short sessionID) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        ReadResult result = new ReadResult();

        try {

            int ch = 0;
            boolean endOfLine = false;
            boolean isLastLine = false;
            boolean okTagged = false;

            // Stops after the first newline, so each call returns one line including its '\n'.
            while ((!endOfLine) && ((ch = is.read()) != -1)) {

                if (ch == '\n') {
                    endOfLine = true;
                    // The checks run before the newline is written, so they see the line without
                    // it.
                    isLastLine = endsWithTag(bos, tag);
                    okTagged = endsWithOkTag(bos, tag, isLastLine);

                    checkNotBye(bos);
                }

                bos.write(ch);

                
                // Called once per byte read, so a long response touches the session many times.
                CommunicationManager.getInstance().touchSession(sessionID);
            }

            result.setData(bos.toByteArray());
            // Finished when the line was the tagged one or the stream ended; a final line without
            // '\n' is returned but never checked.
            result.setFinished(isLastLine || (ch == -1));
            result.setOkTagged(okTagged);

        } finally {
            // Close errors are ignored; closing a ByteArrayOutputStream has no effect.
            try {
                bos.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    protected final ReadResult readResponseWithLimit(InputStream is, int maxLines, String tag, short sessionID) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        ByteArrayOutputStream line = new ByteArrayOutputStream();

        ReadResult result = new ReadResult();

        try {

            int ch = 0;

            // Counts complete lines. For example, maxLines 3 and three untagged lines return all
            // three with finished false, and the next call continues from there.
            int read = 0;
            boolean isLastLine = false;
            boolean okTagged = false;

            // reads at most maxLines lines
            while ((read < maxLines) && (!isLastLine) && ((ch = is.read()) != -1)) {

                line.write(ch);

                if (ch == '\n') {

                    read++;

                    isLastLine = endsWithTag(line, tag);
                    okTagged = endsWithOkTag(line, tag, isLastLine);

                    checkNotBye(line);

                    // line holds only the current line, so the tag and marker checks always look
                    // at its start, while bos keeps everything.
                    line.reset();
                }

                bos.write(ch);

                
                CommunicationManager.getInstance().touchSession(sessionID);
            }

            result.setData(bos.toByteArray());
            result.setFinished(isLastLine || (ch == -1));
            result.setOkTagged(okTagged);

        } finally {
            try {
                bos.close();
                line.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    protected final ReadResult readTaggedResponse(InputStream is, String tag, short sessionID) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        ByteArrayOutputStream line = new ByteArrayOutputStream();

        ReadResult result = new ReadResult();

        try {

            int ch = 0;
            boolean isLastLine = false;
            boolean okTagged = false;

            // Keeps reading across any number of untagged lines until one starts with the tag or
            // the stream ends.
            while ((!isLastLine) && ((ch = is.read()) != -1)) {

                line.write(ch);
                bos.write(ch);

                if (ch == '\n') {
                    isLastLine = endsWithTag(line, tag);
                    okTagged = endsWithOkTag(line, tag, isLastLine);

                    checkNotBye(line);

                    line.reset();
                }

                
                CommunicationManager.getInstance().touchSession(sessionID);
            }

            result.setData(bos.toByteArray());
            result.setFinished(isLastLine || (ch == -1));
            result.setOkTagged(okTagged);

        } finally {
            try {
                bos.close();
                line.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Asks StringUtils.matchesAt about index 0 of the buffer against the tag plus a space, in
     * lower- and upper-case forms, e.g. tag "a1" gives "a1 " and "A1 "; an empty tag never
     * matches.
     */
    private static boolean endsWithTag(ByteArrayOutputStream bos, String tag) {
        if (StringUtils.isEmpty(tag)) {
            return false;
        }

        String lowerTag = new StringBuffer().append(tag.toLowerCase()).append(' ').toString();
        String upperTag = new StringBuffer().append(tag.toUpperCase()).append(' ').toString();

        byte[] lower = StringUtils.toBytes(lowerTag, "ISO-8859-1");
        byte[] upper = StringUtils.toBytes(upperTag, "ISO-8859-1");

        byte[] src = bos.toByteArray();

        int index = 0;
        return StringUtils.matchesAt(src, index, lower, upper);
    }

    private static boolean endsWithOkTag(ByteArrayOutputStream bos, String tag, boolean finished) {
        // Only a tagged final line can be OK; the pattern adds "ok" or "OK" after the tag and
        // space, e.g. "A1 OK".
        if (!finished) {
            return false;
        }

        if (StringUtils.isEmpty(tag)) {
            return false;
        }

        String lowerTag = new StringBuffer().append(tag.toLowerCase()).append(' ').append("ok").toString();
        String upperTag = new StringBuffer().append(tag.toUpperCase()).append(' ').append("OK").toString();

        byte[] lower = StringUtils.toBytes(lowerTag, "ISO-8859-1");
        byte[] upper = StringUtils.toBytes(upperTag, "ISO-8859-1");

        byte[] src = bos.toByteArray();

        int index = 0;
        return StringUtils.matchesAt(src, index, lower, upper);
    }

    private static void checkNotBye(ByteArrayOutputStream bos) throws IOException {
        byte[] source = bos.toByteArray();
        int index = 0;

        // A line starting with either marker throws, so the caller gets no ReadResult and the
        // bytes read so far are discarded.
        if (StringUtils.matchesAt(source, index, ImapConstants.byeLowerMarker, ImapConstants.byeMarker)) {
            throw new IOException("Server closed connection with BYE");
        }
    }
}
