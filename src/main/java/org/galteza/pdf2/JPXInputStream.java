/*
 * Picks a JPEG2000 decoder at run time and supplies the colour spaces its decoded samples are read
 * in. createDecoder loads decoder classes by reflection in a fixed order, remembers which ones
 * failed, and falls back to a stream that fails on read. The static helpers map the format's
 * enumerated values to ColorSpace objects, including three YCbCr variants on a shared base that
 * converts only towards RGB, with both float and fixed-point integer paths.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.InputStream;

import org.galteza.pdf2.bitmap.ColorConverter;

abstract class JPXInputStream extends InputStream {
    
    public abstract boolean isBaseline();
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract int getNumComponents();
    public abstract ColorSpace getColorSpace();
    
    /**
     * Returns InputStream rather than JPXInputStream because the fallback is not a JPXInputStream,
     * so callers must check the type before using the image accessors. A decoder is tried only
     * while its flag is null or TRUE; any Throwable, whether the class is absent or its
     * constructor fails on this stream, sets the flag to FALSE and that decoder is skipped on
     * every later call.
     */
    static InputStream createDecoder(InputStream in) {
        InputStream out = null;
        if (out==null && !Boolean.FALSE.equals(githubDecoderAvailable)) {
            try {
                out = (JPXInputStream)Class.forName("org.galteza.pdf2.JPXInputStreamGithub").getConstructor(InputStream.class).newInstance(in);
                githubDecoderAvailable = Boolean.TRUE;
            } catch (Throwable t) {
                githubDecoderAvailable = Boolean.FALSE;
            }
        }

        if (out==null && !Boolean.FALSE.equals(sunDecoderAvailable)) {
            try {
                out = (JPXInputStream)Class.forName("org.galteza.pdf2.JPXInputStreamSun").getConstructor(InputStream.class).newInstance(in);
                sunDecoderAvailable = Boolean.TRUE;
            } catch (Throwable t) {
                sunDecoderAvailable = Boolean.FALSE;
            }
        }
        if (out==null) {
            out = new UnsupportedJPXInputStream();
        }
        return out;
    }

    /**
     * Three states: null means not yet tried, TRUE means loaded once, FALSE means skip.
     */
    private static volatile Boolean sunDecoderAvailable;
    private static volatile Boolean githubDecoderAvailable;

    // Maps a JPX enumerated colour space value to a ColorSpace

    public static ColorSpace createColorSpace(int enumCS) {
        // Unlisted values return null, so callers must handle a missing colour space; the three
        // YCC cases return shared static instances, while the last two cases build a new object on
        // each call.
        switch (enumCS) {
            case 3: return YCBCR;
            case 1: return FULL_YCC;
            case 4: return STUDIO_YCC;

            case 17: return CalibratedRGBColorSpace.getInstance();

            case 12: return CMYKColorSpace.getInstance();
            case 9:  return ColorSpace.getInstance(ColorSpace.CS_PYCC);
            case 16: // sRGB
            case 20: return Color.red.getColorSpace();
            case 21: return new CalibratedRgbColorSpace(CalibratedRGBColorSpace.D50White, null, 
                                                        new float[] { 1.346f, -0.2556f, -0.0511f, -0.5446f,  1.5082f,  0.0205f, 0, 0, 1.2123f }, 
                                                        new float[] { 1.8f, 1.8f, 1.8f });
            case 14: return new LabColorSpace(CalibratedRGBColorSpace.D50White, null, new float[] { -128, 128, -128, 128 });
        }
        return null;
    }
    
    /**
     * Gives a different space for three of the enumerated values and null for any other value.
     */
    public static ColorSpace getDefaultColorSpace(int enumCS) {
        switch (enumCS) {
            case 3: return Color.red.getColorSpace();
            case 1: return CalibratedRGBColorSpace.getInstance();
            case 4: return CMYKColorSpace.getInstance();
        }
        return null;
    }
    
    public static ColorSpace createIndexColorSpace(ColorSpace baseSpace, int bits, byte[] data) {
        return new IndexColorSpace(baseSpace, bits, data);
    }

    private static final ColorSpace YCBCR = new YccColorSpace() {
        public float[] toRGB(float cc[]) {
            float[] rgb = new float[3];
            return ycbcrToRgb(cc[0], cc[1], cc[2], rgb);
        }
        public int[] toRGB(int[] cc, int flags[]) {
            return ycbcrToRgbInt(cc[0], cc[1], cc[2], flags);
        }
    };

    /**
     * Stretches the components to full range before the YCBCR conversion: the float path subtracts
     * 16/255 and divides, and the int path goes through the lookup tables, so each int component
     * must be 0 to 255 or the lookup throws.
     */
    private static final ColorSpace STUDIO_YCC = new YccColorSpace() {
        public float[] toRGB(float cc[]) {
            float[] rgb = new float[3];
            return ycbcrToRgb((cc[0] - 16f / 255f) / 0.85882354f, (cc[1] - 16f / 255f) / 0.8784314f, (cc[2] - 16f / 255f) / 0.8784314f, rgb);
        }
        public int[] toRGB(int[] cc, int flags[]) {
            return ycbcrToRgbInt(lumaLookup[cc[0]], chromaLookup[cc[1]], chromaLookup[cc[2]], flags);
        }
    };

    private static final ColorSpace FULL_YCC = new YccColorSpace() {
        public float[] toRGB(float cc[]) {
            float[] rgb = new float[3];
            return fullYcbcrToRgb((cc[0] - 16f / 255f) / 0.85882354f, (cc[1] - 16f / 255f) / 0.8784314f, (cc[2] - 16f / 255f) / 0.8784314f, rgb);
        }
        public int[] toRGB(int[] cc, int flags[]) {
            return fullYcbcrToRgbInt(lumaLookup[cc[0]], chromaLookup[cc[1]], chromaLookup[cc[2]], flags);
        }
    };

    private static abstract class YccColorSpace extends ColorSpace implements ColorConverter {
        /**
         * Luma is clamped to 16..235 and chroma to 16..240, then stretched to 0..255: luma 16
         * gives 0, and 235 gives 219/0.85882354, which rounds to 255.
         */
        static final int[] lumaLookup = new int[256], chromaLookup = new int[256];
        static {
            for (int i = 0; i < 256; i++) {
                lumaLookup[i] = Math.round((Math.max(16, Math.min(235, i)) - 16f) / 0.85882354f);
                chromaLookup[i] = Math.round((Math.max(16, Math.min(240, i)) - 16f) / 0.8784314f);
            }
        }

        YccColorSpace() {
            super(ColorSpace.TYPE_YCbCr, 3);
        }

        /**
         * Only this direction works; fromCIEXYZ and fromRGB throw, so these spaces decode samples
         * but never encode into them.
         */
        public float[] toCIEXYZ(float[] cc) {
            return CalibratedRGBColorSpace.gammaDecode(toRGB(cc));
        }
        public float[] fromCIEXYZ(float cc[]) {
            throw new UnsupportedOperationException();
        }
        public float[] fromRGB(float rgb[]) {
            throw new UnsupportedOperationException();
        }

        static float[] ycbcrToRgb(float y, float cb, float cr, float[] rgb) {
            // Chroma is centred at 0.5 and 0.701 is 1.402 × 0.5, so the input 0.5, 0.5, 0.5 gives
            // 0.5 in every channel.
            rgb[0] = Math.max(0, Math.min(1, y + 1.402f * cr - 0.701f));
            rgb[1] = Math.max(0, Math.min(1, y - 0.714f * cr - 0.344f * cb + 0.529f));
            rgb[2] = Math.max(0, Math.min(1, y + 1.772f * cb - 0.886f));
            return rgb;
        }

        static float[] fullYcbcrToRgb(float y, float cb, float cr, float[] rgb) {
            rgb[0] = Math.max(0, Math.min(1, y + 1.5748f * cr - 0.7874f));
            rgb[1] = Math.max(0, Math.min(1, y - 0.4681f * cr - 0.1872f * cb + 0.3276f));
            rgb[2] = Math.max(0, Math.min(1, y + 1.8556f * cb - 0.9278f));
            return rgb;
        }

        /**
         * Fixed-point form of ycbcrToRgb, with each constant divided by 65536 giving the float
         * coefficient (91881/65536 ≈ 1.402). For y=cb=cr=128, red is 128 + 179 - 179 = 128. The
         * rgb argument is the output buffer and is returned.
         */
        static int[] ycbcrToRgbInt(int y, int cb, int cr, int[] rgb) {
            rgb[0] = Math.max(0, Math.min(255, y + (( 91881 * cr) >> 16) - 179));
            rgb[1] = Math.max(0, Math.min(255, y - (( 22544 * cb + 46793 * cr) >> 16) + 135));
            rgb[2] = Math.max(0, Math.min(255, y + ((116129 * cb) >> 16) - 226));
            return rgb;
        }
        static int[] fullYcbcrToRgbInt(int y, int cb, int cr, int[] rgb) {
            rgb[0] = Math.max(0, Math.min(255, y + ((103206 * cr) >> 16) - 201));
            rgb[1] = Math.max(0, Math.min(255, y - (( 12268 * cb + 30677 * cr) >> 16) + 83));
            rgb[2] = Math.max(0, Math.min(255, y + ((121608 * cb) >> 16) - 237));
            return rgb;
        }
    }

}
