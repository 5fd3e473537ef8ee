/*
 * Base for the screens that c creates, activates and destroys; it holds the id, the parameters and
 * the pinned flag that c copies into history entries.
 */
package email40.app.message;

public abstract class Screen implements EventListener
{
    protected int screenId;
    protected boolean active = false;
    protected boolean pinned = false;
    protected IntMap params;

    public Screen()
    {
    }

    /**
     * onStart runs inside this constructor, before any subclass field initializers have run.
     */
    public Screen(int screenId, IntMap params, IntMap startParams)
    {
        this.screenId = screenId;
        this.params = params;

        onStart(startParams);
    }

    protected abstract void onStart(IntMap parameters);

    protected abstract void setActive(int transition, boolean isPrevious);

    protected abstract void destroy();

    public final int getScreenId()
    {
        return screenId;
    }

    public final IntMap getParams()
    {
        return params;
    }

    public abstract void createBounds();

    public abstract void dispatch(Envelope body);

    public abstract void handleMessage(Envelope message);

    public String toString()
    {
        return super.toString();
    }
}
