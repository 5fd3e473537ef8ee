/*
 * Drives the calculator MIDlet's two mode screens by calling each screen's own commandAction with
 * the command found under a label. After each command it checks which screen Midp.current gives
 * back. The steps run in a fixed order: Functions then Loan, Info then Back, and Exit last,
 * because Exit ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import common.control.CalculatorMIDlet;
import testsupport.Midp;

/** The loan form's mode commands, Info and Exit, as the calculator MIDlet joins its screens. */
public class CalculatorModesTest {

	@Test
	public void modeCommandsSwitchScreensInfoReturnsAndExitEnds() throws Exception {
		CalculatorMIDlet midlet = (CalculatorMIDlet) Midp.start("common.control.CalculatorMIDlet", "003_unnamed/Calculator.jad");
		Displayable form = midlet.getFirstModeScreen();
		Displayable table = midlet.getSecondModeScreen();
		assertTrue(table instanceof FunctionScreen);

		fire(form, "Functions");
		assertSame(table, Midp.current(midlet));
		fire(table, "Loan");
		assertSame(form, Midp.current(midlet));

		fire(form, "Info");
		Displayable info = Midp.current(midlet);
		assertTrue(info instanceof InfoScreen);
		fire(info, "Back");
		assertSame(form, Midp.current(midlet));

		// The context is checked present first, so the null after Exit shows that the command
		// destroyed the MIDlet rather than that no context was ever there.
		assertNotNull(MIDletBridge.getMIDletContext(midlet));
		fire(form, "Exit");
		assertNull("MIDlet destroyed", MIDletBridge.getMIDletContext(midlet));
	}

	/** Chooses the Displayable's command of that label, as from its menu. */
	private static void fire(Displayable d, String label) throws Exception {
		// getCommands is not public on Displayable, so reflection with setAccessible reads the
		// commands the screen added.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(d);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			// Labels match exactly, and the first match wins; the screen must be its own
			// CommandListener, or the cast fails.
			if (c.getLabel().equals(label)) {
				((CommandListener) d).commandAction(c, d);
				return;
			}
		}
		// A label the screen lacks fails the test instead of passing silently.
		throw new AssertionError("no command " + label + " on " + d);
	}
}
