package org.galteza.pdf2.xfa;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic catch-all for subclasses which evaluate part of a
 * <bind> path on a tree.
 */
public abstract class PathStep extends SOMExpression {
	/**
	 * Select the matching nodes at this point in the path.
	 *
	 * @param context the current position.
	 * @param out a list to which the results are added.
	 */
	public abstract void select(XFANode context, List out);

	/**
	 * Select from the first node of a list of context nodes.
	 * @param arg a List holding the context node, or an empty List for none
	 * @return the List of selected nodes
	 */
	@Override
	public Object evaluate(Object arg) {
		List<?> context = (List<?>) arg;
		List out = new ArrayList();
		select(context.isEmpty() ? null : (XFANode) context.get(0), out);
		return out;
	}
}
