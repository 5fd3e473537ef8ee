package email40.app.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Reads DER/BER encoded ASN.1 objects from a stream, parsed by Bouncy Castle's ASN1InputStream.
 */
public class Asn1InputStream
{
    private final ASN1InputStream in;

    public Asn1InputStream(InputStream is)
    {
        in = new ASN1InputStream(is);
    }

    /**
     * Returns null at the end of the stream.
     */
    public Asn1Object readObject() throws IOException
    {
        ASN1Primitive obj = in.readObject();

        if (obj == null) {
            return null;
        }
        if (obj instanceof ASN1Sequence) {
            return new Asn1Sequence((ASN1Sequence) obj);
        }
        return new Asn1Object(obj);
    }
}
