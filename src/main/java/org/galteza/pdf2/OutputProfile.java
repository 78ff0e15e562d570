/*
 * Records PDF features for a document as three bit sets indexed by each Feature's position: the
 * features it has, those required of its output and those denied to it. Feature constants take
 * positions 0 to 130 in declaration order, and ALL lists them in that same order, so a position
 * can also index ALL. setRequired and setDenied each clear the other set's bit, so a feature
 * changed through them is never both required and denied. clearFeature leaves permanent features
 * set. Feature also gives helpers that walk every page's Resources, descending through nested
 * XObject, Pattern and Font resources and collecting each matched object once.
 */
package org.galteza.pdf2;

import java.util.BitSet;

/**
 * The set of features that a PDF has or may have. A profile records the features that are
 * <i>set</i> (found in a document that was read, or used by one being written), those that are
 * <i>required</i> of the output and those that are <i>denied</i> to it. The writer reads the
 * profile to choose the file's version, whether streams are compressed and whether the
 * cross-reference table is written as a compressed stream.
 */
public class OutputProfile {

    /**
     * One feature of a PDF, with its short name, a description and its position in the profile's
     * sets.
     */
    public static class Feature {
        /**
         * Each position is this feature's bit in every profile's set, required and denied BitSets
         * and its index in ALL; positions run without gaps, so a new feature takes the next free
         * number, 131, and must be appended to ALL.
         */
        public static final Feature AESEncryption = new Feature("AESEncryption", "AESEncryption", 0, false);
        public static final Feature Acrobat5Encryption = new Feature("Acrobat5Encryption", "Acrobat5 Encryption", 1, false);
        public static final Feature Acrobat6Encryption = new Feature("Acrobat6Encryption", "Acrobat6 Encryption", 2, false);
        public static final Feature Actions = new Feature("Actions", "Actions", 3, false);
        public static final Feature ActionsInBookmarks = new Feature("ActionsInBookmarks", "Actions In Bookmarks", 4, false);
        public static final Feature ActionsOnDocument = new Feature("ActionsOnDocument", "Actions On Document", 5, false);
        public static final Feature ActionsOnFields = new Feature("ActionsOnFields", "Actions On Fields", 6, false);
        public static final Feature AdditionalActions = new Feature("AdditionalActions", "Additional Actions", 7, false);
        public static final Feature AlternateImage = new Feature("AlternateImage", "Alternate Image", 8, false);
        public static final Feature AlternateImagePrints = new Feature("AlternateImagePrints", "Alternate Image Prints", 9, false);
        public static final Feature AnnotationHiddenFlagSet = new Feature("AnnotationHiddenFlagSet", "Annotation Hidden Flag Set", 10, false);
        public static final Feature AnnotationInvisibleFlagSet = new Feature("AnnotationInvisibleFlagSet", "Annotation Invisible Flag Set", 11, false);
        public static final Feature AnnotationMovie = new Feature("AnnotationMovie", "Annotation Movie", 12, false);
        public static final Feature AnnotationNoViewFlagSet = new Feature("AnnotationNoViewFlagSet", "Annotation No View Flag Set", 13, false);
        public static final Feature AnnotationPrintFlagNotSet = new Feature("AnnotationPrintFlagNotSet", "Annotation Print Flag Not Set", 14, false);
        public static final Feature AnnotationSound = new Feature("AnnotationSound", "Annotation Sound", 15, false);
        public static final Feature AnnotationTextNoRotateFlagNotSet = new Feature("AnnotationTextNoRotateFlagNotSet", "Annotation Text No Rotate Flag Not Set", 16, false);
        public static final Feature AnnotationTextNoZoomFlagNotSet = new Feature("AnnotationTextNoZoomFlagNotSet", "Annotation Text No Zoom Flag Not Set", 17, false);
        public static final Feature AnnotationTransparency = new Feature("AnnotationTransparency", "Annotation Transparency", 18, false);
        public static final Feature AnnotationWithMultipleAppearances = new Feature("AnnotationWithMultipleAppearances", "Annotation With Multiple Appearances", 19, false);
        public static final Feature Annotations = new Feature("Annotations", "Annotations", 20, false);
        public static final Feature AnnotationsInPage = new Feature("AnnotationsInPage", "Annotations In Page", 21, false);
        public static final Feature BadTrapNetAnnotation = new Feature("BadTrapNetAnnotation", "Bad Trap Net Annotation", 22, false);
        public static final Feature BlendingColorSpaceUndefined = new Feature("BlendingColorSpaceUndefined", "Blending Color Space Undefined", 23, false);
        public static final Feature BlendingColorSpaceUndefinedNoIntent = new Feature("BlendingColorSpaceUndefinedNoIntent", "Blending Color Space Undefined No Intent", 24, false);
        public static final Feature CIDFontCompactEmbedded = new Feature("CIDFontCompactEmbedded", "CIDFont Compact Embedded", 25, false);
        public static final Feature CIDFontSubsetWithoutCIDSet = new Feature("CIDFontSubsetWithoutCIDSet", "CIDFont Subset Without CIDSet", 26, false);
        public static final Feature CIDFontTrueTypeEmbedded = new Feature("CIDFontTrueTypeEmbedded", "CIDFont True Type Embedded", 27, false);
        public static final Feature CIDFontTrueTypeUnembedded = new Feature("CIDFontTrueTypeUnembedded", "CIDFont True Type Unembedded", 28, false);
        public static final Feature CIDFontTrueTypeWithoutCIDToGIDMap = new Feature("CIDFontTrueTypeWithoutCIDToGIDMap", "CIDFont True Type Without CIDTo GIDMap", 29, false);
        public static final Feature CIDFontType1Embedded = new Feature("CIDFontType1Embedded", "CIDFont Type1 Embedded", 30, false);
        public static final Feature CIDFontType1Unembedded = new Feature("CIDFontType1Unembedded", "CIDFont Type1 Unembedded", 31, false);
        public static final Feature CIDSystemInfoAndCmapNotCompatible = new Feature("CIDSystemInfoAndCmapNotCompatible", "CIDSystem Info And Cmap Not Compatible", 32, false);
        public static final Feature CMAPEmbeddedWithInvalidWMode = new Feature("CMAPEmbeddedWithInvalidWMode", "CMAPEmbedded With Invalid WMode", 33, false);
        public static final Feature CMYKJPEG = new Feature("CMYKJPEG", "CMYKJPEG", 34, false);
        public static final Feature CatalogRequirements = new Feature("CatalogRequirements", "Catalog Requirements", 35, false);
        /**
         * NoCompression denies this feature along with RegularCompression, and each Acrobat 4 and
         * Acrobat 5 profile denies it too.
         */
        public static final Feature CompressedXRef = new Feature("CompressedXRef", "Compressed XRef", 36, false);
        public static final Feature DigitallySigned = new Feature("DigitallySigned", "Digitally Signed", 37, false);
        public static final Feature DocumentNeedsRendering = new Feature("DocumentNeedsRendering", "Document Needs Rendering", 38, false);
        public static final Feature EmbeddedFiles = new Feature("EmbeddedFiles", "Embedded Files", 39, false);
        public static final Feature Encryption = new Feature("Encryption", "Encryption", 40, false);
        public static final Feature FFilter = new Feature("FFilter", "FFilter", 41, false);
        public static final Feature FieldActions = new Feature("FieldActions", "Field Actions", 42, false);
        /**
         * The last argument true makes this feature permanent, so clearFeature leaves its bit set
         * once addFeature has set it.
         */
        public static final Feature FileIsDamaged = new Feature("FileIsDamaged", "File Is Damaged", 43, true);
        public static final Feature FilterASCII85 = new Feature("FilterASCII85", "Filter ASCII85", 44, false);
        public static final Feature FilterASCIIHex = new Feature("FilterASCIIHex", "Filter ASCIIHex", 45, false);
        public static final Feature FilterCCITT = new Feature("FilterCCITT", "Filter CCITT", 46, false);
        public static final Feature FilterDCT = new Feature("FilterDCT", "Filter DCT", 47, false);
        public static final Feature FilterFlate = new Feature("FilterFlate", "Filter Flate", 48, false);
        public static final Feature FilterJBIG2 = new Feature("FilterJBIG2", "Filter JBIG2", 49, false);
        public static final Feature FilterJPX = new Feature("FilterJPX", "Filter JPX", 50, false);
        public static final Feature FilterLZW = new Feature("FilterLZW", "Filter LZW", 51, false);
        public static final Feature FilterNoneOnLargeStream = new Feature("FilterNoneOnLargeStream", "Filter None On Large Stream", 52, false);
        public static final Feature FilterRLE = new Feature("FilterRLE", "Filter RLE", 53, false);
        public static final Feature FilterUnknown = new Feature("FilterUnknown", "Filter Unknown", 54, false);
        public static final Feature FontCompactEmbedded = new Feature("FontCompactEmbedded", "Font Compact Embedded", 55, false);
        public static final Feature FontEmbeddingRestrictions = new Feature("FontEmbeddingRestrictions", "Font Embedding Restrictions", 56, false);
        public static final Feature FontMultipleMaster = new Feature("FontMultipleMaster", "Font Multiple Master", 57, false);
        public static final Feature FontStandard14 = new Feature("FontStandard14", "Font Standard14", 58, false);
        public static final Feature FontTrueTypeEmbedded = new Feature("FontTrueTypeEmbedded", "Font True Type Embedded", 59, false);
        public static final Feature FontTrueTypeUnembedded = new Feature("FontTrueTypeUnembedded", "Font True Type Unembedded", 60, false);
        public static final Feature FontType0 = new Feature("FontType0", "Font Type0", 61, false);
        public static final Feature FontType1Embedded = new Feature("FontType1Embedded", "Font Type1 Embedded", 62, false);
        public static final Feature FontType1SubsetWithoutCharset = new Feature("FontType1SubsetWithoutCharset", "Font Type1 Subset Without Charset", 63, false);
        public static final Feature FontType1Unembedded = new Feature("FontType1Unembedded", "Font Type1 Unembedded", 64, false);
        public static final Feature FontType3 = new Feature("FontType3", "Font Type3", 65, false);
        public static final Feature FontWithoutMetadata = new Feature("FontWithoutMetadata", "Font Without Metadata", 66, false);
        public static final Feature FontWithoutUnicodeMap = new Feature("FontWithoutUnicodeMap", "Font Without Unicode Map", 67, false);
        public static final Feature Form = new Feature("Form", "Form", 68, false);
        public static final Feature HasOutputIntentGTS_PDFA1 = new Feature("HasOutputIntentGTS_PDFA1", "Has Output Intent GTS PDFA1", 69, false);
        /**
         * Permanent like FileIsDamaged: once set, clearFeature cannot remove it from a profile.
         */
        public static final Feature HeaderNotAtStart = new Feature("HeaderNotAtStart", "Header Not At Start", 70, true);
        public static final Feature ImageDepth1 = new Feature("ImageDepth1", "Image Depth1", 71, false);
        public static final Feature ImageDepth16 = new Feature("ImageDepth16", "Image Depth16", 72, false);
        public static final Feature ImageDepth2 = new Feature("ImageDepth2", "Image Depth2", 73, false);
        public static final Feature ImageDepth4 = new Feature("ImageDepth4", "Image Depth4", 74, false);
        public static final Feature ImageDepth8 = new Feature("ImageDepth8", "Image Depth8", 75, false);
        public static final Feature ImageTransparency = new Feature("ImageTransparency", "Image Transparency", 76, false);
        public static final Feature ImportFormData = new Feature("ImportFormData", "Import Form Data", 77, false);
        public static final Feature IndirectObjectOverflow = new Feature("IndirectObjectOverflow", "Indirect Object Overflow", 78, false);
        public static final Feature InfoMeetsPDFA1a_2005 = new Feature("InfoMeetsPDFA1a_2005", "Info Meets PDFA1a 2005", 79, false);
        public static final Feature InfoMeetsPDFA1b_2005 = new Feature("InfoMeetsPDFA1b_2005", "Info Meets PDFA1b 2005", 80, false);
        public static final Feature InfoMeetsPDFA2a = new Feature("InfoMeetsPDFA2a", "Info Meets PDFA2a", 81, false);
        public static final Feature InfoMeetsPDFA2b = new Feature("InfoMeetsPDFA2b", "Info Meets PDFA2b", 82, false);
        public static final Feature InfoMeetsPDFA2u = new Feature("InfoMeetsPDFA2u", "Info Meets PDFA2u", 83, false);
        public static final Feature InfoMeetsPDFA3a = new Feature("InfoMeetsPDFA3a", "Info Meets PDFA3a", 84, false);
        public static final Feature InfoMeetsPDFA3b = new Feature("InfoMeetsPDFA3b", "Info Meets PDFA3b", 85, false);
        public static final Feature InfoMeetsPDFA3u = new Feature("InfoMeetsPDFA3u", "Info Meets PDFA3u", 86, false);
        public static final Feature InteractiveForms = new Feature("InteractiveForms", "Interactive Forms", 87, false);
        public static final Feature InterpolatedImage = new Feature("InterpolatedImage", "Interpolated Image", 88, false);
        public static final Feature JavaScript = new Feature("JavaScript", "Java Script", 89, false);
        public static final Feature Launch = new Feature("Launch", "Launch", 90, false);
        /**
         * This feature and MultipleRevisions below are both permanent, so clearing either one has
         * no effect.
         */
        public static final Feature Linearized = new Feature("Linearized", "Linearized", 91, true);
        public static final Feature MultipleRevisions = new Feature("MultipleRevisions", "Multiple Revisions", 92, true);
        public static final Feature NamedAction = new Feature("NamedAction", "Named Action", 93, false);
        /**
         * Permanent, so clearFeature leaves it in place once set.
         */
        public static final Feature NoFourByteComment = new Feature("NoFourByteComment", "No Four Byte Comment", 94, true);
        public static final Feature NonStandardEncryption = new Feature("NonStandardEncryption", "Non Standard Encryption", 95, false);
        public static final Feature NonSymbolicTrueTypeWithoutMacRomanOrWinAnsiEncoding = new Feature("NonSymbolicTrueTypeWithoutMacRomanOrWinAnsiEncoding", "Non Symbolic True Type Without Mac Roman Or Win Ansi Encoding", 96, false);
        public static final Feature OptionalContent = new Feature("OptionalContent", "Optional Content", 97, false);
        public static final Feature OptionalContentOrderIncomplete = new Feature("OptionalContentOrderIncomplete", "Optional Content Order Incomplete", 98, false);
        public static final Feature OptionalContentUsageApplication = new Feature("OptionalContentUsageApplication", "Optional Content Usage Application", 99, false);
        public static final Feature OptionalContentWithDuplicateName = new Feature("OptionalContentWithDuplicateName", "Optional Content With Duplicate Name", 100, false);
        public static final Feature OptionalContentWithoutName = new Feature("OptionalContentWithoutName", "Optional Content Without Name", 101, false);
        /**
         * The version features take positions 102 to 110; the Acrobat profiles deny every version
         * above their own, e.g. Acrobat6Compatible denies 1.6 to 1.8, that is bits 108, 109 and
         * 110.
         */
        public static final Feature PDFVersion10 = new Feature("PDFVersion10", "PDFVersion10", 102, false);
        public static final Feature PDFVersion11 = new Feature("PDFVersion11", "PDFVersion11", 103, false);
        public static final Feature PDFVersion12 = new Feature("PDFVersion12", "PDFVersion12", 104, false);
        public static final Feature PDFVersion13 = new Feature("PDFVersion13", "PDFVersion13", 105, false);
        public static final Feature PDFVersion14 = new Feature("PDFVersion14", "PDFVersion14", 106, false);
        public static final Feature PDFVersion15 = new Feature("PDFVersion15", "PDFVersion15", 107, false);
        public static final Feature PDFVersion16 = new Feature("PDFVersion16", "PDFVersion16", 108, false);
        public static final Feature PDFVersion17 = new Feature("PDFVersion17", "PDFVersion17", 109, false);
        public static final Feature PDFVersion18 = new Feature("PDFVersion18", "PDFVersion18", 110, false);
        public static final Feature PermissionsWithDocMDPAndDigest = new Feature("PermissionsWithDocMDPAndDigest", "Permissions With Doc MDPAnd Digest", 111, false);
        public static final Feature PermissionsWithUnknownEntry = new Feature("PermissionsWithUnknownEntry", "Permissions With Unknown Entry", 112, false);
        public static final Feature PlaySound = new Feature("PlaySound", "Play Sound", 113, false);
        public static final Feature PrivateUseGlyphsWithoutActualText = new Feature("PrivateUseGlyphsWithoutActualText", "Private Use Glyphs Without Actual Text", 114, false);
        public static final Feature PublicKeyEncryption = new Feature("PublicKeyEncryption", "Public Key Encryption", 115, false);
        public static final Feature ReaderExtensions = new Feature("ReaderExtensions", "Reader Extensions", 116, false);
        /**
         * Position 117; every predefined profile except NoCompression lists it as required, and
         * NoCompression denies it.
         */
        public static final Feature RegularCompression = new Feature("RegularCompression", "Regular Compression", 117, false);
        public static final Feature ResetForm = new Feature("ResetForm", "Reset Form", 118, false);
        public static final Feature Slideshow = new Feature("Slideshow", "Slideshow", 119, false);
        public static final Feature SpecialAction = new Feature("SpecialAction", "Special Action", 120, false);
        public static final Feature SymbolicTrueTypeWithEncodingEntry = new Feature("SymbolicTrueTypeWithEncodingEntry", "Symbolic True Type With Encoding Entry", 121, false);
        public static final Feature SymbolicTrueTypeWithoutOneEncoding = new Feature("SymbolicTrueTypeWithoutOneEncoding", "Symbolic True Type Without One Encoding", 122, false);
        public static final Feature TaggedTextLanguageUnspecified = new Feature("TaggedTextLanguageUnspecified", "Tagged Text Language Unspecified", 123, false);
        /**
         * Permanent as well; it is the last of the six features constructed with true, the others
         * being FileIsDamaged, HeaderNotAtStart, Linearized, MultipleRevisions and
         * NoFourByteComment.
         */
        public static final Feature TrailerNotAtEnd = new Feature("TrailerNotAtEnd", "Trailer Not At End", 124, true);
        public static final Feature UTF16Encoding = new Feature("UTF16Encoding", "UTF16 Encoding", 125, false);
        public static final Feature ViewBoxNotBleedBox = new Feature("ViewBoxNotBleedBox", "View Box Not Bleed Box", 126, false);
        public static final Feature WidgetActions = new Feature("WidgetActions", "Widget Actions", 127, false);
        public static final Feature XMPMetaData = new Feature("XMPMetaData", "XMPMeta Data", 128, false);
        public static final Feature XMPMetaDataInfoMismatch = new Feature("XMPMetaDataInfoMismatch", "XMPMeta Data Info Mismatch", 129, false);
        /**
         * The highest position, 130, so ALL holds 131 entries, with position 130 at index 130.
         */
        public static final Feature XMPMetaDataIsFiltered = new Feature("XMPMetaDataIsFiltered", "XMPMeta Data Is Filtered", 130, false);

