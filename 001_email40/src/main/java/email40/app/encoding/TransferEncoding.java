/*
 * Chooses a MIME content transfer decoding from a type name and applies it to byte blocks. It
 * keeps a Base64Coder or QuotedPrintableCodec whose state spans blocks. toHeaderString writes the
 * type and coder state as "TYPE;state", and parseParameters reads such a string back so decoding
 * can resume. decodeText turns a block into a MimeToken holding text and a count of trailing input
 * characters the coder stepped back over, to be fed again with the next block. Types other than
 * Base64 and quoted-printable pass bytes through unchanged.
 */
package email40.app.encoding;

import java.io.UnsupportedEncodingException;

/**
 * <p/>
 * <p>
 * Title: Transfer Encoding Class
 * </p>
 * <p/>
 * <p>
 * Description: This class does data decoding according to a specific encoding if
 * defined
 * </p>
 *
 */

public final class TransferEncoding {
    // 0 = none, 1 = base64, 2 = quoted-printable, 3 = 7bit, 4 = 8bit
    private int encoding;
    /**
     * After parseEncoding, only the coder matching encoding is non-null.
     */
    private Base64Coder base64Coder = null;
    private QuotedPrintableCodec quotedPrintableCoder = null;

    public TransferEncoding(String encodingType) {
        parseEncoding(encodingType);
    }

    /**
     * Matches case-insensitively by upper-casing in the default locale. Both coders are cleared
     * first, so the chosen type always gets a new coder. Null or an unknown name gives 0.
     */
    private void parseEncoding(String encodingType) {
        base64Coder = null;
        quotedPrintableCoder = null;


        if (encodingType == null) {
            encoding = 0;
            return;
        }

        encodingType = encodingType.toUpperCase();

        if (encodingType.equals("BASE64")) {
            encoding = 1;
            if (base64Coder == null) {
                base64Coder = new Base64Coder();
            } else base64Coder.reset();
        } else if (encodingType.equals("QUOTED-PRINTABLE")) {
            encoding = 2;
            if (quotedPrintableCoder == null) {
                quotedPrintableCoder = new QuotedPrintableCodec();
            } else quotedPrintableCoder.reset();
        } else if (encodingType.equals("QP")) {
            encoding = 2;
            if (quotedPrintableCoder == null) {
                quotedPrintableCoder = new QuotedPrintableCodec();
            } else quotedPrintableCoder.reset();
        } else if (encodingType.equals("7BIT")) {
            encoding = 3;
        } else if (encodingType.equals("8BIT")) {
            encoding = 4;
        } else encoding = 0;
    }

    /**
     * Returns the string parseParameters accepts; types 3 and 4 end with an empty state, and type
     * 0 gives null.
     */
    public final String toHeaderString() {
        if (encoding == 1) {
            return "BASE64;" + base64Coder.saveState();
        } else if (encoding == 2) {
            return "QP;" + quotedPrintableCoder.serialize();
        } else if (encoding == 3) {
            return "7BIT;";
        } else if (encoding == 4) {
            return "8BIT;";
        } else return null;
    }

    /**
     * Reverses toHeaderString: the text before the first ';' picks the type and the rest restores
     * the coder. Null selects no encoding and returns true. A string with no ';', or one starting
     * with ';', returns false. An unknown type name parses as 0 and returns true.
     */
    public final boolean parseParameters(String parameters) {
        int separatorPos;
        String encodingType;
        String encodingParameters;

        if (parameters == null) {
            parseEncoding(null);
            return true;
        }

        if ((separatorPos = parameters.indexOf(';')) > 0) {
            encodingType = parameters.substring(0, separatorPos);
            encodingParameters = parameters.substring(separatorPos + 1);
            parseEncoding(encodingType);

            if (encoding == 1) {
                return base64Coder.restoreState(encodingParameters);
            } else if (encoding == 2) {
                return quotedPrintableCoder.restore(encodingParameters);
            } else return true;
        } else
            return false;
    }

    /**
     * start is not read: decoding always runs from index 0 over length bytes and returns the new
     * length. Without Base64 or quoted-printable, length comes back unchanged.
     */
    public final int decodeInPlace(byte[] content, int start, int length) {
        int end = length;

        if (encoding == 1) {
            end = base64Coder.decodeBytes(content, 0, end);
        } else if (encoding == 2) {
            end = quotedPrintableCoder.decode(content, 0, end);
        }

        return end;
    }

