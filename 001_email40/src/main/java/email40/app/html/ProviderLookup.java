/*
 * Queries a provider-configuration server over HTTP, once for the mail providers of the SIM's
 * network and once for the settings of a single mail address, then merges the answers into
 * MailStore. The constructor splits the IMSI into mcc and mnc and builds the two request URLs.
 * fetchPreferredProviders and determineAccount each dispatch an HttpRequest that names this object
 * as its RequestCodeResolver. Each returns the time-stamp Long it set as the request payload.
 * resolveCode receives the finished request, branches on type 531 or 533, updates stored
 * AccountDescriptors and posts event 529 or 530. A payload registered through addPendingRequest
 * makes resolveCode drop that response.
 */
package email40.app.html;

import java.util.Hashtable;
import java.util.Vector;

import email40.app.account3.AbstractItem;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.comm2.CommunicationManager;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.log2.Log;
import email40.app.message.Envelope;
import email40.app.message.c;
import email40.app.registry.ServiceRegistry;
import email40.app.request.ClientRequest;
import email40.app.request.HttpRequest;
import email40.app.request.RequestCodeResolver;
import email40.app.util.StringUtils;

public final class ProviderLookup implements RequestCodeResolver {
	/**
	 * Both request URLs are static, so all instances share them; loadServerUrls rebuilds them.
	 */
	private static String preferredServiceUrl = "";
	private static String determineAccountUrl = "";
    /**
     * Default server base. loadServerUrls replaces it whenever the CcsServerAddress property is
     * set.
     */
    private static String ccdsServerUrl = "https://ccds.example";
	private String mcc = null;
	private String mnc = null;
	private short serviceType = -1;
	private final Log settings = Log.getInstance();
	/**
	 * Holds payloads whose responses must be ignored. Adds and removes both lock on the vector
	 * itself.
	 */
	private Vector pendingRequests = new Vector();

	/**
	 * Cached on first use by loadServerUrls so the class is looked up only once.
	 */
	private static Class configClass;

	/**
	 * parseImsi runs first, so a bad IMSI throws before any URL is built or serviceType is set.
	 */
	public ProviderLookup(String imsi, short serviceType)
			throws ImsiException {
		parseImsi(imsi);
		loadServerUrls();
		this.serviceType = serviceType;
	}

	/**
	 * Keeps the first three digits as mcc and the next two as mnc. For example, "12345678" gives
	 * mcc "123" and mnc "45".
	 */
	private void parseImsi(String imsi) throws ImsiException {
		if (StringUtils.isEmpty(imsi) || imsi.length() < 5) {
			throw new ImsiException(this);
		}
		mcc = imsi.substring(0, 3);
		mnc = imsi.substring(3, 5);
	}

	/**
	 * Removes one occurrence of the payload and reports whether it was there. Vector.contains uses
	 * equals, so a Long payload matches by value.
	 */
	private boolean removeRequest(Object payload) {
		boolean contains = false;

		synchronized (pendingRequests) {
			if (pendingRequests.contains(payload)) {
                pendingRequests.removeElement(payload);
				contains = true;
			}
		}

		return contains;
	}

	/**
	 * Reads the server base from the app property provider found in ServiceRegistry, then appends
	 * the REST path, operation and platform to form both URLs. With base B, preferredServiceUrl
	 * becomes B/api/v4/rest/?operation=ccds.provider.preferredServiceProviders&platformType=s40.
	 */
	private static void loadServerUrls() {
		
		email40.app.contacts.AppPropertyProvider appConfig = (email40.app.contacts.AppPropertyProvider) ServiceRegistry
				.getService(configClass == null ? configClass = loadClass("email40.app.contacts.AppPropertyProvider")
						: configClass);

		String url = appConfig.getAppProperty("CcsServerAddress");
		// With no property value, the current base is pushed to ServerInfo as the server name; a
		// non-empty value replaces the base for this and later calls.
		if (url == null || "".equals(url)) {
			ServerInfo.getInstance().setServerName(ccdsServerUrl);
		} else {
			ccdsServerUrl = url;
		}
		
		StringBuffer sb = null;

		sb = new StringBuffer();
		sb.append(ccdsServerUrl).append("/api/v4/rest/");
		sb.append("?operation=ccds.provider.preferredServiceProviders");
		sb.append("&platformType=s40");
		preferredServiceUrl = sb.toString();

		sb = new StringBuffer();
		sb.append(ccdsServerUrl).append("/api/v4/rest/");
		sb.append("?operation=ccds.provider.determineAccount");
		sb.append("&platformType=s40");
		determineAccountUrl = sb.toString();
	}

