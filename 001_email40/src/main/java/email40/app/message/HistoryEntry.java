/*
 * Mutable record of one history entry: screen id, parameters and flags.
 */
package email40.app.message;

public final class HistoryEntry
{
    public boolean pinned;
    public boolean skipHistory;
    public int screenId;
    public IntMap params;
}
