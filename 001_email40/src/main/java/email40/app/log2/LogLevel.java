/*
 * Defines a fixed set of named log levels, each holding an int value and a label that toString
 * returns. The private constructor means only these constants exist.
 */
package email40.app.log2;

import java.util.Hashtable;

public class LogLevel
{
	/**
	 * PPANIC has the highest possible value but prints as "OFF".
	 */
	public static final LogLevel PPANIC = new LogLevel(Integer.MAX_VALUE, "OFF");
	
	/**
	 * TCPCIR (95000) ranks above FATAL but below MEMORY, RESTRICTED and LOCALIZATION.
	 */
	public static final LogLevel TCPCIR = new LogLevel(95000, "TCPCIR");
	
	public static final LogLevel MEMORY = new LogLevel(100002, "MEMORY");
	
	public static final LogLevel RESTRICTED = new LogLevel(100004, "RESTRICTED");
	
	public static final LogLevel FATAL = new LogLevel(90000, "FATAL"); // high prio, fatal errors
	public static final LogLevel ERROR = new LogLevel(80000, "ERROR"); // high prio
	public static final LogLevel WARN = new LogLevel(70000, "WARN"); // medium prio
	public static final LogLevel INFO = new LogLevel(60000, "INFO"); // medium prio
	public static final LogLevel DEBUG = new LogLevel(50000, "DEBUG"); // medium prio
	public static final LogLevel UI = new LogLevel(40000, "UI"); // low prio
	
	/**
	 * PP has the same value and label as DEBUG but is a separate object, so an identity check
	 * against DEBUG fails while getValue is equal.
	 */
	public static final LogLevel PP = new LogLevel(50000, "DEBUG");
	
	/**
	 * ALL has the lowest int value, so it ranks below UI.
	 */
	public static final LogLevel ALL = new LogLevel(Integer.MIN_VALUE, "ALL");
	
	public static final LogLevel LOCALIZATION = new LogLevel(100000, "LOCALIZATION");
	
	private static Hashtable levelMap = new Hashtable();
	
	private int value;
	private String label = "";

	private LogLevel(int val, String label)
	{
		this.value = val;
		this.label = label;
	}

	public final int getValue()
	{
		return this.value;
	}
	
	public String toString()
    {
        return this.label;
    }
}