        /**
         * Every feature, in order of position.
         */
        public static final Feature[] ALL = {
            AESEncryption, Acrobat5Encryption, Acrobat6Encryption, Actions, ActionsInBookmarks, ActionsOnDocument,
            ActionsOnFields, AdditionalActions, AlternateImage, AlternateImagePrints, AnnotationHiddenFlagSet, AnnotationInvisibleFlagSet,
            AnnotationMovie, AnnotationNoViewFlagSet, AnnotationPrintFlagNotSet, AnnotationSound, AnnotationTextNoRotateFlagNotSet, AnnotationTextNoZoomFlagNotSet,
            AnnotationTransparency, AnnotationWithMultipleAppearances, Annotations, AnnotationsInPage, BadTrapNetAnnotation, BlendingColorSpaceUndefined,
            BlendingColorSpaceUndefinedNoIntent, CIDFontCompactEmbedded, CIDFontSubsetWithoutCIDSet, CIDFontTrueTypeEmbedded, CIDFontTrueTypeUnembedded, CIDFontTrueTypeWithoutCIDToGIDMap,
            CIDFontType1Embedded, CIDFontType1Unembedded, CIDSystemInfoAndCmapNotCompatible, CMAPEmbeddedWithInvalidWMode, CMYKJPEG, CatalogRequirements,
            CompressedXRef, DigitallySigned, DocumentNeedsRendering, EmbeddedFiles, Encryption, FFilter,
            FieldActions, FileIsDamaged, FilterASCII85, FilterASCIIHex, FilterCCITT, FilterDCT,
            FilterFlate, FilterJBIG2, FilterJPX, FilterLZW, FilterNoneOnLargeStream, FilterRLE,
            FilterUnknown, FontCompactEmbedded, FontEmbeddingRestrictions, FontMultipleMaster, FontStandard14, FontTrueTypeEmbedded,
            FontTrueTypeUnembedded, FontType0, FontType1Embedded, FontType1SubsetWithoutCharset, FontType1Unembedded, FontType3,
            FontWithoutMetadata, FontWithoutUnicodeMap, Form, HasOutputIntentGTS_PDFA1, HeaderNotAtStart, ImageDepth1,
            ImageDepth16, ImageDepth2, ImageDepth4, ImageDepth8, ImageTransparency, ImportFormData,
            IndirectObjectOverflow, InfoMeetsPDFA1a_2005, InfoMeetsPDFA1b_2005, InfoMeetsPDFA2a, InfoMeetsPDFA2b, InfoMeetsPDFA2u,
            InfoMeetsPDFA3a, InfoMeetsPDFA3b, InfoMeetsPDFA3u, InteractiveForms, InterpolatedImage, JavaScript,
            Launch, Linearized, MultipleRevisions, NamedAction, NoFourByteComment, NonStandardEncryption,
            NonSymbolicTrueTypeWithoutMacRomanOrWinAnsiEncoding, OptionalContent, OptionalContentOrderIncomplete, OptionalContentUsageApplication, OptionalContentWithDuplicateName, OptionalContentWithoutName,
            PDFVersion10, PDFVersion11, PDFVersion12, PDFVersion13, PDFVersion14, PDFVersion15,
            PDFVersion16, PDFVersion17, PDFVersion18, PermissionsWithDocMDPAndDigest, PermissionsWithUnknownEntry, PlaySound,
            PrivateUseGlyphsWithoutActualText, PublicKeyEncryption, ReaderExtensions, RegularCompression, ResetForm, Slideshow,
            SpecialAction, SymbolicTrueTypeWithEncodingEntry, SymbolicTrueTypeWithoutOneEncoding, TaggedTextLanguageUnspecified, TrailerNotAtEnd, UTF16Encoding,
            ViewBoxNotBleedBox, WidgetActions, XMPMetaData, XMPMetaDataInfoMismatch, XMPMetaDataIsFiltered
        };

