/*
 * Reads one tagged IMAP response through the shared buffer, returns its raw bytes, and records
 * server failures on the request.
 */
package email40.app.imap;

import email40.app.request.ClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;

public final class ResponseReader extends StreamReader {
    private static ResponseReader instance = null;

    /**
     * Created on first call; every caller shares the one instance and its buffer.
     */
    public static ResponseReader getInstance() {
        if (instance == null) {
            instance = new ResponseReader();
        }
        return instance;
    }

    private ResponseReader() {
    }

    public final byte[] readResponse(InputStream socketInput, ClientRequest clientRequest, short timeOut) throws IOException {

        // At session state 18 nothing is read and an empty array is returned.
        if (clientRequest.sessionState == 18) {
            return new byte[0];
        }

        ReadResult readResult;

        EmailClientRequest emailRequest = ((EmailClientRequest) clientRequest);
        byte[] b = (readResult = buffer.readTaggedResponse(socketInput, emailRequest.replyTo, timeOut)).getData();

        if (b == null || b.length == 0) {
            throw new IOException("No data read from the input stream!");
        } else {
            if (readResult.isFinished()) {
                // A finished reply that is not tagged OK sets status 201 and keeps the reply as
                // ISO-8859-1 text, falling back to the platform charset. The bytes are still
                // returned.
                if (!(readResult.isOkTagged())) {
                    // keep the server's error response as the message
                    int dataSize = b.length;
                    try {
                        clientRequest.status = 201;
                        clientRequest.message = new String(b, 0, dataSize, "ISO-8859-1");
                    } catch (Exception UnsupportedEncodingException) {
                        clientRequest.message = new String(b, 0, dataSize);
                    }
                }
            } else {
                // is it a bad response?
                if (StringUtils.containsAt(b, 0, ImapConstants.byeLowerMarker, ImapConstants.byeMarker)) {

                    int dataSize = b.length;
                    try {
                        clientRequest.status = 201;
                        clientRequest.message = new String(b, 0, dataSize, "ISO-8859-1");
                    } catch (Exception UnsupportedEncodingException) {
                        clientRequest.message = new String(b, 0, dataSize);
                    }

                    // Host closed the connection. Throw an ioe to ensure
                    // that the socket connection is reset.
                    throw new IOException("Server closed connection with " + "BYE");
                }
            }
        }

        return b;
    }
}
