package email40.app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Receives item events and supplies and handles the commands each item offers on a screen.
 */
public interface FormListener
{
	/**
	 * Called when an event occurs for item <tt>argItem</tt>.
	 * @param argItem item the event is for
	 * @param argType type of event
	 */
	public void onItemEvent(FormItem argItem, int argType);

	/**
	 * Gets the commands for the item argItem.
	 *
	 * @param argItem current item
	 * @param argScreen screen calling this method.
	 * @return a Vector with Command objects
	 */
	public Vector getCommands(FormItem argItem, ItemScreen argScreen);

	/**
	 * Called when a command is invoked on an item.
	 * @param argCmd the selected command
	 * @param argItem current item
	 * @param argScreen screen holding the selected command
	 */
	public void onCommand(Command argCmd, FormItem argItem, ItemScreen argScreen);

	public void setFocused(boolean argFocused);
}
