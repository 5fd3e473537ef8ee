/*
 * Serializable account entry holding a name, an address, a Vector of FolderInfo records, an extras
 * Hashtable and six SlidingCache ranges. read and write stream the fixed fields and each range's
 * two capacities, while the range contents are kept in separate MailStore records through
 * loadRanges and saveRanges. One record holds the header, list, footer, bottom and size ranges;
 * another holds the body range, which is skipped whenever FolderManager.enabled is true. slotFor
 * hands out the range for a folder kind, creating it on first use.
 */
package email40.app.account3;

import email40.app.cache.SlidingCache;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ServiceInfo implements Record {
    String name = "";
    String address = "";
    Vector actions = new Vector();
    protected SlidingCache headerRange = null;
    protected SlidingCache bodyRange = null;
    protected SlidingCache footerRange = null;
    protected SlidingCache listRange = null;
    protected SlidingCache bottomRange = null;

    private SlidingCache sizeRange = null;
    private Hashtable extras = new Hashtable();

    /**
     * Every range starts non-null so slotFor, write and applyRecord can call methods on it without
     * checks.
     */
    public ServiceInfo() {
        this.headerRange = new SlidingCache("", 0, 0);
        this.bodyRange = new SlidingCache("", 0, 0);
        this.footerRange = new SlidingCache("", 0, 0);
        this.listRange = new SlidingCache("", 0, 0);
        this.bottomRange = new SlidingCache("", 0, 0);
        this.sizeRange = new SlidingCache("", 0, 0);
    }

    public String getTypeName() {
        return "ServiceInfo7463";
    }

    public final void resetBody() {
        this.bodyRange = new SlidingCache("", 0, 0);
    }

    public final void setBody(SlidingCache body) {
        this.bodyRange = body;
    }

    public final SlidingCache getBody() {
        return this.bodyRange;
    }

    /**
     * Picks a record by the two flags: allRanges chooses the five-range record over the body
     * record, and primary picks the first handle of each pair. If that record cannot be read, its
     * handle is closed and synced and the paired fallback record is read instead, after which
     * equalsHandle is called with openFile for the same name; any failure there surfaces as an
     * IOException.
     */
    private void loadRanges(String serviceName, boolean allRanges, boolean primary) throws IOException {
        StoreHandle ri = null;
        boolean loaded;
        try {
            if(allRanges) {
                if(primary) {
                    ri = MailStore.getInstance().openIndexNamed(serviceName);
                }
                else {
                    ri = MailStore.getInstance().openCacheNamed(serviceName);
                }
            }
            else if(primary) {
                ri = MailStore.getInstance().openFolder(serviceName);
            }
            else {
                ri = MailStore.getInstance().openDraft(serviceName);
            }
            // A handle without a reader gives false, which sends control to the fallback below
            // just as an exception does.
            loaded = this.applyRecord(ri, allRanges);
        }
        catch(Exception e) {
            loaded = false;
        }
        // 读取失败时改用另一组记录
        if(!loaded) {
            if(ri != null) {
                try {
                    ri.close();
                    ri.sync();
                }
                catch(Exception e) {
                }
            }
            StoreHandle rs = null;
            try {
                if(allRanges) {
                    if(primary) {
                        rs = MailStore.getInstance().openAlias(serviceName);
                    }
                    else {
                        rs = MailStore.getInstance().openArchive(serviceName);
                    }
                }
                else if(primary) {
                    rs = MailStore.getInstance().openMainNamed(serviceName);
                }
                else {
                    rs = MailStore.getInstance().openSent(serviceName);
                }
                this.applyRecord(rs, allRanges);
                rs.equalsHandle(MailStore.getInstance().openFile(serviceName));
            }
            catch(Exception e) {
                throw new IOException();
            }
            finally {
                if(rs != null) {
                    try {
                        rs.close();
                    }
                    catch(Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Reads the five ranges in the order header, list, footer, bottom, size, which must match
     * saveRanges; returns false only when no reader is available, while a read error propagates
     * after the reader and handle are closed.
     */
    private boolean applyRecord(StoreHandle mr, boolean allRanges) throws IOException {
        boolean b = false;
        DataReader r = null;
        if(mr != null) {
            r = mr.openReader();
        }
        if(r == null) {
            return b;
        }
        try {
            if(allRanges) {
                this.headerRange.readFrom(r);
                this.listRange.readFrom(r);
                this.footerRange.readFrom(r);
                this.bottomRange.readFrom(r);
                this.sizeRange.readFrom(r);
            }
            else {
                this.bodyRange.readFrom(r);
            }
            b = true;
        }
        finally {
            if(r != null) {
                r.close();
            }
            if(mr != null) {
                mr.close();
            }
        }
        return b;
    }

    /**
     * Opens the target record chosen as in loadRanges plus its fallback handle, calls equalsHandle
     * between them, then writes the ranges in applyRecord's order. For the body record the
     * fallback is always openMainNamed, whatever primary is. Returns true only when a writer was
     * obtained; every exception is swallowed and both handles are closed.
     */
    private boolean saveRanges(String serviceName, boolean allRanges, boolean primary) {
        boolean b = false;
        StoreHandle ri = null;
        ObjectWriter wi = null;
        StoreHandle alias = null;
        try {
            if(allRanges) {
                if(primary) {
                    ri = MailStore.getInstance().openIndexNamed(serviceName);
                }
                else {
                    ri = MailStore.getInstance().openCacheNamed(serviceName);
                }
            }
            else if(primary) {
                ri = MailStore.getInstance().openFolder(serviceName);
            }
            else {
                ri = MailStore.getInstance().openDraft(serviceName);
            }
            if(allRanges) {
                if(primary) {
                    alias = MailStore.getInstance().openAlias(serviceName);
                }
                else {
                    alias = MailStore.getInstance().openArchive(serviceName);
                }
            }
            else {
                alias = MailStore.getInstance().openMainNamed(serviceName);
            }
            // ri is dereferenced here, so a null handle from the store lands in the catch and the
            // method returns false.
            ri.equalsHandle(alias);
            wi = ri.openOptions();
            if(wi != null) {
                if(allRanges) {
                    this.headerRange.writeTo(wi);
                    this.listRange.writeTo(wi);
                    this.footerRange.writeTo(wi);
                    this.bottomRange.writeTo(wi);
                    this.sizeRange.writeTo(wi);
                }
                else {
                    this.bodyRange.writeTo(wi);
                }
                b = true;
            }
        }
        catch(Exception e) {
        }
        finally {
            if(ri != null) {
                ri.close();
            }
            if(alias != null) {
                alias.close();
            }
        }
        return b;
    }

    /**
     * Branches are tested in order and the first match wins; the chosen range is rebuilt only
     * while isUnused reports it unused. Example: dir KIND_TRASH, front 8, back 4, sentCapacity 20,
     * draftCapacity 30 with an unused bottom range creates new SlidingCache("", 20, 8). Direction
     * 0 uses back instead of sentCapacity, and any unlisted kind falls back to the body range
     * sized by draftCapacity.
     */
    protected final SlidingCache slotFor(int dir, short front, short back, short sentCapacity, short draftCapacity) {
        SlidingCache v0 = null;
        if(dir == 0) {
            if(this.headerRange.isUnused()) {
                this.headerRange = new SlidingCache("", back, front);
            }
            v0 = this.headerRange;
        }
        else if(dir == FolderInfo.KIND_SENT) {
            if(this.footerRange.isUnused()) {
                this.footerRange = new SlidingCache("", sentCapacity, front);
            }
            v0 = this.footerRange;
        }
        else if(dir == FolderInfo.KIND_DRAFTS) {
            if(this.listRange.isUnused()) {
                this.listRange = new SlidingCache("", sentCapacity, front);
            }
            v0 = this.listRange;
        }
        else if(dir == FolderInfo.KIND_TRASH) {
            if(this.bottomRange.isUnused()) {
                this.bottomRange = new SlidingCache("", sentCapacity, front);
            }
            v0 = this.bottomRange;
        }
        else if(dir == FolderInfo.KIND_SYSTEM) {
            if(this.sizeRange.isUnused()) {
                this.sizeRange = new SlidingCache("", sentCapacity, front);
            }
            v0 = this.sizeRange;
        }
        else {
            if(this.bodyRange.isUnused()) {
                this.bodyRange = new SlidingCache("", draftCapacity, front);
            }
            v0 = this.bodyRange;
        }
        return v0;
    }

    public void read(DataReader r) throws IOException {
        this.name = r.readString();
        this.address = r.readString();
        // The count prefixes the FolderInfo records, each of which reads itself from the same
        // stream.
        int dataCount = r.readInt();
        this.actions = new Vector();
        for(int j = 0; j < dataCount; ++j) {
            FolderInfo folder = new FolderInfo();
            folder.read(r);
            this.actions.addElement(folder);
        }
        String name = this.name;
        boolean skipBody = FolderManager.enabled;
        // Each range is rebuilt from two ints in the order write emits them, frontCapacity then
        // backCapacity, before loadRanges fills its contents.
        this.headerRange = new SlidingCache("", r.readInt(), r.readInt());
        this.bodyRange = new SlidingCache("", r.readInt(), r.readInt());
        this.footerRange = new SlidingCache("", r.readInt(), r.readInt());
        this.listRange = new SlidingCache("", r.readInt(), r.readInt());
        this.bottomRange = new SlidingCache("", r.readInt(), r.readInt());
        this.sizeRange = new SlidingCache("", r.readInt(), r.readInt());
        // loadRanges runs in the middle of read, so failing to load both records throws
        // IOException before extras is read from the stream.
        this.loadRanges(name, true, true);
        if(!skipBody) {
            this.loadRanges(name, false, true);
        }
        this.extras = (Hashtable)r.readObject();
    }

    public void write(ObjectWriter w) throws IOException {
        String name = this.name;
        w.writeObject(name);
        w.writeObject(this.address);
        w.writeInt(this.actions.size());
        int j;
        for(j = 0; j < this.actions.size(); ++j) {
            ((FolderInfo)this.actions.elementAt(j)).write(w);
        }
        name = this.name;
        // skipBody only controls the separate body record; the stream layout is the same either
        // way.
        boolean skipBody = FolderManager.enabled;
        w.writeInt(this.headerRange.frontCapacity);
        w.writeInt(this.headerRange.backCapacity);
        w.writeInt(this.bodyRange.frontCapacity);
        w.writeInt(this.bodyRange.backCapacity);
        w.writeInt(this.footerRange.frontCapacity);
        w.writeInt(this.footerRange.backCapacity);
        w.writeInt(this.listRange.frontCapacity);
        w.writeInt(this.listRange.backCapacity);
        w.writeInt(this.bottomRange.frontCapacity);
        w.writeInt(this.bottomRange.backCapacity);
        w.writeInt(this.sizeRange.frontCapacity);
        w.writeInt(this.sizeRange.backCapacity);
        // The result of saveRanges is ignored, so a failed store write still lets the stream write
        // complete.
        this.saveRanges(name, true, true);
        if(!skipBody) {
            this.saveRanges(name, false, true);
        }
        w.writeObject(this.extras);
    }
}
