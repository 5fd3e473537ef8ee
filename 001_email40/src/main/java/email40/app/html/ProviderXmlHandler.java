/*
 * SAX handler that fills one AccountDescriptor from a provider-settings XML reply. Incoming and
 * outgoing elements append ServerEntry records, and later security elements adjust the most
 * recently added one. handleResult then derives account flags from the entries and appends the
 * descriptor to the request's provider_list, which ProviderLookup.resolveCode reads for request
 * type 533.
 */
package email40.app.html;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;

import email40.app.config.AccountDescriptor;
import email40.app.config.ServerEntry;
import email40.app.request.HttpRequest;
import email40.app.util.StringUtils;

final class ProviderXmlHandler extends XmlResultHandler {

	private AccountDescriptor provider = null;

	public ProviderXmlHandler(XmlParser parser, AccountDescriptor provider) {
		super(parser);
		this.provider = provider;
	}

	/**
	 * The entries vector is created lazily on the first server element.
	 */
	private void addServer(ServerEntry server) {
		if (provider.entries == null) {
			provider.entries = new Vector();
		}

		provider.entries.addElement(server);
	}

	/**
	 * Returns -1 for a missing, empty or unparsable value. Because callers treat any negative
	 * result as absent, an explicit negative number in the XML is ignored as well. getIntAttribute
	 * below follows the same rule.
	 */
	private static short getShortAttribute(Attributes attr, String key) {
		String val = attr.getValue(key);
		if (StringUtils.isEmpty(val)) {
			return -1;
		}

		short sVal = -1;
		try {
			sVal = Short.parseShort(val);
		} catch (NumberFormatException e) {
		}

		return sVal;
	}

	private static int getIntAttribute(Attributes attr, String key) {
		String val = attr.getValue(key);
		if (StringUtils.isEmpty(val)) {
			return -1;
		}

		int iVal = -1;
		try {
			iVal = Integer.parseInt(val);
		} catch (NumberFormatException e) {
		}

		return iVal;
	}

	public final void startElement(String uri, String localName,
			String qName, Attributes attrs) {
		short sVal;
		int iVal;

		ServerEntry server = null;

		if ("provider".equals(qName)) {

			provider.accountKey = attrs.getValue("name");
			return;

		} else if ("incoming".equals(qName)) {

			// Incoming servers get type 2 and outgoing servers type 1. Both branches fall through
			// to the shared port, host and protocol parsing at the end.
			server = new ServerEntry();
			server.type = 2;

			addServer(server);

		} else if ("outgoing".equals(qName)) {

			server = new ServerEntry();
			server.type = 1;

			addServer(server);
		} else if ("security".equals(qName)) {

			// Security attributes apply to the last server appended, so a security element must
			// follow its incoming or outgoing element.
			if ((server = (ServerEntry) provider.entries.lastElement()) == null) {
				return;
			}

			sVal = getShortAttribute(attrs, "auth");
			if (sVal >= 0) {
				server.auth = sVal;
			}

			sVal = getShortAttribute(attrs, "spa");
			if (sVal >= 0) {
				server.spa = sVal;

				// For an outgoing server (type 1), the spa value is copied into extra as well.
				if (server.type == 1) {
					server.extra = sVal;
				}
			}

			sVal = getShortAttribute(attrs, "ssl");
			if (sVal >= 0) {
				server.ssl = sVal;
			}
			return;

		} else if ("account".equals(qName)) {

			String userName = null;
			String address = null;

			sVal = getShortAttribute(attrs,
					"userEnableExternalAccess");
			// External access is on only for a positive value; a missing attribute gives -1 and so
			// counts as off.
			provider.externalAccessEnabled = (sVal > 0);

			if (!StringUtils.isEmpty(userName = attrs
					.getValue("username"))) {
				provider.testAddress = userName;
			}

			if (!StringUtils.isEmpty(address = attrs
					.getValue("address"))) {
				// The domain is the text after the first "@". With no "@", indexOf gives -1 and
				// the whole string is kept.
				provider.providerDomain = address.substring(address.indexOf("@") + 1);
			}
			return;

		} else if ("contacts".equals(qName)) {

			// The provider's online address book: its service URL.
			provider.endpoint = attrs.getValue("url");
			provider.syncable = true;
			return;

		} else {
			return;
		}

		if ((iVal = getIntAttribute(attrs, "port")) >= 0) {
			server.port = iVal;
		}

		if ((sVal = getShortAttribute(attrs, "preferred")) >= 0) {
			server.preferred = sVal;
		}

		if ((sVal = getShortAttribute(attrs, "status")) >= 0) {
			server.status = sVal;
		}

		server.host = attrs.getValue("server");


		String proto = attrs.getValue("protocol");
		if (StringUtils.isEmpty(proto)) {
			return;
		}

		// Protocol names are matched case-insensitively: IMAP gives 0, POP gives 3 and SMTP gives
		// 4. An unknown name leaves the field unchanged.
		if ("imap".equalsIgnoreCase(proto)
				|| "imap4".equalsIgnoreCase(proto)) {

			server.protocol = 0;

		} else if ("pop".equalsIgnoreCase(proto)
				|| "pop3".equalsIgnoreCase(proto)) {

			server.protocol = 3;

		} else if ("smtp".equalsIgnoreCase(proto)) {

			server.protocol = 4;
		}
	}

	/**
	 * Entries are scanned in order, so when several qualify, the last one sets extraKey. A
	 * preferred IMAP, POP or SMTP entry sets the matching flag. A non-preferred entry with
	 * protocol 1 enables SMTP.
	 */
	public final void handleResult(HttpRequest request) {

		if (request.attributes == null) {
			request.attributes = new Hashtable(3);
		}

		Vector providers = (Vector) request.attributes
				.get("provider_list");
		if (providers == null) {
			providers = new Vector();
			request.attributes.put("provider_list", providers);
		}

		if (provider.entries != null) {
			int count = provider.entries.size();
			if (count > 0) {
				ServerEntry server;
				for (int i = 0; i < count; i++) {
					server = (ServerEntry) provider.entries.elementAt(i);
					if (server.preferred == 1) {
						if (server.protocol == 0) {
							provider.primaryType = true;
							provider.extraKey = server.buildUrl();
						} else if (server.protocol == 3) {
							provider.secondaryType = true;
							provider.extraKey = server.buildUrl();
						} else if (server.protocol == 4) {
							provider.smtpSecure = true;
						}
					} else if (server.protocol == 1) {
						provider.smtpEnabled = true;
						provider.extraKey = server.buildUrl();
					}
				}
			}
		}
		provider.updateSlots();
		// The descriptor is appended after any providers already in the list, and resolveCode uses
		// only element 0.
		providers.addElement(provider);

	}
}
