/*
 * Base for SAX handlers whose subclasses receive a finished HttpRequest through handleResult; both
 * constructors ignore their arguments.
 */
package email40.app.html;

import org.xml.sax.helpers.DefaultHandler;

import email40.app.request.HttpRequest;

abstract class XmlResultHandler extends DefaultHandler
{
    private XmlResultHandler(final XmlParser parser, final byte b) {
    }
    
    public abstract void handleResult(HttpRequest getAttrValue);
    
    XmlResultHandler(final XmlParser parser) {
        this(parser, (byte) 0);
    }
}
