/*
 * Declares PKCS object identifiers as interface fields. Java makes these implicitly public, static
 * and final, and initializes them in textual order the first time any of them is read. Only seven
 * identifiers are kept in fields. The init helpers also construct many more ObjectId instances and
 * drop the references at once, so those calls matter only for whatever the ObjectId constructor
 * itself does. Each helper returns the last identifier it builds, and that becomes the field's
 * value. The boolean initialized is declared last, so by the time it holds true every helper has
 * already run.
 */
package email40.app.pkcs;

import email40.app.asn1.ObjectId;

/**
 * Registry of known PKCS object identifiers.
 */
public interface ObjectIdentifiers
{
    /**
     * Holds the email address identifier, the value initEmailOid returns. Every identifier that
     * method builds before it is constructed first and then discarded.
     */
    public static ObjectId emailOid = initEmailOid();

    // 1.2.840.113549.1.9.2                  X509v3 unstructuredName
    public static ObjectId unstructuredNameOid = new ObjectId("1.2.840.113549.1.9.2");

    // 1.2.840.113549.1.9                        X509v3          pkcs-9
    public static ObjectId attributeOid = initAttributeOid();

    // 1.2.840.113549.1.9                        X509v3          pkcs-9
    public static ObjectId extensionOid = initExtensionOid();

    // 1.2.840.113549.1.9.16  id-smime                          S/MIME Certificate Handling
    public static ObjectId signatureOid = new ObjectId("1.2.840.113549.1.9.16.2.16");

    // 1.2.840.113549.1.9.16  id-smime                          S/MIME Certificate Handling
    public static ObjectId encryptionOid = new ObjectId("1.2.840.113549.1.9.16.2.17");

    // 1.2.840.113549.1.9.16  id-smime                          S/MIME Certificate Handling
    public static ObjectId keyOid = initKeyOid();

    // Constructs the remaining identifiers.
    public static boolean initialized = initRemaining();