    /**
     * Decodes the block in place and builds text in charset. If the bytes gave no characters, it
     * drops one and then two trailing bytes. Otherwise, when more blocks follow, it drops the last
     * character, which may be cut off. In both cases skipBackward rewinds the coder over the
     * dropped bytes, and token.count gets the number of input characters to feed again. An
     * exception or a failed rewind gives null.
     */
    private MimeToken decodeBase64Part(byte[] block, String charset, boolean isLastBlock) {
        MimeToken token = new MimeToken(this);
        int decodedBytes = base64Coder.decodeBytes(block, 0, block.length);

        try {
            token.text = new String(block, 0, decodedBytes, charset);
            token.count = 0;

            // When nothing decoded, or as many bytes came out as went in, the token is returned
            // with no rewind.
            if (decodedBytes == 0 || decodedBytes == block.length) return token;

            if (token.text.length() == 0) {
                int tailSize = 1;
                token.text = new String(block, 0, decodedBytes - 1, charset);

                if (token.text.length() == 0) {
                    tailSize = 2;
                    token.text = new String(block, 0, decodedBytes - 2, charset);
                }

                if (token.text.length() == 0) return null;

                // stopAt is decodedBytes because input below that index was overwritten by the
                // output.
                token.count = base64Coder.skipBackward(block, block.length, decodedBytes, tailSize);
                return token.count >= 0 ? token : null;
            }

            if (!isLastBlock) {
                int i, j, k;
                String corrected = token.text.substring(0, token.text.length() - 1);
                byte[] correctedBytes = corrected.getBytes(charset);

                // k is the first index where the shortened text's bytes equal the first decoded
                // byte, and i becomes how many decoded bytes that text leaves out. Example: 10
                // decoded, 8 re-encoded and k = 0 give i = 2. A scan with no match ends in an
                // exception, which returns null.
                j = correctedBytes.length;
                i = decodedBytes;
                for (k = 0; correctedBytes[k] != block[0]; k++) ;
                i -= j - k;

                if ((token.count = base64Coder.skipBackward(block, block.length, decodedBytes, i)) >= 0) {
                    token.text = corrected;
                } else return null;
            }
            return token;
        }
        catch (Exception ex) {
            return null;
        }
    }

    private MimeToken decodeQuotedPrintablePart(byte[] block, String charset, boolean isLastBlock) {
        MimeToken token = new MimeToken(this);
        // scanBackward is given this untouched copy because decode overwrites block in place.
        byte[] copy = new byte[block.length];
        System.arraycopy(block, 0, copy, 0, block.length);
        int decodedBytes = quotedPrintableCoder.decode(block, 0, block.length);
        int i, j, k;

        try {
            token.text = new String(block, 0, decodedBytes, charset);
            token.count = 0;

            if (decodedBytes == 0 || decodedBytes == block.length) return token;

            if (token.text.length() == 0) {
                int tailSize = 1;
                token.text = new String(block, 0, decodedBytes - 1, charset);

                if (token.text.length() == 0) {
                    tailSize = 2;
                    token.text = new String(block, 0, decodedBytes - 2, charset);
                }

                if (token.text.length() == 0) return null;

                if ((token.count = quotedPrintableCoder.scanBackward(block.length, decodedBytes, tailSize, copy)) >= 0) {
                    return token;
                } else return null;
            }

            if (!isLastBlock) {
                String corrected = token.text.substring(0, token.text.length() - 1);
                byte[] correctedBytes = corrected.getBytes(charset);

                j = correctedBytes.length;
                i = decodedBytes;
                for (k = 0; correctedBytes[k] != block[0]; k++) ;
                i -= j - k;

                // Same trimming as the Base64 path, but the rewind reads the original characters
                // from copy.
                if ((token.count = quotedPrintableCoder.scanBackward(block.length, decodedBytes, i, copy)) >= 0) {
                    token.text = corrected;
                } else return null;
            }
            return token;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Dispatches on encoding. For other types the whole block becomes text in charset with count
     * 0, and an unsupported charset gives null.
     */
    public final MimeToken decodeText(byte[] block, String charset, boolean isLastBlock) {

        if (encoding == 1) {
            return decodeBase64Part(block, charset, isLastBlock);
        } else if (encoding == 2) {
            return decodeQuotedPrintablePart(block, charset, isLastBlock);
        } else {
            MimeToken token = new MimeToken(this);

            try {
                token.text = new String(block, charset);
                token.count = 0;
            }
            catch (UnsupportedEncodingException ex2) {
                return null;
            }
            return token;
        }
    }


}