        /**
         * id is what toString returns, e.g. "ImageDepth16"; name holds the spaced description,
         * e.g. "Image Depth16".
         */
        private final String id, name;
        /**
         * Indexes the BitSets of every OutputProfile; two features given the same number would
         * share one bit.
         */
        private final int position;
        /**
         * Read only by clearFeature, which refuses to clear a permanent feature.
         */
        private final boolean permanent;

        /**
         * @param id the short name, such as "RegularCompression"
         * @param name the description
         * @param position the feature's place in a profile's sets
         * @param permanent true if the feature tells how a file was read, which writing can't
         * change
         */
        Feature(String id, String name, int position, boolean permanent) {
            // Package-private, so only code in this package can construct features; nothing checks
            // that a position is free or matches the feature's index in ALL.
            this.id = id;
            this.name = name;
            this.position = position;
            this.permanent = permanent;
        }

        /**
         * Picks resources out of a document for {@link #getAllResources}.
         */
        interface ResourceMatcher {
            /**
             * @param type the kind of resource, such as "Font" or "ExtGState"
             * @param name the name of the resource in its Resources dictionary
             * @param value the resource
             * @return true if the resource is wanted
             */
            boolean match(String type, String name, PDFObject value);
        }

        /**
         * A feature met by a transfer function (TR or TR2) in a graphics state.
         */
        static class TransferFunctionFeature extends Feature {
            /**
             * Passes every argument to Feature unchanged; the subclass only adds matches.
             */
            TransferFunctionFeature(String id, String name, int position, boolean permanent) {
                super(id, name, position, permanent);
            }

