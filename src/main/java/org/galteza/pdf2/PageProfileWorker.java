package org.galteza.pdf2;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galteza.util.Worker;

/**
 * The page pass of an {@link OutputProfiler}: records in the profile the features of each page,
 * its fonts, images, annotations, actions, transparency group and the files associated with its
 * structure, and moves the profiler's progress on by one for each page.
 */
final class PageProfileWorker extends Worker {

    private final OutputProfiler profiler;
    private final OutputProfile profile;
    private final boolean[] allowResolutionTest;

    /**
     * @param profiler the profiler whose progress is moved on
     * @param threads the number of threads to use
     * @param pages the pages to examine
     * @param profile the profile the features are recorded in
     * @param allowResolutionTest set to true when a page has a box that differs from its
     * MediaBox, so that the viewer preferences naming boxes matter
     */
    PageProfileWorker(OutputProfiler profiler, int threads, Iterator pages, OutputProfile profile, boolean[] allowResolutionTest) {
        super(threads, pages);
        this.profiler = profiler;
        this.profile = profile;
        this.allowResolutionTest = allowResolutionTest;
    }

    public void action(Object o, int threadIndex) throws Exception {
        PDFPage page = (PDFPage)o;
        synchronized (profile) {
            scanResources(page.getDictionary("Resources"), new IdentityHashMap<PDFObject,Boolean>());

            List annots = page.getAnnotations();
            for (int i=0;i<annots.size();i++) {
                ((PDFAnnotation)annots.get(i)).collectFeatures(profile);
            }

            float[] media = page.getBox("MediaBox");
            for (int i=0;i<OutputProfiler.pageBoxNames.size();i++) {
                float[] box = page.getBox(OutputProfiler.pageBoxNames.get(i));
                if (box != null && media != null && !java.util.Arrays.equals(box, media)) {
                    allowResolutionTest[0] = true;
                }
            }

            PDFDictionary group = page.getDictionary("Group");
            if (group != null && group.getName("S") != null && group.getName("S").matches("Transparency") && !group.has("CS")) {
                profile.addFeature(OutputProfile.Feature.BlendingColorSpaceUndefined);
            }

            PDFDictionary aa = page.getDictionary("AA");
            for (int i=0;aa != null && i<Event.ALL.length;i++) {
                String key = Event.getKey(Event.ALL[i]);
                PDFDictionary dict = key == null || Event.isFieldEvent(Event.ALL[i]) || Event.isWidgetEvent(Event.ALL[i]) ? null : aa.getDictionary(key);
                PDFAction action = dict == null ? null : dict instanceof PDFAction ? (PDFAction)dict : new PDFAction(dict);
                while (action != null) {
                    profile.addFeature(OutputProfile.Feature.Actions);
                    profile.addFeature(OutputProfile.Feature.AdditionalActions);
                    action.updateProfile(profile);
                    action = action.getNext();
                }
            }

            PDFNumber structParents = page.getNumber("StructParents");
            if (structParents != null) {
                OutputProfiler.scanStructTree(page.getPDF(), new StructKey(structParents.intValue()), profile);
            }
        }
        synchronized (profiler) {
            profiler.progress++;
        }
    }

    /*
     * Fonts and images of a Resources dictionary, and of the Form XObjects it holds.
     */
    private void scanResources(PDFDictionary resources, Map<PDFObject,Boolean> seen) {
        if (resources == null || seen.put(resources, Boolean.TRUE) != null) {
            return;
        }
        PDFDictionary fonts = resources.getDictionary("Font");
        if (fonts != null) {
            for (String name : fonts.keySet()) {
                PDFObject font = fonts.get(name);
                if (font instanceof PDFFont) {
                    ((PDFFont)font).reportFeatures(profile);
                }
            }
        }
        PDFDictionary xobjects = resources.getDictionary("XObject");
        if (xobjects != null) {
            for (String name : xobjects.keySet()) {
                PDFStream xobj = xobjects.getStream(name);
                PDFName subtype = xobj == null ? null : xobj.getName("Subtype");
                if (subtype != null && subtype.matches("Image")) {
                    (xobj instanceof PDFImage ? (PDFImage)xobj : new PDFImage(xobj)).checkFeatures(profile);
                } else if (subtype != null && subtype.matches("Form")) {
                    scanResources(xobj.getDictionary("Resources"), seen);
                }
            }
        }
    }
}
