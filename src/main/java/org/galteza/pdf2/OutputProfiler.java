/*
 * Examines a parsed PDF and records each feature it finds in an OutputProfile. The run method
 * works in a fixed order: catalog and XMP checks, document, bookmark and form-field actions, then
 * every current stream object through a Worker, then each page through a PageProfileWorker, and
 * last a few checks that depend on earlier results. The volatile running and cancelled flags are
 * shared with cancel, isRunning, getProgress and getProfile, which other threads may call while
 * run executes. The profile is published only when a run is not cancelled. The static struct-tree
 * helpers scan associated files reached from one key in the parent tree.
 */
package org.galteza.pdf2;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galteza.pdf2.OutputProfile.Feature;
import org.galteza.util.Worker;

/**
 * A background task to examine a {@link PDF} and record in an
 * {@link OutputProfile} which features it uses.
 */  
public class OutputProfiler implements Runnable {

    /**
     * Fixed-size list from Arrays.asList, in the order given; elements can be replaced but not
     * added or removed.
     */
    final static List<String> pageBoxNames = Arrays.asList(new String[] {"MediaBox" , "CropBox", "BleedBox", "TrimBox", "ArtBox" });
	
    /**
     * Set only at the end of a run that was not cancelled, so a cancelled run leaves the previous
     * result in place for getProfile.
     */
    private OutputProfile lastProfile;
	final PDF pdf;
    final PDFParser parser;
    private Worker worker;
    /**
     * Progress counter on the same scale as maxProgress; run sets it to 0, 5 and 10 at its
     * checkpoints and to maxProgress when it ends.
     */
    int progress;
    /**
     * Ten fixed steps plus one per page; for a 4-page document this is 14.
     */
    private int maxProgress;
    /**
     * Volatile because cancel, isRunning, isCancelled and getProgress read these from threads
     * other than the one executing run.
     */
    private volatile boolean cancelled, running;

    public OutputProfiler(PDFParser parser) {
        this.parser = parser;
        this.pdf = parser.pdf;
    }

	// Simple helper function to compare an Info key with a matching XMPMetaData value
	private void checkInfoMismatch(String infokey, String xmpkey, OutputProfile profile) {
		// An absent XMP value is compared as an empty string, so an empty Info entry matches a
		// missing XMP key, while a non-empty one does not; a missing Info entry is never checked.
		// run calls this only when getXMP returned non-null.
		String s1 = pdf.getInfo(infokey);
		if (s1 != null) {
			String s2 = pdf.getXMP().getValue(xmpkey);
			if (s2 == null) s2 = "";
			if (!s1.equals(s2)) {
				profile.addFeature(OutputProfile.Feature.XMPMetaDataInfoMismatch);
			}
		}
	}

	/**
	 * Unlike the text check, a missing XMP date is passed on as null, which xmpDatesMatch treats
	 * as a mismatch whenever the Info date exists.
	 */
	private void checkDateMismatch(String infokey, String xmpkey, OutputProfile profile) {
		String s1 = pdf.getInfo(infokey);
		if (s1 != null) {
			String s2 = pdf.getXMP().getValue(xmpkey);
			if (!OutputProfiler.xmpDatesMatch(s1, s2)) {
				profile.addFeature(OutputProfile.Feature.XMPMetaDataInfoMismatch);
			}
		}
	}

    /**
     * Two nulls match and a single null does not. Otherwise both strings are parsed and their
     * times compared only when the Info date contains Z, + or -; an Info date with none of these
     * characters returns false even if the XMP time agrees.
     */
    static boolean xmpDatesMatch(String dateinfo, String datexmp) {
        if (dateinfo == null && datexmp == null) {
            return true;
        } else if (dateinfo == null || datexmp == null) {
            return false;
        }

        try {
            if (dateinfo.indexOf('Z') >= 0 || dateinfo.indexOf('+') >= 0 || dateinfo.indexOf('-') >= 0) {
                return XMPDates.parseInfoDate(dateinfo).getTime().equals(XMPDates.parseXMPDate(datexmp).getTime());
            }
        } catch (ParseException e) {
            // A parse failure of either string is rethrown wrapped, ending the whole run rather
            // than being recorded as a mismatch.
            throw PDFObject.wrapException("Invalid XMP ISO Date: "+datexmp, e);
        }
        return false;
    }

