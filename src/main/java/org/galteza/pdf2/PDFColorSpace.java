package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A PDF color space: the PDF object that names or describes it (a name or an array), and the
 * Java ColorSpace its values are converted with. An Indexed space also has a palette, and its
 * Java ColorSpace is that of its base.
 */
final class PDFColorSpace extends PDFObject {

    /** The sRGB color space */
    static final ColorSpace SRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);

    static final PDFColorSpace GRAY = new PDFColorSpace(PDFName.valueOf("DeviceGray"), DefaultColors.getGray());
    static final PDFColorSpace RGB = new PDFColorSpace(PDFName.valueOf("DeviceRGB"), SRGB);
    static final PDFColorSpace CMYK = new PDFColorSpace(PDFName.valueOf("DeviceCMYK"), CMYKColorSpace.getInstance());

    private final PDFObject object;
    private final ColorSpace colorSpace;
    private final byte[] palette;
    private final boolean calibrated;

    private PDFColorSpace(PDFObject object, ColorSpace colorSpace) {
        this(object, colorSpace, null, false);
    }

    private PDFColorSpace(PDFObject object, ColorSpace colorSpace, byte[] palette, boolean calibrated) {
        this.object = object;
        this.colorSpace = colorSpace;
        this.palette = palette;
        this.calibrated = calibrated;
    }

    /**
     * Create an Indexed color space
     * @param table the palette, one byte per base component per entry
     * @param offset where the palette starts in the table
     * @param n the number of entries in the table
     * @param size the number of entries of the color space, entries after the table's being black
     * @param base the color space of the entries
     */
    PDFColorSpace(byte[] table, int offset, int n, int size, PDFColorSpace base) {
        int ncomp = base.getNumComponents();
        byte[] lookup = new byte[size * ncomp];
        System.arraycopy(table, offset, lookup, 0, Math.min(n, size) * ncomp);
        PDFString s = new PDFString(lookup);
        s.setHex(true);
        PDFArray a = new PDFArray(4);
        a.add(PDFName.valueOf("Indexed"));
        a.add(base.object);
        a.add(new PDFNumber(size - 1));
        a.add(s);
        this.object = a;
        this.colorSpace = base.colorSpace;
        this.palette = lookup;
        this.calibrated = false;
    }

    /**
     * Create a CalRGB color space from the chromaticities of its white point and primaries, and
     * the gamma of its components, as a PNG gives them.
     */
    PDFColorSpace(float whitex, float whitey, float redx, float redy, float greenx, float greeny, float bluex, float bluey, float gamma) {
        float[] white = new float[] { whitex / whitey, 1, (1 - whitex - whitey) / whitey };
        // Columns are the xyz of each primary; scale each so the three add up to the white
        float[] primaries = new float[] {
            redx, greenx, bluex,
            redy, greeny, bluey,
            1 - redx - redy, 1 - greenx - greeny, 1 - bluex - bluey,
        };
        float[] inv = CalibratedRgbColorSpace.invert(primaries);
        float[] scale = new float[3];
        for (int i=0;i<3;i++) {
            scale[i] = inv[i*3] * white[0] + inv[i*3+1] * white[1] + inv[i*3+2] * white[2];
        }
        float[] rgbToXyz = new float[9];
        for (int i=0;i<9;i++) {
            rgbToXyz[i] = primaries[i] * scale[i % 3];
        }
        float[] gammas = new float[] { gamma, gamma, gamma };
        this.colorSpace = new CalibratedRgbColorSpace(white, null, CalibratedRgbColorSpace.invert(rgbToXyz), gammas);
        this.object = calRGB(white, gammas, rgbToXyz);
        this.palette = null;
        this.calibrated = true;
    }

    private static PDFArray array(float[] f) {
        PDFArray a = new PDFArray(f.length);
        for (int i=0;i<f.length;i++) {
            a.add(new PDFNumber(f[i]));
        }
        return a;
    }

    // The CalRGB array; the PDF Matrix is the transpose of the matrix from RGB to XYZ
    private static PDFArray calRGB(float[] white, float[] gamma, float[] rgbToXyz) {
        PDFDictionary d = new PDFDictionary();
        d.put("WhitePoint", array(white));
        d.put("Gamma", array(gamma));
        d.put("Matrix", array(new float[] {
            rgbToXyz[0], rgbToXyz[3], rgbToXyz[6],
            rgbToXyz[1], rgbToXyz[4], rgbToXyz[7],
            rgbToXyz[2], rgbToXyz[5], rgbToXyz[8],
        }));
        PDFArray a = new PDFArray(2);
        a.add(PDFName.valueOf("CalRGB"));
        a.add(d);
        return a;
    }

    /**
     * Return the PDFColorSpace for a Java ColorSpace
     */
    static PDFColorSpace fromColorSpace(ColorSpace cs) {
        if (cs == SRGB || cs.isCS_sRGB()) {
            return RGB;
        } else if (cs == GRAY.colorSpace || cs == ColorSpace.getInstance(ColorSpace.CS_GRAY)) {
            return GRAY;
        } else if (cs instanceof CMYKColorSpace) {
            return CMYK;
        } else if (cs instanceof CalibratedRGBColorSpace) {
            CalibratedRGBColorSpace c = (CalibratedRGBColorSpace)cs;
            PDFDictionary d = new PDFDictionary();
            d.put("WhitePoint", array(c.getWhitePoint()));
            d.put("Gamma", new PDFNumber(c.getGamma()));
            PDFArray a = new PDFArray(2);
            a.add(PDFName.valueOf("CalGray"));
            a.add(d);
            return new PDFColorSpace(a, cs, null, true);
        } else if (cs instanceof CalibratedRgbColorSpace) {
            CalibratedRgbColorSpace c = (CalibratedRgbColorSpace)cs;
            return new PDFColorSpace(calRGB(c.getWhitePoint(), c.getGamma(), c.getInverseMatrix()), cs, null, true);
        } else if (cs instanceof LabColorSpace) {
            LabColorSpace c = (LabColorSpace)cs;
            PDFDictionary d = new PDFDictionary();
            d.put("WhitePoint", array(c.getWhitePoint()));
            d.put("Range", array(c.getRange()));
            PDFArray a = new PDFArray(2);
            a.add(PDFName.valueOf("Lab"));
            a.add(d);
            return new PDFColorSpace(a, cs);
        } else if (cs instanceof DeviceNColorSpace) {
            DeviceNColorSpace c = (DeviceNColorSpace)cs;
            PDFArray names = new PDFArray(c.getNumComponents());
            for (int i=0;i<c.getNumComponents();i++) {
                names.add(PDFName.valueOf(c.getName(i)));
            }
            PDFArray a = new PDFArray(4);
            a.add(PDFName.valueOf("DeviceN"));
            a.add(names);
            a.add(fromColorSpace(c.getFallbackColorSpace()).object);
            a.add(c.getTintTransform().getDictionary());
            return new PDFColorSpace(a, cs);
        } else if (cs instanceof ICC_ColorSpace) {
            ICC_ColorSpace c = (ICC_ColorSpace)cs;
            PDFStream s = new PDFStream();
            s.put("N", new PDFNumber(c.getNumComponents()));
            s.put("Alternate", device(c.getNumComponents()).object);
            s.setData(c.getProfile().getData());
            PDFArray a = new PDFArray(2);
            a.add(PDFName.valueOf("ICCBased"));
            a.add(s);
            return new PDFColorSpace(a, cs, null, c.getType() == ColorSpace.TYPE_RGB || c.getType() == ColorSpace.TYPE_GRAY);
        }
        return device(cs.getNumComponents());
    }

    // The device space with the given number of components
    private static PDFColorSpace device(int n) {
        return n == 1 ? GRAY : n == 4 ? CMYK : RGB;
    }

    /**
     * Return the PDFColorSpace for a PDF color space object: a name or an array
     */
    static PDFColorSpace parse(PDFObject o) {
        if (o instanceof PdfIndirectReference) {
            o = ((PdfIndirectReference)o).resolve();
        }
        if (o instanceof PDFColorSpace) {
            return (PDFColorSpace)o;
        }
        if (o instanceof PDFName) {
            String name = ((PDFName)o).getValue();
            if (name.equals("DeviceGray") || name.equals("G")) {
                return GRAY;
            } else if (name.equals("DeviceRGB") || name.equals("RGB")) {
                return RGB;
            } else if (name.equals("DeviceCMYK") || name.equals("CMYK")) {
                return CMYK;
            }
            throw new IllegalArgumentException("Unknown color space " + name);
        }
        if (!(o instanceof PDFArray)) {
            throw new IllegalArgumentException("Invalid color space " + o);
        }
        PDFArray a = (PDFArray)o;
        String name = a.getName(0).getValue();
        if (a.size() == 1) {
            return parse(a.get(0));
        } else if (name.equals("Indexed") || name.equals("I")) {
            PDFColorSpace base = parse(a.get(1));
            int size = a.getNumber(2).intValue() + 1;
            PDFObject lookup = a.get(3);
            byte[] table;
            if (lookup instanceof PDFStream) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(((PDFStream)lookup).getInputStream(), out);
                    table = out.toByteArray();
                } catch (IOException e) {
                    throw wrapException(e);
                }
            } else {
                table = ((PDFString)lookup).getBytes();
            }
            byte[] palette = new byte[size * base.getNumComponents()];
            System.arraycopy(table, 0, palette, 0, Math.min(table.length, palette.length));
            return new PDFColorSpace(a, base.colorSpace, palette, false);
        } else if (name.equals("ICCBased")) {
            PDFStream s = a.getStream(1);
            int n = s.getNumber("N").intValue();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(s.getInputStream(), out);
                ICC_ColorSpace cs = new ICC_ColorSpace(ICC_Profile.getInstance(out.toByteArray()));
                return new PDFColorSpace(a, cs, null, n != 4);
            } catch (Exception e) {
                return new PDFColorSpace(a, s.has("Alternate") ? parse(s.get("Alternate")).colorSpace : device(n).colorSpace);
            }
        } else if (name.equals("CalGray")) {
            PDFDictionary d = a.getDictionary(1);
            PDFNumber gamma = d.getNumber("Gamma");
            return new PDFColorSpace(a, new CalibratedRGBColorSpace(PDFFunction.floats(d.getArray("WhitePoint")), PDFFunction.floats(d.getArray("BlackPoint")), gamma == null ? 1 : gamma.floatValue()), null, true);
        } else if (name.equals("CalRGB")) {
            PDFDictionary d = a.getDictionary(1);
            float[] m = PDFFunction.floats(d.getArray("Matrix"));
            float[] xyzToRgb = null;
            if (m != null) {
                xyzToRgb = CalibratedRgbColorSpace.invert(new float[] { m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8] });
            }
            return new PDFColorSpace(a, new CalibratedRgbColorSpace(PDFFunction.floats(d.getArray("WhitePoint")), PDFFunction.floats(d.getArray("BlackPoint")), xyzToRgb, PDFFunction.floats(d.getArray("Gamma"))), null, true);
        } else if (name.equals("Lab")) {
            PDFDictionary d = a.getDictionary(1);
            return new PDFColorSpace(a, new LabColorSpace(PDFFunction.floats(d.getArray("WhitePoint")), PDFFunction.floats(d.getArray("BlackPoint")), PDFFunction.floats(d.getArray("Range"))));
        } else if (name.equals("Separation") || name.equals("DeviceN")) {
            String[] names;
            if (name.equals("Separation")) {
                names = new String[] { a.getName(1).getValue() };
            } else {
                PDFArray n = a.getArray(1);
                names = new String[n.size()];
                for (int i=0;i<names.length;i++) {
                    names[i] = n.getName(i).getValue();
                }
            }
            ColorSpace alternate = parse(a.get(2)).colorSpace;
            return new PDFColorSpace(a, new DeviceNColorSpace(names, alternate, new PDFFunction(a.getDictionary(3))));
        }
        throw new IllegalArgumentException("Unknown color space " + name);
    }

    /**
     * Return the PDF object of this color space: a name or an array
     */
    PDFObject getObject() {
        return object;
    }

    /**
     * Return the Java ColorSpace of the values; for an Indexed space, that of the palette entries
     */
    ColorSpace getColorSpace() {
        return colorSpace;
    }

    /**
     * Return the palette of an Indexed space, one byte per base component per entry, or null
     */
    byte[] getPalette() {
        return palette;
    }

    /**
     * The number of components of a value: 1 for an Indexed space
     */
    int getNumComponents() {
        return palette != null ? 1 : colorSpace.getNumComponents();
    }

    boolean isIndexed() {
        return palette != null;
    }

    /**
     * Return true for a calibrated gray or RGB space, which may be drawn as sRGB
     */
    boolean isCalibrated() {
        return calibrated;
    }

    // Return the gray of a two-entry palette entry: 0 black, 1 white, -1 neither
    private int paletteGray(int i) {
        int n = colorSpace.getNumComponents();
        if (n != 1 && n != 3) {
            return -1;
        }
        int v = palette[i*n] & 0xFF;
        for (int j=1;j<n;j++) {
            if ((palette[i*n+j] & 0xFF) != v) {
                return -1;
            }
        }
        return v == 0 ? 0 : v == 255 ? 1 : -1;
    }

    /**
     * Return true if 1-bit values in this space can be drawn as DeviceGray: a gray space, or a
     * two-entry palette of black then white
     */
    boolean isGrayCompatible() {
        if (palette == null) {
            return colorSpace.getNumComponents() == 1 && !(colorSpace instanceof DeviceNColorSpace);
        }
        return palette.length == colorSpace.getNumComponents() * 2 && paletteGray(0) == 0 && paletteGray(1) == 1;
    }

    /**
     * Return true if this is a two-entry palette of white then black
     */
    boolean isInvertedGray() {
        return palette != null && palette.length == colorSpace.getNumComponents() * 2 && paletteGray(0) == 1 && paletteGray(1) == 0;
    }

    /**
     * Record in the profile the PDF version this color space needs: 1.2 for Separation, 1.3
     * for DeviceN and ICCBased, 1.5 for an ICC profile of version 4. The base of an Indexed space
     * is checked too.
     */
    void checkFeatures(OutputProfile target) {
        if (!(object instanceof PDFArray)) {
            return;
        }
        PDFArray a = (PDFArray)object;
        String name = a.getName(0).getValue();
        if (name.equals("Indexed") || name.equals("I")) {
            parse(a.get(1)).checkFeatures(target);
        } else if (name.equals("Separation")) {
            target.addFeature(OutputProfile.Feature.PDFVersion12);
        } else if (name.equals("DeviceN")) {
            target.addFeature(OutputProfile.Feature.PDFVersion13);
        } else if (name.equals("ICCBased")) {
            target.addFeature(OutputProfile.Feature.PDFVersion13);
            if (colorSpace instanceof ICC_ColorSpace && ((ICC_ColorSpace)colorSpace).getProfile().getMajorVersion() >= 4) {
                target.addFeature(OutputProfile.Feature.PDFVersion15);
            }
        }
    }

    void write(PDFWriter writer, OutputStream out, EncryptionHandler eh, int num, int gen) throws IOException {
        writeValue(object, writer, out, eh, num, gen);
    }

    public boolean equals(Object o) {
        return o instanceof PDFColorSpace && ((PDFColorSpace)o).object.equals(object);
    }

    public int hashCode() {
        return object.hashCode();
    }

    public String toString() {
        return object.toString();
    }
}
