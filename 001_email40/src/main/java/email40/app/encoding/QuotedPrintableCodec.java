/*
 * Decodes Quoted-Printable bytes in place, writing output behind the read position. It can stop in
 * the middle of an escape and go on in the next call, because its state lives in instance fields.
 * decode moves through numbered states: 1 reads a byte, 2 follows an '=', 3 steps past a copied
 * byte, 5 and 6 collect the two hex digits, and 4 converts them. serialize and restore save and
 * reload that state as a 13-character string, reset starts over, and scanBackward uses the current
 * state to walk back over bytes already read.
 */
package email40.app.encoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>Purpose: Recover Quoted-Printable bytes to original stream
 */
public final class QuotedPrintableCodec {
        
    /** current decoding state */
    private int state = 1;
    
    /** current byte */
    private byte curByte = 0;

    /**
     * next byte
     */
    private byte nextByte = 0;
    
    /** second byte */
    private byte secondHex = 0;
    
    /** first byte */
    private byte firstHex = 0;
    
    /** two hex grouped as a char */
    private byte[] hexPair = new byte[2];
    
    /** 当前十六进制对的解码值 */
    private int decoded;
    
    /** 数据行的计数 */
    private int lineLength = 0;
    
    private boolean flag = false;
    
    private int hexValue  = -1;
    
    private static final byte[] HEX_DIGITS = {
        (byte)'0', (byte)'1', (byte)'2', (byte)'3',
        (byte)'4', (byte)'5', (byte)'6', (byte)'7',
        (byte)'8', (byte)'9', (byte)'A', (byte)'B',
        (byte)'C', (byte)'D', (byte)'E', (byte)'F'
    };
    
    public QuotedPrintableCodec() {

    }
    
    /** 重置解码器，重置当前解码状态为初始解码状态 */
    public final void reset() {
        // State 1 is the start state, in which decode reads a fresh byte.
        state = 1;
        curByte= 0;               
        nextByte= 0;
        secondHex=0;
        firstHex = 0;
        lineLength = 0;
        flag = false;
    }
        
    /**
     * Writes state, then the four bytes, then lineLength and flag: 13 bytes in all. restore reads
     * them back in exactly this order. The bytes pass through ISO-8859-1 in both directions, one char
     * per byte.
     */
    public final String serialize() {
        String outStr = null;

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DataOutputStream dOut = new DataOutputStream(bOut);

        try {
            dOut.writeInt(state);
            dOut.writeByte(curByte);
            dOut.writeByte(nextByte);
            dOut.writeByte(firstHex);
            dOut.writeByte(secondHex);
            dOut.writeInt(lineLength);
            dOut.writeBoolean(flag);
            outStr = new String(bOut.toByteArray(), "ISO-8859-1");
        } catch (IOException ioe) {
            // error will never be thrown
        }

        return outStr;
    }

    public final boolean restore(String inStr) {
        byte[] inStrBytes = toLatin1(inStr);
        boolean retCode = true;
        
        ByteArrayInputStream bIn = new ByteArrayInputStream(inStrBytes);
        DataInputStream dIn = new DataInputStream(bIn);

        // A string shorter than 13 chars makes a read throw EOFException, which is an IOException,
        // so the decoder is reset and false is returned. Chars past the thirteenth are ignored.
        try {
            state = dIn.readInt();
            curByte = dIn.readByte();
            nextByte = dIn.readByte();
            firstHex = dIn.readByte();
            secondHex = dIn.readByte();
            lineLength = dIn.readInt();
            flag = dIn.readBoolean();
        } catch (IOException ioe) {        
            reset();
            retCode = false;
        }
        
        return retCode;
    }

