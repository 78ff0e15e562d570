package org.galteza.tiff;

import java.util.HashMap;
import java.util.Map;

/**
 * A TIFF tag: its numeric id and the field type its values are written with
 * (1 BYTE, 2 ASCII, 3 SHORT, 4 LONG, 5 RATIONAL, 7 UNDEFINED). Tags sort by id, the order
 * they take in an IFD.
 */
public final class Tag implements Comparable<Tag> {

    private static final Map<Integer,Tag> known = new HashMap<Integer,Tag>();

    public static final Tag NewSubFileType = new Tag("NewSubFileType", 254, 4);
    public static final Tag ImageWidth = new Tag("ImageWidth", 256, 4);
    public static final Tag ImageLength = new Tag("ImageLength", 257, 4);
    public static final Tag BitsPerSample = new Tag("BitsPerSample", 258, 3);
    public static final Tag Compression = new Tag("Compression", 259, 3);
    public static final Tag PhotometricInterpretation = new Tag("PhotometricInterpretation", 262, 3);
    public static final Tag FillOrder = new Tag("FillOrder", 266, 3);
    public static final Tag StripOffsets = new Tag("StripOffsets", 273, 4);
    public static final Tag SamplesPerPixel = new Tag("SamplesPerPixel", 277, 3);
    public static final Tag RowsPerStrip = new Tag("RowsPerStrip", 278, 4);
    public static final Tag StripByteCounts = new Tag("StripByteCounts", 279, 4);
    public static final Tag XResolution = new Tag("XResolution", 282, 5);
    public static final Tag YResolution = new Tag("YResolution", 283, 5);
    public static final Tag PlanarConfiguration = new Tag("PlanarConfiguration", 284, 3);
    public static final Tag T4Options = new Tag("T4Options", 292, 4);
    public static final Tag T6Options = new Tag("T6Options", 293, 4);
    public static final Tag ResolutionUnit = new Tag("ResolutionUnit", 296, 3);
    public static final Tag Predictor = new Tag("Predictor", 317, 3);
    public static final Tag ColorMap = new Tag("ColorMap", 320, 3);
    public static final Tag ExtraSamples = new Tag("ExtraSamples", 338, 3);
    public static final Tag ClipPath = new Tag("ClipPath", 343, 1);
    public static final Tag XClipPathUnits = new Tag("XClipPathUnits", 344, 4);
    public static final Tag YClipPathUnits = new Tag("YClipPathUnits", 345, 4);
    public static final Tag JPEGTables = new Tag("JPEGTables", 347, 7);
    public static final Tag JPEGInterchangeFormat = new Tag("JPEGInterchangeFormat", 513, 4);
    public static final Tag JPEGInterchangeFormatLength = new Tag("JPEGInterchangeFormatLength", 514, 4);
    public static final Tag YCbCrCoefficients = new Tag("YCbCrCoefficients", 529, 5);
    public static final Tag XMPMetaData = new Tag("XMPMetaData", 700, 1);
    public static final Tag Photoshop = new Tag("Photoshop", 34377, 1);
    public static final Tag ICCProfile = new Tag("ICCProfile", 34675, 7);

    /**
     * Not stored in the file: setting it on a TiffImage sets the gray level below which a
     * pixel turns black when the image is made bi-level.
     */
    public static final Tag BlackThreshold = new Tag("BlackThreshold", -1, 3);

    private final String name;
    private final int id, type;

    private Tag(String name, int id, int type) {
        this.name = name;
        this.id = id;
        this.type = type;
        if (id >= 0 && name != null) {
            known.put(Integer.valueOf(id), this);
        }
    }

    /**
     * Return the Tag with the given id. A tag this class does not name is made with the
     * type found in the file.
     */
    public static Tag forId(int id, int type) {
        Tag tag = known.get(Integer.valueOf(id));
        return tag != null ? tag : new Tag(null, id, type);
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int compareTo(Tag o) {
        return id < o.id ? -1 : id == o.id ? 0 : 1;
    }

    public boolean equals(Object o) {
        return o instanceof Tag && ((Tag)o).id == id;
    }

    public int hashCode() {
        return id;
    }

    public String toString() {
        return name != null ? name : "Tag" + id;
    }

    /**
     * Return the name of a value of the Compression tag
     */
    public static String compressionName(int compression) {
        switch (compression) {
            case 1: return "None";
            case 2: return "CCITT Modified Huffman";
            case 3: return "CCITT T.4";
            case 4: return "CCITT T.6";
            case 5: return "LZW";
            case 6: return "Old-style JPEG";
            case 7: return "JPEG";
            case 8: return "Deflate";
            case 32773: return "PackBits";
            case 32946: return "Deflate";
            default: return "Compression " + compression;
        }
    }

    /**
     * Return the name of a value of the PhotometricInterpretation tag
     */
    public static String photometricName(int photometric) {
        switch (photometric) {
            case 0: return "WhiteIsZero";
            case 1: return "BlackIsZero";
            case 2: return "RGB";
            case 3: return "Palette";
            case 4: return "TransparencyMask";
            case 5: return "Separated";
            case 6: return "YCbCr";
            case 8: return "CIELab";
            default: return "Photometric " + photometric;
        }
    }
}
