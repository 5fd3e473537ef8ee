// Stand-in for the phone's Content Handler API (JSR-211 javax.microedition.content): told when a response waits in a registry.
package javax.microedition.content;

public interface ResponseListener {

    void invocationResponseNotify(Registry registry);
}
