/*
 * Reads back, after a second start, what StoreFixture.fillInbox wrote: the inbox headers through a
 * cursor, the paged body of m1, and the attachment record list.
 */
package email40.app.account3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import email40.app.cache.CacheCursor;

import org.junit.Test;

public class FolderStoreTest {

    @Test
    public void headersBodyAndAttachmentAreReadBack() throws Exception {
        StoreFixture.wipe();
        StoreFixture.start();
        String name = StoreFixture.addAccount("ann").sessionId;
        StoreFixture.fillInbox(name);

        StoreFixture.start();
        FolderManager folders = SyncManager.getInstance().getIndexStore();
        // These are the same sort options fillInbox set before adding the headers.
        folders.setSortOptions((short) 10, (short) 10, (short) 10, (short) 10);
        folders.openFolder((short) 0, name, false);
        CacheCursor cursor = folders.getMessageCursor((short) 0, 0, false);
        StringBuffer walked = new StringBuffer();
        for (boolean more = cursor.hasNext(); more; more = cursor.moveNext() != null) {
            HeaderInfo header = (HeaderInfo) cursor.current();
            walked.append(header.id).append('=').append(header.subject).append(';');
        }
        // The headers come newest first: fillInbox gave m0, m1 and m2 timestamps of 0, 1000 and
        // 2000.
        assertEquals("m2=Subject 2;m1=Subject 1;m0=Subject 0;", walked.toString());

        AttachmentCache files = SyncManager.getInstance().getSyncState();
        files.openFile((short) 0, name, false);
        PagedBody body = (PagedBody) files.fetchItem((short) 0, 0, "m1", "Inbox");
        // BODY has 2500 chars, and 1024-char pages give 1024, 1024 and 452. Page 1 therefore holds
        // chars 1024 to 2047, and page 2 holds the rest.
        assertEquals(3, body.getPageCount());
        assertEquals(StoreFixture.BODY.substring(1024, 2048), body.loadPage(name, 1, false).title);
        assertEquals(StoreFixture.BODY.substring(2048), body.loadPage(name, 2, false).title);
        FileInfo attachment = files.getItem((short) 0, files.indexOfItem((short) 0, "att1"));
        assertEquals("photo.jpg", attachment.fileName);
        assertEquals("image/jpeg", attachment.mimeType);
        // att2 was never added, so its lookup yields null.
        assertNull(files.getItem((short) 0, files.indexOfItem((short) 0, "att2")));
    }
}
