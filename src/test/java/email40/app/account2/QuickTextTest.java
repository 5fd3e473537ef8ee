package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

import email40.app.account3.MailStore;
import email40.app.html.ClientCallbacks;
import email40.app.sim.SimInfo;
import email40.app.ui.FormItem;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextInputItem;

/** From a message the quick texts are shown, inserted into a reply, sent at once, edited and re-ordered. */
public class QuickTextTest {
	private MailScreens screens;

	@After
	public void stop() {
		screens.stop();
	}

	private static FormItem row(QuickTextScreen quick, int index) {
		for (FormItem item = quick.currentForm.getFirstItem(); item != null; item = item.parent) {
			if (String.valueOf(index).equals(item.getLink())) {
				return item;
			}
		}
		throw new AssertionError("no row " + index);
	}

	private static String label(QuickTextScreen quick, int index) throws Exception {
		return ((StringBuffer[]) MailScreens.field(row(quick, index), "labels"))[0].toString();
	}

	@Test
	public void insertsSendsEditsAndReorders() throws Exception {
		screens = new MailScreens();
		MessageViewerScreen viewer = screens.open(screens.inbox(new String[] { "Plan" }), "Plan");
		MailScreens.await(viewer, "Text of Plan");
		MailScreens.command(viewer, "editDraftCommand", null);
		QuickTextScreen quick = (QuickTextScreen) MailScreens.current();
		assertEquals("1. Call me back.", label(quick, 0));
		assertEquals("7. Talk to you later.", label(quick, 6));

		// insert: the text goes into a reply to the sender
		MailScreens.command(quick, "sendCommand", row(quick, 1));
		ComposeScreen reply = (ComposeScreen) MailScreens.current();
		assertTrue(((TextInputItem) MailScreens.field(reply, "toField")).getText().indexOf("bob@localhost") >= 0);
		assertTrue(((TextInputItem) MailScreens.field(reply, "quoteField")).getText().indexOf("I'm in a meeting.") >= 0);

		// edit the third text, then move it to the top
		viewer = screens.open(screens.list("Inbox"), "Plan");
		MailScreens.await(viewer, "Text of Plan");
		MailScreens.command(viewer, "editDraftCommand", null);
		quick = (QuickTextScreen) MailScreens.current();
		MailScreens.command(quick, "selectCommand", row(quick, 2));
		ItemScreen list = (ItemScreen) MailScreens.field(quick, "listScreen");
		TextInputItem input = null;
		for (FormItem item = list.getFirstItem(); item != null; item = item.parent) {
			if (item instanceof TextInputItem) {
				input = (TextInputItem) item;
			}
		}
		input.setText2("Back at five.");
		list.dispatchCommand((javax.microedition.lcdui.Command) MailScreens.field(quick, "saveCommand"), input, list);
		assertEquals("3. Back at five.", label(quick, 2));
		MailScreens.command(quick, "moveToTopCommand", row(quick, 2));
		assertEquals("1. Back at five.", label(quick, 0));
		assertEquals("2. Call me back.", label(quick, 1));
		assertEquals("3. I'm in a meeting.", label(quick, 2));

		// quick reply: sent at once to the sender, with the phone's details as the client's start sets them
		MailStore.getInstance().setListener(new SimInfo(new ClientCallbacks()));
		MailScreens.command(quick, "replyCommand", row(quick, 0));
		MimeMessage sent = null;
		for (int i = 0; i < 150 && sent == null; i++) {
			Thread.sleep(100);
			MimeMessage[] got = screens.mail.server.getReceivedMessagesForDomain("bob@localhost");
			for (int j = 0; j < got.length; j++) {
				if (String.valueOf(got[j].getContent()).indexOf("Back at five.") >= 0) {
					sent = got[j];
				}
			}
		}
		assertTrue(sent != null && sent.getSubject().indexOf("Plan") >= 0);
		// once the send is answered the client goes back to the message
		for (int i = 0; i < 100 && !(MailScreens.current() instanceof MessageViewerScreen); i++) {
			Thread.sleep(100);
		}
		assertTrue(MailScreens.current() instanceof MessageViewerScreen);

		// insert into a new mail: the text goes in at the caret
		MailScreens.command(screens.list("Inbox"), "composeCommand", null);
		MailScreens.command(MailScreens.current(), "addBodyCommand", null);
		quick = (QuickTextScreen) MailScreens.current();
		MailScreens.command(quick, "sendCommand", row(quick, 2));
		assertTrue(((TextInputItem) MailScreens.field(MailScreens.current(), "bodyField")).getText().indexOf("I'm in a meeting.") >= 0);
	}
}
