// Stand-in for the phone's Content Handler API (JSR-211 javax.microedition.content): a registered content handler.
package javax.microedition.content;

public interface ContentHandler {

    String getID();

    /** The handler's signer; null for an unsigned application. */
    String getAuthority();
}
