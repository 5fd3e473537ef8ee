/*
 * Background thread that requests the given URL over HTTP and, on a 200 response whose content
 * type is the JAD descriptor type, sets the owning MailStore's mode to 1. Every exception is
 * swallowed.
 */
package email40.app.account3;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

final class UpgradeChecker extends Thread {
    private final String url;
    private final MailStore owner;

    UpgradeChecker(MailStore owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    public final void run() {
        HttpConnection conn = null;
        try {
            conn = (HttpConnection)Connector.open(this.url);
            System.out.println("Upgrade Response: " + conn.getResponseCode());
            if (conn.getResponseCode() == 200) {
                String type = ((ContentConnection)conn).getType().toLowerCase();
                // 响应为 JAD 描述符时置标志
                if (type.equals("text/vnd.sun.j2me.app-descriptor")) this.owner.mode = 1;
            }
            conn.close();

            // Reached only when no step above threw, so a failed request leaves lastSaveTime
            // unchanged.
            MailStore.lastSaveTime = System.currentTimeMillis();
        } catch (Exception e) {
        } finally {
            try { conn.close(); } catch (Exception e) { }
        }
    }
}