    /**
     * Builds, in this order, the PKCS#1 algorithm arcs (1.1.x), dhKeyAgreement, the password-based
     * arcs (1.5.x), two cipher arcs (3.x), the digest and HMAC arcs (2.x) and the content types
     * (1.7.x). It then returns the email address identifier.
     */
    static ObjectId initEmailOid()
    {
        // 1.2.840.113549.1.1.1   X509v3 rsaEncryption
        new ObjectId("1.2.840.113549.1.1.1");
        // 1.2.840.113549.1.1.2   X509v3 md2WithRSAEncryption
        new ObjectId("1.2.840.113549.1.1.2");
        // 1.2.840.113549.1.1.3   X509v3 md4WithRSAEncryption
        new ObjectId("1.2.840.113549.1.1.3");
        // 1.2.840.113549.1.1.4   X509v3 md5WithRSAEncryption
        new ObjectId("1.2.840.113549.1.1.4");
        // 1.2.840.113549.1.1.5   X509v3 sha1WithRSAEncryption
        new ObjectId("1.2.840.113549.1.1.5");
        // 1.2.840.113549.1.1.6   X509v3 rsaOAEPEncryptionSET
        new ObjectId("1.2.840.113549.1.1.6");
        // 1.2.840.113549.1.1.7   X509v3 RSAES-OAEP
        new ObjectId("1.2.840.113549.1.1.7");
        // 1.2.840.113549.1.1.8   X509v3 mgf1
        new ObjectId("1.2.840.113549.1.1.8");
        // This arc and the unlabelled 1.1.11 to 1.1.14 arcs below are built like their neighbours.
        // Dropping any of them changes no field, only the effects of the ObjectId constructor.
        new ObjectId("1.2.840.113549.1.1.9");
        // 1.2.840.113549.1.1.10  X509v3 RSASSA-PSS
        new ObjectId("1.2.840.113549.1.1.10");
        new ObjectId("1.2.840.113549.1.1.11");
        new ObjectId("1.2.840.113549.1.1.12");
        new ObjectId("1.2.840.113549.1.1.13");
        new ObjectId("1.2.840.113549.1.1.14");

        // 1.2.840.113549.1.3.1   X509v3 dhKeyAgreement
        new ObjectId("1.2.840.113549.1.3.1");

        // 1.2.840.113549.1.5.1   X509v3 pbeWithMD2AndDES-CBC
        new ObjectId("1.2.840.113549.1.5.1");
        // 1.2.840.113549.1.5.4   X509v3 pbeWithMD2AndRC2-CBC
        new ObjectId("1.2.840.113549.1.5.4");
        // 1.2.840.113549.1.5.3   X509v3 pbeWithMD5AndDES-CBC
        new ObjectId("1.2.840.113549.1.5.3");
        // 1.2.840.113549.1.5.6   X509v3 pbeWithMD5AndRC2-CBC
        new ObjectId("1.2.840.113549.1.5.6");
        // 1.2.840.113549.1.5.10  X509v3 pbeWithSHA1AndDES-CBC
        new ObjectId("1.2.840.113549.1.5.10");
        // 1.2.840.113549.1.5.11  X509v3 pbeWithSHA1AndRC2-CBC
        new ObjectId("1.2.840.113549.1.5.11");
        // 1.2.840.113549.1.5.13  X509v3 id-PBES2
        new ObjectId("1.2.840.113549.1.5.13");
        // 1.2.840.113549.1.5.12  X509v3 id-PBKDF2
        new ObjectId("1.2.840.113549.1.5.12");

        // 1.2.840.113549.3.7     X509v3 des-EDE3-CBC     *** other encrypt algorithm
        new ObjectId("1.2.840.113549.3.7");
        // 1.2.840.113549.3.2     X509v3 rc2-CBC         *** other encrypt algorithm
        new ObjectId("1.2.840.113549.3.2");

        // 1.2.840.113549.2.2     X509v3 md2     *** digest algorithm
        new ObjectId("1.2.840.113549.2.2");
        // 1.2.840.113549.2.4     X509v3 md4     *** digest algorithm
        new ObjectId("1.2.840.113549.2.4");
        // 1.2.840.113549.2.5     X509v3 md5     *** digest algorithm
        new ObjectId("1.2.840.113549.2.5");
        // 1.2.840.113549.2.7   X509v3 hmacWithSHA1
        new ObjectId("1.2.840.113549.2.7");
        // 1.2.840.113549.2.8   X509v3 hmacWithSHA224
        new ObjectId("1.2.840.113549.2.8");
        // 1.2.840.113549.2.9   X509v3 hmacWithSHA256
        new ObjectId("1.2.840.113549.2.9");
        // 1.2.840.113549.2.10  X509v3 hmacWithSHA384
        new ObjectId("1.2.840.113549.2.10");
        // 1.2.840.113549.2.11  X509v3 hmacWithSHA512
        new ObjectId("1.2.840.113549.2.11");

        // 1.2.840.113549.1.7.1 X509v3 data
        new ObjectId("1.2.840.113549.1.7.1");
        // 1.2.840.113549.1.7.2 X509v3 signedData
        new ObjectId("1.2.840.113549.1.7.2");
        // 1.2.840.113549.1.7.3 X509v3 envelopedData
        new ObjectId("1.2.840.113549.1.7.3");
        // 1.2.840.113549.1.7.4 X509v3 signedAndEnvelopedData
        new ObjectId("1.2.840.113549.1.7.4");
        // 1.2.840.113549.1.7.5 X509v3 digestedData
        new ObjectId("1.2.840.113549.1.7.5");
        // 1.2.840.113549.1.7.6 X509v3 encryptedData
        new ObjectId("1.2.840.113549.1.7.6");

        // 1.2.840.113549.1.9.1   X509v3 Email address
        return new ObjectId("1.2.840.113549.1.9.1");
    }