    /**
     * Depth-first walk of the bookmark tree; every action in each bookmark's chain is profiled,
     * followed through getNext, before its children are visited. The cancelled flag is tested
     * before each bookmark at every level, so a cancel stops the walk promptly.
     */
    private void scanBookmarks(List<PDFBookmark> bookmarks, OutputProfile profile) {
        for (int i=0;!cancelled && i<bookmarks.size();i++) {
            PDFBookmark bookmark = bookmarks.get(i);
            PDFAction action = bookmark.getAction();
            while (action != null) {
                profile.addFeature(Feature.ActionsInBookmarks);
                action.updateProfile(profile);
                action = action.getNext();
            }
            scanBookmarks(bookmark.getBookmarks(), profile);
        }
    }

    /**
     * The synchronized block makes the test and set of running atomic, so a second call while a
     * run is in progress returns at once instead of profiling twice.
     */
    public void run() {
        synchronized (this) {
            // The cancelled flag left by an earlier cancelled run is cleared below, so a later
            // call can start a new run.
            if (running) {
                return;
            }
            running = true;
            cancelled = false;
        }

        try {
            running = true;
            List pages = pdf.getPages();
            progress = 0;
            // Example: 4 pages give a maximum of 14, so the checkpoint at 10 reports about 0.71.
            maxProgress = 10 + pages.size();
            PDF.initialize(PDFParser.class);
            // A new profile is seeded from the document's basic profile, and the checks below add
            // or clear features on it.
            OutputProfile profile = new BasicOutputProfile(pdf.getBasicOutputProfile());
            PDFDictionary catalog = pdf.getTrailerDictionary("Root");
            XMPMetadata xmp = pdf.getXMP();

            // More than 8388607 (2^23 − 1) objects in the cross-reference table sets the overflow
            // feature.
            if (pdf.getXRefTable().getObjectCount() > 8388607) {
                profile.addFeature(Feature.IndirectObjectOverflow);
            }
            if (catalog.has("Requirements")) {
                profile.addFeature(Feature.CatalogRequirements);
            }
            if (catalog.has("NeedsRendering")) {
                profile.addFeature(Feature.DocumentNeedsRendering);
            }
            if (catalog.has("Names")) {
                PDFDictionary names = catalog.getDictionary("Names");
                if (names.has("AlternatePresentations")) {
                    profile.addFeature(Feature.Slideshow);
                }
            }
            if (catalog.has("Perms")) {
                PDFDictionary perms = catalog.getDictionary("Perms");
                // Every key other than DocMDP and UR3 adds the same feature again, so one unknown
                // key is enough to set it.
                for (String s : perms.keySet()) {
                    if (!"DocMDP".equals(s) && !"UR3".equals(s)) {
                        profile.addFeature(Feature.PermissionsWithUnknownEntry);
                    }
                }
                if (perms.has("DocMDP")) {
                    PDFArray refs = perms.getDictionary("DocMDP").getArray("Reference");
                    // The feature is set if any Reference dictionary carries any of the three
                    // digest keys.
                    for (int i=0;i<refs.size();i++) {
                        PDFDictionary ref = refs.getDictionary(i);
                        if (ref.has("DigestLocation") || ref.has("DigestMethod") || ref.has("DigestValue")) {
                            profile.addFeature(Feature.PermissionsWithDocMDPAndDigest);
                        }
                    }
                }
            }
            if (catalog.has("AF")) {
                PDFArray files = catalog.getArray("AF");
                for (int i=0;i<files.size();i++) {
                    ((EmbeddedFile)files.getDictionary(i)).updateProfile(profile);
                }
            }
            PDFStream metadata = catalog.getStream("Metadata");
            // Clearing, not just skipping, removes an XMPMetaData feature that may have come from
            // the seed profile when the catalog has no Metadata stream.
            if (metadata == null) {
                profile.clearFeature(Feature.XMPMetaData);
            } else {
                profile.addFeature(Feature.XMPMetaData);
                if (metadata.has("Filter")) {
                    profile.addFeature(Feature.XMPMetaDataIsFiltered);
                }
            }

            // Check the XMPMetadata against the standard /Info dictionary
            // to see if they match.

            if (xmp != null) {
                xmp.updateProfile(profile);

                // Record the PDF/A conformance level declared in the XMP

                String xmp_part = xmp.getValue("pdfaid:part");
                // Only the conformance value is trimmed; the part must equal "1", "2" or "3"
                // exactly. Higher levels imply the lower ones: part 2 with " U " trims to U and
                // sets 2u and 2b. Part 1 has no u level, and any other combination sets nothing.
                if (xmp_part != null) {
                    String xmp_conformance = xmp.getValue("pdfaid:conformance");
                    if (xmp_conformance != null) {
                        xmp_conformance = xmp_conformance.trim();
                        if ("1".equals(xmp_part) && xmp_conformance.equals("A")) {
                            profile.addFeature(Feature.InfoMeetsPDFA1a_2005);
                            profile.addFeature(Feature.InfoMeetsPDFA1b_2005);
                        } else if ("1".equals(xmp_part) && xmp_conformance.equals("B")) {
                            profile.addFeature(Feature.InfoMeetsPDFA1b_2005);
                        } else if ("2".equals(xmp_part) && xmp_conformance.equals("A")) {
                            profile.addFeature(Feature.InfoMeetsPDFA2a);
                            profile.addFeature(Feature.InfoMeetsPDFA2u);
                            profile.addFeature(Feature.InfoMeetsPDFA2b);
                        } else if ("2".equals(xmp_part) && xmp_conformance.equals("U")) {
                            profile.addFeature(Feature.InfoMeetsPDFA2u);
                            profile.addFeature(Feature.InfoMeetsPDFA2b);
                        } else if ("2".equals(xmp_part) && xmp_conformance.equals("B")) {
                            profile.addFeature(Feature.InfoMeetsPDFA2b);
                        } else if ("3".equals(xmp_part) && xmp_conformance.equals("A")) {
                            profile.addFeature(Feature.InfoMeetsPDFA3a);
                            profile.addFeature(Feature.InfoMeetsPDFA3u);
                            profile.addFeature(Feature.InfoMeetsPDFA3b);
                        } else if ("3".equals(xmp_part) && xmp_conformance.equals("U")) {
                            profile.addFeature(Feature.InfoMeetsPDFA3u);
                            profile.addFeature(Feature.InfoMeetsPDFA3b);
                        } else if ("3".equals(xmp_part) && xmp_conformance.equals("B")) {
                            profile.addFeature(Feature.InfoMeetsPDFA3b);
                        }
                    }
                }

                // Each Info entry is paired with the XMP property it should mirror; any one
                // mismatch sets the single XMPMetaDataInfoMismatch feature.
                checkInfoMismatch("Title", "dc:title", profile);
                checkInfoMismatch("Author", "dc:creator", profile);
                checkInfoMismatch("Subject", "dc:description", profile);
                checkInfoMismatch("Keywords", "pdf:Keywords", profile);
                checkInfoMismatch("Creator", "xmp:CreatorTool", profile);
                checkInfoMismatch("Producer", "pdf:Producer", profile);
                checkDateMismatch("CreationDate", "xmp:CreateDate", profile);
                checkDateMismatch("ModDate", "xmp:ModifyDate", profile);
            }

            Map scripts = pdf.getJavaScriptMap(false);
            if (scripts != null && !scripts.isEmpty()) {
                profile.addFeature(Feature.JavaScript);
            }

            if (pdf.getEmbeddedFilesTree(false) != null) {
                profile.addFeature(Feature.EmbeddedFiles);
                // Null values in the embedded-file map are skipped; every other file adds its own
                // features.
                Map embeddedfiles = pdf.getEmbeddedFiles();
                if (embeddedfiles != null && !embeddedfiles.isEmpty()) {
                    Iterator i = embeddedfiles.keySet().iterator();
                    while (i.hasNext()) {
                        EmbeddedFile file = (EmbeddedFile)embeddedfiles.get(i.next());
                        if (file != null) {
                            file.updateProfile(profile);
                        }
                    }
                }
            }

            if (catalog.has("OCProperties")) {
                profile.addFeature(Feature.OptionalContent);
                // ocgs holds all declared groups, uniquegroups the configurations already checked,
                // ocgname the configuration names already seen, and allconfigs the default D
                // configuration followed by the Configs entries.
                Set ocgs = new HashSet();
                Set uniquegroups = new HashSet();
                Set ocgname = new HashSet();
                List allconfigs = new ArrayList();
                PDFDictionary ocdict = catalog.getDictionary("OCProperties");
                PDFArray arr = ocdict.getArray("OCGs");
                for (int i=0;i<arr.size();i++) {
                    ocgs.add(arr.get(i));
                }
                if (ocdict.has("D")) {
                    allconfigs.add(ocdict.getDictionary("D"));
                }
                arr = ocdict.getArray("Configs");
                if (arr != null) {
                    for (int i=0;i<arr.size();i++) {
                        allconfigs.add(arr.getDictionary(i));
                    }
                }
                List stack = new ArrayList();
                for (int i=0;i<allconfigs.size();i++) {
                    PDFDictionary config = (PDFDictionary)allconfigs.get(i);
                    // A configuration listed both as D and in Configs is checked once, so its name
                    // is not reported as a duplicate of itself.
                    if (uniquegroups.add(config)) { // Ignore duplicates
                        if (config.has("Name")) {
                            String configName = config.getString("Name").decode(TextEncoding.PDF_2);
                            // A name already used by an earlier configuration flags a duplicate.
                            if (!ocgname.add(configName)) {
                                profile.addFeature(Feature.OptionalContentWithDuplicateName);
                            }
                        } else {
                            profile.addFeature(Feature.OptionalContentWithoutName);
                        }
                        if (config.has("AS")) {
                            profile.addFeature(Feature.OptionalContentUsageApplication);
                        }
                        PDFArray order = config.getArray("Order");
                        if (order != null) {
                            Set order2 = new HashSet();
                            // The stack is shared across configurations and cleared before each
                            // Order walk.
                            stack.clear();
                            stack.add(order);
                            // Iterative walk of the nested Order array: dictionaries are collected
                            // at any depth, sub-arrays are pushed for later, and other entries
                            // such as label strings are ignored.
                            while (!stack.isEmpty()) { // Traverse through every entry in the Order array at all levels
                                PDFArray arr2 = (PDFArray)stack.remove(stack.size()-1);
                                for (int j=0;j<arr2.size();j++) {
                                    PDFObject obj = arr2.get(j);
                                    if (obj instanceof PDFDictionary) {
                                        order2.add(obj);
                                    } else if (obj instanceof PDFArray) {
                                        stack.add(obj);
                                    }
                                }
                            }
                            // Groups missing from the Order make it incomplete. Example: OCGs [A,
                            // B, C] with Order [A, [label, B]] collects {A, B}, leaving C, so the
                            // feature is set. A copy is used so ocgs stays whole for the next
                            // configuration.
                            HashSet ocgs2 = new HashSet(ocgs);
                            ocgs2.removeAll(order2);
                            if (!ocgs2.isEmpty()) {
                                profile.addFeature(Feature.OptionalContentOrderIncomplete);
                            }
                        }
                    }
                }
            }

            // Each document-level event's action chain is followed; only events other than OPEN
            // also count as additional actions.
            for (int i=0;i<Event.ALL.length;i++) {
                PDFAction action = pdf.getAction(Event.ALL[i]);
                while (action != null) {
                    profile.addFeature(Feature.Actions);
                    profile.addFeature(Feature.ActionsOnDocument);
                    if (Event.ALL[i] != Event.OPEN) {
                        profile.addFeature(Feature.AdditionalActions);
                    }
                    action.updateProfile(profile);
                    action = action.getNext();
                }
            }

            scanBookmarks(pdf.getBookmarks(), profile);

            // Fields marked dirty are rebuilt before their actions and own profile are read. Every
            // field action counts as an additional action whatever its event.
            if (!cancelled && catalog.has("AcroForm")) {
                // Check the actions on each form field, rebuilding fields where required
                Iterator i = pdf.getForm().getElements().values().iterator();
                while (i.hasNext()) {
                    FormElement el = (FormElement)i.next();
                    if (el.isDirty()) {
                        el.rebuild();
                    }
                    for (int j=0;j<Event.ALL.length;j++) {
                        PDFAction action = el.getAction(Event.ALL[j]);
                        while (action != null) {
                            profile.addFeature(Feature.Actions);
                            profile.addFeature(Feature.AdditionalActions);
                            profile.addFeature(Feature.ActionsOnFields);
                            action.updateProfile(profile);
                            action = action.getNext();
                        }
                    }
                    el.updateProfile(profile);
                }
            }

            // Document-level checks done; half of the ten fixed steps.
            progress = 5;

            // Examine each stream to record which filters it uses

            worker = new Worker(PDF.getIntProperty("Mark")){
                    @Override
                    public void action(Object obj, int param) {
                        PDFObject o = (PDFObject)obj;
                        if (o instanceof PDFStream) {
                            PDFStream stream = (PDFStream)o;
                            // The mask packs one filter per four bits, lowest first. Example: 0x71
                            // gives nibble 1, Flate, then after division by 16 nibble 7, DCT, then
                            // 0 ends the loop. Nibbles with no case add nothing.
                            int filtermask = PDFObject.getFilterMask(stream.get("Filter"));
                            // A stream counts as large and unfiltered only if it has no /Type or a
                            // /Type other than Metadata, and a Length over 200. When this test
                            // fails with a zero mask, the loop below does nothing.
                            if (filtermask == 0 && (stream.getName("Type") == null || !stream.getName("Type").matches("Metadata")) && stream.getNumber("Length").intValue() > 200) {
                                profile.addFeature(Feature.FilterNoneOnLargeStream);
                            } else {
                                while (filtermask > 0) {
                                    switch (filtermask & 0xf) {
                                        case 1 : profile.addFeature(Feature.FilterFlate); break;
                                        case 2 : profile.addFeature(Feature.FilterCCITT); break;
                                        case 3 : profile.addFeature(Feature.FilterASCII85); break;
                                        case 4 : profile.addFeature(Feature.FilterASCIIHex); break;
                                        case 5 : profile.addFeature(Feature.FilterRLE); break;
                                        case 6 : profile.addFeature(Feature.FilterLZW); break;
                                        case 7 : profile.addFeature(Feature.FilterDCT); break;
                                        case 9 : profile.addFeature(Feature.FilterJPX); break;
                                        case 10 : profile.addFeature(Feature.FilterJBIG2); break;
                                        case 15: profile.addFeature(Feature.FilterUnknown); break;
                                    }
                                    filtermask /= 16;
                                }
                            }
                            // An F entry on any stream sets FFilter whichever branch above was
                            // taken.
                            if (stream.has("F")) {
                                profile.addFeature(Feature.FFilter);
                            }
                        }
                    }
                };

            XRefTable xref = pdf.getXRefTable();
            // Walks the current cross-reference section and each previous one; an object replaced
            // by a later update is skipped because the current table returns a different entry for
            // its number and generation.
            do {
                Iterator entries = xref.entries();
                // After a cancel no more entries are queued, though the loop still steps through
                // the remaining sections.
                while (!cancelled && entries.hasNext()) {
                    XRefTable.Entry entry = (XRefTable.Entry)entries.next();
                    if (pdf.getXRefTable().getEntry(entry.getNumber(), entry.getGeneration()) == entry) { // Only queue the entry currently in use for this object
                        worker.enqueue(entry.getObject());
                    }
                }
                xref = xref.getPrevious();
            } while (xref != null);

            try {
                if (!cancelled) {
                    worker.start();
                }
                // Cleared so cancel has no finished worker to interrupt.
                worker = null;
            } catch (Exception e) {
                // An exception after a cancel is expected, since cancel interrupts the worker, and
                // is swallowed; otherwise it is rethrown wrapped.
                if (!cancelled) {
                    throw PDFObject.wrapException(e);
                }
            }

            // Stream scan done; the remaining progress is one step per page.
            progress = 10;

            // A one-element array lets the page worker set a flag that this method reads
            // afterwards.
            final boolean[] allowResolutionTest = new boolean[] {false};

            if (!cancelled) {
                // Pages are handed over as an iterator, starting from 1, together with this
                // profiler, the shared profile and the flag array.
                worker = new PageProfileWorker(this, 1, pages.iterator(), profile, allowResolutionTest);
                try {
                    worker.start();
                    worker = null;
                } catch (Exception e) {
                    if (!cancelled) {
                        throw PDFObject.wrapException(e);
                    }
                }
            }

            // Runs only when the page worker set the flag. Any of the four viewer preferences
            // naming a box other than MediaBox or BleedBox sets the feature; for example PrintArea
            // of CropBox. The single | evaluates every clause, each reassigning pref before its
            // comparisons.
            if (!cancelled && allowResolutionTest[0]) {
                PDFDictionary viewerpref = catalog.getDictionary("ViewerPreferences");
                String pref;
                // Flag any viewer preference box other than the MediaBox or BleedBox
                if (viewerpref != null && (
                        (viewerpref.has("ViewArea") && (!(pref=viewerpref.getName("ViewArea").getValue()).equals("MediaBox") && !pref.equals("BleedBox"))) |
                        (viewerpref.has("ViewClip") && (!(pref=viewerpref.getName("ViewClip").getValue()).equals("MediaBox") && !pref.equals("BleedBox"))) |
                        (viewerpref.has("PrintArea") && (!(pref=viewerpref.getName("PrintArea").getValue()).equals("MediaBox") && !pref.equals("BleedBox"))) |
                        (viewerpref.has("PrintClip") && (!(pref=viewerpref.getName("PrintClip").getValue()).equals("MediaBox") && !pref.equals("BleedBox"))))) {
                    profile.addFeature(Feature.ViewBoxNotBleedBox);
                }
            }

            // Derived from features set earlier, so it must come after the page scan.
            if (profile.isSet(Feature.BlendingColorSpaceUndefined) && !profile.isSet(Feature.HasOutputIntentGTS_PDFA1)) {
                profile.addFeature(Feature.BlendingColorSpaceUndefinedNoIntent);
            }

            // A cancelled run's partial profile is dropped and neither stored here nor given to
            // the document.
            if (!cancelled) {
                lastProfile = profile;
                pdf.setScannedProfile(profile);
            }
        } finally {
            // The finally block resets the state even when a check throws, so running can never
            // stay true and block later runs.
            progress = maxProgress;
            running = false;
        }
    }

