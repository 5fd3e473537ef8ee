/*
 * Factory that c asks for a Screen by id, with params and start params.
 */
package email40.app.message;

public abstract class d
{
    public abstract Screen createScreen(int screenId, IntMap params, IntMap startParams);
}
