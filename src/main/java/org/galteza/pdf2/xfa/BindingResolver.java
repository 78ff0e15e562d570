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

    public static Map<XfaNode, XfaNode> buildBindingMap(XfaNode rootNode) {
        final Map<XfaNode, XfaNode> map = new HashMap<XfaNode, XfaNode>();
        XfaNode tt = findByName(rootNode, "template");
        XfaNode dd = findByName(findByName(rootNode, "datasets"), "data");
        if (tt == null || dd == null) {
            // If there isn't one or the other we can't continue
            return map;
        }
        map.put(tt, dd); // template root binds to the data root
        XfaNode dataNode = dd.firstChild;
        XfaNode formNode = findByElement(tt, "subform");
        XfaNode mergeMode = findByName(formNode, "mergeMode");
        boolean matchTemplate = mergeMode != null
                && "matchTemplate".equals(mergeMode.getText());
        bindChildren(rootNode, map, tt, dd, matchTemplate);
        map.put(formNode, dataNode);
        return map;
    }

    /**
     * Create mappings between anything contained in srcParent and anything
     * contained by datParent.
     */
    private static void bindChildren(XfaNode rootNode,
            Map<XfaNode, XfaNode> map, XfaNode srcParent, XfaNode datParent,
            boolean matchTemplate) {
        for (XfaNode srcChild = srcParent.firstChild; srcChild != null; srcChild = srcChild.nextSibling) {
            XfaNode datChild = null;
            boolean inheritData = false;
            if (PRESENTATION_ELEMENTS.contains(srcChild.elementName)) {
                continue;
            }
            if (FIELD_ELEMENTS.contains(srcChild.elementName)) {
                XfaNode bindingNode = findByName(srcChild, "bind");
                if (bindingNode != null) {
                    XfaNode matchNode = findByName(bindingNode, "match");
                    String matchMode =
                            matchNode == null ? null : matchNode.getText();
                    if ("dataRef".equals(matchMode)) {
                        XfaNode refNode = findByName(bindingNode, "ref");
                        String path =
                                refNode == null ? null : refNode.getText();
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
                    for (XfaNode dcContext = srcParent; datChild == null
                            && dcContext != null; dcContext = dcContext.parent) {
                        XfaNode dcParent = map.get(dcContext);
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
            if (!"exclGroup".equals(srcChild.elementName) || !srcChild.isNamed()) {
                bindChildren(rootNode, map, srcChild, datChild, matchTemplate);
            }
        }
    }

    /*
     * Returns the n-th child with the given name, skipping attributes
     * when the node is an element.
     */
    private static XfaNode findNth(XfaNode node, String name, int n) {
        if (node != null) {
            int c = 0;
            boolean noAtt = node.nodeType == 0; // element
            for (XfaNode child = node.firstChild; child != null && c <= n; child = child.nextSibling) {
                if (child.elementName.equals(name) && (!noAtt || child.nodeType != 2)) { // 2 = attribute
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
    private static XfaNode evaluatePath(String path, XfaNode root,
                                        XfaNode dataNode) {
        try {
            PathParser pp = new PathParser(path);
            PathStep ps = pp.parse(root);
            List lm = new ArrayList();
            ps.select(dataNode, lm);
            if (lm.isEmpty())  return null;
            XfaNode datChild = (XfaNode) lm.get(0);
            return datChild;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    static XfaNode findByName(final XfaNode parent, final String name) {
        if (parent != null) {
            XfaNode child = parent.firstChild;
            while (child != null) {
                if (name.equals(child.getName())) {
                    return child;
                }
                child = child.nextSibling;
            }
        }
        return null;
    }

    private static XfaNode findByElement(XfaNode parent, String elementName) {
        if (parent != null) {
            XfaNode child = parent.firstChild;
            while (child != null) {
                if (elementName.equals(child.elementName)) {
                    return child;
                }
                child = child.nextSibling;
            }
        }
        return null;
    }

}
