package common.control;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shows screens and keeps the ones shown since the last reset, so that back returns to the one
 * before. Alerts are not kept: the display returns from them by itself.
 */
public final class DisplayManager {

	private static DisplayManager instance;

	private Display display;

	private final Vector history = new Vector();

	public static DisplayManager getInstance() {
		if (instance == null) {
			instance = new DisplayManager();
		}
		return instance;
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	public void show(Displayable displayable) {
		if (!(displayable instanceof Alert)) {
			history.addElement(displayable);
		}
		display.setCurrent(displayable);
	}

	public void back() {
		history.removeElementAt(history.size() - 1);
		display.setCurrent((Displayable) history.lastElement());
	}

	public void reset() {
		history.removeAllElements();
	}
}
