package email40.app.event;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataType;

import email40.app.util.StringUtils;

import java.io.IOException;
import java.util.Vector;

/**
 * Static utility methods for decoding S40 local messages.
 *
 */
public final class LocalMessageCodec {

    /**
     * Decodes a protocol version sent in an S40 message. When no decoder is
     * given, a new one is created over the raw data and the event name is read
     * from it.
     *
     * @param data the raw byte array
     * @param length the length of the raw byte array
     * @param decoder an optional pre-existing data decoder to use to
     * parse the message
     * @param ns the event name, if already read
     * @return the protocol version or error status encoded in the given local
     * message, or an empty string
     */
    public static String decodeMessageVersion(final byte[] data,
            final int length, DataDecoder decoder, String ns) {
        // Stays empty on any decode failure, and for messages that are not a Common
        // ProtocolVersion or Error message.
        String result = "";
        try {
            // If we don't have a decoder, create one.
            if (decoder == null) {
                decoder = new DataDecoder("Conv-BEB", data, 0, length);

                // Get the event.
                decoder.getStart(14);

                ns = decoder.getString(13);
            }
            // read the message name.
            if ((StringUtils.isNotEmpty(ns)) && (ns.equalsIgnoreCase("Common"))) {
                String messageName = ((String) decoder.getName());

                // The first real element of the event must be a nested start
                // element.
                if (messageName.equalsIgnoreCase("message")) {
                    decoder.getStart(14);

                    messageName = decoder.getString(13);

                    if (messageName.equalsIgnoreCase("ProtocolVersion")) {
                        result = decoder.getString(10);
                    } else if (messageName.equalsIgnoreCase("Error")) {
                        result = decoder.getString(10);
                    }

                    // A failure reading the message end is swallowed, and the value already read
                    // is still returned.
                    decoder.getEnd(14);
                }
            }
        } catch (Exception e) {
            // Malformed message; return what was decoded so far
        }
        return result;
    }

    /**
     * An empty vector gives an empty string, and no separator follows the last element. Every
     * element must be a String, or a ClassCastException is thrown.
     */
    public static String joinStrings(Vector aVector, char aDelimeter) {
        StringBuffer aBuffer = new StringBuffer();
        int aSize = aVector.size();
        for (int aIdx = 0; aIdx < aSize; aIdx++) {
            aBuffer.append((String) aVector.elementAt(aIdx));
            if (aIdx < (aSize - 1)) {
                aBuffer.append(aDelimeter);
            }
        }
        return aBuffer.toString();
    }

    /**
     * Reads and discards one value of the given type, so decoding can move past unused elements. A
     * structure (group 4) is read through to its end. For type 16, elements of the array's type
     * are skipped until an IOException marks the end. Unknown types throw IOException.
     */
    public static void skipValue(DataDecoder rDecoder, int aType) {
        try {
            if (DataType.getTypeGroup(aType) == 3) {
                rDecoder.getString(aType);
            } else if (DataType.getTypeGroup(aType) == 1) {
                rDecoder.getInteger(aType);
            } else if (DataType.getTypeGroup(aType) == 2) {
                rDecoder.getFloat(aType);
            } else if (aType == 0) {
                rDecoder.getBoolean();
            } else if (DataType.getTypeGroup(aType) == 4) {
                rDecoder.getStart(aType);
                if (aType == 16) {
                    int aInternalType = rDecoder.getType();
                    boolean aDone = false;
                    int aCount = 0;
                    // Skips every element up to the end of the array.
                    while (!aDone) {
                        try {
                            skipValue(rDecoder, aInternalType);
                            aCount++;
                        } catch (Exception e) {
                            // Only an IOException marks the end of the array
                            if (!(e instanceof IOException)) {
                                // Any exception other than IOException propagates unchanged.
                                throw rethrow(e);
                            }
                            aDone = true;
                            rDecoder.getEnd(aType);
                        }
                    }
                } else {
                    rDecoder.getEnd(aType);
                }
            } else {
                throw new IOException();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
