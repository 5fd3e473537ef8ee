/*
 * Checks the three phone-side effects of new mail for an account: status indicator, alert tone and
 * standby widget text. A StandbyService stub stands in for the home screen. The widget client
 * registers with it and must show a first text before the mail check, then a second one containing
 * "bob: new mail" after openAccount. The finally block removes the resource loader and listener so
 * later tests in the same JVM do not see them.
 */
package email40.app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.s40.EmailClientUtils;

import email40.app.account3.AccountInfo;
import email40.app.html.EmailLogic;
import email40.app.index.ProfileStore;
import email40.app.lang.LocalizedStrings;
import email40.app.registry.ServiceRegistry;
import email40.app.resources.ResourceLoader;

import org.junit.Test;

import stubs.phone.StandbyService;

/** New mail raises the status indicator and alert tone and updates the home-screen widget. */
public class NewMailNoticeTest {

	@Test
	public void newMailIsShownOnThePhone() throws Exception {
		Phone.start();
		StandbyService standby = new StandbyService();
		try {
			AccountInfo bob = Phone.addAccount("bob");
			ActiveStandbyClient widget = new ActiveStandbyClient();
			assertTrue(widget.connect(null));
			// The service reports to the widget through this listener, which is how the new-mail
			// text reaches the standby stub.
			Phone.service.listener = widget;
			widget.registerClient();
			assertTrue(standby.awaitRegistered(5000));
			// The registered name matches the MIDlet-Name "Email" and MIDlet-Vendor "Tester" that
			// Phone.start puts in the JAD.
			assertEquals("java/Email/Tester", standby.registered.elementAt(0));
			assertTrue(standby.awaitShown(1, 5000));

			// in the background the texts are read again, through the resource bundle, which holds none
			ServiceRegistry.register(email40.app.resource2.ResourceLoader.class, new ResourceLoader(new ProfileStore(Phone.BASE, false)));
			LocalizedStrings.reload();
			EmailLogic.openAccount(bob, true);

			assertTrue(EmailClientUtils.isStatusIndicatorSet(120));
			assertEquals(304, EmailClientUtils.getLastAlertTone());
			// A second shown text is awaited, since the first one appeared when the widget
			// registered.
			assertTrue(standby.awaitShown(2, 5000));
			String text = (String) standby.shown.elementAt(1);
			assertTrue(text, text.indexOf("bob: new mail") >= 0);
		} finally {
			ServiceRegistry.unregister(email40.app.resource2.ResourceLoader.class);
			Phone.service.listener = null;
			standby.close();
		}
	}
}
