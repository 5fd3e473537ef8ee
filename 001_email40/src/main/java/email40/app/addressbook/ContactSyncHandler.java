package email40.app.addressbook;

import email40.app.auth.AuthManager;
import email40.app.encoding.Base64Coder;
import email40.app.config.ClientConfig;
import email40.app.config.ContactServerConfig;
import email40.app.config.Session;
import email40.app.contacts.AddressBook;
import email40.app.contacts.Contact;
import email40.app.core.Account;
import email40.app.account3.AccountManager;
import email40.app.core.AppContext;
import email40.app.account3.MailStore;
import email40.app.core.ServerConfig;
import email40.app.event.Event;
import email40.app.event.EventQueue;
import email40.app.log2.Log;
import email40.app.net.Connection;
import email40.app.net.Cookie;
import email40.app.net.HttpUtil;
import email40.app.net.ProtocolHandler;
import email40.app.request.ContactRequest;
import email40.app.request.HttpRequest;
import email40.app.service.ContactStore;
import email40.app.service.HeaderCrypt;
import email40.app.transport.ConnectionTypes;
import email40.app.transport.Request;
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
 * HTTP protocol handler for the contact server. It builds the URL and headers for each command,
 * writes Atom entries for add and edit, and parses Atom responses into contacts and address books
 * before posting events.
 */
public final class ContactSyncHandler implements ProtocolHandler
{

    private ContactSyncHandler()
    {
    }

    public static ContactSyncHandler getInstance()
    {
        if (instance == null)
        {
            instance = new ContactSyncHandler();
        }
        return instance;
    }

    public final int getPriority()
    {
        return 1;
    }

    public final boolean isPersistent()
    {
        return true;
    }

    public final boolean isAvailable()
    {
        return true;
    }

    public final String getUrl(ServerConfig serverConfig, Request request)
    {
        return ((HttpRequest)request).url;
    }

    public final short onConnected(Request request, Connection connection)
    {
        return 1;
    }

    public final short onTransportError(Connection connection)
    {
        return 0;
    }

    public final short onClosed(Request request, Connection connection)
    {
        return 0;
    }

