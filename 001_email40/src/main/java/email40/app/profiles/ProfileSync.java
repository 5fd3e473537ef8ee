/*
 * Talks to the local profile service through the connection inherited from DiscoveryClient, using
 * Conv-BEB encoded events. fetchProfiles sends getprofiles. onMessage passes the reply to
 * parseProfiles, which records the active profile index and, if it is above zero, sends
 * readprofile for it. The readprofile reply goes to parseProfile, which stores the vibration
 * setting, sets loaded and passes change flags to the owner. A change notification starts a
 * RefreshThread that calls fetchProfiles again.
 */
package email40.app.profiles;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import email40.app.event.DiscoveryClient;
import email40.app.event.LocalMessageCodec;
import email40.app.util.BaseHandler;
import email40.app.util.StringUtils;

/**
 * Service for reading active profile and syncing changes to preference index.
 */
public final class ProfileSync extends DiscoveryClient {

    /**
     * Last value read from a vibration_enabled entry, reported through getAttribute key 64 once
     * loaded is set.
     */
    private boolean vibrationEnabled;
    /**
     * Index of the profile last flagged active in a getprofiles reply. Zero until one is found,
     * and zero stops parseProfiles from sending readprofile.
     */
    private byte activeProfile;
    /**
     * Set only after parseProfile decodes a whole readprofile reply. Until then isReady is false
     * and getAttribute returns null.
     */
    private boolean loaded;
    /**
     * True only while fetchProfiles encodes and sends. It is cleared straight after the send, not
     * when the reply arrives.
     */
    private boolean syncing;
    /**
     * Change bits built by parseProfile for the owner, reset to zero at the start of each
     * readprofile reply.
     */
    private int flags;

    public ProfileSync() {
        Object lock = new Object();
        vibrationEnabled = false;
        activeProfile = 0;
        loaded = false;
        syncing = false;
        flags = 0;
        serviceName = "profile";
        discoveryEnabled = false;
    }

    public final boolean connect(BaseHandler handler) {
        return super.connect(handler);
    }

    /**
     * Unsubscribes before the base class disconnects, because subscribeChanges does nothing once
     * isConnected is false.
     */
    public final void disconnect(boolean disconnectService) {
        subscribeChanges(false);
        super.disconnect(disconnectService);
    }

    /**
     * Does nothing when not connected or when a stop was already requested. Otherwise it sets
     * stopRequested, subscribes to profile changes and asks for the profile list.
     */
    public final void requestStop() {
        if (isConnected() && !isStopRequested()) {
            stopRequested = true;
            subscribeChanges(true);
            fetchProfiles();
        }
    }

    protected final String getServiceAddress() {
        return serviceName;
    }

    protected final String getServiceName() {
        return "1.0";
    }

    public final boolean isReady() {
        return loaded;
    }

    /**
     * Returns null before loaded is set and for any key other than 64 or 16384. For example, key
     * 16384 gives TRUE only when activeProfile is 7.
     */
    public final Object getAttribute(int key) {
        Object value = null;
        if (loaded)
            switch (key) {
                case 64:
                    // vibration setting
                    value = new Boolean(vibrationEnabled);
                    break;

                case 16384:
                    // whether profile 7 is the active one
                    value = new Boolean(activeProfile == 7);
                    break;
            }
        return value;
    }

