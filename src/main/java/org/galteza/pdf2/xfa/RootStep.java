package org.galteza.pdf2.xfa;

import java.util.List;

class RootStep extends PathStep {
	private final XfaNode root;

	RootStep(XfaNode root) {
		this.root = root;
	}

	@Override
	public String toString() {
		return "xfa";
	}

	@Override
	public void select(XfaNode c, List out) {
		out.add(this.root);
	}

}
