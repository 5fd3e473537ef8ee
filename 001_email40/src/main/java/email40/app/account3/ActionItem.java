/*
 * Holds one action entry (a short kind, two ints for argument and priority, and a label) and
 * serializes it in a fixed field order. It also acts as its own factory: create compares the
 * requested type name with the single name in assetNames, and only on a match builds a fresh item
 * and reads its fields from the stream; any other name yields null.
 */
package email40.app.account3;

import email40.app.factory.ObjectFactory;
import java.io.IOException;

public final class ActionItem implements Record, ObjectFactory {
    // 动作项定义
    // *** 一个自定义的数据结构，带 read/write 方法 ***
    private static final String[] assetNames = {"ActionItem3465"};
    public int argument;
    public int priority;
    public short kind;
    public String label;

    /**
     * Fields must be read in the same order write emits them: kind, argument, priority, label.
     */
    public final void read(DataReader r) throws IOException {
        short kind = r.readShort();
        // 动作类型，短整型
        this.kind = kind;
        int argument = r.readInt();
        // 动作参数
        this.argument = argument;
        int priority = r.readInt();
        // 动作优先级
        this.priority = priority;
        String label = r.readString();
        // 动作名称
        this.label = label;
    }

    public final String getTypeName() {
        StringBuffer sb = null;
        sb = new StringBuffer();
        Object first = assetNames[0];
        Object typeName = sb.append(first).toString();
        return (String)typeName;
    }

    public final void write(ObjectWriter w) throws IOException {
        w.writeShort(this.kind);
        w.writeInt(this.argument);
        w.writeInt(this.priority);
        w.writeObject(this.label);
    }

    public final Record create(String typeName, DataReader r) {
        Record item = null;
        StringBuffer sb = null;
        sb = new StringBuffer();
        Object first = assetNames[0];
        if(sb.append(first).toString().equals(typeName)) {
            // An IOException during read yields null instead of a partly filled item.
            item = new ActionItem();
            try { ((Record)item).read(r); } catch(IOException e) { item = null; }
        }
        return (Record)item;
    }

    /**
     * Returns the static array itself, so the caller holds the same array that getTypeName reads.
     */
    public final String[] getNames() {
        return assetNames;
    }
}
