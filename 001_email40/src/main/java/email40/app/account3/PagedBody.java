/*
 * Holds a message body as a sequence of text pages and persists it as a record. The first add call
 * fixes the mode: addContentPage2 cuts text into fixed 1024-character pages, while setContent2
 * stores each call as one page with a byte offset. Pages 0 to 14 live in pageList and are
 * serialized with the body; later pages go to a shared static page cache grouped by title, with a
 * small LRU of recent ones. loadPage returns a page and on first access starts a PageLoader
 * thread; reset clears everything so a mode can be chosen again.
 */
package email40.app.account3;

import email40.app.cache.CacheFactory;
import email40.app.cache.RecordCache;
import email40.app.cache.SlidingCache;
import email40.app.factory.ObjectFactory;
import email40.app.util.StringUtils;
import java.io.IOException;
import java.util.Vector;

public final class PagedBody extends ContentInfo implements Record, ObjectFactory {
    // -1 = no content yet, 0 = pages added via addContentPage2, 1 = pages added via setContent2
    private short						 contentMode			= -1;
    /**
     * Static, so every PagedBody shares it; groups are looked up by this.title, so bodies with
     * equal titles use the same group.
     */
    private static CacheFactory			 pageCache				= new CacheFactory(500, 150);
    /**
     * Holds up to five spilled pages (index 15 or more) so repeat loads skip the cache group; it
     * is not serialized.
     */
    private LruTableCache				 recentPages			= new LruTableCache(5);
    private Vector						 pageList				= new Vector();
    /**
     * Sum of the byte lengths passed in by callers, not of stored characters; compared with
     * expectedLength to judge completeness.
     */
    private int							 totalLength			= 0;
    private int							 pageCount				= 0;
    private boolean						 complete				= false;
    /**
     * Byte position used by setContent2; each page records the value before its own bytes are
     * added.
     */
    private int							 byteOffset				= 0;
    /**
     * Character length of the latest written page, used by addContentPage2 to find the room left
     * on the last page.
     */
    private int							 lastPageSize			= 0;

    public String						 summary				= "";
    private static final String			 typeName				= "BodyInfo3467";
    private static String[]				 typeNames				= { typeName };

    public String						 title2					= "";
    private String						 author					= "";
    private String						 sender					= "";
    private String						 recipient				= "";
    private String						 cc						= "";
    private String						 bcc					= "";
    public boolean						 modified				= false;
    private boolean						 flagged				= false;
    public long							 expectedLength			= 0;
    public boolean						 cached					= false;
    public boolean						 stale					= false;
    public String						 contentUrl				= null;
    public String						 location				= null;
    public int							 minPage				= 0;
    public int							 maxPage				= 0;
    public String						 charset				= null;
    public String						 contentEncoding		= null;
    public String						 mimeSubtype			= null;
    public String						 fileName				= null;
    public String						 checksum2				= null;

    public boolean						 compressed				= false;
    public boolean						 encrypted				= false;

    public boolean						 loading				= false;

    /**
     * A fresh body with expectedLength 0 and nothing added counts as complete, since both lengths
     * are 0.
     */
    public final boolean isComplete() {
        if (complete || (totalLength == expectedLength)) {
            return true;
        }
        return false;
    }

    public final String getTypeName() {
        return PagedBody.typeName;
    }

    @Override
    public final void read(DataReader input) throws IOException {
        super.read(input);
        
        title2 = input.readString();
        author = input.readString();
        sender = input.readString();
        recipient = input.readString();
        cc = input.readString();
        bcc = input.readString();
        modified = input.readBoolean();
        flagged = input.readBoolean();
        expectedLength = input.readLong();
        cached = input.readBoolean();
        stale = input.readBoolean();
        contentUrl = input.readString();
        location = input.readString();        
        minPage = input.readInt();
        maxPage = input.readInt();
        mimeSubtype = input.readString();
        fileName = input.readString();
        charset = input.readString();
        contentEncoding = input.readString();
        checksum2 = input.readString();
        compressed = input.readBoolean();
        encrypted = input.readBoolean();

        pageList = (Vector) input.readObject();
        totalLength = input.readInt();        
        pageCount = input.readInt();
        complete = input.readBoolean();
        contentMode = input.readShort();
        byteOffset = input.readInt();
        lastPageSize = input.readInt();
        summary = input.readString();
    }

    public final void write(ObjectWriter output) throws IOException {
        super.write(output);
        
        output.writeString(title2);
        output.writeString(author);
        output.writeString(sender);
        output.writeString(recipient);
        output.writeString(cc);
        output.writeString(bcc);
        output.writeBoolean(modified);
        output.writeBoolean(flagged);
        output.writeLong(expectedLength);
        output.writeBoolean(cached);
        output.writeBoolean(stale);
        output.writeString(contentUrl);
        output.writeString(location);        
        output.writeInt(minPage);
        output.writeInt(maxPage);
        output.writeString(mimeSubtype);
        output.writeString(fileName);
        output.writeString(charset);
        output.writeString(contentEncoding);
        output.writeString(checksum2);

        output.writeBoolean(compressed);
        output.writeBoolean(encrypted);

        output.writeObject(pageList);
        output.writeInt(totalLength);        
        output.writeInt(pageCount);
        output.writeBoolean(complete);    
        output.writeShort(contentMode);
        output.writeInt(byteOffset);
        output.writeInt(lastPageSize);
        output.writeString(summary);
    }

