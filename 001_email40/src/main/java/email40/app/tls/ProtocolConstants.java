/*
 * A final class declaring no fields, methods or constructors.
 */
package email40.app.tls;

public final class ProtocolConstants
{
}
