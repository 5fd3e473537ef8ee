/*
 * Supplies a short code for a given ClientRequest; implementations choose the mapping.
 */
package email40.app.request;

public abstract interface RequestCodeResolver {
	public abstract short resolveCode(ClientRequest request);
}
