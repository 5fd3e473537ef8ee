// Stand-in for the online address-book (contact) server, which can't be had: an HTTP server on
// 127.0.0.1 that keeps contacts per account in memory and answers the requests the e-mail client's
// ContactSyncHandler sends (list the address books, add, edit, fetch and search contacts), in the
// Atom format that handler writes and reads. Accounts sign in with Basic auth; a "pic" cookie is
// handed out for the session.
package stubs.contactserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ContactServer implements HttpHandler {

	public static final String TYPE = "application/x-mm-contact+atom;version=1.0";

	/** One stored contact. */
	public static final class Contact {
		public String id;
		public String given = "";
		public String family = "";
		public String middle = "";
		public String fullName = "";
		public String nickname = "";
		/** type and value pairs */
		public final List<String[]> emails = new ArrayList<String[]>();
		public final List<String[]> phones = new ArrayList<String[]>();
		/** An edit sent the list, so the stored one is replaced. */
		boolean emailListSent, phoneListSent;

		public String name() {
			if (fullName.length() > 0) {
				return fullName;
			}
			return (given + " " + family).trim();
		}
	}

	private final HttpServer server;
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, Map<String, Contact>> books = new HashMap<String, Map<String, Contact>>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private int nextId = 1;

	/** Listens on 127.0.0.1:port (0 = any free port). */
	public ContactServer(int port) throws IOException {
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

	/** The service URL to give the client's provider descriptor. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/mmt";
	}

	public synchronized void addAccount(String user, String password) {
		passwords.put(user, password);
		if (!books.containsKey(user)) {
			books.put(user, new LinkedHashMap<String, Contact>());
		}
	}

	/** The contacts stored for an account, in the order they were added. */
	public synchronized List<Contact> contacts(String user) {
		return new ArrayList<Contact>(books.get(user).values());
	}

	public synchronized Contact store(String user, Contact contact) {
		contact.id = String.valueOf(nextId++);
		books.get(user).put(contact.id, contact);
		return contact;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (this) {
				serve(ex);
			}
		} catch (Exception e) {
			reply(ex, 500, "500.0", "");
		} finally {
			ex.close();
		}
	}

	private void serve(HttpExchange ex) throws Exception {
		String user = signIn(ex);
		if (user == null) {
			reply(ex, 401, "401.1", "");
			return;
		}
		Map<String, Contact> book = books.get(user);
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
		String method = ex.getRequestMethod();
		// MicroEmulator's HTTP connection sends a GET whose output stream was opened as a POST with no body.
		if (method.equals("POST") && "0".equals(ex.getRequestHeaders().getFirst("Content-Length"))) {
			method = "GET";
		}
		if (method.equals("GET") && path.endsWith("/contact/addressbook")) {
			reply(ex, 200, null, feed("<entry><id>book-" + user + "</id><title>" + esc(user) + "</title>"
					+ "<link rel=\"self\" href=\"./\"/><link rel=\"search\" href=\"./search\"/>"
					+ "<link rel=\"add\" href=\"./add\"/><link rel=\"base\" href=\"~/book\"/>"
					+ "<content type=\"application/x-mm-contact+xml\"><cnt:addressbook function=\"default\"/>"
					+ "</content></entry>"));
		} else if (method.equals("GET") && path.endsWith("/book/search")) {
			search(ex, book, query);
		} else if (method.equals("POST") && path.endsWith("/book/add")) {
			Contact contact = readEntry(ex.getRequestBody(), new Contact());
			store(user, contact);
			reply(ex, 201, null, entry(contact));
		} else if (path.indexOf("/book/c/") >= 0) {
			Contact contact = book.get(path.substring(path.lastIndexOf('/') + 1));
			if (contact == null) {
				reply(ex, 404, "404.1", "");
			} else if (method.equals("POST")) {
				Contact edited = readEntry(ex.getRequestBody(), new Contact());
				if (edited.name().length() > 0) {
					contact.given = edited.given;
					contact.family = edited.family;
					contact.middle = edited.middle;
					contact.fullName = edited.fullName;
				}
				if (edited.emailListSent) {
					contact.emails.clear();
					contact.emails.addAll(edited.emails);
				}
				if (edited.phoneListSent) {
					contact.phones.clear();
					contact.phones.addAll(edited.phones);
				}
				reply(ex, 200, null, entry(contact));
			} else {
				reply(ex, 200, null, entry(contact));
			}
		} else {
			reply(ex, 404, "404.0", "");
		}
	}

	/** The account of the Basic credentials or of the "pic" session cookie; null if neither holds. */
	private String signIn(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.trim().startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(auth.trim().substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			String user = colon < 0 ? pair : pair.substring(0, colon);
			String password = colon < 0 ? "" : pair.substring(colon + 1);
			if (password.equals(passwords.get(user))) {
				String pic = "s" + user.hashCode() + "x" + System.nanoTime();
				sessions.put(pic, user);
				ex.getResponseHeaders().add("Set-Cookie", "pic=" + pic + "; Max-Age=3600; Path=/");
				return user;
			}
			return null;
		}
		String cookies = ex.getRequestHeaders().getFirst("cookie");
		if (cookies != null) {
			for (String part : cookies.split(";")) {
				part = part.trim();
				if (part.startsWith("pic=")) {
					return sessions.get(part.substring(4));
				}
			}
		}
		return null;
	}

	/** t = the term, c = the most entries to send, st = sw (name or address starts with) or contains. */
	private void search(HttpExchange ex, Map<String, Contact> book, Map<String, String> query) throws IOException {
		String term = query.containsKey("t") ? query.get("t").toLowerCase(Locale.ROOT) : "";
		int max = query.containsKey("c") ? Integer.parseInt(query.get("c")) : Integer.MAX_VALUE;
		boolean prefix = "sw".equals(query.get("st"));
		StringBuilder entries = new StringBuilder();
		int found = 0;
		boolean cut = false;
		for (Contact c : book.values()) {
			List<String> words = new ArrayList<String>();
			words.add(c.name());
			words.add(c.given);
			words.add(c.family);
			words.add(c.nickname);
			for (String[] e : c.emails) {
				words.add(e[1]);
			}
			boolean match = false;
			for (String w : words) {
				String s = w.toLowerCase(Locale.ROOT);
				if (prefix ? s.startsWith(term) : s.indexOf(term) >= 0) {
					match = true;
				}
			}
			if (!match) {
				continue;
			}
			if (found == max) {
				cut = true;
				break;
			}
			entries.append(entry(c));
			found++;
		}
		reply(ex, 200, cut ? "200.1" : found == 0 ? "200.204" : null, feed(entries.toString()));
	}

	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	/** Reads an Atom entry holding a cnt:contact, as the client writes it for add and edit. */
	private static Contact readEntry(InputStream in, Contact contact) throws Exception {
		byte[] body = readAll(in);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
		Element root = doc.getDocumentElement();
		contact.given = text(root, "cmn:given");
		contact.family = text(root, "cmn:family");
		contact.middle = text(root, "cmn:middle");
		contact.fullName = text(root, "cmn:fullname");
		contact.nickname = text(root, "cnt:nickname");
		contact.emailListSent = root.getElementsByTagName("cmn:email-list").getLength() > 0;
		contact.phoneListSent = root.getElementsByTagName("cmn:phone-list").getLength() > 0;
		readList(root, "cmn:email", contact.emails);
		readList(root, "cmn:phone", contact.phones);
		return contact;
	}

	private static void readList(Element root, String tag, List<String[]> list) {
		NodeList items = root.getElementsByTagName(tag);
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			list.add(new String[] { item.getAttribute("type"), item.getTextContent().trim() });
		}
	}

	private static String text(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static String feed(String entries) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" "
				+ "xmlns:cnt=\"urn:mm-contact\" xmlns:cmn=\"urn:mm-common\">" + entries + "</feed>";
	}

	private static String entry(Contact c) {
		StringBuilder sb = new StringBuilder();
		sb.append("<entry><id>").append(c.id).append("</id><title>").append(esc(c.name())).append("</title>");
		sb.append("<link rel=\"self\" href=\"./c/").append(c.id).append("\"/>");
		sb.append("<link rel=\"edit\" href=\"./c/").append(c.id).append("\"/>");
		sb.append("<link rel=\"base\" href=\"~/book\"/>");
		sb.append("<content type=\"application/x-mm-contact+xml\"><cnt:contact><cmn:name>");
		sb.append("<cmn:given>").append(esc(c.given)).append("</cmn:given>");
		sb.append("<cmn:family>").append(esc(c.family)).append("</cmn:family>");
		sb.append("<cmn:middle>").append(esc(c.middle)).append("</cmn:middle></cmn:name>");
		sb.append("<cnt:nickname>").append(esc(c.nickname)).append("</cnt:nickname>");
		sb.append("<cmn:email-list>");
		for (String[] e : c.emails) {
			sb.append("<cmn:email type=\"").append(esc(e[0])).append("\">").append(esc(e[1])).append("</cmn:email>");
		}
		sb.append("</cmn:email-list><cmn:phone-list>");
		for (String[] p : c.phones) {
			sb.append("<cmn:phone type=\"").append(esc(p[0])).append("\">").append(esc(p[1])).append("</cmn:phone>");
		}
		sb.append("</cmn:phone-list></cnt:contact></content></entry>");
		return sb.toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange ex, int status, String subCode, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (subCode != null) {
			ex.getResponseHeaders().add("x-mm-subcode", subCode);
		}
		ex.getResponseHeaders().add("Content-Type", TYPE);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	/** Usage: ContactServer PORT USER:PASSWORD... */
	public static void main(String[] args) throws Exception {
		ContactServer server = new ContactServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		for (int i = 1; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			server.addAccount(args[i].substring(0, colon), args[i].substring(colon + 1));
		}
		server.start();
		System.out.println("contact server at " + server.getUrl());
	}
}
