package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.ui.lcdui.LCDUIUtils;

import email40.app.account3.MailStore;
import email40.app.config.AccountDescriptor;
import email40.app.html.BaseController;
import email40.app.lang.LocalizedStrings;
import email40.app.ui.DisplayManager;
import email40.app.ui.ItemScreen;
import testsupport.Midp;

/**
 * In the started MIDlet: help, the update offer and about from the account list, sending the
 * Application to the background and back (also for another app's debug log request), and leaving it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpAboutExitTest {
	private static MIDlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = RunningClient.start(new Properties());
	}

	@Test
	public void a_helpAndAboutFromTheAccountList() throws Exception {
		// the update check found a newer version: the account list offers it
		MailStore.getInstance().mode = 1;
		BaseScreen list = RunningClient.open(2, new ExtendedProfile());
		assertTrue(String.valueOf(list), list instanceof AccountListScreen);
		for (int i = 0; i < 50 && RunningClient.field(list, "alertForm") == null; i++) {
			Thread.sleep(100);
		}
		String offer = MailScreens.text((ItemScreen) RunningClient.field(list, "alertForm")).replaceAll("\\s+", " ");
		assertTrue(offer, offer.indexOf(LocalizedStrings.getString((short) 867)) >= 0);
		RunningClient.press(list, "cancelCommand", null);
		RunningClient.press(list, "helpCommand", null);
		BaseScreen help = RunningClient.await(HelpScreen.class);
		assertTrue(String.valueOf(help), help instanceof HelpScreen);
		assertTrue(MailScreens.text(help.currentForm).indexOf(LocalizedStrings.getString((short) 566)) >= 0);
		RunningClient.press(help, "closeCommand", null);
		list = RunningClient.await(AccountListScreen.class);
		assertTrue(String.valueOf(list), list instanceof AccountListScreen);

		RunningClient.press(list, "aboutCommand", null);
		BaseScreen about = RunningClient.await(AboutScreen.class);
		assertTrue(String.valueOf(about), about instanceof AboutScreen);
		String text = MailScreens.text(about.currentForm);
		// version and build version from the JAD, then the name of the platform (MicroEmulator-2.0.4)
		assertTrue(text, text.indexOf(" 3.1 ") >= 0 && text.indexOf("3.1.0") >= 0);
		assertTrue(text, text.indexOf("Operator MicroEmulator") >= 0);
		assertTrue(text, text.indexOf("open source software") >= 0);
	}

	@Test
	public void a_loginTipsAndHelpOnTheSignInForm() throws Exception {
		AccountDescriptor provider = new AccountDescriptor();
		provider.accountKey = "tipsprov";
		provider.baseKey = "Other";
		MailStore.getInstance().addItem(provider);
		SigninModel model = new SigninModel();
		model.accountId = "tipsprov";
		// a new sign-in, as the provider list opens it
		model.mode = 1;
		BaseScreen setup = RunningClient.open(3, model);
		assertTrue(String.valueOf(setup), setup instanceof AccountSetupScreen);
		RunningClient.press(setup, "tipsCommand", null);
		ItemScreen tips = (ItemScreen) RunningClient.field(setup, "tipsOverlay");
		assertTrue(DisplayManager.getInstance().contains(tips));
		RunningClient.press(setup, "helpCommand", null);
		String dialog = MailScreens.text((ItemScreen) DisplayManager.getInstance().getTop()).replaceAll("\\s+", " ");
		assertTrue(dialog, dialog.indexOf(LocalizedStrings.getString((short) 685)) >= 0);
		// the dialog's key closes it, and the focused field takes typing again at once
		RunningClient.press(setup, "closeHelpCommand", null);
		Object field = RunningClient.field(setup.currentForm, "focusItem");
		assertTrue(String.valueOf(field), ((com.nokia.mid.ui.TextEditor) RunningClient.field(field, "editor")).hasFocus());
	}

	@Test
	public void b_backgroundForegroundThenExit() throws Exception {
		final Display display = Display.getDisplay(midlet);
		final Displayable shown = display.getCurrent();
		// hidden and torn down (state 8 once the 468 teardown has run)
		RunningClient.toBackground();
		assertEquals(8, BaseController.activeController.getState());
		assertEquals(null, RunningClient.screen());

		// another app asks for the debug log: the client comes forward for it, then goes back behind that app
		Invocation log = new Invocation(null, "application/x-nms-debug", midlet.getClass().getName(), true, null);
		log.setArgs(new String[] { "file:///root1/debug.log" });
		Registry.getRegistry("caller").invoke(log);
		for (int i = 0; i < 100 && BaseController.activeController.getState() != 3; i++) {
			Thread.sleep(100);
		}
		for (int i = 0; i < 100 && BaseController.activeController.getState() != 8; i++) {
			Thread.sleep(100);
		}
		assertEquals(8, BaseController.activeController.getState());
		// the log went to the file the request names: the lines kept from the screens used above
		String written = new String(Files.readAllBytes(new File(Midp.fileSystem(), "root1/debug.log").toPath()), "UTF-8");
		assertTrue(written, written.indexOf("Item.itemSelected()") >= 0);

		// back to the foreground: the client starts its screens again
		RunningClient.run(new Runnable() {
			public void run() {
				LCDUIUtils.setCurrentNoWaitForForeground(display, shown);
			}
		});
		assertTrue(String.valueOf(RunningClient.screen()), RunningClient.await(TermsScreen.class) instanceof TermsScreen);

		// going back past the first screen ends the application
		RunningClient.open(100, new ProfileData());
		ProfileData help = new ProfileData();
		help.folderName = "Help";
		help.alias = "Text";
		BaseScreen screen = RunningClient.open(10, help);
		RunningClient.press(screen, "closeCommand", null);
		for (int i = 0; i < 50 && BaseController.activeController.getState() != 5; i++) {
			Thread.sleep(100);
		}
		assertEquals(5, BaseController.activeController.getState());
	}
}
