/*
 * Builds a list of AccountDescriptor objects from a provider-list XML document through SAX
 * callbacks. startElement remembers the current element name and opens a new descriptor for each
 * provider element. characters writes the element text into a field of the most recently opened
 * descriptor, and endElement forgets the element name. handleResult then hands the whole Vector to
 * the HttpRequest's attributes. Text that arrives before the first provider element is ignored.
 */
package email40.app.html;

import email40.app.config.AccountDescriptor;
import email40.app.registry.ServiceRegistry;
import email40.app.request.HttpRequest;
import email40.app.util.StringUtils;
import java.util.Hashtable;
import java.util.Vector;
import org.xml.sax.Attributes;

final class ProviderListParser extends XmlResultHandler {
    /**
     * Name of the element whose text is being read; it is null between elements, so whitespace
     * there is not assigned to any field.
     */
    private String currentElement = null;
    private Vector providers;

    public ProviderListParser(XmlParser parser) {
        super(parser);
        this.providers = new Vector();
    }

    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        this.currentElement = qName;
        byte defaultType = 0;
        // Each provider starts hidden, without a template, preferred, and with version 0; later
        // element text fills in the rest.
        if ("provider".equals(qName)) {
            AccountDescriptor descriptor = new AccountDescriptor();
            descriptor.visible = false;
            descriptor.template = null;
            descriptor.preferred = true;
            descriptor.version = defaultType;
            this.providers.addElement(descriptor);
        } else {
            "preferred_domains".equals(qName);
        }

    }

    public final void characters(char[] chars, int start, int length) {
        String text = new String(chars, start, length);
        // Text always goes to the last descriptor, so the fields inside one provider element must
        // come before the next provider element opens.
        AccountDescriptor descriptor = this.providers.isEmpty() ? null : (AccountDescriptor)this.providers.lastElement();
        if (descriptor == null) {
            return;
        }

        if ("name".equals(this.currentElement)) {
            descriptor.baseKey = text;
            descriptor.baseKey = text;
        } else if ("id".equals(this.currentElement)) {
            descriptor.accountKey = text;
        } else if ("description".equals(this.currentElement)) {
            descriptor.description = text;
        } else if ("email_text".equals(this.currentElement)) {
            descriptor.emailText = text;
        } else if ("password_text".equals(this.currentElement)) {
            descriptor.passwordText = text;
        } else if ("instruction_text".equals(this.currentElement)) {
            descriptor.instructionText = text;
        } else if ("resource_url".equals(this.currentElement)) {
            descriptor.resourceUrl = text;
        } else if ("service_provider_title".equals(this.currentElement)) {
            descriptor.serviceProviderTitle = text;
        } else if ("service_provider_name".equals(this.currentElement)) {
            descriptor.serviceProviderName = text;
        } else if ("service_provider_domain".equals(this.currentElement)) {
            // The provider domain is copied into three fields and is also added to the
            // semicolon-separated services list, which must already be non-null.
            descriptor.serviceProviderDomain = text;
            descriptor.providerDomain = text;
            descriptor.domain = text;
            String trimmedDomains = descriptor.services.trim();
            addDomain(text.trim(), descriptor);
        } else if ("domain".equals(this.currentElement)) {
            addDomain(text.trim(), descriptor);
        } else if ("quiet_hours".equals(this.currentElement)) {
            // The provider keeps quiet hours for its accounts (kept as muted).
            descriptor.muted = "true".equals(text.trim());
        } else if ("read_receipts".equals(this.currentElement)) {
            // The provider's accounts may ask for read receipts.
            descriptor.readReceipts = "true".equals(text.trim());
        } else if ("service_provider_code".equals(this.currentElement)) {
            descriptor.serviceProviderCode = text;
            // For one fixed provider code, the account-creation URL template and its three parts
            // are read from application properties. Each one falls back to a built-in default when
            // it is missing or empty, and the descriptor's flag is set to true.
            if (StringUtils.equalsText("OVI", descriptor.serviceProviderCode)) {
                // The property provider's Class is looked up once and then cached in
                // XmlParser.classRef.
                email40.app.contacts.AppPropertyProvider properties = (email40.app.contacts.AppPropertyProvider)ServiceRegistry.getService(XmlParser.classRef != null ? XmlParser.classRef : (XmlParser.classRef = XmlParser.loadClass("email40.app.contacts.AppPropertyProvider")));
                String url = properties.getAppProperty("oviAccountCreationURL");
                String param1 = properties.getAppProperty("oviAccountCreationURLParam1");
                String param2 = properties.getAppProperty("oviAccountCreationURLParam2");
                String param3 = properties.getAppProperty("oviAccountCreationURLParam3");
                if (url == null || url.length() <= 0) {
                    url = "https://accounts.provider.example/?%1service=xinge1&%2%3";
                }

                descriptor.oviAccount = true;
                descriptor.template = url;
                if (param1 == null || param1.length() <= 0) {
                    param1 = "jsr211=%jsr211%&";
                }

                descriptor.urlPartA = param1;
                if (param2 == null || param2.length() <= 0) {
                    param2 = "mcc=%mcc%&";
                }

                descriptor.urlPartB = param2;
                if (param3 == null || param3.length() <= 0) {
                    param3 = "mnc=%mnc%";
                }

                descriptor.urlPartC = param3;
            }
        }
    }

    public final void endElement(String uri, String localName, String qName) {
        this.currentElement = null;
    }

    /**
     * Appends the domain plus a semicolon to services unless the domain is null, blank or already
     * present. Presence is a substring test, so a domain contained inside an existing entry counts
     * as present. If services holds the sequence "@;", the old list is replaced by just the new
     * domain. Example: services "a.com;" and domain "b.com" give "a.com;b.com;"; adding "a.com"
     * again leaves it unchanged.
     */
    private static void addDomain(String domain, AccountDescriptor descriptor) {
        // descriptor.services must be non-null here.
        String trimmed = descriptor.services.trim();
        String existing;
        if (trimmed.indexOf("@;") >= 0) {
            existing = "";
        } else {
            existing = trimmed;
        }

        if (domain != null && domain.trim().length() > 0 && existing.indexOf(domain) < 0) {
            StringBuffer buffer = new StringBuffer(existing);
            buffer.append(domain).append(";");
            descriptor.services = buffer.toString();
        }

    }

    /**
     * Publishes the parsed descriptors under the key "provider_list_no_config", creating a small
     * attribute table if the request has none; the Vector itself is shared, not copied.
     */
    public final void handleResult(HttpRequest request) {
        if (request.attributes == null) {
            request.attributes = new Hashtable(3);
        }

        request.attributes.put("provider_list_no_config", this.providers);
    }
}
