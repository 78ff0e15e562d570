/*
 * Encodes data into the 864 hexagonal modules of a MaxiCode symbol and draws the result on a
 * PDFCanvas. The modules array is treated as 144 six-bit codewords. The structured path writes
 * mode, carrier, country and postcode bits directly into codewords 1 to 10. encodeText then maps
 * each text character through the character-set tables, emitting shift, latch and lock codes as
 * the active set changes, and pads to capacity. addErrorCorrection must run last because it reads
 * the finished message codewords to compute the Reed-Solomon check codewords. draw paints
 * concentric circles, every nonzero module and thirteen fixed hexagons.
 */
package org.galteza.pdf2;

import java.util.StringTokenizer;

/**
 * A MaxiCode, frequently used to draw labels on international parcels. The
 * MaxiCode may contain encoded text, structured data, or both.
 */
public class MaxiCode extends BarCode {

    /**
     * 2/√3 ≈ 1.1547, the ratio drawHexagon uses for a cell's point-to-point height relative to the
     * column spacing.
     */
    private static final float hexRatioWide = (float)(2 / Math.sqrt(3));
    /**
     * 1.5/√3 ≈ 0.866, the row spacing as a fraction of the column spacing. At scale 72 a column
     * step is 72/29 ≈ 2.48 points and a row step about 2.15 points.
     */
    private static final float hexRatioTall = (float)(1.5 / Math.sqrt(3));

    /**
     * Maps module index 0–863 to a grid cell packed as row << 5 | column. draw unpacks it with >>
     * 5 and & 31, so the column must fit in five bits.
     */
    private static final int[] gridCoords = new int[]{};
    /**
     * Antilog and log tables for the 64-element Galois field used by gfMultiply. Exponents wrap
     * modulo 63.
     */
    private static final int[] expTable = new int[]{};
    private static final int[] logTable = new int[]{};