            /**
             * Return true if the value is a transfer function: present and not the names
             * Identity or Default, which stand for none.
             */
            boolean matches(PDFObject value) {
                // Both a missing entry (Java null) and the PDF null object, compared by identity
                // with PDFObject.NULL, mean no transfer function.
                if (value == null || value == PDFObject.NULL) {
                    return false;
                }
                // Any other value counts, such as a function object or an array of them: TR
                // /Identity gives false, TR2 /Default gives false, a function dictionary gives
                // true.
                return !(value instanceof PDFName && (((PDFName)value).matches("Identity") || ((PDFName)value).matches("Default")));
            }
        }

        /**
         * Change the document so it meets the target profile as far as this feature goes. A
         * feature that can't be fixed changes nothing.
         * @param pdf the document
         * @param profile the profile the document has now
         * @param target the profile it should meet
         * @return a message telling what was done, or null if nothing was
         */
        String apply(PDF pdf, OutputProfile profile, OutputProfile target) {
            // The base feature makes no change and reports nothing; a subclass can override this
            // to change the document and return its message.
            return null;
        }

        /**
         * Return every resource of the document's pages, and of the Form XObjects and patterns
         * they use, that the matcher picks, each once.
         */
        @SuppressWarnings("unchecked")
        <T> java.util.List<T> getAllResources(PDF pdf, ResourceMatcher matcher) {
            // Results keep the order in which they are found: page by page from the first page,
            // and within a page in the key order of each Resources dictionary.
            java.util.List<T> list = new java.util.ArrayList<T>();
            // Keyed by object identity rather than equals, so an object shared by several pages is
            // reported once, while distinct objects with equal content are each reported.
            java.util.Map<PDFObject,Boolean> seen = new java.util.IdentityHashMap<PDFObject,Boolean>();
            // Pages are indexed from 0 to getNumberOfPages() minus 1; a document with no pages
            // gives an empty list.
            for (int i=0;i<pdf.getNumberOfPages();i++) {
                // A page with no Resources entry passes null, which collectResources ignores at
                // once.
                collectResources(pdf.getPage(i).getDictionary("Resources"), matcher, list, seen);
            }
            return list;
        }

