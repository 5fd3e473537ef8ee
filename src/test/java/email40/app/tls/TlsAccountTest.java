package email40.app.tls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.config.AccountDescriptor;
import email40.app.imap.MailFetchHandler;
import email40.app.service.MailFixture;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import javax.microedition.io.Connection;
import javax.microedition.io.SecureConnection;
import javax.microedition.pki.Certificate;
import javax.microedition.pki.CertificateException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * An IMAP account with security SSL/TLS against GreenMail's IMAPS. MicroEmulator's ssl:// trusts
 * every certificate; a phone's refuses GreenMail's self-signed one at open, which ends the
 * connection, and the client runs its own TLS over socket:// where the phone's TLS fails otherwise.
 */
public class TlsAccountTest {
	private MailFixture fixture;
	private final PhoneSsl ssl = new PhoneSsl();

	/**
	 * ssl:// as a phone has it: the handshake at open, a certificate of an unknown issuer refused;
	 * with otherFailure, a handshake that the phone's TLS cannot finish.
	 */
	private static final class PhoneSsl extends ConnectorAdapter {
		int refused;
		boolean otherFailure;

		public Connection open(String name, int mode, boolean timeouts) throws IOException {
			SecureConnection c = (SecureConnection) new org.microemu.cldc.ssl.Connection().open(name);
			Certificate certificate;
			try {
				certificate = c.getSecurityInfo().getServerCertificate();
			} finally {
				c.close();
			}
			refused++;
			if (otherFailure) {
				throw new IOException("handshake failure");
			}
			throw new CertificateException(certificate, CertificateException.UNRECOGNIZED_ISSUER);
		}
	}

	@Before
	public void start() throws Exception {
		fixture = new MailFixture(true, MailFixture.PASSWORD);
	}

	@After
	public void stop() {
		fixture.stop();
	}

	/** The fixture's IMAP account with security SSL/TLS on the given port, ssl:// as a phone has it. */
	private void account(int port) {
		ImplFactory.registerGCF("ssl", ssl);
		((AccountDescriptor) MailStore.getInstance().findItemById(fixture.account.providerId)).extraKey =
				"ssl://127.0.0.1:" + port;
	}

	@Test
	public void inboxRefreshOverTheClientsOwnTls() throws Exception {
		ssl.otherFailure = true;
		account(fixture.server.getImaps().getPort());
		fixture.deliver("over tls", "body");

		MailFetchHandler.getInstance().requestRefresh(fixture.account.sessionId, (short) 0);
		fixture.await(200, 5);
		assertEquals(1, ssl.refused);
		assertEquals(1, SyncManager.getInstance().getIndexStore().countMessages((short) 0, 0));
	}

	@Test
	public void refusedCertificateEndsTheRefresh() throws Exception {
		account(fixture.server.getImaps().getPort());
		fixture.deliver("over tls", "body");

		MailFetchHandler.getInstance().requestRefresh(fixture.account.sessionId, (short) 0);
		// the client's certificate error, and no second connection of its own
		assertEquals(50042, fixture.await(107, 5).flags);
		assertEquals(1, ssl.refused);
		assertEquals(0, SyncManager.getInstance().getIndexStore().countMessages((short) 0, 0));
	}

	private static final byte[] EC_CERT = Base64.getDecoder().decode(
			"MIIBPzCB56ADAgECAgglkx+tjxPSdjAKBggqhkjOPQQDAjAUMRIwEAYDVQQDEwlsb2NhbGhvc3QwIBcNMjYxMjE3MDQxMzE1WhgPMjEy"
			+ "NjExMjMwNDEzMTVaMBQxEjAQBgNVBAMTCWxvY2FsaG9zdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABNgoo8/K7nn4CoP0j1D01w7X"
			+ "SMGoh280bBJgQC5tIfKo737CyWFMLDTiAykY6NeH8EQlM94HtCwSDJegmhHexRujITAfMB0GA1UdDgQWBBT6DQIlH4KzS5I0/HQ8aEUC"
			+ "2ZweCTAKBggqhkjOPQQDAgNHADBEAiA3CGY62DhCd39WHGVrQEjSGhiHxgIKt70ik478upNBcQIgHf/b6ZM3yiDSjgJZsMWPZFPX8uby"
			+ "tbXKxGX1dqS6ubk=");

	/**
	 * A server whose certificate carries an EC key, which none of the client's suites can use: the
	 * client's TLS answers with a fatal unsupported_certificate alert and the refresh ends in the
	 * communication error.
	 */
	@Test
	public void certificateWithoutRsaKeyIsRejected() throws Exception {
		// ServerHello choosing TLS_RSA_WITH_AES_128_CBC_SHA, the certificate and ServerHelloDone, in one record
		ByteArrayOutputStream hs = new ByteArrayOutputStream();
		hs.write(new byte[] {2, 0, 0, 38, 3, 1});
		hs.write(new byte[32]);
		hs.write(new byte[] {0, 0, 47, 0});
		int certs = 3 + EC_CERT.length;
		hs.write(new byte[] {11, 0, (byte) ((certs + 3) >> 8), (byte) (certs + 3),
			0, (byte) (certs >> 8), (byte) certs, 0, (byte) (EC_CERT.length >> 8), (byte) EC_CERT.length});
		hs.write(EC_CERT);
		hs.write(new byte[] {14, 0, 0, 0});
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			account(server.getLocalPort());
			MailFetchHandler.getInstance().requestRefresh(fixture.account.sessionId, (short) 0);
			Socket peer = null;
			// the phone's ssl:// first, then the client's own TLS over socket://
			for (int i = 0; i < 2; i++) {
				peer = server.accept();
				OutputStream toClient = peer.getOutputStream();
				toClient.write(new byte[] {22, 3, 1, (byte) (hs.size() >> 8), (byte) hs.size()});
				hs.writeTo(toClient);
				toClient.flush();
			}
			DataInputStream fromClient = new DataInputStream(peer.getInputStream());
			byte[] header = new byte[5];
			fromClient.readFully(header);
			assertEquals(22, header[0]);
			fromClient.readFully(new byte[((header[3] & 0xff) << 8) | (header[4] & 0xff)]);
			byte[] alert = new byte[7];
			fromClient.readFully(alert);
			assertArrayEquals(new byte[] {21, 3, 1, 0, 2, 2, 43}, alert);
			assertEquals(50002, fixture.await(201, 5).flags);
		}
	}
}
