/*
 * Always selects the root node given at construction, whatever the context, and prints as xfa.
 */
package org.galteza.pdf2.xfa;

import java.util.List;

class RootStep extends PathStep {
	private final XFANode root;

	RootStep(XFANode root) {
		this.root = root;
	}

	@Override
	public String toString() {
		return "xfa";
	}

	@Override
	public void select(XFANode c, List out) {
		out.add(this.root);
	}

}
