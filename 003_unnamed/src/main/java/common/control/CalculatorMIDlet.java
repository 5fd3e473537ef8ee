/*
 * Starts the calculator: the first start loads settings, gives the display to DisplayManager and
 * builds both mode screens; each start then shows the screen of ModeManager's mode.
 */
package common.control;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.FunctionScreen;
import unnamed.LoanForm;

/**
 * The calculator's start. Mode 0 is the loan form, mode 1 the function table.
 */
public class CalculatorMIDlet extends MIDlet {

	private Displayable firstModeScreen;
	private Displayable secondModeScreen;

	protected void startApp() {
		if (firstModeScreen == null) {
			Configuration.getInstance().load(this);
			// Set before any show, since show calls setCurrent on this display.
			DisplayManager.getInstance().setDisplay(Display.getDisplay(this));
			firstModeScreen = new LoanForm(this);
			secondModeScreen = new FunctionScreen(this);
		}
		// Clearing first makes the shown screen the bottom of the back history; any mode but 0
		// gives the second screen.
		DisplayManager.getInstance().reset();
		if (ModeManager.getInstance().getMode() == 0) {
			DisplayManager.getInstance().show(firstModeScreen);
		}
		else {
			DisplayManager.getInstance().show(secondModeScreen);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	public Displayable getFirstModeScreen() {
		return firstModeScreen;
	}

	public Displayable getSecondModeScreen() {
		return secondModeScreen;
	}
}
