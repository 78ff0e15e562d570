/*
 * Re-encodes CCITT-compressed PDF image streams as JBIG2 by writing their raw data into a
 * temporary multi-image TIFF file and running an external encoder program, whose path comes from
 * the JBIG2.jbig2enc property. Callers construct it, call addStream for each stream, then call
 * finish. Images are gathered in batches of up to ten, and each full batch is encoded at once;
 * when a batch has more than one image, all of them share one symbol dictionary. Encoding rewrites
 * each stream in place, replacing its Filter, DecodeParms and data. One temporary TIFF file is
 * reused for every batch and is deleted by finish or when encoding fails.
 */
package org.galteza.pdf2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.galteza.tiff.Tag;
import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.FastByteArrayOutputStream;
import org.galteza.util.Langolier;

/**
 * Re-encodes CCITT compressed image streams with JBIG2, using an
 * external encoder.
 */ 

final class Jbig2Encoder {

    /**
     * The TIFF writer and its file stream for the current batch; both are replaced after each full
     * batch, since encodeBatch closes them.
     */
    private Tiff tiff;
    private OutputStream out;
    private File tempFile;
    /**
     * Streams added since the last batch was encoded, in TIFF page order; encodeBatch relies on
     * this order to match output file i to image i.
     */
    private List<PDFStream> images;
    /**
     * Deletes tempFile. It is registered with Langolier so it can be run either by finish or by
     * the failure path in encodeBatch, and it is set to null once finish has run it.
     */
    private TempFileDeleter cleanup;

    private static String encoderProperty = "JBIG2.jbig2enc";

    /**
     * Only checks that the property is set; the encoder path itself is not tried until encodeBatch
     * runs it.
     */
    static boolean isAvailable() {
        return (PDF.getPropertyManager().getProperty(encoderProperty) != null);
    }
    
    Jbig2Encoder() throws IOException {
        if (!isAvailable())
            throw new RuntimeException("Unable to compress to JBIG2 stream: Encoder path not specified");
        images = new ArrayList<PDFStream>();
        // One temporary TIFF file serves every batch; deleteOnExit and the registered deleter are
        // two separate ways it gets removed.
        tempFile = File.createTempFile("jbig2enc", ".tif");
        tempFile.deleteOnExit();
        Langolier.cleanup(this, cleanup = new TempFileDeleter(tempFile));
        out = new FileOutputStream(tempFile);
        tiff = new Tiff(out);
    }

    /**
     * Each stream's raw CCITT data is appended to the open TIFF without decoding. When the tenth
     * image arrives, the batch is encoded and a fresh FileOutputStream truncates the same temp
     * file, so the next batch starts empty. For example, 23 added streams give batches of 10, 10
     * and 3, and the last of these is encoded by finish.
     */
    void addStream(PDFStream r) throws IOException {
        // filter type 2 is CCITT
        if (PDFObject.getFilterMask(r.get("Filter")) != 2)
            throw new IllegalArgumentException("Stream not compressed with CCITT");
        images.add(r);
        tiff.addImage(createImage(r));
        if (images.size() == 10) {
            encodeBatch();
            out = new FileOutputStream(tempFile);
            tiff = new Tiff(out);
        }
    }

