/*
 * Builds, sends and reads back HTTP requests for a contact service, with each ContactRequest's
 * sessionState choosing the operation. State 2 lists address books, 3 adds a contact, 4 edits one,
 * 5 fetches one stored contact and 6 searches. load assembles the URL, HTTP method and headers,
 * and exportMessage writes an Atom entry body for states 3 and 4. readBytes collects the response,
 * remove reads the response headers into the request (sub code, cookies, auth text), and saveBytes
 * turns the status and parsed body into an Envelope posted to NavigationController. Cookie timing
 * is kept on AuthManager and the per-account Session, and a static counter numbers every request
 * built by load.
 */
package email40.app.addressbook;

import email40.app.auth.AuthManager;
import email40.app.encoding.Base64Coder;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.config.Session;
import email40.app.contacts.ContactLabels;
import email40.app.contacts.Contact2;
import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.SyncManager;
import email40.app.account3.MailStore;
import email40.app.message.Envelope;
import email40.app.message.NavigationController;
import email40.app.log2.Log;
import email40.app.mail.MailUtil;
import email40.app.mail.RequestContext;
import email40.app.net.Cookie;
import email40.app.net.HttpUtil;
import email40.app.mail.Store;
import email40.app.request.ContactRequest;
import email40.app.request.ClientRequest;
import email40.app.request.HttpRequest;
import email40.app.html.AccountStore;
import email40.app.html.EmailUtils;
import email40.app.icons.PhoneInfo;
import email40.app.util.StringUtils;
import email40.app.util.Range;
import email40.app.util.HtmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Singleton Store whose per-request state lives on the ContactRequest passed to each method. The
 * only class-wide state is the instance and the command id counter.
 */
public final class ContactSyncHandler implements Store
{

