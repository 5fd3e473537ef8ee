/*
 * Shared exit and help commands, which listeners tell apart by identity; their labels come from
 * Messages.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Commands the calculator's screens share.
 */
public final class Commands {

	public static final Command exitCommand = new Command(Messages.get(2), Command.EXIT, 3);

	public static final Command infoCommand = new Command(Messages.get(3), Command.HELP, 4);
}
