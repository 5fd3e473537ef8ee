package email40.app.ui;

/**
* 2D point in discrete coordinate system of a <tt>Canvas</tt>.
*/
public final class Point
{
	/**
	* Default constructor used to initialize point to (0, 0)
	*/
	public Point()
	{
	}

    public Point(int argX, int argY)
	{
		this.x = argX;
		this.y = argY;
	}

	/**
	 * Translates (moves) point. 
	*/
	public final void translate(int argX, int argY)
	{
		this.x += argX;
		this.y += argY;
	}

	/**
	 * Adds argument point. 
	*/
	public final void add(Point p)
	{
		this.x += p.x;
		this.y += p.y;
	}

	/**
	 * Sum operation.
	*/
	public final Point sum(Point p)
	{
		// Leaves this point unchanged, unlike add.
		return new Point(this.x + p.x, this.y + p.y);
	}

	/**
	 * Negation.
	*/
	public final void negate()
	{
		this.x = -this.x;
		this.y = -this.y;
	}

	/**
	 * Computes difference, i.e. <tt>p - this</tt>.
	*/
	public final Point difference(Point p)
	{
		// Vector from this point to p, e.g. this (1,2) and p (4,6) give (3,4).
		return new Point(p.x - this.x, p.y - this.y);
	}

	/**
	 * String representation.
	*/
	public final String toString()
	{
		return new String("Point(x=" + this.x + ", y=" + this.y + ")");
	}

	/** x coordinate */
    public int x = 0;

	/** y coordinate */
    public int y = 0;
}
