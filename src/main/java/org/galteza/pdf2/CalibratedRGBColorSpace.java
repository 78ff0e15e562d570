/*
 * Models a one-component gray color space in which a value is raised to a gamma, scaled by a white
 * point, adapted to D50 and then encoded to RGB. The constructor precomputes XYZ, RGB and 0-255
 * integer RGB for all 256 byte levels. Conversions of values on that grid are table lookups, and
 * the formulas serve as fallback. Static helpers supply row-vector matrix products, Bradford
 * adaptation, the RGB transfer curves, L*a*b* conversion and color-difference measures.
 * averageColorDifference samples those measures over a grid of colors.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import org.galteza.pdf2.bitmap.ColorConverter;

final class CalibratedRGBColorSpace extends ColorSpace implements ColorConverter {

    static final float[] D65White = new float[]{0.95047f,1.00000f,1.08883f};
    /**
     * Y is 1 here. fromCIEXYZ takes the adapted Y as linear gray without dividing by the white
     * point's Y, which matches only while that Y is 1.
     */
    static final float[] D50White = new float[]{0.96420f,1.00000f,0.82490f};
    /**
     * Both RGB matrices are row-major and multiplyVector applies them as a row vector times the
     * matrix, so each column produces one output component.
     */
    static final float[] rgbToXYZMatrix = new float[]{
        0.43606f, 0.22245f, 0.01390f,
        0.38515f, 0.71693f, 0.09708f,
        0.14309f, 0.06063f, 0.71400f,
    };
    static final float[] xyzToRGBMatrix = new float[]{
        3.1338f, -0.9785f, 0.0720f,
        -1.6171f, 1.9160f, -0.2290f,
        -0.4907f, 0.0334f, 1.4056f,        
    };
    private static final float[] bradfordMatrix = new float[] {
        0.89510f, -0.75020f, 0.03890f,
        0.26640f, 1.71350f, -0.06850f,
        -0.16140f, 0.03670f, 1.02960f,
    };
    private static final float[] bradfordInverse = new float[] {
        0.986993f, 0.432305f, -0.008529f,
        -0.147054f, 0.51836f, 0.040043f,
        0.159963f, 0.049291f, 0.968487f,
    };
    /**
     * Shared default space with a D50 white point and gamma 2.2. It must be created before black
     * and white below, because static initializers run in order and those call getInstance.
     */
    private static final CalibratedRGBColorSpace instance = new CalibratedRGBColorSpace(D50White, null, 2.2f);    
    static final Color black = new Color(getInstance(), new float[]{0}, 1);
    static final Color white = new Color(getInstance(), new float[]{1}, 1);

    static CalibratedRGBColorSpace getInstance() {
        return instance;
    }

    private final float[] whitePoint;
    /**
     * Bradford matrices that map whitePoint to D50 and back, computed once in the constructor.
     */
    private final float[] whiteAdaptation, inverseWhiteAdaptation;
    private final float gamma;
    private final float[][] rgbTable; // indexed by byte gray, output is gamma-encoded RGB color
    private final float[][] xyzTable; // indexed by byte gray, output is XYZ adapted to D50
    private final int[][] rgbIndexTable; // indexed by byte gray, output is RGB components as 0-255 ints

    CalibratedRGBColorSpace(float[] whitePoint, float[] blackPoint, float gamma) {
        super(ColorSpace.TYPE_GRAY, 1);
        this.whitePoint = whitePoint;
        this.gamma = gamma;
        // These are built before the table loop because toCIEXYZ, called inside it, needs
        // whiteAdaptation.
        whiteAdaptation = adaptationMatrix(whitePoint, D50White);
        inverseWhiteAdaptation = adaptationMatrix(D50White, whitePoint);

        // Build a lookup table of multiplying by the gamma, and the whitePoint and back again                        
        rgbTable = new float[256][];
        rgbIndexTable = new int[256][];
        // During this loop xyzTable is still null, so toCIEXYZ computes each entry by formula
        // rather than reading a half-filled table.
        float[][] tempTable = new float[256][];

        for (int i=0;i<256;i++) {
            tempTable[i] = toCIEXYZ(new float[]{i/255f});
            rgbTable[i] = gammaEncode(tempTable[i]);
            rgbIndexTable[i] = new int[3];
            for (int j=0;j<3;j++) {
                // Rounds to nearest: a component of 0.7354 gives 187.53, plus 0.5 is 188.03,
                // truncated to 188.
                rgbIndexTable[i][j] = (int)((rgbTable[i][j]*255f) + 0.5f);
            }
        }
        // Pins level 0 to exact zero XYZ and black RGB, and level 255 to RGB white, removing
        // rounding error at the ends. rgbIndexTable was already filled and keeps its computed
        // values.
        for (int j=0;j<3;j++) {
            tempTable[0][j] = 0;
            rgbTable[0][j] = 0;
            rgbTable[255][j] = 1;
        }
        xyzTable = tempTable;
    }

    /**
     * Inverse of toCIEXYZ: it adapts from D50 back to the space's own white point, takes Y as
     * linear gray and undoes the gamma. With gamma 2.2, a Y of about 0.2176 returns about 0.5.
     */
    public float[] fromCIEXYZ(float[] colorvalue) {
        colorvalue = multiplyVector(colorvalue, inverseWhiteAdaptation);
        float gray = colorvalue[1];
        gray = (float)Math.pow(gray, 1/gamma);
        return new float[]{gray};
    }

    public float[] toCIEXYZ(float[] colorvalue) {
        // Inputs are clamped to 0..1 and scaled to the byte grid. A value within 0.01 of a whole
        // step, such as 0.2 giving 51.0, is served from the table, while 0.5 giving 127.5 falls
        // through to the formula. Table hits return the shared row, so callers must not modify the
        // result.
        float v = Math.max(Math.min(colorvalue[0],1f),0f)*255f;
        int vi = (int)(v + 0.5f);
        if (xyzTable != null && Math.abs(v-vi) < 0.01) {
            return xyzTable[vi];
        }

        // Linear gray is v/255 raised to gamma, scaled by the white point and then adapted to D50.
        float g = (float)Math.pow(v/255f, gamma);
        float[] rv = new float[] { g*whitePoint[0], g*whitePoint[1], g*whitePoint[2] };
        rv = multiplyVector(rv, whiteAdaptation);
        return rv;
    }

    /**
     * Reads the three inputs as encoded RGB and decodes them to XYZ, then keeps only the luminance
     * path of fromCIEXYZ.
     */
    public float[] fromRGB(float[] rgbvalue) {
        return fromCIEXYZ(gammaDecode(rgbvalue));
    }

    public float[] toRGB(float[] colorvalue) {
        float v = Math.max(Math.min(colorvalue[0],1f),0f)*255f;
        int vi = (int)(v + 0.5f);
        // Same grid test as toCIEXYZ, and the returned table row is likewise shared and must not
        // be altered.
        if (Math.abs(v-vi) < 0.01) {
            return rgbTable[vi];
        }

        float[] rgb = toCIEXYZ(colorvalue);
        return gammaEncode(rgb);
    }
    
    /**
     * colorvalue[0] must lie in 0..255 and intoarray must hold at least three ints. The result is
     * written into intoarray and also returned.
     */
    public int[] toRGB(int[] colorvalue, int[] intoarray) {
        intoarray[0] = rgbIndexTable[colorvalue[0]][0];
        intoarray[1] = rgbIndexTable[colorvalue[0]][1];
        intoarray[2] = rgbIndexTable[colorvalue[0]][2];
        return intoarray;
    }

    static Color grayColor(float v) {
        // Exact 0 and 1 reuse the cached black and white, and every other value builds a new Color
        // in the default space.
        if (v == 0) {
            return black;
        } else if (v == 1) {
            return white;
        } else {
            return new Color(instance, new float[]{v}, 1);
        }
    }

    float[] getWhitePoint() {
        // Returns a copy so callers cannot change the white point used by equals, hashCode and the
        // conversions.
        float[] p = new float[whitePoint.length];
        System.arraycopy(whitePoint, 0, p, 0, p.length);
        return p;
    }

    float getGamma() {
        return gamma;
    }

    static float[] multiplyVector(float[] vector, float[] matrix) {
        // Treats vector as a row and matrix as row-major and returns vector times matrix. Output i
        // is the dot product with column i, so matrix[0], [3] and [6] feed rv[0].
        float[] rv = new float[3];
        rv[0] = (vector[0]*matrix[0]) + (vector[1]*matrix[3]) + (vector[2]*matrix[6]);
        rv[1] = (vector[0]*matrix[1]) + (vector[1]*matrix[4]) + (vector[2]*matrix[7]);
        rv[2] = (vector[0]*matrix[2]) + (vector[1]*matrix[5]) + (vector[2]*matrix[8]);
        return rv;
    }
        
    /*
     * Multiplies two 3x3 matrices, returning "m1 * m2".
     */
    static float[] multiplyMatrix(float[] m1, float[] m2) {
        // Element r*3+c of the result is row r of m1 dotted with column c of m2.
        float[] r = new float[9];
        r[0] = (m1[0]*m2[0]) + (m1[1]*m2[3]) + (m1[2]*m2[6]);
        r[1] = (m1[0]*m2[1]) + (m1[1]*m2[4]) + (m1[2]*m2[7]);
        r[2] = (m1[0]*m2[2]) + (m1[1]*m2[5]) + (m1[2]*m2[8]);
        r[3] = (m1[3]*m2[0]) + (m1[4]*m2[3]) + (m1[5]*m2[6]);
        r[4] = (m1[3]*m2[1]) + (m1[4]*m2[4]) + (m1[5]*m2[7]);
        r[5] = (m1[3]*m2[2]) + (m1[4]*m2[5]) + (m1[5]*m2[8]);
        r[6] = (m1[6]*m2[0]) + (m1[7]*m2[3]) + (m1[8]*m2[6]);
        r[7] = (m1[6]*m2[1]) + (m1[7]*m2[4]) + (m1[8]*m2[7]);
        r[8] = (m1[6]*m2[2]) + (m1[7]*m2[5]) + (m1[8]*m2[8]);
        return r;
    }
    
    /**
     * Returns B·D·B⁻¹, where B is the Bradford matrix and D is the diagonal of cone-response
     * ratios. Applied to a row vector, it moves into cone space, scales, and moves back. So
     * whitePoint1 maps to about whitePoint2, and equal white points give about the identity.
     */
    static final float[] adaptationMatrix(float[] whitePoint1, float[] whitePoint2) {
        float[] cone1 = multiplyVector(whitePoint1, bradfordMatrix);
        float[] cone2 = multiplyVector(whitePoint2, bradfordMatrix);
        float[] d = new float[] {
            cone2[0]/cone1[0], 0f,0f,
            0f,cone2[1]/cone1[1],0f,
            0f,0f,cone2[2]/cone1[2]};
        return multiplyMatrix(multiplyMatrix(bradfordMatrix, d), bradfordInverse);
    }

    /**
     * Converts XYZ to linear RGB, then encodes each channel. Values at or above 1 become 1 and
     * values at or below 0 become 0. Values up to 0.0031308 are multiplied by 12.92, and the rest
     * use 1.055·x^(1/2.4)−0.055, so 0.5 encodes to about 0.735.
     */
    static final float[] gammaEncode(float[] rgb) {
        rgb = multiplyVector(rgb, xyzToRGBMatrix);
        for (int j=0;j<3;j++) {
            if (rgb[j] >= 1) {
                rgb[j] = 1;
            } else if (rgb[j] > 0.0031308) {
                rgb[j] = (float)(1.055 * Math.pow(rgb[j],0.4166666666666667) - 0.055);
            } else if (rgb[j] <= 0) {
                rgb[j] = 0;
            } else {
                rgb[j] = (float)(rgb[j] * 12.92);
            }
        }
        return rgb;
    }
    
    /**
     * Inverse curve of gammaEncode on clamped inputs, so 0.5 decodes to about 0.214. The
     * intermediate array holds linear RGB, which the matrix turns into XYZ.
     */
    static final float[] gammaDecode(float[] rgb) {
        float[] xyz = new float[3];
        for (int j=0;j<3;j++) {
            if (rgb[j] >= 1) {
                xyz[j] = 1;
            } else if (rgb[j] > 0.04045) {
                xyz[j] = (float)Math.pow((rgb[j] + 0.055)/1.055, 2.4);
            } else if (rgb[j] <= 0) {
                xyz[j] = 0;
            } else {
                xyz[j] = rgb[j] / 12.92f;
            }
        }
        return multiplyVector(xyz, rgbToXYZMatrix);
    }

    /**
     * Two nulls are equal. Otherwise elements match when their difference times 10000 rounds to
     * zero, so 0.96420 and 0.96423 are equal but 0.96420 and 0.96430 are not.
     */
    static boolean equalArrays(float[] a, float[] b) {
        if (a == null && b == null) {
            return true;
        } else if (a == null || b == null || a.length != b.length) {
            return false;
        } else {
            for (int i=0;i<a.length;i++) {
                if (Math.round(a[i]*10000 - b[i]*10000) != 0) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Rounds each element to four decimals, rotates it left by its index and sums. At index 0,
     * Java masks the shift distance of 32 to 0, so that element is added unchanged. A null array
     * hashes to 0.
     */
    static int hashArray(float[] a) {
        int rv = 0;
        if (a != null) {
            for (int i=0;i<a.length;i++) {
                int j = Math.round(a[i]*10000);
                rv += (j << i) | (j >>> (32-i)); 
            }
        }
        return rv;
    }
    
    /**
     * Two spaces are equal when their white points and gammas agree to the tolerance of
     * equalArrays; nothing else is compared.
     */
    public boolean equals(Object obj) {
        if (obj instanceof CalibratedRGBColorSpace) {
            CalibratedRGBColorSpace that = (CalibratedRGBColorSpace)obj;
            return obj == this || (equalArrays(this.whitePoint, that.whitePoint) && 
                                   Math.round(this.gamma*10000 - that.gamma*10000) == 0);
        } else {
            return false;
        }
    }
 
    public int hashCode() {
        int a = hashArray(whitePoint);
        // Gamma is rounded to four decimals, then its halves are swapped before being mixed into
        // the white point hash.
        int b = (int)(gamma*10000 + 0.5f);
        return a ^ (b << 16) ^ (b >>> 16);
    }
    
    /**
     * Converts XYZ to L*, a*, b* relative to whitePoint. Ratios above 0.00885645 use a cube root
     * and smaller ones a linear segment. The white point itself gives L*=100, a*=0, b*=0.
     */
    static float[] toLab(float[] xyzvalue, float[] whitePoint) {
        float x = xyzvalue[0] / whitePoint[0];
        float y = xyzvalue[1] / whitePoint[1];
        float z = xyzvalue[2] / whitePoint[2];
        double fx, fy, fz;
        
        if (x > 0.00885645) {
            fx = Math.pow(x, 1/3.0);
        } else {
            fx = (7.7869 * x) + 0.13793103;
        }
        if (y > 0.00885645) {
            fy = Math.pow(y, 1/3.0);
        } else {
            fy = (7.7869 * y) + 0.13793103;
        }
        if (z > 0.00885645) {
            fz = Math.pow(z, 1/3.0);
        } else {
            fz = (7.7869 * z) + 0.13793103;
        }
        return new float[]{(float)((116*fy) - 16), (float)(500*(fx-fy)), (float)(200*(fy-fz))};
    }
    
    static double colorDifference(ColorSpace cs1, float[] cv1, ColorSpace cs2, float[] cv2, int algo) {
        /*
         * Keep the algorithms in order of simplicity
         */
        float[] rgb1 = cs1.toCIEXYZ(cv1);
        float[] rgb2 = cs2.toCIEXYZ(cv2);
        rgb1 = toLab(rgb1, CalibratedRGBColorSpace.D50White);
        rgb2 = toLab(rgb2, CalibratedRGBColorSpace.D50White);
        if (algo==0) {
            // L*a*b*
            float dl = rgb2[0]-rgb1[0];
            float da = rgb2[1]-rgb1[1];
            float db = rgb2[2]-rgb1[2];
            return Math.sqrt(dl*dl + da*da + db*db);
        } else if (algo == 1) {
            // CIE94
            float c1 = (float)(Math.sqrt(rgb1[1]*rgb1[1] + rgb1[2]*rgb1[2]));
            float c2 = (float)(Math.sqrt(rgb2[1]*rgb2[1] + rgb2[2]*rgb2[2]));                
            float dl = rgb2[0]-rgb1[0];
            float dc = c1-c2;
            float da = rgb2[1]-rgb1[1];
            float db = rgb2[2]-rgb1[2];
            // Rounding can make the squared hue term slightly negative, so it is floored at zero
            // before the square root.
            float dh = (float)Math.sqrt(Math.max(0,da*da + db*db - dc*dc));
            // Both weights use the chroma of the first color only.
            dc = dc / (1+c1*0.045f);
            dh = dh / (1+c1*0.015f);
            return Math.sqrt(dl*dl + dc*dc + dh*dh);
        } else if (algo == 2) {
            // CIEDE2000
            double binc1 = Math.sqrt(rgb1[1]*rgb1[1] + rgb1[2]*rgb1[2]);
            double binc2 = Math.sqrt(rgb2[1]*rgb2[1] + rgb2[2]*rgb2[2]);
            double binca = (binc1 + binc2)/2;
            double g = 0.5 * (1 - Math.sqrt(Math.pow(binca,7)/(Math.pow(binca,7)+Math.pow(25,7))));
            double a1prime = (1+g)*rgb1[1];
            double a2prime = (1+g)*rgb2[1];
            double c1prime = Math.sqrt((a1prime*a1prime) + (rgb1[2]*rgb1[2]));
            double c2prime = Math.sqrt((a2prime*a2prime) + (rgb2[2]*rgb2[2]));
            double h1prime = hueAngle(a1prime, rgb1[2]);
            double h2prime = hueAngle(a2prime, rgb2[2]);
            double dlprime = rgb2[0] - rgb1[0];
            double dcprime = c2prime - c1prime;
            double dhprime;
            // If either chroma is zero, the hue contributes no difference. Otherwise the hue
            // difference is wrapped into -180..180, so hues 350 and 10 give 20.
            if (c1prime * c2prime == 0f) {
                dhprime = 0.0;
            } else if (Math.abs(h2prime-h1prime) <= 180) {
                dhprime = h2prime - h1prime;
            } else if (h2prime-h1prime > 180) {
                dhprime = (h2prime-h1prime) - 360;
            } else {
                dhprime = (h2prime-h1prime) + 360;
            }
            dhprime = 2*Math.sqrt(c1prime * c2prime)*Math.sin(Math.PI/180 * (dhprime/2));
            
            double meanlprime = (rgb1[0] + rgb2[0]) / 2f;
            double meancprime = (c1prime + c2prime) / 2f;
            double meanhprime;
            // A zero chroma means a' and b are both zero, which hueAngle maps to 0, so the sum
            // equals the other hue. Otherwise hues more than 180 apart are averaged across 0: 350
            // and 10 sum to 360, giving (360-360)/2 = 0.
            if (c1prime*c2prime == 0) {
                meanhprime = h1prime + h2prime;
            } else if (Math.abs(h1prime-h2prime) > 180) {
                if (h2prime + h1prime < 360) {
                    meanhprime = (h1prime + h2prime + 360)/2;
                } else {
                    meanhprime = (h1prime + h2prime - 360)/2;
                }
            } else {
                meanhprime = (h1prime + h2prime)/2;
            }
            double t = 1 - 0.17 * Math.cos(Math.PI/180 * (meanhprime - 30))
                       + 0.24 * Math.cos(Math.PI/180 * (2 * meanhprime))
                       + 0.32 * Math.cos(Math.PI/180 * (3 * meanhprime + 6))
                       - 0.20 * Math.cos(Math.PI/180 * (4 * meanhprime - 63));
            double dtheta = 30 * Math.exp(-((meanhprime-275)/25)*((meanhprime-275)/25));
            double rc = 2*(Math.sqrt(Math.pow(meancprime,7)/(Math.pow(meancprime,7)+Math.pow(25,7))));
            double sl = 1 + ((0.015 * ((meanlprime-50) * (meanlprime-50)))/(Math.sqrt(20+((meanlprime-50) * (meanlprime-50)))));
            double sc = 1+0.045*meancprime;
            double sh = 1+0.015*meancprime*t;
            double rt = -Math.sin(Math.PI/180 * (2 * dtheta)) * rc;
            dlprime = dlprime / sl;
            dcprime = dcprime / sc;
            dhprime = dhprime / sh;
            return Math.sqrt(dlprime*dlprime + dcprime*dcprime + dhprime*dhprime 
                                + (rt*dcprime*dhprime));
        }
        throw new IllegalArgumentException("algo="+algo);
    }

    /**
     * Returns the hue in degrees within 0..360. Axis cases come first so atan never divides by
     * zero, and both inputs zero count as 0. Otherwise the atan result is shifted by quadrant, so
     * a=-1, b=1 gives 180-45 = 135 and a=1, b=-1 gives 360-45 = 315.
     */
    private static double hueAngle(double dap, double dbp) {
        if (dap >= 0 && dbp == 0) {
            return 0;
        } else if (dap < 0 && dbp == 0) {
            return 180;
        } else if (dap == 0 && dbp > 0) {
            return 90;
        } else if (dap == 0 && dbp < 0) {
            return 270;
        }
        double rv = 0;
        if (dap > 0 && dbp > 0) {
            rv = 0;
        } else if (dap < 0) {
            rv = 180;
        } else if (dap > 0 && dbp < 0) {
            rv = 360;
        }
        rv += (180/Math.PI) * Math.atan(dbp/dap);
        return rv;
    }

    /** Return the average color difference between the color spaces cs1 and cs2, taken over the colors with
     * levels+1 points on each component. Increase the levels to get a better idea of the average, but note
     * there will be ((levels+1)^components) colors calculated in each color space
     */ 
    static double averageColorDifference(ColorSpace cs1, ColorSpace cs2, int levels, int algo) {
        if (cs1.getNumComponents() != cs2.getNumComponents()) {
            throw new IllegalArgumentException("Component number mismatch");
        }
        int components = cs1.getNumComponents();
        double t = 0;
        int c = 0;
        float[] cv = new float[components];
        // Levels 2 with three components sample 3^3 = 27 colors. The same cv array is refilled for
        // each sample and passed to both spaces.
        int valuecount = (int)Math.pow(levels+1,components);
        for (int i=0;i<valuecount;i++) {
            // The digits of i in base levels+1 supply the component values, most significant
            // first, padded with leading zeros to the component count. Levels 2 and i=5 give "12",
            // read as "012", so cv is {0, 0.5, 1}. Integer.toString falls back to base 10 above
            // radix 36, so levels must stay at 35 or below.
            String s = Integer.toString(i, levels+1);
            int pad = components - s.length();
            for (int j=0;j<components;j++) {
                if (j >= pad) {
                    char ch = s.charAt(j - pad);
                    cv[j] = (float)(ch - ((ch <= '9') ? '0' : 'a' - 10)) / levels;
                } else {
                    cv[j] = 0;
                }
            }
            t += CalibratedRGBColorSpace.colorDifference(cs1, cv, cs2, cv, algo);
            c++;
        }
        // c ends equal to valuecount, so this is the mean difference over the grid.
        return t / c;
    }

}
