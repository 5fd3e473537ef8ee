/*
 * Declares no members, so implementing it only tags a type.
 */
package email40.app.push;

public interface Marker {
}
