/*
 * Keeps string-keyed Hashtables in numbered slots and persists each slot to the MailStore behind a
 * header of a fixed marker int and a version short. Each slot is an Object[5]: index 0 marks it
 * dirty, 1 holds the table and 4 holds its slot number. The default slot lives in slots and named
 * slots live in tables. get reads only the default table, refresh reloads that table from store
 * slot 0, and saveAll writes every dirty slot while holding the tables lock.
 */
package email40.app.account3;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class RecordStoreCache {
    private final Object[] slots = new Object[5];

    // [0]:dirty [1]:local [2]:remote [4]:index
    private final Hashtable tables;
    private final MailStore owner;
    private boolean loaded;

    public RecordStoreCache(MailStore owner) {
        this.slots[1] = new Hashtable(16);
        this.slots[2] = new Hashtable(16);
        // 槽位索引，初始为 0
        this.slots[4] = new Integer(0);
        this.tables = new Hashtable(0);
        this.owner = owner;
        // On a new instance loaded is false, so saveAll runs once here; it writes only slots whose
        // dirty marker is set.
        if (!loaded) {
            saveAll();
        }
        loaded = true;
    }

    // 尝试恢复内存数据
    public final synchronized void refresh() {
        boolean v = true;
        int i;
        // The loop runs once, for store slot 0; newSlots[1] is the Hashtable read after the name
        // string, and it replaces the default table.
        for(i = 0; i <= 0; ++i) {
            Object[] newSlots = RecordStoreCache.readRecord(this.owner, i, v);
            if(newSlots != null) {
                // 成功读取到数据，需要同步到内存属性
                this.slots[1] = newSlots[1];
            }
        }
    }

    private static Object[] readRecord(MailStore s, int slotIndex, boolean init) {
        Object[] v = null;
        StoreHandle rs = null;
        DataReader r = null;
        if(s == null) {
            return v;
        }
        try {
            rs = s.openSlot(slotIndex);
            r = rs.openReader();
            if(r != null) {
                int some_int = r.readInt();
                short some_short = r.readShort();
                // A record whose marker int or version short differs from what writeSlot writes is
                // rejected, and any exception while reading also leaves the result null.
                if(some_int != 1396921432 || some_short != 1) {
                    // 标识或版本不匹配
                    return null;
                }
                String localAddress = r.readString();
                Hashtable remoteAddress = (Hashtable)r.readObject();
                v = new Object[]{localAddress, remoteAddress};
            }
        }
        catch(Exception e1) {
        }
        finally {
            // Reader and handle are closed on every path, including the early return on a header
            // mismatch.
            if(r != null) {
                try { r.close(); } catch(IOException e) {}
            }
            if(rs != null) {
                rs.close();
            }
        }
        return v;
    }

    private Object[] getSlot(String key) {
        Object[] v;
        int i;
        Object[] v0 = null;
        synchronized(this.tables) {
            if(key == null) {
                // key为空返回默认数据
                v0 = this.slots;
            }
            else if((v = (Object[])this.tables.get(key)) != null) {
                v0 = v;
                // Hashtable 中返回之前保存的数据
            }
            else {
                // 分配新的槽位
                boolean[] used = new boolean[1];
                // Marks the slot numbers held by existing named slots, then takes the lowest
                // unmarked number from 1 upward; when none is free it throws IllegalStateException
                // rather than sharing a slot.
                Enumeration e = this.tables.elements();
                while(e.hasMoreElements()) {
                    Object[] slot = (Object[])e.nextElement();
                    used[((Integer)slot[4]).intValue()] = true;
                }
                int emptySlot = -1;
                for(i = 1; i < used.length; ++i) {
                    if(!used[i]) {
                        emptySlot = i;
                        break;
                    }
                }
                if(emptySlot == -1) {
                    throw new IllegalStateException();
                }
                else {
                    // New slots start dirty (index 0 is TRUE), so the next saveAll writes them.
                    v = new Object[5];
                    v[0] = Boolean.TRUE;
                    v[1] = new Hashtable(16);
                    v[2] = new Hashtable(16);
                    v[4] = new Integer(emptySlot);
                    this.tables.put(key, v);
                    v0 = v;
                }
            }
        }
        return v0;
    }

    public final Object get(String slot, String key) {
        Object v2 = null;
        // slot 参数未使用
        Object[] slot1 = this.getSlot(null);
        Hashtable local = (Hashtable)slot1[1];
        Object v = local.get(key);
        if(v != null) {
            v2 = v;
        }
        return v2;
    }

    private void writeSlot(String name) {
        Object[] slot0;
        int slotIndex;
        synchronized(this.tables) {
            slot0 = this.getSlot(name);
            // Only dirty slots are written; clearing index 0 after a successful write keeps an
            // unchanged slot from being rewritten, while an IOException or a null writer leaves it
            // dirty for the next save.
            if(slot0[0] != null) {
                slotIndex = ((Integer)slot0[4]).intValue();

                StoreHandle rs = this.owner.openSlotAlt(slotIndex);
                try {
                    ObjectWriter w = rs.openOptions();
                    if(w != null) {
                        // 文件标识与版本
                        w.writeInt(1396921432);
                        w.writeShort(1);
                        String n = name;
                        w.writeObject(n);
                        w.writeObject(slot0[1]);
                        slot0[0] = null;
                    }
                }
                catch(IOException e) {
                }
                finally {
                    rs.close();
                }
            }
        }
        return;
    }

    private void saveAll() {
        synchronized(this.tables) {
            this.writeSlot(null);
            Enumeration e = this.tables.keys();
            while(e.hasMoreElements()) {
                this.writeSlot((String)e.nextElement());
            }
        }
    }
}
