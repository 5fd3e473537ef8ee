/*
 * Walks the keys of a SlidingCache while holding the cache's lock. It keeps only the current key
 * in cur and finds that key's slot again through the cache's indexByKey at each step. Each public
 * method runs checkState, which places an unset cursor on the first key its mode allows and throws
 * IllegalStateException once the current key's value can no longer be fetched. The mode limits the
 * walk: 0 and 2 start in the front cache, and 1 starts in the back cache when it is split from the
 * front. trySet rejects keys from the other part of a split cache for modes 0 and 1.
 */
package email40.app.cache;

/**
 * A cursor over a <code>SlidingCache</code>.
 */
public final class CacheCursor {
    /**
     * The cache is also the lock object for every cursor step, and SlidingCache's own synchronized
     * methods use the same monitor, so cursor moves and cache updates cannot interleave.
     */
    private final SlidingCache cache;

    /**
     * Only the key is kept, not a slot, because cache updates shift entries between slots; each
     * move looks the key up again through indexByKey.
     */
    private Object cur;

    /**
     * 0 or 2 walks the front cache and 1 the back cache; any other value makes hasPrevious and
     * ensureCurrent throw RuntimeException when they reach their switch.
     */
    private final int mode;

    /**
     * The cursor constructor.
     */
    CacheCursor(final SlidingCache cache, final int mode) {
        this.cache = cache;
        this.mode = mode;
    }

    /**
     * Updates the current object and returns <code>true</code> if there is one.
     */
    public final boolean hasNext() {
        synchronized (this.cache) {
            // The parts are aligned when the back's logical indices start right after the full
            // front capacity; in that case hasNext restarts the cursor at slot 0, the first front
            // entry.
            final boolean frontCache = this.cache.boundaryIndex == this.cache.firstIndex +
                    this.cache.frontCapacity;

            if (frontCache) {
                if (this.cache.frontCount > 0) {
                    this.cur = this.cache.keys[0];
                } else {
                    this.cur = null;
                }
            } else {
                // Split parts: a key still in the front stays current, while a key now in the back
                // jumps to the first back slot in mode 1 and is cleared in the other modes.
                if (this.cur != null) {
                    final Integer pos;

                    if ((pos = (Integer) this.cache.indexByKey.get(this.cur)) != null) {
                        // An index at or past boundaryIndex means the key lives in the back cache.
                        if (pos >= this.cache.boundaryIndex) {
                            if (this.cache.backCount > 0 &&
                                    this.mode == 1) {

                                this.cur = this.cache.keys[this.cache.frontCapacity];
                            } else {
                                this.cur = null;
                            }
                        }
                    } else {
                        // The key has left the cache, so the cursor is cleared and checkState
                        // places it again.
                        this.cur = null;
                    }
                }
            }
            // When cur is null here, checkState puts the cursor on the first key for the mode, so
            // the result reports whether any such key exists.
            this.checkState();
        }

        return this.cur != null;
    }

    /**
     * Moves to the last object and returns <code>true</code> if there is one.
     */
    public final boolean hasPrevious() {
        synchronized (this.cache) {
            if (this.cache.size() > 0) {
                // test again the contiguity of the cache
                final boolean frontCache = this.cache.firstIndex +
                        this.cache.frontCapacity == this.cache.boundaryIndex;

                if (frontCache) {
                    // With aligned parts the entries are treated as one run whose last slot is
                    // frontCount+backCount-1.
                    this.cur = this.cache.keys[this.cache.frontCount + this.cache.backCount -
                            1];
                } else {
                    // Split parts: modes 0 and 2 move to the last front slot, and mode 1 moves to
                    // the last back slot at frontCapacity+backCount-1.
                    switch (this.mode) {
                        case 0:
                        case 2:
                            if (this.cache.frontCount > 0) {
                                this.cur = this.cache.keys[this.cache.frontCount - 1];
                            } else {
                                this.cur = null;
                            }
                            break;
                        case 1:
                            if (this.cache.backCount > 0) {
                                this.cur = this.cache.keys[this.cache.frontCapacity +
                                        this.cache.backCount - 1];
                            } else {
                                this.cur = null;
                            }
                            break;
                        default:
                            throw new RuntimeException();
                    }
                }
            } else {
                // On an empty cache ensureCurrent finds nothing either, so the method returns
                // false.
                this.cur = null;
            }
            this.checkState();
        }

        return this.cur != null;
    }

