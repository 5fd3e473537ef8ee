/*
 * Checked exception thrown by ProviderLookup when an IMSI is null, empty or shorter than five
 * characters.
 */
package email40.app.html;

public final class ImsiException extends Exception {

	public ImsiException(ProviderLookup lookup){
		super("Unsupport IMSI.The IMSI is null or empty or the length is low 5.");
	}
}
