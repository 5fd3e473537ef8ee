/*
 * Holds up to frontCapacity+backCapacity key/value pairs split over one pair of arrays. Front
 * entries fill slots 0 to frontCount-1, back entries fill slots from frontCapacity on, and
 * indexByKey maps each key to a logical index that stays fixed while entries shift. A front key's
 * index is firstIndex plus its slot, and a back key's index is boundaryIndex plus its slot minus
 * frontCapacity. pushFront, putNear, put and remove shift slots and then move firstIndex or
 * boundaryIndex, or renumber the shifted keys, so the mapping keeps holding; a full back cache
 * slides forward by dropping its first entry. Two change flags, a modified flag and an anchor
 * record travel with the cache through writeTo and readFrom, and every mutator runs under the
 * cache's own lock, the same one CacheCursor takes.
 */
package email40.app.cache;

import email40.app.account3.DataReader;
import email40.app.account3.ObjectWriter;
import email40.app.account3.Record;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A class to cache up to <code>frontCapacity+backCapacity</code> objects.
 */
public final class SlidingCache {
    /**
     * The front capacity.
     */
    public final int frontCapacity;

    /**
     * The back capacity.
     */
    public final int backCapacity;

    /**
     * The label.
     */
    public final String label;

    /**
     * The index of every cached key and the cached keys and values.
     */
    final Hashtable indexByKey;
    /**
     * Both arrays have frontCapacity+backCapacity slots and are shifted together, so slot i of
     * values holds the value for slot i of keys.
     */
    final Object[] keys;
    final Object[] values;

    /**
     * The index offsets and the entry counts of the front and back cache.
     */
    int firstIndex;
    /**
     * boundaryIndex is the logical index of back slot frontCapacity. When it equals
     * firstIndex+frontCapacity the parts are aligned, which CacheCursor and writeTo test; a
     * sliding put moves it past that point and splits the parts.
     */
    int boundaryIndex;
    /**
     * The frontCount entries sit in slots 0 to frontCount-1, and the backCount entries sit in
     * slots frontCapacity to frontCapacity+backCount-1.
     */
    int frontCount;
    int backCount;

    /**
     * The modified flag. It is saved with the cache and cleared when an entry
     * is put.
     */
    private boolean modified = false;
    /**
     * flags[0] marks a change in the front cache and flags[1] a change in the back cache.
     * setFlag(2, ...) writes both, and writeTo and readFrom clear both.
     */
    private boolean[] flags = new boolean[2];

    /**
     * The anchor record.
     */
    private Record anchor;

    /**
     * The constructor.
     */
    public SlidingCache(final String nlabel, final int fc, final int bc) {
        this.backCapacity = bc;
        this.frontCapacity = fc;
        this.label = nlabel;

        // The Hashtable's initial capacity covers both parts; it is only a sizing hint.
        this.indexByKey = new Hashtable(bc + fc);
        this.keys = new Object[bc + fc];
        this.values = new Object[bc + fc];

        // Sets the starting offsets and counts through the same code path as a full clear.
        this.rebalance(2);
    }

    /**
     * Writes this cache to the writer.
     */
    public final synchronized void writeTo(final ObjectWriter writer)
            throws IOException {
        // the signature of the cache
        writer.writeInt(0x43414345);

        // the cache version
        writer.writeByte((byte) 1);

        // write the anchor record
        writer.writeObject(this.anchor);

        // Back entries are written only while the parts are aligned, so a cache whose back window
        // has slid stores only its front and is saved as unmodified.
        final boolean contiguous = this.firstIndex + this.frontCapacity ==
                this.boundaryIndex;

        // write the size of the cache
        writer.writeInt(this.frontCount +
                (contiguous ? this.backCount : 0));

        // save the front cache
        for (int i = 0; i < this.frontCount; i++) {
            writer.writeObject(this.keys[i]);
            writer.writeObject(this.values[i]);
        }

        // save the back cache
        if (contiguous) {
            for (int i = 0; i < this.backCount; i++) {
                writer.writeObject(this.keys[this.frontCapacity + i]);
                writer.writeObject(this.values[this.frontCapacity + i]);
            }
        }

        // write the modified flag
        writer.writeBoolean(this.modified && contiguous);
        // Both change flags are cleared once the cache has been written.
        this.setFlag(2, false);
    }

