/*
 * Evaluates one dotted step of a bind path. It first reduces the base step to a single context
 * node, then picks the child with the given name at the given index. Children are counted as many
 * times as their occurrence limits allow, transparent children are searched in place, and when
 * nothing fits nearby the search climbs ancestors that share the same root type.
 */
package org.galteza.pdf2.xfa;

import java.util.List;

class ChildStep extends PathStep {
	final PathStep base;
	final String name;
	final int index;

	ChildStep(PathStep base, String name, int index) {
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
		// Only the first node from the base step becomes the new context; if the base finds
		// nothing, this step selects nothing.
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
		if (c == null) {
			return;
		}
		// Directly below the root, just take the matching children
		if (base instanceof RootStep) {
			for (XFANode child = c.firstChild; child != null; child = child.nextSibling) {
				if (name == null || name.equals(child.getName())) {
					out.add(child);
				}
			}
			return;
		}
		// Otherwise search upwards through the enclosing levels until a match
		// is found or a level boundary is crossed.
		int n = 0;
		boolean more = true;
		// For a negative index, any match at repetition 0 is kept as is; otherwise the search
		// moves up one parent at a time and gives up with an empty list at the first parent that
		// is null or not transparent.
		if (index < 0) {
			collect(c, out, n);
			while (out.isEmpty() && (c.parent == null || c.parent.rootType == c.rootType)) {
				c = c.parent;
				if (c == null || !c.isTransparent()) {
					out.clear();
					return;
				}
				collect(c, out, n);
			}
			return;
		} else if (index > 0) { // Array index, step up through containers on the same level before collecting
			while (c != null && c.isTransparent() && (c.parent == null || c.parent.rootType == c.rootType)) {
				c = c.parent;
			}
			if (c == null) {
				out.clear();
				return;
			}
		}
		// Each pass starts over with one more repetition per child. For index 1 and a child with
		// min 1 and max 3, pass 0 yields one entry and pass 1 yields two, which ends the loop.
		do {
			out.clear();
			more = collect(c, out, n);
			n++;
		} while (more && index >= out.size());
		boolean e = false;
		// An unnamed context that is still short retries in its same-level parent, and a
		// transparent parent stops the climb after one collect.
		while (!e && index >= out.size() && !c.isNamed()) {
			out.clear();
			if (c.parent == null || c.parent.rootType == c.rootType) {
				c = c.parent;
				if (c == null) {
					out.clear();
					return;
				}
				n = 0;
				do {
					out.clear();
					more = collect(c, out, n);
					if (c.isTransparent()) {
						e = true;
						more = false;
					}
					n++;
				} while (more && index >= out.size());
			} else {
				break;
			}
		}
		if (index >= out.size()) {
			out.clear();
			return;
		}
		// Narrows the list to the single node at the requested index.
		Object what = out.get(index);
		out.clear();
		out.add(what);
	}

	// Collects matching descendants, taking each child min + repeat times.
	// Returns true if further repetitions could add more.
	private boolean collect(XFANode c, List out, int repeat) {
		boolean repeatable = false;
		for (XFANode child = c.firstChild; child != null; child = child.nextSibling) {
			int min = child.minOccurs;
			int max = child.maxOccurs;
			if (min + repeat < max) {
				repeatable = true;
			}
			// A child with min 0 adds nothing at repetition 0 and is only reached once repeat
			// grows.
			for (int i = 0; i < min + repeat; i++) {
				if (name == null || name.equals(child.getName())) {
					out.add(child);
					if (index >= 0 && index < out.size()) {
						// Stops as soon as the wanted index exists, so later siblings are not
						// scanned.
						return repeatable || i < max;
					}
				}
				if (child.isTransparent()) {
					repeatable = collect(child, out, repeat) || repeatable;
					if (repeatable && index >= 0 && index < out.size()) {
						return repeatable;
					}
				}
			}
		}
		return repeatable;
	}

}
