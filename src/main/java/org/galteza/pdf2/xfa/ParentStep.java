/*
 * Selects the parent of the first node its base step yields, printing as the base followed by
 * .parent.
 */
package org.galteza.pdf2.xfa;

import java.util.List;

class ParentStep extends PathStep {
	private final PathStep base;

	ParentStep(PathStep base) {
		this.base = base;
	}

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(this.base);
        b.append(".parent");
    	return b.toString();
    }

	@Override
	public void select(XFANode context, List out) {
		// The base must be set, and a node without a parent puts a null entry in the list.
		this.base.select(context, out);
		if (!out.isEmpty()) {
			Object obj = out.get(0);
			out.clear();
			if (obj instanceof XFANode) {
				out.add(((XFANode)obj).parent);
			}
		}
	}

}
