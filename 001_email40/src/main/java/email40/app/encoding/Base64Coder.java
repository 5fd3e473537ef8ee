/*
 * Encodes and decodes Base64 as a resumable state machine. The instance fields state, bits and
 * carry keep a partial four-character group between calls, so a long body can be fed in blocks.
 * decodeBytes writes decoded bytes over the front of the same array it reads. skipBackward rewinds
 * that state over trailing characters so they can be decoded again with the next block. saveState
 * and restoreState turn the three fields into a 12-character string and back. encodeBytes streams
 * output and writes padding when given a null buffer, while the static encode and decode methods
 * run in one pass without touching shared state.
 */
package email40.app.encoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p/>
 * <p>
 * Title: Base64 Coder
 * </p>
 * <p/>
 * <p>
 * Description: This class does Base64 encoding and decoding
 * </p>
 *
 */

public final class Base64Coder {
    /**
     * Maps a 6-bit value 0..63 to its Base64 character byte; encodeBytes indexes it only with
     * values already masked by 0x3F.
     */
    private final static byte ALPHABET[] =
            {
                    (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J',
                    (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T',
                    (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',
                    (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
                    (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x',
                    (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
                    (byte) '8', (byte) '9', (byte) '+', (byte) '/'
            };

    /**
     * Position in the current group. During decoding it runs 1 to 5, where 5 means four characters
     * are done and one step is left to move past the last. During encoding it runs 1 to 3 and
     * tells which byte of a three-byte group comes next.
     */
    private int state = 1;
    /**
     * Partial value carried between steps, either a 6-bit index or leftover bits of the next
     * output byte; together with carry it is what saveState stores and skipBackward reloads.
     */
    private int bits = 0;
    private int carry = 0;
    /**
     * Only a value above zero makes encodeBytes route output through LineWrappingOutputStream; the
     * default -1 leaves it unwrapped, and saveState does not store it.
     */
    private int lineLength = -1;

    public Base64Coder() {
    }

    /**
     * Sets the interval that encodeBytes passes to LineWrappingOutputStream; zero or less means no
     * wrapping.
     */
    public Base64Coder(int lineBreakInterval) {
        lineLength = lineBreakInterval;
    }

    /**
     * Starts a fresh group but keeps lineLength; decodeToString and the end-of-input call of
     * encodeBytes rely on this.
     */
    public final void reset() {
        state = 1;
        bits = 0;
        carry = 0;
    }

    /**
     * Writes state, bits and carry as three big-endian ints (12 bytes) and maps each byte to one
     * char through ISO-8859-1, so the string round-trips through restoreState; ret stays null only
     * if a write throws.
     */
    public final String saveState() {
        String ret = null;

        ByteArrayOutputStream bas = null;
        DataOutputStream ds = null;

        bas = new ByteArrayOutputStream();
        ds = new DataOutputStream(bas);

        try {

            ds.writeInt(state);
            ds.writeInt(bits);
            ds.writeInt(carry);


            ret = new String(bas.toByteArray(), "ISO-8859-1");
        }
        catch (IOException ioex) {

        }

        return ret;
    }

    /**
     * Reads back the three ints saveState wrote. A string shorter than 12 chars ends in an
     * IOException, which resets the coder and returns false even if some fields were already read.
     */
    public final boolean restoreState(String serialized) {
        // One byte per char, the inverse of the ISO-8859-1 text saveState returns.
        byte[] serializedB = QuotedPrintableCodec.toLatin1(serialized);
        ByteArrayInputStream bas = null;
        DataInputStream ds = null;
        boolean ret = true;

        bas = new ByteArrayInputStream(serializedB);
        ds = new DataInputStream(bas);

        try {
            state = ds.readInt();
            bits = ds.readInt();
            carry = ds.readInt();
        }
        catch (IOException ioex) {
            reset();
            ret = false;
        }
        return ret;
    }

    /**
     * Decodes a whole string in one pass and drops any state left from earlier blocks. It takes
     * the bytes as ASCII, decodes them in place and builds text from the first toSize bytes in
     * decodeCharset. Null input, an unknown charset or any other exception gives null.
     */
    public final String decodeToString(String encoded, String decodeCharset) {

        try {
            if (encoded == null) return null;

            byte[] decodeBuffer = encoded.getBytes("US-ASCII");
            reset();
            int toSize = decodeBytes(decodeBuffer, 0, decodeBuffer.length);

            return new String(decodeBuffer, 0, toSize, decodeCharset);
        }
        catch (Exception e1) {
            return null;
        }
    }

    /**
     * Decodes the Base64 characters in originalBytes[fromBin, toBin) and writes the result over
     * the same array from fromBin, returning the index just past the last decoded byte. Output
     * cannot overtake input, since four characters yield at most three bytes. CR and LF are
     * skipped in every state, and '=' in the third or fourth position writes no byte. A group cut
     * off by toBin stays in state, bits and carry for the next call. Example: "TWFu" has indices
     * 19, 22, 5 and 46 and yields 77, 97, 110 ("Man"), returning fromBin + 3.
     */
    public final int decodeBytes(byte[] originalBytes, int fromBin, int toBin) {
        int from = fromBin;
        int to = fromBin;

        // In states 3 to 5 the cursor points at the last consumed character and those steps
        // advance first, so stepping back one makes that first advance land on fromBin of the new
        // buffer.
        if (state == 3 || state == 4 || state == 5) {
            from--;
        }

        try {

            while (from < toBin) {

                switch (state) {

                    case 1: {

                        if (from < toBin) {

                            // conteudo de controle?
                            if (originalBytes[from] == '\r' || originalBytes[from] == '\n') {
                                from++;
                            } else {
                                // For the first character of a group only its 6-bit index is kept;
                                // no byte is written yet.
                                bits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(originalBytes[from++]);
                                state = 2;
                            }
                        }
                    }
                    break;

                    case 2: {

                        // The second character is read here without moving from; state 3
                        // pre-increments past it.
                        if (from <= toBin) {

                            // conteudo de controle?
                            // sim -> ignorar!
                            if (originalBytes[from] == '\r' || originalBytes[from] == '\n') {
                                from++;
                            } else {
                                // e sobre encontrar os bits...
                                carry = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(originalBytes[from]);
                                // combinando bits...
                                bits = (bits << 2) | ((carry >> 4) & 0x03);
                                // Example: indices 19 and 22 give (19 << 2) | ((22 >> 4) & 3) = 76
                                // | 1 = 77.
                                originalBytes[to++] = (byte) bits;
                                state = 3;
                            }
                        }
                    }
                    break;

                    case 3:
                        // vamos ao encontro do proximo...
                        if (++from < toBin) {
                            // conteudo de controle?
                            // sim -> ignorar!
                            if (originalBytes[from] == '\r' || originalBytes[from] == '\n') {
                                // A line break keeps state 3, so the next pass pre-increments
                                // again onto the following character.
                                continue;
                            } else {
                                bits = originalBytes[from];
                                if ('=' != bits) {
                                    bits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf((char) bits);
                                    // The low four bits of the second index join the top four bits
                                    // of the third: with 22 and 5, 0x60 | 1 = 97.
                                    carry = ((carry << 4) & 0xF0) | ((bits >> 2) & 0x0F);
                                    originalBytes[to++] = (byte) carry;
                                }
                                state = 4;
                            }
                        }
                        break;

                    case 4:
                        // vamos ao encontro do proximo...
                        if (++from < toBin) {
                            // conteudo de controle?
                            // sim -> ignorar!
                            if (originalBytes[from] == '\r' || originalBytes[from] == '\n') {
                                continue;
                            } else {
                                carry = originalBytes[from];
                                if ('=' != carry) {
                                    carry = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf((char) carry);
                                    // The low two bits of the third index join the fourth: with 5
                                    // and 46, 0x40 | 46 = 110.
                                    bits = ((bits << 6) & 0xC0) | carry;
                                    originalBytes[to++] = (byte) bits;
                                }
                                state = 5;
                            }
                        }
                        break;

                    case 5:
                        // Moves past the fourth character, where states 3 and 4 left the cursor,
                        // and begins a new group.
                        from++;
                        state = 1;
                        break;


                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        // A read past the array end stops decoding; bytes written before it are still counted in
        // the returned index.
        return to;
    }

    /**
     * Walks back from startFrom toward stopAt over input characters, undoing count decoded bytes.
     * Each step moves state backwards and reloads bits or carry from the character before, so the
     * next decodeBytes call decodes those characters again. It returns how many characters it
     * stepped over, counting CR, LF and '=', or -1 when position reaches stopAt before count hits
     * zero. Callers pass the decoded length as stopAt, because indices below it hold output.
     */
    public final int skipBackward(byte[] inputBuffer, int startFrom, int stopAt, int count) {
        int copyFrom = 0;
        int position = startFrom;

        while (count > 0) {
            // tem de recuar pelo menos 1 caractere
            // e temos de ter espaco sufuciente para isso
            // senao retornamos negativo...
            if (position <= stopAt) return -1;

            switch (state) {

                case 1:
                case 5:

                    // In states 1 and 5 the character stepped over was a group's fourth; if it was
                    // '=' it wrote no byte, so only state moves.
                    copyFrom++;
                    if (inputBuffer[--position] == '\r' || inputBuffer[position] == '\n') continue;

                    if (inputBuffer[position] == '=') {
                        state = 4;
                    } else {
                        if (position > stopAt) {
                            bits = inputBuffer[position - 1];
                            bits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf((char) bits);
                            count--;
                            state = 4;
                        } else return -1;
                    }
                    break;

                case 2:

                    copyFrom++;
                    // In state 2 one character of the group was read and no byte written, so
                    // stepping back over it returns to state 1 without lowering count.
                    if (inputBuffer[--position] == '\r' || inputBuffer[position] == '\n' || inputBuffer[position] == '=') continue;

                    if (position > stopAt) {
                        // fixamos novo estado
                        state = 1;
                    }

                    break;

                case 3:

                    copyFrom++;
                    // In state 3 the second character wrote the group's first byte; undoing it
                    // reloads bits from the first character and returns to state 2.
                    if (inputBuffer[--position] == '\r' || inputBuffer[position] == '\n' || inputBuffer[position] == '=') continue;

                    if (position > stopAt) {
                        bits = inputBuffer[position - 1];
                        bits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf((char) bits);
                        count--;
                        state = 2;
                    } else return -1;

                    break;

                case 4:

                    copyFrom++;
                    // In state 4 the third character wrote the second byte unless it was '='; the
                    // second character's index goes back into carry.
                    if (inputBuffer[--position] == '\r' || inputBuffer[position] == '\n') continue;

                    if (inputBuffer[position] == '=') {
                        state = 3;
                    } else {
                        if (position > stopAt) {
                            carry = inputBuffer[position - 1];
                            carry = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf((char) carry);
                            count--;
                            state = 3;
                        } else return -1;
                    }

                    break;
            }
        }

        return copyFrom;
    }

    /**
     * Encodes len bytes from start, continuing any group left by earlier calls, and returns only
     * the characters this call completed. A null sourceBuffer ends the input: it writes the
     * pending character with padding and resets. Example: encoding {77} writes 'T' and leaves bits
     * 16 in state 2; the null call then writes "Q==". Any exception returns null, and the stream
     * is closed in every case.
     */
    public final byte[] encodeBytes(byte[] sourceBuffer, int start, int len) {
        ByteArrayOutputStream b = null;
        OutputStream it = null;

        b = new ByteArrayOutputStream();
        it = b;

        if (lineLength > 0) it = new LineWrappingOutputStream(it, lineLength);

        try {
            int sourceSize = 0;
            int index = 0;

            if (sourceBuffer != null) {
                sourceSize = len;

                for (index = start; index < start + sourceSize; index++) {
                    switch (state) {
                        case 1:
                            // The top six bits become a character; the low two wait, shifted up,
                            // as the high bits of the next index.
                            bits = (sourceBuffer[index] >> 2) & 0x3F;
                            it.write(ALPHABET[bits]);
                            bits = (sourceBuffer[index] << 4) & 0x3F;
                            state = 2;
                            break;

                        case 2:
                            bits |= (sourceBuffer[index] >> 4) & 0x0F;
                            it.write(ALPHABET[bits]);
                            bits = (sourceBuffer[index] << 2) & 0x3F;
                            state = 3;
                            break;

                        case 3:

                            // The third byte completes two characters, so a full group of three
                            // bytes emits four.
                            bits |= (sourceBuffer[index] >> 6) & 0x03;
                            it.write(ALPHABET[bits]);
                            bits = sourceBuffer[index] & 0x3F;
                            it.write(ALPHABET[bits]);
                            state = 1;
                            break;
                    }
                }
            } else {
                switch (state) {
                    case 2:
                        // One byte is left over, so its remaining bits plus two '=' pad the group
                        // to four characters.
                        it.write(ALPHABET[bits]);
                        it.write((byte) '=');
                        it.write((byte) '=');
                        break;

                    // Two bytes are left over, so one more character and a single '=' complete the
                    // group.
                    case 3:
                        it.write(ALPHABET[bits]);
                        it.write((byte) '=');
                        break;
                }
                reset();
            }

            return b.toByteArray();
        }
        catch (Exception ex1) {
            return null;
        }
        finally {
            try {
                it.close();
            } catch (java.lang.Exception ex12) {
                ex12.printStackTrace();
            }
        }
    }

    /**
     * Encodes the first len bytes without touching instance state, three bytes per loop turn,
     * padding a short last group with '='. Example: {77, 97} gives "TWE=". The result has no line
     * breaks.
     */
    public static String encodeToString(byte[] source, int len) {
        StringBuffer b = new StringBuffer();
        int index = 0;
        int bits;

        for (index = 0; index < len; index++) {

            b.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((source[index] >> 2) & 0x3F));
            bits = (source[index] << 4) & 0x3F;

            // temos byte seguinte?
            if (++index < len) {
                bits |= (source[index] >> 4) & 0x0F;
            }

            b.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(bits));

            // index now points at the group's second byte, or equals len if the group had only
            // one.
            if (index < len) {
                bits = (source[index] << 2) & 0x3F;
                // temos byte seguinte?
                if (++index < len) {
                    bits |= (source[index] >> 6) & 0x03;
                }
                b.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(bits));
            } else {
                // colocar igual final...
                index++;
                b.append('=');
            }

            // index equals len here whenever the group had fewer than three bytes, which selects
            // the final '='.
            if (index < len) {
                bits = source[index] & 0x3F;
                b.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(bits));
            } else {
                // colocar igual final...
                b.append('=');
            }
        }

        return b.toString();
    }

    /**
     * Throws NullPointerException on null, since it reads source.length.
     */
    public static String encode(byte[] source) {
        return encodeToString(source, source.length);
    }

    /**
     * The output has no line breaks, whatever options says.
     */
    public static String encode(byte[] source, int options) {
        return encode(source, 0, source.length, options);
    }

    /**
     * Copies the range first because encodeToString always starts at index 0; options is not read.
     */
    public static String encode(byte[] source, int off, int len, int options) {
        byte[] part = new byte[len];
        System.arraycopy(source, off, part, 0, len);
        return encodeToString(part, len);
    }

    /**
     * Writes the characters for len source bytes into dest at destOff and returns dest.
     */
    public static byte[] encode(byte[] source, int off, int len, byte[] dest, int destOff) {
        // dest needs room for four characters per started group of three bytes, that is 4 * ((len
        // + 2) / 3) bytes from destOff.
        String text = encode(source, off, len, 0);
        for (int i = 0; i < text.length(); i++) {
            dest[destOff + i] = (byte) text.charAt(i);
        }
        return dest;
    }

    /**
     * Uses a fresh coder, so no saved state applies. The string becomes bytes in the platform
     * default charset, is decoded in place, and the first len bytes are copied out.
     */
    public static byte[] decode(String encoded) {
        byte[] buffer = encoded.getBytes();
        int len = new Base64Coder().decodeBytes(buffer, 0, buffer.length);
        byte[] result = new byte[len];
        System.arraycopy(buffer, 0, result, 0, len);
        return result;
    }
}
