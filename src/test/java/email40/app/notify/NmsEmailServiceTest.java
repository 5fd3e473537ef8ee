/*
 * Drives the client's local message service nokia_email as another app would, over one connection
 * shared by every test in the class. The connection is opened once after Phone.start, and an
 * account "ann" holding message m1 is added. Each test encodes a Conv-BEB event, sends it, and
 * reads the reply flattened by Phone.read into name=value; text. Because the connection is shared
 * and replies are read in order, any message left unread by one test would be taken as the next
 * reply by another.
 */
package email40.app.notify;

import static org.junit.Assert.assertTrue;

import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import email40.app.imap.MailFetchHandler;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** Another app uses the local service nokia_email. */
public class NmsEmailServiceTest {
	/**
	 * Opened by connect, which has already read the protocol-version reply, so the first receive
	 * here gets a test's own answer.
	 */
	private static LocalMessageProtocolConnection app;
	private static String account;

	@BeforeClass
	public static void connect() throws Exception {
		Phone.start();
		// The account's sessionId is the account_id every request sends.
		account = Phone.addAccount("ann").sessionId;
		app = Phone.connect();
	}

	private static String ask(byte[] request) throws Exception {
		app.send(request, 0, request.length);
		return next();
	}

	/**
	 * Receives on a separate thread so a missing reply fails the test after five seconds with a
	 * TimeoutException instead of blocking it; the receiving thread stays blocked in that case.
	 */
	private static String next() throws Exception {
		FutureTask<String> reply = new FutureTask<String>(new Callable<String>() {
			public String call() throws Exception {
				LocalMessageProtocolMessage msg = app.newMessage(null);
				app.receive(msg);
				return Phone.read(msg.getData(), msg.getLength());
			}
		});
		new Thread(reply).start();
		return reply.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void returnsMessageBody() throws Exception {
		// Phone.event writes the Integer trans_id as a type 5 field and the strings as type 10
		// fields inside the event structure.
		String reply = ask(Phone.event("getemailbody", new Object[] { "trans_id", 2, "account_id", account, "email_id", "m1" }));
		assertTrue(reply, reply.contains("status=Ok;email_id=m1;"));
		assertTrue(reply, reply.contains("from_address=carl@example.org;from_name=Carl;subject=Greeting;") && reply.contains("body=Hello;"));
		assertTrue(reply, reply.contains("to_addresses=ann@example.org;") && reply.contains("&id=m1;"));
	}

	@Test
	public void listsMessageIdsOfASender() throws Exception {
		DataEncoder list = new DataEncoder("Conv-BEB");
		list.putStart(14, "event");
		list.put(13, "name", "getemailidlist");
		list.put(5, "trans_id", 6);
		list.put(10, "account_id", account);
		// max_count -1 is sent as the limit; each id in the reply is an element with an empty
		// name, which Phone.read renders as "=m1;".
		list.put(4, "max_count", -1);
		list.putStart(15, "filter");
		list.put(10, "message_status", "Unread");
		list.put(10, "email_address", "carl@example.org");
		list.putEnd(15, "filter");
		list.putEnd(14, "event");
		String reply = ask(list.getData());
		assertTrue(reply, reply.equals("name=getemailidlist;trans_id=6;status=Ok;=m1;"));
	}

	@Test
	public void subscriberHearsOfNewMail() throws Exception {
		DataEncoder subscribe = new DataEncoder("Conv-BEB");
		subscribe.putStart(14, "event");
		subscribe.put(13, "name", "subscribe");
		subscribe.put(5, "trans_id", 3);
		// The filter structure is sent empty, so the subscription covers the account without
		// further conditions.
		subscribe.put(5, "event_type", 2);
		subscribe.put(10, "account_id", account);
		subscribe.putStart(15, "filter");
		subscribe.putEnd(15, "filter");
		subscribe.putEnd(14, "event");
		String reply = ask(subscribe.getData());
		assertTrue(reply, reply.contains("status=Ok;"));

		// mail found by a background check or push is told as the client's new-mail notice
		MailFetchHandler.getInstance().removeAccount(account);
		// Nothing is sent here: the notice arrives unasked on the subscribed connection.
		String notice = next();
		assertTrue(notice, notice.startsWith("name=newemailnotify;account_id=" + account + ";email_address=ann@example.org;"));
	}

	@Test
	public void malformedRequestsGetErrorAnswers() throws Exception {
		String unknown = ask(Phone.event("getmail", new Object[] { "trans_id", 4 }));
		// An unknown event name gets a Common/Error answer without the trans_id, while a known
		// name lacking its fields keeps name and trans_id and carries status ErrorInvalidData.
		assertTrue(unknown, unknown.equals("name=Common;name=Error;status=MethodNotRecognized;"));
		String incomplete = ask(Phone.event("getemailbody", new Object[] { "trans_id", 5 }));
		assertTrue(incomplete, incomplete.contains("name=getemailbody;trans_id=5;status=ErrorInvalidData;"));
	}
}
