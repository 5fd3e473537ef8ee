// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.lcdui): thrown when the MIDlet cannot be brought to the foreground.
package com.nokia.mid.ui.lcdui;

public class ForegroundUnavailableException extends RuntimeException {

    public ForegroundUnavailableException(String message) {
        super(message);
    }
}
