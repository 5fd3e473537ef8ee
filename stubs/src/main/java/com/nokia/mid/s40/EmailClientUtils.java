// Stand-in for the phone's e-mail client API (com.nokia.mid.s40): keeps the status indicators set and the last alert tone asked for,
// and prints each on standard output, as the phone would show or play it.
package com.nokia.mid.s40;

import java.util.Hashtable;

public class EmailClientUtils {

    private static final Hashtable indicators = new Hashtable();
    private static int lastAlertTone = -1;

    public static void setStatusIndicator(int indicator, boolean active) {
        System.out.println("phone: status indicator " + indicator + (active ? " on" : " off"));
        if (active) {
            indicators.put(new Integer(indicator), Boolean.TRUE);
        } else {
            indicators.remove(new Integer(indicator));
        }
    }

    public static void playAlertTone(int tone) {
        System.out.println("phone: alert tone " + tone);
        lastAlertTone = tone;
    }

    public static boolean isStatusIndicatorSet(int indicator) {
        return indicators.containsKey(new Integer(indicator));
    }

    public static int getLastAlertTone() {
        return lastAlertTone;
    }
}
