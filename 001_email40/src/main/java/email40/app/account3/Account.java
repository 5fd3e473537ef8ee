/*
 * Contract for an account that reports its connection, supported requests, linked accounts and
 * item count.
 */
package email40.app.account3;

import email40.app.request.ClientRequest;

public interface Account extends Record {
	public boolean isConnected();	
	public boolean supports(ClientRequest request);		
	public boolean hasAccount(Account account);	
	public int countItems(boolean includePopped);
}
