package email40.app.cipher;

import email40.app.params.ParametersWithIV;
import email40.app.transport.ClosedLinkException;
import email40.app.transport.Listener;
import email40.app.transport.Transform;

/**
 * A Cipher Block Chaining (CBC) mode wrapper for block ciphers.
 * This wrapper will take a block cipher wrapper supplied via a constructor,
 * and transform it into a CBC mode block cipher for the same block size as the underlying cipher.
 */
public final class CbcBlockCipher implements Transform {
    /**
     * Stays all zero until setListener copies in an IV; reset() always restarts the chain from it.
     */
    private byte[] iv;
    private byte[] chain;
    private byte[] scratch;
    private boolean forEncryption;
    private Transform cipher = null;
    private int blockSize;

    /**
     * Basic constructor.
     *
     * @param cipher the block cipher to be used as the basis of chaining.
     */
    public CbcBlockCipher(Transform cipher) {
        this.cipher = cipher;
        // The block size is read once, and all three buffers are sized to it, so each transform
        // call handles exactly that many bytes.
        blockSize = cipher.getState();
        iv = new byte[blockSize];
        chain = new byte[blockSize];
        scratch = new byte[blockSize];
    }

    public final void setListener(boolean forEncryption, Listener params) {
        this.forEncryption = forEncryption;

        if (params instanceof ParametersWithIV) {
            ParametersWithIV ivParam = (ParametersWithIV) params;
            byte[] iv = ivParam.getIV();

            // The IV length must match exactly; a mismatch throws before the stored IV or the
            // chain changes.
            if (iv.length != blockSize) {
                throw new IllegalArgumentException(
                        "initialisation vector must be the same length as block size");
            }

            System.arraycopy(iv, 0, this.iv, 0, iv.length);

            // Reset after copying so the chain starts from the new IV. The underlying transform is
            // reset before it gets its new parameters.
            reset();

            cipher.setListener(forEncryption, ivParam.getParameters());
        } else {
            // Without an IV parameter, the IV kept from an earlier call stays in use.
            reset();
            cipher.setListener(forEncryption, params);
        }
    }

    /**
     * Return the block size of the underlying cipher.
     *
     * @return the block size of the underlying cipher.
     */
    public final int getState() {
        // Same value as blockSize, fixed at construction.
        return cipher.getState();
    }

    /**
     * Process one block of input from the array in and write it to
     * the out array.
     *
     * @param in     the array containing the input data.
     * @param inOff  offset into the in array the data starts at.
     * @param out    the array the output data will be copied into.
     * @param outOff the offset into the out array the output will start at.
     * @return the number of bytes processed and produced.
     */
    public final int transform(
            byte[] in,
            int inOff,
            byte[] out,
            int outOff) {
        if (forEncryption) {
            // Only the input length is checked here; output bounds are left to the underlying
            // transform.
            if ((inOff + blockSize) > in.length) {
                throw new ClosedLinkException("input buffer too short");
            }

            // Encryption XORs the plaintext into the chain (the IV, or the previous ciphertext),
            // then encrypts the chain.
            for (int i = 0; i < blockSize; i++) {
                chain[i] ^= in[inOff + i];
            }

            int length = cipher.transform(chain, 0, out, outOff);

            // This ciphertext becomes the chain value for the next block.
            System.arraycopy(out, outOff, chain, 0, chain.length);

            return length;
        } else {
            if ((inOff + blockSize) > in.length) {
                throw new ClosedLinkException("input buffer too short");
            }

            // Keep a copy of the ciphertext first, because out may be the same array as in and the
            // decrypt can overwrite it.
            System.arraycopy(in, inOff, scratch, 0, blockSize);

            int length = cipher.transform(in, inOff, out, outOff);

            // XOR with the IV or previous ciphertext to get the plaintext.
            for (int i = 0; i < blockSize; i++) {
                out[outOff + i] ^= chain[i];
            }

            // swap the back up buffer into next position
            byte[] tmp;

            // Swapping avoids a copy. The saved ciphertext becomes the next chain, and the old
            // chain buffer is overwritten on the next call.
            tmp = chain;
            chain = scratch;
            scratch = tmp;

            return length;
        }
    }

    /**
     * Reset the chain back to the initial IV.
     */
    public final void reset() {
        System.arraycopy(iv, 0, chain, 0, iv.length);
        cipher.reset();
    }
}
