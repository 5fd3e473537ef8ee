/*
 * Supplies the shared Transformer as a ByteCodec, which passes byte arrays through Crypto's
 * device-key encrypt or decrypt.
 */
package email40.app.codec;

import email40.app.util.Crypto;
import email40.app.account3.Transformer;

public final class ByteCodec extends Transformer {
    public static Transformer getInstance() {
        // A new ByteCodec is created only when no Transformer instance is set; an existing
        // instance is returned as it is.
        if (Transformer.instance == null) {
            Transformer.instance = new ByteCodec();
        }
        return Transformer.instance;
    }

    public final byte[] transform(byte[] data, boolean encrypt) {
        // Null input returns null and never reaches Crypto.
        if (data == null) {
            return null;
        }
        byte[] result = null;
        if (encrypt) {
            result = Crypto.encryptWithDeviceKey(data);
        } else {
            result = Crypto.decryptWithDeviceKey(data);
        }
        return result;
    }
}
