package email40.app.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An ASN.1 OBJECT IDENTIFIER, given in dotted form.
 */
public class ObjectId extends Asn1Object
{
    public ObjectId(String identifier)
    {
        super(new ASN1ObjectIdentifier(identifier));
    }
}
