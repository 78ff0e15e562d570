package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.util.Arrays;

/**
 * A calibrated RGB color space: each component is raised to its gamma, giving linear RGB, which
 * the inverse of the matrix turns into XYZ relative to the white point, which is then adapted
 * to the D50 white.
 */
final class CalibratedRgbColorSpace extends CalibratedColorSpace {

    private final float[] matrix, gamma, inverseMatrix, adaptation, inverseAdaptation;

    /**
     * @param whitePoint the white point XYZ
     * @param blackPoint the black point XYZ, or null
     * @param matrix the nine values, row by row, of the matrix M that takes XYZ to linear RGB
     * (rgb = M &times; xyz), or null for the identity
     * @param gamma the three gamma values, or null for 1
     */
    CalibratedRgbColorSpace(float[] whitePoint, float[] blackPoint, float[] matrix, float[] gamma) {
        super(ColorSpace.TYPE_RGB, 3, whitePoint, blackPoint);
        this.matrix = matrix != null ? matrix : new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
        this.gamma = gamma != null ? gamma : new float[] { 1, 1, 1 };
        this.inverseMatrix = invert(this.matrix);
        this.adaptation = CalibratedRGBColorSpace.adaptationMatrix(whitePoint, CalibratedRGBColorSpace.D50White);
        this.inverseAdaptation = CalibratedRGBColorSpace.adaptationMatrix(CalibratedRGBColorSpace.D50White, whitePoint);
    }

    /**
     * Return the matrix that takes linear RGB to XYZ, row by row
     */
    float[] getInverseMatrix() {
        return inverseMatrix.clone();
    }

    float[] getGamma() {
        return gamma.clone();
    }

    public float[] toCIEXYZ(float[] v) {
        float[] abc = new float[3];
        for (int i=0;i<3;i++) {
            abc[i] = (float)Math.pow(Math.max(0, Math.min(1, v[i])), gamma[i]);
        }
        return CalibratedRGBColorSpace.multiplyVector(multiply(inverseMatrix, abc), adaptation);
    }

    public float[] fromCIEXYZ(float[] xyz) {
        float[] abc = multiply(matrix, CalibratedRGBColorSpace.multiplyVector(xyz, inverseAdaptation));
        for (int i=0;i<3;i++) {
            abc[i] = (float)Math.pow(Math.max(0, Math.min(1, abc[i])), 1 / gamma[i]);
        }
        return abc;
    }

    public float[] toRGB(float[] v) {
        return CalibratedRGBColorSpace.gammaEncode(toCIEXYZ(v));
    }

    public float[] fromRGB(float[] rgb) {
        return fromCIEXYZ(CalibratedRGBColorSpace.gammaDecode(rgb));
    }

    // The matrix, stored row by row, times the column vector
    private static float[] multiply(float[] m, float[] v) {
        return new float[] {
            m[0]*v[0] + m[1]*v[1] + m[2]*v[2],
            m[3]*v[0] + m[4]*v[1] + m[5]*v[2],
            m[6]*v[0] + m[7]*v[1] + m[8]*v[2],
        };
    }

    // Invert a 3x3 matrix stored row by row
    static float[] invert(float[] m) {
        double det = m[0]*(m[4]*m[8]-m[5]*m[7]) - m[1]*(m[3]*m[8]-m[5]*m[6]) + m[2]*(m[3]*m[7]-m[4]*m[6]);
        return new float[] {
            (float)((m[4]*m[8]-m[5]*m[7])/det), (float)((m[2]*m[7]-m[1]*m[8])/det), (float)((m[1]*m[5]-m[2]*m[4])/det),
            (float)((m[5]*m[6]-m[3]*m[8])/det), (float)((m[0]*m[8]-m[2]*m[6])/det), (float)((m[2]*m[3]-m[0]*m[5])/det),
            (float)((m[3]*m[7]-m[4]*m[6])/det), (float)((m[1]*m[6]-m[0]*m[7])/det), (float)((m[0]*m[4]-m[1]*m[3])/det),
        };
    }

    public boolean equals(Object o) {
        if (o instanceof CalibratedRgbColorSpace) {
            CalibratedRgbColorSpace c = (CalibratedRgbColorSpace)o;
            return CalibratedRGBColorSpace.equalArrays(whitePoint, c.whitePoint) && CalibratedRGBColorSpace.equalArrays(matrix, c.matrix)
                && CalibratedRGBColorSpace.equalArrays(gamma, c.gamma);
        }
        return false;
    }

    public int hashCode() {
        return CalibratedRGBColorSpace.hashArray(whitePoint) ^ Arrays.hashCode(gamma);
    }
}
