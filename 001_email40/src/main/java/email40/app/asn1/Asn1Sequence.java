/*
 * Wraps a parsed Bouncy Castle SEQUENCE, and toSequence hands it back typed, since the constructor
 * accepts only a sequence.
 */
package email40.app.asn1;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * An ASN.1 SEQUENCE.
 */
public class Asn1Sequence extends Asn1Object
{
    Asn1Sequence(ASN1Sequence sequence)
    {
        super(sequence);
    }

    public ASN1Sequence toSequence()
    {
        return (ASN1Sequence) primitive;
    }
}