    /**
     * Reads this cache from the reader. A wrong signature or version throws an
     * <code>IOException</code>.
     */
    public final synchronized void readFrom(final DataReader reader) {
        // Any failure, including the IOException for a bad signature or version, is rethrown
        // unchanged through sneakyThrow. Callers can therefore receive checked exceptions although
        // the method declares none, and by then the cache has already been cleared.
        try {
            // rebuild the cache
            this.rebalance(2);

            // the signature of the cache
            if (reader.readInt() != 0x43414345) {
                throw new IOException();
            }

            // the cache version
            if (reader.readByte() != 1) {
                throw new IOException();
            }

            // read the anchor record
            this.anchor = (Record) reader.readObject();

            // read the index count
            final int indexCount = Math.min(reader.readInt(), this.keys.length);

            // Entries are re-added with put in stored order, so the first frontCapacity fill the
            // front and later ones the back, with logical indices counting up from the cleared
            // firstIndex; the rebuilt cache is aligned.
            for (int i = 0; i < indexCount; i++) {
                final Object key = reader.readObject();
                final Object value = reader.readObject();
                // put clears modified on each call; the flag read after the loop sets the final
                // value.
                this.put(key, value);
            }

            // read the modified flag
            this.modified = reader.readBoolean();
            this.setFlag(2, false);
        } catch (final Throwable t) {
            throw SlidingCache.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Clears part of the cache. You can pass it:
     * <ul>
     * <li>1 = clears the back cache.</li>
     * <li>2 = clears the whole cache.</li>
     * </ul>
     * Any other value throws an <code>IllegalArgumentException</code>; 0 clears
     * the whole cache before throwing.
     */
    public final synchronized void rebalance(final int oper) {
        switch (oper) {
            case 0:

                // clear the whole cache, then reject the operation
                this.rebalance(2);

                // Only flags[0] is raised here, after the full clear has set both flags.
                this.setFlag(0, true);
                throw new IllegalArgumentException();

            case 1:
                // drop the back cache

                for (int i = 0; i < this.backCount; i++) {
                    // Each back key leaves indexByKey as its slot is emptied.
                    this.indexByKey.remove(this.keys[this.frontCapacity + i]);
                    this.keys[this.frontCapacity + i] = null;
                    this.values[this.frontCapacity + i] = null;
                }
                // Resetting boundaryIndex to firstIndex+frontCapacity re-aligns the parts, so the
                // next back entry follows the front's full logical range.
                this.boundaryIndex = this.firstIndex + this.frontCapacity;
                this.backCount = 0;
                this.setFlag(1, true);
                break;

            case 2:

                // clear the whole cache
                this.indexByKey.clear();
                this.setFlag(2, true);

                for (int i = 0; i < this.frontCapacity + this.backCapacity; i++) {
                    this.values[i] = this.keys[i] = null;
                }
                // pushFront lowers firstIndex and boundaryIndex by one for each new key starting
                // from this offset, while put counts up from it.
                this.firstIndex = 0x3fffffff;
                // A cleared cache starts with its parts aligned.
                this.boundaryIndex = this.firstIndex + this.frontCapacity;
                this.frontCount = 0;
                this.backCount = 0;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Removes the entry of the given key.
     */
    public final synchronized boolean remove(final Object key) {
        // Returns false for a null or uncached key, and true after removing a cached one.
        if (key == null) {
            return false;
        }
        final Integer indexObj = (Integer) this.indexByKey.get(key);

        // wrongBalance holds when the back is non-empty and the front's logical range ends exactly
        // at boundaryIndex. remove, putNear and pushFront then treat front and back as one run and
        // take a key's slot as its index minus firstIndex.
        final boolean wrongBalance = this.backCount > 0 &&
                this.firstIndex + this.frontCount == this.boundaryIndex;

        if (indexObj != null) {
            final int index;

            if ((index = indexObj.intValue()) >= this.boundaryIndex &&
                    !wrongBalance) {
                // Back removal: later back entries shift left one slot and their indices drop by
                // one, so boundaryIndex stays where it is. Example: frontCapacity 4 and back
                // indices B, B+1, B+2; removing B+1 (slot 5) moves B+2 into slot 5 as B+1, and
                // backCount becomes 2.
                int eliminateIndex = index - this.boundaryIndex + this.frontCapacity;
                int limit = this.frontCapacity + this.backCount - 1;

                if (eliminateIndex < limit) {
                    System.arraycopy(this.keys, eliminateIndex + 1,
                            this.keys, eliminateIndex, limit - eliminateIndex);
                    System.arraycopy(this.values, eliminateIndex + 1,
                            this.values, eliminateIndex, limit - eliminateIndex);

                    // The loop runs after the copy, so keys[i] already holds the shifted key whose
                    // index must drop.
                    for (int i = eliminateIndex; i < limit; i++) {
                        final Integer objIndex = (Integer) this.indexByKey.get(this.keys[i]);
                        this.indexByKey.put(this.keys[i], new Integer(objIndex.intValue() - 1));
                    }
                }
                this.keys[limit] = null;
                this.values[limit] = null;
                this.backCount--;
                this.setFlag(1, true);
            } else {
                final int eliminateIndex = index - this.firstIndex;

                // In the run, wherever the key sits, the entries after it shift left across the
                // border between the parts; the front keeps its count and the back loses one.
                if (wrongBalance) {
                    int limit = this.frontCapacity + this.backCount - 1;

                    if (eliminateIndex < limit) {
                        System.arraycopy(this.keys, eliminateIndex + 1,
                                this.keys, eliminateIndex, limit - eliminateIndex);
                        System.arraycopy(this.values, eliminateIndex + 1,
                                this.values, eliminateIndex, limit - eliminateIndex);

                        for (int i = eliminateIndex; i < limit; i++) {
                            final Integer objIndex = (Integer) this.indexByKey.get(this.keys[i]);
                            this.indexByKey.put(this.keys[i], new Integer(objIndex.intValue() - 1));
                        }
                    }
                    this.keys[limit] = null;
                    this.values[limit] = null;
                    this.backCount--;
                    this.setFlag(2, true);
                } else {
                    // Front removal outside the run: the front closes the gap, then rebalance(1)
                    // drops the whole back cache.
                    int limit = this.frontCount - 1;

                    if (eliminateIndex < limit) {
                        System.arraycopy(this.keys, eliminateIndex + 1,
                                this.keys, eliminateIndex, limit - eliminateIndex);
                        System.arraycopy(this.values, eliminateIndex + 1,
                                this.values, eliminateIndex, limit - eliminateIndex);

                        for (int i = eliminateIndex; i < limit; i++) {
                            final Integer objIndex = (Integer) this.indexByKey.get(this.keys[i]);
                            this.indexByKey.put(this.keys[i], new Integer(objIndex.intValue() - 1));
                        }
                    }
                    this.keys[limit] = null;
                    this.values[limit] = null;
                    this.frontCount--;
                    this.setFlag(0, true);
                    this.rebalance(1);
                }
            }
            // The removed key leaves the index last, after the shifted keys have been renumbered.
            this.indexByKey.remove(key);

            return true;
        }

        return false;
    }

    /**
     * Puts an object just after another one. The first two parameters are the
     * keys. The third one is the value.
     */
    public final synchronized void putNear(final Object aroundKey, final Object key,
            final Object value) {
        // Nothing is stored when either key is null.
        if (aroundKey == null || key == null) {
            return;
        }
        Integer indexObj = (Integer) this.indexByKey.get(key);

        // An already cached key only gets its value replaced and stays in its slot.
        if (indexObj != null) {
            // it is a replacement
            this.replace(key, value);
        } else {
            final Integer aroundIndexObj = (Integer) this.indexByKey.get(aroundKey);

            final boolean wrongBalance = this.backCount > 0 &&
                    this.firstIndex + this.frontCount == this.boundaryIndex;

            if (aroundIndexObj != null) {
                final int aroundIndex;

                // Three cases follow: aroundKey in a back cache outside the run, aroundKey
                // anywhere in the run, or aroundKey in the front otherwise. In each case the new
                // key goes into the slot just after aroundKey.
                if ((aroundIndex = aroundIndexObj.intValue()) >= this.boundaryIndex &&
                        !wrongBalance) {
                    // we need to increase the back cache
                    int aroundEliminationIndex = aroundIndex -
                            this.boundaryIndex + this.frontCapacity;
                    int limit = this.frontCapacity + this.backCount - 1;

                    // With room in the back, the entries after aroundKey move right one slot.
                    // Example: back indices B, B+1, B+2 with aroundKey at B; the new key gets B+1
                    // in slot frontCapacity+1, and the old B+1 and B+2 become B+2 and B+3.
                    if (this.backCount < this.backCapacity) {
                        // there is still room for some growth

                        // place the new element after the back elimination index
                        if (aroundEliminationIndex < limit) {
                            // rearrange the array
                            System.arraycopy(this.keys, aroundEliminationIndex + 1,
                                    this.keys,
                                    aroundEliminationIndex + 2, limit - aroundEliminationIndex);
                            System.arraycopy(this.values, aroundEliminationIndex + 1,
                                    this.values,
                                    aroundEliminationIndex + 2, limit - aroundEliminationIndex);

                            this.backCount++;
                            limit++;

                            // arraycopy leaves the source slot untouched, so
                            // keys[aroundEliminationIndex+1] still names the displaced entry whose
                            // index the new key takes over.
                            Integer objIndex = (Integer) this.indexByKey.get(this.keys[aroundEliminationIndex + 1]);

                            this.indexByKey.put(key, objIndex);
                            this.keys[aroundEliminationIndex + 1] = key;
                            this.values[aroundEliminationIndex + 1] = value;

                            for (int i = aroundEliminationIndex + 2;
                                    i <= limit; i++) {
                                objIndex = (Integer) this.indexByKey.get(this.keys[i]);
                                this.indexByKey.put(this.keys[i], new Integer(objIndex.intValue() + 1));
                            }

                            this.setFlag(1, true);
                        } else {
                            // When aroundKey is the last back entry, put takes the key; it fills a
                            // free front slot first, else the next back slot.
                            this.put(key, value);
                        }
                    } else {
                        // With a full back, the last back entry leaves the cache to make room. If
                        // aroundKey is itself the last entry, put takes the key instead.
                        if (aroundEliminationIndex < limit) {
                            // replace a key in the back cache

                            Integer objIndex;

                            if (aroundEliminationIndex < limit - 1) {
                                // rearrange the array
                                this.indexByKey.remove(this.keys[limit]);
                                System.arraycopy(this.keys,
                                        aroundEliminationIndex + 1,
                                        this.keys,
                                        aroundEliminationIndex + 2, limit -
                                        aroundEliminationIndex - 1);
                                System.arraycopy(this.values,
                                        aroundEliminationIndex + 1,
                                        this.values,
                                        aroundEliminationIndex + 2,
                                        limit -
                                        aroundEliminationIndex - 1);
                                objIndex = (Integer) this.indexByKey.get(this.keys[aroundEliminationIndex + 1]);
                            } else {
                                // When aroundKey is second to last, the new key overwrites the
                                // last entry and inherits its index.
                                objIndex = (Integer) this.indexByKey.get(this.keys[aroundEliminationIndex + 1]);
                                this.indexByKey.remove(this.keys[aroundEliminationIndex + 1]);
                            }
                            this.indexByKey.put(key, objIndex);
                            this.keys[aroundEliminationIndex + 1] = key;
                            this.values[aroundEliminationIndex + 1] = value;

                            for (int i = aroundEliminationIndex + 2;
                                    i <= limit; i++) {
                                objIndex = (Integer) this.indexByKey.get(this.keys[i]);
                                this.indexByKey.put(this.keys[i], new Integer(objIndex.intValue() + 1));
                            }

                            this.setFlag(1, true);
                        } else {
                            this.put(key, value);
                        }
                    }
                } else {
                    // increase the front cache
                    int aroundEliminationIndex = aroundIndex - this.firstIndex;

                    // aroundKey's slot is its index minus firstIndex. In the run, the same
                    // shift-and-renumber as in the back case spans front and back slots, and when
                    // the run is full the entry in the last array slot is dropped.
                    if (wrongBalance) {
                        int limit = this.frontCapacity + this.backCount - 1;

                        if (this.backCount < this.backCapacity) {
                            // there is still room for some growth

                            // place the new element after the back elimination index
                            if (aroundEliminationIndex < limit) {
                                // rearrange the array
                                System.arraycopy(this.keys,
                                        aroundEliminationIndex + 1,
                                        this.keys,
                                        aroundEliminationIndex + 2, limit -
                                        aroundEliminationIndex);
                                System.arraycopy(this.values,
                                        aroundEliminationIndex + 1,
                                        this.values,
                                        aroundEliminationIndex + 2, limit -
                                        aroundEliminationIndex);

                                this.backCount++;
                                limit++;

                                Integer objIndex = (Integer) this.indexByKey.get(this.keys[aroundEliminationIndex + 1]);

                                this.indexByKey.put(key, objIndex);
                                this.keys[aroundEliminationIndex + 1] = key;
                                this.values[aroundEliminationIndex + 1] = value;

                                for (int i = aroundEliminationIndex + 2;
                                        i <= limit; i++) {
                                    objIndex = (Integer) this.indexByKey.get(this.keys[i]);
                                    this.indexByKey.put(this.keys[i], new Integer(objIndex.intValue() + 1));
                                }

                                this.setFlag(2, true);
                            } else {
                                this.put(key, value);
                            }
                        } else {
                            if (aroundEliminationIndex < limit) {
                                // rearrange the array
                                Integer objIndex;

                                if (aroundEliminationIndex < limit - 1) {
                                    this.indexByKey.remove(this.keys[this.keys.length -
                                            1]);
                                    System.arraycopy(this.keys,
                                            aroundEliminationIndex + 1,
                                            this.keys,
                                            aroundEliminationIndex + 2, limit -
                                            aroundEliminationIndex - 1);
                                    System.arraycopy(this.values,
                                            aroundEliminationIndex + 1,
                                            this.values,
                                            aroundEliminationIndex + 2,
                                            limit -
                                            aroundEliminationIndex - 1);
                                    objIndex = (Integer) this.indexByKey.get(this.keys[aroundEliminationIndex + 1]);
                                } else {
                                    objIndex = (Integer) this.indexByKey.get(this.keys[aroundEliminationIndex + 1]);
                                    this.indexByKey.remove(this.keys[this.keys.length -
                                            1]);
                                }
                                this.indexByKey.put(key, objIndex);
                                this.keys[aroundEliminationIndex + 1] = key;
                                this.values[aroundEliminationIndex + 1] = value;

                                for (int i = aroundEliminationIndex + 2;
                                        i <= limit; i++) {
                                    objIndex = (Integer) this.indexByKey.get(this.keys[i]);
                                    this.indexByKey.put(this.keys[i], new Integer(objIndex.intValue() + 1));
                                }

                                this.setFlag(2, true);
                            } else {
                                this.put(key, value);
                            }
                        }
                    } else {
                        // done stays true when the key still has to go in by pushing the last
                        // front entry into the back cache.
                        boolean done = true;
                        int limit = this.frontCount - 1;

                        // With room in the front, the front shifts right and the key is inserted.
                        // If aroundKey is the last front entry, put appends the key right after it
                        // in the front.
                        if (this.frontCount < this.frontCapacity) {
                            // there is still room for some growth

                            // place the new element after the back elimination index
                            if (aroundEliminationIndex < limit) {
                                // rearrange the array
                                System.arraycopy(this.keys,
                                        aroundEliminationIndex + 1,
                                        this.keys,
                                        aroundEliminationIndex + 2, limit -
                                        aroundEliminationIndex);
                                System.arraycopy(this.values,
                                        aroundEliminationIndex + 1,
                                        this.values,
                                        aroundEliminationIndex + 2, limit -
                                        aroundEliminationIndex);

                                this.frontCount++;
                                limit++;

                                Integer objIndex = (Integer) this.indexByKey.get(this.keys[aroundEliminationIndex + 1]);

                                this.indexByKey.put(key, objIndex);
                                this.keys[aroundEliminationIndex + 1] = key;
                                this.values[aroundEliminationIndex + 1] = value;

                                for (int i = aroundEliminationIndex + 2;
                                        i <= limit; i++) {
                                    objIndex = (Integer) this.indexByKey.get(this.keys[i]);
                                    this.indexByKey.put(this.keys[i], new Integer(objIndex.intValue() + 1));
                                }

                                this.setFlag(0, true);
                            } else {
                                this.put(key, value);
                            }
                            done = false;
                        } else if (this.backCount > 0) {
                            // With a full front and a back cache, the last front entry is dropped
                            // and the key inserted. When aroundKey is one of the last two front
                            // entries, the back cache is cleared instead and the spill path below
                            // runs.
                            if (aroundEliminationIndex < limit - 1) {
                                // rearrange the array
                                this.indexByKey.remove(this.keys[limit]);
                                System.arraycopy(this.keys,
                                        aroundEliminationIndex + 1,
                                        this.keys, aroundEliminationIndex + 2,
                                        limit -
                                        aroundEliminationIndex - 1);
                                System.arraycopy(this.values,
                                        aroundEliminationIndex + 1,
                                        this.values, aroundEliminationIndex + 2,
                                        limit -
                                        aroundEliminationIndex - 1);

                                Integer objIndex = (Integer) this.indexByKey.get(this.keys[aroundEliminationIndex + 1]);

                                this.indexByKey.put(key, objIndex);
                                this.keys[aroundEliminationIndex + 1] = key;
                                this.values[aroundEliminationIndex + 1] = value;

                                for (int i = aroundEliminationIndex + 2;
                                        i <= limit; i++) {
                                    objIndex = (Integer) this.indexByKey.get(this.keys[i]);
                                    this.indexByKey.put(this.keys[i], new Integer(objIndex.intValue() + 1));
                                }

                                this.setFlag(0, true);
                                done = false;
                            } else {
                                this.rebalance(1);
                            }
                        }

                        // Spill: the front shifts right by one and its last entry lands in slot
                        // frontCapacity. When aroundKey is the last front entry, put takes the
                        // key; with the front full it goes to the back, or is not stored when
                        // backCapacity is 0.
                        if (done) {
                            // let's move to the back cache
                            if (aroundEliminationIndex < limit) {
                                // rearrange the array
                                System.arraycopy(this.keys,
                                        aroundEliminationIndex + 1,
                                        this.keys, aroundEliminationIndex + 2,
                                        limit -
                                        aroundEliminationIndex);
                                System.arraycopy(this.values,
                                        aroundEliminationIndex + 1,
                                        this.values, aroundEliminationIndex + 2,
                                        limit -
                                        aroundEliminationIndex);

                                Integer objIndex = (Integer) this.indexByKey.get(this.keys[aroundEliminationIndex + 1]);

                                this.indexByKey.put(key, objIndex);
                                this.keys[aroundEliminationIndex + 1] = key;
                                this.values[aroundEliminationIndex + 1] = value;

                                // The entry pushed into slot frontCapacity becomes the first back
                                // entry with index boundaryIndex; backCount is zero on every path
                                // that reaches here.
                                this.indexByKey.put(this.keys[this.frontCapacity],
                                        new Integer(this.boundaryIndex +
                                        this.backCount));
                                this.backCount++;

                                for (int i = aroundEliminationIndex + 2;
                                        i <= limit; i++) {
                                    objIndex = (Integer) this.indexByKey.get(this.keys[i]);
                                    this.indexByKey.put(this.keys[i], new Integer(objIndex.intValue() + 1));
                                }

                                this.setFlag(2, true);
                            } else {
                                // fall back to a plain put
                                this.put(key, value);
                            }
                        }
                    }
                }
            } else {
                // the neighbour is not cached
                this.replace(key, value);
            }
        }
    }

    /**
     * Add the element as the first of the cache. If the cache is full, it removes
     * the last entry.
     */
    public final synchronized Object pushFront(final Object key,
            final Object value) {
        Object oldValue = null;

        // A cached key is moved to slot 0 with its new value, and a new key is inserted at slot 0
        // with index firstIndex-1. The previous value, or null, is returned.
        final Integer indexObj = (Integer) this.indexByKey.get(key);

        final boolean wrongBalance = this.backCount > 0 &&
                this.firstIndex + this.frontCount == this.boundaryIndex;

        if (indexObj != null) {
            final int index;

            // A back key outside the run empties the whole cache, and the key is then re-added
            // alone at the front by the code below.
            if ((index = indexObj.intValue()) >= this.boundaryIndex && !wrongBalance) {
                final int eliminateIndex = index - this.boundaryIndex + this.frontCapacity;

                oldValue = this.values[eliminateIndex];

                this.rebalance(2);
            } else {
                final int goodIndex = index - this.firstIndex;

                oldValue = this.values[goodIndex];
                this.values[goodIndex] = value;

                // Entries before the key are dropped and the rest shift left until the key reaches
                // slot 0; raising firstIndex by the same amount keeps every remaining index valid.
                // Example: front A, B, C at F, F+1, F+2 with key C gives goodIndex 2; A and B
                // leave, C sits in slot 0, firstIndex becomes F+2 and frontCount 1.
                if (goodIndex > 0) {
                    for (int i = 0; i < goodIndex; i++) {
                        this.indexByKey.remove(this.keys[i]);
                    }

                    if (wrongBalance) {
                        System.arraycopy(this.keys, goodIndex,
                                this.keys, 0, this.frontCapacity + this.backCount -
                                goodIndex);
                        System.arraycopy(this.values, goodIndex,
                                this.values, 0, this.frontCapacity + this.backCount -
                                goodIndex);
                        this.firstIndex += goodIndex;
                        this.boundaryIndex += goodIndex;
                        this.backCount -= goodIndex;

                        // In the run, when more entries are dropped than the back holds, the
                        // difference comes off the front count.
                        if (this.backCount < 0) {
                            this.frontCount += this.backCount;
                            this.backCount = 0;
                        }
                        this.setFlag(2, true);
                    } else {
                        System.arraycopy(this.keys, goodIndex,
                                this.keys, 0, this.frontCapacity - goodIndex);
                        System.arraycopy(this.values, goodIndex,
                                this.values, 0, this.frontCapacity - goodIndex);
                        this.firstIndex += goodIndex;
                        this.frontCount -= goodIndex;

                        this.setFlag(0, true);
                    }
                }
                // Outside the run the back cache is dropped, which resets boundaryIndex against
                // the new firstIndex.
                if (!wrongBalance) {
                    this.rebalance(1);
                }
                // The key gets index firstIndex, matching slot 0.
                this.indexByKey.put(key, new Integer(this.firstIndex));

                return oldValue;
            }
        }

        // For a new key outside the run, the back cache is dropped first. The capacity test below
        // can then be met only in the run, or with a full front and a backCapacity of 0.
        if (!wrongBalance) {
            this.rebalance(1);
        }

        if (this.frontCount + this.backCount ==
                this.frontCapacity + this.backCapacity) {
            // At full capacity the entry in the last slot is evicted, and its count is taken off
            // before the shift.
            this.indexByKey.remove(this.keys[this.keys.length - 1]);

            if (this.backCount > 0) {
                this.backCount--;
            }
        }

        // Every entry moves one slot right while firstIndex and boundaryIndex each drop by one, so
        // the stored indices stay correct without renumbering. Example: on an empty cache,
        // pushFront(A) gives A index firstIndex-1 in slot 0 and sets frontCount to 1.
        System.arraycopy(this.keys, 0, this.keys, 1,
                Math.min(this.frontCount + this.backCount,
                this.keys.length - 1));
        System.arraycopy(this.values, 0, this.values, 1,
                Math.min(this.frontCount + this.backCount,
                this.keys.length - 1));

        this.firstIndex--;
        this.boundaryIndex--;

        // With a full front, the last front entry has been shifted into slot frontCapacity, so the
        // back grows by one.
        if (this.frontCount < this.frontCapacity) {
            this.frontCount++;
        } else if (this.backCapacity > 0) {
            this.backCount++;
            this.setFlag(1, true);
        }
        this.keys[0] = key;
        this.values[0] = value;
        this.setFlag(0, true);
        this.indexByKey.put(key, new Integer(this.firstIndex));

        return oldValue;
    }

    /**
     * Adds the element into the cache and returns the value it replaced, or
     * <code>null</code>. If the back cache is full, it drops its first entry.
     */
    private synchronized Object put(final Object key, final Object value) {
        // With no back cache and a full front, the key is not stored and null is returned.
        if (this.isFull()) {
            return null;
        }
        // Every call that passes the capacity check clears modified.
        this.modified = false;

        final Integer indexObj;
        Object oldValue = null;

        // detect if it is a replacement
        if ((indexObj = (Integer) this.indexByKey.get(key)) != null) {
            final int index;

            // Replacing a front key also cuts the cache after it: the back cache is dropped and
            // the front entries after the key are removed, leaving the key last.
            if ((index = indexObj.intValue()) < this.boundaryIndex) {
                // it is a front cache replacement
                final int goodIndex = index - this.firstIndex;

                oldValue = this.values[goodIndex];
                this.values[goodIndex] = value;

                // rebalance
                this.rebalance(1);

                for (int i = this.frontCount - 1; i > goodIndex; i--) {
                    this.indexByKey.remove(this.keys[i]);
                    this.keys[i] = null;
                    this.values[i] = null;

                    // shrink the front cache
                    this.frontCount--;
                }
                this.setFlag(0, true);
            } else {
                // it is a back cache replacement
                final int goodIndex = index - this.boundaryIndex + this.frontCapacity;

                oldValue = this.values[goodIndex];
                this.values[goodIndex] = value;

                // Back entries after the key are removed, leaving it the last back entry. Example:
                // frontCapacity 4, backCount 3 and the key in slot 5; slot 6 is cleared and
                // backCount becomes 2.
                for (int i = goodIndex + 1;
                        i < this.frontCapacity + this.backCount; i++) {
                    this.indexByKey.remove(this.keys[i]);
                    this.keys[i] = null;
                    this.values[i] = null;
                }

                // drop the entries after it
                this.backCount -= this.frontCapacity + this.backCount - goodIndex -
                        1;
                this.setFlag(1, true);
            }

            return oldValue;
        }

        if (this.frontCount < this.frontCapacity) {
            // there is one free spot on the front cache
            this.keys[this.frontCount] = key;
            this.values[this.frontCount] = value;
            this.indexByKey.put(key, new Integer(this.firstIndex +
                    this.frontCount));
            this.frontCount++;
            this.setFlag(0, true);
        } else if (this.backCount < this.backCapacity) {
            // there is one free spot on the back cache
            this.keys[this.frontCapacity + this.backCount] = key;
            this.values[this.frontCapacity + this.backCount] = value;
            this.indexByKey.put(key, new Integer(this.boundaryIndex +
                    this.backCount));
            this.backCount++;
            this.setFlag(1, true);
        } else {
            // there is zero free spot on the back cache,
            // perhaps the front cache is completely full
            this.indexByKey.remove(this.keys[this.frontCapacity]);
            // With a full back, the first back entry is evicted and the rest shift left. The new
            // key takes the last slot with index boundaryIndex+backCount, and boundaryIndex rises
            // by one so the shifted entries keep their indices. Example: frontCapacity 2,
            // backCapacity 2, back indices B and B+1; B is dropped, the new key gets B+2,
            // boundaryIndex becomes B+1, and the parts are no longer aligned.
            System.arraycopy(this.keys, this.frontCapacity + 1, this.keys,
                    this.frontCapacity,
                    this.backCount - 1);
            System.arraycopy(this.values, this.frontCapacity + 1,
                    this.values, this.frontCapacity,
                    this.backCount - 1);
            this.keys[this.keys.length - 1] = key;
            this.values[this.values.length - 1] = value;

            this.indexByKey.put(key, new Integer(this.boundaryIndex +
                    this.backCount));
            this.boundaryIndex++;
            this.setFlag(1, true);
        }

        return null;
    }

    /**
     * Sets the modified flag of the cache.
     */
    public final synchronized void setModified(final boolean nmodified) {
        // writeTo stores this flag only while the parts are aligned, and put clears it each time
        // an entry is stored.
        this.modified = nmodified;
    }

    /**
     * Replaces the value of a key, or puts it if the key is not cached.
     */
    public final synchronized Object replace(final Object key,
            final Object value) {
        // Unlike put, this updates the value in place without moving the entry or cutting anything
        // after it.
        Integer indexObj = (Integer) this.indexByKey.get(key);

        if (indexObj != null) {
            final int index;
            Object oldValue;

            if ((index = indexObj.intValue()) < this.boundaryIndex) {
                final int goodIndex = index - this.firstIndex;

                oldValue = this.values[goodIndex];
                this.values[goodIndex] = value;
                this.setFlag(0, true);
            } else {
                final int goodIndex = index - this.boundaryIndex +
                        this.frontCapacity;

                oldValue = this.values[goodIndex];
                this.values[goodIndex] = value;
                this.setFlag(1, true);
            }

            return oldValue;
        }

        // An uncached key goes through put, which stores nothing and returns null when the front
        // is full and there is no back capacity.
        return this.put(key, value);
    }

    /**
     * Returns a cursor.
     */
    public final CacheCursor cursor(final short mode) {
        // The short mode widens to the cursor's int mode; CacheCursor handles the values 0, 1 and
        // 2.
        return new CacheCursor(this, mode);
    }

    /**
     * Fetches the value of a key.
     */
    public final synchronized Object get(final Object key) {
        Integer indexObj;

        // Returns null both for an uncached key and for a cached null value; CacheCursor treats
        // either case as the current entry being gone.
        if ((indexObj = (Integer) this.indexByKey.get(key)) == null) {
            return null;
        } else if (indexObj.intValue() < this.boundaryIndex) {
            return this.values[indexObj.intValue() - this.firstIndex];
        } else {
            return this.values[indexObj.intValue() - this.boundaryIndex +
                    this.frontCount];
        }
    }

    /**
     * Returns the number of cached objects.
     */
    public final int size() {
        // Sums the entries of both parts; the capacity is frontCapacity+backCapacity.
        return this.frontCount + this.backCount;
    }

    /**
     * Returns the number of entries in the back cache. The argument is ignored.
     */
    public final int getBackCount(final int caller) {
        return this.backCount;
    }

    /**
     * Returns the modified flag.
     */
    public final boolean isModified() {
        return this.modified;
    }

    /**
     * Private function to check if we can add more objects in the cache.
     */
    private synchronized boolean isFull() {
        // Only a cache without back capacity can be full here; with a back cache, put slides the
        // back window instead.
        return this.backCapacity == 0 && this.frontCount == this.frontCapacity;
    }

    /**
     * Returns <code>true</code> if both capacities are zero.
     */
    public final synchronized boolean isUnused() {
        return this.backCapacity == 0 && this.frontCapacity == 0;
    }

    /**
     * Returns <code>true</code> if the cache is contiguous.
     */
    public final synchronized boolean isContiguous() {
        // True when the back cache is empty, or when the front's logical range ends exactly at
        // boundaryIndex; CacheCursor's trySet relies on this test.
        return !(this.backCount > 0) ||
                (this.backCount > 0 && this.firstIndex + this.frontCount ==
                this.boundaryIndex);
    }

    /**
     * Returns <code>true</code> if the key is cached in the back cache.
     */
    public final synchronized boolean containsKey(final Object key) {
        Integer indexObj = (Integer) this.indexByKey.get(key);

        if (indexObj == null) {
            return false;
        }
        // Only back keys count: a cached front key, whose index is below boundaryIndex, gives
        // false.
        if (indexObj >= this.boundaryIndex) {
            return true;
        }

        return false;
    }

    /**
     * Returns the first cache flag. The argument is ignored.
     */
    public final synchronized boolean getFlag(final int i) {
        return this.flags[0];
    }

    /**
     * Sets the value of one of the cache flag, or of both when given 2.
     */
    private synchronized void setFlag(final int i, final boolean value) {
        switch (i) {
            case 0:
                this.flags[0] = value;
                break;
            case 1:
                this.flags[1] = value;
                break;
            case 2:
                this.flags[1] = this.flags[0] = value;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
            throws T {
        // The cast to T is erased, so the throwable leaves unchanged. T is inferred as
        // RuntimeException at the call site, which lets checked exceptions pass without a throws
        // clause, and the declared return type lets callers write throw.
        throw (T) thrown;
    }
}
