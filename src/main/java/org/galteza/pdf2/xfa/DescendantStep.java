package org.galteza.pdf2.xfa;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class DescendantStep extends PathStep {
	static final Collection NON_DESCENDANT_ELEMENTS = Arrays.asList("area", "variables");
	private final PathStep base;
	private final String name;
	private final int index;
	private final boolean useElementName;

	/**
	 * Create a step that selects a descendant of the parent.
	 * @param base The parent step.
	 * @param name The name (or null to match any).
	 * @param index The index, or a negative value to take the first match.
	 * @param useElementName Whether to match on the element name rather
	 * than the node name.
	 */
	DescendantStep(PathStep base, String name, int index, boolean useElementName) {
		this.base = base;
		this.name = name;
		this.index = index;
		this.useElementName = useElementName;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (this.base != null) {
			sb.append(this.base.toString());
		}
		sb.append("..");
		if (this.name == null) {
			sb.append('*');
		} else {
			sb.append(this.name);
		}
		if (this.index != 0) {
			sb.append('[');
			if (this.index > 0) {
				sb.append(this.index);
			} else {
				sb.append('*');
			}
			sb.append(']');
		}
		return sb.toString();
	}

	@Override
	public void select(XFANode c, List out) {
		if (this.base != null) {
			this.base.select(c, out);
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
		collectDescendants(c, out);
	}

	void collectDescendants(XFANode c, List<XFANode> out) {
		int count = 0;
		for (XFANode child = c.firstChild; child != null; child = child.nextSibling) {
			String currentName = this.useElementName ? child.tagName : child.getName();
			if (this.name == null || currentName.equals(this.name)) {
				if (this.index < 0 || this.index == count) {
					out.add(child);
					return;
				} else {
					count++;
				}
			}
			collectDescendants(child, out);
			if (!out.isEmpty()) {
				return;
			}
		}
	}
}
