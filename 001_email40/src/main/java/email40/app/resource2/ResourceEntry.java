/*
 * Pairs a name with a path, both fixed at construction. getName and getAlias both return that same
 * name.
 */
package email40.app.resource2;

public final class ResourceEntry
{
    // constructors
    public ResourceEntry(String name, String path)
    {
        this.name = name;
        this.path = path;
    }

    // public members
    public final String getName()
    {
        return name;
    }

    public final String getAlias()
    {
        return name;
    }

    public final String getPath()
    {
        return path;
    }

    // private members
    private final String name;
    private final String path;
}
