/*
 * Contract to attach a Callback, add Account objects, call start2, and disconnect.
 */
package email40.app.account4;

public interface Handler {
    void attachListener(Callback callback);

    void addAccount(Account account);

    void start2();

    void disconnect();
}
