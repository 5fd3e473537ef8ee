/*
 * Result of parseContentType: strings default to "", number to 0.
 */
package email40.app.mail;

public final class ParsedHeader {

	public String name = "";
	public String value = "";
	public int number = 0;

}
