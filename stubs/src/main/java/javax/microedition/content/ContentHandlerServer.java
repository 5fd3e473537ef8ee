// Stand-in for the phone's Content Handler API (JSR-211 javax.microedition.content): the requests sent to this application's handler.
package javax.microedition.content;

public interface ContentHandlerServer extends ContentHandler {

    /** The next request, waiting for one if wait is true; else null when there is none. */
    Invocation getRequest(boolean wait);

    /** Ends a request with OK or CANCELLED; returns true if the application must exit (never here). */
    boolean finish(Invocation invocation, int status);

    void setListener(RequestListener listener);
}
