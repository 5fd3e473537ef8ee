package email40.app.config;

import java.util.Hashtable;

/**
 * Default connectivity record. Every parameter table is seeded with known keys set to "", because
 * Hashtable rejects null values.
 */
public final class WapConnectivity {
	public final int version;
	private Hashtable appParams;
	private Hashtable addrParams;
	private Hashtable serviceParams;
	private Hashtable authParams;
	public String appId;
	public String name;
	public String from;
	public String displayName;
	public String addrType;
	public String addr;
	public String service;
	public String bearer;
	/**
	 * The login the record carries: address, user name and password of the account.
	 */
	public String emailAddress;
	public String userName;
	public String password;
	/** Server settings entered in the set-up wizard: port, "SSL", "TLS" or "none", authentication. */
	public String port;
	public String security;
	public String authType;
	/** 2 for a server given by the account's own domain. */
	public int type;

	static {
		String[] supportedTypes = {"text/vnd.wap.connectivity-xml",
			"application/vnd.wap.connectivity-wbxml"};
	}

	public WapConnectivity() {
		appParams = new Hashtable(2);
		addrParams = new Hashtable(2);
		serviceParams = new Hashtable(2);
		authParams = new Hashtable(8);
		appId = "";
		name = "";
		from = "";
		displayName = "";
		// addrType and bearer default to "none" rather than "".
		addrType = "none";
		addr = "";
		service = "";
		bearer = "none";
		version = 1;
		appParams.put("APPID", "");
		appParams.put("NAME", "");
		appParams.put("FROM", "");
		appParams.put("DISPLAY-NAME", "");
		addrParams.put("ADDR", "");
		addrParams.put("ADDRTYPE", "");
		serviceParams.put("SERVICE", "");
		serviceParams.put("PORTNBR", "");
		authParams.put("AAUTHLEVEL", "");
		authParams.put("AAUTHTYPE", "");
		authParams.put("AAUTHNAME", "");
		authParams.put("AAUTHSECRET", "");
		authParams.put("AAUTHDATA", "");
	}

	public final String toString() {
		return super.toString();
	}
}
