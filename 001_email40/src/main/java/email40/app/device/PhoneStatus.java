/*
 * Tracks phone status as Conv-BEB encoded events over the DiscoveryClient connection: battery
 * level, network name and signal strength for each slot, and the WiFi, Bluetooth and USB flags.
 * requestStop sets stopRequested and sends a query event that subscribes to all six items. Replies
 * named query or changenotify pass from onMessage to parseStatus, which fills the fields, records
 * in changedFlags which items arrived, and notifies the owner. getAttribute returns stored values
 * only after the first complete parse has set loaded. The bits 1, 2, 4, 8, 16 and 32 name the same
 * item in subscriptions, changedFlags and attribute keys.
 */
package email40.app.device;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import email40.app.account3.MailStore;
import email40.app.event.DiscoveryClient;
import email40.app.event.LocalMessageCodec;
import email40.app.util.Account;
import email40.app.util.BaseHandler;
import email40.app.util.StringUtils;

import java.io.IOException;

public final class PhoneStatus extends DiscoveryClient {
    /**
     * One network name per slot, 0-based, so slot index N from the listener account is stored at N
     * - 1.
     */
    private String[] networkNames;
    private byte[] signalLevels;
    private byte batteryLevel;
    private boolean wifiOn;
    private boolean usbConnected;
    private boolean bluetoothOn;
    private boolean loaded;
    /**
     * Bitmask of the items decoded since the last reset, using the same bits as the subscriptions;
     * it is passed to owner.onIndexChanged.
     */
    private int changedFlags;
    private final int slotCount;

    public PhoneStatus() {
        this.batteryLevel = (byte)0;
        this.wifiOn = false;
        this.usbConnected = false;
        this.bluetoothOn = false;
        this.loaded = false;
        this.changedFlags = 0;
        this.serviceName = "nokia.phone-status";
        // The slot count from the listener account sizes both arrays, so second-slot values are
        // stored only when it is at least 2.
        this.slotCount = MailStore.getInstance().getListener().getSlotCount();
        this.networkNames = new String[this.slotCount];
        this.signalLevels = new byte[this.slotCount];

        // Prefilled so a slot with no data yet reads as not roaming ("" is not "Roam") with signal
        // level 0.
        for(int slot = 0; slot < this.slotCount; ++slot) {
            this.networkNames[slot] = "";
            this.signalLevels[slot] = 0;
        }

    }

    public final boolean connect(BaseHandler handler) {
        return super.connect(handler);
    }

    public final void requestStop() {
        // stopRequested is set before sending, so the subscription query goes out at most once per
        // connection; send errors are swallowed and not retried.
        if (this.isConnected() && !this.isStopRequested()) {
            this.stopRequested = true;
            PhoneStatus status = this;
            if (this.isConnected()) {
                int disableMask = 0;
                int currentMask = 0;
                // 63 is 1|2|4|8|16|32, so putSubscription writes Enable for each of the six items
                // and never reaches the disable or current-state masks.
                int enableMask = 63;

                try {
                    DataEncoder encoder;
                    (encoder = new DataEncoder("Conv-BEB")).putStart(14, "event");
                    encoder.put(13, "name", "query");
                    encoder.putStart(15, "subscriptions");
                    status.putSubscription(encoder, 1, enableMask, disableMask, currentMask);
                    status.putSubscription(encoder, 2, enableMask, disableMask, currentMask);
                    status.putSubscription(encoder, 4, enableMask, disableMask, currentMask);
                    status.putSubscription(encoder, 8, enableMask, disableMask, currentMask);
                    status.putSubscription(encoder, 16, enableMask, disableMask, currentMask);
                    status.putSubscription(encoder, 32, enableMask, disableMask, currentMask);
                    encoder.putEnd(15, "subscriptions");
                    encoder.putEnd(14, "event");
                    byte[] data = encoder.getData();
                    status.connection.send(data, 0, data.length);
                } catch (Exception e) {
                }

            }
        }
    }

    protected final String getServiceAddress() {
        return this.serviceName;
    }

    protected final String getServiceName() {
        // Returns a fixed pattern string, while getServiceAddress returns serviceName.
        return "1.[2-4]";
    }

    public final boolean isReady() {
        return this.loaded;
    }

    /**
     * Returns null until loaded is true, and for any key outside the six item bits.
     */
    public final Object getAttribute(int key) {
        Object value = null;
        if (this.loaded) {
            switch(key) {
            case 1:
                value = new Byte(this.batteryLevel);
                break;
            case 2:
                Account networkAccount = MailStore.getInstance().getListener();
                // Roaming means the slot's network name equals "Roam" ignoring case; getSlotIndex
                // is 1-based, so slot index 2 reads networkNames[1].
                value = new Boolean(this.networkNames[networkAccount.getSlotIndex() - 1].equalsIgnoreCase("Roam"));
                break;
            case 4:
                Account signalAccount = MailStore.getInstance().getListener();
                value = new Byte(this.signalLevels[signalAccount.getSlotIndex() - 1]);
                break;
            case 8:
                value = new Boolean(this.wifiOn);
                break;
            case 16:
                value = new Boolean(this.bluetoothOn);
                break;
            case 32:
                value = new Boolean(this.usbConnected);
            }
        }

        return value;
    }