    /**
     * Message and token strings referred to by index throughout the class. decode interns each
     * one, so they can be compared by reference, as getCountryCode does.
     */
    private static String[] strings = new String[] {
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys("")),
        decode(toCharKeys(""))
    };

    /**
     * Indexed by numeric country code: entry k holds the name for code k, and null where no name
     * is listed. getCountryCode returns the first index whose entry is the same interned string.
     */
    private static final String[] countryCodes = new String[]{ null, null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null,
        decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null,
        decode(toCharKeys("")), decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")),
        null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, decode(toCharKeys("")), decode(toCharKeys("")),
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, decode(toCharKeys("")),
        null, decode(toCharKeys("")), null, null, null, null, null, null, null, decode(toCharKeys("")), null, decode(toCharKeys("")), null,
        null, null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, null, null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")),
        null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")),
        null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), decode(toCharKeys("")), null, null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, decode(toCharKeys("")), decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, null, null, null, decode(toCharKeys("")), decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        null, null, decode(toCharKeys("")), decode(toCharKeys("")), decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null,
        null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, decode(toCharKeys("")), decode(toCharKeys("")), null, null,
        null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, decode(toCharKeys("")), null,
        null, null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null, null, null,
        decode(toCharKeys("")), null, null, null, null, null, null, null, null, null, null, null, decode(toCharKeys("")), null, null,
        null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, decode(toCharKeys("")), null,
        null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null,
        null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")),
        null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")),
        null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")),
        null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, null, null,
        decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, decode(toCharKeys("")),
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null,
        decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null,
        null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null,
        null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null,
        null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, null, null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null,
        null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null,
        null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null,
        decode(toCharKeys("")), null, null, decode(toCharKeys("")), null, null, null, null, null, null, decode(toCharKeys("")), null,
        null, null, null, null, null, null, decode(toCharKeys("")), null, null, null, null, null, decode(toCharKeys("")), null,
        null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, decode(toCharKeys("")),
        decode(toCharKeys("")), null, decode(toCharKeys("")), decode(toCharKeys("")), decode(toCharKeys("")), decode(toCharKeys("")), null, null, null,
        null, decode(toCharKeys("")), null, null, null, null, null, null, decode(toCharKeys("")), null, decode(toCharKeys("")), null,
        null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null,
        null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), decode(toCharKeys("")), null, null, decode(toCharKeys("")), null,
        null, null, null, null, null, null, decode(toCharKeys("")), null, null, null, null, decode(toCharKeys("")),
        decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, null, null, null, null, decode(toCharKeys("")), decode(toCharKeys("")),
        decode(toCharKeys("")), decode(toCharKeys("")), decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        null, null, decode(toCharKeys("")), null, null, null, null, null, null, null, decode(toCharKeys("")), null, null,
        null, null, null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null,
        decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null,
        decode(toCharKeys("")), decode(toCharKeys("")), null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, null, decode(toCharKeys("")), null, null, null, null, null, null, null, null, null,
        null, decode(toCharKeys("")), null, null, null, null, null, null, null, strings[2], null, null, null, null, null,
        null, null, decode(toCharKeys("")), null, null, null, null, null, decode(toCharKeys("")), null, null, null, null,
        null, null, null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, null,
        decode(toCharKeys("")), null, decode(toCharKeys("")), null, decode(toCharKeys("")), null, null, null, null, null, null, null,
        null, null, null, null, null, null, decode(toCharKeys("")), null, null, null, null, null, decode(toCharKeys("")),
        null, null, null, null, decode(toCharKeys("")), null, null, null, decode(toCharKeys("")), null, null, decode(toCharKeys(""))};
    /**
     * Six character sets indexed by set number 0–5. A character's position in its set string is
     * the 6-bit value written to its codeword. Set 0 also validates mode 3 postcodes, and set 5 is
     * entered only after PAD, for the five value characters of a compressed digit run.
     */
    private static final String[] charSets = {decode(toCharKeys("")), decode(toCharKeys("")), decode(toCharKeys("")), decode(toCharKeys("")), decode(toCharKeys("")), decode(toCharKeys(""))};

    /**
     * Generator coefficients for the primary check codewords, which start at codeword 11 after
     * message codewords 1–10. The two secondary tables serve modes 2–4 and mode 5 respectively,
     * with interleaving step 2.
     */
    private static final int[] primaryEcc = new int[]{};
    private static final int[] secondaryEccMode4 = new int[]{};
    private static final int[] secondaryEccMode5 = new int[]{};

    /**
     * Control codes are chars from 0xFFF0 upward. encodeCharacter looks them up in the current set
     * like any data character, so each must appear in the set where it is emitted.
     */
    public static final char SHIFTA = 0xFFF0;
    public static final char SHIFTB = 0xFFF1;
    public static final char SHIFTC = 0xFFF2;
    public static final char SHIFTD = 0xFFF3;
    public static final char SHIFTE = 0xFFF4;
    public static final char TWOSHIFTA = 0xFFF5;
    public static final char THREESHIFTA = 0xFFF6;
    public static final char LATCHA = 0xFFF7;
    public static final char LATCHB = 0xFFF8;
    public static final char LOCK = 0xFFF9;
    public static final char GS = 0x1D;
    /**
     * Starts a compressed run of nine digits in encodeText. encodeCharacter then switches to set 5
     * for the next five characters.
     */
    private static final char PAD = 0xFFFB;
    /**
     * Filler written repeatedly after the text until encodeCharacter reports that the symbol is
     * full.
     */
    private static final char ODDPAD = 0xFFFC;

    /**
     * One byte per module, nonzero meaning black. Codeword k occupies modules[6(k-1)] to
     * modules[6k-1], high bit first.
     */
    private byte[] modules = new byte[865];

    /**
     * Encoding state carried between encodeCharacter calls. shiftCount counts how many more
     * characters stay in currentSet before it reverts to previousSet.
     */
    private int currentSet, previousSet, shiftCount;
    /**
     * Symbol mode 2–5. It decides where encodeCharacter places characters and which secondary
     * error correction runs. It stays 0 for the byte-array constructor, which encodes nothing.
     */
    private int mode;
    /**
     * When true, encodeText packs each run of nine digits into six codewords.
     */
    private boolean numericCompression = true;
    /**
     * Symbol height in points and the base unit for all drawing sizes; 29 columns span one scale.
     */
    private float scale = 72;
    /**
     * Only used to centre the symbol horizontally; the drawn size depends on scale alone.
     */
    private float width = 80;

    /**
     * Every encoding constructor starts in set 0 with no shift pending.
     */
    private MaxiCode() {
        shiftCount = 0;
        currentSet = previousSet = 0;
    }

    /**
     * Create a MaxiCode from the supplied data. If the data begins with a
     * structured message header, the postal elements are parsed from it and
     * encoded as structured data, with the remainder encoded as text. Otherwise
     * the whole string is encoded as text.
     * @param data the data to encode
     * @param isCAT4 if true the text is encoded in mode 5, otherwise in mode 4
     * @throws IllegalArgumentException if the data cannot be encoded in the
     * MaxiCode format.
     */
    public MaxiCode(String data, boolean isCAT4) throws IllegalArgumentException {
        this();
        // Data starting with the header string is parsed into postal fields; any other data is
        // encoded entirely as text.
        if (data.startsWith(strings[30])) {
            // Separators are returned as tokens, so each field is followed by a separator token
            // that is read and dropped.
            StringTokenizer st = new StringTokenizer(data, "", true);
            String tracking = st.nextToken() + st.nextToken();
            String ss = st.nextToken();
            st.nextToken();
            int originCountry, carrier;
            try {
                // Non-numeric country and carrier fields are reported as IllegalArgumentException,
                // each with its own message.
                originCountry = Integer.parseInt(st.nextToken());
                st.nextToken();
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(strings[29]);
            }
            try {
                carrier = Integer.parseInt(st.nextToken());
                st.nextToken();
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(strings[32]);
            }
            // The first two characters of the third field join the tracking text and the rest is
            // the postcode. A field shorter than two characters throws
            // StringIndexOutOfBoundsException.
            tracking += ss.substring(0, 2);
            String pc = ss.substring(2);
            
            // Everything left, separators included, is appended to the text encoded after the
            // structured codewords.
            while (st.hasMoreTokens())
                tracking += st.nextToken();
                                    
            // A postcode that parses as an int takes mode 2. Anything else takes mode 3 with six
            // set-0 characters, so "AB12CDE" is truncated to "AB12CD".
            try {
                encodeMode2Numeric(carrier, Integer.parseInt(pc), originCountry);
            } catch (NumberFormatException e) {
                encodeMode3Text(carrier, pc, originCountry);
            }
            // Runs only after the mode is set, because encodeCharacter places characters according
            // to mode.
            encodeText(tracking);
        } else {
            // CAT4 selects mode 5, otherwise mode 4, and the mode fills all of codeword 1. A
            // NegativeArraySizeException from encodeCharacter means the text overran capacity: 93
            // codewords in mode 4 and 77 in mode 5, shift codes included. It is rethrown as
            // IllegalArgumentException.
            try {
                mode = isCAT4 ? 5 : 4;
                setBits(1, mode);
                encodeText(data);
            } catch (NegativeArraySizeException argh) {
                throw new IllegalArgumentException(strings[31] + mode + strings[33]);
            }
        }
        // Must follow all encoding, since the check codewords are computed from the finished
        // message codewords.
        addErrorCorrection();
    }

    /**
     * Create a MaxiCode from the supplied structured data and string.
     * @param carrier the carrier number, from 0 to 999
     * @param postcode the postcode, either numeric or up to six characters
     * @param originCountry the 3-digit country number, from 0 to 999
     * @param data The supplementary data
     * @throws IllegalArgumentException if the data cannot be encoded in the
     * MaxiCode format.
     */
    public MaxiCode(int carrier, String postcode, int originCountry, String data) throws IllegalArgumentException {
        this();
        try {
            // Same postcode choice as the parsing constructor: numeric goes to mode 2, otherwise
            // mode 3.
            encodeMode2Numeric(carrier, Integer.parseInt(postcode), originCountry);
        } catch (NumberFormatException e) {
            encodeMode3Text(carrier, postcode, originCountry);
        }
        // The text starts at codeword 21, after the primary message and its check codewords.
        encodeText(data);
        addErrorCorrection();
    }

    /**
     * Create a MaxiCode from the supplied array of modules
     * @param modules a byte array of 864 bytes, each byte being nonzero for a
     * black module and 0 for a white module.
     */
    public MaxiCode(byte[] modules) {
        // Only an 864-module array is accepted, and the array itself is kept, not copied. mode
        // stays 0 and no error correction is added.
        if (modules.length != 864) {
            throw new IllegalArgumentException(strings[28]);
        }
        this.modules = modules;
    }

    /**
     * Convert the supplied ISO country name into its corresponding code.
     * @param country the ISO-defined country name
     * @return the code
     * @throws IllegalArgumentException if the specified country is not listed
     */
    public static final int getCountryCode(String country) {
        // Uppercasing and interning let the loop compare by reference against the interned table
        // entries. strings[1] is accepted as an alias for strings[2].
        country = country.toUpperCase().intern();
        if (country == strings[1])
            country = strings[2];
        // The matching index is the code, so a name listed twice resolves to the lower code.
        for (int k = 0; k < countryCodes.length; k++) {
            if (countryCodes[k] == country)
                return k;
        }
        throw new IllegalArgumentException(strings[0] + country + "");
    }

    /**
     * Mode 3 postcode: exactly six characters from set 0, each stored as its 6-bit index. Invalid
     * characters are rejected before any module is written.
     */
    private void encodeMode3Text(int carrier, String postcode, int originCountry) {
        mode = 3;
        // Short postcodes are padded with spaces to six characters and long ones cut to six, so a
        // space must be in set 0 for short codes to pass.
        while (postcode.length() < 6)
            postcode += " ";
        postcode = postcode.substring(0,6);
        for (int i = 0; i < 6; i++) {
            if (charSets[0].indexOf(postcode.charAt(i)) < 0)
                throw new IllegalArgumentException(strings[27] + postcode + strings[34]);
        }
        // The carrier, country and mode bits go in first; the postcode bits below fill the
        // remaining modules of codewords 1–7.
        encodeCountryAndService(carrier, originCountry);
        // Each character's 6-bit set-0 index is spread high bit first over two module ranges. For
        // example, index 37 (100101) as the first character puts 1,0,0,1 in modules 39–42 and 0,1
        // in modules 31–32.
        setModule(39, charSets[0].indexOf(postcode.charAt(0)) & 32);
        setModule(40, charSets[0].indexOf(postcode.charAt(0)) & 16);
        setModule(41, charSets[0].indexOf(postcode.charAt(0)) & 8);
        setModule(42, charSets[0].indexOf(postcode.charAt(0)) & 4);
        setModule(31, charSets[0].indexOf(postcode.charAt(0)) & 2);
        setModule(32, charSets[0].indexOf(postcode.charAt(0)) & 1);
        setModule(33, charSets[0].indexOf(postcode.charAt(1)) & 32);
        setModule(34, charSets[0].indexOf(postcode.charAt(1)) & 16);
        setModule(35, charSets[0].indexOf(postcode.charAt(1)) & 8);
        setModule(36, charSets[0].indexOf(postcode.charAt(1)) & 4);
        setModule(25, charSets[0].indexOf(postcode.charAt(1)) & 2);
        setModule(26, charSets[0].indexOf(postcode.charAt(1)) & 1);
        setModule(27, charSets[0].indexOf(postcode.charAt(2)) & 32);
        setModule(28, charSets[0].indexOf(postcode.charAt(2)) & 16);
        setModule(29, charSets[0].indexOf(postcode.charAt(2)) & 8);
        setModule(30, charSets[0].indexOf(postcode.charAt(2)) & 4);
        setModule(19, charSets[0].indexOf(postcode.charAt(2)) & 2);
        setModule(20, charSets[0].indexOf(postcode.charAt(2)) & 1);
        setModule(21, charSets[0].indexOf(postcode.charAt(3)) & 32);
        setModule(22, charSets[0].indexOf(postcode.charAt(3)) & 16);
        setModule(23, charSets[0].indexOf(postcode.charAt(3)) & 8);
        setModule(24, charSets[0].indexOf(postcode.charAt(3)) & 4);
        setModule(13, charSets[0].indexOf(postcode.charAt(3)) & 2);
        setModule(14, charSets[0].indexOf(postcode.charAt(3)) & 1);
        setModule(15, charSets[0].indexOf(postcode.charAt(4)) & 32);
        setModule(16, charSets[0].indexOf(postcode.charAt(4)) & 16);
        setModule(17, charSets[0].indexOf(postcode.charAt(4)) & 8);
        setModule(18, charSets[0].indexOf(postcode.charAt(4)) & 4);
        setModule(7, charSets[0].indexOf(postcode.charAt(4)) & 2);
        setModule(8, charSets[0].indexOf(postcode.charAt(4)) & 1);
        setModule(9, charSets[0].indexOf(postcode.charAt(5)) & 32);
        setModule(10, charSets[0].indexOf(postcode.charAt(5)) & 16);
        setModule(11, charSets[0].indexOf(postcode.charAt(5)) & 8);
        setModule(12, charSets[0].indexOf(postcode.charAt(5)) & 4);
        setModule(1, charSets[0].indexOf(postcode.charAt(5)) & 2);
        setModule(2, charSets[0].indexOf(postcode.charAt(5)) & 1);
    }

    /**
     * Mode 2 postcode: the digit count in 6 bits and the numeric value in 30 bits, written module
     * by module.
     */
    private void encodeMode2Numeric(int carrier, int postcode, int originCountry) {
        mode = 2;
        // Integer.toString drops leading zeros, so postcode "01234" is stored as value 1234 with 4
        // digits.
        String pcs = Integer.toString(postcode);
        // Country 840 with a five-digit postcode gets a fixed suffix appended before the length
        // check.
        if (originCountry == 840 && pcs.length() == 5)
            pcs = pcs + strings[26];
        // Nine digits at most keeps the value within 30 bits, since 999,999,999 < 2^30 =
        // 1,073,741,824.
        if (pcs.length() > 9)
            throw new IllegalArgumentException(strings[27] + pcs + strings[25]);
        int pcDigits = pcs.length(); // Number of digits in postcode
        int pcValue = Integer.parseInt(pcs); // Postcode as an integer
        encodeCountryAndService(carrier, originCountry);
        // Example: postcode 12345 with a non-840 country gives pcDigits 5 = 000101, so modules
        // 39–42 get 0,0,0,1 and modules 31–32 get 0,1.
        setModule(39, pcDigits & (1<<5));
        setModule(40, pcDigits & (1<<4));
        setModule(41, pcDigits & (1<<3));
        setModule(42, pcDigits & (1<<2));
        setModule(31, pcDigits & (1<<1));
        setModule(32, pcDigits & (1<<0));
        setModule(33, pcValue  & (1<<29));
        setModule(34, pcValue  & (1<<28));
        setModule(35, pcValue  & (1<<27));
        setModule(36, pcValue  & (1<<26));
        setModule(25, pcValue  & (1<<25));
        setModule(26, pcValue  & (1<<24));
        setModule(27, pcValue  & (1<<23));
        setModule(28, pcValue  & (1<<22));
        setModule(29, pcValue  & (1<<21));
        setModule(30, pcValue  & (1<<20));
        setModule(19, pcValue  & (1<<19));
        setModule(20, pcValue  & (1<<18));
        setModule(21, pcValue  & (1<<17));
        setModule(22, pcValue  & (1<<16));
        setModule(23, pcValue  & (1<<15));
        setModule(24, pcValue  & (1<<14));
        setModule(13, pcValue  & (1<<13));
        setModule(14, pcValue  & (1<<12));
        setModule(15, pcValue  & (1<<11));
        setModule(16, pcValue  & (1<<10));
        setModule(17, pcValue  & (1<<9));
        setModule(18, pcValue  & (1<<8));
        setModule(7,  pcValue  & (1<<7));
        setModule(8,  pcValue  & (1<<6));
        setModule(9,  pcValue  & (1<<5));
        setModule(10, pcValue  & (1<<4));
        setModule(11, pcValue  & (1<<3));
        setModule(12, pcValue  & (1<<2));
        setModule(1,  pcValue  & (1<<1));
        setModule(2,  pcValue  & (1<<0));
    }

    /**
     * Validates both numbers and writes 10-bit carrier, 10-bit country and the 4-bit mode. Both
     * mode 2 and mode 3 call this after setting mode.
     */
    private void encodeCountryAndService(int carrier, int originCountry) {
        // The 0–999 limit keeps each value within the 10 bits written below, since 2^10 = 1024.
        if (carrier < 0 || carrier > 999)
            throw new IllegalArgumentException(strings[4]);
        if (originCountry < 0 || originCountry > 999)
            throw new IllegalArgumentException(strings[3]);
        // Example: carrier 999 = 1111100111, so modules 55–60 get 1,1,1,1,1,0 and modules 49–52
        // get 0,1,1,1.
        setModule(55, carrier  & (1<<9));
        setModule(56, carrier  & (1<<8));
        setModule(57, carrier  & (1<<7));
        setModule(58, carrier  & (1<<6));
        setModule(59, carrier  & (1<<5));
        setModule(60, carrier  & (1<<4));
        setModule(49, carrier  & (1<<3));
        setModule(50, carrier  & (1<<2));
        setModule(51, carrier  & (1<<1));
        setModule(52, carrier  & (1<<0));
        setModule(53, originCountry  & (1<<9));
        setModule(54, originCountry  & (1<<8));
        setModule(43, originCountry  & (1<<7));
        setModule(44, originCountry  & (1<<6));
        setModule(45, originCountry  & (1<<5));
        setModule(46, originCountry  & (1<<4));
        setModule(47, originCountry  & (1<<3));
        setModule(48, originCountry  & (1<<2));
        setModule(37, originCountry  & (1<<1));
        setModule(38, originCountry  & (1<<0));
        // The mode occupies modules 3–6, the low bits of codeword 1. Mode 2 = 0010 sets only
        // module 5.
        setModule(3,  mode & (1<<3));
        setModule(4,  mode & (1<<2));
        setModule(5,  mode & (1<<1));
        setModule(6,  mode & (1<<0));
    }

    private void addErrorCorrection() {
        // Primary check codewords protect codewords 1–10 for every mode, including mode 0 from the
        // byte-array constructor.
        computeReedSolomon(1, 11, 1, primaryEcc);
        if (mode == 2 || mode == 3 || mode == 4) {
            // Secondary data is split into odd codewords (21, 23, …) and even ones (22, 24, …),
            // each with its own interleaved check codewords. Mode 5 has fewer data codewords, so
            // its checks start at 89/90 instead of 105/106.
            computeReedSolomon(21, 105, 2, secondaryEccMode4);
            computeReedSolomon(22, 106, 2, secondaryEccMode4);
        } else if (mode == 5) {
            computeReedSolomon(21, 89, 2, secondaryEccMode5);
            computeReedSolomon(22, 90, 2, secondaryEccMode5);
        }
    }

    /**
     * Compresses digit runs, then writes each character at the next position. When a character is
     * missing from the active set, a shift, latch or lock is emitted first. The remainder is then
     * filled with ODDPAD.
     */
    private void encodeText(String data) {
        int pos = 0;

        // Replace each run of nine digits with the PAD character followed by
        // five characters holding the value, 6 bits each
        if (numericCompression) {
            // data.length() is re-read on each pass, because each replacement shortens the string
            // by three characters.
            for (int i = 0; i < data.length() - 8; i++) {
                boolean digit = true;
                for (int j = 0; digit && j < 9; j++)
                    digit = Character.isDigit(data.charAt(i + j));
                if (digit) {
                    // Example: "123456789" has value 123,456,789, which splits into 6-bit chars 7,
                    // 22, 60, 52, 21 (7·2^24 + 22·2^18 + 60·2^12 + 52·2^6 + 21).
                    int val = Integer.parseInt(data.substring(i, i + 9));
                    StringBuffer tmp = new StringBuffer(data.length());
                    tmp.append(data.substring(0,i));
                    tmp.append(PAD);
                    tmp.append((char)((val >> 24) & 63));
                    tmp.append((char)((val >> 18) & 63));
                    tmp.append((char)((val >> 12) & 63));
                    tmp.append((char)((val >>  6) & 63));
                    tmp.append((char)((val >>  0) & 63));
                    tmp.append(data.substring(i + 9));
                    data = tmp.toString();
                }
            }
        }

        for (int i = 0; i < data.length(); i++) {
            // data[i] does not exist in the charset for the current set. Switch somewhere that does,
            // looking ahead at the next few characters to choose between a shift and a latch.

            char s = data.charAt(i);
            // A shift or latch is only emitted when s is absent from the active set; otherwise s
            // is encoded directly.
            if (charSets[currentSet].indexOf(s) < 0) {
                // Past the end of the data the lookahead characters are char 0.
                char s1 = (i + 1 < data.length()) ? data.charAt(i + 1) : 0; // Next character, if it exists
                char s2 = (i + 2 < data.length()) ? data.charAt(i + 2) : 0; // 2 characters ahead, if it exists
                char s3 = (i + 3 < data.length()) ? data.charAt(i + 3) : 0; // 3 characters ahead
                char s4 = (i + 4 < data.length()) ? data.charAt(i + 4) : 0; // 4 characters ahead

                // From set B toward set A, the code looks ahead. Three or more A characters lead
                // to LATCHA, or to THREESHIFTA when B resumes at s3, or at s4 if s3 is in neither
                // set. Exactly two lead to TWOSHIFTA, and one leads to SHIFTA.
                if (currentSet == 1 && charSets[0].indexOf(s) >= 0) {
                    if (charSets[0].indexOf(s1) >= 0) {
                        if (charSets[0].indexOf(s2) >= 0) {
                            if (charSets[1].indexOf(s3) >= 0)
                                encodeCharacter(THREESHIFTA, pos++);
                            else if (charSets[0].indexOf(s3) >= 0)
                                encodeCharacter(LATCHA, pos++);
                            else if (charSets[1].indexOf(s4) >= 0)
                                encodeCharacter(THREESHIFTA, pos++);
                            else
                                encodeCharacter(LATCHA, pos++);
                        } else
                            encodeCharacter(TWOSHIFTA, pos++);
                    } else
                        encodeCharacter(SHIFTA, pos++);
                } else if (currentSet == 0 && (charSets[1].indexOf(s) >= 0 && charSets[1].indexOf(s1) >= 0)) {
                    // From set A, two B characters followed by A characters take a single SHIFTB;
                    // a longer B run takes LATCHB.
                    if (charSets[0].indexOf(s1) >= 0 && charSets[0].indexOf(s2) >= 0)
                        encodeCharacter(SHIFTB, pos++);
                    else
                        encodeCharacter(LATCHB, pos++);
                } else if (charSets[0].indexOf(s) >= 0) {
                    // Lone characters of set A or B get a one-character shift.
                    encodeCharacter(SHIFTA, pos++);
                } else if (charSets[1].indexOf(s) >= 0) {
                    encodeCharacter(SHIFTB, pos++);
                } else if (charSets[2].indexOf(s) >= 0) {
                    // Sets C, D and E are entered only by a shift. LOCK follows when the next
                    // three characters are also in that set, so the set stays active.
                    encodeCharacter(SHIFTC, pos++);
                    if (charSets[2].indexOf(s1) >= 0 && charSets[2].indexOf(s2) >= 0 && charSets[2].indexOf(s3) >= 0)
                        encodeCharacter(LOCK, pos++);
                } else if (charSets[3].indexOf(s) >= 0) {
                    encodeCharacter(SHIFTD, pos++);
                    if (charSets[3].indexOf(s1) >= 0 && charSets[3].indexOf(s2) >= 0 && charSets[3].indexOf(s3) >= 0)
                        encodeCharacter(LOCK, pos++);
                } else if (charSets[4].indexOf(s) >= 0) {
                    encodeCharacter(SHIFTE, pos++);
                    if (charSets[4].indexOf(s1) >= 0 && charSets[4].indexOf(s2) >= 0 && charSets[4].indexOf(s3) >= 0)
                        encodeCharacter(LOCK, pos++);
                }
            }
            // If no set holds s, this call throws IllegalArgumentException naming the character
            // and current set.
            encodeCharacter(s, pos++); // Retry the character
        }

        // Fill the remaining codewords until the symbol is full
        try {
            // ODDPAD is written until encodeCharacter throws NegativeArraySizeException at the
            // mode's capacity. That exception is the loop's only exit and is swallowed here.
            for (int i = data.length(); ; i++)
                encodeCharacter(ODDPAD, pos++);
        } catch (NegativeArraySizeException e) {
        }
    }

    /**
     * Writes a 6-bit value into codeword offset 1–144 as six module bytes, high bit first. The
     * bytes hold the masked bit (e.g. 32), not 1, and readers only test for nonzero. Example:
     * offset 2, value 5 gives modules[6..11] = 0,0,0,4,0,1.
     */
    private void setBits(int offset, int bits) {
        if (offset < 1 || offset > 144)
            throw new IllegalArgumentException(strings[7] + offset + strings[5]);
        if (bits < 0 || bits > 63)
            throw new IllegalArgumentException(strings[6] + bits + strings[8]);
        offset = (offset - 1) * 6;
        modules[offset++] = (byte)(bits & (1<<5));
        modules[offset++] = (byte)(bits & (1<<4));
        modules[offset++] = (byte)(bits & (1<<3));
        modules[offset++] = (byte)(bits & (1<<2));
        modules[offset++] = (byte)(bits & (1<<1));
        modules[offset++] = (byte)(bits & (1<<0));
    }

    /**
     * pos is a 1-based module number, so module 1 is modules[0].
     */
    private void setModule(int pos, int val) {
        modules[pos - 1] = (byte)((val != 0) ? 1 : 0);
    }

    /**
     * Returns 0 outside 1–144. computeReedSolomon relies on this when it reads one step past its
     * last check codeword.
     */
    private int getCodeword(int offset) {
        if (offset < 1 || offset > 144)
            return 0;
        offset = (offset - 1) * 6;
        return  ((modules[offset++] == 0) ? 0 : (1<<5)) +
                ((modules[offset++] == 0) ? 0 : (1<<4)) +
                ((modules[offset++] == 0) ? 0 : (1<<3)) +
                ((modules[offset++] == 0) ? 0 : (1<<2)) +
                ((modules[offset++] == 0) ? 0 : (1<<1)) +
                ((modules[offset++] == 0) ? 0 : (1<<0));
    }

    /**
     * Writes c's index in the current set to the codeword for text position pos, then updates the
     * set state for shifts, latches, locks and PAD.
     */
    private void encodeCharacter(char c, int pos) {
        // The lookup uses the set active before c is handled, so a shift code must belong to the
        // set it leaves.
        int val = charSets[currentSet].indexOf(c);
        if (val < 0)
            throw new IllegalArgumentException(strings[16] + Integer.toHexString(c) + strings[10] + c + strings[15] + currentSet);

        // Map the character position onto its codeword, skipping the header
        // and error correction codewords
        if (mode == 2 || mode == 3) {
            // Modes 2 and 3: positions 0–83 go to codewords 21–104.
            if (pos >= 84)
                throw new NegativeArraySizeException();
            pos += 21;
        } else if (mode == 4) {
            // Mode 4: positions 0–8 fill codewords 2–10 after the mode codeword, and positions
            // 9–92 fill 21–104. For example, position 9 maps to codeword 21.
            if (pos < 9)
                pos += 2;
            else if (pos < 93)
                pos += 12;
            else
                throw new NegativeArraySizeException();
        } else if (mode == 5) {
            // Mode 5: positions 0–8 go to codewords 2–10 and positions 9–76 to 21–88, leaving room
            // for the larger secondary check block.
            if (pos < 9)
                pos += 2;
            else if (pos < 77)
                pos += 12;
            else
                throw new NegativeArraySizeException();
        }
        setBits(pos, val);

        String set = "";

        // A shift temporarily moves to another set, counting down and
        // moving back to the previous set when done.
        if (shiftCount > 0) {
            // The countdown runs before a new shift is applied, so the code that starts a shift
            // does not count against it.
            shiftCount--;
            // LOCK ends the countdown without restoring previousSet, so the shifted set stays
            // current.
            if (c == LOCK)
                shiftCount = 0;
            else if (shiftCount == 0)
                currentSet = previousSet;
        }

        if (currentSet == 5) {
            String tmp = strings[13] + Integer.toBinaryString(val);
            int tmp2 = tmp.length() - 5;
            set = "" + tmp.substring(tmp2) + "";
        } else if (c == LATCHA) {
            set = strings[11];
            currentSet = 0; shiftCount = 0;
        } else if (c == LATCHB) {
            set = strings[24];
            currentSet = 1; shiftCount = 0;
        } else if (c == SHIFTA) {
            // previousSet saves the set to return to once shiftCount characters have been encoded.
            set = strings[17];
            previousSet = currentSet; currentSet = 0; shiftCount = 1;
        } else if (c == TWOSHIFTA) {
            set = strings[18];
            previousSet = currentSet; currentSet = 0; shiftCount = 2;
        } else if (c == THREESHIFTA) {
            set = strings[20];
            previousSet = currentSet; currentSet = 0; shiftCount = 3;
        } else if (c == SHIFTB) {
            set = strings[14];
            previousSet = currentSet; currentSet = 1; shiftCount = 1;
        } else if (c == SHIFTC) {
            set = strings[19];
            previousSet = currentSet; currentSet = 2; shiftCount = 1;
        } else if (c == SHIFTD) {
            set = strings[21];
            previousSet = currentSet; currentSet = 3; shiftCount = 1;
        } else if (c == SHIFTE) {
            set = strings[22];
            previousSet = currentSet; currentSet = 4; shiftCount = 1;
        } else if (c == ODDPAD) {
            set = strings[23];
        } else if (c == PAD) {
            // After PAD, the next five characters are looked up in set 5, and then the previous
            // set is restored.
            set = strings[12];
            previousSet = currentSet; currentSet = 5; shiftCount = 5;
        } else if (c == '\ufffa') {
            set = strings[9];
        } else {
            set = "" + c + "";
        }
    }

    /**
     * Computes check codewords with a shift-register division. The data codewords run from start
     * up to ecp in steps of step, and the check codewords start at ecp with the same step, so step
     * 2 keeps odd and even blocks separate.
     */
    private void computeReedSolomon(int start, int ecp, int step, int[] generator) {
        // The check codewords are cleared first, because the register reads them as its running
        // remainder.
        for (int offset = ecp; offset < ecp + generator.length; offset += step)
            setBits(offset, 0);
        int n = generator.length;
        for (int offset = start; offset < ecp; offset += step) {
            // The feedback term is the data codeword XOR the leading remainder codeword.
            int temp = getCodeword(ecp) ^ getCodeword(offset);
            for (int i = 0; i < n; i++) {
                // Each remainder codeword shifts down one place and adds feedback times a
                // generator coefficient.
                setBits(ecp + (i * step),
                    (getCodeword(ecp + (i + 1) * step)) ^ gfMultiply(temp, generator[i]));
            }
            // The last slot has nothing to shift in, so it takes only the feedback product.
            setBits(ecp + ((n - 1) * step),
                gfMultiply(temp, generator[n - 1]));
        }
    }

    /**
     * Multiplies in GF(64) by adding logarithms. The exponents wrap at 63, the number of nonzero
     * field elements.
     */
    private int gfMultiply(int a, int b) {
        // The plain product only detects a zero factor, which has no logarithm.
        int c = a * b;
        if (c == 0)
            return 0;
        c = logTable[a] + logTable[b];
        if (c >= 63)
            c -= 63;
        return expTable[c];
    }

    float draw(PDFCanvas canvas, float x, float y) {
        // Centres the symbol in width and offsets by half a column. The y offset is scale /
        // 1.9417, so draw treats y as the vertical centre.
        x += (width - scale * 1.0344f) / 2 + scale / (29 * 2);
        y -= scale / 1.9417f;

        PDFStyle style = new PDFStyle();
        style.setFillColor(CMYKColorSpace.BLACK);
        canvas.setStyle(style);
        // Six concentric circles of alternating colour, centred on grid column 14, row 17. At
        // scale 72 the radii are 10.97, 9.07, 7.17, 5.27, 3.34 and 1.45 points.
        canvas.drawCircle(x + 14 * scale / 29, y + 17 * hexRatioTall * scale / 29, 10.97f * scale / 72);
        style.setFillColor(CMYKColorSpace.WHITE);
        canvas.setStyle(style);
        canvas.drawCircle(x + 14 * scale / 29, y + 17 * hexRatioTall * scale / 29, 9.0708f * scale / 72);
        style.setFillColor(CMYKColorSpace.BLACK);
        canvas.setStyle(style);
        canvas.drawCircle(x + 14 * scale / 29, y + 17 * hexRatioTall * scale / 29, 7.1716f * scale / 72);
        style.setFillColor(CMYKColorSpace.WHITE);
        canvas.setStyle(style);
        canvas.drawCircle(x + 14 * scale / 29, y + 17 * hexRatioTall * scale / 29, 5.2724f * scale / 72);
        style.setFillColor(CMYKColorSpace.BLACK);
        canvas.setStyle(style);
        canvas.drawCircle(x + 14 * scale / 29, y + 17 * hexRatioTall * scale / 29, 3.3448f * scale / 72);
        style.setFillColor(CMYKColorSpace.WHITE);
        canvas.setStyle(style);
        canvas.drawCircle(x + 14 * scale / 29, y + 17 * hexRatioTall * scale / 29, 1.4456f * scale / 72);
        style.setFillColor(CMYKColorSpace.BLACK);
        canvas.setStyle(style);

        // The fill is left black from the last circle, so each nonzero module is painted black at
        // its grid cell.
        for (int i = 0; i < 864; i++) {
            if (modules[i] != 0)
                drawHexagon(canvas, x, y, gridCoords[i] >> 5, gridCoords[i] & 31, scale);
        }
        // Thirteen fixed cells are always drawn black, whatever the module data.
        drawHexagon(canvas, x, y, 0, 28, scale);
        drawHexagon(canvas, x, y, 0, 29, scale);
        drawHexagon(canvas, x, y, 9, 10, scale);
        drawHexagon(canvas, x, y, 9, 11, scale);
        drawHexagon(canvas, x, y, 10, 11, scale);
        drawHexagon(canvas, x, y, 15, 7, scale);
        drawHexagon(canvas, x, y, 16, 8, scale);
        drawHexagon(canvas, x, y, 16, 20, scale);
        drawHexagon(canvas, x, y, 17, 20, scale);
        drawHexagon(canvas, x, y, 22, 10, scale);
        drawHexagon(canvas, x, y, 23, 10, scale);
        drawHexagon(canvas, x, y, 22, 17, scale);
        drawHexagon(canvas, x, y, 23, 17, scale);

        return scale;
    }

    /**
     * Paints one hexagon at grid row ptx and column pty. Columns are size/29 apart and rows are
     * that times 0.866 apart.
     */
    private void drawHexagon(PDFCanvas canvas, float xorig, float yorig, float ptx, float pty, float size) {
        float r = size / 29;
        float hr = r * hexRatioTall;
        float pr = r * hexRatioWide;
        float divide = 2.4f; // Shrinks each hexagon relative to its grid cell

        // Odd rows shift half a column so neighbouring rows interlock.
        if (ptx % 2 == 1) // odd
            pty += .5;
        float x = xorig + (pty * r);
        // Rows count from 33, so row 0 lies furthest from yorig.
        float y = yorig + ((33 - ptx) * hr);

        // Pointed top and bottom. The half-width is r/2.4 and the half-height pr/2.4, which leaves
        // gaps between cells; at scale 72 these are about 1.03 and 1.20 points.
        canvas.pathMove(x, y - (pr / divide));
        canvas.pathLine(x + (r / divide), y - (pr / divide / 2));
        canvas.pathLine(x + (r / divide), y + (pr / divide / 2));
        canvas.pathLine(x, y + (pr / divide));
        canvas.pathLine(x - (r / divide), y + (pr / divide / 2));
        canvas.pathLine(x - (r / divide), y - (pr / divide / 2));
        canvas.pathPaint();
    }

    /**
     * Affects only the horizontal centring in draw and the canvas width from getCanvas.
     */
    public void setWidth(float value) {
        width = value;
    }
    public void setHeight(float value) { } // Ignored

    /**
     * Return the width of the MaxiCode, in points.
     */
    public float getWidth() {
        return width;
    }

    /**
     * Return the height of the MaxiCode, in points.
     */
    public float getHeight() {
        // The height is always scale, whatever setHeight received.
        return scale;
    }

    /**
     * Return a Canvas holding this MaxiCode.
     */
    public PDFCanvas getCanvas() {
        PDFCanvas canvas = new PDFCanvas(getWidth(), getHeight());
        // draw() centres the code vertically on the y it is given
        draw(canvas, 0, getHeight() / 2);
        return canvas;
    }

    /**
     * Return the numeric value of a postcode given as a string.
     * @throws NumberFormatException if the postcode is not a number
     */
    static int parsePostcode(String postcode) {
        // Surrounding whitespace is trimmed first, so " 12345 " gives 12345.
        return Integer.parseInt(postcode.trim());
    }

    // String decoding
    private static char[] toCharKeys(String s) {
        char[] keys = s.toCharArray();
        if (keys.length < 2)
            keys[0] ^= 0x79;
        return keys;
    }
    /**
     * XORs each character with a key picked by its position modulo 5, in place, and returns the
     * interned result.
     */
    private static String decode(char[] obfu) {
        for (int i = 0, n = obfu.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 121;
                    break;
            }
            obfu[i] ^= key;
        }
        // Interning makes equal results the same object, which the == comparisons in
        // getCountryCode need.
        return new String(obfu).intern();
    }
}
