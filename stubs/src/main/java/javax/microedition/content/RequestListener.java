// Stand-in for the phone's Content Handler API (JSR-211 javax.microedition.content): told when a request waits for a handler.
package javax.microedition.content;

public interface RequestListener {

    void invocationRequestNotify(ContentHandlerServer handler);
}