        /**
         * The unchecked cast to T at the add below is erased at run time, so a caller that asks
         * for the wrong element type gets a ClassCastException only when it reads an element.
         */
        @SuppressWarnings("unchecked")
        private static <T> void collectResources(PDFDictionary resources, ResourceMatcher matcher, java.util.List<T> list, java.util.Map<PDFObject,Boolean> seen) {
            // put returns the earlier value, so a non-null result means this Resources dictionary
            // was walked already; this stops a dictionary shared by pages being walked twice and
            // stops endless recursion when nested resources refer back to one already being
            // walked.
            if (resources == null || seen.put(resources, Boolean.TRUE) != null) {
                return;
            }
            // Each key is a resource category such as Font or XObject; entries whose value is not
            // a dictionary give null here and are skipped below.
            for (String type : resources.keySet()) {
                PDFDictionary dict = resources.getDictionary(type);
                if (dict == null) {
                    continue;
                }
                // Inside a category each key is the resource name used by content streams, e.g. F1
                // under Font.
                for (String name : dict.keySet()) {
                    PDFObject value = dict.get(name);
                    // A name with no value is skipped; without this a null would be put into the
                    // identity map and offered to the matcher.
                    if (value == null) {
                        continue;
                    }
                    // The value is marked seen before the matcher is asked, so an object met again
                    // under another name or page is never offered a second time, whether it
                    // matched the first time or not.
                    if (seen.put(value, Boolean.TRUE) == null && matcher.match(type, name, value)) {
                        list.add((T)value);
                    }
                    // Only these categories can carry their own Resources (Form XObjects, patterns
                    // and fonts); the recursion still runs for a value seen before, and the check
                    // at the top of collectResources then ends it.
                    if (value instanceof PDFDictionary && (type.equals("XObject") || type.equals("Pattern") || type.equals("Font"))) {
                        // An entry with no Resources dictionary, such as an image XObject, passes
                        // null and returns at once.
                        collectResources(((PDFDictionary)value).getDictionary("Resources"), matcher, list, seen);
                    }
                }
            }
        }