    /**
     * Ignores typeName: it always builds a PagedBody and fills it from dr.
     */
    public final Record create(String typeName, DataReader dr) throws IOException {
        PagedBody pb = new PagedBody();
        pb.read(dr);
        return pb;
    }

    public final String[] getNames() {
        return PagedBody.typeNames;
    }

    /**
     * The new page's index is pageCount before incrementing, and its length goes to lastPageSize.
     * Indices 0 to 14 join pageList; from 15 on, the page is pushed into the SlidingCache for its
     * index key inside this title's cache group, created on first need. For example the sixteenth
     * page added gets key "15" and goes to the cache.
     */
    private void appendPage(String storename, BodyPage page) {
        String key = String.valueOf(pageCount);
        pageCount++;
        lastPageSize = page.pageIndex;
        // The first 15 pages stay in memory; later ones go to the page cache.
        if (pageCount > 15) {
        	RecordCache pc;
            if ((pc = pageCache.getCache(this.title)) == null) {
                pc = pageCache.createCache(storename, this.title, MailStore.getInstance(), 1, 999, 1, 0);
            }

            SlidingCache sc;
            (sc = pc.get(storename, key, true)).rebalance(2);
            sc.pushFront(key, page);
            pc.put(storename, key);

            // Seeds the LRU only while it holds fewer than five entries; later pages enter it when
            // loadPage fetches them.
            if (recentPages.size() < 5) {
                recentPages.put(new Integer(pageCount - 1), page);
            }
        } else {
            pageList.addElement(page);
        }
    }

    /**
     * Appends text to an existing page and refreshes its length and complete flag. For a spilled
     * page the cache group and the page must already exist, or IllegalStateException is thrown;
     * only spilled pages are put back, since in-memory pages change in place.
     */
    private void appendToPersistedPage2(String storename, int index,
                                        String content, boolean complete) {
        String key = String.valueOf(index);
        BodyPage page = null;
        RecordCache pc = null;
        if ((index < 15) && (index < pageList.size())) {
            page = (BodyPage) pageList.elementAt(index);
        } else {
            if ((pc = pageCache.getCache(this.title)) == null) {
                throw new IllegalStateException(
                        "appendToPersistedPage() - Cachegroup should already exist !!");
            }

            SlidingCache sc;
            page = (BodyPage) (sc = pc.get(storename, key, true)).get(key);
        }

        if (page == null) {
            throw new IllegalStateException(
                    "appendToPersistedPage() - Cache should already exist !!");
        }
        
        page.title += content;
        page.pageIndex = page.title.length();
        page.complete = complete;
        lastPageSize = page.pageIndex;
        
        if (index < 15) {
            return;
        }
        
        pc.put(storename, key);
    }

