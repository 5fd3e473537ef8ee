package common.control;

import javax.microedition.midlet.MIDlet;

/**
 * Settings read from the application properties at start.
 */
public final class Configuration {

	private static Configuration instance;

	private boolean useDefaultCommands;

	public static Configuration getInstance() {
		if (instance == null) {
			instance = new Configuration();
		}
		return instance;
	}

	/**
	 * Use-Default-Commands: true gives every form field a default command at all times.
	 */
	public void load(MIDlet midlet) {
		useDefaultCommands = "true".equals(midlet.getAppProperty("Use-Default-Commands"));
	}

	public boolean useDefaultCommands() {
		return useDefaultCommands;
	}
}
