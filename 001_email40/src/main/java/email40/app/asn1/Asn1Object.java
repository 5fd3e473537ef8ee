package email40.app.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An ASN.1 value, held as the Bouncy Castle primitive it was read or built as.
 */
public class Asn1Object
{
    final ASN1Primitive primitive;

    Asn1Object(ASN1Primitive primitive)
    {
        this.primitive = primitive;
    }
}
