/*
 * Receives a changed value together with the integer key that identifies it.
 */
package email40.app.account4;

public interface Callback {
    void onValueChanged(int key, Object value);
}
