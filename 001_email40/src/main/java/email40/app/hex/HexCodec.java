package email40.app.hex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class HexCodec {
    private static final HexEncoder encoder = new HexEncoder();    
    
    /**
     * Encodes the given bytes as hexadecimal characters.
     * 
     * @param pdu bytes to encode
     * @return hex encoded bytes
     */
    public static byte[] encode(byte[] pdu) {
        // A null array throws NullPointerException here.
        return encode(pdu, 0, pdu.length);
    }
    
    private static byte[] encode(byte[] pdu, int offset, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            encoder.encode(pdu, 0, length, out);
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers of encode never see a checked
            // exception.
            throw new RuntimeException("exception encoding Hex string: " + e);
        }
        return out.toByteArray();
    }    
}
