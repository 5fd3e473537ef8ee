/*
 * Encrypts and decrypts byte arrays with Triple DES in ECB mode with PKCS5 padding. The key is
 * either supplied by the caller or derived from the hashed device IMEI. padKey fits every key to
 * 24 bytes by copying at most 24 bytes and leaving any shortfall as zeros. desCipher does the work
 * for all four public entry points and returns null on any failure.
 */
package email40.app.util;

import email40.app.io.BufferedInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

    public static byte[] encryptWithKey(byte key[], byte message[]) {
        key = toKey24(key);
        return desCipher(key, message, true);
    }

    public static byte[] encryptWithDeviceKey(byte message[]) {
        return desCipher(deviceKey(), message, true);
    }

    private static byte[] desCipher(byte[] key, byte[] data,
            boolean encrypt) {
        if (data == null) {
            return data;
        }
        BufferedInput bis = new BufferedInput(
                    new ByteArrayInputStream(data));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            System.currentTimeMillis();
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(
                        key, 0, key.length, "DESede");
            int read = 0;
            int produced = 0;
            // l counts the bytes not yet fed in. Single-byte reads go through update until exactly
            // one byte remains, and that byte goes through doFinal to finish the last block and
            // add or strip padding. A 16-byte buffer is enough because an encrypting doFinal that
            // completes a block emits that block plus a full padding block.
            long l = data.length;
            byte[] section = new byte[1];
            byte[] out = new byte[16];

            cipher.init(encrypt
                        ? Cipher.ENCRYPT_MODE
                        : Cipher.DECRYPT_MODE,
                        keySpec);
            while ((read = bis.read(section)) >= 0) {
                if (l > section.length) {
                    produced = cipher.update(section, 0, read, out, 0);
                } else {
                    produced = cipher.doFinal(section, 0, read, out, 0);
                }
                bos.write(out, 0, produced);
                l -= read;
            }
            bos.flush();
        } catch (Exception e) {
            // Any cipher or padding failure, such as a wrong key on decryption, makes the call
            // return null instead of partial output.
            return null;
        } finally {
            // close both streams.
            try {
                bis.close();
            } catch (IOException ioe) {
            }
            try {
                bos.close();
            } catch (IOException ioe) {
            }
        }
        data = bos.toByteArray();
        return data;
    }

    public static byte[] decryptWithKey(byte key[], byte ciphertext[]) {
        key = toKey24(key);
        return desCipher(key, ciphertext, false);
    }

    public static byte[] decryptWithDeviceKey(byte ciphertext[]) {
        return desCipher(deviceKey(), ciphertext, false);
    }

    private static byte[] padKey(byte src[], int size) {
        byte[] out = new byte[24];
        int length = Math.min(24, src.length);
        System.arraycopy(src, 0, out, 0, length);
        return out;
    }

    /**
     * Hashes the string's platform-default bytes and writes each digest byte as two lower-case hex
     * digits. Byte 0x0A becomes "0a", and a full result has 32 characters. Null input gives null,
     * and a digest failure gives an empty string.
     */
    public static String md5Hex(String data) {
        byte[] output = null;
        if (data == null) {
            return null;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] in = data.getBytes();
            md5.update(in, 0, in.length);

            output = new byte[16];
            md5.digest(output, 0, output.length);
        } catch (Exception e) {
        }
        StringBuffer hexBuf = new StringBuffer();

        for (int i = 0; (output != null) && (i < output.length); i++) {
            String hex = Integer.toHexString(output[i] & 0x000000FF);
            if (hex.length() == 1) {
                hexBuf.append('0');
            }
            hexBuf.append(hex);
        }
        return hexBuf.toString();
    }

    /**
     * The IMEI hash is 32 hex characters, of which padKey keeps the bytes of the first 24.
     */
    private static byte[] deviceKey() {
        String imei = AppUtil.getImei();
        return padKey(imei != null
                      ? imei.getBytes()
                      : new byte[0],
                      24);
    }

    private static byte[] toKey24(byte src[]) {
        byte[] key_src = src;
        if (src == null) {
            key_src = new byte[0];
        }
        return padKey(key_src, 24);
    }

}