        /**
         * Return the short name of this feature.
         */
        public String toString() {
            // Gives the short id, e.g. "RegularCompression", not the spaced description "Regular
            // Compression".
            return id;
        }
    }

    /**
     * The profile of a PDF written with no requirements: streams are compressed.
     */
    public static final OutputProfile Default = new OutputProfile(new Feature[] { Feature.RegularCompression }, new Feature[0]);

    /**
     * Streams are not compressed, so the file can be read in a text editor.
     */
    public static final OutputProfile NoCompression = new OutputProfile(new Feature[0], new Feature[] { Feature.RegularCompression, Feature.CompressedXRef });

    /**
     * Output readable by Acrobat 4: PDF 1.3, with none of the features of later versions.
     */
    public static final OutputProfile Acrobat4Compatible = new OutputProfile(new Feature[] { Feature.RegularCompression },
        new Feature[] { Feature.PDFVersion14, Feature.PDFVersion15, Feature.PDFVersion16, Feature.PDFVersion17, Feature.PDFVersion18,
                        Feature.CompressedXRef, Feature.AESEncryption, Feature.Acrobat5Encryption, Feature.Acrobat6Encryption,
                        Feature.ImageDepth16, Feature.ImageTransparency, Feature.AnnotationTransparency, Feature.XMPMetaData,
                        Feature.OptionalContent, Feature.PublicKeyEncryption });

