/*
 * Holds a name and a one-byte flag set. Both getLabel and getTitle return the name given at
 * construction, and flags starts at 0 until setFlags is called.
 */
package email40.app.resource2;

public final class NamedFlags
{
    // constructors
    public NamedFlags(String name, String title)
    {
        this.name = name;
    }
    
    // public members
    public final byte getFlags()
    {
        return flags;
    }
    
    public final void setFlags(byte flags)
    {
        this.flags = flags;
    }

    public final String getLabel()
    {
        return name;
    }
    
    public final String getTitle()
    {
        return name;
    }

    // private members
    private final String name;
    /**
     * A signed byte, so values range from -128 to 127.
     */
    private byte flags;     // NOTE: BYTE
}
