package org.galteza.pdf2;

/**
 * An Optional Content Descriptor, which determines the visibility of a set
 * of conditionally displayed content based on the state of one or more
 * OptionalContentLayer objects.
 */
public class OptionalContentDescriptor extends PDFDictionary {

    /**
     * The expression is built as [type operand...]. An operand whose expression already uses the
     * same type has its operands spliced in, so and(and(x,y),z) gives [/And x y z]. A different
     * expression is nested as its own array. A descriptor with no /VE is added as the expression
     * its /P and /OCGs stand for. "a" must be non-null, and "b" must be non-null except for Not.
     */
    private OptionalContentDescriptor(String type, OptionalContentDescriptor a, OptionalContentDescriptor b) {
        put("Type", PDFName.valueOf("OCMD"));
        initialize();
        PDFArray ve = createArray("VE", 3);
        ve.add(PDFName.valueOf(type));
        if (!type.equals("Not")) {
            if (type.equals(a.getVisibilityType())) {
                PDFArray aa = a.getArray("VE");
                for (int i=1;i<aa.size();i++) {
                    ve.add(aa.get(i));
                }
            } else if (a.getVisibilityType()!=null) {
                ve.add(a.getArray("VE"));
            } else {
                ve.add(a.getStoredExpression());
            }
            if (type.equals(b.getVisibilityType())) {
                PDFArray ba = b.getArray("VE");
                for (int i=1;i<ba.size();i++) {
                    ve.add(ba.get(i));
                }
            } else if (b.getVisibilityType()!=null) {
                ve.add(b.getArray("VE"));
            } else {
                ve.add(b.getStoredExpression());
            }
        } else if (a.getVisibilityType()!=null) {
            ve.add(a.getArray("VE"));
        } else {
            ve.add(a.getStoredExpression());
        }
    }
    
    OptionalContentDescriptor() {
        
    }
    
    OptionalContentDescriptor(PDFDictionary p, String type) {
        super(p, "OCMD");
    }

    /**
     * Return <code>true</code> if this OC Descriptor is enabled or not
     */
    public boolean isEnabled() {
        // /VE, when present, overrides /P and /OCGs.
        PDFArray ve = getArray("VE");
        if (ve != null) {
            return evaluateVisibility(ve);
        }
        boolean b = false;
        PDFName p = getName("P");
        // A missing /P is treated as AnyOn.
        String ps = (p==null) ? "AnyOn" : p.getValue();
        PDFObject o = get("OCGs");
        if (o instanceof OptionalContentLayer) {
            // With a single layer, AllOn and AnyOn mean the same thing, as do AllOff and AnyOff.
            if (ps.equals("AllOn") || ps.equals("AnyOn")) {
                b = ((OptionalContentLayer)o).isEnabled();
            } else if (ps.equals("AllOff") || ps.equals("AnyOff")) {
                b = !((OptionalContentLayer)o).isEnabled();
            }
        } else if (o instanceof PDFArray) {
            int tcount=0;
            int fcount=0;
            PDFArray a = (PDFArray)o;
            // Array entries that are not layers are ignored. With no layers at all, every policy
            // gives false.
            for (int i=0;i<a.size();i++) {
                if (a.get(i) instanceof OptionalContentLayer) {
                    if (((OptionalContentLayer)a.get(i)).isEnabled()) {
                        tcount++;
                    } else {
                        fcount++;
                    }
                }
            }
            // For example, with two layers on and one off, AllOn is false, AnyOn true, AllOff
            // false and AnyOff true. An unrecognised /P leaves the result false.
            if (ps.equals("AllOn")) {
                b = (tcount>0 && fcount==0);
            } else if (ps.equals("AnyOn")) {
                b = (tcount>0);
            } else if (ps.equals("AllOff")) {
                b = (fcount>0 && tcount==0);
            } else if (ps.equals("AnyOff")) {
                b = (fcount>0);
            }
        }
        return b;
    }
    
    private boolean evaluateVisibility(PDFArray ve) {
        String name = ve.getName(0).getValue();
        if (name.equals("Not")) {
            // For Not, we have a single expression
            PDFObject e = ve.get(1);
            boolean b;
            if (e instanceof PDFArray) {
                b = evaluateVisibility((PDFArray)e);
            } else if (!(e instanceof OptionalContentLayer)) {
                return false;
            } else {
                b = ((OptionalContentLayer)e).isEnabled();
            }
            return !b;
        } else if (name.equals("And") || name.equals("Or")) {
            boolean and = name.equals("And");
            // Index 0 holds the operator name, so operands start at 1. Any operand of an
            // unsupported kind makes the whole expression false unless an earlier operand has
            // already decided it.
            for (int i=1;i<ve.size();i++) {
                PDFObject e = ve.get(i);
                boolean b;
                if (e instanceof PDFArray) {
                    b = evaluateVisibility((PDFArray)e);
                } else if (!(e instanceof OptionalContentLayer)) {
                    return false;
                } else {
                    b = ((OptionalContentLayer)e).isEnabled();
                }
                if (b && !and) return true;       // For "Or", true if any are true
                if (!b && and) return false;      // For "And", false if any are false
            }
            return and;               // If no children, return true for And, false for Or
        } else {
            return false;             // if type is incorrect, always return false
        }
    }

    /**
     * Returns null when the descriptor uses the /P and /OCGs form instead of /VE.
     */
    String getVisibilityType() {
        PDFArray ve = getArray("VE");
        if (ve != null) {
            return ve.getName(0).getValue();
        }
        return null;
    }

