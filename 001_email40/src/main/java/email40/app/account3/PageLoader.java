package email40.app.account3;

import email40.app.message.Envelope;
import email40.app.message.c;
import email40.app.request.ClientRequest;
import email40.app.util.LinkDetector;

/**
 * Runs on the thread PagedBody.loadPage starts for a page not yet shown: it annotates that page
 * with detected links, clears the owner's loading flag and posts an event carrying reply code 3.
 */
final class PageLoader
    implements Runnable {
    private final PagedBody parent;
    private PagedBody body;
    private BodyPage page;
    private int index;

    public PageLoader(PagedBody parent, PagedBody body, BodyPage page, int pageIndex) {
        this.parent = parent;
        this.body = body;
        this.page = page;
        this.index = pageIndex;
    }

    public final void run() {
        try {
            LinkDetector.getInstance().annotate(body, this.page, this.index);
        } catch (Exception ex) {
            
        }

        // Reached even when annotation throws, because that exception is swallowed, so a failed
        // annotation still clears loading.
        parent.loading = false;
        ClientRequest crref;
        (crref = new ClientRequest()).replyCode = 3;
        Envelope envelope = Envelope.ofFullValue(-1, 200, 3, crref, -1);
        c.getInstance().postEvent(envelope);
    }
}