    private ContactSyncHandler()
    {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ContactSyncHandler getInstance()
    {
        if (instance == null)
        {
            instance = new ContactSyncHandler();
        }
        return instance;
    }

    /**
     * Most Store methods below ignore their arguments and return fixed values; only render,
     * getHeaders and the request-handling methods depend on the request.
     */
    public final int count()
    {
        return 1;
    }

    public final boolean isReadOnly()
    {
        return true;
    }

    public final boolean isOpen()
    {
        return true;
    }

    /**
     * Returns the url field that load assembles, so it reflects the most recent load on that
     * request.
     */
    public final String render(AbstractItem serverConfig, ClientRequest request)
    {
        return ((HttpRequest)request).url;
    }

    public final short findId(ClientRequest request, RequestContext connection)
    {
        return 1;
    }

    public final short allocate(RequestContext connection)
    {
        return 0;
    }

    public final short save(ClientRequest request, RequestContext connection)
    {
        return 0;
    }

    /**
     * Handles a complete response body. retryCount holds the HTTP status code here, and subCode
     * holds the number after the dot in the sub code header, which remove parses. Returns 0 for a
     * cancelled, ignored, empty or 2xx response. Returns 1 after any other status, including the
     * 401 cases that post their own event.
     */
    public final short saveBytes(byte responseBytes[], ClientRequest request, RequestContext connection)
    {
        ContactRequest httpRequest = (ContactRequest)request;
        // A cancelled request returns its connection through AuthManager when one is attached,
        // then drops the response without posting any event.
        if (httpRequest.cancelled)
        {
            if (httpRequest.connection != null)
            {
                AuthManager.getInstance().release(httpRequest);
            }
            return 0;
        }
        // A request already marked complete with a status other than 200 is ignored. This method
        // itself sets status to 201 when the body is empty or the code is below 200.
        if (httpRequest.isComplete() && request.status != 200)
        {
            return 0;
        }
        // No body at all: status becomes 201 and nothing is parsed or posted.
        if (responseBytes == null)
        {
            request.status = 201;
            return 0;
        }
        // The body is decoded as UTF-8 and wrapped in a Range, which every HtmlUtil.find call in
        // the parse methods searches.
        String responseText = StringUtils.fromBytes(responseBytes, "UTF-8");
        Range document = new Range();
        HtmlUtil.init(responseText, document);
        // Example: retryCount 401 with subCode 7 gives the message "HTTP: 401.7".
        request.message = (new StringBuffer()).append("HTTP: ").append(String.valueOf(httpRequest.retryCount)).append(".").append(String.valueOf(httpRequest.subCode)).toString();
        // Any 2xx code: the outcome depends on sessionState. Event 415 is posted when that state's
        // check passes and 416 when it fails.
        if (httpRequest.retryCount >= 200 && httpRequest.retryCount <= 299)
        {
            ContactRequest successRequest = (ContactRequest)request;
            int eventCode = 0;
            // State 2 needs at least one address book entry, 3 needs exactly 201, 4 needs exactly
            // 200, 5 needs the stored contact to be filled, and 6 needs at least one search entry.
            // Any other state leaves eventCode at 0, and that 0 is still posted below.
            switch (successRequest.sessionState)
            {
            case 2:
                if (parseAddressBooks(document, successRequest))
                {
                    eventCode = 415;
                    break;
                }
                eventCode = 416;
                break;

            case 3:
                if (successRequest.retryCount == 201)
                {
                    eventCode = 415;
                    break;
                }
                eventCode = 416;
                break;

            case 4:
                if (successRequest.retryCount == 200)
                {
                    eventCode = 415;
                    break;
                }
                eventCode = 416;
                break;

            case 5:
                if (parseContact(document, successRequest))
                {
                    eventCode = 415;
                    break;
                }
                eventCode = 416;
                break;

            case 6:
                if (parseSearchResults(document, successRequest))
                {
                    eventCode = 415;
                    break;
                }
                // A search that returns no entries still counts as 415 when the sub code is 204.
                if (successRequest.subCode == 204)
                {
                    eventCode = 415;
                    break;
                }
                eventCode = 416;
                break;

            default:
                break;
            }
            // The event carries sequenceNo, the chosen code, sessionState and the request itself.
            Envelope event = Envelope.ofValueWithMode(successRequest.sequenceNo, eventCode, successRequest.sessionState, successRequest);
            NavigationController.getInstance().postEvent(event);
            return 0;
        }
        // Codes 500 to 504 all map to 416. Any other 5xx code posts an event with code 0. The
        // method then returns 1.
        if (httpRequest.retryCount >= 500)
        {
            ContactRequest serverErrorRequest = (ContactRequest)request;
            int eventCode = 0;
            switch (serverErrorRequest.retryCount)
            {
            case 500:
            case 502:
            case 504:
                eventCode = 416;
                break;

            case 501:
                eventCode = 416;
                if (serverErrorRequest.subCode == 1)
                {
                    eventCode = 416;
                }
                break;

            case 503:
                eventCode = 416;
                break;

            default:
                break;
            }
            Envelope event = Envelope.ofValueWithMode(serverErrorRequest.sequenceNo, eventCode, serverErrorRequest.sessionState, serverErrorRequest);
            NavigationController.getInstance().postEvent(event);
        } else
        if (httpRequest.retryCount >= 400)
        {
            ClientRequest failedRequest = request;
            ContactRequest clientErrorRequest = (ContactRequest)request;
            int errorCode = 50002;
            Envelope event = null;
            // For 400, sub codes 1 and 2 give 50017 and every other sub code keeps 50002. The
            // event is built here, so the null check further down skips building another.
            if (clientErrorRequest.retryCount == 400)
            {
                switch (clientErrorRequest.subCode)
                {
                case 1:
                case 2:
                    errorCode = 50017;
                    break;

                default:
                    break;
                }
                event = Envelope.ofFullValue(failedRequest.sequenceNo, 416, failedRequest.replyCode, failedRequest, errorCode);
            } else
            if (clientErrorRequest.retryCount == 401)
            {
                // Reads the lowercase key directly, while remove matches header names in any case.
                // A raw value of exactly "401.7" forces sub code 7 here.
                Object subCodeHeader = clientErrorRequest.parameters.get("x-mm-subcode");
                if ((subCodeHeader instanceof String) && ((String)subCodeHeader).equals("401.7"))
                {
                    clientErrorRequest.subCode = 7;
                }
                switch (clientErrorRequest.subCode)
                {
                // Sub codes 1 to 4: if AuthManager allows another try for this account, the
                // account is marked retrying and 301 is posted; otherwise 303 is posted. Both
                // carry 50001 and return 1, skipping the generic 416 event.
                case 1:
                case 2:
                case 3:
                case 4:
                    {
                        int authErrorCode = 50001;
                        Envelope authEvent;
                        if (AuthManager.getInstance().canRetry(clientErrorRequest, accountIndex(clientErrorRequest)))
                        {
                            AuthManager.getInstance().setRetrying(true, accountIndex(clientErrorRequest));
                            authEvent = Envelope.ofFullValue(clientErrorRequest.sequenceNo, 301, clientErrorRequest.replyCode, clientErrorRequest, authErrorCode);
                        } else
                        {
                            authEvent = Envelope.ofFullValue(failedRequest.sequenceNo, 303, failedRequest.replyCode, failedRequest, authErrorCode);
                        }
                        NavigationController.getInstance().postEvent(authEvent);
                        return 1;
                    }

                // Sub code 7 resets EmailUtils and invalidates the account's session when the
                // account exists. It then posts 207 with 50036 and returns 1. Any other 401 sub
                // code falls through to the generic 416 with 50002.
                case 7:
                    {
                        EmailUtils.reset();
                        AccountInfo account = SyncManager.getInstance().getStore().getAccount(accountIndex(clientErrorRequest));
                        if (account != null)
                        {
                            AuthManager.getInstance().getSession(accountIndex(clientErrorRequest)).invalidate();
                        }
                        NavigationController.getInstance().postEvent(Envelope.ofFullValue(failedRequest.sequenceNo, 207, failedRequest.replyCode, failedRequest, 50036));
                        return 1;
                    }

                default:
                    break;
                }
            } else
            if (clientErrorRequest.retryCount != 402)
            {
                if (clientErrorRequest.retryCount == 403)
                {
                    // 403 with sub codes 1 to 7 gives 50018. Example: 403.5 posts 416 with 50018,
                    // while 403.9 keeps 50002.
                    switch (clientErrorRequest.subCode)
                    {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        errorCode = 50018;
                        break;

                    default:
                        break;
                    }
                } else
                if (clientErrorRequest.retryCount == 404)
                {
                    // 404 with sub codes 1 to 4 gives 50035. Example: 404.3 posts 416 with 50035,
                    // while 404.9 keeps 50002. Codes 405 and above keep 50002.
                    switch (clientErrorRequest.subCode)
                    {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        errorCode = 50035;
                        break;

                    default:
                        break;
                    }
                }
            }
            // Reached for every 4xx code except 400 and the 401 cases that returned above.
            if (event == null)
            {
                event = Envelope.ofFullValue(failedRequest.sequenceNo, 416, failedRequest.replyCode, failedRequest, errorCode);
            }
            if (event != null)
            {
                NavigationController.getInstance().postEvent(event);
            }
        } else
        if (httpRequest.retryCount >= 300)
        {
            ContactRequest redirectRequest = (ContactRequest)request;
            int errorCode = 50002;
            if (redirectRequest.retryCount == 301 && redirectRequest.subCode == 1)
            {
                Envelope event = Envelope.ofFullValue(redirectRequest.sequenceNo, 416, redirectRequest.sessionState, redirectRequest, errorCode);
                NavigationController.getInstance().postEvent(event);
            }
        } else
        {
            // Any code below 200 sets status to 201 and posts event 201.
            request.status = 201;
            Envelope event = Envelope.ofValueWithMode(httpRequest.sequenceNo, 201, request.sessionState, request);
            NavigationController.getInstance().postEvent(event);
        }
        return 1;
    }

    /**
     * Fills an existing stored Contact2 from the first entry of the response, rather than creating
     * a new one. The contact is found by type 8 with the request's name and label, the same lookup
     * load uses for state 5. Returns false when no contact is stored or the body has no entry.
     */
    private static boolean parseContact(Range document, ClientRequest request)
    {
        Range entry = new Range();
        Range link = new Range();
        Range contactElement = new Range();
        Range listElement = new Range();
        Range itemElement = new Range();
        Range content = new Range();
        boolean found = false;
        ContactRequest contactRequest = (ContactRequest)request;
        HtmlUtil.init("", entry);
        HtmlUtil.init("", content);
        Contact2 contact = AccountStore.getInstance().findEntry((short)8, contactRequest.name, contactRequest.label);
        // Only the first entry is read, because find starts at offset 0 and is called once.
        if (contact != null && HtmlUtil.find(document, "entry", 0, entry) >= 0)
        {
            // id and title are overwritten for every found entry. Empty tags therefore replace
            // earlier values with whatever findText returns for a missing tag.
            contact.id = HtmlUtil.findText(entry, "id");
            contact.name = MailUtil.decodeEntities2(HtmlUtil.findText(entry, "title"));
            HtmlUtil.init("", link);
            int linkIndex = 0;
            // Each search starts from an offset derived from the previous match, and the loop ends
            // when find returns a negative index. Only the self, edit and base rels are kept,
            // compared exactly and case-sensitively. load later combines base with self (state 5)
            // or with edit (state 4).
            while ((linkIndex = HtmlUtil.find(entry, "link", link.end + linkIndex, link)) >= 0)
            {
                String rel = HtmlUtil.getAttribute(link, "rel");
                if (rel.compareTo("self") == 0)
                {
                    contact.selfUrl = HtmlUtil.getAttribute(link, "href");
                } else
                if (rel.compareTo("edit") == 0)
                {
                    contact.editUrl = HtmlUtil.getAttribute(link, "href");
                } else
                if (rel.compareTo("base") == 0)
                {
                    contact.baseUrl = HtmlUtil.getAttribute(link, "href");
                }
            }
            HtmlUtil.init("", content);
            // Name, nickname, email and phone fields come only from a content element holding
            // cnt:contact. Without one, the stored contact keeps its previous emails and phones.
            if (HtmlUtil.find(entry, "content", 0, content) >= 0)
            {
                HtmlUtil.init("", contactElement);
                if (HtmlUtil.find(content, "cnt:contact", 0, contactElement) >= 0)
                {
                    HtmlUtil.init("", listElement);
                    if (HtmlUtil.find(contactElement, "cmn:name", 0, listElement) >= 0)
                    {
                        // findText returns raw text, so each name part goes through
                        // decodeEntities2 before it is stored.
                        contact.lastName = MailUtil.decodeEntities2(HtmlUtil.findText(listElement, "cmn:family"));
                        contact.firstName = MailUtil.decodeEntities2(HtmlUtil.findText(listElement, "cmn:given"));
                        contact.middleName = MailUtil.decodeEntities2(HtmlUtil.findText(listElement, "cmn:middle"));
                    }
                    contact.nickname = MailUtil.decodeEntities2(HtmlUtil.findText(contactElement, "cnt:nickname"));
                    HtmlUtil.init("", listElement);
                    // The emails are cleared before the list is read. If the list is present, the
                    // stored emails become exactly what this response holds; if it is absent, they
                    // stay empty.
                    contact.emails.clear();
                    if (HtmlUtil.find(contactElement, "cmn:email-list", 0, listElement) >= 0)
                    {
                        int itemIndex = 0;
                        HtmlUtil.init("", itemElement);
                        // Email items with an empty type attribute are skipped. Items that share a
                        // type are all added under that type.
                        while ((itemIndex = HtmlUtil.find(listElement, "cmn:email", itemElement.limit + itemIndex + 3, itemElement)) >= 0)
                        {
                            String type = HtmlUtil.getAttribute(itemElement, "type");
                            if (type.length() > 0)
                            {
                                String address = HtmlUtil.extractText(itemElement);
                                contact.emails.add(type, address);
                            }
                        }
                    }
                    HtmlUtil.init("", listElement);
                    // Phones follow the same clear-then-fill rule as emails, keyed by each item's
                    // type attribute.
                    contact.phones.clear();
                    if (HtmlUtil.find(contactElement, "cmn:phone-list", 0, listElement) >= 0)
                    {
                        int itemIndex = 0;
                        HtmlUtil.init("", itemElement);
                        while ((itemIndex = HtmlUtil.find(listElement, "cmn:phone", itemElement.limit + itemIndex + 3, itemElement)) >= 0)
                        {
                            String type = HtmlUtil.getAttribute(itemElement, "type");
                            if (type.length() > 0)
                            {
                                String number = HtmlUtil.extractText(itemElement);
                                contact.phones.add(type, number);
                            }
                        }
                    }
                }
            }
            // Every contact filled here is marked starred, whatever the response contained.
            contact.starred = true;
            found = true;
        }
        return found;
    }

    /**
     * Builds a new Contact for each entry and appends it to contacts, so earlier results stay in
     * the vector. Owner and store ids come from the account's AccountDescriptor. Returns false
     * when the request is not a ContactRequest or there are no entries.
     */
    private boolean parseSearchResults(Range document, ClientRequest request)
    {
        Range entry = new Range();
        Range link = new Range();
        Range contactElement = new Range();
        Range listElement = new Range();
        Range itemElement = new Range();
        Range content = new Range();
        boolean found = false;
        if (request instanceof ContactRequest)
        {
            ContactRequest contactRequest = (ContactRequest)request;
            HtmlUtil.init("", entry);
            HtmlUtil.init("", content);
            int entryIndex = 0;
            // The loop walks every entry in the document, in the order they appear.
            while ((entryIndex = HtmlUtil.find(document, "entry", entry.limit + entryIndex + 3, entry)) >= 0)
            {
                // The account and its AccountDescriptor are looked up again for every entry.
                // emailTypeList becomes the first constructor argument and phoneTypeList the
                // second.
                AccountManager accountManager = SyncManager.getInstance().getStore();
                short accountIndex = accountManager.indexOfAccount(request.name);
                AccountInfo account = accountManager.getAccount(accountIndex);
                String ownerId = ((AccountDescriptor)MailStore.getInstance().findItemById(account.providerId)).emailTypeList;
                AccountManager storeAccountManager = SyncManager.getInstance().getStore();
                short storeAccountIndex = storeAccountManager.indexOfAccount(request.name);
                AccountInfo storeAccount = storeAccountManager.getAccount(storeAccountIndex);
                AccountDescriptor storeConfig = (AccountDescriptor)MailStore.getInstance().findItemById(storeAccount.providerId);
                // Each entry gets a fresh Contact2, so these lists are not cleared as they are in
                // parseContact. Unlike parseContact, starred is left as the constructor sets it.
                Contact2 contact = new Contact2(ownerId, storeConfig.phoneTypeList);
                contact.id = HtmlUtil.findText(entry, "id");
                contact.name = MailUtil.decodeEntities2(HtmlUtil.findText(entry, "title"));
                HtmlUtil.init("", link);
                int linkIndex = 0;
                while ((linkIndex = HtmlUtil.find(entry, "link", link.end + linkIndex, link)) >= 0)
                {
                    String rel = HtmlUtil.getAttribute(link, "rel");
                    if (rel.compareTo("self") == 0)
                    {
                        contact.selfUrl = HtmlUtil.getAttribute(link, "href");
                    } else
                    if (rel.compareTo("edit") == 0)
                    {
                        contact.editUrl = HtmlUtil.getAttribute(link, "href");
                    } else
                    if (rel.compareTo("base") == 0)
                    {
                        contact.baseUrl = HtmlUtil.getAttribute(link, "href");
                    }
                }
                HtmlUtil.init("", content);
                if (HtmlUtil.find(entry, "content", 0, content) >= 0)
                {
                    HtmlUtil.init("", contactElement);
                    if (HtmlUtil.find(content, "cnt:contact", 0, contactElement) >= 0)
                    {
                        HtmlUtil.init("", listElement);
                        if (HtmlUtil.find(contactElement, "cmn:name", 0, listElement) >= 0)
                        {
                            contact.lastName = MailUtil.decodeEntities2(HtmlUtil.findText(listElement, "cmn:family"));
                            contact.firstName = MailUtil.decodeEntities2(HtmlUtil.findText(listElement, "cmn:given"));
                            contact.middleName = MailUtil.decodeEntities2(HtmlUtil.findText(listElement, "cmn:middle"));
                        }
                        contact.nickname = MailUtil.decodeEntities2(HtmlUtil.findText(contactElement, "cnt:nickname"));
                        HtmlUtil.init("", listElement);
                        if (HtmlUtil.find(contactElement, "cmn:email-list", 0, listElement) >= 0)
                        {
                            int itemIndex = 0;
                            HtmlUtil.init("", itemElement);
                            while ((itemIndex = HtmlUtil.find(listElement, "cmn:email", itemElement.limit + itemIndex + 3, itemElement)) >= 0)
                            {
                                String type = HtmlUtil.getAttribute(itemElement, "type");
                                if (type.length() > 0)
                                {
                                    String address = HtmlUtil.extractText(itemElement);
                                    contact.emails.add(type, address);
                                }
                            }
                        }
                        HtmlUtil.init("", listElement);
                        if (HtmlUtil.find(contactElement, "cmn:phone-list", 0, listElement) >= 0)
                        {
                            int itemIndex = 0;
                            HtmlUtil.init("", itemElement);
                            while ((itemIndex = HtmlUtil.find(listElement, "cmn:phone", itemElement.limit + itemIndex + 3, itemElement)) >= 0)
                            {
                                String type = HtmlUtil.getAttribute(itemElement, "type");
                                if (type.length() > 0)
                                {
                                    String number = HtmlUtil.extractText(itemElement);
                                    contact.phones.add(type, number);
                                }
                            }
                        }
                    }
                }
                // Results go to attachments2, the vector that callers read for state 6.
                contactRequest.attachments2.addElement(contact);
                found = true;
            }
        }
        return found;
    }

    /**
     * Appends one ContactLabels per entry with its search, add and base links. Returns true when at
     * least one entry was found.
     */
    private static boolean parseAddressBooks(Range document, ClientRequest request)
    {
        Range entry = new Range();
        Range content = new Range();
        Range element = new Range();
        boolean found = false;
        ContactRequest contactRequest = (ContactRequest)request;
        HtmlUtil.init("", entry);
        int entryIndex = 0;
        // Walks every entry. Each one yields an address book, even when it has no usable links or
        // content.
        while ((entryIndex = HtmlUtil.find(document, "entry", entry.limit + entryIndex + 3, entry)) >= 0)
        {
            ContactLabels addressBook = new ContactLabels();
            // The id, the title and the self link are read but not stored on the address book.
            HtmlUtil.findText(entry, "id");
            MailUtil.decodeEntities2(HtmlUtil.findText(entry, "title"));
            HtmlUtil.init("", element);
            int linkIndex = 0;
            while ((linkIndex = HtmlUtil.find(entry, "link", element.end + linkIndex, element)) >= 0)
            {
                String rel = HtmlUtil.getAttribute(element, "rel");
                if (rel.compareTo("self") == 0)
                {
                    HtmlUtil.getAttribute(element, "href");
                } else
                if (rel.compareTo("search") == 0)
                {
                    // load resolves searchUrl for state 6 and addUrl for state 3 against baseUrl,
                    // through resolveUrl.
                    addressBook.searchUrl = HtmlUtil.getAttribute(element, "href");
                } else
                if (rel.compareTo("add") == 0)
                {
                    addressBook.addUrl = HtmlUtil.getAttribute(element, "href");
                } else
                if (rel.compareTo("base") == 0)
                {
                    addressBook.baseUrl = HtmlUtil.getAttribute(element, "href");
                }
            }
            HtmlUtil.init("", content);
            // The content type is lowercased before the comparison, so its case does not matter.
            // The name is set only when that type matches and a cnt:addressbook element is
            // present, taken from the element's function attribute.
            if (HtmlUtil.find(entry, "content", 0, content) >= 0 && HtmlUtil.getAttribute(content, "type").toLowerCase().compareTo("application/x-mm-contact+xml") == 0)
            {
                HtmlUtil.init("", element);
                if (HtmlUtil.find(content, "cnt:addressbook", 0, element) >= 0)
                {
                    addressBook.name = HtmlUtil.getAttribute(element, "function");
                }
            }
            // Appended to groups, so address books from earlier responses on the same request
            // remain.
            contactRequest.groups.addElement(addressBook);
            found = true;
        }
        return found;
    }

    /**
     * Copies the stream one byte at a time into memory. The request argument is not used.
     */
    public final byte[] readBytes(InputStream inputStream, long length, ClientRequest request) throws IOException
    {
        int i = 0;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        // A length of -1 means the size is unknown, so bytes are read until the stream reports end
        // of data.
        if (length == -1L)
        {
            do
            {
                int value;
                if ((value = dataInputStream.read()) == -1)
                {
                    break;
                }
                outputStream.write(value);
            } while (true);
        } else
        {
            // The loop counts read calls, not bytes stored, and skips a -1 result. Example: length
            // 10 on a 6-byte stream returns 6 bytes after 10 calls.
            for (; (long)i < length; i++)
            {
                int value;
                if ((value = dataInputStream.read()) != -1)
                {
                    outputStream.write(value);
                }
            }

        }
        return outputStream.toByteArray();
    }

    /**
     * Despite its name, this method reads the response headers stored in the request's parameters.
     * It updates the sub code, the nic and pic cookies, and payloadText. Hashtable enumeration
     * order is unspecified, so the auth text and URL are collected first and combined only after
     * the loop.
     */
    public final void remove(ClientRequest request)
    {
        ContactRequest httpRequest = (ContactRequest)request;
        Enumeration enumeration = httpRequest.parameters.keys();
        String authText = null;
        String authUrl = null;
        while (enumeration.hasMoreElements())
        {
            String headerKey = (String)enumeration.nextElement();
            // Names are lowercased for matching, so any casing of a header is recognised. Values
            // are still fetched with the original key.
            String headerName = headerKey.toLowerCase();
            if (headerName.compareTo("set-cookie") == 0)
            {
                String headerValue = (String)httpRequest.parameters.get(headerKey);
                Cookie cookie = HttpUtil.parseCookie((new StringBuffer()).append(" ").append(headerValue).toString());
                if (cookie.name.compareTo("nic") == 0)
                {
                    ClientConfig clientConfig = (ClientConfig)MailStore.getInstance().getOwner();
                    // The nic cookie is held on the AuthManager singleton and shared by every
                    // account. The time is kept in seconds so load can compare nicTime plus
                    // nicMaxAge with the current second.
                    AuthManager.getInstance().nicCookie = cookie.value;
                    AuthManager.getInstance().nicMaxAge = cookie.maxAge;
                    AuthManager.getInstance().nicTime = System.currentTimeMillis() / 1000L;
                    continue;
                }
                if (cookie.name.compareTo("pic") == 0)
                {
                    // The pic cookie belongs to the request's account Session, with the same
                    // seconds-based timing. load sends it whenever AuthManager reports a session
                    // for that account.
                    AccountManager accountManager = SyncManager.getInstance().getStore();
                    AccountInfo account = accountManager.getAccount(accountIndex(httpRequest));
                    Session session = AuthManager.getInstance().getSession(accountIndex(httpRequest));
                    session.setPic(cookie.value);
                    session.picTime = System.currentTimeMillis() / 1000L;
                    session.picMaxAge = cookie.maxAge;
                }
                continue;
            }
            if (headerName.compareTo("x-mm-subcode") == 0)
            {
                String headerValue = (String)httpRequest.parameters.get(headerKey);
                int dotIndex;
                // The text after the last dot is parsed. Example: "401.7" gives 7. A value with no
                // dot, or with its only dot at position 0, is skipped.
                if (headerValue != null && (dotIndex = headerValue.lastIndexOf('.')) > 0)
                {
                    String subCodeText = headerValue.substring(dotIndex + 1);
                    try
                    {
                        httpRequest.subCode = Integer.parseInt(subCodeText);
                    }
                    catch (Exception exception)
                    {
                        // not a number: the sub code stays as it was
                    }
                }
                continue;
            }
            if (headerName.compareTo("x-oznokia-auth-text") == 0)
            {
                // The header is decoded from MIME encoded words and given a trailing newline, and
                // it is kept only when the result is not empty.
                String headerValue = MailUtil.decodeMimeWords((String)httpRequest.parameters.get(headerKey));
                if (StringUtils.isNotEmpty(headerValue))
                {
                    authText = (new StringBuffer()).append(headerValue).append("\n").toString();
                }
                continue;
            }
            String headerValue;
            if (headerName.compareTo("x-oznokia-auth-url") == 0 && StringUtils.isNotEmpty(headerValue = (String)httpRequest.parameters.get(headerKey)))
            {
                authUrl = headerValue;
            }
        }
        // Auth text is stored only when present. With a URL, a <URL/> marker becomes a
        // URLSTART/URLSEP/URLEND triple whose label is the URL itself; otherwise a
        // <URL>label</URL> span becomes that triple with its own label. Example: "Go
        // <URL>here</URL>" with URL U becomes "Go <URLSTART>U<URLSEP>here<URLEND>".
        if (StringUtils.isNotEmpty(authText))
        {
            if (StringUtils.isNotEmpty(authUrl))
            {
                if (authText.indexOf("<URL/>") > -1)
                {
                    authText = StringUtils.replace(authText, "<URL/>", (new StringBuffer()).append("<URLSTART>").append(authUrl).append("<URLSEP>").append(authUrl).append("<URLEND>").toString());
                } else
                {
                    int startIndex;
                    int endIndex;
                    if ((startIndex = authText.indexOf("<URL>")) > -1 && (endIndex = authText.indexOf("</URL>")) > -1)
                    {
                        // The label is the text between the first <URL> and the first </URL>. The
                        // whole tagged span, tags included, is then replaced.
                        String linkText = authText.substring(startIndex + "<URL>".length(), endIndex);
                        authText = StringUtils.replace(authText, authText.substring(startIndex, endIndex + "</URL>".length()), (new StringBuffer()).append("<URLSTART>").append(authUrl).append("<URLSEP>").append(linkText).append("<URLEND>").toString());
                    }
                }
                request.payloadText = authText;
                return;
            }
            // Without a URL, the auth text is stored unchanged, marker tags included.
            request.payloadText = authText;
        }
    }

    /**
     * Contact requests have no attachment data, so nothing is written.
     */
    public final void writeAttachment(OutputStream outputStream, ClientRequest request)
    {
    }

    /**
     * Writes a body only for states 3 and 4 with a ContactRequest; every other case writes
     * nothing. The body is an Atom entry holding a cnt:contact element. Any failure, including an
     * IOException from the stream, leaves through rethrow without being wrapped.
     */
    public final void exportMessage(OutputStream outputStream, ClientRequest request)
    {
        try
        {
            String body = "";
            String contactXml = "";
            String nameParts = "";
            boolean hasName = false;
            if (request != null)
            {
                // The account found by the request's name supplies the AccountDescriptor, whose
                // useFullName flag decides how the name is written.
                AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(request.name);
                AccountDescriptor serverConfig = (AccountDescriptor)MailStore.getInstance().findItemById(account.providerId);
                if (request.sessionState == 3 || request.sessionState == 4)
                {
                    if (!(request instanceof ContactRequest))
                    {
                        return;
                    }
                    ContactRequest contactRequest = (ContactRequest)request;
                    if (!serverConfig.useFullName)
                    {
                        // fieldFlags bit 1 adds the given name and bit 2 the family name. Example:
                        // flags 3 give
                        // <cmn:name><cmn:given>…</cmn:given><cmn:family>…</cmn:family></cmn:name>.
                        // With neither bit set, no name element is written.
                        if ((contactRequest.fieldFlags & 1) != 0)
                        {
                            String given = (new StringBuffer()).append("<cmn:given>").append(escapeXml(contactRequest.account.firstName)).append("</").append("cmn:given").append(">").toString();
                            nameParts = (new StringBuffer()).append(nameParts).append(given).toString();
                            hasName = true;
                        }
                        if ((contactRequest.fieldFlags & 2) != 0)
                        {
                            String family = (new StringBuffer()).append("<cmn:family>").append(escapeXml(contactRequest.account.lastName)).append("</").append("cmn:family").append(">").toString();
                            nameParts = (new StringBuffer()).append(nameParts).append(family).toString();
                            hasName = true;
                        }
                        if (hasName)
                        {
                            contactXml = (new StringBuffer()).append("<cmn:name>").append(nameParts).append("</").append("cmn:name").append(">").toString();
                        }
                    } else
                    {
                        // In full-name mode, buildFullName refreshes account.name first, and bits
                        // 1 and 2 are ignored.
                        contactRequest.account.buildFullName();
                        contactXml = (new StringBuffer()).append("<cmn:fullname>").append(escapeXml(contactRequest.account.name)).append("</").append("cmn:fullname").append(">").toString();
                    }
                    String emailItems = "";
                    // Bit 8 writes every address of every email type as one element followed by a
                    // newline. The list wrapper is added only when at least one item exists, and
                    // items follow the Hashtable's key enumeration order.
                    if ((contactRequest.fieldFlags & 8) != 0)
                    {
                        Enumeration enumeration = contactRequest.account.emails.keys();
                        while (enumeration.hasMoreElements())
                        {
                            String type = (String)enumeration.nextElement();
                            Vector vector = contactRequest.account.emails.get(type);
                            for (int j = 0; j < vector.size(); j++)
                            {
                                String address = (String)vector.elementAt(j);
                                String item = (new StringBuffer()).append("<cmn:email type=\"").append(escapeXml(type)).append("\">").append(escapeXml(address)).append("</").append("cmn:email").append(">\n").toString();
                                emailItems = (new StringBuffer()).append(emailItems).append(item).toString();
                            }
                        }
                        if (emailItems.length() > 0)
                        {
                            String emailList = (new StringBuffer()).append("<cmn:email-list>").append(emailItems).append("</").append("cmn:email-list").append(">\n").toString();
                            contactXml = (new StringBuffer()).append(contactXml).append(emailList).toString();
                        }
                    }
                    String phoneItems = "";
                    // Bit 0x10 does the same for phone numbers. An empty phone table writes no
                    // phone-list element.
                    if ((contactRequest.fieldFlags & 0x10) != 0)
                    {
                        Enumeration enumeration = contactRequest.account.phones.keys();
                        while (enumeration.hasMoreElements())
                        {
                            String type = (String)enumeration.nextElement();
                            Vector vector = contactRequest.account.phones.get(type);
                            for (int j = 0; j < vector.size(); j++)
                            {
                                String number = (String)vector.elementAt(j);
                                String item = (new StringBuffer()).append("<cmn:phone type=\"").append(escapeXml(type)).append("\">").append(escapeXml(number)).append("</").append("cmn:phone").append(">\n").toString();
                                phoneItems = (new StringBuffer()).append(phoneItems).append(item).toString();
                            }
                        }
                        if (phoneItems.length() > 0)
                        {
                            String phoneList = (new StringBuffer()).append("<cmn:phone-list>").append(phoneItems).append("</").append("cmn:phone-list").append(">\n").toString();
                            contactXml = (new StringBuffer()).append(contactXml).append(phoneList).toString();
                        }
                    }
                    // The timestamp uses the UTC Calendar fields for weekday, day, month, year,
                    // hour, minute and second. Numbers are not zero-padded, so minute 7 appears as
                    // "7". Only the add body uses it.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    String updated = (new StringBuffer()).append("").append(new String[] {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}[calendar.get(7) - 1]).append(", ").append(calendar.get(5)).append(" ").append(new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"}[calendar.get(2)]).append(" ").append(calendar.get(1)).append(" ").append(calendar.get(11)).append(":").append(calendar.get(12)).append(":").append(calendar.get(13)).toString();
                    String declaration;
                    // Only the add body begins with an XML declaration.
                    if (request.sessionState == 3)
                    {
                        declaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
                    } else
                    {
                        declaration = "";
                    }
                    String entryStart = (new StringBuffer()).append(declaration).append("<entry xmlns=\"http://www.w3.org/2005/Atom\" ").append("xmlns:cnt=\"urn:mm-contact\" xmlns:cmn=\"urn:mm-common\">").toString();
                    String header;
                    // Add sends an empty id plus the timestamp, and declares version=1.0 in the
                    // content type. Edit sends the escaped contact id with an empty updated
                    // element and no version.
                    if (request.sessionState == 3)
                    {
                        String withId = (new StringBuffer()).append(entryStart).append("<id/>").toString();
                        String withUpdated = (new StringBuffer()).append(withId).append("<updated>").append(updated).append("</updated>").toString();
                        header = (new StringBuffer()).append(withUpdated).append("<title/><author><name/></author><content type=\"application/x-mm-contact+xml;version=1.0\"><cnt:contact>").toString();
                    } else
                    {
                        String withId = (new StringBuffer()).append(entryStart).append("<id>").append(escapeXml(contactRequest.account.id)).append("</id>").toString();
                        String withUpdated = (new StringBuffer()).append(withId).append("<updated/>").toString();
                        header = (new StringBuffer()).append(withUpdated).append("<title/><author><name/></author><content type=\"application/x-mm-contact+xml\"><cnt:contact>").toString();
                    }
                    body = (new StringBuffer()).append(header).append(contactXml).append("</cnt:contact></content></entry>").toString();
                }
            }
            // An empty body writes nothing. The logging below runs only when the Log has a handler
            // attached.
            if (StringUtils.isNotEmpty(body))
            {
                byte bodyBytes[] = StringUtils.toBytes(body.toString(), "UTF-8");
                if (Log.getInstance().hasHandler())
                {
                    Log.getInstance().log(null, "MMTHandler.sendRequestBody(): request to be sent: ");
                    Log.getInstance().log(null, bodyBytes);
                    Log.getInstance().log(null, (new StringBuffer()).append("MMTHandler.sendRequestBody(): Num of bytes written: ").append(bodyBytes.length).toString());
                }
                outputStream.write(bodyBytes);
            }
        }
        catch (Throwable throwable)
        {
            // Checked exceptions pass through unchanged, so callers see the original exception
            // type.
            throw rethrow(throwable);
        }
    }

    /**
     * A null input returns null. Five characters are replaced, so A&B "x" becomes A&amp;B
     * &quot;x&quot;.
     */
    private static String escapeXml(String text)
    {
        if (text == null)
        {
            return null;
        }
        // The buffer starts at the input length and grows as entities make the text longer.
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
            case '&':
                buffer.append("&amp;");
                break;

            case '<':
                buffer.append("&lt;");
                break;

            case '>':
                buffer.append("&gt;");
                break;

            case '"':
                buffer.append("&quot;");
                break;

            case '\'':
                buffer.append("&apos;");
                break;

            default:
                buffer.append(c);
                break;
            }
        }
        return buffer.toString();
    }

    /**
     * Only the exact, case-sensitive name "Authorization" matches.
     */
    public final boolean exists(String headerName)
    {
        return "Authorization".equals(headerName);
    }

    /**
     * Returns "" when either part is empty. Otherwise path is returned as is, unless it starts
     * with '.'; then that dot is replaced by base, with a leading '~' on base removed. Example:
     * base "~/contacts" and path "./7" give "/contacts/7", while path "7" gives "7".
     */
    private static String resolveUrl(String base, String path)
    {
        String result = "";
        if (base.length() > 0 && path.length() > 0)
        {
            int dotIndex = path.indexOf(".");
            int tildeIndex = base.indexOf("~");
            result = path;
            String prefix;
            if (tildeIndex == 0)
            {
                prefix = base.substring(1, base.length());
            } else
            {
                prefix = base;
            }
            if (dotIndex == 0)
            {
                result = (new StringBuffer()).append(prefix).append(path.substring(1, path.length())).toString();
            }
        }
        return result;
    }

    /**
     * Builds the request URL as endpoint, service path, descriptor path, operation path and
     * optional query, adding a '/' between parts where one is missing. It then sets the HTTP
     * version, agent, method and a fresh header table. Example: endpoint E, service path S,
     * descriptor path P and state 2 give E/S/P/contact/addressbook.
     */
    public final ClientRequest load(ClientRequest request, RequestContext connection)
    {
        ContactRequest httpRequest = (ContactRequest)request;
        AccountManager accountManager = SyncManager.getInstance().getStore();
        AccountInfo account = accountManager.getAccount(accountIndex(httpRequest));
        ContactLabels addressBook = AccountStore.getInstance().getDefaultFolder(httpRequest.name);
        MailStore application = MailStore.getInstance();
        String path = "";
        String query = "";
        AccountDescriptor serverConfig = (AccountDescriptor)application.findItemById(account.providerId);
        // The url is rebuilt from the endpoint on every call, so an earlier value is replaced
        // rather than extended.
        httpRequest.url = serverConfig.endpoint;
        if (httpRequest.url.charAt(httpRequest.url.length() - 1) != '/')
        {
            httpRequest.url = (new StringBuffer()).append(httpRequest.url).append("/").toString();
        }
        String servicePath = AuthManager.getInstance().getSession(accountIndex(httpRequest)).servicePath;
        httpRequest.url = (new StringBuffer()).append(httpRequest.url).append(servicePath).toString();
        // Only states 2 to 6 get an operation path or query. State 1 and any other state produce
        // just the base URL.
        if (httpRequest.sessionState == 2 || httpRequest.sessionState == 5 || httpRequest.sessionState == 6 || httpRequest.sessionState == 3 || httpRequest.sessionState == 4)
        {
            switch (httpRequest.sessionState)
            {
            case 2:
                path = (new StringBuffer()).append(path).append("contact/addressbook").toString();
                break;

            // Add resolves the default address book's add link. cmd=add is appended even when
            // there is no default book and the path stays empty.
            case 3:
                if (addressBook != null)
                {
                    path = resolveUrl(addressBook.baseUrl, addressBook.addUrl);
                }
                query = (new StringBuffer()).append(query).append("cmd=add").toString();
                break;

            // Edit resolves the contact's own base and edit links, which parseContact or
            // parseSearchResults stored. It still requires a default address book to exist.
            case 4:
                if (addressBook != null && httpRequest instanceof ContactRequest)
                {
                    ContactRequest contactRequest = (ContactRequest)httpRequest;
                    path = resolveUrl(contactRequest.account.baseUrl, contactRequest.account.editUrl);
                }
                query = (new StringBuffer()).append(query).append("cmd=edit").toString();
                break;

            // Fetch looks up the stored contact with the same type 8, name and label key that
            // parseContact later fills.
            case 5:
                {
                    ContactRequest contactRequest = (ContactRequest)httpRequest;
                    Contact2 contact = AccountStore.getInstance().findEntry((short)8, contactRequest.name, contactRequest.label);
                    if (addressBook != null && contact != null)
                    {
                        path = resolveUrl(contact.baseUrl, contact.selfUrl);
                    }
                    break;
                }

            // Search resolves the default book's search link and uses the first recipient as the
            // term when it is a String; the c value comes from rank. Example: term "a" gives
            // t=a&c=<rank>&fg=em&st=sw, while "ann" gives st=contains. The length is measured
            // after URL encoding.
            case 6:
                {
                    if (addressBook != null)
                    {
                        path = resolveUrl(addressBook.baseUrl, addressBook.searchUrl);
                    }
                    ContactRequest contactRequest = (ContactRequest)httpRequest;
                    if (contactRequest.recipients.elementAt(0) instanceof String)
                    {
                        String term = (String)contactRequest.recipients.elementAt(0);
                        String encodedTerm = StringUtils.encodeUrl(term);
                        // a single character is matched as a prefix, longer terms anywhere
                        String matchMode = "sw";
                        if (encodedTerm.length() > 1)
                        {
                            matchMode = "contains";
                        }
                        query = (new StringBuffer()).append("t=").append(encodedTerm).append("&c=").append(contactRequest.rank).append("&fg=em&st=").append(matchMode).toString();
                        StringUtils.isNotEmpty(encodedTerm);
                    }
                    break;
                }

            default:
                break;
            }
        }
        if (httpRequest.url.charAt(httpRequest.url.length() - 1) != '/')
        {
            httpRequest.url = (new StringBuffer()).append(httpRequest.url).append("/").toString();
        }
        httpRequest.url = (new StringBuffer()).append(httpRequest.url).append(serverConfig.path).toString();
        // A '/' is inserted before the operation path only when the path is not empty and does not
        // already begin with one.
        if (path.length() > 0 && path.charAt(0) != '/')
        {
            httpRequest.url = (new StringBuffer()).append(httpRequest.url).append("/").toString();
        }
        httpRequest.url = (new StringBuffer()).append(httpRequest.url).append(path).toString();
        if (query.length() > 0)
        {
            httpRequest.url = (new StringBuffer()).append(httpRequest.url).append("?").toString();
            httpRequest.url = (new StringBuffer()).append(httpRequest.url).append(query).toString();
        }
        ContactRequest headerRequest = (ContactRequest)request;
        if (headerRequest != null)
        {
            AccountManager headerAccountManager = SyncManager.getInstance().getStore();
            AuthManager.getInstance().hasSession(accountIndex(headerRequest));
            // Each call installs a new header table, so headers from an earlier load on the same
            // request are dropped.
            headerRequest.httpVersion = "HTTP/1.1";
            headerRequest.userAgent = "MOBILEEMAIL";
            headerRequest.headers = new Hashtable();
            ClientConfig clientConfig = (ClientConfig)MailStore.getInstance().getOwner();
            // with a public key the identifying headers and credentials are sent encrypted
            boolean encryptHeaders = StringUtils.isNotEmpty(clientConfig.accessKey);
            // States 2, 5 and 6 use GET with an Accept header; states 3 and 4 use POST with a
            // Content-Type header. Any other state gets neither header. The verb is appended to
            // whatever the method field already holds.
            if (headerRequest.sessionState != 2 && headerRequest.sessionState != 6 && headerRequest.sessionState != 5)
            {
                if (headerRequest.sessionState == 3 || headerRequest.sessionState == 4)
                {
                    headerRequest.method = (new StringBuffer()).append(headerRequest.method).append("POST").toString();
                    headerRequest.headers.put("Content-Type", "application/x-mm-contact+atom;version=1.0");
                }
            } else
            {
                headerRequest.method = (new StringBuffer()).append(headerRequest.method).append("GET").toString();
                headerRequest.headers.put("Accept", "application/x-mm-contact+atom;version=1.0");
            }
            // The phone number, IMEI and IMSI are read only when the store has a listener. Without
            // one, none of them is sent.
            PhoneInfo deviceInfo = (PhoneInfo) MailStore.getInstance().getListener();
            String msisdn = null;
            String imei = null;
            String imsi = null;
            if (deviceInfo != null)
            {
                msisdn = deviceInfo.getMsisdn();
                imei = deviceInfo.getImei();
                imsi = MailStore.getInstance().getListener().getImsi();
            }
            // All present identifiers go into one table, which is formatted and passed to
            // EmailUtils.decrypt with the access key. If the result is empty, no identity header
            // is sent at all.
            if (encryptHeaders)
            {
                Hashtable identityHeaders = new Hashtable();
                if (StringUtils.isNotEmpty(msisdn))
                {
                    identityHeaders.put("MSISDN", msisdn);
                }
                if (StringUtils.isNotEmpty(imei))
                {
                    identityHeaders.put("x-Oz-imei", imei);
                }
                if (StringUtils.isNotEmpty(imsi))
                {
                    identityHeaders.put("x-Oz-imsi", imsi);
                }
                String encrypted = EmailUtils.decrypt(clientConfig.accessKey, EmailUtils.formatHeaders(identityHeaders));
                if (StringUtils.isNotEmpty(encrypted))
                {
                    String headerValue = (new StringBuffer()).append("rsa ").append(encrypted).toString();
                    headerRequest.headers.put("x-oz-headercrypt", headerValue);
                }
            } else
            {
                if (StringUtils.isNotEmpty(msisdn))
                {
                    headerRequest.headers.put("MSISDN", msisdn);
                }
                if (StringUtils.isNotEmpty(imei))
                {
                    headerRequest.headers.put("x-Oz-imei", imei);
                }
                if (StringUtils.isNotEmpty(imsi))
                {
                    headerRequest.headers.put("x-Oz-imsi", imsi);
                }
            }
            // The client id is the version string with a fixed prefix, URL-encoded before it is
            // set.
            String clientId = (new StringBuffer()).append("ozmail:").append(MailStore.getInstance().getVersionString()).toString();
            headerRequest.headers.put("x-mm-clientid", StringUtils.encodeUrl(clientId));
            // Every load call takes the next number from the static counter, which is shared by
            // all requests. The first request gets 20000.
            String commandId = Integer.toString(nextCommandId++);
            headerRequest.headers.put("x-mm-commandid", commandId);
            String deviceModel = null;
            String platformInfo[];
            // The device model is the second entry from getFields, used only when at least two
            // entries exist.
            if (deviceInfo != null && (platformInfo = deviceInfo.getFields()).length > 1)
            {
                deviceModel = platformInfo[1];
            }
            if (StringUtils.isNotEmpty(deviceModel))
            {
                headerRequest.headers.put("x-Oz-deviceModel", deviceModel);
            }
            String homeNetworkId;
            if (deviceInfo != null && StringUtils.isNotEmpty(homeNetworkId = deviceInfo.getHomeNetworkId()))
            {
                headerRequest.headers.put("x-Oz-HomeNetworkId", homeNetworkId);
            }
            String currentNetworkId;
            if (deviceInfo != null && StringUtils.isNotEmpty(currentNetworkId = deviceInfo.getNetworkId()))
            {
                headerRequest.headers.put("x-Oz-CurrentNetworkId", currentNetworkId);
            }
            StringBuffer cookieBuffer = new StringBuffer();
            // Example: nicTime 1000 with nicMaxAge 300 is sent until the current second reaches
            // 1300. After that, the fields are cleared to "" and -1, so later calls skip the nic
            // cookie entirely.
            if (StringUtils.isNotEmpty(AuthManager.getInstance().nicCookie))
            {
                // the nic cookie is sent only while it has not expired
                if (AuthManager.getInstance().nicTime + AuthManager.getInstance().nicMaxAge > System.currentTimeMillis() / 1000L)
                {
                    cookieBuffer.append("nic=").append(AuthManager.getInstance().nicCookie);
                } else
                {
                    AuthManager.getInstance().nicCookie = "";
                    AuthManager.getInstance().nicTime = -1L;
                    AuthManager.getInstance().nicMaxAge = -1L;
                }
            }
            AccountInfo headerAccount = headerAccountManager.getAccount(accountIndex(headerRequest));
            Session session = AuthManager.getInstance().getSession(accountIndex(headerRequest));
            // With an account session, the pic cookie is sent and no Authorization header is
            // added. Without one, a stored password yields credentials of user:password, where the
            // user is userName or, if that is empty, userId.
            if (AuthManager.getInstance().hasSession(accountIndex(headerRequest)))
            {
                if (cookieBuffer.length() > 0)
                {
                    cookieBuffer.append(";");
                }
                cookieBuffer.append("pic=").append(session.getPic());
            } else
            if (StringUtils.isNotEmpty(headerAccount.getPassword()))
            {
                String userPart = (new StringBuffer()).append("").append(StringUtils.isNotEmpty(headerAccount.userName) ? headerAccount.userName : headerAccount.userId).toString();
                String userWithColon = (new StringBuffer()).append(userPart).append(":").toString();
                String credentials = (new StringBuffer()).append(userWithColon).append(headerAccountManager.getAccount(accountIndex(headerRequest)).getPassword()).toString();
                if (encryptHeaders)
                {
                    String encrypted;
                    if (StringUtils.isNotEmpty(encrypted = EmailUtils.decrypt(clientConfig.accessKey, credentials)))
                    {
                        headerRequest.headers.put("Authorization", (new StringBuffer()).append(" basicrsa ").append(encrypted).toString());
                    }
                } else
                {
                    String encoded;
                    // Plain mode sends Basic with Base64 of the platform-default bytes. Example:
                    // user "ann" and password "pw" give "Basic YW5uOnB3".
                    if (StringUtils.isNotEmpty(encoded = Base64Coder.encode(credentials.getBytes())))
                    {
                        headerRequest.headers.put("Authorization", (new StringBuffer()).append("Basic ").append(encoded).toString());
                    }
                }
            }
            // The cookie header is always set, even when empty. Both encoding headers are set to
            // empty strings.
            headerRequest.headers.put("cookie", cookieBuffer.toString());
            headerRequest.headers.put("Accept-Encoding", "");
            headerRequest.headers.put("Content-Encoding", "");
        }
        return request;
    }

    /**
     * Returns 0 only for states 3 and 4, the two states for which exportMessage writes a body.
     * Every other state returns 1.
     */
    public final int sizeOf(ClientRequest request)
    {
label0:
        {
            if (request.sessionState != 2 && request.sessionState != 1 && request.sessionState != 5 && request.sessionState != 6)
            {
                break label0;
            }
            return 1;
        }
        if (request.sessionState == 3 || request.sessionState == 4)
        {
            return 0;
        } else
        {
            return 1;
        }
    }

    /**
     * Returns the table that load replaces on each call.
     */
    public final Hashtable getHeaders(ClientRequest request)
    {
        return ((HttpRequest)request).headers;
    }

    /**
     * Resolves the account index from the request's name on every call, and many methods here call
     * it several times per request.
     */
    private static short accountIndex(ClientRequest request)
    {
        return SyncManager.getInstance().getStore().indexOfAccount(request.name);
    }

    public final short nextId()
    {
        return 3;
    }

    // lets checked exceptions from the stream pass through a method that does not declare them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // unchanged. The RuntimeException return type lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    /**
     * Set once by getInstance and never cleared.
     */
    private static ContactSyncHandler instance = null;
    /**
     * Shared by every request built by load, starting at 20000 and incremented after each use.
     */
    private static int nextCommandId = 20000;

}