    /**
     * Output readable by Acrobat 5: PDF 1.4.
     */
    public static final OutputProfile Acrobat5Compatible = new OutputProfile(new Feature[] { Feature.RegularCompression },
        new Feature[] { Feature.PDFVersion15, Feature.PDFVersion16, Feature.PDFVersion17, Feature.PDFVersion18,
                        Feature.CompressedXRef, Feature.AESEncryption, Feature.Acrobat6Encryption, Feature.ImageDepth16,
                        Feature.OptionalContent, Feature.PublicKeyEncryption });

    /**
     * Output readable by Acrobat 6: PDF 1.5.
     */
    public static final OutputProfile Acrobat6Compatible = new OutputProfile(new Feature[] { Feature.RegularCompression },
        new Feature[] { Feature.PDFVersion16, Feature.PDFVersion17, Feature.PDFVersion18, Feature.AESEncryption });

    /**
     * Output readable by Acrobat 7: PDF 1.6.
     */
    public static final OutputProfile Acrobat7Compatible = new OutputProfile(new Feature[] { Feature.RegularCompression },
        new Feature[] { Feature.PDFVersion17, Feature.PDFVersion18 });

    /**
     * BitSets grow on demand, so no size is given; set starts empty for every new profile,
     * including the predefined constants.
     */
    private final BitSet set = new BitSet(), required = new BitSet(), denied = new BitSet();

