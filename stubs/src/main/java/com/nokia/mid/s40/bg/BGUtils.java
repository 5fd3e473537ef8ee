// Stand-in for the phone's background-launch API (com.nokia.mid.s40.bg): this MIDlet is never launched in the background.
package com.nokia.mid.s40.bg;

public class BGUtils {

    /** The arguments of a background launch; null as there was none. */
    public static String getArgs() {
        return null;
    }
}
