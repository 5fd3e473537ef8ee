/*
 * Holds one mail account's connection settings as public fields, plus a Callback, a retry count
 * and a cancellation flag. Equality and hashing use only serverType, host, encryption, authType
 * and incomingPort. Two accounts that differ only in username, outgoing port, timeout or the other
 * fields therefore count as the same.
 */
package email40.app.account4;

public final class Account {
    public String username;
    public String host;
    public int encryption;
    public int authType;
    public int incomingPort;
    public int outgoingPort;
    public int timeout;
    public int serverType;
    public Callback callback;
    public int retryCount;
    public boolean cancelled = false;

    /**
     * Combines the five identity fields with the usual multiply-by-31 scheme, using 0 for a null
     * host; with every field zero and host null the result is 28629151. It must keep using the
     * same fields as equals so equal accounts hash alike.
     */
    public final int hashCode() {
        int result = 1;
        result = 31 * result + this.serverType;
        int scaled = 31 * result;
        String hostValue = this.host;
        int hostHash = 0;
        if (hostValue != null) {
            hostHash = hostValue.hashCode();
        }

        result = scaled + hostHash;
        result = 31 * result + this.encryption;
        result = 31 * result + this.authType;
        result = 31 * result + this.incomingPort;
        return result;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other == null) {
                return false;
            }

            if (this.getClass() != other.getClass()) {
                return false;
            }

            Account account = (Account) other;
            if (this.serverType != account.serverType) {
                return false;
            }

            // Null hosts match only each other; otherwise String.equals decides.
            hostCheck: {
                if (this.host == null) {
                    if (account.host == null) {
                        break hostCheck;
                    }
                } else if (this.host.equals(account.host)) {
                    break hostCheck;
                }

                return false;
            }

            if (this.encryption != account.encryption) {
                return false;
            } else if (this.authType != account.authType) {
                return false;
            } else {
                return this.incomingPort == account.incomingPort;
            }
        } else {
            return true;
        }
    }

    public final String toString() {
        return super.toString();
    }
}