    /**
     * Runs while attributeOid is initialized, after emailOid and unstructuredNameOid already
     * exist. It builds the 1.9.3 to 1.9.7 attributes and returns 1.9.8, so attributeOid holds that
     * last identifier.
     */
    static ObjectId initAttributeOid()
    {
        // 1.2.840.113549.1.9.3   X509v3 contentType
        new ObjectId("1.2.840.113549.1.9.3");
        // 1.2.840.113549.1.9.4   X509v3 messageDigest
        new ObjectId("1.2.840.113549.1.9.4");
        // 1.2.840.113549.1.9.5   X509v3 signingTime
        new ObjectId("1.2.840.113549.1.9.5");
        // 1.2.840.113549.1.9.6   X509v3 countersignature
        new ObjectId("1.2.840.113549.1.9.6");
        // 1.2.840.113549.1.9.7   X509v3 challengePassword
        new ObjectId("1.2.840.113549.1.9.7");
        // 1.2.840.113549.1.9.8   X509v3 unstructuredAddress
        return new ObjectId("1.2.840.113549.1.9.8");
    }

    /**
     * Builds pkcs-9 extension arcs and then a large, not numerically ordered group under the
     * id-smime arc 1.9.16. It returns 1.9.16.2.15, which becomes extensionOid.
     */
    static ObjectId initExtensionOid()
    {
        // 1.2.840.113549.1.9.9   X509v3 extendedCertAttrs
        new ObjectId("1.2.840.113549.1.9.9");
        // 1.2.840.113549.1.9.13  X509v3 signingDescription
        new ObjectId("1.2.840.113549.1.9.13");
        // 1.2.840.113549.1.9.14  X509v3 extensionRequest
        new ObjectId("1.2.840.113549.1.9.14");
        // 1.2.840.113549.1.9.15  X509v3 S/MIME capabilities
        new ObjectId("1.2.840.113549.1.9.15");
        // 1.2.840.113549.1.9.20  X509v3 friendlyName
        new ObjectId("1.2.840.113549.1.9.20");
        new ObjectId("1.2.840.113549.1.9.21");
        // 1.2.840.113549.1.9.22.1 X509v3 certificate type X509
        new ObjectId("1.2.840.113549.1.9.22.1");
        new ObjectId("1.2.840.113549.1.9.22.1");
        new ObjectId("1.2.840.113549.1.9.22.2");
        new ObjectId("1.2.840.113549.1.9.23.1");

        // 1.2.840.113549.1.9.16  id-smime                          S/MIME Certificate Handling
        // 1.2.840.113549.1.9.16.3                                  algorithm
        new ObjectId("1.2.840.113549.1.9.16.3.9");

        // The 1.9.15.x entries here are sub-arcs of the S/MIME capabilities arc built earlier in
        // this method.
        new ObjectId("1.2.840.113549.1.9.15.1");

        new ObjectId("1.2.840.113549.1.9.15.2");

        new ObjectId("1.2.840.113549.1.9.15.3");

        // Id-smime attribute arcs (1.9.16.2.x) built here are interleaved with content-type (16.1)
        // and 16.6 arcs. The .2.16 to .2.27 range is instead spread across the fields and the two
        // helpers below.
        new ObjectId("1.2.840.113549.1.9.16.2.1");

        // 1.2.840.113549.1.9.16  id-smime                   S/MIME Certificate Handling
        // 1.2.840.113549.1.9.16.1                           content-type
        // 1.2.840.113549.1.9.16.1.4      id-ct-TSTInfo
        new ObjectId("1.2.840.113549.1.9.16.1.4");

        new ObjectId("1.2.840.113549.1.9.16.1.9");

        new ObjectId("1.2.840.113549.1.9.16.6.1");
        new ObjectId("1.2.840.113549.1.9.16.6.2");
        new ObjectId("1.2.840.113549.1.9.16.6.3");
        new ObjectId("1.2.840.113549.1.9.16.6.4");
        new ObjectId("1.2.840.113549.1.9.16.6.5");
        new ObjectId("1.2.840.113549.1.9.16.6.6");

        new ObjectId("1.2.840.113549.1.9.16.2.4");

        new ObjectId("1.2.840.113549.1.9.16.2.11");

        new ObjectId("1.2.840.113549.1.9.16.2.12");

        new ObjectId("1.2.840.113549.1.9.16.2.47");

        new ObjectId("1.2.840.113549.1.9.16.2.7");

        new ObjectId("1.2.840.113549.1.9.16.2.14");

        return new ObjectId("1.2.840.113549.1.9.16.2.15");
    }

