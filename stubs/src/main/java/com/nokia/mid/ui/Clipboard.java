// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): a clipboard holding one string in memory.
package com.nokia.mid.ui;

public class Clipboard {

    private static String text;

    public static synchronized void copyToClipboard(String value) {
        text = value;
    }
}