    /**
     * Cancel a running profile
     */
    public void cancel() {
        // A call when nothing is running does nothing, so it cannot cancel a run that starts
        // afterwards.
        if (running) {
            cancelled = true;
            // The field is read once into a local so the null test and the interrupt act on the
            // same worker even if run replaces or clears it meanwhile.
            Worker w = worker;
            if (w != null) {
                w.interrupt();
            }
        }
    }

    /**
     * Tests if the <code>Profiler</code> is running in the background
     * @return true if the <code>Profiler</code> is running in the background
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Tests if the <code>Profiler</code> has been cancelled
     * @return true if the <code>Profiler</code> has been cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Get the most recently created <code>OutputProfile</code>, or null
     * if the <code>Profiler</code> is currently running.
     * @return the current <code>OutputProfile</code>
     */
    public OutputProfile getProfile() {
        // Returns null during a run, so callers never see the previous result while a new one is
        // being built.
        return running ? null : lastProfile;
    }

    /**
     * Get the progress of this background task, as a value between 0 and 1
     * @return the progress, or 0 if not running or cancelled
     */
    public float getProgress() {
        // Example: with 4 pages (maximum 14) and progress 5 this returns about 0.36. The
        // maxProgress test avoids dividing by zero before the first run.
        return running && !cancelled && maxProgress != 0 ? (float)progress / (float)maxProgress : 0f;
    }

