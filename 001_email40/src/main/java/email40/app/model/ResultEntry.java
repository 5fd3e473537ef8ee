package email40.app.model;

/**
 * Plain holder. The constructor stores arguments as given without checks, so name and status may
 * be null.
 */
public final class ResultEntry
{
	
	/** Stores entry kind. */
	public int kind;
	
	/** Stores display name of the entry. */
	public String name;
	
	/** Stores size of this entry. */
	public int size;
	
	/** Stores status of this entry. */
	public MailStatus status;
	
	
	/**
	 * Constructs an instance using given information.
	 * @param akind entry kind
	 * @param aname display name
	 * @param asize entry size
	 * @param astatus status of this email message
	 */
	public ResultEntry(int akind, String aname, int asize, MailStatus astatus)
	{
		super();
		kind = akind;
		name = aname;
		size = asize;
		status = astatus;
	}

}
