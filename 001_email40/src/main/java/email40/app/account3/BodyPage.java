/*
 * Describes one page of a paged body: its index, the total page count, completion, visible and
 * dirty flags, a title and a Vector of items. read and write walk the fields in one shared order,
 * and create builds and fills a page only for a matching type name.
 */
package email40.app.account3;

import email40.app.factory.ObjectFactory;
import java.io.IOException;
import java.util.Vector;

public final class BodyPage implements Record, ObjectFactory {
    private static String[] typeNames = {"BodyPage5643"};
    public int pageIndex = 0;

    public int pageTotal = 0;
    public boolean complete = false;
    public String title = "";
    public Vector items = new Vector(5);
    public boolean dirty = false;

    public boolean visible = false;

    /**
     * visible comes before dirty here and in write; swapping either side would exchange the two
     * flags on reload.
     */
    public final void read(DataReader r) throws IOException {
        this.pageIndex = r.readInt();
        this.pageTotal = r.readInt();
        this.complete = r.readBoolean();
        this.title = r.readString();
        this.items = (Vector)r.readObject();
        this.visible = r.readBoolean();
        this.dirty = r.readBoolean();
    }

    public final void write(ObjectWriter w) throws IOException {
        w.writeInt(this.pageIndex);
        w.writeInt(this.pageTotal);
        boolean v2 = this.complete;
        w.writeBoolean(v2);
        w.writeObject(this.title);
        ObjectWriter w2 = w;
        w.writeObject(this.items);
        w2.writeBoolean(this.visible);
        w2.writeBoolean(this.dirty);
    }

    public final String getTypeName() {
        return typeNames[0];
    }

    /**
     * An IOException from read propagates to the caller; a non-matching type name returns null
     * without reading anything.
     */
    public final Record create(String typeName, DataReader r) throws IOException {
        Record v = null;
        if (typeNames[0].equals(typeName)) {
            v = new BodyPage();
            ((Record)v).read(r);
        }
        return (Record)(Object)v;
    }

    public final String[] getNames() {
        return typeNames;
    }
}
