package unnamed;

/**
 * Keeps track of the end of the expression.
 */
final class EotNode extends Node {

	public EotNode() {
		super(-1);
	}
	
	public String toString() {
		return "EOT";
	}	
	
	/**
	 * This node only marks the end, so evaluating it is always an error.
	 */
	public double evaluate(boolean degrees) {
		throw new IllegalStateException("EOT is not used to calculate on node stack.");
	}
}