    /**
     * Returns the current object.
     */
    public final Object current() {
        synchronized (this.cache) {
            // After checkState has either placed the cursor or thrown, the value is fetched
            // through the cache's get.
            this.checkState();
            if (this.cur != null) {
                return this.cache.get(this.cur);
            }

            return null;
        }
    }

    /**
     * Moves to the next element and returns it.
     */
    public final Object moveNext() {
        synchronized (this.cache) {
            this.checkState();
            if (this.cur == null) {
                return null;
            }

            final int pos;

            // -1 means the current entry is the last of its part, so cur is left as it is and null
            // is returned.
            if ((pos = this.nextIndex()) != -1) {
                this.cur = this.cache.keys[pos];

                return this.cache.values[pos];
            }

            return null;
        }
    }

    /**
     * Moves to the previous element and returns it.
     */
    public final Object movePrevious() {
        synchronized (this.cache) {
            this.checkState();

            if (this.cur == null) {
                // the current object is not set
                return null;
            }

            final int pos;

            if (this.cur != null) {
                // checkState has already confirmed that cur is cached, so this lookup does not
                // return null.
                final int curPos = ((Integer) this.cache.indexByKey.get(this.cur)).
                        intValue();
                final int from;

                // detect the contiguity of the cache
                final boolean frontCache = this.cache.firstIndex + this.cache.frontCapacity ==
                        this.cache.boundaryIndex;

                // Aligned parts count from firstIndex, while split parts count from the start of
                // the part that holds the key.
                if (frontCache) {
                    if (this.mode == 1 &&
                            curPos >= this.cache.boundaryIndex) {
                        from = this.cache.firstIndex;
                    } else {
                        from = this.cache.firstIndex;
                    }
                } else {
                    if (curPos >= this.cache.boundaryIndex) {
                        from = this.cache.boundaryIndex;
                    } else {
                        from = this.cache.firstIndex;
                    }
                }

                // Example: split cache with cur at logical index boundaryIndex+2, so from =
                // boundaryIndex and pos = frontCapacity+1, the second back slot. A key at the
                // start of its part gives -1.
                if (curPos > from) {
                    if (from == this.cache.boundaryIndex) {
                        pos = this.cache.frontCapacity + curPos - 1 - from;
                    } else {
                        pos = (curPos) - 1 - from;
                    }
                } else {
                    pos = -1;
                }
            } else {
                pos = -1;
            }

            if (pos != -1) {
                this.cur = this.cache.keys[pos];

                return this.cache.values[pos];
            }

            return null;
        }
    }

    /**
     * Returns <code>true</code> if the cursor can move to a next element.
     */
    public final boolean canAdvance() {
        synchronized (this.cache) {
            // Uses the same nextIndex as moveNext but never changes cur.
            this.checkState();

            return this.nextIndex() != -1;
        }
    }

