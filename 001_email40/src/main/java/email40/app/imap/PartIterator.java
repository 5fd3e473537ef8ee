package email40.app.imap;

import java.util.Vector;

/** PartIterator flattens the leaf body parts of a part tree
 * for sequential access.
 */

public final class PartIterator {

	/** Position in the sequence. */
	int index = 0;

	/** Flat body part collection. */
	private Vector parts = new Vector();

	/**
	 * Only the leaves of the second tree are collected.
	 */
	public PartIterator(BodyPart body, BodyPart attach)
	{
		collectLeaves(attach,parts);
	}

	/**
	 * Invalid parts are replaced by their children, depth first. A valid part is kept whole even
	 * if it has children.
	 */
	private void collectLeaves(BodyPart p, Vector v)
	{
		if (p != null) {
			if (p.isInvalid() == true) {
				// Pick child parts if this part is invalid
				for (int i = 0; i < p.getPartCount(); i++) {
					collectLeaves(p.getPart(i),v);
				}
			}
			else {
				v.addElement(p);
			}
		}
	}

	/** Returns next part in sequence,
	 *  or null if there aren't any.
	 */
	final BodyPart next()
	{
		if (index < parts.size()) {
			return (BodyPart)parts.elementAt(index++);
		}
		else {
			return null;
		}
	}
}
