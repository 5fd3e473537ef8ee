// Stand-in for the phone's Content Handler API (JSR-211 javax.microedition.content): no content handler for a request.
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {

    public ContentHandlerException(String message) {
        super(message);
    }
}