    /**
     * decode Quoted-Printable encoded text within range[offset, length)
     * @param buf the byte[] to be decoded
     * @param offset the start index of buf
     * @param length the end index (exclusive) of buf to be processed
     * @return the end index of the decoded bytes written into buf
     */
    public final int decode(byte[] buf, int offset, int length) {
            // index never passes ptr, so output overwrites only bytes that were already read.
            // Example: "x=41" gives 'x' and then the byte 0x41, and offset plus 2 is returned.
            int index = offset;
            int ptr = offset;
            
            // On resume, state 3 needs no further step for a new buffer. States 2 and 6 read
            // buf[ptr+1], so ptr steps back one to make that the first new byte. A call never ends
            // in state 4 or 5, because both are entered with a byte still in range.
            if (state == 3) {
                state = 1;
            } else if (state == 2 || state == 6) {
                ptr--;
            }
            
            try {
                    while (ptr < length) {
                        switch (state) {
                        case 1:
                            curByte = buf[ptr];
                            if (curByte != (byte)'=') {
                                // 一个普通可显示字符
                                buf[index++] = curByte;
                                state = 3;
                            } else {
                                state = 2;
                            }
                            break;
                            
                        case 2: 
                            // When '=' or "=\r" ends this call, state 2 is kept and the loop
                            // ends; the next call supplies the following byte.
                            if (ptr+1 < length && !(buf[ptr+1] == (byte)'\r' && ptr+2 >= length)) {
                                // ptr moves onto the byte after '=', and state 5 then takes it as
                                // the first hex digit.
                                nextByte = buf[++ptr];
                                if (nextByte != (byte)'\n') {// 非软换行
                                    if (nextByte != (byte)'\r') {
                                        state = 5;
                                    } else {// "\r",尝试"\r\n"
                                        // A CR alone or CR LF after '=' is a soft line break and
                                        // produces no output.
                                        if (buf[++ptr] != (byte)'\n') {
                                            --ptr;
                                        }
                                        ++ptr;
                                        state = 1;
                                    }
                                } else {
                                    // "=\n" is also a soft line break; ptr moves past the LF.
                                    state = 1;
                                    ptr++;
                                }
                            } else {
                                ++ptr;
                            }
                            break;
                            
                        case 3:
                            ++ptr;
                            state = 1;
                            break;
                            
                        case 4:
                            byte[] hex;
                            hex = this.convertHex(firstHex, secondHex);
                            decoded = parseHex(hex);
                            
                            // Only digits and uppercase A to F count as hex here, so "=3d" is not
                            // decoded.
                            if (decoded > -1) {
                                buf[index++] = (byte) decoded;
                                ptr++;
                            } else {
                                // '=' + hex Pair非=HEX, 自动校正
                                if (ptr > 0) { 
                                    ptr--;
                                }
                                buf[index++] = curByte;
                            }                        
                            firstHex = secondHex = -1;
                            state = 3;
                            break;
                        case 5: // "=x" - modified hex pair
                            firstHex = secondHex = -1;
                            firstHex = buf[ptr];
                            state = 6;
                            break;
                            
                        case 6://"=xX" - modified hex pair
                            if (ptr + 1 < length) {
                                secondHex = buf[ptr+1];                            
                                state = 4;
                            } else {
                                // Only the first digit was in range. ptr reaches length, state 6
                                // is kept, and the next call reads the second digit from its first
                                // byte.
                                ptr++;
                            }
                            break;
                            
                        } // switch
                    } // while
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                // eat up
            }        
            return index;
    }
    
    
    /**
     * 辅助函数, 用于扫描后退
     *
     */
    public final int scanBackward(int scaannedLen, int buflen, int scanLimit, byte[] buf) {
    
        // Walks back from scaannedLen - 1 until scanLimit decoded characters are counted, and
        // returns how many encoded bytes they span, or -1 if the walk would go before index 0. It
        // sets state to 1 and overwrites curByte. Example: for "xab=41" with scaannedLen 6,
        // scanLimit 2 and state 1, the escape counts 3 bytes and 'b' counts one, giving 4.
        int bufCount = 0;
        int rptr = scaannedLen - 1;
        int interval = scanLimit;
        
        while (interval > 0) {
            if (rptr < 0) {
                return -1;
            }
            // States other than 1 first skip the bytes of an unfinished escape: one byte after a
            // lone '=', two after "=x", and none for states 3 and 4.
            switch (state) {
                case 1:
                    if (rptr-2<0) {
                        return -1;
                    }
                    // Each step looks two bytes back for an '=' that would start a three-byte
                    // escape.
                    curByte = buf[rptr-2];
                    if (curByte != '=') {
                        rptr -= 1;
                        ++bufCount;
                        --interval;                    
                    }else {
                        rptr -= 3;
                        bufCount += 3;
                        // An escape counts as one character unless its second byte is CR or its
                        // third is LF; the soft break "=\r\n" adds no character.
                        if ( (buf[rptr+2] != '\r') &&
                             (buf[rptr+3] != '\n') )
                            interval --;
                    }
                    break;
                    
                case 2:
                    --rptr;
                    ++bufCount;
                    state = 1;
                    break;
                    
                case 3:
                case 4:
                    state = 1;
                    break;
                    
                case 5://  "=x" - modified hex pair
                    rptr -= 2;
                    bufCount += 2;
                    state = 1;
                    break;
                    
                case 6: // "=xX" - modified hex pair
                    rptr -= 2;
                    bufCount += 2;
                    state = 1;
                    break;
                    
                default: 
                    break;
            }
        }
        
        return bufCount;
    }
    
    /**
     * Keeps the low 8 bits of each char, one byte per char, which undoes the ISO-8859-1 conversion
     * used by serialize.
     */
    static byte[] toLatin1(String s) {
        byte[] out = new byte[s.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) s.charAt(i);
        }
        return out;
    }

    /**
     * Fills the single shared hexPair array and returns it, so each call overwrites the previous
     * pair; parseHex reads it at once.
     */
    private final byte[] convertHex(byte hi, byte low) {
        hexPair[0] = hi;
        hexPair[1] = low;
        return hexPair;
    }
    
    /**
     * Builds the value high digit first and gives -1 at the first non-hex byte. Example: "4F"
     * gives 4 * 16 + 15 = 79.
     */
    private final int parseHex(byte[] value) {
        int i = 0;
        int result = 0;
        boolean notHex = false;
        
        for (i = 0; (i < value.length) && !notHex; i++) {
            if ((value[i] >= '0') && (value[i] <= '9')) {
                result = (result << 4) + value[i] - '0';
            } else if ( (value[i] >= 'A') && (value[i] <= 'F') ) {
                result = (result << 4) + value[i] - 'A' + 10;
            } else {
                notHex = true;
                result = -1;
            }
        }
        return result;
    }
}
