// Stand-in for the phone's Content Handler API (JSR-211 javax.microedition.content): a request to a content handler and its status; status values as in JSR-211.
package javax.microedition.content;

public class Invocation {

    public static final int INIT = 1;
    public static final int ACTIVE = 2;
    public static final int WAITING = 3;
    public static final int HOLD = 4;
    public static final int OK = 5;
    public static final int CANCELLED = 6;

    private final String url;
    private final String type;
    private final String id;
    final boolean responseRequired;
    private String[] args = new String[0];
    int status = INIT;
    Registry invoker;

    public Invocation(String url, String type, String ID, boolean responseRequired, String action) {
        this.url = url;
        this.type = type;
        this.id = ID;
        this.responseRequired = responseRequired;
    }

    public String getURL() {
        return url;
    }

    public String getType() {
        return type;
    }

    String getID() {
        return id;
    }

    public String[] getArgs() {
        return args;
    }

    /** Null is taken as no arguments. */
    public void setArgs(String[] args) {
        this.args = args == null ? new String[0] : args;
    }

    public int getStatus() {
        return status;
    }

    /** The invoking application is named by the class name it got its Registry with. */
    public String getInvokingID() {
        return invoker == null ? null : invoker.classname;
    }

    public String getInvokingAppName() {
        return getInvokingID();
    }

    /** Applications here are unsigned. */
    public String getInvokingAuthority() {
        return null;
    }
}
