/*
 * Mutable holder for sign-in state passed between screens, read and written through public fields.
 * The constructor sets the first group of fields explicitly; the later fields keep Java defaults,
 * except accountIndex.
 */
package email40.app.account2;

import email40.app.config.WapConnectivity;

public final class SigninModel extends ProfileData {

    public int mode;
    public String userName2;
    public String password2;
    public String displayName2;
    public String serverHost;
    public String token2;
    public boolean rememberMe;
    public String email;
    public boolean autoSignin;
    public boolean verified;
    public boolean locked3;
    public int errorCode;
    public String errorMessage;
    public boolean busy;
    public String statusText;
    public Object payload;
    public boolean changed;
    public WapConnectivity accounts[];
    public String emailAddress;
    public String password;
    public String loginName;
    public String serverId;
    /**
     * Starts at -1, as errorCode does in the constructor, while every other int field starts at 0.
     */
    public int accountIndex = -1;
    public boolean savePassword;
    public boolean manualSetup;
    public boolean showLoginName;
    public boolean syncEnabled;
    public boolean useSsl;

    public SigninModel() {
        mode = 0;
        userName2 = null;
        password2 = null;
        displayName2 = null;
        serverHost = null;
        token2 = null;
        rememberMe = false;
        email = null;
        autoSignin = false;
        verified = false;
        locked3 = false;
        errorCode = -1;
        errorMessage = null;
        busy = false;
        statusText = null;
        payload = null;
        changed = false;
    }
}
