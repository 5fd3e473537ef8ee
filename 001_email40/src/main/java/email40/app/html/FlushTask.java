package email40.app.html;

import java.util.TimerTask;

/*
 * Timer task that passes its page to MailPoller.scheduleOf.
 **/
final class FlushTask extends TimerTask
{
    private final MailPoller workHolder;
    private SyncWorker cache;
		
    /**
     * Creates a new flushtask.
     * @param workHolder
     */
    FlushTask(MailPoller workHolder)
    {
        this.workHolder = workHolder;
        this.cache = null;
    }
    
    public final void setPage( SyncWorker page )
    {
        this.cache = page;
    }

    
    /**
     * The page is null until setPage is called. The third argument passed is always true.
     */
    public final void run()
    {
        MailPoller.scheduleOf(this.workHolder, this.cache, true);
    }
} // class FlushTask
