// Stand-in for the phone's message codec (com.nokia.mid.s40.codec): the type tags of DataEncoder/DataDecoder elements.
package com.nokia.mid.s40.codec;

public class DataType {

    /** Tag of a byte array element (put(String, byte[], int) / getByteArray()). */
    static final int BYTES = 17;

    /**
     * Group of a type tag in this codec: 0 boolean (tag 0) and byte array, 1 integers (1-7),
     * 2 floats (8-9), 3 strings (10-13), 4 structures: start/end pairs (14-16).
     */
    public static int getTypeGroup(int type) {
        if (type >= 1 && type <= 7) {
            return 1;
        }
        if (type == 8 || type == 9) {
            return 2;
        }
        if (type >= 10 && type <= 13) {
            return 3;
        }
        if (type >= 14 && type <= 16) {
            return 4;
        }
        return 0;
    }
}
