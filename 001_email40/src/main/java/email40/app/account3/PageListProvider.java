/*
 * Declares one accessor through which an implementer exposes its page list.
 */
package email40.app.account3;

import java.util.Vector;

public interface PageListProvider {
    
    public Vector getPageList();
}
