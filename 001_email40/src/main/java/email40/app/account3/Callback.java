/*
 * Declares no methods, so any class can implement it without adding code.
 */
package email40.app.account3;

public interface Callback {
}
