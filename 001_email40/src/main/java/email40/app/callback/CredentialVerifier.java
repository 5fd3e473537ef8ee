package email40.app.callback;

/**
 * Credential verifier interface.
 */
public interface CredentialVerifier
{
	/**
	 * Submits a verification request with priority information.
	 * 
	 * @param address	e-mail address
	 * @param password	password
	 * @param priority	command priority
	 */
	boolean verify(String address, String password, short priority);
	
}
