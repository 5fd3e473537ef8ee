/*
 * Parses a TLS certificate list from a stream into CertificateStructure objects and hands out
 * copies of the resulting array. parse reads a 24-bit total length, then repeatedly reads a 24-bit
 * entry length and that many bytes, decoding each block as exactly one ASN.1 object. Because the
 * constructor is private, parse is the only way to build a list.
 */
package email40.app.tls;

import email40.app.asn1.Asn1InputStream;
import email40.app.asn1.Asn1Object;
import email40.app.asn1.Asn1Sequence;
import email40.app.x509.CertificateStructure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class CertificateList
{
	protected CertificateStructure[]	certificates;


	private CertificateList(CertificateStructure[] _certificates)
	{
		certificates = _certificates;
	}


	/**
	 * Parse and construct a CertificateList. Warning : NO CHECKS ARE MADE ON IT!
	 *
	 * @throws IOException
	 */	
    protected static CertificateList parse(InputStream is)
        throws IOException
    {
        int	certsLen = TlsUtils.readUint24(is);

        Vector	certs = new Vector();
        // Each entry costs 3 length bytes plus its data. A total of 1000 with one 997-byte
        // certificate reaches 0 after one pass; the loop stops once the remaining count is zero or
        // below.
        while (certsLen > 0) {
			byte[]	certData = new byte[TlsUtils.readUint24(is)];
            certsLen -= 3 + certData.length;
            TlsUtils.readFully(certData, is);

            ByteArrayInputStream bis = new ByteArrayInputStream(certData);
            Asn1InputStream asn1 = new Asn1InputStream(bis);
            Asn1Object obj = asn1.readObject();
            CertificateStructure cert;

            // The ASN.1 object is accepted if it already is a CertificateStructure or is a
            // sequence that can be wrapped in one; anything else throws IllegalArgumentException.
            if ((Object) obj instanceof CertificateStructure)
            {
                cert	= (CertificateStructure) (Object) obj;
            }
            else if (obj instanceof Asn1Sequence)
            {
            	cert = new CertificateStructure((Asn1Sequence)obj);
            }
            else
            {
            	throw new IllegalArgumentException("unknown object in factory");
            }
            certs.addElement(cert);            
                                    
            // Extra bytes after the single object in an entry abort the whole parse.
            if (bis.available() > 0) {
                throw new IllegalArgumentException("Sorry, there is garbage data left after the certificate");                
            }
        }
        
        CertificateStructure[] certificates = new CertificateStructure[certs.size()];
        for (int i = 0; i < certs.size(); i++) {
            certificates[i] = (CertificateStructure)certs.elementAt(i);
        }
        
        return new CertificateList(certificates);
    }


	/**
	 * Get the certificates in this list.
	 *
	 * @return An array of CertificateStructure objects.
	 */	
	public final CertificateStructure[]	getCertificates()
	{
		// Returns a new array on each call, so callers cannot replace entries in the stored array,
		// though the CertificateStructure objects themselves are shared.
		CertificateStructure[]	result = new CertificateStructure[certificates.length];
		
		System.arraycopy(certificates, 0, result, 0, certificates.length);
		return result;
	}
}
