/*
 * Declares an empty marker interface with no methods or constants.
 */
package email40.app.util;

public interface Listener {}
