package email40.app.account3;

import email40.app.util.Crypto;

public abstract class AbstractItem {
    public String		signature		= "";
    public String		baseKey			= "";
    public String 		extraKey		= "";
    public String  		sourceUrl		= null;
    public int  		version			= 3;
    public boolean 		ready     		= false;
    public int 			errorCode 		= 0;
    public int 			state	 		= 0;
    public int 			retryCount 		= 0;
    public String       prefix			= "0";
    public String 		suffix 			= ""; 
    public boolean 		enabled    		= false;
    public boolean 		dirty      		= false;
    public String		label			= null;
    public String		hint			= null;
    
    /**
     * Active only when state is exactly 1.
     */
    /**
     * The password policy of the item: 1 lets an account be saved without a password.
     */
    public int passwordPolicy = 0;

    /**
     * True when the item's connection is encrypted; plain items are not.
     */
    public boolean isSecure() {
        return false;
    }

    public final boolean isActive() {
        if (state == 1) {
        	return true;
        }
        return false;
    }
    
    public boolean isAllowed(String section) {
        return this.ready;
    }
    
    /**
     * MD5 hex of version, prefix and baseKey joined; with the defaults this hashes "30" followed
     * by baseKey.
     */
    public void computeSignature() {
        this.signature = Crypto.md5Hex((Integer.toString(version) + prefix + baseKey));
    }
}
