package common.control;

/**
 * Holds the calculator's current mode: 0 for the first mode screen, 1 for the second.
 */
public final class ModeManager {

	private static ModeManager instance;

	private int mode;

	public static ModeManager getInstance() {
		if (instance == null) {
			instance = new ModeManager();
		}
		return instance;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}
}
