/*
 * Creates one shared Log on first request and forwards every logging call to the LogHandler set
 * through setHandler. With no handler set, each call does nothing. The level helpers go through
 * log(level, obj), which calls the three-argument form with a null throwable.
 */
package email40.app.log2;

import email40.app.logging.LogHandler;

import java.util.Stack;

/**
 * Central logger singleton.
 **/
public final class Log
{
	private static Log logger = null;
	
	private LogHandler logHandler = null;
    
	private static Stack entryStack = new Stack();

    protected Log() {}
        
    public static Log getInstance()
    {	
        // The instance is created on the first call, and later calls return that same instance.
        if (logger == null)
	    {	
		    logger = new Log();
	    }
        return logger;
    }
    
    public final boolean hasHandler()
    {
    	if (logHandler != null)
            return true;
    	return false;
    }
    
    public final void
    setHandler(LogHandler logHandler)
    {
    	this.logHandler = logHandler;
    }
    
    public final void
    log(LogLevel logLevel, Object log)
    {
        // This passes null as the throwable, so the handler always receives a third argument.
        if (hasHandler())
            log(logLevel, log, null);
    } // log(LogLevel logLevel, Object log)
    
    public final void
    log(LogLevel logLevel, Object log, Throwable t)
    {
        if (logHandler != null)
            logHandler.log(logLevel, log, t);
    }
      
    public final void
    debug(Object log)
    {
    	if (hasHandler())
            log(LogLevel.DEBUG, log);
    }
    
    public final void
    logRaw(Object log)
    {
    	// The handler receives a null level for raw entries.
    	if (hasHandler())
            log(null, log);
    }
    
    public final void
    info(Object log)
    {
        if (hasHandler())
    		log(LogLevel.INFO, log);
    }
    
    public final void
    warn(Object log)
    {
        if (hasHandler())
    		log(LogLevel.WARN, log);
    }
    
    public final void
    warn(Object obj, Throwable e)
	{
		if (hasHandler())
            log(LogLevel.WARN, obj, e);
	}
    
    public final void
    error(Object log)
    {
        if (hasHandler())
            log(LogLevel.ERROR, log);
    } 
    
}
