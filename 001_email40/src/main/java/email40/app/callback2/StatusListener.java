/*
 * Declares callbacks for readiness and busy checks, flushing, closing, status and state updates,
 * and recording timed events.
 */
package email40.app.callback2;

public interface StatusListener {
    boolean isReady();

    boolean isBusy();

    void flush();

    void close2();

    void setStatus(int status, String message);

    void updateState(String state, boolean enabled, boolean visible);

    boolean recordEvent(String event, long time, String detail);
}
