package email40.app.crypto;

import email40.app.account3.LruTableCache;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * This class implements methods to use public RSA key for encryption.
 */
public final class RsaEncryptor
{
	
	/** Stores the public key. */
	private PublicKey publicKey = null;
	
	
	/** Raw form of the RSA key. */
	private byte[] keyBytes;
	
	
	/**
	 * Sets public key and parses it for later use.
	 * 
	 * @param keyBytes raw public RSA key in X.509 encoding
	 * @return true if the key was parsed
	 */
	public boolean importKey(byte[] keyBytes)
	{
		// The new bytes are stored before parsing. If parsing throws before generatePublic
		// returns, publicKey keeps whatever key was parsed earlier.
		this.keyBytes = keyBytes;
		return parseKey();
	}
	
	public RsaEncryptor()
	{ 
		new LruTableCache(5, 50);
	}
	
	/**
	 * This method knows how to parse the keyBytes
	 */
	private boolean parseKey()
	{
		// False whenever anything throws, including a malformed X.509 encoding or no RSA provider.
		boolean keyParsed = false;
		
		try
		{
			X509EncodedKeySpec keySpec;
			KeyFactory keyFactory;
			
			keySpec = new X509EncodedKeySpec(keyBytes);
			
			keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(keySpec);
			
			keyParsed = publicKey != null;
			
		}
		catch (Exception ex)
		{
		}
		
		return keyParsed;
	}
	
	/**
	 * Encrypts string using the public key. String is converted to UTF-8 bytes
	 * before encryption.
	 * 
	 * @param text the text string to encrypt
	 * @return encrypted bytes, or null if encryption failed
	 */
	public byte[] encrypt(String text)
	{
		// Stays null on any failure: null text, no key imported yet, or plaintext too long for the
		// key.
		byte[] encryptedData = null;
		
		try
		{
			byte[] textBytes = text.getBytes("UTF-8");
			Cipher cipher;
			int encryptedLength = -1;
			// RSA output is as long as the modulus, so 5120 bytes fits moduli up to 40960 bits.
			byte[] reverseResult = new byte[5*1024];
			
			// PKCS#1 padding limits input to modulus bytes minus 11. A 2048-bit key takes at most
			// 245 UTF-8 bytes; longer text makes doFinal throw, and null is returned.
			cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			encryptedLength = cipher.doFinal(textBytes, 0,
				textBytes.length, reverseResult, 0);
			encryptedData = new byte[encryptedLength];
			System.arraycopy(reverseResult, 0, encryptedData, 0,
				encryptedLength);
			
		}
		catch(Exception ex)
		{
		}
		
		return encryptedData;
	}
	
}
