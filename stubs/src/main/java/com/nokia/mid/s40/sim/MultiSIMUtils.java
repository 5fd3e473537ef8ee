// Stand-in for the phone's multi-SIM API (com.nokia.mid.s40.sim): one phone with SIM slots 1 and 2, slot 1 active.
package com.nokia.mid.s40.sim;

public class MultiSIMUtils {

    private static int activeSlot = 1;

    public static synchronized int getActiveSIMSlot(int service) {
        return activeSlot;
    }

    /** Makes slot 1 or 2 the active one; any other slot leaves it as it is. Returns the active slot. */
    public static synchronized int setActiveSIMSlot(int slot, int service, boolean persistent) {
        if (slot == 1 || slot == 2) {
            activeSlot = slot;
        }
        return activeSlot;
    }
}
