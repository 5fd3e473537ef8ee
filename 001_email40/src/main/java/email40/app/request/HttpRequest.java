/*
 * Extends ClientRequest with HTTP details: headers, parameters, URL parts, retry counts and body.
 * It persists them after the base fields under its own type name.
 */
package email40.app.request;

import email40.app.account3.DataReader;
import email40.app.account3.ObjectWriter;
import email40.app.account3.Record;

import java.io.IOException;
import java.util.Hashtable;

public class HttpRequest extends ClientRequest {
	public Hashtable headers;
	public Hashtable parameters;
	public int priority;
	public String url;
	public String host;
	public String path;
	public int retryCount;
	public int maxRetries;
	public String body;

	public static int defaultTimeout = 2 * 60 * 1000; // 2 min.

	public HttpRequest() {
		super();
	}

	// Constructor for HttpRequest -----------
	public HttpRequest(String name, RequestCodeResolver client, short code) {
		super(name, client, code);
	}

	// Record methods ---------
	private final static String[] typeNames = new String[] { "HttpClientRequest3465" };

	/**
	 * Base fields come first, then the HTTP fields in the order write emits them, so both sides
	 * must change together.
	 */
	public void read(DataReader input) throws IOException {
		super.read(input);

		headers = (Hashtable) input.readObject();
		parameters = (Hashtable) input.readObject();
		priority = input.readInt();
		url = input.readString();
		host = input.readString();
		path = input.readString();
		retryCount = input.readInt();
		maxRetries = input.readInt();
		body = input.readString();
	}

	public String getTypeName() {
		return "HttpClientRequest3465";
	}

	public void write(ObjectWriter output) throws IOException {
		super.write(output);

		output.writeObject(headers);
		output.writeObject(parameters);
		output.writeInt(priority);
		output.writeString(url);
		output.writeString(host);
		output.writeString(path);
		output.writeInt(retryCount);
		output.writeInt(maxRetries);
		output.writeString(body);
	}

	/**
	 * Returns only the HTTP name, replacing the inherited list.
	 */
	public String[] getNames() {
		return typeNames;
	}

	public Record create(String type, DataReader input) {
		Record result = null;
		// Matches only the HTTP type name, so the base ClientRequest name is not handled here and
		// gives null.
		if ("HttpClientRequest3465".equals(type)) {
			// The new instance's read runs the base read first, so one stream holds both parts.
			result = new HttpRequest();
			try {
				result.read(input);
			} catch (IOException ioe) {
				result = null;
			}
		}
		return result;
	}

	public String toString() {
		return super.toString();
	}

}