    /**
     * Scan the structure parent tree for entries matching the given key,
     * checking them for associated files
     */
    static void scanStructTree(PDF pdf, StructKey pageobj, OutputProfile profile) {
        // Nothing is scanned unless the catalog has a StructTreeRoot whose dictionary contains a
        // ParentTree.
        PDFDictionary catalog = pdf.getTrailerDictionary("Root");
        PDFDictionary structroot, parenttree;
        if (catalog.has("StructTreeRoot") && (structroot=catalog.getDictionary("StructTreeRoot")).has("ParentTree")) {
            parenttree = structroot.getDictionary("ParentTree");
            scanStructNode(parenttree, pageobj, profile);
        }
    }

    /**
     * Walks a number tree: a node with Kids recurses into each child, and only a node without Kids
     * has its Nums read as key and value pairs. Example: Nums [0, d0, 1, [d1, d2]] with a key
     * equal to 1 scans d1 and d2.
     */
    private static void scanStructNode(PDFDictionary dict, StructKey pageobj, OutputProfile profile) {
        PDFArray kids;
        if (dict.has("Kids")) {
            kids = dict.getArray("Kids");
            for (int j=0;j<kids.size();j++) {
                scanStructNode(kids.getDictionary(j), pageobj, profile);
            }
        } else if (dict.has("Nums")) {
            kids = dict.getArray("Nums");
            for (int j=0;j<kids.size();j+=2) {
                // Every pair whose key equals pageobj is scanned, so repeated keys are all
                // processed.
                if (pageobj.equals(kids.get(j))) {
                    PDFObject value = kids.get(j+1);
                    if (value instanceof PDFDictionary) {
                        scanEmbeddedFiles((PDFDictionary)value, profile);
                    } else if (value instanceof PDFArray) {
                        PDFArray array = (PDFArray)value;
                        for (int k=0;k<array.size();k++) {
                            scanEmbeddedFiles(array.getDictionary(k), profile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each entry of the AF array is cast to EmbeddedFile and adds its own features; a dictionary
     * without AF adds nothing.
     */
    private static void scanEmbeddedFiles(PDFDictionary dict, OutputProfile profile) {
        if (dict.has("AF")) {
            PDFArray files = dict.getArray("AF");
            for (int i=0;i<files.size();i++) {
                EmbeddedFile file = (EmbeddedFile)files.getDictionary(i);
                file.updateProfile(profile);
            }
        }
    }


}
