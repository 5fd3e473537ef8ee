package email40.app.callback;

import email40.app.addressbook.AddressBookLogic;

/**
 * Callback bound to an AddressBookLogic handler that supplies a cookie and display name and takes
 * an ActionCommand.
 */
public interface ResultHandler
{
	/**
	 * Sets reference to handler.
	 * @param handler		the handler
	 */
	void setHandler(AddressBookLogic handler);
	
	/**
	 * Resets the instance.
	 */
	void reset();
	
	/**
	 * Returns the cookie.
	 * @return the cookie
	 */
	String getCookie();
	
	/**
	 * Returns display name.
	 * @return			Display name
	 */
	String getDisplayName();
	
	/**
	 * Sets the action command.
	 * @param id		the action command
	 */
	void setOptions(ActionCommand id);
}
