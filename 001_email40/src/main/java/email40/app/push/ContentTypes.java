/*
 * initialized is set at interface initialization by initialize, which always returns true.
 */
package email40.app.push;

public interface ContentTypes {
    boolean initialized = initialize();

    static boolean initialize() {
        String[] defaultSupportedTypes = {"text/vnd.wap.emn+xml", "application/vnd.wap.emn+wbxml"};
        return true;
    }
}
