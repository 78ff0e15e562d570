package org.galteza.pdf2.xfa;

import java.util.List;

/**
 * Generic catch-all for subclasses which evaluate part of a
 * <bind> path on a tree.
 */
public abstract class PathStep {
	/**
	 * Select the matching nodes at this point in the path.
	 *
	 * @param context the current position.
	 * @param out a list to which the results are added.
	 */
	public abstract void select(XfaNode context, List out);
}
