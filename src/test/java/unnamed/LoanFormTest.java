/*
 * Drives the loan form's four text fields the way a user would, then checks which field offers
 * Calculate, what the calculation writes and which Alert is shown. Edits call the form's
 * itemStateChanged, because it decides Calculate from the field contents. A calculation runs only
 * when its command is both the field's default command and in the list MicroEmulator's window
 * shows. Each test starts a new MIDlet, so no field text carries over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

import common.control.CalculatorMIDlet;
import testsupport.Midp;

/** The loan form as the calculator MIDlet shows it: fields 0 amount, 1 rate, 2 periods, 3 payment. */
public class LoanFormTest {

	private CalculatorMIDlet midlet;
	private LoanForm form;

	@Before
	public void start() {
		midlet = (CalculatorMIDlet) Midp.start("common.control.CalculatorMIDlet", "003_unnamed/Calculator.jad");
		form = (LoanForm) midlet.getFirstModeScreen();
	}

	@Test
	public void calculateIsOfferedOnTheOneEmptyFieldAndComputesThePayment() throws Exception {
		fill("1000", "12", "12", "");
		// With three fields filled, only the empty one gets Calculate.
		assertNull(calculateOn(0));
		assertNull(calculateOn(1));
		assertNull(calculateOn(2));
		assertEquals("Calculate", calculateOn(3).getLabel());

		calculate(3);
		// 1000 at rate 12 over 12 periods: 1000 * 0.01 / (1 - 1.01^-12) is about 88.85, so the
		// rate acts as 1% per period.
		assertEquals("88.85", field(3).getString());

		// Field 3 now holds 88.85, so rate becomes the one empty field.
		edit(1, "");
		assertNull(calculateOn(0));
		assertNotNull(calculateOn(1));
		assertNull(calculateOn(3));
	}

	@Test
	public void computesAmountRateAndPeriodsFromTheOtherThree() throws Exception {
		fill("", "12", "12", "88.85");
		calculate(0);
		// The rounded payment gives back a cent more than the original 1000.
		assertEquals("1000.01", field(0).getString());

		fill("1000", "", "12", "88.85");
		calculate(1);
		assertEquals("12", field(1).getString());

		fill("1000", "12", "", "88.85");
		calculate(2);
		assertEquals("12", field(2).getString());
	}

	@Test
	public void zeroNegativeAndUnreadableInputGiveTheirAlerts() throws Exception {
		fill("0", "12", "12", "");
		calculate(3);
		assertEquals("Values must not be zero.", alertText());

		fill("-1000", "12", "12", "");
		calculate(3);
		assertEquals("Please enter positive numbers.", alertText());

		// Unreadable text gets the same alert as a negative number.
		fill("1000", "-", "12", "");
		calculate(3);
		assertEquals("Please enter positive numbers.", alertText());
		// A failed calculation leaves the empty field empty.
		assertEquals("", field(3).getString());
	}

	@Test
	public void aResultTooWideForItsFieldGivesAnAlert() throws Exception {
		fill("9999999999", "100", "1", "");
		calculate(3);
		// 9999999999 * (1 + 100 / 1200) = 10833333332.25, which is more than 10 characters.
		assertEquals("The result does not fit in 10 characters.", alertText());
		assertEquals("", field(3).getString());
	}

	@Test
	public void rateIsCappedAt100AndPeriodsFlooredAt1() throws Exception {
		fill("1000", "150", "12", "");
		calculate(3);
		assertEquals("100", field(1).getString());
		// At 100 / 12 percent over 12 periods, 1000 gives a payment of about 135.
		assertEquals("135", field(3).getString());

		fill("1000", "12", "0.5", "");
		calculate(3);
		assertEquals("1", field(2).getString());
		// One period at 1%: 1000 * 1.01 = 1010.
		assertEquals("1010", field(3).getString());
	}

	@Test
	public void withDefaultCommandsABlankOneStandsInForCalculate() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("Use-Default-Commands", "true");
		// This start replaces the MIDlet from the Before method, using properties instead of the
		// JAD.
		midlet = (CalculatorMIDlet) Midp.start("common.control.CalculatorMIDlet", properties);
		form = (LoanForm) midlet.getFirstModeScreen();

		fill("1000", "12", "12", "");
		// A field without Calculate gets a default command labelled with a non-breaking space.
		assertEquals("\u00a0", calculateOn(0).getLabel());
		assertEquals("Calculate", calculateOn(3).getLabel());
		calculate(3);
		assertEquals("88.85", field(3).getString());
	}

	private TextField field(int i) {
		return (TextField) form.get(i);
	}

	/** A user's edit: the platform tells the form's item state listener. */
	private void edit(int i, String text) {
		field(i).setString(text);
		// MIDP does not call the ItemStateListener for the application's own setString, so the
		// test calls it.
		form.itemStateChanged(field(i));
	}

	private void fill(String amount, String rate, String periods, String payment) {
		edit(0, amount);
		edit(1, rate);
		edit(2, periods);
		edit(3, payment);
	}

	/** The field's default command (Calculate where offered), which the middle key fires. */
	private Command calculateOn(int i) throws Exception {
		// The default command is held in a private field of Item; null means the field has none.
		Field f = Item.class.getDeclaredField("defaultCommand");
		f.setAccessible(true);
		return (Command) f.get(field(i));
	}

	/** Calculate as MicroEmulator's window offers it: among the form's own commands, the only ones it lists. */
	private void calculate(int i) throws Exception {
		Command c = calculateOn(i);
		assertNotNull("Calculate offered on field " + i, c);
		Field ui = Displayable.class.getDeclaredField("ui");
		ui.setAccessible(true);
		Vector<?> listed = ((DisplayableUI) ui.get(form)).getCommandsUI();
		for (Object command : listed) {
			// The command is compared by identity with the window's listed commands, not by label.
			if (((CommandUI) command).getCommand() == c) {
				form.commandAction(c, form);
				return;
			}
		}
		fail("Calculate among the form's commands");
	}

	private String alertText() throws Exception {
		Displayable d = Midp.current(midlet);
		// Fails unless the current screen is an Alert.
		assertTrue("an alert is shown", d instanceof Alert);
		return ((Alert) d).getString();
	}
}
