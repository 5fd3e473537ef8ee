// Stand-in for the phone's service API utilities (com.nokia.mid.s40.service_api_utils): matches a client's protocol version with a service's.
package com.nokia.mid.s40.service_api_utils;

public class ServiceAPI {

    /**
     * Both arguments are "major.minor" (further parts ignored). Versions with the same major match
     * at the lower minor: "1.3" and "1.0" give 1.0. Different majors or unreadable versions give null.
     */
    public static ProtocolVersion matchVersion(String requested, String supported) {
        int[] a = parse(requested);
        int[] b = parse(supported);
        if (a == null || b == null || a[0] != b[0]) {
            return null;
        }
        return new ProtocolVersion(a[0], Math.min(a[1], b[1]));
    }

    private static int[] parse(String version) {
        if (version == null) {
            return null;
        }
        int dot = version.indexOf('.');
        if (dot < 0) {
            return null;
        }
        int end = version.indexOf('.', dot + 1);
        try {
            return new int[] { Integer.parseInt(version.substring(0, dot)),
                    Integer.parseInt(version.substring(dot + 1, end < 0 ? version.length() : end)) };
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
