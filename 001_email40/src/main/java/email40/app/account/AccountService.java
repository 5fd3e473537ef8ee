/*
 * Talks to a local message service for account data. Requests are encoded with DataEncoder and
 * sent on the inherited connection. Replies arrive in onMessage, which reads the event name and
 * hands the rest to a parser. An initializeinterface exchange must succeed first, because
 * getaccount and signin requests are refused until its reply sets initialized. Account fetches
 * block the caller on lock until parseAccount stores a result and notifies. Sign-in is
 * asynchronous: getAttribute starts it, and the owner is told through onIndexChanged when the
 * reply lands. Every send and parse swallows exceptions, so failures show only as null results or
 * unchanged flags.
 */
package email40.app.account;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import email40.app.event.DiscoveryClient;
import email40.app.event.LocalMessageCodec;
import email40.app.util.BaseHandler;
import email40.app.util.StringUtils;

public final class AccountService
    extends DiscoveryClient
{
    public AccountService()
    {
        // Stored in the inherited serviceName field, which getServiceAddress returns.
        serviceName = "nokia.nokia-account";
    }

    public final boolean connect(BaseHandler owner)
    {
        return super.connect(owner);
    }

    public final void requestStop()
    {
        // Guarded by isConnected and isStopRequested from the base class. It sets stopRequested
        // and then sends initializeinterface through initialize, which does nothing if the
        // interface is already initialized or a check is in progress.
        if (isConnected() && !isStopRequested()) {
            stopRequested = true;
            initialize();
        }
    }

    public final boolean isReady()
    {
        return false;
    }

    public final Object getAttribute(int attribute)
    {
        // Attribute codes: 0x200 returns an Account and blocks, 0x400 returns the access token,
        // and 0x1000 returns the last sign-in status. Any other code yields null.
        switch (attribute) {
        case 0x200:
            return fetchAccount();

        case 0x400:
            if (accessToken != null) {
                return accessToken;
            }

            // With no token yet, a signin request is sent and null is returned at once.
            // parseSignin stores the token later and then reports 0x400 and 0x1000 to the owner,
            // so callers should ask again after that notification.
            sendSignin();
            return null;

        case 0x1000:
            return signinStatus;
        }

        return null;
    }

    protected final String getServiceAddress()
    {
        return serviceName;
    }

    protected final String getServiceName()
    {
        return "2.0";
    }

    private Account fetchAccount()
    {
        // The lock is held for the whole method. lock.wait releases it, so parseAccount can enter
        // its own synchronized block and notify.
        synchronized (lock) {
            if (!isConnected()) {
                return null;
            }

            // While the first caller waits, a second caller gets the released monitor, sees
            // fetching set and returns null at once instead of sending another getaccount.
            if (!fetching) {
                fetching = true;
                Account account = null;

                try {
                    if (sendGetAccount()) {
                        // Waits at most 10000 ms. Both a timeout and a notify go on to read
                        // this.account, which parseAccount sets to the parsed account or to null.
                        lock.wait(10000L);
                        account = this.account;
                    }
                }
                catch (Exception exc) {
                }

                // Cleared on every path after the attempt, including when sendGetAccount returns
                // false, so a later call can fetch again.
                fetching = false;
                return account;
            }
            else {
                return null;
            }
        }
    }

    private void initialize()
    {
        // checking stops a second send while one is in progress. initialized becomes true only
        // from an OK initializeinterface reply.
        if (!isConnected() || checking || initialized) {
            return;
        }

        checking = true;

        try {
            sendInitializeInterface();
        }
        catch (Exception exc) {
        }

        checking = false;
    }

    private boolean sendInitializeInterface()
    {
        DataEncoder msg = null;

        if (!isConnected()) {
            return false;
        }

        try {
            msg = new DataEncoder("Conv-BEB");
            // Every request here has the same layout: an event structure (type 14) holding the
            // event name (13) and a transaction id (5) from nextDiscoveryId. initializeinterface
            // also adds a settings structure (15) of three strings (10).
            msg.putStart(14, "event");
            msg.put(13, "name", "initializeinterface");
            msg.put(5, "trans_id", nextDiscoveryId());

            // add initializeinterface settings
            msg.putStart(15, "settings");
            msg.put(10, "consumer_key", consumerKey);
            msg.put(10, "consumer_secret", consumerSecret);
            msg.put(10, "service_id", serviceId);
            msg.putEnd(15, "settings");

            // end of initializeinterface message
            msg.putEnd(14, "event");

            byte[] msgBuffer = msg.getData();
            connection.send(msgBuffer, 0, msgBuffer.length);
            return true;
        }
        catch (Exception exc) {
            return false;
        }
    }

    private boolean sendGetAccount()
    {
        DataEncoder msg = null;

        if (!isConnected()) {
            return false;
        }

        // getaccount is refused until the initializeinterface reply has set initialized.
        if (!initialized) {
            return false;
        }

        try {
            msg = new DataEncoder("Conv-BEB");
            msg.putStart(14, "event");
            msg.put(13, "name", "getaccount");
            msg.put(5, "trans_id", nextDiscoveryId());
            msg.putEnd(14, "event");

            byte[] msgBuffer = msg.getData();
            connection.send(msgBuffer, 0, msgBuffer.length);
            return true;
        }
        catch (Exception exc) {
            return false;
        }
    }

    private boolean sendSignin()
    {
        DataEncoder msg = null;

        if (!isConnected()) {
            return false;
        }

        if (!initialized) {
            return false;
        }

        // Only one signin may be outstanding. signingIn is cleared by parseSignin or by a failed
        // send below.
        if (signingIn) {
            return false;
        }

        signingIn = true;
        // Cleared so that getAttribute(0x1000) returns null until the reply arrives.
        signinStatus = null;

        try {
            msg = new DataEncoder("Conv-BEB");
            msg.putStart(14, "event");
            msg.put(13, "name", "signin");
            msg.put(5, "trans_id", nextDiscoveryId());
            msg.putEnd(14, "event");

            byte[] msgBuffer = msg.getData();
            connection.send(msgBuffer, 0, msgBuffer.length);
            return true;
        }
        catch (Exception exc) {
            signingIn = false;
            return false;
        }
    }

    protected final void onMessage(LocalMessageProtocolMessage msg)
    {
        DataDecoder decoder;
        String eventName;

        try {
            // Reads the start of the event structure and then the event name, which is matched
            // after toLowerCase. Unknown names and decoding errors are dropped without any reply
            // handling.
            decoder = new DataDecoder("Conv-BEB", msg.getData(), 0, msg.getLength());
            decoder.getStart(14);

            // get the event name
            eventName = decoder.getString(13).toLowerCase();

            if (eventName.equals("initializeinterface")) {
                parseInitializeInterface(decoder);
                return;
            }
            else if (eventName.equals("getaccount")) {
                parseAccount(decoder);
                return;
            }
            else if (eventName.equals("signin")) {
                parseSignin(decoder);
                return;
            }
        }
        catch(Exception exc) {
        }
    }

    private void parseInitializeInterface(DataDecoder decoder)
    {
        try {
            // Reads past the transaction id. Its value is not compared with the id that was sent.
            decoder.getInteger(5);

            // Any status other than exactly "OK" sets initialized to false. If decoding throws,
            // the flag keeps its earlier value.
            if ("OK".equals(decoder.getString(10))) {
                initialized = true;
            }
            else {
                initialized = false;
            }
        }
        catch (Exception exc) {
        }
    }

    private void parseAccount(DataDecoder decoder)
    {
        Account account;
        String itemName;

        try {
            decoder.getInteger(5);

            if ("OK".equals(decoder.getString(10))) {
                account = new Account();
                decoder.getStart(15);

                // Item names are lowercased before matching, and each field keeps only its first
                // occurrence. A repeated name fails the null check and falls through to skipValue;
                // for example, two "username" items leave username holding the first one's value.
                while(decoder.listHasMoreItems()) {
                    if (!StringUtils.hasText((itemName = decoder.getName()))) {
                        LocalMessageCodec.skipValue(decoder, decoder.getType());
                        continue;
                    }

                    itemName = itemName.toLowerCase();

                    if (account.accountId == null && itemName.equals("account_id")) {
                        account.accountId = decoder.getString(10);
                    }
                    else if (account.username == null && itemName.equals("username")) {
                        account.username = decoder.getString(10);
                    }
                    else if (account.phoneNumber == null && itemName.equals("phone_number")) {
                        account.phoneNumber = decoder.getString(10);
                    }
                    else if (account.emailAddress == null && itemName.equals("email_address")) {
                        // email_address, first_name and last_name are read as string type 11,
                        // while the other fields use type 10.
                        account.emailAddress = decoder.getString(11);
                    }
                    else if (account.language == null && itemName.equals("language")) {
                        account.language = decoder.getString(10);
                    }
                    else if (account.country == null && itemName.equals("country")) {
                        account.country = decoder.getString(10);
                    }
                    else if (account.dateOfBirth == null && itemName.equals("date_of_birth")) {
                        account.dateOfBirth = decoder.getString(10);
                    }
                    else if (account.firstName == null && itemName.equals("first_name")) {
                        account.firstName = decoder.getString(11);
                    }
                    else if (account.lastName == null && itemName.equals("last_name")) {
                        account.lastName = decoder.getString(11);
                    }
                    else if (account.gender == null && itemName.equals("gender")) {
                        account.gender = decoder.getString(10);
                    }
                    else if (account.password == null && itemName.equals("password")) {
                        account.password = decoder.getString(10);
                    }
                    else {
                        LocalMessageCodec.skipValue(decoder, decoder.getType());
                    }
                }

                decoder.getEnd(15);
                decoder.getEnd(14);

                // Stored only after both closing getEnd calls succeed. An exception part-way
                // through leaves the previous this.account in place.
                this.account = account;
            }
            else {
                this.account = null;
            }
        }
        catch (Exception exc) {
        }

        // Notifies even after a failed parse, so a waiting fetchAccount wakes early instead of
        // running to its timeout.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void parseSignin(DataDecoder decoder)
    {
        try {
            decoder.getInteger(5);
            // The status string is stored before it is checked, so getAttribute(0x1000) shows
            // whatever the service sent.
            signinStatus = decoder.getString(10);

            if ("OK".equals(signinStatus)) {
                // An OK reply is expected to carry an access_token item next. A null name throws
                // here, and the catch then clears the token.
                String itemName = decoder.getName();

                if (itemName.equals("access_token")) {
                    accessToken = decoder.getString(10);
                }

                decoder.getEnd(14);
            }
            else {
                accessToken = null;
            }
        }
        catch (Exception exc) {
            accessToken = null;
        }

        // Both indexes are reported whether the sign-in succeeded or failed.
        if (owner != null) {
            owner.onIndexChanged(0x400);
            owner.onIndexChanged(0x1000);
        }

        // Reset only after the owner callbacks. A signin started from inside onIndexChanged is
        // therefore refused by sendSignin.
        signingIn = false;

        synchronized (lock) {
            lock.notifyAll();
        }
    }


    /**
     * Monitor shared by the wait in fetchAccount and the notifyAll calls in parseAccount and
     * parseSignin.
     */
    private Object lock = new Object();
    private boolean fetching = false;
    private boolean checking = false;
    private boolean signingIn = false;
    private boolean initialized = false;

    private Account account;
    private String accessToken = null;
    private String signinStatus = null;

    private static final String[] consumerKeys = {
        "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX",
        "CONSUMER_KEY_PLACEHOLDER_1",
        "CONSUMER_KEY_PLACEHOLDER_2",
        "CONSUMER_KEY_PLACEHOLDER_2",
        "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"
    };

    private static final String[] consumerSecrets = {
        "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX",
        "CONSUMER_SECRET_PLACEHOLDER_1",
        "CONSUMER_SECRET_PLACEHOLDER_2",
        "CONSUMER_SECRET_PLACEHOLDER_2",
        "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"
    };

    private static final String[] serviceIds = {
        "XXXXX",
        "S40DE",
        "s40",
        "s40",
        "XXXXX"
    };

    /**
     * All three tables are read at the same index, 1, so the key, secret and service id chosen
     * come from one column.
     */
    private static final String consumerKey = consumerKeys[1];
    private static final String consumerSecret = consumerSecrets[1];
    private static final String serviceId = serviceIds[1];
}