	/**
	 * Re-reads the IMSI from the SIM listener. If parsing fails, the exception is swallowed and
	 * the previous mcc and mnc stay in place. The raw IMSI is still written to the saved
	 * ClientConfig and to MailStore.folderId and then saved. The old value is logged before it is
	 * overwritten.
	 */
	public final void updateImsiFromSim() {
		String imsi = MailStore.getInstance().getListener().getImsi();

		try {
			parseImsi(imsi);
		} catch (Exception e) {
		}

		ClientConfig config = (ClientConfig) MailStore.getInstance().getOwner();
		if (config != null) {
			settings.info("savedIMSI (saved in CliengConfig): " + config.imsi);
			config.imsi = imsi;
			config.imsiSource = "";
			MailStore.getInstance().folderId = imsi;
			MailStore.getInstance().save();
		}
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, so a missing class surfaces as an
	 * Error, not a checked exception.
	 */
	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * URLs are rebuilt first so a changed server property applies to this request.
	 */
	public final Object fetchPreferredProviders() {
		loadServerUrls();
		HttpRequest request = null;
		Long uid = new Long(System.currentTimeMillis());
		try {
			// The parse result is discarded; it serves only as a numeric check of mcc, and a
			// non-numeric value triggers a refresh from the SIM.
			Integer.parseInt(mcc);
		} catch (Exception e) {

			updateImsiFromSim();
		}

		StringBuffer sb = new StringBuffer(preferredServiceUrl);
		sb.append("&mcc=");
		sb.append(mcc);
		sb.append("&mnc=");
		sb.append(mnc);
		String url = sb.toString();

		request = new HttpRequest(null,
				this,
				(short) 531
		);
		// Type 531 is the code resolveCode tests to pick the provider-list branch.
		request.typeCode = 531;
		request.replyCode = 531;
		request.sessionState = -1;
		request.parentId = serviceType;
		request.host = url;
		request.verbose = true;
		request.attributes = new Hashtable(3);
		// The returned Long is also the payload, so passing it to addPendingRequest makes
		// resolveCode ignore this response.
		request.payload = uid;
		request.dispatch();

		return uid;

	}

	public final Object checkAccountProvider(String name) {
		AbstractItem mailbox = MailStore.getInstance().findItemById(name);

		String mail = "test@" + ((AccountDescriptor) mailbox).domain;

		return determineAccount(mail);
	}

	/**
	 * The URL carries an empty password, the address, mcc and mnc. The request type 533 routes the
	 * reply to the single-account branch of resolveCode.
	 */
	public final Object determineAccount(String mail) {
		loadServerUrls();
		HttpRequest request = null;
		Long uid = new Long(System.currentTimeMillis());
		request = new HttpRequest(null,
				this,
				serviceType
		);
		StringBuffer sb = new StringBuffer(determineAccountUrl);
		sb.append("&password=");
		sb.append("&address=");
		sb.append(mail);
		sb.append("&mcc=");
		sb.append(mcc);
		sb.append("&mnc=");
		sb.append(mnc);
		request.host = sb.toString();
		request.typeCode = 533;
		request.replyCode = 533;
		request.sessionState = -1;
		request.parentId = serviceType;
		request.verbose = false;
		request.attributes = new Hashtable(3);
		request.payload = uid;
		request.dispatch();

		return uid;
	}

	/**
	 * Maps a provider key, or failing that the first label of the e-mail
	 * domain, to a numeric provider type (3 is the generic type).
	 */
	public final int identifyProviderType(String providerId, String emailDomain) {
		int type = 3;
		if(StringUtils.equalsIgnoreCase("YAHOO", providerId)) {
			type = 2;
		}else if(StringUtils.equalsIgnoreCase("GOOGLE", providerId)){
			type = 8;
		}else if(StringUtils.equalsIgnoreCase("MSLIVE", providerId)){
			type = 1;
		}else if(StringUtils.equalsIgnoreCase("OVI", providerId)){
			type = 9;
		}else if(StringUtils.equalsIgnoreCase("AOL", providerId)){
			type = 0;
		}else if (!StringUtils.isEmpty(emailDomain)) {
			emailDomain = emailDomain.substring(0, emailDomain.indexOf('.'));
			if (StringUtils.equalsIgnoreCase("ovi", emailDomain)) {
				type = 9;
			} else if (StringUtils.equalsIgnoreCase("yahoo", emailDomain)) {
				type = 2;
			} else if (StringUtils.equalsIgnoreCase("gmail", emailDomain)
					|| StringUtils.equalsIgnoreCase("googlemail", emailDomain)) {
				type = 8;
			} else if (StringUtils.equalsIgnoreCase("hotmail", emailDomain)
					|| StringUtils.equalsIgnoreCase("live", emailDomain)
					|| StringUtils.equalsIgnoreCase("msn", emailDomain)) {
				type = 1;
			} else if (StringUtils.equalsIgnoreCase("163", emailDomain)) {
				type = 12;
			} else if (StringUtils.equalsIgnoreCase("126", emailDomain)) {
				type = 13;
			} else if (StringUtils.equalsIgnoreCase("139", emailDomain)) {
				type = 14;
			} else if (StringUtils.equalsIgnoreCase("qq", emailDomain)) {
				type = 15;
			} else if (StringUtils.equalsIgnoreCase("sina", emailDomain)) {
				type = 16;
			} else if (StringUtils.equalsIgnoreCase("sohu", emailDomain)) {
				type = 17;
			} else if (StringUtils.equalsIgnoreCase("tom", emailDomain)) {
				type = 18;
			} else if (StringUtils.equalsIgnoreCase("wo", emailDomain)) {
				type = 19;
			} else if (StringUtils.equalsIgnoreCase("aol", emailDomain)) {
				type = 0;
			} else if (StringUtils.equalsIgnoreCase("itelcel", emailDomain)) {
				type = 20;
			}
		}

		return type;
	}

	/**
	 * "GENERIC" with an empty domain falls through every branch, so the generic entry always gets
	 * type 3.
	 */
	public final void addGenericProvider() {
		AccountDescriptor generic = new AccountDescriptor();
		generic.baseKey = "Other";
		generic.accountKey = "Other";
		generic.autoConfig = false;
		generic.credentials = null;
		generic.generic = true;
		generic.manual = true;
		generic.version = identifyProviderType("GENERIC", "");
		generic.pendingConfig = false;
		generic.syncEnabled = true;

		generic.computeSignature();
		MailStore.getInstance().addItem((AbstractItem) generic);

	}

	/**
	 * Merges a server answer for one account into MailStore, choosing the path by the base key of
	 * the item named by SyncManager's server name. Event 530 carrying the provider is posted on
	 * every path, even when no such item exists.
	 */
	private void applyProviderDetails(AccountDescriptor provider) {

		SyncManager sm = SyncManager.getInstance();
		AbstractItem mailbox = null;
		mailbox = MailStore.getInstance().findItemById(sm.getServerName());
		if (mailbox != null) {
			// For an "Other" mailbox, a new manual entry is created whose key gets the
			// .other.manual suffix that resolveCode later looks for. Its type comes from the
			// provider's domain.
			if (StringUtils.equalsIgnoreCase("Other", mailbox.baseKey)) {


				String account = ((AccountDescriptor) provider).accountKey;
				provider.accountKey = account + ".other.manual";
				provider.baseKey = "Other";
				provider.autoConfig = false;
				provider.credentials = null;
				provider.generic = true;
				provider.manual = false;
				provider.version = identifyProviderType("GENERIC",
						provider.providerDomain);
				provider.pendingConfig = false;
				provider.syncEnabled = false;
				// Types 2, 8 and 9 are the Yahoo, Google and Ovi types from identifyProviderType
				// and get OAuth; type 1, the Microsoft type, gets certificate verification.
				if (provider.version == 2
						|| provider.version == 8
						|| provider.version == 9) {
					provider.usesOauth = true;
				} else if (provider.version == 1) {
					provider.verifyCert = true;
				}

				provider.updateSlots();
				provider.computeSignature();

				// The current IMSI is added to the allowed list at most once, and the same is done
				// in the branch below.
				String imsi = MailStore.getInstance().getListener().getImsi();
				if (!provider.allowed.contains(imsi)) {
					provider.allowed.addElement(imsi);
				}

				MailStore.getInstance().addItem((AbstractItem) provider);
				MailStore.getInstance().save();
			} else {
				// Otherwise the stored item with the same accountKey is found by a linear scan,
				// and its server, security and flag settings are copied onto the answer before it
				// replaces the stored item.
				AccountDescriptor config = null;

				Vector items = MailStore.getInstance().getItemsSortedByDate();
				int count = 0;
				while ((count < items.size())
						&& (config == null || !config.accountKey
								.equals(provider.accountKey))) {
					config = (AccountDescriptor) items.elementAt(count++);
				}

				provider.baseKey = config.baseKey;
				provider.manual = true;
				provider.version = config.version;
				provider.accountKey = config.accountKey;
				provider.baseKey = config.baseKey;
				provider.inboundHost = config.inboundHost;
				provider.inboundPort = config.inboundPort;
				provider.inboundSecurity = config.inboundSecurity;
				provider.outboundHost = config.outboundHost;
				provider.outboundPort = config.outboundPort;
				provider.outboundSecurity = config.outboundSecurity;
				provider.domain = config.domain;
				provider.serviceProviderCode = config.serviceProviderCode;
				provider.baseKey = config.baseKey;
				provider.syncEnabled = config.syncEnabled;
				provider.generic = config.generic;
				provider.verifyCert = config.verifyCert;

				provider.label = config.label;
				provider.providerDomain = config.providerDomain;
				provider.smtpHost = config.smtpHost;
				provider.credentials = config.credentials;
				provider.smtpPort = config.smtpPort;
				provider.smtpSecurity = config.smtpSecurity;
				provider.smtpAuth = config.smtpAuth;
				provider.usesOauth = config.usesOauth;
				provider.muted = config.muted;
				provider.readReceipts = config.readReceipts;
				provider.verifyCert = config.verifyCert;
				provider.updateSlots();

				String imsi = MailStore.getInstance().getListener().getImsi();
				if (!provider.allowed.contains(imsi)) {
					provider.allowed.addElement(imsi);
				}
				MailStore.getInstance().updateItem(provider);
				MailStore.getInstance().save();
			}
		}
		c.getInstance().postEvent(
				Envelope.ofValue(-1, 530, provider));
	}

	/**
	 * The payload is queued even when null, but only a non-null payload is checked against
	 * CommunicationManager, so null always returns false.
	 */
	public final boolean addPendingRequest(Object payload) {
		boolean added = false;

		synchronized (pendingRequests) {
			pendingRequests.addElement(payload);
		}
		if (payload != null) {
			added = CommunicationManager.getInstance().matches(payload);
		}

		return added;
	}

	/**
	 * Every path returns 0. If the request's payload was queued by addPendingRequest, the response
	 * is consumed here and nothing is parsed.
	 */
	public final short resolveCode(ClientRequest request) {
		int code = 0;
		if (removeRequest(request.payload)) {
			return (short) code;
		}
		HttpRequest req = (HttpRequest) request;

		if (request.typeCode == 531) {
			byte[] xmlData = null;
			// The body is parsed only when retryCount is 200 and non-empty data is stored under
			// ccs_data. Parsing is expected to put the list under provider_list_no_config.
			if (req.retryCount == 200
					&& req.attributes != null
					&& (xmlData = (byte[]) req.attributes.get("ccs_data")) != null
					&& xmlData.length > 0) {
				XmlParser.getInstance().parse(xmlData, req, req.typeCode);

				Vector providers = (Vector) request.attributes
						.get("provider_list_no_config");
				if (providers != null) {
					providers.size();
				}
			}

			// The posted flag is true only when the server returned at least one provider.
			Boolean isOnline = new Boolean(false);
			Vector retrievedProviders = null;
			retrievedProviders = (Vector) req.attributes
					.get("provider_list_no_config");
			if ((retrievedProviders != null) && (retrievedProviders.size() > 0)) {
				isOnline = new Boolean(true);

				String currentImsi = MailStore.getInstance().getListener()
						.getImsi();
				Vector providers = MailStore.getInstance()
						.getItemsSortedByDate();
				AccountDescriptor provItem = null;
				// The current IMSI is first removed from every stored provider, so afterwards only
				// providers in this answer, plus the .other.manual entries, list it.
				for (int i = 0; i < providers.size(); i++) {
					provItem = (AccountDescriptor) providers.elementAt(i);
					if (provItem != null) {
						provItem.allowed.removeElement(currentImsi);
					}
				}

				for (int i = 0; (retrievedProviders != null)
						&& (i < retrievedProviders.size()); i++) {
					AccountDescriptor provider = (AccountDescriptor) retrievedProviders
							.elementAt(i);
					// Entries without a baseKey are skipped. A new baseKey is stored as a manual,
					// pending-configuration entry with a computed type. A known baseKey reuses the
					// stored object, so the IMSI and flags below update that stored object
					// instead.
					if (StringUtils.isNotEmpty(((AccountDescriptor) provider).baseKey)) {
						AccountDescriptor previousProvider;
						boolean added = (previousProvider = (AccountDescriptor) MailStore
								.getInstance().findItemByName(
										((AccountDescriptor) provider).baseKey)) == null;
						if (added == true) {
							((AccountDescriptor) provider).manual = true;
							((AccountDescriptor) provider).version = identifyProviderType(
									provider.serviceProviderCode, provider.providerDomain);
							provider.pendingConfig = true;

							((AccountDescriptor) provider).updateSlots();
							((AccountDescriptor) provider).computeSignature();
							MailStore.getInstance().addItem(
									(AbstractItem) provider);
						} else {
							provider = previousProvider;
						}

						if (!provider.allowed.contains(currentImsi)) {
							provider.allowed.addElement(currentImsi);
						}

						// Provider codes GOOGLE, YAHOO and OVI turn on OAuth and MSLIVE turns on
						// certificate verification, matching the rules in applyProviderDetails.
						if (StringUtils.equalsIgnoreCase(
								((AccountDescriptor) provider).serviceProviderCode,
								"GOOGLE")
								|| StringUtils.equalsIgnoreCase(
										((AccountDescriptor) provider).serviceProviderCode,
										"YAHOO")
								|| StringUtils.equalsIgnoreCase(
										((AccountDescriptor) provider).serviceProviderCode,
										"OVI")) {
							((AccountDescriptor) provider).usesOauth = true;
						} else if (StringUtils.equalsIgnoreCase(
								((AccountDescriptor) provider).serviceProviderCode,
								"MSLIVE")) {
							((AccountDescriptor) provider).verifyCert = true;
						}
					}
				}
				// Second pass over the store: each item gets applyCdsFlag, and manual "Other"
				// entries regain the current IMSI cleared above.
				Vector localProviders = MailStore.getInstance()
						.getItemsSortedByDate();
				AccountDescriptor item = null;
				for (int i = 0; i < localProviders.size(); i++) {
					if ((item = (AccountDescriptor) localProviders.elementAt(i)) != null) {
						MailStore.applyCdsFlag(item);
						if (item.accountKey.indexOf(".other.manual") >= 0) {
							if (!item.allowed.contains(currentImsi)) {
								item.allowed.addElement(currentImsi);
							}
						}
					}
				}

				// The IMSI is recorded in the saved ClientConfig only if none is stored yet.
				ClientConfig savedClientConfig = (ClientConfig) MailStore
						.getInstance().getOwner();
				if (savedClientConfig != null) {
					if (StringUtils.isEmpty(savedClientConfig.imsi)) {
						savedClientConfig.imsi = currentImsi;
						savedClientConfig.imsiSource = "";
						MailStore.getInstance().save();
					}
				}

				// After a non-empty list, a field is added to the controller and a generic "Other"
				// provider is appended to the store.
				BaseController.activeController.addField(null, null,
						(short) 4, (short) 10);
				addGenericProvider();
			}

			// Event 529 is posted for every provider-list response, whether or not providers were
			// returned.
			c.getInstance().postEvent(
					Envelope.ofValueWithMode(-1, -1, 529, isOnline));

		} else if (request.typeCode == 533) {

			byte[] xmlData = null;
			Vector providers = null;
			Object obj = null;
			// For a single-account reply only the first provider in provider_list is used, and
			// nothing is posted when the list is missing or empty.
			if (req.retryCount == 200
					&& req.attributes != null) {
				if ((xmlData = (byte[]) req.attributes.get("ccs_data")) != null
						&& xmlData.length > 0) {
					XmlParser.getInstance().parse(xmlData, req, req.typeCode);
				}

				providers = (Vector) req.attributes
						.get("provider_list");
				if (providers != null && providers.size() > 0) {
					AccountDescriptor provider = (AccountDescriptor) providers
							.elementAt(0);
					applyProviderDetails(provider);
				}
			}

		}

		return (short) code;
	}
}
