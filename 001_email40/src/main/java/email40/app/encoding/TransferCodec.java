/*
 * Holds static, resumable in-place decoders for Base64 and for Quoted-Printable. Each keeps its
 * progress in static fields, so one stream can be fed over several calls. Because that state is
 * shared by every caller, a new stream starts with resetBase64 or resetQp, as MimeHeaderParser
 * does before decoding each header value. Instances do no decoding: the constructor only fills an
 * array with four fixed words and a zeroed 16-byte buffer.
 */
package email40.app.encoding;

/**
 * <p>Purpose: Recover Quoted-Printable bytes to original stream
 */
public final class TransferCodec {
    /**
     * indexOf on this alphabet gives each Base64 character its 6-bit value, from 0 to 63.
     */
    private static final String alphabet = 
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private int[]    digestState;
        
    private byte[] buffer;
    /**
     * Shared by every convertHex call, and each call overwrites it.
     */
    private static byte[] hexPair = new byte[2];
    
    static {
        "0123456789abcdef".getBytes();
        StringBuffer sb = new StringBuffer();
        String[] tagsString = {
            "realm",       "",
            "nonce",       "", 
            "qop",         "",
            "stale",       "",
            "maxbuf",      "",
            "charset",     "",
            "algorithm",   "",
            "cipher-opts", "",
            "auth-param",  "",
        };
    }
    public TransferCodec() {
        this.initState();
    }
    
    /**
     * Called from the constructor, so every instance starts with the same four words and a zeroed
     * buffer.
     */
    private void initState() {
        digestState = new int[4];
        buffer = new byte[16];
        digestState[0] = 0x67452301;
        digestState[1] = 0xEFCDAB89;
        digestState[2] = 0x98BADCFE;
        digestState[3] = 0x10325476;
        int i = 0;
        
        for (i = 0; i < buffer.length; i++) { buffer[i]=0; }
    }
    
    // for decoding Base64
    private static int accum = 0;
    private static int sextet = 0;
    private static int decodeState;

    public static void resetBase64() {
        // State 1 waits for the first character of a four-character group.
        decodeState = 1;
        accum = 0;
        sextet = 0;
    }
    
    /**
     * Decodes in place: each group of four characters gives up to three bytes, written behind the
     * read position, and the end index of the output is returned. State 2 emits byte one from the
     * first sextet and the top 2 bits of the second. State 3 emits byte two from the low 4 bits of
     * the second and the top 4 of the third. State 4 emits byte three from the low 2 bits of the
     * third and the fourth, and state 5 steps past the group. Example: sextets 19, 22, 5 and 46
     * give bytes 77, 97 and 110.
     */
    public static int decodeBase64(byte[] buf, int offset, int length) {
        int index = offset;
        int ptr = offset;
        // States 3, 4 and 5 advance ptr before reading, so on resume ptr steps back one to make
        // the first new byte the next one read.
        if (decodeState == 3 || decodeState == 4 || decodeState == 5) {
            ptr--;
        }
        try {
            while (ptr < length) {
                switch (decodeState) {
                    case 1:
                        // skip line breaks
                        while (ptr < length && (buf[ptr] == '\n' || buf[ptr] == '\r')) {
                            ++ptr;
                        }
                        if (ptr<length) {
                            accum = alphabet.indexOf((char)buf[ptr++]);
                            decodeState = 2;
                        }
                        break;
                    case 2:
                        // ptr is not advanced here; state 3 moves it onto the third character.
                        if (ptr<=length) {
                            sextet = alphabet.indexOf((char)buf[ptr]);
                            accum <<= 2;
                            accum |= ((sextet >> 4) & 3);
                            buf[index++] = (byte) accum;
                            decodeState = 3;
                        }
                        break;
                    case 3:
                        ++ptr;
                        if (ptr<length) {
                            accum = buf[ptr];
                            // '=' in the third place means the group held one byte; state 4 then
                            // meets the second '=' and adds nothing.
                            if ('='==accum) {
                                // 1 octet, done
                            } else {
                                accum = alphabet.indexOf((char)accum);
                                sextet = (sextet << 4) & 0xf0;
                                sextet |= ((accum >> 2) & 15);
                                buf[index++] = (byte) sextet;
                            }
                            
                            decodeState = 4;
                        }
                        break;
                    case 4:
                        ++ptr;
                        if (ptr<length) {
                            sextet = buf[ptr];
                            // '=' in the fourth place means the group held two bytes.
                            if ('='==sextet) {
                                // 2 octets, done
                            } else {
                                sextet = alphabet.indexOf((char)sextet);
                                accum = (accum << 6) & 0xc0;
                                accum |= sextet;
                                buf[index++] = (byte) accum;
                            }
                            decodeState = 5;
                        }
                        break;
                    case 5:
                        ++ptr;
                        decodeState = 1;
                        break;
                }
            }
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            // eat up
        }
        return index;
    }
    
