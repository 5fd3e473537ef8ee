package email40.app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

/**
 * The client's own TLS code against GreenMail's IMAPS (the JDK's TLS server), as
 * MidpCommunicationManager runs it over a plain socket when ssl:// is not used.
 */
public class TlsHandshakeTest {

    @Test
    public void handshakeAndImapGreetingOverImaps() throws Exception {
        GreenMail greenMail = new GreenMail(ServerSetupTest.IMAPS.dynamicPort());
        greenMail.start();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), greenMail.getImaps().getPort())) {
            TlsStreamPair tls = new TlsStreamPair(socket.getInputStream(), socket.getOutputStream());
            tls.start(new ProtocolConstants());

            BufferedReader in = new BufferedReader(new InputStreamReader(tls.getInputStream(), "US-ASCII"));
            assertTrue(in.readLine().startsWith("* OK"));
            OutputStream out = tls.getOutputStream();
            out.write("A1 CAPABILITY\r\n".getBytes("US-ASCII"));
            out.flush();
            assertTrue(in.readLine().startsWith("* CAPABILITY IMAP4rev1"));
            assertTrue(in.readLine().startsWith("A1 OK"));
            out.write("A2 LOGOUT\r\n".getBytes("US-ASCII"));
            assertTrue(in.readLine().startsWith("* BYE"));
            assertTrue(in.readLine().startsWith("A2 OK"));
            assertEquals(-1, in.read());
        } finally {
            greenMail.stop();
        }
    }
}
