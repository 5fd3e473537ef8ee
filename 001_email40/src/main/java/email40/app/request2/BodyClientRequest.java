package email40.app.request2;

import email40.app.request.RequestCodeResolver;

import java.util.Vector;

/**
 * A request for part of a message: count is the start offset, version the block length and
 * sender the target folder of a move.
 */
public class BodyClientRequest extends EmailClientRequest {

	public int count;
	public int version;
	public String sender;
	public boolean urgent;
	public Vector followingUids;

	public BodyClientRequest() {
		super();
	}

	public BodyClientRequest(String name, RequestCodeResolver resolver, short typeCode, Object handle, short kind) {
		super(name, resolver, typeCode, handle, kind);
	}
}
