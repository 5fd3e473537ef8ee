package unnamed;

/**
 * An entry on the expression's node stack.
 */
abstract class Node {

	/** Binding strength; -1 for the end marker, which binds weakest. */
	final int precedence;

	Node(int precedence) {
		this.precedence = precedence;
	}

	/**
	 * @param degrees whether angles are in degrees rather than radians
	 */
	public abstract double evaluate(boolean degrees);
}
