/*
 * Evaluates PDF functions of types 0, 2, 3 and 4 read from a dictionary or stream. The constructor
 * reads the type, Domain and Range; evaluate clips the inputs to the domain, dispatches on the
 * type, then clips the outputs to the range. Sample bytes, the parsed calculator program and the
 * child functions of a stitching function are each built on the first evaluation and kept for
 * later calls. A stitching function builds a PDFFunction for each child and calls its evaluate.
 * Two functions are equal only when they share the same dictionary object.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A PDF function: sampled (type 0), exponential (type 2), stitching (type 3) or PostScript
 * calculator (type 4), evaluated from its dictionary or stream.
 */
final class PDFFunction {

    /**
     * For types 0 and 4 this is cast to PDFStream to read its data.
     */
    private final PDFDictionary dict;
    private final int type;
    private final float[] domain, range;
    /**
     * Filled on the first type 0 evaluation, so the stream is read once.
     */
    private byte[] samples;
    /**
     * The parsed type 4 program, kept as nested lists after the first evaluation.
     */
    private List<Object> program;
    private PDFFunction[] functions;

    PDFFunction(PDFDictionary dict) {
        this.dict = dict;
        // Domain or Range is null when the entry is absent; clip then passes values through
        // unchanged.
        this.type = dict.getNumber("FunctionType").intValue();
        this.domain = floats(dict.getArray("Domain"));
        this.range = floats(dict.getArray("Range"));
    }

    /**
     * Return the dictionary or stream of this function
     */
    PDFDictionary getDictionary() {
        return dict;
    }

    /**
     * Returns null for a null array, so callers can tell an absent entry from an empty one.
     */
    static float[] floats(PDFArray a) {
        if (a == null) {
            return null;
        }
        float[] f = new float[a.size()];
        for (int i=0;i<f.length;i++) {
            f[i] = a.getNumber(i).floatValue();
        }
        return f;
    }

    /**
     * Limits hold a min,max pair per index at i*2 and i*2+1; with too few entries the value is
     * unchanged. For limits {0,1,-1,1}, i=1 and v=3, the result is max(-1, min(1,3)) = 1.
     */
    private static float clip(float v, float[] limits, int i) {
        if (limits == null || limits.length < i*2+2) {
            return v;
        }
        return Math.max(limits[i*2], Math.min(limits[i*2+1], v));
    }

    /**
     * Maps x linearly from [xmin,xmax] to [ymin,ymax], returning ymin when the input span is zero
     * so nothing is divided by zero. For x=0.25 on 0..1 to 0..10 the result is 2.5.
     */
    private static float interpolate(float x, float xmin, float xmax, float ymin, float ymax) {
        return xmax == xmin ? ymin : ymin + (x - xmin) * (ymax - ymin) / (xmax - xmin);
    }

    /**
     * Evaluate the function
     * @param in the input values
     * @param out the array to fill with the output values
     */
    void evaluate(float[] in, float[] out) {
        // Clips into a copy, so the caller's input array is left unchanged.
        float[] x = new float[in.length];
        for (int i=0;i<x.length;i++) {
            x[i] = clip(in[i], domain, i);
        }
        try {
            switch (type) {
                case 0: evaluateSampled(x, out); break;
                // Types 2 and 3 use only the first input.
                case 2: evaluateExponential(x[0], out); break;
                case 3: evaluateStitching(x[0], out); break;
                case 4: evaluateCalculator(x, out); break;
                default: throw new IllegalStateException("Unknown function type " + type);
            }
        } catch (IOException e) {
            // evaluate declares no IOException, so the exception that wrapException returns is
            // thrown instead.
            throw PDFObject.wrapException(e);
        }
        // The length of out sets how many outputs are computed and clipped.
        for (int i=0;i<out.length;i++) {
            out[i] = clip(out[i], range, i);
        }
    }

    private void evaluateExponential(float x, float[] out) {
        // A missing C0 counts as 0 and a missing C1 as 1 for each output. With x=0.5 and N=2, p is
        // 0.25, giving 0.25 for the defaults.
        float[] c0 = floats(dict.getArray("C0"));
        float[] c1 = floats(dict.getArray("C1"));
        float n = dict.getNumber("N").floatValue();
        float p = (float)Math.pow(x, n);
        for (int i=0;i<out.length;i++) {
            float a = c0 == null ? 0 : c0[i];
            float b = c1 == null ? 1 : c1[i];
            out[i] = a + p * (b - a);
        }
    }

