/*
 * Evaluates a #-prefixed step that matches children by tag name rather than by node name. It first
 * leaves transparent containers on the same level, then collects with a growing repetition count
 * until the index is covered or nothing more can be added.
 */
package org.galteza.pdf2.xfa;

import java.util.List;

class NamedStep extends PathStep {
	final PathStep base;
	final String name;
	final int index;

	NamedStep(PathStep base, String name, int index) {
		this.base = base;
		this.name = name;
		this.index = index;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (base != null) {
			sb.append(base.toString()).append('.');
		}
		sb.append('#');
		if (name == null) {
			sb.append('*');
		} else {
			sb.append(name);
		}
		if (index != 0) {
			sb.append('[');
			if (index > 0) {
				sb.append(index);
			} else {
				sb.append('*');
			}
			sb.append(']');
		}
		return sb.toString();
	}

	@Override
	public void select(XFANode c, List out) {
		if (base != null) {
			base.select(c, out);
			if (!out.isEmpty()) {
				Object obj = out.get(0);
				out.clear();
				if (obj instanceof XFANode) {
					c = (XFANode) obj;
				}
			} else {
				return;
			}
		}
		// Step up through containers on the same level
		if (c != null) {
			while (c != null && c.isTransparent() && (c.parent == null || c.parent.rootType == c.rootType)) {
				c = c.parent;
			}
			if (c == null) {
				out.clear();
				return;
			}
			// Collect repeatedly until we either have enough or can make no more
			int n = 0;
			boolean more = collect(c, out, n);
			// A negative index keeps every match found at repetition 0, without narrowing to one
			// node.
			if (index < 0) {
				return;
			}
			// Each retry clears the list and counts every child once more, until the index fits or
			// collect reports no further growth.
			while (index >= out.size() && more) {
				n++;
				out.clear();
				more = collect(c, out, n);
			}
			// An index beyond the matches leaves the list empty; otherwise only that one node
			// remains.
			if (index >= out.size()) {
				out.clear();
			} else {
				Object what = out.get(index);
				out.clear();
				out.add(what);
			}
		}
	}

	// Collects matching descendants, taking each child min + rep times.
	// Returns true if further repetitions could add more.
	private boolean collect(XFANode c, List out, int rep) {
		boolean repeatable = false;
		for (XFANode child = c.firstChild; child != null; child = child.nextSibling) {
			int min = child.minOccurs;
			int max = child.maxOccurs;
			if (min + rep < max) {
				repeatable = true;
			}
			for (int i = 0; i < min + rep; i++) {
				// Compares the tag name, which is what sets this step apart from the plain named
				// child step.
				if (name == null || name.equals(child.tagName)) {
					out.add(child);
					if (index >= 0 && index < out.size()) {
						return repeatable || i < max;
					}
				}
				if (child.isTransparent()) {
					repeatable = collect(child, out, rep) || repeatable;
					if (repeatable && index >= 0 && index < out.size()) {
						return repeatable;
					}
				}
			}
		}
		return repeatable;
	}

}