    /**
     * Builds 1.9.16.2.18 and then discards it. It returns 1.9.16.2.19 for keyOid, so with
     * signatureOid and encryptionOid the fields hold .2.16, .2.17 and .2.19 of the id-smime
     * attribute arc.
     */
    static ObjectId initKeyOid()
    {
        new ObjectId("1.2.840.113549.1.9.16.2.18");

        return new ObjectId("1.2.840.113549.1.9.16.2.19");
    }

    static boolean initRemaining()
    {
        new ObjectId("1.2.840.113549.1.9.16.2.20");

        new ObjectId("1.2.840.113549.1.9.16.2.21");

        new ObjectId("1.2.840.113549.1.9.16.2.22");

        new ObjectId("1.2.840.113549.1.9.16.2.23");

        new ObjectId("1.2.840.113549.1.9.16.2.24");

        new ObjectId("1.2.840.113549.1.9.16.2.25");

        new ObjectId("1.2.840.113549.1.9.16.2.26");

        new ObjectId("1.2.840.113549.1.9.16.2.27");

        new ObjectId("1.2.840.113549.1.9.16.5.1");

        new ObjectId("1.2.840.113549.1.9.16.5.2");

        // 1.2.840.113549.1.12.10.1.1 X509v3 keyBag
        new ObjectId("1.2.840.113549.1.12.10.1.1");
        // 1.2.840.113549.1.12.10.1.2 X509v3 pkcs8ShroudedKeyBag
        new ObjectId("1.2.840.113549.1.12.10.1.2");
        // 1.2.840.113549.1.12.10.1.3 X509v3 certBag
        new ObjectId("1.2.840.113549.1.12.10.1.3");
        // 1.2.840.113549.1.12.10.1.4 X509v3 crlBag
        new ObjectId("1.2.840.113549.1.12.10.1.4");
        // 1.2.840.113549.1.12.10.1.5 X509v3 secretBag
        new ObjectId("1.2.840.113549.1.12.10.1.5");
        // 1.2.840.113549.1.12.10.1.6 X509v3 safeContentsBag
        new ObjectId("1.2.840.113549.1.12.10.1.6");
        // 1.2.840.113549.1.12.1.1  X509v3 pbeWithSHAAnd128BitRC4
        new ObjectId("1.2.840.113549.1.12.1.1");
        // 1.2.840.113549.1.12.1.2  X509v3 pbeWithSHAAnd40BitRC4
        new ObjectId("1.2.840.113549.1.12.1.2");
        // 1.2.840.113549.1.12.1.3  X509v3 pbeWithSHAAnd3-KeyTripleDES-CBC
        new ObjectId("1.2.840.113549.1.12.1.3");
        // 1.2.840.113549.1.12.1.4  X509v3 pbeWithSHAAnd2-KeyTripleDES-CBC
        new ObjectId("1.2.840.113549.1.12.1.4");
        // 1.2.840.113549.1.12.1.5 X509v3 pbeWithSHAAnd128BitRC2-CBC
        new ObjectId("1.2.840.113549.1.12.1.5");
        // 1.2.840.113549.1.12.1.6 X509v3 pbeWithSHAAnd40BitRC2-CBC
        new ObjectId("1.2.840.113549.1.12.1.6");

        // 1.2.840.113549.1.9.16  id-smime                    S/MIME Certificate Handling
        // 1.2.840.113549.1.9.16.3                              algorithm
        new ObjectId("1.2.840.113549.1.9.16.3.6");

        new ObjectId("1.2.840.113549.1.9.16.3.7");

        // The value is a constant, so it does not report success of any construction. An exception
        // in any helper would abort initialization of the interface rather than leave this false.
        final boolean initialized = true;
        return initialized;
    }
}
