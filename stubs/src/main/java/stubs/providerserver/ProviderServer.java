// Stand-in for the provider (CCDS) server and the update server, which can't be had: an HTTP server on
// 127.0.0.1 that answers the provider operations the e-mail client sends (preferred providers of an
// operator by mcc/mnc, account settings of an address) and its update check, from the provider data
// file shipped beside it (providers.xml).
package stubs.providerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ProviderServer implements HttpHandler {

	private final Document data;
	private final HttpServer server;

	/** Serves the shipped provider data on 127.0.0.1:port (0 = any free port). */
	public ProviderServer(int port) throws Exception {
		this(port, ProviderServer.class.getResourceAsStream("providers.xml"));
	}

	/** Serves the provider data read from in (the shipped file's format). */
	public ProviderServer(int port, InputStream in) throws Exception {
		try {
			data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The address to give the MIDlet as its CcsServerAddress. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String type = "text/xml; charset=utf-8";
		String body;
		if (path.startsWith("/api/v4/rest")) {
			String operation = query.get("operation");
			if ("ccds.provider.preferredServiceProviders".equals(operation)
					&& query.get("mcc") != null && query.get("mnc") != null) {
				body = preferredProviders(query.get("mcc"), query.get("mnc"));
			} else if ("ccds.provider.determineAccount".equals(operation)
					&& query.get("address") != null) {
				body = determineAccount(query.get("address"));
			} else {
				status = 400;
				body = "<error>unknown operation or missing parameter</error>";
			}
		} else if (path.startsWith("/update")) {
			body = newerJad(query.get("version"));
			if (body != null) {
				type = "text/vnd.sun.j2me.app-descriptor";
			} else {
				status = 404;
				body = "no newer version";
				type = "text/plain";
			}
		} else {
			status = 404;
			body = "not found";
			type = "text/plain";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The providers that name the operator, each with its descriptive elements. */
	private String preferredProviders(String mcc, String mnc) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><providers>");
		NodeList providers = data.getElementsByTagName("provider");
		for (int i = 0; i < providers.getLength(); i++) {
			Element provider = (Element) providers.item(i);
			if (!servesOperator(provider, mcc, mnc)) {
				continue;
			}
			sb.append("<provider>");
			for (Node n = provider.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					String tag = ((Element) n).getTagName();
					if (!tag.equals("operator") && !tag.equals("incoming") && !tag.equals("outgoing")) {
						sb.append('<').append(tag).append('>').append(escape(n.getTextContent()))
							.append("</").append(tag).append('>');
					}
				}
			}
			sb.append("</provider>");
		}
		return sb.append("</providers>").toString();
	}

	private static boolean servesOperator(Element provider, String mcc, String mnc) {
		NodeList operators = provider.getElementsByTagName("operator");
		for (int i = 0; i < operators.getLength(); i++) {
			Element op = (Element) operators.item(i);
			if (mcc.equals(op.getAttribute("mcc")) && mnc.equals(op.getAttribute("mnc"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The servers of the provider whose domain is the address's domain and the account to sign in
	 * with; no provider element when no provider serves that domain.
	 */
	private String determineAccount(String address) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		String domain = address.substring(address.indexOf('@') + 1).trim();
		Element provider = providerForDomain(domain);
		if (provider != null) {
			sb.append("<provider name=\"").append(escape(provider.getAttribute("name"))).append("\">");
			for (Node n = provider.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && (((Element) n).getTagName().equals("incoming")
						|| ((Element) n).getTagName().equals("outgoing")
						|| ((Element) n).getTagName().equals("contacts"))) {
					appendElement(sb, (Element) n);
				}
			}
			sb.append("<account username=\"").append(escape(address)).append("\" address=\"")
				.append(escape(address)).append("\"/>");
			sb.append("</provider>");
		}
		return sb.append("</response>").toString();
	}

	private Element providerForDomain(String domain) {
		NodeList providers = data.getElementsByTagName("provider");
		for (int i = 0; i < providers.getLength(); i++) {
			NodeList domains = ((Element) providers.item(i)).getElementsByTagName("domain");
			for (int j = 0; j < domains.getLength(); j++) {
				if (domains.item(j).getTextContent().trim().equalsIgnoreCase(domain)) {
					return (Element) providers.item(i);
				}
			}
		}
		return null;
	}

	private static void appendElement(StringBuilder sb, Element e) {
		sb.append('<').append(e.getTagName());
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			sb.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
		}
		sb.append('>');
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				appendElement(sb, (Element) n);
			}
		}
		sb.append("</").append(e.getTagName()).append('>');
	}

	/** The JAD of the newest release when it is newer than the given version, else null. */
	private String newerJad(String version) {
		NodeList attributes = data.getElementsByTagName("attribute");
		StringBuilder jad = new StringBuilder();
		String served = null;
		for (int i = 0; i < attributes.getLength(); i++) {
			Element a = (Element) attributes.item(i);
			jad.append(a.getAttribute("name")).append(": ").append(a.getAttribute("value")).append('\n');
			if (a.getAttribute("name").equals("MIDlet-Version")) {
				served = a.getAttribute("value");
			}
		}
		return served != null && compareVersions(served, version) > 0 ? jad.toString() : null;
	}

	/** Compares dotted versions part by part as numbers; a missing version is the oldest. */
	static int compareVersions(String a, String b) {
		if (b == null || b.trim().length() == 0) {
			return 1;
		}
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? number(pa[i]) : 0;
			int y = i < pb.length ? number(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Runs the server: java stubs.providerserver.ProviderServer [port] (default 8080, the address Email.jad gives). */
	public static void main(String[] args) throws Exception {
		ProviderServer s = new ProviderServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.start();
		System.out.println("Provider server at " + s.getUrl());
	}
}
