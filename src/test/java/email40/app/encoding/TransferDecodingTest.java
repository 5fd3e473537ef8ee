/*
 * Checks the transfer decoders and the header word codec. Quoted-printable and base64 bodies are
 * decoded in place in two calls split at every possible cut, and must give the same text as a
 * single pass. Encoded words in headers must decode, and an encoded Subject must round-trip. The
 * Base64Coder helpers must encode and decode small inputs.
 */
package email40.app.encoding;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransferDecodingTest {

    /** Decodes src in two calls split at cut, as the MIME parser feeds a body chunk by chunk. */
    private static String qpInTwoChunks(String src, int cut, boolean shared) throws Exception {
        // Decoding works in place: each call writes its output into b from the start of its range
        // and returns the index just after what it wrote.
        byte[] b = src.getBytes("ISO-8859-1");
        byte[] out = new byte[b.length];
        QuotedPrintableCodec codec = new QuotedPrintableCodec();
        // resetQp clears the shared decoder's carried state, so nothing left over from an earlier
        // decode leaks in; the instance codec is new for each call.
        TransferCodec.resetQp();
        int n1 = shared ? TransferCodec.decodeQp(b, 0, cut) : codec.decode(b, 0, cut);
        System.arraycopy(b, 0, out, 0, n1);
        int n2 = shared ? TransferCodec.decodeQp(b, cut, b.length) : codec.decode(b, cut, b.length);
        System.arraycopy(b, cut, out, n1, n2 - cut);
        // The output length is n1 plus n2 minus cut. The bytes are UTF-8, so é, sent as =C3=A9, is
        // two bytes that a cut may separate.
        return new String(out, 0, n1 + n2 - cut, "UTF-8");
    }

    @Test
    public void quotedPrintableBodyDecodesWhereverTheChunkEnds() throws Exception {
        String src = "Caf=C3=A9 soft=\r\nbreak =3D end";
        // The cuts fall inside =C3, inside the soft break =\r\n and inside =3D, so a partial
        // escape must carry over to the second call.
        for (int cut = 1; cut < src.length(); cut++) {
            assertEquals("cut " + cut, "Café softbreak = end", qpInTwoChunks(src, cut, true));
            assertEquals("cut " + cut, "Café softbreak = end", qpInTwoChunks(src, cut, false));
        }
    }

    @Test
    public void base64BodyDecodesAcrossChunksAndLineBreaks() throws Exception {
        // The CRLF inside the text must be skipped wherever the cut falls.
        String src = "SGVsbG8s\r\nIHdvcmxkIQ==";
        for (int cut = 1; cut < src.length(); cut++) {
            byte[] b = src.getBytes("US-ASCII");
            TransferCodec.resetBase64();
            // As with quoted-printable, each call returns the end index of the bytes it decoded in
            // place.
            int n1 = TransferCodec.decodeBase64(b, 0, cut);
            String first = new String(b, 0, n1, "US-ASCII");
            int n2 = TransferCodec.decodeBase64(b, cut, b.length);
            assertEquals("cut " + cut, "Hello, world!", first + new String(b, cut, n2 - cut, "US-ASCII"));
        }
    }

    @Test
    public void encodedWordHeadersDecode() throws Exception {
        assertEquals("Café and naïve text end",
                MimeHeaderParser.decodeWords("=?UTF-8?B?Q2Fmw6k=?= and =?ISO-8859-1?Q?na=EFve_text?= end"));
        // White space between two encoded words is not part of the text (RFC 2047, 6.2).
        assertEquals("Grüße aus Köln",
                MimeHeaderParser.decodeWords("=?UTF-8?Q?Gr=C3=BC=C3=9Fe_aus?=\r\n =?UTF-8?Q?_K=C3=B6ln?="));
        assertEquals("plain subject", MimeHeaderParser.decodeWords("plain subject"));
        // plain text before an encoded word stays in a received header
        MimeHeaderParser.parseField("Subject: Re: =?UTF-8?B?Q2Fmw6k=?=\r\n\r\n".getBytes(), 0);
        assertEquals("Re: Café", MimeHeaderParser.getHeaderValue().trim());
        String subject = "Grüße aus Köln – ein ziemlich langer Betreff mit Umlauten äöü";
        String field = new String(MimeHeaderParser.encodeField("Subject", subject, "UTF-8"), "US-ASCII");
        // substring(9, length - 2) drops the 9 chars of "Subject: " and the trailing CRLF, leaving
        // the encoded words, which may be folded over several lines.
        assertEquals(subject, MimeHeaderParser.decodeWords(field.substring(9, field.length() - 2)));
    }

    @Test
    public void base64HelpersRoundTrip() {
        // a line break inside a group of four is skipped
        assertEquals("Man", new String(Base64Coder.decode("TW\nFu")));
        byte[] auth = "\0user\0secret".getBytes();
        String text = Base64Coder.encode(auth, 8);
        assertEquals("AHVzZXIAc2VjcmV0", text);
        assertEquals("\0user\0secret", new String(Base64Coder.decode(text)));
        // Two input bytes encode to three chars plus one '=' of padding.
        assertEquals("TWE=", Base64Coder.encode("Ma".getBytes()));
    }
}