    /**
     * Every status except a 2xx returns 1.
     */
    public final short handleResponse(byte responseBytes[], Request request, Connection connection)
    {
        HttpRequest httpRequest = (HttpRequest)request;
        // A cancelled request posts no event; its connection is released through AuthManager only
        // when one is attached.
        if (httpRequest.cancelled)
        {
            if (httpRequest.connection != null)
            {
                AuthManager.getInstance().release(httpRequest);
            }
            return 0;
        }
        // A request that already completed with a state other than 200 gets no second event.
        if (httpRequest.isCompleted() && request.state != 200)
        {
            return 0;
        }
        // A null body returns before the status code is looked at, so no event is posted whatever
        // the status was.
        if (responseBytes == null)
        {
            request.state = 201;
            return 0;
        }
        String responseText = StringUtils.fromBytes(responseBytes, "UTF-8");
        Range document = new Range();
        HtmlUtil.init(responseText, document);
        // For example, status 401 with sub code 7 gives "HTTP: 401.7".
        request.statusText = (new StringBuffer()).append("HTTP: ").append(String.valueOf(httpRequest.statusCode)).append(".").append(String.valueOf(httpRequest.subCode)).toString();
        if (httpRequest.statusCode >= 200 && httpRequest.statusCode <= 299)
        {
            HttpRequest successRequest = (HttpRequest)request;
            int eventCode = 0;
            // Event 415 follows a command's success test and 416 its failure. Command 2 needs at
            // least one address book entry, 3 (add) only status 201, 4 (edit) only status 200, and
            // 5 a stored contact with an entry. For 6, a search with no entries still counts when
            // the sub code is 204.
            switch (successRequest.command)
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
                if (successRequest.statusCode == 201)
                {
                    eventCode = 415;
                    break;
                }
                eventCode = 416;
                break;

            case 4:
                if (successRequest.statusCode == 200)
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
                if (successRequest.subCode == 204)
                {
                    eventCode = 415;
                    break;
                }
                eventCode = 416;
                break;

            // Other commands still post an event, with code 0.
            default:
                break;
            }
            Event event = Event.create(successRequest.requestId, eventCode, successRequest.command, successRequest);
            EventQueue.getInstance().post(event);
            return 0;
        }
        // Statuses 500 to 504 post 416; other statuses of 500 and above post event code 0.
        if (httpRequest.statusCode >= 500)
        {
            HttpRequest serverErrorRequest = (HttpRequest)request;
            int eventCode = 0;
            switch (serverErrorRequest.statusCode)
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
            Event event = Event.create(serverErrorRequest.requestId, eventCode, serverErrorRequest.command, serverErrorRequest);
            EventQueue.getInstance().post(event);
        } else
        if (httpRequest.statusCode >= 400)
        {
            // Every 4xx except 401.1 to 401.4 and 401.7 ends in event 416. The error code starts
            // at 50002 and becomes 50017 for 400.1 and 400.2, 50018 for 403.1 to 403.7, and 50035
            // for 404.1 to 404.4. These events carry requestType, while the 2xx, 3xx and 5xx
            // events carry command.
            Request failedRequest = request;
            HttpRequest clientErrorRequest = (HttpRequest)request;
            int errorCode = 50002;
            Event event = null;
            if (clientErrorRequest.statusCode == 400)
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
                event = Event.createWithError(failedRequest.requestId, 416, failedRequest.requestType, failedRequest, errorCode);
            } else
            if (clientErrorRequest.statusCode == 401)
            {
                // The exact header value "401.7" forces subCode 7, whatever processResponseHeaders
                // parsed from it.
                Object subCodeHeader = clientErrorRequest.responseHeaders.get("x-mm-subcode");
                if ((subCodeHeader instanceof String) && ((String)subCodeHeader).equals("401.7"))
                {
                    clientErrorRequest.subCode = 7;
                }
                switch (clientErrorRequest.subCode)
                {
                case 1:
                case 2:
                case 3:
                case 4:
                    {
                        int authErrorCode = 50001;
                        Event authEvent;
                        // For 401.1 to 401.4 the account is marked as retrying and 301 is posted
                        // when AuthManager allows a retry; otherwise 303 is posted. Both carry
                        // 50001, and the 416 event below is skipped.
                        if (AuthManager.getInstance().canRetry(clientErrorRequest, clientErrorRequest.accountIndex))
                        {
                            AuthManager.getInstance().setRetrying(true, clientErrorRequest.accountIndex);
                            authEvent = Event.createWithError(clientErrorRequest.requestId, 301, clientErrorRequest.requestType, clientErrorRequest, authErrorCode);
                        } else
                        {
                            authEvent = Event.createWithError(failedRequest.requestId, 303, failedRequest.requestType, failedRequest, authErrorCode);
                        }
                        EventQueue.getInstance().post(authEvent);
                        return 1;
                    }

                case 7:
                    {
                        // For 401.7 the HeaderCrypt state is reset and the account's session
                        // invalidated before 207 is posted. When the index has no account, only
                        // the crypto state is reset.
                        HeaderCrypt.reset();
                        Account account = AppContext.getInstance().getAccountManager().getAccount(clientErrorRequest.accountIndex);
                        if (account != null)
                        {
                            ((Session)account.getSession()).invalidate();
                        }
                        EventQueue.getInstance().post(Event.createWithError(failedRequest.requestId, 207, failedRequest.requestType, failedRequest, 50036));
                        return 1;
                    }

                default:
                    break;
                }
            } else
            if (clientErrorRequest.statusCode != 402)
            {
                if (clientErrorRequest.statusCode == 403)
                {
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
                if (clientErrorRequest.statusCode == 404)
                {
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
            if (event == null)
            {
                event = Event.createWithError(failedRequest.requestId, 416, failedRequest.requestType, failedRequest, errorCode);
            }
            if (event != null)
            {
                EventQueue.getInstance().post(event);
            }
        } else
        if (httpRequest.statusCode >= 300)
        {
            // Among 3xx statuses only 301 with sub code 1 posts an event; every other 3xx posts
            // nothing.
            HttpRequest redirectRequest = (HttpRequest)request;
            int errorCode = 50002;
            if (redirectRequest.statusCode == 301 && redirectRequest.subCode == 1)
            {
                Event event = Event.createWithError(redirectRequest.requestId, 416, redirectRequest.command, redirectRequest, errorCode);
                EventQueue.getInstance().post(event);
            }
        } else
        {
            // Statuses below 200 set state 201 and post event 201.
            request.state = 201;
            Event event = Event.create(httpRequest.requestId, 201, request.command, request);
            EventQueue.getInstance().post(event);
        }
        return 1;
    }

    /**
     * Updates the contact already held in ContactStore under type 8 and never creates one. Returns
     * false when no such contact is stored or the response has no entry.
     */
    private static boolean parseContact(Range document, Request request)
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
        Contact contact = ContactStore.getInstance().findContact((short)8, contactRequest.accountId, contactRequest.contactId);
        if (contact != null && HtmlUtil.find(document, "entry", 0, entry) >= 0)
        {
            contact.id = HtmlUtil.findText(entry, "id");
            contact.displayName = HttpUtil.decodeEntities(HtmlUtil.findText(entry, "title"));
            HtmlUtil.init("", link);
            int linkIndex = 0;
            // Each search starts where the previous match ended. A link found at 120 with length
            // 40 makes the next search start at 160.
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
                        contact.familyName = HttpUtil.decodeEntities(HtmlUtil.findText(listElement, "cmn:family"));
                        contact.givenName = HttpUtil.decodeEntities(HtmlUtil.findText(listElement, "cmn:given"));
                        contact.middleName = HttpUtil.decodeEntities(HtmlUtil.findText(listElement, "cmn:middle"));
                    }
                    contact.nickname = HttpUtil.decodeEntities(HtmlUtil.findText(contactElement, "cnt:nickname"));
                    HtmlUtil.init("", listElement);
                    // Emails and phones are cleared only when a cnt:contact element exists.
                    // Without content the stored lists stay as they were, yet loaded is still set.
                    contact.emails.clear();
                    if (HtmlUtil.find(contactElement, "cmn:email-list", 0, listElement) >= 0)
                    {
                        int itemIndex = 0;
                        HtmlUtil.init("", itemElement);
                        // The next search starts at the previous match plus its content length
                        // plus 3. A match at 50 with content length 10 makes the next search start
                        // at 63.
                        while ((itemIndex = HtmlUtil.find(listElement, "cmn:email", itemElement.limit + itemIndex + 3, itemElement)) >= 0)
                        {
                            String type = HtmlUtil.getAttribute(itemElement, "type");
                            // Items without a type attribute are dropped.
                            if (type.length() > 0)
                            {
                                String address = HtmlUtil.extractText(itemElement);
                                contact.emails.put(type, address);
                            }
                        }
                    }
                    HtmlUtil.init("", listElement);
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
                                contact.phones.put(type, number);
                            }
                        }
                    }
                }
            }
            contact.loaded = true;
            found = true;
        }
        return found;
    }

    /**
     * Builds a new Contact for each entry and appends it to contacts, so earlier results stay in
     * the vector. Owner and store ids come from the account's ContactServerConfig. Returns false
     * when the request is not a ContactRequest or there are no entries.
     */
    private boolean parseSearchResults(Range document, Request request)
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
            while ((entryIndex = HtmlUtil.find(document, "entry", entry.limit + entryIndex + 3, entry)) >= 0)
            {
                AccountManager accountManager = AppContext.getInstance().getAccountManager();
                short accountIndex = accountManager.getAccountIndex(request.accountId);
                Account account = accountManager.getAccount(accountIndex);
                String ownerId = ((ContactServerConfig)MailStore.getInstance().findItemById(account.serverId)).ownerId;
                AccountManager storeAccountManager = AppContext.getInstance().getAccountManager();
                short storeAccountIndex = storeAccountManager.getAccountIndex(request.accountId);
                Account storeAccount = storeAccountManager.getAccount(storeAccountIndex);
                ContactServerConfig storeConfig = (ContactServerConfig)MailStore.getInstance().findItemById(storeAccount.serverId);
                Contact contact = new Contact(ownerId, storeConfig.storeId);
                contact.id = HtmlUtil.findText(entry, "id");
                contact.displayName = HttpUtil.decodeEntities(HtmlUtil.findText(entry, "title"));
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
                            contact.familyName = HttpUtil.decodeEntities(HtmlUtil.findText(listElement, "cmn:family"));
                            contact.givenName = HttpUtil.decodeEntities(HtmlUtil.findText(listElement, "cmn:given"));
                            contact.middleName = HttpUtil.decodeEntities(HtmlUtil.findText(listElement, "cmn:middle"));
                        }
                        contact.nickname = HttpUtil.decodeEntities(HtmlUtil.findText(contactElement, "cnt:nickname"));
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
                                    contact.emails.put(type, address);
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
                                    contact.phones.put(type, number);
                                }
                            }
                        }
                    }
                }
                contactRequest.contacts.addElement(contact);
                found = true;
            }
        }
        return found;
    }

    /**
     * Appends one AddressBook per entry with its search, add and base links. Returns true when at
     * least one entry was found.
     */
    private static boolean parseAddressBooks(Range document, Request request)
    {
        Range entry = new Range();
        Range content = new Range();
        Range element = new Range();
        boolean found = false;
        ContactRequest contactRequest = (ContactRequest)request;
        HtmlUtil.init("", entry);
        int entryIndex = 0;
        while ((entryIndex = HtmlUtil.find(document, "entry", entry.limit + entryIndex + 3, entry)) >= 0)
        {
            AddressBook addressBook = new AddressBook();
            HtmlUtil.findText(entry, "id");
            HttpUtil.decodeEntities(HtmlUtil.findText(entry, "title"));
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
            // The type must equal application/x-mm-contact+xml after lowercasing; a type with
            // parameters does not match, and then function stays unset.
            if (HtmlUtil.find(entry, "content", 0, content) >= 0 && HtmlUtil.getAttribute(content, "type").toLowerCase().compareTo("application/x-mm-contact+xml") == 0)
            {
                HtmlUtil.init("", element);
                if (HtmlUtil.find(content, "cnt:addressbook", 0, element) >= 0)
                {
                    addressBook.function = HtmlUtil.getAttribute(element, "function");
                }
            }
            contactRequest.addressBooks.addElement(addressBook);
            found = true;
        }
        return found;
    }

    /**
     * A length of -1 reads to end of stream. Otherwise up to length bytes are read, and the result
     * is shorter when the stream ends early.
     */
    public final byte[] readResponse(InputStream inputStream, long length, Request request) throws IOException
    {
        int i = 0;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataInputStream dataInputStream = new DataInputStream(inputStream);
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

    public final void processResponseHeaders(Request request)
    {
        HttpRequest httpRequest = (HttpRequest)request;
        Enumeration enumeration = httpRequest.responseHeaders.keys();
        String authText = null;
        String authUrl = null;
        while (enumeration.hasMoreElements())
        {
            String headerName = ((String)enumeration.nextElement()).toLowerCase();
            if (headerName.compareTo("set-cookie") == 0)
            {
                String headerValue = (String)httpRequest.responseHeaders.get(headerName);
                Cookie cookie = HttpUtil.parseCookie((new StringBuffer()).append(" ").append(headerValue).toString());
                if (cookie.name.compareTo("nic") == 0)
                {
                    ClientConfig clientConfig = (ClientConfig)MailStore.getInstance().getOwner();
                    clientConfig.nicCookie = cookie.value;
                    clientConfig.nicMaxAge = cookie.maxAge;
                    // Stored in seconds so buildRequest can compare nicTime plus nicMaxAge with
                    // the current time.
                    clientConfig.nicTime = System.currentTimeMillis() / 1000L;
                    continue;
                }
                if (cookie.name.compareTo("pic") == 0)
                {
                    AccountManager accountManager = AppContext.getInstance().getAccountManager();
                    Account account = accountManager.getAccount(httpRequest.accountIndex);
                    Session session = (Session)account.getSession();
                    session.setPic(cookie.value);
                    session.picTime = System.currentTimeMillis() / 1000L;
                    session.picMaxAge = cookie.maxAge;
                }
                continue;
            }
            if (headerName.compareTo("x-mm-subcode") == 0)
            {
                String headerValue = (String)httpRequest.responseHeaders.get(headerName);
                int dotIndex;
                // Only the part after the last dot is parsed, and a dot at index 0 is ignored. For
                // example, "403.5" gives 5.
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
                String headerValue = HttpUtil.decodeHeader((String)httpRequest.responseHeaders.get(headerName));
                if (StringUtils.isNotEmpty(headerValue))
                {
                    // The auth text gets a trailing newline and is kept only when not empty.
                    // authMessage stays untouched when no auth text arrives.
                    authText = (new StringBuffer()).append(headerValue).append("\n").toString();
                }
                continue;
            }
            String headerValue;
            if (headerName.compareTo("x-oznokia-auth-url") == 0 && StringUtils.isNotEmpty(headerValue = (String)httpRequest.responseHeaders.get(headerName)))
            {
                authUrl = headerValue;
            }
        }
        if (StringUtils.isNotEmpty(authText))
        {
            if (StringUtils.isNotEmpty(authUrl))
            {
                if (authText.indexOf("<URL/>") > -1)
                {
                    // With URL u, "Go <URL/>" becomes "Go <URLSTART>u<URLSEP>u<URLEND>".
                    authText = StringUtils.replace(authText, "<URL/>", (new StringBuffer()).append("<URLSTART>").append(authUrl).append("<URLSEP>").append(authUrl).append("<URLEND>").toString());
                } else
                {
                    int startIndex;
                    int endIndex;
                    // Only the first <URL>...</URL> pair is rewritten, keeping its text as the
                    // link label. For example, "<URL>here</URL>" becomes
                    // "<URLSTART>u<URLSEP>here<URLEND>".
                    if ((startIndex = authText.indexOf("<URL>")) > -1 && (endIndex = authText.indexOf("</URL>")) > -1)
                    {
                        String linkText = authText.substring(startIndex + "<URL>".length(), endIndex);
                        authText = StringUtils.replace(authText, authText.substring(startIndex, endIndex + "</URL>".length()), (new StringBuffer()).append("<URLSTART>").append(authUrl).append("<URLSEP>").append(linkText).append("<URLEND>").toString());
                    }
                }
                request.authMessage = authText;
                return;
            }
            request.authMessage = authText;
        }
    }

    public final void sendRequestHeaders(OutputStream outputStream, Request request)
    {
    }

    /**
     * Only add (3) and edit (4) with a ContactRequest produce a body; every other request writes
     * nothing. Any exception, including an IOException from the write, leaves unchecked through
     * rethrow.
     */
    public final void sendRequestBody(OutputStream outputStream, Request request)
    {
        try
        {
            String body = "";
            String contactXml = "";
            String nameParts = "";
            boolean hasName = false;
            if (request != null)
            {
                Account account = AppContext.getInstance().getAccountManager().findAccount(request.accountId);
                ContactServerConfig serverConfig = (ContactServerConfig)MailStore.getInstance().findItemById(account.serverId);
                if (request.command == 3 || request.command == 4)
                {
                    if (!(request instanceof ContactRequest))
                    {
                        return;
                    }
                    ContactRequest contactRequest = (ContactRequest)request;
                    // Bits of changedFields select what is sent: 1 given name, 2 family name, 8
                    // emails, 0x10 phones. Without either name bit no cmn:name element is written.
                    // With useFullName the rebuilt display name is always sent, whatever the bits
                    // say.
                    if (!serverConfig.useFullName)
                    {
                        if ((contactRequest.changedFields & 1) != 0)
                        {
                            String given = (new StringBuffer()).append("<cmn:given>").append(escapeXml(contactRequest.contact.givenName)).append("</").append("cmn:given").append(">").toString();
                            nameParts = (new StringBuffer()).append(nameParts).append(given).toString();
                            hasName = true;
                        }
                        if ((contactRequest.changedFields & 2) != 0)
                        {
                            String family = (new StringBuffer()).append("<cmn:family>").append(escapeXml(contactRequest.contact.familyName)).append("</").append("cmn:family").append(">").toString();
                            nameParts = (new StringBuffer()).append(nameParts).append(family).toString();
                            hasName = true;
                        }
                        if (hasName)
                        {
                            contactXml = (new StringBuffer()).append("<cmn:name>").append(nameParts).append("</").append("cmn:name").append(">").toString();
                        }
                    } else
                    {
                        contactRequest.contact.updateDisplayName();
                        contactXml = (new StringBuffer()).append("<cmn:fullname>").append(escapeXml(contactRequest.contact.displayName)).append("</").append("cmn:fullname").append(">").toString();
                    }
                    String emailItems = "";
                    if ((contactRequest.changedFields & 8) != 0)
                    {
                        Enumeration enumeration = contactRequest.contact.emails.keys();
                        while (enumeration.hasMoreElements())
                        {
                            String type = (String)enumeration.nextElement();
                            Vector vector = contactRequest.contact.emails.get(type);
                            for (int j = 0; j < vector.size(); j++)
                            {
                                String address = (String)vector.elementAt(j);
                                String item = (new StringBuffer()).append("<cmn:email type=\"").append(escapeXml(type)).append("\">").append(escapeXml(address)).append("</").append("cmn:email").append(">\n").toString();
                                emailItems = (new StringBuffer()).append(emailItems).append(item).toString();
                            }
                        }
                        // An empty email table writes no email-list element; the same holds for
                        // phones below.
                        if (emailItems.length() > 0)
                        {
                            String emailList = (new StringBuffer()).append("<cmn:email-list>").append(emailItems).append("</").append("cmn:email-list").append(">\n").toString();
                            contactXml = (new StringBuffer()).append(contactXml).append(emailList).toString();
                        }
                    }
                    String phoneItems = "";
                    if ((contactRequest.changedFields & 0x10) != 0)
                    {
                        Enumeration enumeration = contactRequest.contact.phones.keys();
                        while (enumeration.hasMoreElements())
                        {
                            String type = (String)enumeration.nextElement();
                            Vector vector = contactRequest.contact.phones.get(type);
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
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    String updated = (new StringBuffer()).append("").append(calendar.get(7)).append(", ").append(calendar.get(5)).append(" ").append(calendar.get(2)).append(" ").append(calendar.get(1)).append(" ").append(calendar.get(10)).append(":").append(calendar.get(12)).append(":").append(calendar.get(13)).toString();
                    String declaration;
                    // Add carries the XML declaration, an empty id, a timestamp and a content type
                    // with version=1.0. Edit carries the contact id, an empty updated element and
                    // a content type without a version.
                    if (request.command == 3)
                    {
                        declaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
                    } else
                    {
                        declaration = "";
                    }
                    String entryStart = (new StringBuffer()).append(declaration).append("<entry xmlns=\"http://www.w3.org/2005/Atom\" ").append("xmlns:cnt=\"urn:mm-contact\" xmlns:cmn=\"urn:mm-common\">").toString();
                    String header;
                    if (request.command == 3)
                    {
                        String withId = (new StringBuffer()).append(entryStart).append("<id/>").toString();
                        String withUpdated = (new StringBuffer()).append(withId).append("<updated>").append(updated).append("</updated>").toString();
                        header = (new StringBuffer()).append(withUpdated).append("<title/><author><name/></author><content type=\"application/x-mm-contact+xml;version=1.0\"><cnt:contact>").toString();
                    } else
                    {
                        String withId = (new StringBuffer()).append(entryStart).append("<id>").append(escapeXml(contactRequest.contact.id)).append("</id>").toString();
                        String withUpdated = (new StringBuffer()).append(withId).append("<updated/>").toString();
                        header = (new StringBuffer()).append(withUpdated).append("<title/><author><name/></author><content type=\"application/x-mm-contact+xml\"><cnt:contact>").toString();
                    }
                    body = (new StringBuffer()).append(header).append(contactXml).append("</cnt:contact></content></entry>").toString();
                }
            }
            if (StringUtils.isNotEmpty(body))
            {
                byte bodyBytes[] = StringUtils.toBytes(body.toString(), "UTF-8");
                // With the debug log on, the whole body is logged, contact data included.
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

    public final boolean isSensitiveHeader(String headerName)
    {
        // The comparison is exact and case sensitive.
        return "Authorization".equals(headerName);
    }

    /**
     * Returns "" when either part is empty, and the path unchanged unless it starts with ".". Then
     * one leading "~" is dropped from the base and the dot from the path, so base "~/ab" and path
     * "./c" give "/ab/c".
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

    public final Request buildRequest(Request request, Connection connection)
    {
        HttpRequest httpRequest = (HttpRequest)request;
        AccountManager accountManager = AppContext.getInstance().getAccountManager();
        Account account = accountManager.getAccount(httpRequest.accountIndex);
        AddressBook addressBook = ContactStore.getInstance().getAddressBook(httpRequest.accountId);
        MailStore application = MailStore.getInstance();
        String path = "";
        String query = "";
        ServerConfig serverConfig = application.getServerConfig(account.serverId);
        // The URL is the service URL, the session's servicePath, the account path, the command
        // path and the query. Service "S", servicePath "v" and account path "a" give
        // "S/v/a/contact/addressbook" for command 2.
        httpRequest.url = MailStore.getInstance().getOwner().getUrl(serverConfig, 0);
        if (httpRequest.url.charAt(httpRequest.url.length() - 1) != '/')
        {
            httpRequest.url = (new StringBuffer()).append(httpRequest.url).append("/").toString();
        }
        String servicePath = ((Session)account.getSession()).servicePath;
        httpRequest.url = (new StringBuffer()).append(httpRequest.url).append(servicePath).toString();
        // Other commands get neither a path nor a query.
        if (httpRequest.command == 2 || httpRequest.command == 5 || httpRequest.command == 6 || httpRequest.command == 3 || httpRequest.command == 4)
        {
            switch (httpRequest.command)
            {
            case 2:
                path = (new StringBuffer()).append(path).append("contact/addressbook").toString();
                break;

            case 3:
                if (addressBook != null)
                {
                    // Add uses the address book's add link, edit the contact's edit link, fetch
                    // the contact's self link and search the address book's search link. When the
                    // address book or contact is not stored, the path stays empty and only the
                    // query is appended.
                    path = resolveUrl(addressBook.baseUrl, addressBook.addUrl);
                }
                query = (new StringBuffer()).append(query).append("cmd=add").toString();
                break;

            case 4:
                if (addressBook != null && httpRequest instanceof ContactRequest)
                {
                    ContactRequest contactRequest = (ContactRequest)httpRequest;
                    path = resolveUrl(contactRequest.contact.baseUrl, contactRequest.contact.editUrl);
                }
                query = (new StringBuffer()).append(query).append("cmd=edit").toString();
                break;

            case 5:
                {
                    ContactRequest contactRequest = (ContactRequest)httpRequest;
                    Contact contact = ContactStore.getInstance().findContact((short)8, contactRequest.accountId, contactRequest.contactId);
                    if (addressBook != null && contact != null)
                    {
                        path = resolveUrl(contact.baseUrl, contact.selfUrl);
                    }
                    break;
                }

            case 6:
                {
                    if (addressBook != null)
                    {
                        path = resolveUrl(addressBook.baseUrl, addressBook.searchUrl);
                    }
                    ContactRequest contactRequest = (ContactRequest)httpRequest;
                    // Only the first search term is used. For example, "jo" with maxResults 20
                    // gives "t=jo&c=20&fg=em&st=contains". The length test is on the encoded term.
                    if (contactRequest.searchTerms.elementAt(0) instanceof String)
                    {
                        String term = (String)contactRequest.searchTerms.elementAt(0);
                        String encodedTerm = StringUtils.encodeUrl(term);
                        // a single character is matched as a prefix, longer terms anywhere
                        String matchMode = "sw";
                        if (encodedTerm.length() > 1)
                        {
                            matchMode = "contains";
                        }
                        query = (new StringBuffer()).append("t=").append(encodedTerm).append("&c=").append(contactRequest.maxResults).append("&fg=em&st=").append(matchMode).toString();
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
        httpRequest.url = (new StringBuffer()).append(httpRequest.url).append(account.path).toString();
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
        HttpRequest headerRequest = (HttpRequest)request;
        if (headerRequest != null)
        {
            AccountManager headerAccountManager = AppContext.getInstance().getAccountManager();
            headerAccountManager.hasSession(headerRequest.accountIndex);
            headerRequest.httpVersion = "HTTP/1.1";
            headerRequest.userAgent = "MOBILEEMAIL";
            headerRequest.connectionType = ConnectionTypes.DEFAULT;
            // Headers are rebuilt on every call, so nothing set by an earlier attempt survives.
            headerRequest.requestHeaders = new Hashtable<>();
            ClientConfig clientConfig = (ClientConfig)MailStore.getInstance().getOwner();
            // with a public key the identifying headers and credentials are sent encrypted
            boolean encryptHeaders = StringUtils.isNotEmpty(clientConfig.publicKey);
            // List, fetch and search send GET with Accept, add and edit send POST with
            // Content-Type; other commands set neither here.
            if (headerRequest.command != 2 && headerRequest.command != 6 && headerRequest.command != 5)
            {
                if (headerRequest.command == 3 || headerRequest.command == 4)
                {
                    headerRequest.method = (new StringBuffer()).append(headerRequest.method).append("POST").toString();
                    headerRequest.requestHeaders.put("Content-Type", "application/x-mm-contact+atom;version=1.0");
                }
            } else
            {
                headerRequest.method = (new StringBuffer()).append(headerRequest.method).append("GET").toString();
                headerRequest.requestHeaders.put("Accept", "application/x-mm-contact+atom;version=1.0");
            }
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
            // With a public key, MSISDN, imei and imsi travel together in one x-oz-headercrypt
            // value prefixed "rsa". When encryption yields nothing, none of them is sent. Empty
            // values are always left out.
            if (encryptHeaders)
            {
                Hashtable identityHeaders = new Hashtable<>();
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
                String encrypted = HeaderCrypt.encrypt(clientConfig.publicKey, HeaderCrypt.encodeHeaders(identityHeaders));
                if (StringUtils.isNotEmpty(encrypted))
                {
                    String headerValue = (new StringBuffer()).append("rsa ").append(encrypted).toString();
                    headerRequest.requestHeaders.put("x-oz-headercrypt", headerValue);
                }
            } else
            {
                if (StringUtils.isNotEmpty(msisdn))
                {
                    headerRequest.requestHeaders.put("MSISDN", msisdn);
                }
                if (StringUtils.isNotEmpty(imei))
                {
                    headerRequest.requestHeaders.put("x-Oz-imei", imei);
                }
                if (StringUtils.isNotEmpty(imsi))
                {
                    headerRequest.requestHeaders.put("x-Oz-imsi", imsi);
                }
            }
            String clientId = (new StringBuffer()).append("ozmail:").append(MailStore.getInstance().getVersionString()).toString();
            headerRequest.requestHeaders.put("x-mm-clientid", StringUtils.encodeUrl(clientId));
            // The id is shared by all requests, starting at 20000 and rising by one per built
            // request.
            String commandId = Integer.toString(nextCommandId++);
            headerRequest.requestHeaders.put("x-mm-commandid", commandId);
            String deviceModel = null;
            String platformInfo[];
            // The device model is the second element of the platform info, when there is one.
            if ((platformInfo = deviceInfo.getPlatformInfo()).length > 1)
            {
                deviceModel = platformInfo[1];
            }
            if (StringUtils.isNotEmpty(deviceModel))
            {
                headerRequest.requestHeaders.put("x-Oz-deviceModel", deviceModel);
            }
            String homeNetworkId;
            if (StringUtils.isNotEmpty(homeNetworkId = deviceInfo.getHomeNetworkId()))
            {
                headerRequest.requestHeaders.put("x-Oz-HomeNetworkId", homeNetworkId);
            }
            String currentNetworkId;
            if (StringUtils.isNotEmpty(currentNetworkId = deviceInfo.getCurrentNetworkId()))
            {
                headerRequest.requestHeaders.put("x-Oz-CurrentNetworkId", currentNetworkId);
            }
            StringBuffer cookieBuffer = new StringBuffer();
            if (StringUtils.isNotEmpty(clientConfig.nicCookie))
            {
                // the nic cookie is sent only while it has not expired
                if (clientConfig.nicTime + clientConfig.nicMaxAge > System.currentTimeMillis() / 1000L)
                {
                    cookieBuffer.append("nic=").append(clientConfig.nicCookie);
                } else
                {
                    clientConfig.nicCookie = "";
                    clientConfig.nicTime = -1L;
                    clientConfig.nicMaxAge = -1L;
                }
            }
            Account headerAccount = headerAccountManager.getAccount(headerRequest.accountIndex);
            Session session = (Session)headerAccount.getSession();
            // With a live session only the pic cookie is sent, appended after nic with a ";"
            // separator. Without one, the Authorization header carries "user:password". For
            // example, user u and password p give "u:p", sent as "Basic dTpw" in the clear or as
            // basicrsa when a public key is set. With no session and no password, neither is sent.
            if (headerAccountManager.hasSession(headerRequest.accountIndex))
            {
                if (cookieBuffer.length() > 0)
                {
                    cookieBuffer.append(";");
                }
                cookieBuffer.append("pic=").append(session.getPic());
            } else
            if (StringUtils.isNotEmpty(headerAccount.getPassword()))
            {
                String userPart = (new StringBuffer()).append("").append(headerAccountManager.getAccount(headerRequest.accountIndex).userName).toString();
                String userWithColon = (new StringBuffer()).append(userPart).append(":").toString();
                String credentials = (new StringBuffer()).append(userWithColon).append(headerAccountManager.getAccount(headerRequest.accountIndex).getPassword()).toString();
                if (encryptHeaders)
                {
                    String encrypted;
                    if (StringUtils.isNotEmpty(encrypted = HeaderCrypt.encrypt(clientConfig.publicKey, credentials)))
                    {
                        headerRequest.requestHeaders.put("Authorization", (new StringBuffer()).append(" basicrsa ").append(encrypted).toString());
                    }
                } else
                {
                    String encoded;
                    if (StringUtils.isNotEmpty(encoded = Base64Coder.encode(credentials.getBytes())))
                    {
                        headerRequest.requestHeaders.put("Authorization", (new StringBuffer()).append("Basic ").append(encoded).toString());
                    }
                }
            }
            // The cookie header is always set, empty when neither nic nor pic applies.
            headerRequest.requestHeaders.put("cookie", cookieBuffer.toString());
            headerRequest.requestHeaders.put("Accept-Encoding", "");
            headerRequest.requestHeaders.put("Content-Encoding", "");
        }
        return request;
    }

    /**
     * Commands 1, 2, 5 and 6 return 1, commands 3 and 4 return 0, and any other command returns 1.
     */
    public final int getRequestMethod(Request request)
    {
label0:
        {
            if (request.command != 2 && request.command != 1 && request.command != 5 && request.command != 6)
            {
                break label0;
            }
            return 1;
        }
        if (request.command == 3 || request.command == 4)
        {
            return 0;
        } else
        {
            return 1;
        }
    }

    public final Hashtable getRequestHeaders(Request request)
    {
        return ((HttpRequest)request).requestHeaders;
    }

    public final short getType()
    {
        return 3;
    }

    // lets checked exceptions from the stream pass through a method that does not declare them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * Created on the first call to getInstance.
     */
    private static ContactSyncHandler instance = null;
    private static int nextCommandId = 20000;

}
