// Stand-in for the phone's service API utilities (com.nokia.mid.s40.service_api_utils): a major.minor protocol version.
package com.nokia.mid.s40.service_api_utils;

public class ProtocolVersion {

    private final int major;
    private final int minor;

    ProtocolVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int getMajorVersion() {
        return major;
    }

    public int getMinorVersion() {
        return minor;
    }
}
