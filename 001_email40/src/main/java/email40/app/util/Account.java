package email40.app.util;

/**
 * The phone the client runs on, as the store's listener (MailStore.getListener) and the service
 * registered under this interface: its identity and SIM slots, folders and paths, connection state,
 * and the alert, indicator and display hooks.
 */
public interface Account {
    String getModel();

    String getFirmware();

    /** The platform fields; [2] is the client title. */
    String[] getFields();

    String[] getClientIdFields();

    String getImsi();

    String getMcc();

    String getMnc();

    String getNetworkId();

    String getHomeNetworkId();

    String getUserName();

    String getApplicationAccount();

    boolean hasMultipleSims();

    int getSlotCount();

    /** The active SIM slot, counted from 1. */
    int getSlotIndex();

    String[] getSlotNames();

    void updateSimInfo();

    String getStorePath();

    String getBaseDir();

    String getServerUrl();

    String getServerName();

    String getPicturesFolder();

    boolean isReady();

    boolean isEnabled();

    boolean isOffline();

    boolean isConnected();

    boolean hasPendingSync();

    boolean isForeground();

    boolean isActive();

    boolean isSet();

    void refreshSession();

    void prepare(int event);

    void setIndex(int index);

    void setDelay(int millis);

    void activate(int event, boolean on);

    void activateIndex(int index, boolean on);

    void setMode(int mode);

    void setModeEnabled(int mode, boolean enabled);

    void clearMode(int mode);

    void setTarget(Object target);
}