    // for decoding Quoted-Printable
    private static byte qpFirst, qpSecond;
    private static int  qpValue;
    private static int  qpState;
    private static byte qpCur  = 0;
    private static byte qpNext = 0;
    public static void resetQp() {
        // State 1 reads a fresh byte.
        qpState = 1;
        qpFirst = 0;
        qpSecond = 0;
    }
    
    /**
     * Runs the same state machine as QuotedPrintableCodec.decode but with static state: qpFirst
     * holds the current byte, qpCur and qpNext hold the hex digits, and lowercase hex is accepted.
     * Output is written in place behind the read position and the end index is returned. Example:
     * "a=3d" gives 'a' and the byte 61, returning offset plus 2.
     */
    public static int decodeQp(byte[] buf, int offset, int length) {
        int index = offset;
        int ptr = offset;
        
        if (qpState == 3) {
            qpState = 1;
        } else if (qpState == 2 || qpState == 6) {
            // States 2 and 6 read buf[ptr+1], so on resume ptr steps back one to make that the
            // first new byte.
            ptr--;
        }
        try {
                while (ptr < length) {
                    switch (qpState) {
                        case 1: // 非特殊字符
                            qpFirst = buf[ptr];
                            if (qpFirst != (byte)'=') {
                                // 一个普通可显示字符
                                buf[index++] = qpFirst;
                                qpState = 3;
                            } else {// "="
                                qpState = 2;
                            }
                            break;
                            
                        case 2://可能是一个有效的HEX修饰对,跳过一个字符'='
                            if (ptr+1 < length && !(buf[ptr+1] == (byte)'\r' && ptr+2 >= length)) {
                                qpSecond = buf[++ptr];
                                if (qpSecond != (byte)'\n') {
                                    if (qpSecond == (byte)'\r') {// "\r",尝试"\r\n"
                                        // A CR after '=' is a soft break, and a LF after it is
                                        // skipped as well; otherwise ptr ends on the byte after
                                        // the CR.
                                        if (buf[++ptr] != (byte)'\n') {
                                            --ptr;
                                        }
                                        ++ptr;
                                        qpState = 1;
                                    } else {//"=x",等待x XXXX三种可能,这意味着 "= x"成功读入
                                        qpState = 5;
                                    }
                                } else { // 软换行
                                    qpState = 1;
                                    ptr++; 
                                }
                            } else {
                                ++ptr;
                            }
                            break;
                            
                        case 3:
                            ++ptr;
                            qpState = 1;
                            break;
                                    
                        case 4:
                            byte[] hex;
                            hex = TransferCodec.convertHex(qpCur, qpNext);
                            qpValue = TransferCodec.parseHex(hex);
                            if (qpValue > -1) {
                                buf[index++] = (byte) qpValue;
                                ++ptr;
                            } else {
                                // '=' + hex Pair非=HEX, 自动校正
                                if (ptr > 0) { 
                                    // For an invalid pair, the '=' held in qpFirst is written and
                                    // ptr steps back, so both digits are then copied as plain
                                    // text.
                                    ptr--;
                                }
                                buf[index++] = qpFirst;
                            }                        
                            qpNext = qpCur = -1;
                            qpState = 3;
                            break;
                            
                        case 5: // "=x" - modified hex pair
                            qpNext = qpCur = -1;
                            qpCur = buf[ptr];
                            qpState = 6;
                            break;
                            
                        case 6://"=xX" - modified hex pair
                            if (ptr + 1 < length) {
                                qpNext = buf[ptr + 1];                            
                                qpState = 4;
                            } else {
                                // Only the first digit was in range, so state 6 is kept and the
                                // next call reads the second digit.
                                ++ptr;
                            }
                            break;
                    }
                }
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            // eat up
        }            
        return index;
    }
    
    private static byte[] convertHex(byte hi, byte low) {
        hexPair[0] = hi;
        hexPair[1] = low;
        return hexPair;
    }
    
    /**
     * Works like QuotedPrintableCodec.parseHex but also accepts a to f. Example: "4f" gives 79,
     * and any other byte gives -1.
     */
    private static int parseHex(byte[] value) {
        int i = 0;
        int result = 0;
        boolean notHex = false;
        
        for (i = 0; (i < value.length) && !notHex; i++) {
            if ((value[i] >= '0') && (value[i] <= '9')) {
                result = (result << 4) + value[i] - '0';
            } else if ( (value[i] >= 'A') && (value[i] <= 'F') ) {
                result = (result << 4) + value[i] - 'A' + 10;
            } else if ( (value[i] >= 'a') && (value[i] <= 'f') ) {
                result = (result << 4) + value[i] - 'a' + 10;
            } else {
                notHex = true;
                result = -1;
            }
        }
        return result;
    }    
}
