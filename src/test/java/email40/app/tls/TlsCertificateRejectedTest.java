package email40.app.tls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import org.junit.Test;

/**
 * A server whose certificate carries an EC key, which none of the client's suites can use: the
 * client answers with a fatal unsupported_certificate alert and start() throws.
 */
public class TlsCertificateRejectedTest {

    private static final byte[] EC_CERT = Base64.getDecoder().decode(
            "MIIBPzCB56ADAgECAgglkx+tjxPSdjAKBggqhkjOPQQDAjAUMRIwEAYDVQQDEwlsb2NhbGhvc3QwIBcNMjYxMjE3MDQxMzE1WhgPMjEy"
            + "NjExMjMwNDEzMTVaMBQxEjAQBgNVBAMTCWxvY2FsaG9zdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABNgoo8/K7nn4CoP0j1D01w7X"
            + "SMGoh280bBJgQC5tIfKo737CyWFMLDTiAykY6NeH8EQlM94HtCwSDJegmhHexRujITAfMB0GA1UdDgQWBBT6DQIlH4KzS5I0/HQ8aEUC"
            + "2ZweCTAKBggqhkjOPQQDAgNHADBEAiA3CGY62DhCd39WHGVrQEjSGhiHxgIKt70ik478upNBcQIgHf/b6ZM3yiDSjgJZsMWPZFPX8uby"
            + "tbXKxGX1dqS6ubk=");

    @Test
    public void certificateWithoutRsaKeyIsRejected() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                Socket peer = server.accept()) {
            // The server's first flight is queued before the client starts: ServerHello choosing
            // TLS_RSA_WITH_AES_128_CBC_SHA, then the certificate, in one record
            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            hs.write(new byte[] {2, 0, 0, 38, 3, 1});
            hs.write(new byte[32]);
            hs.write(new byte[] {0, 0, 47, 0});
            int certs = 3 + EC_CERT.length;
            hs.write(new byte[] {11, 0, (byte) ((certs + 3) >> 8), (byte) (certs + 3),
                0, (byte) (certs >> 8), (byte) certs, 0, (byte) (EC_CERT.length >> 8), (byte) EC_CERT.length});
            hs.write(EC_CERT);
            OutputStream toClient = peer.getOutputStream();
            toClient.write(new byte[] {22, 3, 1, (byte) (hs.size() >> 8), (byte) hs.size()});
            hs.writeTo(toClient);
            toClient.flush();

            TlsStreamPair tls = new TlsStreamPair(client.getInputStream(), client.getOutputStream());
            try {
                tls.start(new ProtocolConstants());
                fail("handshake accepted a certificate without an RSA key");
            } catch (IOException expected) {
            }
            DataInputStream fromClient = new DataInputStream(peer.getInputStream());
            byte[] header = new byte[5];
            fromClient.readFully(header);
            assertEquals(22, header[0]);
            fromClient.readFully(new byte[((header[3] & 0xff) << 8) | (header[4] & 0xff)]);
            byte[] alert = new byte[7];
            fromClient.readFully(alert);
            assertArrayEquals(new byte[] {21, 3, 1, 0, 2, 2, 43}, alert);
        }
    }
}
