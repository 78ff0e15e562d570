/*
 * Runs a chain of PDF jobs from the command line. main walks the arguments once through a shared
 * ListIterator, and each command keyword hands that iterator to a handler (addPages, fillForm,
 * signPdf, writeImages, openViewer). Each handler consumes its own options and file paths, then
 * steps back one place when it meets an argument with the strings[18] prefix, so main reads that
 * argument next. The PDF being built is passed into each handler and returned from it, so later
 * commands act on the result of earlier ones, and a bare path replaces it through openPdf. When
 * the arguments run out, main either renders the result to the chosen stream with an optional
 * output profile or opens the Swing viewer. Every keyword, message and help line is looked up by
 * index in the strings table, which the two XOR helpers at the end build when the class loads.
 */
package org.galteza.pdf2.viewer2;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.galteza.pdf2.FDF;
import org.galteza.pdf2.Form;
import org.galteza.pdf2.FormCheckbox;
import org.galteza.pdf2.FormChoice;
import org.galteza.pdf2.FormElement;
import org.galteza.pdf2.FormRadioButton;
import org.galteza.pdf2.FormSignature;
import org.galteza.pdf2.FormText;
import org.galteza.pdf2.OutputProfile;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFCanvas;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFImageSet;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFParser;
import org.galteza.pdf2.PDFReader;
import org.galteza.pdf2.PKCS7SignatureHandler;
import org.xml.sax.SAXException;

/**
 * A simple command-line tool for performing various PDF tasks.
 */

public class PDFTool {
    /**
     * Path of the most recent file opened by openPdf. openViewer receives it as the displayed
     * filename, so it reflects whichever path was opened last, even if a later handler replaced
     * the PDF with another one.
     */
    static String inputPath;
    
