/*
 * Callback through which c hands an Envelope to a registered listener.
 */
package email40.app.message;

public interface EventListener
{
    void dispatch(Envelope body);
}