    private void evaluateStitching(float x, float[] out) {
        // Children are built once and reused on later calls.
        if (functions == null) {
            PDFArray a = dict.getArray("Functions");
            functions = new PDFFunction[a.size()];
            for (int i=0;i<functions.length;i++) {
                functions[i] = new PDFFunction(a.getDictionary(i));
            }
        }
        float[] bounds = floats(dict.getArray("Bounds"));
        float[] encode = floats(dict.getArray("Encode"));
        // k becomes the index of the first bound above x. For bounds {0.5} and x=0.7, k=1, so
        // lo=0.5 and hi is the upper domain limit.
        int k = 0;
        while (k < bounds.length && x >= bounds[k]) {
            k++;
        }
        float lo = k == 0 ? domain[0] : bounds[k-1];
        float hi = k == bounds.length ? domain[1] : bounds[k];
        // x is mapped from its subdomain [lo,hi] onto the k-th Encode pair, and the child clips
        // and evaluates that value itself.
        functions[k].evaluate(new float[] { interpolate(x, lo, hi, encode[k*2], encode[k*2+1]) }, out);
    }

    // Nearest sample for several inputs, linear between samples for one input
    private void evaluateSampled(float[] x, float[] out) throws IOException {
        if (samples == null) {
            samples = readAll(((PDFStream)dict).getInputStream());
        }
        float[] size = floats(dict.getArray("Size"));
        int bps = dict.getNumber("BitsPerSample").intValue();
        float[] encode = floats(dict.getArray("Encode"));
        float[] decode = floats(dict.getArray("Decode"));
        // Without Decode, samples map onto the Range.
        if (decode == null) {
            decode = range;
        }
        float[] e = new float[x.length];
        for (int i=0;i<x.length;i++) {
            // Encode defaults to 0..size-1, and the result is clamped to valid sample indices. For
            // domain 0..1, size 5 and x=0.5, e is 2.
            float e0 = encode == null ? 0 : encode[i*2], e1 = encode == null ? size[i]-1 : encode[i*2+1];
            e[i] = Math.max(0, Math.min(size[i]-1, interpolate(x[i], domain[i*2], domain[i*2+1], e0, e1)));
        }
        // The largest sample value, 255 for 8 bits per sample.
        int max = (int)((1L << bps) - 1);
        for (int j=0;j<out.length;j++) {
            float v;
            // Samples are interleaved, so output j of sample i sits at i*out.length+j. With one
            // input, the value is blended linearly between the floor index and the next one,
            // clamped to the last sample.
            if (x.length == 1) {
                int i0 = (int)Math.floor(e[0]);
                int i1 = Math.min(i0 + 1, (int)size[0] - 1);
                float s0 = sample(i0 * out.length + j, bps), s1 = sample(i1 * out.length + j, bps);
                v = s0 + (e[0] - i0) * (s1 - s0);
            } else {
                // With several inputs, each index is rounded to the nearest sample. The first
                // input varies fastest, since its stride is 1 and each later stride is the product
                // of the earlier sizes.
                int index = 0, stride = 1;
                for (int i=0;i<x.length;i++) {
                    index += Math.round(e[i]) * stride;
                    stride *= (int)size[i];
                }
                v = sample(index * out.length + j, bps);
            }
            // Scales the raw value from 0..max onto the j-th Decode pair.
            out[j] = interpolate(v, 0, max, decode[j*2], decode[j*2+1]);
        }
    }

    /**
     * Reads bps bits, most significant first, starting at bit n*bps; bits past the end of the data
     * read as 0. With bps=4 and n=3, reading starts at bit 12, the low nibble of byte 1.
     */
    private float sample(int n, int bps) {
        long bit = (long)n * bps;
        long v = 0;
        for (int i=0;i<bps;i++, bit++) {
            int b = (int)(bit >> 3);
            int value = b < samples.length ? samples[b] & 0xFF : 0;
            v = (v << 1) | ((value >> (7 - (bit & 7))) & 1);
        }
        return v;
    }

