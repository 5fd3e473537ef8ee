/*
 * Turns header values into MIME encoded words for sending and parses raw header bytes into field
 * names and values when reading. encodeField and encodeText copy the text as is when it is pure
 * ASCII or the charset is null or US-ASCII; otherwise appendEncodedWords writes Base64 words split
 * to fit a line. parseField reads one field from a byte array. It leaves the name, the value and
 * the end-of-headers flag in static fields, which getHeaderName, getHeaderValue and
 * isHeadersComplete return, so they must be read before the next parseField call and are shared by
 * all callers. Values containing '?' go through decodeWordsMulti, which, like decodeWords, first
 * resets TransferCodec's static decoders and then uses them.
 */
package email40.app.encoding;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * <p>Purpose: MimeHeaderParser implementation class</p>
 */
public final class MimeHeaderParser {

    static {
        byte[] crlf = { 0x0D, 0x0A };
    }
    
    /** current header name */
    private static String  headerName   = null;
    /** current header value */
    private static String  headerValue  = null;
    
    /** the end of header fields flag for parsing MIME message */
    private static boolean headersComplete = false;

    
    /**
     * Returns "name: value" plus CRLF as US-ASCII bytes, or null when the charset name is not
     * supported. The charset is trimmed and upper-cased first, so " utf-8" and "UTF-8" act the
     * same.
     */
    public static byte[] encodeField(String name, String value/*源*/, String valCode/*目标*/) {
        StringBuffer sb = new StringBuffer();
        byte[] utfValue = null;
        
        if (valCode != null) {
            valCode = valCode.trim().toUpperCase();
        }
        
        sb.append(name);
        sb.append(": ");
        
        // Only class 1, pure ASCII, skips encoding; classes 2 and 3 are handled alike.
        int textClass = classifyText(value);
        if ((valCode != null) &&
                (0 != valCode.compareTo("US-ASCII")) &&
                (textClass != 1)) {
            // 无省略约束
            try {
                // 75 is the word length limit passed down, and isFirst true keeps the first word
                // on the header line itself.
                appendEncodedWords(value, valCode, true, 75, sb);
            } catch (UnsupportedEncodingException uee) {
                return null;
            }
        } else { // MIME标准:US-ASCII可不编码||= pure form:
            sb.append(value);
        }
        
        sb.append("\r\n");
        try {
            utfValue = sb.toString().getBytes("US-ASCII");
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
        
        return utfValue;
    }
    
    /**
     * Follows the same rule as encodeField but adds no name and no line end, so it returns just
     * the value bytes, or null for an unsupported charset.
     */
    public static byte[] encodeText(String text, String charset) {
        StringBuffer sb = new StringBuffer();
        byte[] utfText = null;
        
        if (charset != null) {
            charset = charset.trim().toUpperCase();
        }
        
        int textClass = classifyText(text);
        if ((charset != null) &&
            (0 != charset.compareTo("US-ASCII")) &&
            (textClass != 1)) {
            try {
                appendEncodedWords(text, charset, true, 75, sb);
            } catch (UnsupportedEncodingException uee) {
                return null;
            }
        }else {
            sb.append(text);
        }
        
        try {
            utfText = sb.toString().getBytes("US-ASCII");
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
        
        return utfText;
    }
    
    private static void appendEncodedWords(String text, String charset,
                                       boolean isFirst, int maxLength, StringBuffer buffer) throws UnsupportedEncodingException {
        byte[] utfText;
        int len = text.length();
        
        utfText = text.getBytes(charset);
        
        // Computes the padded Base64 length as 4 * ceil(n/3). The 7 reserved characters are "=?", "?B?" and
        // "?=". Example: with "UTF-8" and maxLength 75 the budget is 63, so 45 bytes (length 60)
        // fit but 46 bytes (length 64) split.
        int encodeSize = ((utfText.length + 2) / 3) << 2; // padded Base64 length
        
        if (encodeSize > maxLength - 7 - charset.length()) {
            // The word is too long, so the text is cut at half its character count, not its byte
            // count, and both halves are tried again until each fits. Example: 30 Chinese
            // characters in UTF-8 are 90 bytes and 120 Base64 characters, over the budget of 63;
            // each 15-character half is 45 bytes and 60 characters, so two words come out.
            int ptr = len/2;
            appendEncodedWords(text.substring(0,ptr), charset, isFirst, maxLength, buffer);
            // Only the first half can stay first, so every later word starts with the fold added
            // below.
            appendEncodedWords(text.substring(ptr,len), charset, false, maxLength, buffer);
            return;
        }
        
        // A CRLF followed by a space folds the header, so each word after the first sits on its
        // own continuation line.
        if (!isFirst) {
            buffer.append("\r\n ");
        }
        
        buffer.append("=?");
        buffer.append(charset);
        buffer.append("?B?");
        buffer.append(Base64Coder.encodeToString(utfText, utfText.length));
        buffer.append("?=");
    }
    
    /**
     * Puts each character in class 0 if it is printable ASCII (32 to 126) or CR, LF or tab, else
     * in class 1. Returns 1 when there are no class-1 characters, which includes the empty string,
     * 2 when class 0 outnumbers class 1, and 3 otherwise. Example: "Hi 你" has three class-0
     * characters and one class-1 character, so it is class 2.
     */
    private static int classifyText(String text) {
        int cats[] = { 0, 0 }, cat;
        int len = text.length();
        
        for (int i=0; i<len; ++i) {
            char c = text.charAt(i);
            cat = ( ( ((int)c < 127) &&
                      (((int)c >= 32) || (c == '\r') || (c == '\n') || (c == '\t')) )
                    ? 0 : 1 );  
            ++cats[cat];
        }
        
        if (cats[1] == 0) {
            return 1; // pure ASCII 
        }else if (cats[0] > cats[1]) {// unregular
            return 2;
        }else { // regular binary text
            return 3;
        }
    }
    
    /**
     * Writes the UTF-8 bytes of the text through a Base64Coder built with 76, then the output of a
     * second encodeBytes call given no data. Returns 2 when both writes succeed and -1 if anything
     * throws, including the stream.
     */
    public static int writeBase64( String text, OutputStream out, int maxCharsPerLine) {
        Base64Coder b64EncStream;
        byte[] sBuf;
        try {
            sBuf = text.getBytes("UTF-8");
            b64EncStream = new Base64Coder(76);
            out.write(b64EncStream.encodeBytes(sBuf,0,sBuf.length));
            out.write(b64EncStream.encodeBytes(null,0,0));
            return 2;
        }catch (Exception uee) {
            return -1;
        }
    }    

    /**
     * Reads one header field starting at offset: the name runs up to the first colon and the value
     * up to the CR of the line break that ends the field. Returns the number of bytes consumed, or
     * -1 if no colon or no field end is found; name and value are then null. Example: for "A:
     * b\r\nC: d\r\n\r\n" from 0, the name is "A", the value "b" and 6 is returned; from 6, the
     * name is "C", the value "d", the flag is set and 8 is returned.
     */
    public static int parseField(byte[] header, int offset) {
        // Cleared on every call, so the flag describes only the field just parsed.
        headersComplete = false;
        boolean lastLineFlag = true;
        
        int i = 0;
        int nSplit   = -1;
        int nCRLF    = -1;        
        int start = offset;
        try {
            for (i=offset; lastLineFlag && (i<header.length); ++i) {
                switch (header[i]) {
                    case 0x0A: // 换行符 \n
                        // A LF ends a field only when a CR comes before it and the next byte is
                        // neither space nor tab. A following space or tab marks a folded line that
                        // continues the value. A LF that is the last byte of the array never ends
                        // a field.
                        if ((((i+1) < header.length) &&
                            (header[i-1] == 0x0D) && //检查相邻行字符，
                            (header[i+1] != 0x20) && //提示可能分裂行
                            (header[i+1] != 0x09))) {
                            nCRLF = i - 1; // 发现一行
                            start = i;
                            lastLineFlag = false;
                            // This break leaves only the switch; the loop stops because
                            // lastLineFlag is now false.
                            if ((nSplit > 0) && (nSplit <= nCRLF)) {
                                break;
                            }
                            // 该行没有字段分隔符, 跳过该行
                            lastLineFlag = true;
                            nCRLF = -1;
                            start = offset = i + 1;
                        }
                        break;
                    // Three blank-line forms mark the end of the headers: CR LF CR LF, CR LF LF
                    // and CR CR LF CR CR LF. start is set to the last byte of the form, so the
                    // returned count covers it.
                    case 0x0D: //回车符 \r <=>13
                        // 比较头部静态字符串 !("\r\n\r\n")用于限定"头部"分割符
                        if ((((i+3) < header.length) &&
                            (header[i+1] == 0x0A) &&
                            (header[i+2] == 0x0D) &&
                            (header[i+3] == 0x0A)) ) {
                            // 处理 \r\n\r\n
                            start = i+3;
                            headersComplete = true;
                        } else if ((((i+2) < header.length) &&//或\r\n\n
                                   (header[i+1] == 0x0A) &&
                                   (header[i+2] == 0x0A))) {
                            // 处理 \r\n\n
                            start = i+2;
                            headersComplete = true;
                        } else if ((((i+5) < header.length) &&//或\r\r\n\r\r\n
                                             (header[i+1] == 0x0D) &&
                                             (header[i+2] == 0x0A) &&
                                             (header[i+3] == 0x0D) &&
                                             (header[i+4] == 0x0D) &&
                                             (header[i+5] == 0x0A))) {
                            start = i+5;
                            headersComplete = true;
                        }
                        // The field ends at this CR. Unless a colon was found after index 0, the
                        // throw rejects the input and the catch turns it into -1.
                        if (headersComplete) {
                            nCRLF = i;
                            lastLineFlag = false;
                            if ((nSplit > 0) && (nSplit <= nCRLF)) {
                                break;
                            }
                            System.out.println("nSplit/nCRLF = " + nSplit + "  " + nCRLF);
                            throw new Exception("error in detecting header field--" + 
                                    "input is not valid header stream");
                        }
                        break;
                    case 0x3A: // 冒号( : )
                        // Only the first colon counts, so later colons, as in a time of day, stay
                        // in the value.
                        if (nSplit == -1) {
                            nSplit = i; // freeze!
                        }
                        break;
                    default:
                        
                        break;
                }// end of switch
            }// end of for
        }catch (Exception ue) {
            headerName  = null;
            headerValue = null;
            return -1;
        }
    
        // Input that runs out without a field end, or a field with no colon, gives -1.
        if ((nSplit == -1) || (nCRLF == -1)) {
            headerName  = null;
            headerValue = null;
            return -1;
        }
        try {
            // The name is kept as is, including any spaces before the colon; HeaderTable
            // lower-cases it when storing.
            headerName  = new String(header, offset, nSplit-offset, "US-ASCII");
            String srcStr = new String(header, nSplit+1, nCRLF-nSplit-1, "US-ASCII");
            // A value with '?' goes to decodeWordsMulti without trimming or unfolding. Other
            // values are read again as UTF-8, so raw 8-bit text keeps its characters.
            if ( (srcStr != null) && (srcStr.indexOf("?") >= 0)) {
                headerValue = decodeWordsMulti(srcStr);
            } else {
                try {
                    srcStr = new String(header, nSplit+1, nCRLF-nSplit-1, "UTF-8");
                } catch (Exception e) {
                    srcStr = new String(header, nSplit+1, nCRLF-nSplit-1, "UTF-16");
                }

                headerValue = srcStr;
                headerValue = headerValue.trim();
                
                // Remove CRLF line folds
                int crlf = headerValue.indexOf("\r\n");
                // Only the CRLF pair is removed and the space or tab after it stays, so "a\r\n b"
                // becomes "a b".
                while (crlf >= 0) {
                    headerValue = headerValue.substring(0,crlf).concat(headerValue.substring(crlf + 2, headerValue.length())); 
                    crlf= headerValue.indexOf("\r\n");
                }
            }
        }catch (Exception uee) {
            headerName  = null;
            headerValue = null;
            return -1;
        }
        
        // start points at the last byte of the line break or terminator, so the count includes it.
        return (start - offset) + 1;
    }
    
    /** Appends the buffered bytes decoded in the given charset, then empties the buffer. */
    private static void appendBuffered(ByteArrayOutputStream bos, String charset, StringBuffer sb) {
        try {
            if (bos.size() > 0) {
                sb.append(new String(bos.toByteArray(), 0, bos.size(), charset));
            }
        } catch (Throwable uee) {
            // eat up exception
        }
        // The reset runs even when conversion fails, so bytes in an unusable charset are dropped
        // rather than carried into the next group.
        bos.reset();
    }

    /** get header field name from parsing result by calling <code>parseField</code> */
    public static String getHeaderName() {
        return headerName;
    }
    /** get header field value from parsing result by calling <code>parseField</code> */
    public static String getHeaderValue() {
        return headerValue;
    }
    
    /** 
     * get the flag which indicates the end of MIME header fields
     * @return true indicates current header field is the last one of these fields, otherwise false
     */
    public static boolean isHeadersComplete() {
        // Set once parseField meets the blank line; HeaderTable stops reading fields at that
        // point.
        return headersComplete;
    }
    /**
     * 本函数限定,source的占位符'='不能省略("=?--?=")
     * @param str the header text containing encoded words
     * @return the decoded text
     */
    public static String decodeWords(String str) {
        // Replaces each "=?charset?X?text?=" with its decoded text and keeps text between words as
        // is, except white space between two encoded words, which is dropped. Q words turn '_' into a space before decoding. Any letter other than Q or B keeps
        // the bytes undecoded. A word whose charset cannot be used is dropped. If nothing was
        // appended, the input comes back unchanged.
        StringBuffer sb = new StringBuffer();
        int decodedCount = 0;
        int p = 0;
        int currentPos = 0;
        int maxPos = 0;
        
        // Both static decoders are reset so that state left from an earlier call does not carry
        // into the first word.
        TransferCodec.resetQp();
        TransferCodec.resetBase64();
        
        while ( (p = str.indexOf("=?", currentPos)) != -1 ) {
            int qMark1, qMark2, qMark3, wordEnd;
            // maxPos is the end of the previous word and 0 before the first one, so leading text
            // is kept even when it is blank.
            if (p > maxPos && (maxPos == 0 || str.substring(maxPos, p).trim().length() > 0))  {
                sb.append(str.substring(maxPos, p));                
            }
            qMark1 = p + 2;
            qMark2 = str.indexOf("?", qMark1);
            if (qMark2 == -1) {
                sb.append(str.substring(p));
                currentPos = str.length(); // done!
                break;
            }
            String charsetStr = str.substring(qMark1, qMark2);
            // The letter after the second '?' picks the decoding; qMark3 skips the letter and the
            // '?' after it.
            char charObj = str.substring(qMark2+1, qMark2+2).toLowerCase().charAt(0);
            qMark3 = qMark2 + 3;
            wordEnd = str.indexOf("?=", qMark3); //必须存在
            if (wordEnd > -1) {
                maxPos = wordEnd + 2;
                byte[] utfStrByte = null;
                String trimedStr = null;
                switch (charObj) {
                    case 'q':
                    case 'Q':
                        utfStrByte = str.substring(qMark3, wordEnd).replace('_',' ').getBytes();
                        // decodeQp decodes in place from index 0 and returns the end index, so
                        // that index is also the byte count used below.
                        decodedCount = TransferCodec.decodeQp(utfStrByte, 0, utfStrByte.length);                      
                        break;
                    case 'b':
                    case 'B':
                         utfStrByte = str.substring(qMark3, wordEnd).getBytes();
                         decodedCount = TransferCodec.decodeBase64(utfStrByte, 0, utfStrByte.length);
                         break;
                    default:
                        utfStrByte = str.substring(qMark3, wordEnd).getBytes();
                        decodedCount = utfStrByte.length;
                        break;
                }
                // 加载异常(保存为字节级别，如果保存字符级别，则需要多个占位符)
                try {
                    trimedStr = new String(utfStrByte, 0, decodedCount, charsetStr);  
                    sb.append(trimedStr);
                }catch (Throwable uee) {
                    // eat up exception
                }
                
                currentPos = wordEnd + 2;
            }else {
                sb.append(str.substring(p));
                currentPos = str.length(); // done!
                break;
            }
        }
        
        // if (sb.length() > 0) -> ".. ?="
        if ((sb.length() > 0) && (currentPos <= str.length())) {
            // Text after the last word is added, and the built string replaces the input.
            sb.append(str.substring(currentPos, str.length()));
            str = sb.toString();
        }
        
        return str;
    }    
    /**
     * 本函数可以处理gbk,utf混合编码，甚至是其它底层编码方式下的utf/gbk/汉字 
     * @param str the header text containing encoded words
     * @return the decoded text
     */
    public static String decodeWordsMulti(String str) {
        // Consecutive words in the same charset have their bytes joined before conversion, so a
        // multibyte character split across two words still decodes. Buffered bytes are converted
        // whenever the charset changes, before plain text and at the end.
        int i = 0;
        StringBuffer sb = new StringBuffer();
        int decodedCount = 0;
        
        int p = 0;
        int currentPos = 0;
        int maxPos = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String lastCharset = null;
        
        TransferCodec.resetQp();
        TransferCodec.resetBase64();
        
        while ((p = str.indexOf("=?", currentPos)) != -1) {
            i = p + 2;
            int qMark2 = str.indexOf("?", i);
            // With no '?' after "=?", scanning stops and the rest from currentPos is left to the
            // final step.
            if (qMark2 == -1) {
                break;
            }
            String charsetStr = str.substring(i, qMark2);
            // GB2312 labels are read as GBK, so a neighbouring word labelled GBK joins the same
            // byte group.
            if (charsetStr.toUpperCase().compareTo("GB2312") == 0) {
                charsetStr = "GBK";
            }
            // The first word sets the group charset, so its bytes are buffered rather than
            // flushed.
            if (lastCharset == null) {
                lastCharset = charsetStr;
            }            
            char charObj = str.substring(qMark2+1, qMark2+2).toLowerCase().charAt(0);
            i = qMark2 + 3;
            maxPos = str.indexOf("?=", i); //必须存在
            if (maxPos > -1) {
                // Only non-blank text between words flushes the buffer. Words in one charset that
                // are separated by spaces or folds are joined, and the blank gap is dropped.
                if ((p > currentPos) && (str.substring(currentPos, p).trim().length() > 0)) {
                    appendBuffered(bos, lastCharset, sb);
                    sb.append(str.substring(currentPos, p));
                }
                byte[] utfStrByte = null;
                switch (charObj) {
                    case 'q':
                    case 'Q':
                        utfStrByte = str.substring(i, maxPos).replace('_',' ').getBytes();
                        decodedCount = TransferCodec.decodeQp(utfStrByte, 0, utfStrByte.length);                      
                        break;
                    case 'b':
                    case 'B':
                         utfStrByte = str.substring(i, maxPos).getBytes();
                         decodedCount = TransferCodec.decodeBase64(utfStrByte, 0, utfStrByte.length);
                         break;
                    default:
                        utfStrByte = str.substring(i, maxPos).getBytes();
                        decodedCount = utfStrByte.length;
                        break;
                }
                // 加载异常
                try {
                    // compareTo is case-sensitive, so "utf-8" and "UTF-8" words form separate
                    // groups and are converted separately.
                    if (charsetStr.compareTo(lastCharset) == 0) {
                        bos.write(utfStrByte, 0, decodedCount);
                    } else {
                        // 解码前次的utfStrByte
                        appendBuffered(bos, lastCharset, sb);
                        bos.write(utfStrByte, 0, decodedCount);
                        lastCharset = charsetStr;
                    }
                }catch (Throwable uee) {
                    // eat up exception
                }
                currentPos = maxPos + 2;
            } else {
                // No "?=" follows, so the search resumes after the encoding letter.
                currentPos = i;
            }
        }        
        // if (sb.length() > 0) -> ".. ?="
        if (((bos.size() > 0) || (sb.length() > 0)) && (currentPos <= str.length()) ) {
            if (bos.size() > 0) {
                try {
                    sb.append(new String(bos.toByteArray(), 0, bos.size(), lastCharset));
                } catch (Throwable uee) {
                    // eat up exception
                }
                bos.reset();
            }
            sb.append(str.substring(currentPos, str.length()));
            
            str = sb.toString();
        }
        
        return str;
    }
}