    /**
     * Builds a TIFF image that wraps the raw CCITT bytes, mapping the PDF decode parameters onto
     * TIFF tags; missing parameters keep the PDF defaults of K 0, BlackIs1 false and no byte
     * alignment.
     */
    private TiffImage createImage(PDFStream r) throws IOException {
        boolean blackis1 = false;
        int k = 0, photometric, compression;
        boolean byteAlign = false;
        PDFDictionary decodeparms = r.getDictionary("DecodeParms");
        if (decodeparms != null) { 
            if (decodeparms.isBoolean("BlackIs1"))
                blackis1 = decodeparms.getBoolean("BlackIs1").booleanValue();
            if (decodeparms.isNumber("K"))
                k = decodeparms.getNumber("K").intValue();
            if (decodeparms.isBoolean("EncodedByteAlign"))
                byteAlign = decodeparms.getBoolean("EncodedByteAlign").booleanValue();
        }
        int width = r.getNumber("Width").intValue();
        int height = r.getNumber("Height").intValue();
        // Maps K onto TIFF compression codes: K<0 gives 4 (T.6), K>0 gives 3 (T.4) and K=0 gives 2
        // (modified Huffman). For example, K=-1 yields compression 4.
        compression = k < 0 ? 4 : k > 0 ? 3 : 2;
        // BlackIs1 true means 1 bits are black, which is TIFF photometric 0 (WhiteIsZero); the
        // default maps to 1 (BlackIsZero).
        photometric = blackis1 ? 0 : 1;
        TiffImage image = new TiffImage(r.getRawData(), width, height, compression, photometric, new int[] { 1 }, false);
        // The T4Options tag is set only when K>0 or EncodedByteAlign is true. K>0 sets 1, its 2-D
        // coding flag. EncodedByteAlign sets 4, its fill-bits flag, which puts each row on a byte
        // boundary.
        if (byteAlign || k > 0)
            image.setTagInt(Tag.T4Options, (k > 0 ? 1 : 0) | (byteAlign ? 4 : 0));
        return image;
    }

    /**
     * Encodes any partly filled batch, or otherwise just closes the empty TIFF, then deletes the
     * temp file and unregisters the deleter. The encoder must not be used after this, since the
     * TIFF is closed and tempFile and cleanup are cleared.
     */
    void finish() throws IOException {
        if (images.size() > 0)
            encodeBatch();
        else {
            tiff.close();
            out.close();
        }
        cleanup.run();
        Langolier.remove(cleanup);
        cleanup = null;
        tempFile = null;
    }

