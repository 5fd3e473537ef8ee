package email40.app.resource;

/**
 * Root of the theme resource index: holds the shared instance and selects the active entry.
 */
public abstract class ResourceIndexBase
{
    protected static ResourceIndexBase instance;

    public abstract void setFlag(int index, boolean value);
}
