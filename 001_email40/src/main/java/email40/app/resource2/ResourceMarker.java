/*
 * Marker interface with no methods, so implementing it adds only the type.
 */
package email40.app.resource2;

public interface ResourceMarker
{
}
