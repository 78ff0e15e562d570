package org.galteza.pdf2.xfa;

import java.text.ParseException;

/**
 * Parses a Scripting Object Model path, such as <code>$data.form1.a[1]</code>
 * or <code>xfa.template..#field[*]</code>, into a chain of {@link PathStep}s.
 * <ul>
 * <li/><code>xfa</code>, <code>$data</code>, <code>$template</code> and <code>$record</code>
 * start from the root; <code>$</code> or a plain name starts from the context node
 * <li/><code>.name</code> selects a child by name, <code>.#name</code> by tag name,
 * <code>..name</code> a descendant and <code>.parent</code> the parent
 * <li/><code>*</code> matches any name, <code>[n]</code> picks the n-th match and
 * <code>[*]</code> all of them
 * </ul>
 */
public class SOMParser {
	private final String path;

	public SOMParser(String path) {
		this.path = path.trim();
	}

	/**
	 * Parse the path.
	 * @param root the root <code>xfa</code> node that absolute paths start from
	 * @return the last step of the path
	 * @throws ParseException if the path is not a valid SOM path
	 */
	public PathStep parse(XFANode root) throws ParseException {
		PathStep step = null;
		int len = path.length();
		int pos = 0;
		boolean first = true;
		boolean descendant = false;
		while (true) {
			int start = pos;
			while (pos < len && path.charAt(pos) != '.' && path.charAt(pos) != '[') {
				pos++;
			}
			String token = path.substring(start, pos).trim();
			if (token.length() == 0) {
				throw new ParseException("Missing name in \"" + path + "\"", start);
			}
			int index = 0;
			if (pos < len && path.charAt(pos) == '[') {
				int end = path.indexOf(']', pos);
				if (end < 0) {
					throw new ParseException("Missing ']' in \"" + path + "\"", pos);
				}
				String s = path.substring(pos + 1, end).trim();
				if (s.equals("*")) {
					index = -1;
				} else {
					try {
						index = Integer.parseInt(s);
					} catch (NumberFormatException e) {
						throw new ParseException("Bad index \"" + s + "\" in \"" + path + "\"", pos + 1);
					}
				}
				pos = end + 1;
			}
			if (first && token.equals("xfa")) {
				step = new RootStep(root);
			} else if (first && token.equals("$")) {
				step = null;
			} else if (first && token.equals("$template")) {
				step = new ChildStep(new RootStep(root), "template", 0);
			} else if (first && (token.equals("$data") || token.equals("$record"))) {
				step = new ChildStep(new ChildStep(new RootStep(root), "datasets", 0), "data", 0);
				if (token.equals("$record")) {
					step = new ChildStep(step, null, 0);
				}
			} else if (!descendant && step != null && token.equals("parent")) {
				step = new ParentStep(step);
			} else {
				boolean byTag = token.charAt(0) == '#';
				String name = byTag ? token.substring(1) : token;
				if (name.equals("*")) {
					name = null;
				}
				if (descendant) {
					step = new DescendantStep(step, name, index, byTag);
				} else if (byTag) {
					step = new NamedStep(step, name, index);
				} else {
					step = new ChildStep(step, name, index);
				}
			}
			first = false;
			if (pos >= len) {
				break;
			}
			if (path.charAt(pos) != '.') {
				throw new ParseException("Unexpected '" + path.charAt(pos) + "' in \"" + path + "\"", pos);
			}
			pos++;
			descendant = pos < len && path.charAt(pos) == '.';
			if (descendant) {
				pos++;
			}
		}
		if (step == null) {
			throw new ParseException("No step in \"" + path + "\"", 0);
		}
		return step;
	}

}
