/*
 * Talks to the local "nokia.ui-status" service through DiscoveryClient. requestStop encodes a
 * "query" event asking for the language field and sends it over the connection. Replies arrive in
 * onMessage: "query" and "changenotify" go to parseNotification, which stores the locale and
 * variant, sets bit 0x80 in stateFlags, marks the subscription ready and passes the flags to the
 * owner. getAttribute(128) returns the joined locale only after that first successful parse.
 */
package email40.app.status;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import email40.app.util.BaseHandler;
import email40.app.util.Callback;
import email40.app.util.StringUtils;
import email40.app.event.DiscoveryClient;
import email40.app.event.LocalMessageCodec;

/**
 * Subscription management class for UI status remote service.
 */
public final class StatusSubscription extends DiscoveryClient {
    /**
     * UI locale and variant; joined with "_" when the variant is present.
     */
    private String keyPrefix = "";
    private String keySuffix = "";
    
    /**
     * Whether a status notification has been received.
     */
    private boolean subscribed = false;

    /**
     * Bitmask of fields received in the last notification.<br>
     * <ul>
     *  <li> 0x80 - UI locale</li>
     * </ul>
     */
    private int stateFlags = 0;

    public StatusSubscription() {
        // getServiceAddress returns this same name.
        super.serviceName = "nokia.ui-status";
    }

    public final boolean connect(Callback owner) {
        // The owner must be a BaseHandler, otherwise the cast throws ClassCastException.
        return super.connect((BaseHandler) owner);
    }

    public final void requestStop() {
        // Continues only when connected and no stop has been requested yet, so a second call
        // returns early.
        if (!(isConnected() && !isStopRequested())) {
            return;
        }

        // The flag is set before encoding, so even if sending fails, later calls still return
        // early.
        stopRequested = true;

        // With statusEnable set to 0x80, the first branch below matches, and the language field is
        // encoded as "Enable".
        final int statusEnable = 0x80;
        final int statusDisable = 0;
        final int statusCurrentState = 0;

        if (isConnected()) {
            try {
                // "Conv-BEB" must match the decoder format used in onMessage.
                DataEncoder encoder = new DataEncoder("Conv-BEB");

                // Start and end calls must nest: "event" opens first and closes last, with
                // "subscriptions" inside it.
                encoder.putStart(14, "event");

                encoder.put(13, "name", "query");
                encoder.putStart(15, "subscriptions");

                // Encode language information field
                String fieldName = null;
                switch (0x80) {
                case 0x80:
                    fieldName = "language";
                    break;
                }

                if (StringUtils.isNotEmpty(fieldName)) {
                    if ((0x80 & statusEnable) != 0) {
                        encoder.put(10, fieldName, "Enable");
                    } else if ((0x80 & statusDisable) != 0) {
                        encoder.put(10, fieldName, "Disable");
                    } else if ((0x80 & statusCurrentState) != 0) {
                        encoder.put(10, fieldName, "CurrentStateOnly");
                    }
                }

                encoder.putEnd(15, "subscriptions");
                encoder.putEnd(14, "event");

                byte[] payload = encoder.getData();
                // Any encoding or send failure is swallowed, so the caller gets no signal that
                // nothing was sent.
                super.connection.send(payload, 0, payload.length);
            } catch (Exception ignore) {
            }
        }
    }

    protected final String getServiceAddress() {
        return super.serviceName;
    }

    protected final String getServiceName() {
        return "1.6";
    }

    public final boolean isReady() {
        return this.subscribed;
    }

    public final Object getAttribute(int type) {
        Object value = null;

        if (isReady()) {
            switch (type) {
            // 128 is 0x80, the same bit parseNotification sets for language. A prefix "en" with
            // suffix "US" gives "en_US"; an empty suffix gives just "en".
            case 128:
                value = StringUtils.isNotEmpty(this.keySuffix) ?
                    (this.keyPrefix + "_" + this.keySuffix) : this.keyPrefix;
                break;
            }
        }

        return value;
    }

    /**
     * Synchronized so concurrent notifications cannot interleave their updates to the locale
     * fields and flags.
     */
    protected final synchronized void onMessage(LocalMessageProtocolMessage msg) {
        try {
            DataDecoder decoder = new DataDecoder("Conv-BEB", msg.getData(), 0, msg.getLength());

            decoder.getStart(14);

            final String name = decoder.getString(13);
            // Lowercasing lets "ChangeNotify" or "QUERY" match; "Common" is compared ignoring
            // case.
            final String msgName = name.toLowerCase();

            if (msgName.equals("query") || msgName.equals("changenotify")) {
                parseNotification(decoder, msgName);
            } else if (msgName.equalsIgnoreCase("Common")) {
                LocalMessageCodec.decodeMessageVersion(msg.getData(), msg.getLength(), decoder, msgName);
            }
        } catch (Exception ignore) {
        }
    }

    private void parseNotification(DataDecoder decoder, String msgName) {
        // A change notification or the first reply clears the flags, while later query replies
        // keep adding bits to them.
        if (msgName.equals("changenotify") || !this.subscribed) {
            stateFlags = 0;
        }

        try {
            decoder.getStart(15);

            while (decoder.listHasMoreItems()) {
                String itemName = decoder.getName();
                // Items without a name are skipped by their type so the decoder stays aligned with
                // the list.
                if (!StringUtils.isNotEmpty(itemName)) {
                    LocalMessageCodec.skipValue(decoder, decoder.getType());
                    continue;
                }

                decoder.getStart(14);

                String lowerItem = itemName.toLowerCase();
                int valueType = decoder.getType();
                if (lowerItem.equals("language")) {
                    // The language item holds two strings, read in order: the locale first, then
                    // the variant.
                    this.keyPrefix = decoder.getString(10);
                    this.keySuffix = decoder.getString(10);
                    stateFlags |= 0x80;
                } else {
                    LocalMessageCodec.skipValue(decoder, valueType);
                }

                decoder.getEnd(14);
            }

            decoder.getEnd(15);
            decoder.getEnd(14);

            // Set only after the whole list and its closing tags decode; an exception partway
            // leaves the readiness state unchanged and skips the owner callback.
            subscribed = true;

            if (owner != null) {
                // The owner receives the accumulated bitmask, so it can tell which fields arrived.
                owner.onIndexChanged(stateFlags);
            }
        } catch (Exception ignore) {
        }
    }
}
