/*
 * The canvas of the function table. It picks the table's layout once, from its width at
 * construction. It paints white under the table, and on each key press it passes the key to the
 * table and repaints. Exit ends the MIDlet. The first-mode command resets the display manager,
 * shows the first mode screen and sets mode 0.
 */
package unnamed;

import common.control.CalculatorMIDlet;
import common.control.DisplayManager;
import common.control.ModeManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The function table mode: shows a PagedTableView laid out for the screen's width and passes it
 * the keys.
 */
public final class FunctionScreen extends Canvas implements CommandListener {

	private final static Command firstModeCommand = new Command(Messages.get(22), Command.SCREEN, 1);

	private final CalculatorMIDlet midlet;

	private final PagedTableView table;

	public FunctionScreen(CalculatorMIDlet midlet) {
		this.midlet = midlet;
		setTitle(Messages.get(15));
		// The width is read only here, so the layout never changes afterwards; a 240-pixel-wide
		// canvas gets LARGE, a 239-pixel-wide one SMALL.
		table = new PagedTableView(getWidth() >= 240 ? ScreenLayout.LARGE : ScreenLayout.SMALL);
		addCommand(Commands.exitCommand);
		addCommand(firstModeCommand);
		setCommandListener(this);
	}

	protected void paint(Graphics g) {
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		table.paint(g);
	}

	protected void keyPressed(int keyCode) {
		// Key repeats are not counted; the table always gets 0.
		table.handleKey(keyCode, 0);
		repaint();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == Commands.exitCommand) {
			midlet.exit();
		}
		else if (c == firstModeCommand) {
			DisplayManager.getInstance().reset();
			DisplayManager.getInstance().show(midlet.getFirstModeScreen());
			ModeManager.getInstance().setMode(0);
		}
	}
}
