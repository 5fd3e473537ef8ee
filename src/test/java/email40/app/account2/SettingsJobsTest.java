/*
 * Changes the settings hub's roaming option, an account's notification and signature, and its
 * inbox update mode, each by driving the screens the way a user would, then checks the stored
 * values. Every test gets a fresh MailScreens client in start, which stop tears down, and keeps
 * the account's session id for finding its hub row and its timer. hub opens the settings screen,
 * accountSettings goes from there to the account's own screen, and the two choose helpers call
 * private input methods through reflection so that selection and focus go through the same paths
 * as key presses.
 */
package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import email40.app.account3.MailStore;
import email40.app.config.AccountDescriptor;
import email40.app.html.TaskScheduler;
import email40.app.ui.FormItem;
import email40.app.ui.ItemScreen;
import email40.app.ui.RadioGroup;

/**
 * The settings hub, roaming, the account's own settings and its inbox update mode, each
 * changed on its screen as a user does, then read back.
 */
public class SettingsJobsTest {
	private MailScreens screens;
	private String account;

	@Before
	public void start() throws Exception {
		screens = new MailScreens();
		account = screens.mail.account.sessionId;
	}

	@After
	public void stop() {
		screens.stop();
	}

	private BaseScreen hub() throws Exception {
		// The navigation runs on the test thread, and the current screen is read at once with no
		// wait.
		email40.app.message.NavigationController.getInstance().navigateWithParams(26, new ProfileData());
		BaseScreen hub = MailScreens.current();
		assertTrue(String.valueOf(hub), hub instanceof SettingsScreen);
		return hub;
	}

	private email40.app.config.AccountInfo settings() {
		// The account's notify, name and levelA values live on this application-level settings
		// object.
		return (email40.app.config.AccountInfo) screens.mail.account.getApplicationAccount();
	}

	@Test
	public void roamingIsSetThroughTheGeneralSettings() throws Exception {
		BaseScreen hub = hub();
		// The hub's tmpStr item is the general-settings row; editCommand on it opens
		// SettingsScreen2.
		MailScreens.command(hub, "editCommand", (FormItem) MailScreens.field(hub, "tmpStr"));
		BaseScreen general = MailScreens.current();
		assertTrue(String.valueOf(general), general instanceof SettingsScreen2);
		MailScreens.command(general, "roamingCommand", null);
		BaseScreen roaming = MailScreens.current();
		assertTrue(String.valueOf(roaming), roaming instanceof RoamingScreen);
		choose(roaming, (RadioGroup) MailScreens.field(roaming, "roamingChoice"), 0);
		assertTrue(MailScreens.current() instanceof SettingsScreen2);
		MailScreens.command(MailScreens.current(), "backCommand2", null);
		assertTrue(MailScreens.current() instanceof SettingsScreen);
		assertTrue(MailStore.getInstance().roamingEnabled);
		// and kept: the store read again has it
		MailStore.getInstance().roamingEnabled = false;
		MailStore.getInstance().load();
		assertTrue(MailStore.getInstance().roamingEnabled);

		// opened again, the roaming screen shows the setting
		MailScreens.command(MailScreens.current(), "editCommand", (FormItem) MailScreens.field(MailScreens.current(), "tmpStr"));
		MailScreens.command(MailScreens.current(), "roamingCommand", null);
		// 0 is the row chosen for roaming above.
		assertEquals(0, ((RadioGroup) MailScreens.field(MailScreens.current(), "roamingChoice")).computeCacheKey());
	}

	@Test
	public void accountSettingsAreSavedAndShownAgain() throws Exception {
		AccountDescriptor provider = (AccountDescriptor) MailStore.getInstance().findItemById(screens.mail.account.providerId);
		provider.muted = true;
		BaseScreen screen = accountSettings();
		assertFalse(settings().notify);
		// ItemScreen.cmdHelp is the command choose sends for toggles and ranges. Here it flips
		// notify, which starts false.
		choose(screen, (FormItem) MailScreens.field(screen, "notifyToggle"), ItemScreen.cmdHelp);
		MailScreens.type(screen, "signatureField", "Sent from my phone");
		// quiet hours on: the range then opens its own screen and comes back with it
		choose(screen, (FormItem) MailScreens.field(screen, "quietHoursToggle"), ItemScreen.cmdHelp);
		FormItem range = (FormItem) MailScreens.field(screen, "quietHoursRange");
		choose(screen, range, ItemScreen.cmdHelp);
		BaseScreen quiet = MailScreens.current();
		assertTrue(String.valueOf(quiet), quiet instanceof NotificationIntervalScreen);
		assertTrue(quiet.currentForm.hasExtraObject(MailScreens.field(quiet, "saveCommand")));
		// Cancelling the quiet-hours screen returns to the account screen, and the edits made
		// before it opened survive: after saving, both notify and the signature are stored.
		MailScreens.command(quiet, "cancelCommand", null);
		screen = MailScreens.current();
		assertTrue(String.valueOf(screen), screen instanceof AccountSettingsScreen);
		MailScreens.command(screen, "saveCommand", null);

		assertTrue(settings().notify);
		// The signature is stored in the settings' name field.
		assertEquals("Sent from my phone", settings().name);
		screen = accountSettings();
		assertTrue(((email40.app.ui.CheckItem) MailScreens.field(screen, "notifyToggle")).isChecked());
		assertEquals("Sent from my phone", ((email40.app.ui.TextInputItem) MailScreens.field(screen, "signatureField")).getText());
	}

