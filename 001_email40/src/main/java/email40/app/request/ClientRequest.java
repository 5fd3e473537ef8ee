/*
 * Holds a request as a persistable Record and acts as the factory that rebuilds it by type name.
 * read and write move the same fields in the same order, so a change to one must be mirrored in
 * the other and in HttpRequest, which extends both methods. status drives completion: a value of
 * 200 or more counts as done. dispatch hands the request to CommunicationManager along with its
 * account's index in the store.
 */
package email40.app.request;

import email40.app.account3.DataReader;
import email40.app.account3.ObjectWriter;
import email40.app.account3.Record;
import email40.app.account3.StoreHandle;
import email40.app.account3.SyncManager;
import email40.app.comm2.CommunicationManager;
import email40.app.factory.ObjectFactory;

import java.io.IOException;
import java.util.Hashtable;

public class ClientRequest implements Record, ObjectFactory {

	private static final String[] typeNames = new String[] { "ClientRequest3465" };

	public ClientRequest() {
		this.name = null;
		this.retries = 0;
		this.resolver = null;
		this.parentId = -1;
		this.typeCode = -1;
		this.keepAlive = true;
		this.channel = 0;
		this.sessionState = -1;
		this.replyCode = -1;
		this.flags = 0;
		this.payloadText = null;
		this.payload = null;
		this.timestamps = null;
		this.cancelled = false;
		this.status = 100;
		this.attributes = null;
		this.message = null;
		this.errorCode = -1;
		this.lastError = -1;
		this.verbose = true;
	}

	// Constructor for ClientRequest -----------
	public ClientRequest(String name, RequestCodeResolver resolver,
			short typeCode) {
		// Field initializers still run first, so the fields not set here take the defaults
		// declared with them, such as status 100 and parentId -1.
		this.name = name;
		this.resolver = resolver;
		this.typeCode = typeCode;
	}

	public final boolean isRetryable() {
		// Only typeCodes 4, 1, 20, 6, 35 and 29 are retryable; any other code, including -1, is
		// not.
		if (this.typeCode != 4 && this.typeCode != 1 && this.typeCode != 20
				&& this.typeCode != 6 && this.typeCode != 35
				&& this.typeCode != 29)
			return false;
		return true;
	}

	public final String describeType() {
		String result;
		if (this.typeCode == -1) {
			result = "Invalid Request";
		} else {
			result = String.valueOf(typeCode);
		}
		return result;
	}

	public final void dispatch() {
		// Looks up the index of the account named by name. This local typeCode shadows the field,
		// and the field is not what gets sent.
		short typeCode = SyncManager.getInstance().getStore().indexOfAccount(name);
		CommunicationManager.getInstance().enqueue(keepAlive, verbose,
				typeCode, this);
	}

	public final boolean isComplete() {
		if (status >= 200)
			return true;
		return false;
	}

	public ClientRequest createRetry(RequestCodeResolver resolver,
			short status, StoreHandle handle) {
		// The short argument status becomes the new request's typeCode. Only name and parentId
		// carry over, and status 104 keeps isComplete false.
		ClientRequest request = new ClientRequest(name, null, status);
		this.copyIdTo(request);
		request.status = 104;
		request.retryLimit = 10;
		return request;
	}

	public void copyIdTo(ClientRequest request) {
		// A null target is ignored, and only parentId is copied.
		if (request != null) {
			request.parentId = parentId;
		}
	}

	public RequestCodeResolver resolver;

	public String name;

	public short typeCode = -1;
	public short parentId = -1;
	public short channel = 0;
	public short sessionState = -1;
	public short replyCode = -1;
	public short lastError = -1;
	public short errorCode = -1;
	public short category = 0;
	public short retryLimit;

	public int retries = 0;
	public int status = 100;
	public int sequenceNo = -1;
	public int sequence;

	public String payloadText = null;
	public String message = null;
	public Hashtable attributes = null;
	public long[] timestamps = null;
	public Object payload = null;

	public boolean keepAlive = true;
	public boolean verbose = true;

	public short flags = 0;

	public boolean cancelled = false;

	/**
	 * Must read the fields in exactly the order write emits them. resolver, retries, timestamps,
	 * cancelled, errorCode, lastError, category and sequence are not persisted.
	 */
	public void read(DataReader input) throws IOException {
		this.name = input.readString();
		this.keepAlive = input.readBoolean();
		this.verbose = input.readBoolean();
		this.typeCode = input.readShort();
		this.parentId = input.readShort();
		this.flags = input.readShort();
		this.status = input.readInt();
		this.attributes = (Hashtable) input.readObject();
		this.message = input.readString();
		this.channel = input.readShort();
		this.sessionState = input.readShort();
		this.replyCode = input.readShort();
		this.retryLimit = input.readShort();
		this.payloadText = input.readString();
		this.payload = input.readObject();
		this.sequenceNo = input.readInt();
	}

	public String getTypeName() {
		return "ClientRequest3465";
	}

	public void write(ObjectWriter output) throws IOException {

		output.writeString(this.name);
		output.writeBoolean(this.keepAlive);
		output.writeBoolean(this.verbose);
		output.writeShort(this.typeCode);
		output.writeShort(this.parentId);
		output.writeShort(this.flags);
		output.writeInt(this.status);
		output.writeObject(this.attributes);
		output.writeString(this.message);
		output.writeShort(this.channel);
		output.writeShort(this.sessionState);
		output.writeShort(this.replyCode);
		output.writeShort(this.retryLimit);
		output.writeString(this.payloadText);
		output.writeObject(this.payload);
		output.writeInt(this.sequenceNo);
	}

	public Record create(String type, DataReader input) {
		Record result = null;
		// The name must match getTypeName and typeNames. Any other name, or a read that throws
		// IOException, gives null.
		if ("ClientRequest3465".equals(type)) {
			result = new ClientRequest();
			try {
				result.read(input);
			} catch (IOException ioe) {
				result = null;
			}
		}
		return result;
	}

	public String[] getNames() {
		return typeNames;
	}

	public String toString() {
		return super.toString();
	}
}