    public final int getTotalLength() {
        return this.totalLength;
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    public final boolean hasPage(int pageIndex) {
        if ((pageIndex < 0) || (pageIndex >= this.pageCount)) {
            return false;
        }
        return true;
    }

    /**
     * Returns a page's start offset. In mode 0 every page but the last holds 1024 characters, so
     * the offset is pageIndex times 1024, e.g. page 3 starts at 3072. In mode 1 it is the stored
     * pageTotal, loaded with prefetch on, so this may start a PageLoader; an index past the last
     * page gives byteOffset, where a next page would start. With no content it is 0.
     */
    public final int getPageOffset(int pageIndex) {
        BodyPage page;
        
        if (contentMode == 0) {
            return (pageIndex << 10);
        }
        
        if (contentMode == 1) {
            if (pageIndex >= this.pageCount) {
                return this.byteOffset;
            } else {
                page = loadPage(SyncManager.getInstance().getAccountName(), pageIndex, true);
                return page.pageTotal;
            }
        }
        return 0;
    }

    public final BodyPage getPage(String storename, int pageIndex) {
        return loadPage(storename, pageIndex, true);
    }

    /**
     * Returns null for an index outside 0 to pageCount-1. From index 15 on, recentPages is tried
     * first, then this title's cache group, created if absent; a cache hit is remembered in
     * recentPages.
     */
    public final BodyPage loadPage(String storename, int pageIndex, boolean prefetch) {
        BodyPage page = null;
        RecordCache pc = null;
        if ((pageIndex < 0) || (pageIndex >= this.pageCount)) {
            return page;
        }
        
        if (pageIndex < 15) {
            page = (BodyPage) this.pageList.elementAt(pageIndex);
        } else {
            if ((page = (BodyPage) this.recentPages.get(new Integer(pageIndex))) == null) {
                if ((pc = pageCache.getCache(this.title)) == null) {
                    pc = pageCache.createCache(storename, this.title, MailStore.getInstance(), 1, 999, 1, 0);
                }
                SlidingCache sc;
                if ((page = (BodyPage) (sc = pc.get(storename, String.valueOf(pageIndex), true)).get(String.valueOf(pageIndex))) != null) {
                    this.recentPages.put(new Integer(pageIndex), page);
                }
            }
        }
        
        // Prefetch happens once per page: visible is set after the first loader starts, so later
        // loads return the page at once.
        if (!prefetch || (page == null) || page.visible) {
            return page;
        }
        
        try {
            Thread th = new Thread(new PageLoader(this, this, page, pageIndex));
            th.start();
            
            this.loading = true;
            page.visible = true;
            
            // In-memory pages need no write-back; a spilled page's key is put back to its cache
            // group. Any exception here is swallowed and the page is still returned.
            if (pageIndex < 15) {
                return page;
            }
            
            (pc = pageCache.getCache(this.title)).put(storename, String.valueOf(pageIndex));
            
        } catch (Exception ex) {
            
        }
        return page;
    }

    /**
     * Mode 1: each call adds one page holding the whole string, whose pageTotal is byteOffset
     * before the call. Calls with byte lengths 1000 and 800 give pages starting at 0 and 1000 and
     * leave byteOffset at 1800. Rejects an empty body, a byte length over 1024, or a body already
     * filled in mode 0.
     */
    public final void setContent2(String storename, String body, int bytelength) {
        if (StringUtils.isEmpty(body)) {
            throw new IllegalArgumentException(
                "Must provide a non-empty string for the new content.");
        }
        if (bytelength > 1024) {
            throw new IllegalArgumentException(
                "aByteLength must be > 0 and <= 1024");
        }
        if (this.contentMode == 0) {
            throw new IllegalStateException(
                "Cannot combine setContent() and addContentPage(). Must choose one.");
        }
        
        this.contentMode = 1;
        this.totalLength += bytelength;
        this.modified = true;
        this.complete = this.totalLength == expectedLength ? true : false;

        BodyPage page = new BodyPage();
        page.title = body;
        page.pageIndex = body.length();
        page.pageTotal = this.byteOffset;
        page.complete = complete;
        this.appendPage(storename, page);
        this.byteOffset += bytelength;
    }

    /**
     * Mode 0: the last page is first topped up to 1024 characters, then the rest is cut into new
     * pages, so every page but the last stays full; getPageOffset relies on this.
     */
    public final void addContentPage2(String storename, String body,
                                      boolean complete, int bytelength) {
        if (StringUtils.isEmpty(body)) {
            throw new IllegalArgumentException(
                "Must provide a non-empty string for the new content.");
        }
        if (this.contentMode == 1) {
            throw new IllegalStateException(
                "Cannot combine setContent() and addContentPage(). Must choose one.");
        }

        this.contentMode = 0;
        this.totalLength += bytelength;
        this.modified = true;
        this.complete = complete;
        
        // Update last persisted page.
        int remain;
        // Example: last page holds 1000 characters and body has 50, so remain is 24; the first 24
        // go to that page with complete false and the other 26 start a new page. A last page
        // already at 1024 gives remain 0 and is skipped.
        if ((pageCount > 0) && ((remain = (1024 - lastPageSize)) > 0)) {
            // When the body fits in the gap, including exactly, it all goes to the last page.
            if (remain >= body.length()) {
                appendToPersistedPage2(storename, (pageCount - 1),
                    body, complete);
                return;
            }
            appendToPersistedPage2(storename, (pageCount - 1),
                body.substring(0, remain), false);
            body = body.substring(remain);
        }
        
        BodyPage page;
        int len = body.length();
        int j = 0;
        // Start offset of the first new page; correct because all existing pages are full here.
        int totalLen = (1024 * pageCount);
        // Ceiling of len/1024: 2500 characters give 3 pages of 1024, 1024 and 452 starting at
        // totalLen, totalLen+1024 and totalLen+2048; only the last carries the caller's complete
        // flag.
        int realPageCount = ((len % 1024) == 0) ? (len / 1024) : ((len / 1024) + 1);
        
        for (int i = 0; i < realPageCount; i++) {
            page = new BodyPage();
            if (i == (realPageCount - 1)) {
                page.title = body.substring(j, len);
                page.pageIndex = (len - j);
                page.pageTotal = totalLen;
                page.complete = complete;
            } else {
                page.title = body.substring(j, (j + 1024));
                page.pageIndex = 1024;
                page.pageTotal = totalLen;
                page.complete = false;
            }
            
            totalLen += 1024;
            j += 1024;
            
            this.appendPage(storename, page);
        }
    }

    public final void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Returns to the no-content state, so either add method may be used again, and drops this
     * title's cache group with its spilled pages.
     */
    public final void reset() {
    	RecordCache pc;
        this.contentMode = -1;
        this.recentPages.clear();
        this.pageList.removeAllElements();
        this.totalLength = 0;
        this.pageCount = 0;
        this.complete = false;
        this.byteOffset = 0;
        this.lastPageSize = 0;

        if ((pc = pageCache.getCache(this.title)) != null) {
            pc.clear();
            pageCache.removeCache(this.title);
        }

    }
}
