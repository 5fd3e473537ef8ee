/*
 * Declares loading an object by content type and opening a named input stream.
 */
package email40.app.resource2;

import java.io.InputStream;

public interface ResourceLoader
{
    public Object load(String contentType);
    public InputStream openStream(String aName);
}
