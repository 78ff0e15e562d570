package org.galteza.pdf2;

/**
 * Makes the dictionaries of PDF functions, and evaluators of existing functions.
 */
final class FunctionFactory {

    private final PDFFunction function;

    private FunctionFactory(PDFFunction function) {
        this.function = function;
    }

    /**
     * Return an evaluator of the given function
     */
    static FunctionFactory getInstance(PDFFunction function) {
        return new FunctionFactory(function);
    }

    /**
     * Evaluate the function
     * @param in the input values
     * @param out the array to fill with the output values
     */
    void evaluate(float[] in, float[] out) {
        function.evaluate(in, out);
    }

    public boolean equals(Object o) {
        return o instanceof FunctionFactory && ((FunctionFactory)o).function.equals(function);
    }

    public int hashCode() {
        return function.hashCode();
    }

    private static PDFArray array(float[] f) {
        PDFArray a = new PDFArray(f.length);
        for (int i=0;i<f.length;i++) {
            a.add(new PDFNumber(f[i]));
        }
        return a;
    }

    /**
     * Create an exponential interpolation (type 2) function
     * @param d0 the start of the domain
     * @param d1 the end of the domain
     * @param range the range, or null
     * @param n the exponent
     * @param c0 the output at the start of the domain
     * @param c1 the output at the end of the domain
     */
    static PDFDictionary create(float d0, float d1, float[] range, float n, float[] c0, float[] c1) {
        PDFDictionary f = new PDFDictionary();
        f.put("FunctionType", new PDFNumber(2));
        f.put("Domain", array(new float[] { d0, d1 }));
        if (range != null) {
            f.put("Range", array(range));
        }
        f.put("C0", array(c0));
        f.put("C1", array(c1));
        f.put("N", new PDFNumber(n));
        return f;
    }

    /**
     * Create a stitching (type 3) function
     * @param d0 the start of the domain
     * @param d1 the end of the domain
     * @param range the range, or null
     * @param bounds the inner bounds of the sub-domains
     * @param encode the pairs mapping each sub-domain onto its function's domain
     * @param functions the functions
     */
    static PDFDictionary create(float d0, float d1, float[] range, float[] bounds, float[] encode, PDFDictionary[] functions) {
        PDFDictionary f = new PDFDictionary();
        f.put("FunctionType", new PDFNumber(3));
        f.put("Domain", array(new float[] { d0, d1 }));
        if (range != null) {
            f.put("Range", array(range));
        }
        PDFArray a = new PDFArray(functions.length);
        for (int i=0;i<functions.length;i++) {
            a.add(functions[i]);
        }
        f.put("Functions", a);
        f.put("Bounds", array(bounds));
        f.put("Encode", array(encode));
        return f;
    }
}
