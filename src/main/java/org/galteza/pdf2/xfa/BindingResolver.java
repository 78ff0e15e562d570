package org.galteza.pdf2.xfa;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a mapping from template items to data items.
 */
public class BindingResolver {
    private final static Collection<String> FIELD_ELEMENTS = Arrays
        .asList(new String[] { "subform", "field", "exclGroup" });
    private final static Collection<String> PRESENTATION_ELEMENTS = Arrays
        .asList(new String[] { "ui", "border", "event", "font" });

    public static Map<XFANode, XFANode> buildBindingMap(XFANode rootNode) {
        final Map<XFANode, XFANode> map = new HashMap<XFANode, XFANode>();
        XFANode tt = findByName(rootNode, "template");
        XFANode dd = findByName(findByName(rootNode, "datasets"), "data");
        if (tt == null || dd == null) {
            // If there isn't one or the other we can't continue
            return map;
        }
        map.put(tt, dd); // template root binds to the data root
        XFANode dataNode = dd.firstChild;
        XFANode formNode = findByElement(tt, "subform");
        XFANode mergeMode = findByName(formNode, "mergeMode");
        boolean matchTemplate = mergeMode != null
                && "matchTemplate".equals(mergeMode.getValue());
        bindChildren(rootNode, map, tt, dd, matchTemplate);
        map.put(formNode, dataNode);
        return map;
    }

    /**
     * Create mappings between anything contained in srcParent and anything
     * contained by datParent.
     */
    private static void bindChildren(XFANode rootNode,
            Map<XFANode, XFANode> map, XFANode srcParent, XFANode datParent,
            boolean matchTemplate) {
        for (XFANode srcChild = srcParent.firstChild; srcChild != null; srcChild = srcChild.nextSibling) {
            XFANode datChild = null;
            boolean inheritData = false;
            if (PRESENTATION_ELEMENTS.contains(srcChild.tagName)) {
                continue;
            }
            if (FIELD_ELEMENTS.contains(srcChild.tagName)) {
                XFANode bindingNode = findByName(srcChild, "bind");
                if (bindingNode != null) {
                    XFANode matchNode = findByName(bindingNode, "match");
                    String matchMode =
                            matchNode == null ? null : matchNode.getValue();
                    if ("dataRef".equals(matchMode)) {
                        XFANode refNode = findByName(bindingNode, "ref");
                        String path =
                                refNode == null ? null : refNode.getValue();
                        if (path != null) {
                            datChild = evaluatePath(path, rootNode, datParent);
                            // Nothing found at the referenced path: use the
                            // parent's data for the children
                            if (datChild == null) {
                                inheritData = true;
                            }
                        }
                    } else if ("none".equals(matchMode)) {
                        inheritData = true;
                    }
                }
            }
            if (datChild == null && srcChild.isNamed()) {
                String name = srcChild.getName();
                int index = srcChild.getIndex();
                datChild = findNth(datParent, name, index);
                if (datChild == null && !matchTemplate) {
                    // Look in the data already bound to the template ancestors
                    for (XFANode dcContext = srcParent; datChild == null
                            && dcContext != null; dcContext = dcContext.parent) {
                        XFANode dcParent = map.get(dcContext);
                        if (dcParent != null) {
                            datChild = findNth(dcParent, name, index);
                        }
                    }
                    // Finally look among the siblings of the data parent
                    if (datChild == null && datParent != null) {
                        datChild = findNth(datParent.parent, name, index);
                    }
                }
            }
            if (inheritData) {
                if (datChild != null) {
                    map.put(srcChild, datChild);
                }
                datChild = datParent;
            } else if (datChild != null) {
                map.put(srcChild, datChild);
            }
            if (!"exclGroup".equals(srcChild.tagName) || !srcChild.isNamed()) {
                bindChildren(rootNode, map, srcChild, datChild, matchTemplate);
            }
        }
    }

    /*
     * Returns the n-th child with the given name, skipping attributes
     * when the node is an element.
     */
    private static XFANode findNth(XFANode node, String name, int n) {
        if (node != null) {
            int c = 0;
            boolean noAtt = node.kind == 0; // element
            for (XFANode child = node.firstChild; child != null && c <= n; child = child.nextSibling) {
                if (child.tagName.equals(name) && (!noAtt || child.kind != 2)) { // 2 = attribute
                    if (c == n) {
                        return child;
                    }
                    c++;
                }
            }
        }
        return null;
    }

    /**
     * Get the data item which the <bind> path is pointing to.
     * @param path the path to evaluate.
     * @param root the root node to evaluate from.
     * @param dataNode the node to start the evaluation on.
     * @return the data node the bind is pointing to.
     */
    private static XFANode evaluatePath(String path, XFANode root,
                                        XFANode dataNode) {
        try {
            SOMParser pp = new SOMParser(path);
            PathStep ps = pp.parse(root);
            List lm = new ArrayList();
            ps.select(dataNode, lm);
            if (lm.isEmpty())  return null;
            XFANode datChild = (XFANode) lm.get(0);
            return datChild;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    static XFANode findByName(final XFANode parent, final String name) {
        if (parent != null) {
            XFANode child = parent.firstChild;
            while (child != null) {
                if (name.equals(child.getName())) {
                    return child;
                }
                child = child.nextSibling;
            }
        }
        return null;
    }

    private static XFANode findByElement(XFANode parent, String elementName) {
        if (parent != null) {
            XFANode child = parent.firstChild;
            while (child != null) {
                if (elementName.equals(child.tagName)) {
                    return child;
                }
                child = child.nextSibling;
            }
        }
        return null;
    }

}
