/*
 * Wraps an ASN.1 sequence of the app's own type as a Bouncy Castle Certificate and reads the
 * subject's public key from it.
 */
package email40.app.x509;

import email40.app.asn1.Asn1Sequence;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * An X.509 certificate, parsed by Bouncy Castle's Certificate.
 */
public class CertificateStructure
{
    private final Certificate certificate;

    public CertificateStructure(Asn1Sequence seq)
    {
        // Parsing happens once, here, so malformed input fails at construction.
        certificate = Certificate.getInstance(seq.toSequence());
    }

    public SubjectPublicKeyInfo getSubjectPublicKeyInfo()
    {
        return certificate.getSubjectPublicKeyInfo();
    }
}