    /**
     * Only sends the request, and the reply arrives later through onMessage. Encoding or sending
     * errors are swallowed, so a failed send leaves nothing loaded.
     */
    public final void fetchProfiles() {
        if (!isConnected())
            return;
        if (syncing)
            return;

        syncing = true;

        try {
            DataEncoder enc = null;

            if (isConnected()) {
                try {
                    enc = new DataEncoder("Conv-BEB");
                    enc.putStart(14, "event");
                    enc.put(13, "name", "getprofiles");

                    enc.put(5, "trans_id",
                            DiscoveryClient.nextDiscoveryId());

                    enc.putEnd(14, "event");

                    byte[] data = enc.getData();
                    connection.send(data, 0, data.length);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        syncing = false;
    }

    /**
     * Sends subscribeforprofilechange with subscribe set to the given value, and ignores any
     * failure.
     */
    private void subscribeChanges(boolean subscribe) {
        DataEncoder enc = null;

        if (!isConnected())
            return;

        try {
            enc = new DataEncoder("Conv-BEB");
            enc.putStart(14, "event");
            enc.put(13, "name",
                    "subscribeforprofilechange");

            enc.put(5, "trans_id",
                    DiscoveryClient.nextDiscoveryId());
            enc.put(0, "subscribe", subscribe);

            enc.putEnd(14, "event");

            byte[] data = enc.getData();
            connection.send(data, 0, data.length);
        } catch (Exception e) {
        }
    }

    /**
     * Matches the event name without regard to case. A change notification is skipped while a
     * fetch is sending; otherwise the refetch runs on a new RefreshThread rather than inside this
     * synchronized handler.
     */
    protected final synchronized void onMessage(LocalMessageProtocolMessage msg) {
        try {
            String msgName = null;
            String msgNameLow;
            DataDecoder dec = new DataDecoder("Conv-BEB",
                    msg.getData(), 0, msg.getLength());

            dec.getStart(14);
            msgName = dec.getString(13);

            msgNameLow = msgName.toLowerCase();
            if (msgNameLow.equals("getprofiles")) {
                parseProfiles(dec);
            } else if (msgNameLow.equals("readprofile")) {
                parseProfile(dec);
            } else if (msgNameLow.equals("profchangednotification")) {
                dec.getEnd(14);
                if (syncing)
                    return;

                new RefreshThread(this).start();
            } else if (msgNameLow.equalsIgnoreCase("Common")) {
                LocalMessageCodec.decodeMessageVersion(msg.getData(),
                        msg.getLength(), dec, msgNameLow);
            }
        } catch (Exception e) {
        }
    }

    private void parseProfiles(DataDecoder dec) {
        int trans_id = 0, profileIndex = 0;
        String profileName = null;

        try {
            trans_id = (int) dec.getInteger(5);
            profileName = dec.getString(10);

            dec.getStart(15);
            while (dec.listHasMoreItems()) {
                dec.getStart(15);
                while (dec.listHasMoreItems()) {
                    // Narrowing to byte wraps indexes above 127; for example, 200 becomes -56 and
                    // then fails the activeProfile > 0 test.
                    profileIndex = (byte) dec.getInteger(2);

                    profileName = dec.getString(11);

                    boolean isActive = dec.getBoolean();

                    if (isActive)
                        activeProfile = (byte) profileIndex;
                }
                dec.getEnd(15);
            }
            dec.getEnd(15);
            dec.getEnd(14);
        } catch (Exception e) {
        }

        // activeProfile is never reset here, so a reply with no active entry reads the previously
        // active profile again.
        if (activeProfile > 0) {
            byte profile = activeProfile;

            DataEncoder enc = null;

            if (isConnected()) {
                try {
                    enc = new DataEncoder("Conv-BEB");
                    enc.putStart(14, "event");
                    enc.put(13, "name", "readprofile");

                    enc.put(5, "trans_id",
                            DiscoveryClient.nextDiscoveryId());
                    enc.put(2, "profile_index",
                            profile);

                    enc.putEnd(14, "event");

                    byte[] data = enc.getData();
                    connection.send(data, 0, data.length);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Entries other than vibration_enabled and ringing_tone_volume are passed to skipValue, which
     * keeps the decoder aligned for the next name.
     */
    private void parseProfile(DataDecoder dec) {
        int trans_id = 0;
        String name;
        int type = 0;

        this.flags = 0;

        try {
            trans_id = (int) dec.getInteger(5);

            String profileName = dec.getString(10);

            dec.getStart(15);
            while (dec.listHasMoreItems()) {
                boolean accepted = false;
                name = dec.getName();
                type = dec.getType();

                if (StringUtils.isValidName(name)) {
                    String nameLow = name.toLowerCase();
                    if (nameLow.equals("vibration_enabled")) {
                        vibrationEnabled = dec.getBoolean();
                        // A vibration entry sets bits 0x40 and 4, so the owner receives 0x44.
                        flags |= 0x40;
                        flags |= 4;
                        accepted = true;
                    } else if (nameLow.equals("ringing_tone_volume")) {
                        byte volume = (byte) dec.getInteger(2);
                        accepted = true;
                    }
                }

                if (!accepted)
                    LocalMessageCodec.skipValue(dec, type);
            }

            dec.getEnd(15);
            dec.getEnd(14);

            // Reached only when the whole list and both end markers decode without an exception.
            loaded = true;

            if (owner != null)
                owner.onIndexChanged(flags);
        } catch (Exception e) {
            return;
        }
    }
}