    private void evaluateCalculator(float[] x, float[] out) throws IOException {
        if (program == null) {
            String text = PDFObject.bytesToString(readAll(((PDFStream)dict).getInputStream()));
            // Parsing starts after the first brace. The one-element array lets recursive parse
            // calls share and advance the same position.
            int[] pos = new int[] { text.indexOf('{') + 1 };
            program = parse(text, pos);
        }
        // Inputs are pushed in order, so the first input ends up deepest on the stack.
        List<Object> stack = new ArrayList<Object>();
        for (int i=0;i<x.length;i++) {
            stack.add(Double.valueOf(x[i]));
        }
        run(program, stack);
        // Outputs are the top out.length stack items, read from bottom to top.
        int base = stack.size() - out.length;
        for (int i=0;i<out.length;i++) {
            out[i] = ((Number)stack.get(base + i)).floatValue();
        }
    }

    // Parse the program to the closing brace: numbers, operator names and nested procedures
    private static List<Object> parse(String text, int[] pos) {
        // Numbers become Double, true and false become Boolean, other tokens become operator
        // names, and each nested brace group becomes a List.
        List<Object> list = new ArrayList<Object>();
        while (pos[0] < text.length()) {
            char c = text.charAt(pos[0]);
            if (Character.isWhitespace(c)) {
                pos[0]++;
            } else if (c == '{') {
                pos[0]++;
                list.add(parse(text, pos));
            } else if (c == '}') {
                pos[0]++;
                return list;
            } else {
                int start = pos[0];
                // A token ends at a brace or at one of these whitespace characters.
                while (pos[0] < text.length() && "{} \t\r\n\f".indexOf(text.charAt(pos[0])) < 0) {
                    pos[0]++;
                }
                String token = text.substring(start, pos[0]);
                if (token.equals("true") || token.equals("false")) {
                    list.add(Boolean.valueOf(token));
                } else if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-' || token.charAt(0) == '.' || token.charAt(0) == '+') {
                    list.add(Double.valueOf(token));
                } else {
                    list.add(token);
                }
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static void run(List<Object> program, List<Object> s) {
        for (int i=0;i<program.size();i++) {
            Object o = program.get(i);
            // Numbers, booleans and procedure lists are pushed; procedures are consumed later by
            // if and ifelse.
            if (!(o instanceof String)) {
                s.add(o);
                continue;
            }
            String op = (String)o;
            if (op.equals("if")) {
                // The procedure is popped first, then the condition beneath it.
                List<Object> p = (List<Object>)pop(s);
                if (((Boolean)pop(s)).booleanValue()) {
                    run(p, s);
                }
            } else if (op.equals("ifelse")) {
                List<Object> p2 = (List<Object>)pop(s);
                List<Object> p1 = (List<Object>)pop(s);
                run(((Boolean)pop(s)).booleanValue() ? p1 : p2, s);
            } else if (op.equals("pop")) {
                pop(s);
            } else if (op.equals("dup")) {
                s.add(s.get(s.size()-1));
            } else if (op.equals("exch")) {
                Object b = pop(s), a = pop(s);
                s.add(b);
                s.add(a);
            } else if (op.equals("copy")) {
                // Pushes a copy of the top n items, keeping their order.
                int n = (int)num(pop(s));
                int start = s.size() - n;
                for (int j=0;j<n;j++) {
                    s.add(s.get(start + j));
                }
            } else if (op.equals("index")) {
                int n = (int)num(pop(s));
                // An index of 0 duplicates the top item.
                s.add(s.get(s.size() - 1 - n));
            } else if (op.equals("roll")) {
                // The count j is popped first, then n; each of the top n items moves up j places,
                // wrapping around. With n=3 and j=1, a b c becomes c a b.
                int j = (int)num(pop(s));
                int n = (int)num(pop(s));
                if (n > 0) {
                    List<Object> top = new ArrayList<Object>(s.subList(s.size() - n, s.size()));
                    for (int k=0;k<n;k++) {
                        s.set(s.size() - n + (((k + j) % n) + n) % n, top.get(k));
                    }
                }
            } else if (op.equals("true") || op.equals("false")) {
                s.add(Boolean.valueOf(op));
            } else if (op.equals("not")) {
                Object a = pop(s);
                // Negates booleans; numbers get the bitwise complement of their long value.
                s.add(a instanceof Boolean ? (Object)Boolean.valueOf(!((Boolean)a).booleanValue()) : (Object)Double.valueOf(~(long)num(a)));
            } else if (op.equals("and") || op.equals("or") || op.equals("xor")) {
                Object b = pop(s), a = pop(s);
                if (a instanceof Boolean) {
                    boolean x = ((Boolean)a).booleanValue(), y = ((Boolean)b).booleanValue();
                    s.add(Boolean.valueOf(op.equals("and") ? x && y : op.equals("or") ? x || y : x ^ y));
                } else {
                    // Numeric operands are combined as long integers and pushed back as Double.
                    long x = (long)num(a), y = (long)num(b);
                    s.add(Double.valueOf(op.equals("and") ? x & y : op.equals("or") ? x | y : x ^ y));
                }
            } else if (op.equals("eq") || op.equals("ne")) {
                Object b = pop(s), a = pop(s);
                // Booleans compare with equals; anything else compares as a number.
                boolean eq = a instanceof Boolean ? a.equals(b) : num(a) == num(b);
                s.add(Boolean.valueOf(op.equals("eq") ? eq : !eq));
            } else if (op.equals("gt") || op.equals("ge") || op.equals("lt") || op.equals("le")) {
                double b = num(pop(s)), a = num(pop(s));
                s.add(Boolean.valueOf(op.equals("gt") ? a > b : op.equals("ge") ? a >= b : op.equals("lt") ? a < b : a <= b));
            } else {
                // Every other name goes to arithmetic, which throws for names it does not know.
                s.add(Double.valueOf(arithmetic(op, s)));
            }
        }
    }

    private static double arithmetic(String op, List<Object> s) {
        // The second operand is popped first, so "7 2 sub" gives 5.
        if (op.equals("add")) { double b = num(pop(s)); return num(pop(s)) + b; }
        if (op.equals("sub")) { double b = num(pop(s)); return num(pop(s)) - b; }
        if (op.equals("mul")) { double b = num(pop(s)); return num(pop(s)) * b; }
        if (op.equals("div")) { double b = num(pop(s)); return num(pop(s)) / b; }
        if (op.equals("idiv")) { long b = (long)num(pop(s)); return (long)num(pop(s)) / b; }
        if (op.equals("mod")) { long b = (long)num(pop(s)); return (long)num(pop(s)) % b; }
        if (op.equals("exp")) { double b = num(pop(s)); return Math.pow(num(pop(s)), b); }
        // The result is in degrees within 0..360, and the operand popped second is the numerator.
        // "1 0 atan" gives 90.
        if (op.equals("atan")) { double b = num(pop(s)); double d = Math.toDegrees(Math.atan2(num(pop(s)), b)); return d < 0 ? d + 360 : d; }
        // A positive count shifts left; a negative count shifts right, keeping the sign.
        if (op.equals("bitshift")) { int b = (int)num(pop(s)); long a = (long)num(pop(s)); return b >= 0 ? a << b : a >> -b; }
        // The remaining operators take a single operand.
        double a = num(pop(s));
        if (op.equals("neg")) return -a;
        if (op.equals("abs")) return Math.abs(a);
        if (op.equals("ceiling")) return Math.ceil(a);
        if (op.equals("floor")) return Math.floor(a);
        // Rounds halves upward, so -2.5 becomes -2.
        if (op.equals("round")) return Math.floor(a + 0.5);
        if (op.equals("truncate")) return (long)a;
        if (op.equals("sqrt")) return Math.sqrt(a);
        if (op.equals("sin")) return Math.sin(Math.toRadians(a));
        if (op.equals("cos")) return Math.cos(Math.toRadians(a));
        if (op.equals("ln")) return Math.log(a);
        if (op.equals("log")) return Math.log10(a);
        if (op.equals("cvi")) return (long)a;
        if (op.equals("cvr")) return a;
        throw new IllegalStateException("Unknown operator " + op);
    }

    /**
     * The end of the list is the top of the stack.
     */
    private static Object pop(List<Object> s) {
        return s.remove(s.size() - 1);
    }

    private static double num(Object o) {
        return ((Number)o).doubleValue();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDFObject.copy(in, out);
        return out.toByteArray();
    }

    /**
     * Equality is by identity of the dictionary, matching the identity hash code below.
     */
    public boolean equals(Object o) {
        return o instanceof PDFFunction && ((PDFFunction)o).dict == dict;
    }

    public int hashCode() {
        return System.identityHashCode(dict);
    }
}