    void updateLayers() {
        PDFArray ve = getVisibilityExpression();
        if (ve != null) {
            updateLayersIn(ve);
        }
    }

    private void updateLayersIn(PDFArray a) {
        // Starts at 1 to skip the operator name, and recurses into nested expressions.
        for (int i=1;i<a.size();i++) {
            PDFObject o = a.get(i);
            if (o instanceof PDFArray) {
                updateLayersIn((PDFArray)o);
            } else if (o instanceof OptionalContentLayer) {
                ((OptionalContentLayer)o).update();
            }
        }
    }

    // Returns the /VE expression, or builds an equivalent one from /P and /OCGs
    private PDFArray getVisibilityExpression() {
        PDFArray ve = getArray("VE");
        if (ve != null) {
            return ve;
        }
        PDFName p = getName("P");
        String ps = (p==null) ? "AnyOn" : p.getValue();
        
        // The built array is not stored in this dictionary, so repeated calls rebuild it.
        ve = new PDFArray(5);
        if (ps.equals("AnyOn")) {
            ve.add(PDFName.valueOf("Or"));
        } else if (ps.equals("AllOn")) {
            ve.add(PDFName.valueOf("And"));
        } else if ((ps.equals("AnyOff") || ps.equals("AllOff")) && (get("OCGs") instanceof PDFDictionary || (get("OCGs") instanceof PDFArray && getArray("OCGs").size()==1))) {
            ve.add(PDFName.valueOf("Not"));
        } else if (ps.equals("AnyOff")) {
            ve.add(PDFName.valueOf("Nand"));
        } else if (ps.equals("AllOff")) {
            ve.add(PDFName.valueOf("Nor"));
        } else {
            // This branch only runs with a non-null /P, because a missing /P was treated as AnyOn
            // above.
            ve.add(p);
        }
        if (get("OCGs") instanceof PDFArray) {
            ve.addAll(getArray("OCGs"));
        } else if (get("OCGs") instanceof OptionalContentLayer) {
            ve.add(getRaw("OCGs"));
        }
        return ve;
    }
    
    // Returns the expression of getVisibilityExpression as /VE may hold it: Nand as Not of And,
    // Nor as Not of Or
    private PDFArray getStoredExpression() {
        PDFArray ve = getVisibilityExpression();
        String name = ve.getName(0).getValue();
        if (name.equals("Nand") || name.equals("Nor")) {
            ve.set(0, PDFName.valueOf(name.equals("Nand") ? "And" : "Or"));
            PDFArray not = new PDFArray(2);
            not.add(PDFName.valueOf("Not"));
            not.add(ve);
            return not;
        }
        return ve;
    }

    /**
     * Return the name of this OptionalContentDescriptor, a human readable text version of
     * what this OptionalContentDescriptor does, which can be presented to users.
     * @return the name of this OptionalContentDescriptor
     */
    public String getName() {
        return buildExpressionText(getVisibilityExpression(), true);
    }

    private String buildExpressionText(PDFObject o, boolean getName) {
        if (o instanceof OptionalContentLayer) {
            return getName ? ((OptionalContentLayer)o).getName() : o.toString();
        }
        if (o instanceof PDFArray) {
            PDFArray a = (PDFArray)o;
            String op = a.getName(0).getValue();
            StringBuilder sb = new StringBuilder();
            // Not, Nor and Nand are written as prefixes and And and Or as infixes. For example,
            // [/And L1 [/Not L2]] gives "(L1 and not(L2))".
            boolean showop = "Not".equals(op) || "Nor".equals(op) || "Nand".equals(op);
            if (showop) {
                sb.append(op.toLowerCase());
            }
            sb.append('(');
            for (int i=1;i<a.size();i++) {
                if (i>1) {
                    if (!showop) {
                        sb.append(' ').append(op.toLowerCase());
                    }
                    sb.append(' ');
                }
                sb.append(buildExpressionText(a.get(i), getName));
            }
            sb.append(')');
            return sb.toString();
        }
        return null;
    }

    /**
     * Return a text version of this OptionalContentDescriptor, for diagnositic purposes
     */
    @Override
    public String toString() {
        return buildExpressionText(getVisibilityExpression(), false);
    }

    /**
     * Return a new OptionalContentDescriptor permitting display when both a and b permit
     * display
     * @param a an OC Descriptor
     * @param b an OC Descriptor
     * @return the "And" expression a AND b
     */
    public static OptionalContentDescriptor and(OptionalContentDescriptor a, OptionalContentDescriptor b) {
        return new OptionalContentDescriptor("And", a, b);
    }

    /**
     * Return a new OptionalContentDescriptor permitting display when either a or b permit
     * display
     * @param a an OC Descriptor
     * @param b an OC Descriptor
     * @return the "Or" expression a OR b
     */
    public static OptionalContentDescriptor or(OptionalContentDescriptor a, OptionalContentDescriptor b) {
        return new OptionalContentDescriptor("Or", a, b);
    }

    /**
     * Return a new OptionalContentDescriptor permitting display when "a" does not permit
     * display
     * @param a an OC Descriptor
     * @return the "Not" expression NOT a
     */
    public static OptionalContentDescriptor not(OptionalContentDescriptor a) {
        return new OptionalContentDescriptor("Not", a, null);
    }
}
