/*
 * Base for readers that turn socket input into a request's response bytes, each with its own
 * ResponseReader2 buffer.
 */
package email40.app.imap;

import email40.app.request.ClientRequest;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamReader {

    protected ResponseReader2 buffer = new ResponseReader2();

    public abstract byte[] readResponse(InputStream socketInput, ClientRequest clientRequest, short timeOut) throws IOException;

}