	@Test
	public void automaticUpdateEveryFifteenMinutesStartsTheTimer() throws Exception {
		BaseScreen screen = accountSettings();
		choose(screen, (FormItem) MailScreens.field(screen, "intervalChoice"), ItemScreen.cmdHelp);
		BaseScreen update = MailScreens.current();
		assertTrue(String.valueOf(update), update instanceof UpdateInboxScreen);
		// Row 1 is the automatic mode. Selecting the checkBox then opens the interval screen,
		// where row 0 gives 15 minutes, shown afterwards as the checkBox subtitle.
		choose(update, (RadioGroup) MailScreens.field(update, "choice"), 1);
		choose(update, (FormItem) MailScreens.field(update, "checkBox"), ItemScreen.cmdHelp);
		BaseScreen interval = MailScreens.current();
		assertTrue(String.valueOf(interval), interval instanceof UpdateIntervalScreen);
		choose(interval, (RadioGroup) MailScreens.field(interval, "intervalChoice"), 0);
		update = MailScreens.current();
		assertTrue(String.valueOf(update), update instanceof UpdateInboxScreen);
		assertEquals(AppUtils.getIntervalLabel(15), MailScreens.field(MailScreens.field(update, "checkBox"), "subtitle"));
		MailScreens.command(update, "saveCommand", null);

		// Saving stores levelA 3 and a 15-minute interval, and starts a timer keyed by the session
		// id.
		assertEquals(3, settings().levelA);
		assertEquals(15, screens.mail.account.refreshIntervalMinutes);
		assertTrue(TaskScheduler.getInstance().isTimerRunning(account));

		// manual again stops it
		choose(MailScreens.current(), (FormItem) MailScreens.field(MailScreens.current(), "intervalChoice"), ItemScreen.cmdHelp);
		update = MailScreens.current();
		// Row 0 is manual; saving it resets levelA to 0 and stops the timer.
		choose(update, (RadioGroup) MailScreens.field(update, "choice"), 0);
		MailScreens.command(update, "saveCommand", null);
		assertEquals(0, settings().levelA);
		assertFalse(TaskScheduler.getInstance().isTimerRunning(account));
	}

	private BaseScreen accountSettings() throws Exception {
		BaseScreen hub = hub();
		// The hub lists each account under a row linked by its session id.
		MailScreens.command(hub, "editCommand", RunningClient.item(hub, account));
		BaseScreen screen = MailScreens.current();
		assertTrue(String.valueOf(screen), screen instanceof AccountSettingsScreen);
		return screen;
	}

	/** Moves the radio group's cursor to the row with the up/down keys and selects it. */
	static void choose(BaseScreen screen, RadioGroup group, int row) throws Exception {
		screen.currentForm.setFocus(group);
		Method key = RadioGroup.class.getDeclaredMethod("acceptKeyUp", int.class);
		key.setAccessible(true);
		// The private key handler is sent -1 while the selection is past the row and -2 while it
		// is before it, repeating until the index equals the row. The group is then selected with
		// cmdDefault through the FormItem overload, and the screen is asked again for its
		// commands.
		while (group.getSelectedIndex() != row) {
			key.invoke(group, group.getSelectedIndex() > row ? -1 : -2);
		}
		choose(screen, group, ItemScreen.cmdDefault);
		((email40.app.ui.FormListener) screen).getCommands(group, screen.currentForm);
	}

	/** Focuses the item and gives it the command, as the selection key does. */
	static void choose(BaseScreen screen, FormItem item, Command command) throws Exception {
		screen.currentForm.setFocus(item);
		// routeCommand is private, so it is called through reflection on the focused form, as the
		// selection key would.
		Method route = ItemScreen.class.getDeclaredMethod("routeCommand", Command.class);
		route.setAccessible(true);
		route.invoke(screen.currentForm, command);
	}
}
