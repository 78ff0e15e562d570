package org.galteza.pdf2.xfa;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Merge {

	private static final Collection<String> CONTAINER_TYPES = Arrays.asList("subform","field","exclGroup");
	private static final Collection<String> PROPERTY_TAGS = Arrays.asList("ui","border","event","font");

	/**
	 * Create a map from template node to data node.
	 */
	public static Map<XFANode,XFANode> merge(XFANode xfa) {
		Map<XFANode,XFANode> map = new HashMap<XFANode,XFANode>();
		XFANode template = findChildByName(xfa,"template"); // Should be: template
		XFANode datasetsRoot = findChildByName(findChildByName(xfa,"datasets"),"data"); // Should be: datasets/data
		if (template != null && datasetsRoot != null) {
			map.put(template, datasetsRoot);
			XFANode data = datasetsRoot.firstChild; // Actual data - "skip" the initial node

			// Use template/subform/mergeMode to work out whether
			// its exact name match or match template
			XFANode templateRoot = findChildByTag(template,"subform");
			XFANode mergeMode = findChildByName(templateRoot,"mergeMode");
			boolean matchTemplate = (mergeMode != null && "matchTemplate".equals(mergeMode.getValue())); 

			mergeChildren(xfa,map,template,datasetsRoot,matchTemplate);
			// The root subform maps to the first data node
			map.put(templateRoot,data);
		}
		return map;
	}

	private static void mergeChildren(XFANode xfa,Map<XFANode,XFANode> map,XFANode templateparent, XFANode dataparent, boolean matchTemplate) {
		Map<String,Integer> indexmap = new HashMap<String,Integer>();
		for (XFANode templatechild = templateparent.firstChild; templatechild!=null; templatechild=templatechild.nextSibling) {
			XFANode datachild = null;
			boolean forced = false;
			if (!PROPERTY_TAGS.contains(templatechild.tagName)) {
				if (CONTAINER_TYPES.contains(templatechild.tagName)) {
					XFANode bind = findChildByName(templatechild,"bind");
					if (bind != null) {
						XFANode match = findChildByName(bind,"match");
						String s = (match==null ? null : match.getValue());
						if ("dataRef".equals(s)) {
							XFANode ref = findChildByName(bind,"ref");
							String refstr = (ref==null ? null : ref.getValue());
							if (refstr != null) {
								datachild = resolveSomPath(refstr,xfa,dataparent);
								if (datachild==null)
									forced = true;
							}
						} else if ("none".equals(s)) {
							forced = true;
						}
					}
				}
				if (datachild == null && templatechild.isNamed()) { // Check the name
					String name = templatechild.getName();
					Integer foo = indexmap.get(name);
					int index = (foo==null ? 0 : foo.intValue());
					indexmap.put(name, index+1);
					datachild = findChildByNameIndex(dataparent,name,index);
					if (datachild==null && matchTemplate==false) {
						// First look the parents of the template object and the fellow data parent in the map
						XFANode simplymapped = templateparent;
						while (datachild==null && simplymapped!=null) {
							XFANode simplydata = map.get(simplymapped);
							if (simplydata != null) {
								datachild = findChildByNameIndex(simplydata,name,index);
							}
							simplymapped = simplymapped.parent;
						}
						if (datachild==null && dataparent!=null) {
							datachild = findChildByNameIndex(dataparent.parent,name,index);
						}
					}
				}
				if (forced)
					datachild = dataparent;
				else if (datachild != null)
					map.put(templatechild, datachild);
				// Named exclusion groups are not merged any further
				if (!"exclGroup".equals(templatechild.tagName) || !templatechild.isNamed())
					mergeChildren(xfa,map,templatechild,datachild,matchTemplate);
			}
		}
	}

	private static XFANode findChildByNameIndex(XFANode parent, String name, int index) {
		if (parent != null) {
			boolean filter = (parent.kind == XFANode.CONTAINER_KIND);
			int n = 0;
			for (XFANode child=parent.firstChild; child!=null && n<=index; child=child.nextSibling) {
				if (child.tagName.equals(name) && (!filter || child.kind != XFANode.ATTRIBUTE_KIND)) {
					if (n == index)
						return child;
					n++;
				}
			}
		}
		return null;
	}

	/**
	 * Find a given node by its SOM path
	 */
	private static XFANode resolveSomPath(String s, XFANode xfanode, XFANode current) {
		XFANode result = null;
		try {
			SOMExpression x = new SOMParser(s).parse(xfanode);
			Object o = x.evaluate((current==null ? Collections.emptyList() : Collections.singletonList(current)));
			if (o instanceof List) {
				List<?> l = (List)o;
				if (l.size()>0) {
					result = (XFANode)l.get(0);
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Find a child of the specified node with the given name
	 */
	private static XFANode findChildByName(XFANode parent, String name) {
		if (parent!=null) {
			for (XFANode child=parent.firstChild; child!=null; child=child.nextSibling)
				if (name.equals(child.getName()))
					return child;
		}
		return null;
	}

	/**
	 * Find a child of the specified node with the given tag name
	 */
	private static XFANode findChildByTag(XFANode parent, String name) {
		if (parent!=null) {
			for (XFANode child=parent.firstChild; child!=null; child=child.nextSibling)
				if (name.equals(child.tagName))
					return child;
		}
		return null;
	}

}
