package email40.app.html;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import email40.app.config.AccountDescriptor;
import email40.app.request.HttpRequest;

/**
 * Parses email server configuration files and email provider lists.
 */
public final class XmlParser {

    /** Single instance. */
    private static XmlParser instance = null;

    static Class classRef;

    /**
     * Constructor.
     */
    private XmlParser() {
    }

    /**
     * Synchronized method for singleton behaviour.
     *
     * @return an XmlParser.
     */
    public static synchronized XmlParser getInstance() {
        if (instance == null) {
            instance = new XmlParser();
        }
        return instance;
    }

    /**
     * Parses an XML document with the handler chosen by 'key' and passes
     * the result to that handler. Errors are ignored.
     *
     * @param stream The XML bytes to be parsed.
     * @param session The request handed to the result handler.
     * @param key A key identifying the response handler.
     */
    public void parse(final byte[] stream,
                      final HttpRequest session,
                      final short key) {
        SAXParserFactory spf = null;
        SAXParser saxParser = null;
        ByteArrayInputStream in = null;
        try {
            spf = SAXParserFactory.newInstance();
            // Refuse external entities where the parser supports these features.
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception fe) {
                // Feature not supported by this parser.
            }
            saxParser = spf.newSAXParser();
            in = new ByteArrayInputStream(stream);
            InputSource source = new InputSource(in);
            source.setEncoding("UTF-8");
            XmlResultHandler handler = null;
            if (key == 531) {
                handler = new ProviderListParser(this);
            } else {
                final AccountDescriptor account = new AccountDescriptor();

                handler = new ProviderXmlHandler(this, account);
            }
            saxParser.parse(source, handler);
            handler.handleResult(session);
        } catch (Exception e) {
            // Cleanup will happen in the 'finally' block.
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
                // Ignore failures while closing.
            }
        }
    }

    static Class loadClass(final String cls) {
        try {
            return Class.forName(cls);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
