// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.lcdui): told when a MIDlet's display comes to the foreground or leaves it.
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;

public interface DisplayStateListener {

    void displayActive(Display display);

    void displayInactive(Display display);
}