    /**
     * Lookup table for every keyword, option prefix, error message and help line the tool uses.
     * Each entry passes through xorToCharArray and then xorToString when the class is initialised.
     * Code throughout refers to entries only by position, with indexes up to 197, so inserting or
     * reordering entries silently changes what every comparison and message means.
     */
    private static final String[] strings = {xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray("")), xorToString(xorToCharArray("")),
            xorToString(xorToCharArray(""))};
    
    /**
     * Parses the arguments left to right and dispatches on keywords. Handlers receive the same
     * iterator, so options after a keyword belong to that keyword until the next argument with the
     * strings[18] prefix. Exits with status 0 for the version and usage keywords and status 1 for
     * bad arguments. Other exceptions, such as IOException from a missing file, propagate out of
     * main.
     */
    public static void main(String args[]) throws Exception {
        // Runs before any argument is read. It is the first step of every run.
        setLicense();
        
        PDF pdf = null;
        // Rendered output goes to standard output unless an output option replaces this stream.
        // The stream is closed only after the final render.
        OutputStream out = System.out;
        OutputProfile profile = null;
        try {
            // A ListIterator rather than a plain index, because handlers call previous() to return
            // the next command's argument to this loop.
            ListIterator iter = Arrays.asList(args).listIterator();
            while (iter.hasNext()) {
                String arg = (String)iter.next();
                // Exact-match keywords are tested before the prefix options, and the generic
                // strings[18] prefix check comes last. Moving it earlier would turn every option
                // into an "unknown option" error.
                if (arg.equals(strings[147])) {
                    pdf = addPages(iter, pdf);
                } else if (arg.startsWith(strings[1])) {
                    // Drops the first nine characters of the argument and treats the rest as the
                    // file path to write. A repeated output option replaces the stream again.
                    out = new FileOutputStream(arg.substring(9));
                } else if (arg.startsWith(strings[163])) {
                    // Builds an output profile from a spec such as "X+A-B". It splits the spec
                    // before each '+' or '-' into "X", "+A" and "-B". An unsigned token picks a
                    // base profile, and each signed token requires (+) or denies (-) the named
                    // feature. The first ten characters of the argument are the option itself.
                    String syntax = arg.substring(10);
                    profile = new OutputProfile(OutputProfile.Default);
                    OutputProfile.Feature[] feature = OutputProfile.Feature.ALL;
                    int p = 0;
                    // The loop runs one step past the end, with c set to 0 as a sentinel, so the
                    // last token is flushed without a separate step after the loop.
                    for (int i=0;i<=syntax.length();i++) {
                        char c = i==syntax.length() ? 0 : syntax.charAt(i);
                        if (c=='+' || c=='-' || c==0) {
                            // Because p is set to the index of the sign that ended the previous
                            // token, every token after the first keeps its leading '+' or '-'.
                            // With "+A", the token cut at i=0 is empty and skipped, and the end of
                            // the spec yields "+A".
                            String txt = syntax.substring(p,i);
                            // Each base-profile name replaces the profile object. A base name
                            // placed after signed tokens discards the features those tokens set,
                            // so base names belong first.
                            if (txt.equals(strings[154])) {
                                profile = new OutputProfile(OutputProfile.NoCompression);
                            } else if (txt.equals(strings[151])) {
                                profile = new OutputProfile(OutputProfile.Default);
                                // This base name starts from the Default profile and additionally
                                // requires RegularCompression.
                                profile.setRequired(OutputProfile.Feature.RegularCompression);
                            } else if (txt.equals(strings[156])) {
                                profile = new OutputProfile(OutputProfile.Acrobat4Compatible);
                            } else if (txt.equals(strings[164])) {
                                profile = new OutputProfile(OutputProfile.Acrobat5Compatible);
                            } else if (txt.equals(strings[149])) {
                                profile = new OutputProfile(OutputProfile.Acrobat6Compatible);
                            } else if (txt.equals(strings[158])) {
                                profile = new OutputProfile(OutputProfile.Acrobat7Compatible);
                            } else if (txt.length() > 1 && (txt.charAt(0)=='+' || txt.charAt(0)=='-')) {
                                boolean found = false;
                                for (int n=0;n<feature.length;n++) {
                                    // Feature names are matched against the toString of each entry
                                    // in Feature.ALL, case-sensitively. The search does not stop
                                    // at the first match.
                                    if (feature[n].toString().equals(txt.substring(1))) {
                                        found = true;
                                        if (txt.charAt(0)=='+') {
                                            profile.setRequired(feature[n]);
                                        } else {
                                            profile.setDenied(feature[n]);
                                        }
                                    }
                                }
                                if (!found) {
                                    // A signed name that matches no feature raises
                                    // IllegalArgumentException, which the handler at 283 reports
                                    // before exiting.
                                    throw new IllegalArgumentException(strings[155]+txt.substring(1)+"");
                                }
                            } else if (txt.length() > 0) {
                                // Any other non-empty token is rejected. Empty tokens are skipped,
                                // and they occur only when a sign starts the spec.
                                throw new IllegalArgumentException(strings[162]+txt+"");
                            }
                            p = i;
                        }
                    }
                } else if (arg.equals(strings[166])) {
                    // Form filling works on the current PDF unless a path inside the fill options
                    // opens another one.
                    pdf = fillForm(iter, pdf);
                } else if (arg.equals(strings[157])) {
                    // The viewer takes over the PDF, so pdf is cleared and nothing is rendered
                    // afterwards. Arguments left over after the viewer's options are an error.
                    openViewer(iter, pdf, inputPath);
                    pdf = null;
                    if (iter.hasNext()) {
                        throw new IllegalArgumentException(strings[160]);
                    }
                } else if (arg.equals(strings[152])) {
                    // Signing returns the same or a newly opened PDF, which stays current for
                    // rendering.
                    pdf = signPdf(iter, pdf);
                } else if (arg.equals(strings[148])) {
                    // Exits before any rendering, so arguments before this keyword have no output
                    // effect.
                    printVersion();
                    System.exit(0);
                } else if (arg.equals(strings[165])) {
                    printUsage();
                    System.exit(0);
                } else if (arg.equals(strings[161])) {
                    // writeImages produces its own output, so the PDF is cleared to skip the final
                    // render. Like the viewer, it must be the last command.
                    writeImages(iter, pdf, out);
                    pdf = null;
                    if (iter.hasNext()) {
                        throw new IllegalArgumentException(strings[150]);
                    }
                } else if (arg.startsWith(strings[18])) {
                    // An unrecognised argument with the option prefix is reported rather than
                    // taken as a file path.
                    throw new IllegalArgumentException(strings[159]+arg+"");
                } else {
                    // Any other argument is a file path. It replaces the current PDF, dropping
                    // whatever earlier commands built.
                    pdf = openPdf(arg);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            System.err.println(strings[144]+PDF.VERSION+strings[146]+e.getMessage());
            System.err.println(strings[145]);
            System.err.println(strings[153]);
            System.exit(1);
        }
        // With no arguments, or a single plain path, the tool opens the viewer instead of
        // rendering. For example, one argument naming a file opens that file for viewing, and no
        // arguments opens an empty viewer with pdf null.
        if (args.length==0 || (args.length==1 && !args[0].startsWith(strings[18]))) {
            openViewer(null, pdf, inputPath);
        } else if (pdf != null) {
            // The profile is applied only at this final render, so its position among the
            // arguments does not matter.
            if (profile != null) {
                pdf.setOutputProfile(profile);
            }
            // Writes the finished document to out, which is a file if the output option was given.
            pdf.render(out);
            out.close();
        }
    }

    /**
     * Records the path for the viewer and parses the file. This method does not close the
     * FileInputStream it creates.
     */
    private static PDF openPdf(String arg) throws IOException {
        inputPath = arg;
        return new PDF(new PDFReader(new FileInputStream(inputPath)));
    }
    
    /**
     * Every handler uses this to take the value part of an option argument. It returns the text
     * starting one character past the index that its indexOf search finds.
     */
    private static final String stripPrefix(String txt) {
        return txt.substring(txt.indexOf("")+1);
    }
    
    /**
     * Does nothing here. Being static, it can only be hidden by a subclass, and main's unqualified
     * call still binds to this one.
     */
    protected static void setLicense() { }
    
    /**
     * Appends pages from each listed file to pdf, creating a new PDF if none exists yet. Each file
     * is tried first as a PDF and, if that read throws IOException, as an image set. Options
     * before a file shape how that file's pages are added. The handler stops at the next prefixed
     * argument it does not recognise and returns that argument to main.
     */
    static PDF addPages(ListIterator iter, PDF pdf) throws IOException {
        // 0 means image pages take the image's own width and height. Any other value rescales by
        // the image's recorded DPI, as shown at 381.
        int dpi = 0;
        // Stays true throughout this handler, so every source PDF is flattened before its pages
        // are copied.
        boolean flatten = true;
        String range = null;
        String size = null;
        
        if (pdf == null) {
            pdf = new PDF();
        }
        
        // New pages are appended to this list from pdf.getPages().
        List target = pdf.getPages();
        
        while (iter.hasNext()) {
            String arg = (String)iter.next();
            if (arg.startsWith(strings[9])) {
                // Accepts 0 to 600 inclusive. Non-numeric text throws NumberFormatException, which
                // main reports like any argument error.
                dpi = Integer.parseInt(stripPrefix(arg));
                if (dpi < 0 || dpi > 600) {
                    throw new IllegalArgumentException(strings[197]);
                }
            } else if (arg.startsWith(strings[19])) {
                // The range affects only the next file, because it is reset at 397 after each
                // file.
                range = stripPrefix(arg);
            } else if (arg.startsWith(strings[195])) {
                // The size stays in force for all later files. The strings[196] value turns
                // resizing off again.
                size = stripPrefix(arg);
                if (size.equals(strings[196])) {
                    size = null;
                }
            } else if (arg.startsWith(strings[18])) {
                // Steps back so that main, or the caller's loop, reads this argument again.
                iter.previous();
                break;
            } else {
                InputStream in = null;
                try {
                    try {
                        in = new FileInputStream(arg);
                        // If parsing as a PDF throws IOException, the catch below reopens the file
                        // and tries it as images.
                        PDF source = new PDF(new PDFReader(in));
                        in.close();
                        if (flatten) {
                            // Flattening happens on the source document before its pages are
                            // copied, so fields arrive as fixed page content.
                            source.getForm().flatten();
                        }
                        
                        PDFPage sourcePage, targetPage;
                        PDFPage sizePage = size==null ? null : new PDFPage(size);
                        List sourcePages = source.getPages();
                        // Page indexes are zero-based and may repeat or run backwards, depending
                        // on the range.
                        int[] page = parsePageRange(range, sourcePages.size());
                        for (int j=0;j<page.length;j++) {
                            sourcePage = (PDFPage)sourcePages.get(page[j]);
                            targetPage = size==null ? null : new PDFPage(size);
                            // Only pages whose size differs from the requested size are redrawn.
                            // The whole source page is drawn as a canvas stretched to fill the new
                            // page, without preserving the aspect ratio.
                            if (targetPage!=null && (sourcePage.getWidth()!=targetPage.getWidth() || sourcePage.getHeight()!=targetPage.getHeight())) {
                                targetPage.drawCanvas(new PDFCanvas(sourcePage), 0, 0, targetPage.getWidth(), targetPage.getHeight());
                                target.add(targetPage);
                                targetPage = new PDFPage(size);
                            } else {
                                // With no size given, or with a matching size, the source page
                                // object itself is appended.
                                target.add(sourcePage);
                            }
                        }
                   } catch (IOException e) {
                        // Not readable as a PDF, so try it as an image file
                        try { if (in != null) { in.close(); } } catch (Exception e2) { }
                        in = new FileInputStream(arg);
                        try {
                            // The range here selects images within the file, not pages. Image i in
                            // the range becomes one new page.
                            PDFImageSet images = new PDFImageSet(in);
                            in.close();
                            int[] page = parsePageRange(range, images.getNumImages());
                            for (int j=0;j<page.length;j++) {
                                PDFImage pdfimage = images.getImage(page[j]);
                                PDFPage pdfpage;
                                if (size!=null) {
                                    pdfpage = new PDFPage(size);
                                } else {
                                    // For example, an image with width 1200 and DPIX 300 added
                                    // with dpi 150 gets a width of 1200*300/150 = 2400. The cast
                                    // at 383 truncates any fraction.
                                    double width = dpi==0 ? pdfimage.getWidth() : pdfimage.getWidth()*pdfimage.getDPIX()/dpi;
                                    double height = dpi==0 ? pdfimage.getHeight() : pdfimage.getHeight()*pdfimage.getDPIY()/dpi;
                                    pdfpage = new PDFPage((int)width, (int)height);
                                }
                                // The image is stretched to the full page, so a fixed size can
                                // distort the image's proportions.
                                pdfpage.drawImage(pdfimage, 0, 0, pdfpage.getWidth(), pdfpage.getHeight());
                                target.add(pdfpage);
                            }
                        } catch (IOException e3) {
                            // A file that is neither a PDF nor an image ends the run with this
                            // IOException. main's handler does not catch it.
                            throw e3;
                        }
                    }
                } finally {
                    // Closes the stream on every path out of the file's processing.
                    try {
                        if (in != null) { in.close(); }
                    } catch (Exception e2) { }
                }
                // Clears the range so the next file defaults to all of its pages.
                range = null;
            }
        }
        return pdf;
    }
    
    /**
     * Turns a range expression into zero-based page indexes for a document of the given page
     * count. The result keeps the expression's order and may contain duplicates. Invalid numbers
     * are rejected through parsePageNumber.
     */
    private static int[] parsePageRange(String range, int pages) {
        int[] p;
        // No range, or the strings[142] keyword, selects every page in order.
        if (range==null || range.equals(strings[142])) {
            p = new int[pages];
            for (int j=0;j<p.length;j++) {
                p[j] = j;
            }
        } else if (range.equals(strings[141])) {
            p = new int[pages];
            for (int j=0;j<p.length;j++) {
                p[j] = pages-j-1;
            }
        } else {
            if (range.charAt(0) == '-') {
                range = ""+range;
            }
            // An open-ended range runs to the last page
            if (range.charAt(range.length()-1) == '-') {
                // With 10 pages, "3-" becomes "3-10" before tokenising.
                range = range+pages;
            }
            ArrayList list = new ArrayList();
            // Tokens are processed in the order given, so the output order follows the expression.
            StringTokenizer st = new StringTokenizer(range, "");
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                int dash = tok.indexOf('-');
                if (dash < 0) {
                    // A single page number is converted from one-based to zero-based.
                    list.add(new Integer(parsePageNumber(tok, pages)-1));
                } else {
                    int s = parsePageNumber(tok.substring(0,dash), pages);
                    int f = parsePageNumber(tok.substring(dash+1), pages);
                    // Ranges may run in either direction and include both ends. For example, "5-3"
                    // yields indexes 4, 3, 2, and "2-2" takes the else branch and yields just 1.
                    if (s<f) {
                        for (int j=s;j<=f;j++) {
                            list.add(new Integer(j-1));
                        }
                    } else {
                        for (int j=s;j>=f;j--) {
                            list.add(new Integer(j-1));
                        }
                    }
                }
            }
            // Unboxes the collected indexes into the array the callers expect.
            p = new int[list.size()];
            for (int j=0;j<p.length;j++) {
                p[j] = ((Integer)list.get(j)).intValue();
            }
        }
        return p;
    }
    
    /**
     * Converts a one-based page token to a number between 1 and length. The strings[27] keyword
     * stands for the last page, length.
     */
    private static int parsePageNumber(String page, int length) {
        if (page.equals(strings[27])) {
            return length;
        } else {
            try {
                int p = Integer.parseInt(page);
                // Out-of-range numbers, including 0 and negatives, are rejected with a message
                // that states the valid maximum.
                if (p<1 || p>length) {
                    throw new IllegalArgumentException(strings[26]+p+strings[24]+length);
                }
                return p;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(strings[25]+page+"");
            }
        }
    }

    /**
     * Collects field values and sources from the options, then fills the form of the current PDF.
     * An XML source takes precedence over an FDF file, and either one takes precedence over
     * individual values. Flattening, if requested, happens after filling. The handler returns the
     * PDF, which may be a newly opened one.
     */
    private static PDF fillForm(ListIterator iter, PDF pdf) throws IOException, SAXException {
        Map map = new HashMap();
        boolean flatten = false;
        String xml = null;
        String fdf = null;
        while (iter.hasNext()) {
            String arg = (String)iter.next();
            // Every key from the properties file goes into the same map as single values. A key
            // that appears again later overwrites the earlier value.
            if (arg.startsWith(strings[192])) {
                String path = stripPrefix(arg);
                Properties props = new Properties();
                props.load(new FileInputStream(path));
                for (Enumeration e = props.propertyNames();e.hasMoreElements();) {
                    String key = (String)e.nextElement();
                    map.put(key, props.getProperty(key));
                }
            } else if (arg.startsWith(strings[186])) {
                // Only the path is kept here. The file is read at 517, and only if no XML was
                // given.
                fdf = stripPrefix(arg);
            } else if (arg.startsWith(strings[184])) {
                String path = stripPrefix(arg);
                // Reads the whole file as text in the character set named by strings[188], one
                // character at a time.
                Reader reader = new InputStreamReader(new FileInputStream(path), strings[188]);
                StringWriter writer = new StringWriter();
                int ch;
                while ((ch = reader.read()) >= 0) {
                    writer.write(ch);
                }
                xml = writer.toString();
            } else if (arg.startsWith(strings[183])) {
                // Splits at the first '=', so "a=b=c" sets field "a" to "b=c". A missing '=' is an
                // argument error.
                String kv = stripPrefix(arg);
                int eq = kv.indexOf('=');
                if (eq < 0) {
                    throw new IllegalArgumentException(""+arg+strings[189]);
                }
                map.put(kv.substring(0,eq), kv.substring(eq+1));
            } else if (arg.equals(strings[187]) || arg.equals(strings[191])) {
                // Two keywords turn flattening on and one turns it off. The last one given wins.
                flatten = true;
            } else if (arg.equals(strings[193])) {
                flatten = false;
            } else if (arg.startsWith(strings[18])) {
                iter.previous();
                break;
            } else {
                // A path here replaces the PDF passed in, so the form filled is the last file
                // named.
                pdf = openPdf(arg);
            }
        }
        if (pdf != null) {
            Form form = pdf.getForm();
            if (xml != null) {
                // XML data replaces the form's XFA datasets. Map values are then ignored.
                form.setXFADatasets(xml);
            } else if (fdf != null) {
                pdf.importFDF(new FDF(new FileInputStream(fdf)));
            } else {
                // Values are applied in HashMap iteration order, not the order given on the
                // command line.
                for (Iterator i=map.entrySet().iterator();i.hasNext();) {
                    Map.Entry entry = (Map.Entry)i.next();
                    String key = (String)entry.getKey();
                    String value = (String)entry.getValue();
                    FormElement fe = form.getElement(key);
                    if (fe == null) {
                        // An unknown field name is reported on standard error and skipped. It does
                        // not end the run.
                        System.err.println(strings[185]+key+"");
                    } else if (fe instanceof FormText) {
                        ((FormText)fe).setValue(value);
                    } else if (fe instanceof FormRadioButton) {
                        ((FormRadioButton)fe).setValue(value);
                    } else if (fe instanceof FormCheckbox) {
                        ((FormCheckbox)fe).setValue(value);
                    } else if (fe instanceof FormChoice) {
                        ((FormChoice)fe).setValue(value);
                    } else {
                        // Element types other than the four handled above are reported and left
                        // unchanged.
                        System.err.println(strings[194]+fe.getClass()+strings[190]);
                    }
                }
                // Clears the collected values so they are not applied twice.
                map.clear();
            }
            if (flatten) {
                // Flattening after filling fixes the new values into the page content.
                form.flatten();
            }
        }
        return pdf;
    }
    
    /**
     * Signs the current PDF, or one named among its options, with a key from a keystore file. It
     * reuses a named signature field if one exists and otherwise creates a field, placing a
     * visible annotation when a rectangle is given. It returns the PDF so that main renders the
     * signed result.
     */
    private static PDF signPdf(ListIterator iter, PDF pdf) throws IOException, GeneralSecurityException {
        String keypw = null;
        String keystorepw = null;
        String reason = null;
        String location = null;
        String keystorealias = null;
        String keystorefile = null;
        String fieldname = null;
        String name = null;
        // Default keystore type used unless the type option overrides it.
        String keystoretype = strings[169];
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        // Zero-based index of the page that gets a new annotation. The option takes a one-based
        // number, so "3" becomes 2.
        int p = 0;
        while (iter.hasNext()) {
            String arg = (String)iter.next();
            if (arg.startsWith(strings[177])) {
                keypw = stripPrefix(arg);
            } else if (arg.startsWith(strings[178])) {
                keystorepw = stripPrefix(arg);
            } else if (arg.startsWith(strings[173])) {
                reason = stripPrefix(arg);
            } else if (arg.startsWith(strings[171])) {
                location = stripPrefix(arg);
            } else if (arg.startsWith(strings[175])) {
                keystorealias = stripPrefix(arg);
            } else if (arg.startsWith(strings[176])) {
                name = stripPrefix(arg);
            } else if (arg.startsWith(strings[172])) {
                keystorefile = stripPrefix(arg);
            } else if (arg.startsWith(strings[180])) {
                keystoretype = stripPrefix(arg);
            } else if (arg.startsWith(strings[183])) {
                // This prefix is also used for field values in fillForm. Here it names the
                // signature field.
                fieldname = stripPrefix(arg);
            } else if (arg.startsWith(strings[179])) {
                // The four coordinate options give opposite corners of the annotation rectangle.
                // Non-numeric values throw NumberFormatException.
                x1 = Integer.parseInt(stripPrefix(arg));
            } else if (arg.startsWith(strings[182])) {
                y1 = Integer.parseInt(stripPrefix(arg));
            } else if (arg.startsWith(strings[170])) {
                x2 = Integer.parseInt(stripPrefix(arg));
            } else if (arg.startsWith(strings[181])) {
                y2 = Integer.parseInt(stripPrefix(arg));
            } else if (arg.startsWith(strings[174])) {
                p = Integer.parseInt(stripPrefix(arg))-1;
            } else if (arg.startsWith(strings[18])) {
                iter.previous();
                break;
            } else {
                // As in the other handlers, a path replaces the PDF being signed.
                pdf = openPdf(arg);
            }
        }
        if (pdf != null) {
            Form form = pdf.getForm();
            FormSignature sig = null;
            if (fieldname != null) {
                // An existing element with this name is cast to FormSignature, so a field of
                // another type throws ClassCastException.
                sig = (FormSignature)form.getElement(fieldname);
            }
            if (sig == null) {
                if (fieldname==null) {
                    // A new field gets the name in strings[168] when none was given.
                    fieldname = strings[168];
                }
                sig = new FormSignature();
                // The annotation is added only when the rectangle has nonzero width and height.
                // With x1 equal to x2, the field is added without a visible annotation.
                if (x1!=x2 && y1!=y2) {
                    sig.addAnnotation(pdf.getPage(p), x1, y1, x2, y2);
                }
                pdf.getForm().addElement(fieldname, sig);
            }
            if (keypw == null) {
                // If no separate key password is given, the keystore password is used for the key
                // as well.
                keypw = keystorepw;
            }
            KeyStore keystore = KeyStore.getInstance(keystoretype);
            // KeyStore.getInstance looks up the type by name, so an unsupported type throws
            // KeyStoreException, a GeneralSecurityException that propagates out of main.
            keystore.load(new FileInputStream(keystorefile), keystorepw.toCharArray());
            // Signs with the key found under the given alias, using the HANDLER_ACROBATSIX handler
            // constant.
            sig.sign(keystore, keystorealias, keypw.toCharArray(), FormSignature.HANDLER_ACROBATSIX);
            sig.setReason(reason);
            sig.setLocation(location);
            if (name == null) {
                // Without a name option, the signer's name is taken from the strings[167] field of
                // the first certificate's subject.
                name = FormSignature.getSubjectField(((PKCS7SignatureHandler)sig.getSignatureHandler()).getCertificates()[0], strings[167]);
            }
            sig.setName(name);
        }
        return pdf;
    }
    
    /**
     * Renders pages of the current PDF, or of a file named among its options, to raster images.
     * The strings[4] format writes everything through writeAsTIFF into a single stream. Other
     * formats write either page 0 to one stream or one numbered file per page. A range first
     * narrows and reorders the pages in place.
     */
    private static void writeImages(ListIterator iter, PDF pdf, OutputStream out) throws IOException {
        // The default colour model is black and white with a threshold of 128.
        ColorModel cm = PDFParser.getBlackAndWhiteColorModel(128);
        // The default resolution is 200. The option accepts 1 to 600, unlike addPages, where 0 is
        // also allowed.
        int dpi = 200;
        String imageFormat = strings[4];
        String output = null;
        String range = null;
        while (iter.hasNext()) {
            String arg = (String)iter.next();
            if (arg.startsWith(strings[9])) {
                dpi = Integer.parseInt(stripPrefix(arg));
                if (dpi <= 0 || dpi > 600) {
                    throw new IllegalArgumentException(strings[14]);
                }
            } else if (arg.equals(strings[15])) {
                cm = PDFParser.BLACKANDWHITE;
            } else if (arg.startsWith(strings[15])) {
                try {
                    // Characters after the first ten are taken as the black-and-white threshold. A
                    // non-numeric value produces an argument error that quotes the value.
                    cm = PDFParser.getBlackAndWhiteColorModel(Integer.parseInt(arg.substring(10)));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(strings[13]+arg.substring(10)+strings[17]);
                }
            } else if (arg.equals(strings[12])) {
                cm = PDFParser.RGB;
            } else if (arg.equals(strings[11])) {
                cm = PDFParser.RGBA;
            } else if (arg.equals(strings[20])) {
                cm = PDFParser.CMYK;
            } else if (arg.equals(strings[23])) {
                cm = PDFParser.GRAYSCALE;
            } else if (arg.equals(strings[8])) {
                // Each format keyword sets imageFormat to a table entry. That entry is passed to
                // writeAsTIFF or ImageIO.write as the format name.
                imageFormat = strings[4];
            } else if (arg.equals(strings[2])) {
                imageFormat = strings[10];
            } else if (arg.equals(strings[6])) {
                imageFormat = strings[21];
            } else if (arg.equals(strings[3])) {
                imageFormat = strings[5];
            } else if (arg.startsWith(strings[19])) {
                range = stripPrefix(arg);
            } else if (arg.startsWith(strings[1])) {
                output = stripPrefix(arg);
            } else if (arg.startsWith(strings[18])) {
                iter.previous();
                break;
            } else {
                pdf = openPdf(arg);
            }
        }
        // For example, with 5 pages and the range "3-1", the document keeps only its old pages 3,
        // 2, 1, in that order.
        if (pdf != null && range != null) {
            // Keep only the pages in the range, in its order
            List pages = pdf.getPages();
            int[] page = parsePageRange(range, pages.size());
            List kept = new ArrayList();
            for (int j=0;j<page.length;j++) {
                kept.add(pages.get(page[j]));
            }
            // The kept list is built before the original list is cleared, so the indexes from
            // parsePageRange still refer to the old order.
            pages.clear();
            pages.addAll(kept);
        }
        if (pdf != null) {
            RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
            PDFParser painter = new PDFParser(pdf);
            // Compares references. This matches equal text because imageFormat is only ever
            // assigned table entries, and xorToString interns each one.
            if (imageFormat == strings[4]) {
                if (output != null) {
                    out = new FileOutputStream(output);
                }
                // A given output path replaces the stream passed in. Otherwise writeAsTIFF writes
                // to main's stream.
                painter.writeAsTIFF(out, dpi, cm, hints);
            } else if (output == null || pdf.getNumberOfPages() <= 1) {
                if (output != null) {
                    out = new FileOutputStream(output);
                }
                // Only page 0 is rendered here, so other pages are not written to a stream in this
                // branch.
                ImageIO.write(painter.getPagePainter(0).getImage(dpi, cm), imageFormat, out);
            } else {
                // One numbered file per page, padded to the width of the page count
                DecimalFormat format = new DecimalFormat("");
                // The page count picks how much zero-padding the per-page index gets, so that file
                // names sort in page order.
                int pages = pdf.getNumberOfPages();
                // For example, a 250-page document uses the format in strings[22].
                if (pages >= 10000) {
                    format = new DecimalFormat(strings[16]);
                } else if (pages >= 1000) {
                    format = new DecimalFormat(strings[0]);
                } else if (pages >= 100) {
                    format = new DecimalFormat(strings[22]);
                } else if (pages >= 10) {
                    format = new DecimalFormat(strings[7]);
                }
                // The number inserted into each file name is the zero-based page index i.
                for (int i=0;i<pages;i++) {
                    BufferedImage image = painter.getPagePainter(i).getImage(dpi, cm);
                    // The formatted index is inserted into the output path at the point its
                    // lastIndexOf search finds.
                    String op = output.substring(0,output.lastIndexOf(""));
                    String on = op+""+format.format(i)+output.substring(output.lastIndexOf(""));
                    ImageIO.write(image, imageFormat, new FileOutputStream(on));
                }
            }
            // Closes whichever stream was used, which may be standard output.
            out.close();
        }
    }
    
    /**
     * Schedules the viewer on the Swing event thread and returns at once, so main continues while
     * the window is built. The pdf and filename are captured as final values for the Runnable.
     * When pdf is null, the viewer opens empty.
     */
    private static void openViewer(ListIterator iter, final PDF pdf, final String filename) throws IOException {
        SwingUtilities.invokeLater(new Runnable() {
            // Look-and-feel class name compared against at 733. It is built by this Runnable's own
            // helpers, not by the class-level ones.
            private static final String strings = xorToString(xorToCharArray(""));
            public void run() {
                try {
                    // Switches to the platform look and feel unless its class name equals that
                    // constant. Any failure is ignored and the default look and feel is kept.
                    String slaf = UIManager.getSystemLookAndFeelClassName();
                    if (!strings.equals(slaf)) {
                           UIManager.setLookAndFeel(slaf);
                    }
                } catch (Exception e) {
                }
                // The viewer is created on the event thread, as Swing components require.
                PDFViewer viewer = PDFViewer.newPDFViewer();
                if (pdf != null) {
                    // The filename is only the recorded path and may be null.
                    viewer.loadPDF(pdf, filename);
                }
            }
            // When the input has exactly one character, XORs that character with '/' before
            // xorToString runs.
            private static char[] xorToCharArray(String str) {
                    char[] chs = str.toCharArray();
                    if(chs.length < 2)
                            chs[0] ^= '/';
                    return chs;
            }
            // XORs each character with a five-entry key, chosen by index modulo 5, and interns the
            // result. The key differs from the class-level helper's key.
            private static String xorToString(char[] chs) {
                    for(int i = 0, len = chs.length; i < len; i++)
                            chs[i] ^= new int[] {0x6a, 0x36, 0x03, 0x18, 0x2f}[i % 5];
                    return new String(chs).intern();
            }
        });
    }
    
    /**
     * Prints the version banner to standard error, using PDF.VERSION between table entries.
     */
    private static void printVersion() {
        System.err.println(strings[144]+PDF.VERSION);
        System.err.println(strings[145]);
        System.err.println(strings[143]);
        System.err.println();
    }

    /**
     * Prints the help text to standard output as a fixed sequence of table entries with blank
     * separator lines. Some entries, such as strings[63] and strings[138], are printed more than
     * once.
     */
    private static void printUsage() {
        System.out.println(strings[36]);
        System.out.println();
        System.out.println(strings[70]);
        System.out.println(strings[31]);
        System.out.println(strings[89]);
        System.out.println(strings[94]);
        System.out.println();
        System.out.println(strings[72]);
        System.out.println(strings[95]);
        System.out.println(strings[69]);
        System.out.println();
        System.out.println(strings[38]);
        System.out.println(strings[62]);
        System.out.println(strings[104]);
        System.out.println(strings[91]);
        System.out.println(strings[109]);
        System.out.println(strings[85]);
        System.out.println();
        System.out.println(strings[68]);
        System.out.println(strings[125]);
        System.out.println(strings[59]);
        System.out.println();
        System.out.println(strings[124]);
        System.out.println();
        System.out.println(strings[58]);
        System.out.println();
        System.out.println(strings[112]);
        System.out.println();
        System.out.println(strings[140]);
        System.out.println();
        System.out.println(strings[93]);
        System.out.println();
        System.out.println(strings[111]);
        System.out.println();
        System.out.println(strings[78]);
        System.out.println();
        System.out.println(strings[37]);
        System.out.println(strings[120]);
        System.out.println(strings[34]);
        System.out.println(strings[113]);
        System.out.println();
        System.out.println(strings[63]);
        System.out.println(strings[119]);
        System.out.println(strings[47]);
        System.out.println(strings[129]);
        System.out.println();
        System.out.println(strings[66]);
        System.out.println(strings[100]);
        System.out.println(strings[128]);
        System.out.println(strings[135]);
        System.out.println(strings[28]);
        System.out.println(strings[82]);
        System.out.println();
        System.out.println(strings[96]);
        System.out.println(strings[32]);
        System.out.println(strings[105]);
        System.out.println();
        System.out.println(strings[108]);
        System.out.println(strings[118]);
        System.out.println();
        System.out.println(strings[45]);
        System.out.println();
        System.out.println(strings[137]);
        System.out.println(strings[81]);
        System.out.println(strings[102]);
        System.out.println();
        System.out.println(strings[35]);
        System.out.println(strings[99]);
        System.out.println();
        System.out.println(strings[40]);
        System.out.println(strings[101]);
        System.out.println(strings[80]);
        System.out.println(strings[138]);
        System.out.println();
        System.out.println(strings[114]);
        System.out.println(strings[60]);
        System.out.println(strings[138]);
        System.out.println();
        System.out.println(strings[53]);
        System.out.println(strings[75]);
        System.out.println("");
        System.out.println(strings[46]);
        System.out.println(strings[50]);
        System.out.println(strings[90]);
        System.out.println(strings[139]);
        System.out.println(strings[103]);
        System.out.println();
        System.out.println(strings[29]);
        System.out.println();
        System.out.println(strings[133]);
        System.out.println(strings[33]);
        System.out.println();
        System.out.println(strings[67]);
        System.out.println(strings[42]);
        System.out.println();
        System.out.println(strings[61]);
        System.out.println(strings[115]);
        System.out.println();
        System.out.println(strings[136]);
        System.out.println(strings[127]);
        System.out.println();
        System.out.println(strings[110]);
        System.out.println(strings[106]);
        System.out.println();
        System.out.println(strings[48]);
        System.out.println(strings[88]);
        System.out.println();
        System.out.println(strings[122]);
        System.out.println(strings[134]);
        System.out.println();
        System.out.println(strings[52]);
        System.out.println(strings[117]);
        System.out.println(strings[84]);
        System.out.println();
        System.out.println(strings[87]);
        System.out.println(strings[64]);
        System.out.println();
        System.out.println(strings[126]);
        System.out.println(strings[123]);
        System.out.println(strings[116]);
        System.out.println();
        System.out.println(strings[107]);
        System.out.println();
        System.out.println(strings[65]);
        System.out.println(strings[49]);
        System.out.println(strings[39]);
        System.out.println();
        System.out.println(strings[121]);
        System.out.println(strings[98]);
        System.out.println(strings[76]);
        System.out.println(strings[43]);
        System.out.println();
        System.out.println(strings[97]);
        System.out.println(strings[57]);
        System.out.println(strings[79]);
        System.out.println(strings[55]);
        System.out.println();
        System.out.println(strings[63]);
        System.out.println(strings[131]);
        System.out.println(strings[73]);
        System.out.println();
        System.out.println(strings[132]);
        System.out.println();
        System.out.println(strings[74]);
        System.out.println(strings[44]);
        System.out.println();
        System.out.println();
        System.out.println(strings[30]);
        System.out.println(strings[130]);
        System.out.println(strings[71]);
        System.out.println();
        System.out.println(strings[56]);
        System.out.println(strings[92]);
        System.out.println();
        System.out.println(strings[51]);
        System.out.println(strings[86]);
        System.out.println();
        System.out.println(strings[54]);
        System.out.println(strings[77]);
        System.out.println();
        System.out.println(strings[41]);
        System.out.println(strings[83]);
    }

    /**
     * When the input has exactly one character, XORs that character with 'd'. Longer inputs are
     * returned unchanged for xorToString.
     */
    private static char[] xorToCharArray(String str) {
        char[] chs = str.toCharArray();
        if(chs.length < 2)
            chs[0] ^= 'd';
        return chs;
    }
    /**
     * XORs each character with a five-entry key, chosen by index modulo 5, then interns the
     * string. Interning makes equal entries share one instance, which the reference comparison at
     * 693 depends on.
     */
    private static String xorToString(char[] chs) {
        for(int i = 0, len = chs.length; i < len; i++)
            chs[i] ^= new int[] {0x0e, 0x15, 0x05, 0x6e, 0x64}[i % 5];
        return new String(chs).intern();
    }
}