    // Writes one subscription entry; the masks decide whether the bit is enabled, disabled or queried once.
    private void putSubscription(DataEncoder encoder, int bit, int enableMask, int disableMask, int currentMask) throws IOException {
        String name = null;
        switch(bit) {
        case 1:
            name = "battery";
            break;
        case 2:
            name = "network_status";
            break;
        case 4:
            name = "signal_str";
            break;
        case 8:
            name = "wifi_status";
            break;
        case 16:
            name = "bluetooth";
            break;
        case 32:
            name = "usb_status";
        }

        String key = name;
        // Enable takes precedence over Disable, which takes precedence over CurrentStateOnly, and
        // a bit in no mask writes nothing; for example bit 4 with enableMask 0 and disableMask 4
        // writes Disable.
        if (StringUtils.isValidName(name)) {
            if ((bit & enableMask) != 0) {
                encoder.put(10, key, "Enable");
                return;
            }

            if ((bit & disableMask) != 0) {
                encoder.put(10, key, "Disable");
                return;
            }

            if ((bit & currentMask) != 0) {
                encoder.put(10, key, "CurrentStateOnly");
            }
        }

    }

    /**
     * Synchronized so one message is fully parsed before another can update the fields.
     */
    protected final synchronized void onMessage(LocalMessageProtocolMessage message) {
        try {
            DataDecoder decoder;
            (decoder = new DataDecoder("Conv-BEB", message.getData(), 0, message.getLength())).getStart(14);
            String name = decoder.getString(13);
            String lowerName = name.toLowerCase();
            // Event names are compared in lower case; query and changenotify carry status, Common
            // carries version data, and other events are ignored, as are decode errors.
            if (!lowerName.equals("query") && !lowerName.equals("changenotify")) {
                if (lowerName.equalsIgnoreCase("Common")) {
                    LocalMessageCodec.decodeMessageVersion(message.getData(), message.getLength(), decoder, lowerName);
                }
            } else {
                this.parseStatus(decoder, lowerName);
            }
        } catch (Exception e) {
        }
    }

    private void parseStatus(DataDecoder decoder, String eventName) {
        // A changenotify or the first load starts a fresh bitmask; a later query adds its bits to
        // those already recorded.
        if (eventName.equals("changenotify") || !this.loaded) {
            this.changedFlags = 0;
        }

        try {
            // The leading status string is read only to move the decoder past it.
            decoder.getString(10);
            decoder.getStart(15);

            while(decoder.listHasMoreItems()) {
                DataDecoder itemDecoder = decoder;
                PhoneStatus status = this;
                String itemName = itemDecoder.getName();
                if (StringUtils.isValidName(itemName)) {
                    itemDecoder.getStart(14);
                    String lowerName = itemName.toLowerCase();
                    int type = itemDecoder.getType();
                    if (lowerName.equals("battery")) {
                        // The battery item holds an integer followed by a boolean; the boolean is
                        // read and dropped so the decoder stays aligned with the end marker.
                        status.batteryLevel = (byte)((int)itemDecoder.getInteger(2));
                        itemDecoder.getBoolean();
                        status.changedFlags |= 1;
                    } else if (lowerName.equals("network_status")) {
                        status.networkNames[0] = itemDecoder.getString(10);
                        // Service versions from 1.4 send a second value. It is read even on a
                        // one-slot phone so the next field lines up, and it is stored only if the
                        // array has room.
                        if (status.hasSecondSlot()) {
                            String secondName = itemDecoder.getString(10);
                            if (status.networkNames.length >= 2) {
                                status.networkNames[1] = secondName;
                            }
                        }

                        status.changedFlags |= 2;
                    } else if (lowerName.equals("signal_str")) {
                        status.signalLevels[0] = (byte)((int)itemDecoder.getInteger(2));
                        if (status.hasSecondSlot()) {
                            byte secondLevel = (byte)((int)itemDecoder.getInteger(2));
                            if (status.signalLevels.length >= 2) {
                                status.signalLevels[1] = secondLevel;
                            }
                        }

                        status.changedFlags |= 4;
                    } else if (lowerName.equals("wifi_status")) {
                        status.wifiOn = itemDecoder.getBoolean();
                        status.changedFlags |= 8;
                    } else if (lowerName.equals("usb_status")) {
                        status.usbConnected = itemDecoder.getBoolean();
                        status.changedFlags |= 32;
                    } else if (lowerName.equals("bluetooth")) {
                        status.bluetoothOn = itemDecoder.getBoolean();
                        status.changedFlags |= 16;
                    } else {
                        // Unrecognised items are skipped by their type so the loop can continue
                        // with the next item.
                        LocalMessageCodec.skipValue(itemDecoder, type);
                    }

                    itemDecoder.getEnd(14);
                }
            }

            decoder.getEnd(15);
            decoder.getEnd(14);
            // Set only after the list and both end markers decode; an exception leaves loaded, and
            // the owner notification, untouched.
            this.loaded = true;
            if (super.owner != null) {
                super.owner.onIndexChanged(this.changedFlags);
            }
        } catch (Exception e) {
        }
    }

    private boolean hasSecondSlot() {
        // For example, version 1.4 gives true and version 1.3 gives false.
        return this.getVersionMajor() >= 1 && this.getVersionMinor() >= 4;
    }
}