    /*
     * Runs the external encoder on the TIFF file. A single image is read
     * back from the encoder's standard output.
     *
     * If multiple TIFF files are being encoded, the command is run with the
     * extra "-s" option, this causes it to output a jbig2globals file.
     */
    private void encodeBatch() throws IOException {
        // The TIFF must be complete on disk before the external process reads it.
        tiff.close();
        out.close();

        String cmd = PDF.getPropertyManager().getProperty(encoderProperty);
        // A lone image is written straight from the encoder's standard output into the stream,
        // with no symbol dictionary.
        if (images.size() == 1) {
            String[] commandLine = new String[4];
            commandLine[0] = cmd;
            commandLine[1] = "-S";
            commandLine[2] = "-p";
            commandLine[3] = tempFile.getCanonicalPath();
            Process process = Runtime.getRuntime().exec(commandLine);

            PDFStream r = images.get(0);
            r.remove("DecodeParms");
            r.put("Filter", PDFName.valueOf("JBIG2Decode"));
                                /* Don't compress, as encoder already has */
            PDFStreamWriter sw = new PDFStreamWriter(r);
            try {
                // Standard output is drained fully before waitFor, so the process cannot stall on
                // a full output pipe.
                PDFObject.copy(new BufferedInputStream(process.getInputStream()), sw.getRawOutputStream());
                sw.finish();
            } finally {
                sw.close();
            }
            
            // An interrupted wait leaves -1, which is treated as a failure.
            int exitValue = -1;
            try {
                exitValue = process.waitFor();
            } catch (InterruptedException e) {}
            // On failure, the error output is folded onto one line with CR and LF turned into
            // spaces, and the temp file is deleted before the IOException is thrown.
            if (exitValue != 0) {
                BufferedInputStream bin = new BufferedInputStream(process.getErrorStream());
                FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
                PDFObject.copy(bin, baos);
                byte[] buf = baos.toByteArray();
                for (int i=0;i<buf.length;i++) {
                    if (buf[i]=='\r' || buf[i]=='\n')
                        buf[i] = ' ';
                }
                cleanup.run();
                Langolier.remove(cleanup);
                throw new IOException("Failed converting JBIG2: "+cmd+": \""+PDFObject.bytesToString(buf)+"\"");
            }
        }
        else {
            // jbig2tempFile only reserves a unique name; its path serves as the -b prefix for the
            // files the encoder writes.
            File jbig2tempFile = File.createTempFile("jbig2out","");
            jbig2tempFile.deleteOnExit();
            String outfileprefix = jbig2tempFile.getCanonicalPath();
            String[] commandLine = new String[7];
            commandLine[0] = cmd;
            commandLine[1] = "-S";
            commandLine[2] = "-s";
            commandLine[3] = "-p";
            commandLine[4] = "-b";
            commandLine[5] = outfileprefix;
            commandLine[6] = tempFile.getCanonicalPath();
            // Here the output goes to files rather than standard output, so the process is simply
            // waited on.
            Process process = Runtime.getRuntime().exec(commandLine);

            int exitValue = -1;
            try {
                exitValue = process.waitFor();
            } catch (InterruptedException e) {}
            if (exitValue != 0) {
                BufferedInputStream bin = new BufferedInputStream(process.getErrorStream());
                FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
                PDFObject.copy(bin, baos);
                byte[] buf = baos.toByteArray();
                for (int i=0;i<buf.length;i++) {
                    if (buf[i]=='\r' || buf[i]=='\n')
                        buf[i] = ' ';
                }
                cleanup.run();
                Langolier.remove(cleanup);
                throw new IOException("Failed converting JBIG2: "+cmd+": \""+PDFObject.bytesToString(buf)+"\"");
            }

            /*
             * Read the shared symbol dictionary written by the encoder,
             * then one output file per image.
             */
            File symfile = new File(outfileprefix+".sym");
            // The .sym contents become one new stream that every image in the batch references as
            // JBIG2Globals.
            PDFStream symbols = new PDFStream();
            InputStream symbolstream = new BufferedInputStream(new FileInputStream(symfile));
            PDFStreamWriter sw = new PDFStreamWriter(symbols);
            try {
                PDFObject.copy(symbolstream, sw.getRawOutputStream());
                sw.finish();
            } finally {
                sw.close();
                symbolstream.close();
            }
            symfile.delete();

            // Output files are numbered by page with four digits, so image index 3 is read from
            // the prefix plus .0003.
            DecimalFormat df = new DecimalFormat("0000");
            for (int i=0;i<images.size();i++) {
                PDFStream r = images.get(i);
                // The old DecodeParms are dropped because their CCITT keys no longer apply, and
                // they are replaced by a dictionary holding only JBIG2Globals.
                r.remove("DecodeParms");
                r.getOrCreateDictionary("DecodeParms").put("JBIG2Globals",symbols);
                r.put("Filter", PDFName.valueOf("JBIG2Decode"));
                                /* Don't compress, as encoder already has */
                File jbig2fileout = new File(outfileprefix+"."+df.format(i));

                InputStream jbig2in = new BufferedInputStream(new FileInputStream(jbig2fileout));
                sw = new PDFStreamWriter(r);
                try {
                    PDFObject.copy(jbig2in, sw.getRawOutputStream());
                    sw.finish();
                } finally {
                    sw.close();
                    jbig2in.close();
                }
                jbig2fileout.delete();
            }
            jbig2tempFile.delete();
        }
        // Clearing the list lets addStream count the next batch from zero.
        images.clear();
    }

    /**
     * Runnable wrapper so temp-file deletion can be registered with Langolier and run from finish
     * or from the failure path.
     */
    private static class TempFileDeleter implements Runnable {
        File file;
        TempFileDeleter(File file) { this.file = file; }
        @Override
        public void run() {
            if (file != null)
                file.delete();
        }
    }

}