    /**
     * Only the predefined constants use this; e.g. Acrobat7Compatible sets required bit 117
     * (RegularCompression) and denied bits 109 and 110 (PDF 1.7 and 1.8), and leaves set empty.
     */
    private OutputProfile(Feature[] required, Feature[] denied) {
        // Takes the position of each listed feature; an empty array leaves the set untouched.
        for (int i=0;i<required.length;i++) {
            this.required.set(required[i].position);
        }
        for (int i=0;i<denied.length;i++) {
            this.denied.set(denied[i].position);
        }
    }

    /**
     * Create a copy of a profile.
     */
    public OutputProfile(OutputProfile profile) {
        // OR into the fresh empty sets copies every bit, so the copy owns its own BitSets; the
        // constants such as Default are shared and mutable through the public setters, so changing
        // a copy avoids changing them for every user.
        set.or(profile.set);
        required.or(profile.required);
        denied.or(profile.denied);
    }

    /**
     * Note that the document has a feature.
     */
    public void addFeature(Feature feature) {
        // Touches only the set bits; required and denied are unchanged, and setting a feature
        // already set does nothing more.
        set.set(feature.position);
    }

    /**
     * Note that the document no longer has a feature. A permanent feature stays.
     */
    public void clearFeature(Feature feature) {
        // Permanent features record how a file was read, so e.g. clearFeature(Linearized) leaves
        // isSet(Linearized) true.
        if (!feature.permanent) {
            set.clear(feature.position);
        }
    }

    /**
     * Return true if the document has the feature.
     */
    public boolean isSet(Feature feature) {
        // Reports only whether the document has the feature, not whether it is required or denied.
        return set.get(feature.position);
    }

    /**
     * Require the feature of the output, and no longer deny it.
     */
    public void setRequired(Feature feature) {
        // Clearing the denied bit keeps the two sets apart for this feature: after setDenied(X)
        // then setRequired(X), X is required only.
        required.set(feature.position);
        denied.clear(feature.position);
    }

    /**
     * Deny the feature to the output, and no longer require it.
     */
    public void setDenied(Feature feature) {
        // Mirrors setRequired: the last of the two calls decides, e.g. setRequired(X) then
        // setDenied(X) leaves X denied only.
        denied.set(feature.position);
        required.clear(feature.position);
    }

    /**
     * True only for the required bit; a feature may be neither required nor denied, leaving the
     * choice open.
     */
    public boolean isRequired(Feature feature) {
        return required.get(feature.position);
    }

    /**
     * True only for the denied bit; the set bits play no part, so a document may have a feature
     * its output denies.
     */
    public boolean isDenied(Feature feature) {
        return denied.get(feature.position);
    }
}