    /**
     * Returns the next index.
     */
    private int nextIndex() {
        // The result is the array slot of the entry after cur, or -1. from is the first logical
        // index of the range being walked, and to is that range's length.
        if (this.cur == null) {
            return -1;
        }
        final int curPos;

        // Every caller runs checkState first, so cur is cached here.
        curPos = ((Integer) this.cache.indexByKey.get(this.cur)).
                intValue();

        int from;
        int to;

        from = this.cache.firstIndex;
        to = this.cache.frontCount;

        // a contiguous cache has its front cache and back cache aligned
        final boolean frontCache = this.cache.firstIndex + this.cache.frontCapacity ==
                this.cache.boundaryIndex;

        // Aligned parts form a single run of frontCount+backCount entries starting at firstIndex.
        if (frontCache) {
            to = this.cache.frontCount + this.cache.backCount;
        } else {
            if (curPos >= this.cache.boundaryIndex) {
                from = this.cache.boundaryIndex;
                to = this.cache.backCount;
            } else {
                to = this.cache.frontCount;
            }
        }

        // Example: split cache, firstIndex F, frontCount 3, cur at F+1: since F+1 < F+2, pos = 2,
        // while cur at F+2 gives -1. With aligned parts and a full front, the last front key
        // F+frontCapacity-1 yields pos = frontCapacity, the first back slot.
        final int pos;

        // the next entry must lie in the same part of the cache
        if (curPos < from + to - 1) {
            // locate the element
            if (from == this.cache.boundaryIndex) {
                pos = this.cache.frontCapacity + curPos + 1 - from;
            } else {
                pos = (curPos) + 1 - from;
            }
        } else {
            pos = -1;
        }

        return pos;
    }

    /**
     * Tries to set the cursor. If it fails, the cursor doesn't change and it
     * returns <code>false</code>.
     */
    public final boolean trySet(final Object newTest) {
        synchronized (this.cache) {
            Object curClone = null;
            Object oldTest;

            oldTest = this.cur;
            // cur is set before checkState so that the check applies to the new key. A null
            // argument lets checkState place the cursor on the mode's first key instead.
            this.cur = newTest;

            try {
                this.checkState();

                final Integer pos = (Integer) this.cache.indexByKey.get(this.cur);

                // A split cache confines mode 0 to front keys and mode 1 to back keys; mode 2, and
                // any contiguous cache, accept every cached key.
                if (!this.cache.isContiguous() && pos != null) {
                    if (this.mode == 0 &&
                            pos.intValue() >= this.cache.boundaryIndex) {
                        throw new IllegalStateException();
                    }
                    if (this.mode == 1 &&
                            pos.intValue() < this.cache.boundaryIndex) {
                        throw new IllegalStateException();
                    }
                } else if (pos == null) {
                    throw new IllegalStateException();
                }

                return true;
            } catch (final IllegalStateException e) {
                // restore the old state
                this.cur = oldTest;

                return false;
            }
        }
    }

    /**
     * Checks the cursor state. If it is not valid, it throws an exception.
     */
    private void checkState() {
        // When cur is null, ensureCurrent returns true, so this test serves to place an unset
        // cursor. The exception comes only from a current key whose value get no longer returns.
        final boolean curWrongState = this.cur == null &&
                !this.ensureCurrent();
        final boolean curObjNotCached = this.cur != null &&
                this.cache.get(this.cur) == null;

        if (curWrongState || curObjNotCached) {
            throw new IllegalStateException();
        }
    }

    /**
     * Tries to initialize the current object. Returns <code>false</code> if
     * the current key is not cached.
     */
    private boolean ensureCurrent() {
        // Callers already hold the cache lock, and Java monitors are reentrant, so this block does
        // not block them.
        synchronized (this.cache) {
            if (this.cur == null) {
                if (this.cache.size() > 0) {
                    switch (this.mode) {
                        case 0:
                        case 2:
                            // Modes 0 and 2 start at slot 0, the first front entry.
                            this.cur = this.cache.keys[0];

                            break;
                        case 1:

                            // test again the contiguity of the cache
                            final boolean frontCache = this.cache.firstIndex +
                                    this.cache.frontCapacity == this.cache.boundaryIndex;
                            // With aligned parts, mode 1 also starts at slot 0. Otherwise it
                            // starts at the first back slot, frontCapacity, or stays unset when
                            // the back is empty.
                            if (frontCache) {
                                this.cur = this.cache.keys[0];

                                break;
                            }
                            if (this.cache.backCount > 0) {
                                this.cur = this.cache.keys[this.cache.frontCapacity];
                            }
                            break;
                        default:
                            throw new RuntimeException();
                    }
                }

                // Returns true even when cur stayed null, for example on an empty cache.
                return true;
            }

            return this.cache.indexByKey.containsKey(this.cur);
        }
    }
}
