package unnamed;

import common.control.CalculatorMIDlet;
import common.control.DisplayManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows a text. Back returns to the screen before, or, for a screen shown at start, to the first
 * mode screen.
 */
public final class InfoScreen extends Form implements CommandListener {

	private final static Command backCommand = new Command(Messages.get(5), Command.BACK, 0);

	private final CalculatorMIDlet midlet;

	private final boolean atStart;

	public InfoScreen(CalculatorMIDlet midlet, boolean atStart, String text) {
		super(Messages.get(3));
		this.midlet = midlet;
		this.atStart = atStart;
		append(text);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (atStart) {
			DisplayManager.getInstance().reset();
			DisplayManager.getInstance().show(midlet.getFirstModeScreen());
		}
		else {
			DisplayManager.getInstance().back();
		}
	}
}
