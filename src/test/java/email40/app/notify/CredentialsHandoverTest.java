package email40.app.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import email40.app.message.Envelope;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.Test;

/** E28: another app hands over credentials; they reach the controller as the sign-in event 460. */
public class CredentialsHandoverTest {

	@Test
	public void credentialsReachTheController() throws Exception {
		Phone.start();
		Phone.controller.listen();
		Invocation request = new Invocation("email:signin?u=ann%40example.org&p=secret", "application/x-ozemail",
				TestMidlet.class.getName(), true, null);
		Registry caller = Registry.getRegistry("caller");
		caller.invoke(request);

		assertEquals(Invocation.OK, caller.getResponse(false).getStatus());
		Envelope signIn;
		synchronized (Phone.events) {
			signIn = Phone.events.get(Phone.events.size() - 1);
		}
		assertEquals(460, signIn.type);
		assertArrayEquals(new String[] { "ann@example.org", "secret" }, (String[]) signIn.payload);
	}
}
