/*
 * Converts images from several sources into PDF image streams, and renders such streams back into
 * Java images. The constructors accept an AWT image, encoded file bytes, one sample stream per
 * channel, or an inline image dictionary. File bytes are sent by their signature to a JPEG, PNG,
 * GIF, TIFF, PNM, JPEG 2000 or BMP reader. Each path fills the stream dictionary and writes its
 * sample bytes through a PDFStreamWriter, and alpha goes into a second PDFImage stored in the
 * first one's alpha entry. The public and TIFF constructors finish with validate(), which checks
 * the dictionary and normalises it. renderImage stacks stream wrappers over the decoded data and
 * builds a BufferedImage, rendering the alpha image recursively.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelGrabber;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.galteza.tiff.Tag;
import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.BackedInputStream;
import org.galteza.util.BitStreamOutputStream;
import org.galteza.util.ByteBuffer;
import org.galteza.util.LZWInputStream;
import org.galteza.util.SeekableByteArrayOutputStream;
import org.galteza.util.SeekableInputStream;

/**
 * A representation of a PDF Image.
 */
public final class PDFImage extends PDFStream { 

    PDFImageSet imageSet;      

    /**
     * Create a PDFImage from an AWT Image object
     */
    public PDFImage(Image image) throws InterruptedException {
	// These are one-element arrays so that the anonymous observer can report back. The observer
	// thread sets sized and error, and the constructor thread reads them, with this instance as
	// the monitor for both wait and notify.
	final boolean[] error = new boolean[]{false}, sized = new boolean[]{false};
	if (image instanceof RenderedImage) {
	    ((RenderedImage)image).getWidth();
	    ((RenderedImage)image).getHeight();
	} else {
	    // An image that is not a RenderedImage may not know its size yet. In that case getWidth
	    // returns a negative value and the observer is called later, as loading proceeds. Only
	    // then does the constructor block, until the observer reports both dimensions or a
	    // failure.
	    if (image.getWidth(new ImageObserver() {
		public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
		    // WIDTH and HEIGHT must both be set in the same update; an update carrying only one of
		    // them falls through to return false.
		    if ((infoflags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) == (ImageObserver.WIDTH | ImageObserver.HEIGHT)) {
			synchronized (PDFImage.this) {
			    sized[0] = true;
			    PDFImage.this.notify();
			}
			return true;
		    } else if ((infoflags & (ImageObserver.ABORT | ImageObserver.ERROR)) != 0) {
			// On ABORT or ERROR the flag is set before notify, so the constructor sees it when it
			// wakes and rejects the image.
			error[0] = true;
			synchronized (PDFImage.this) {
			    PDFImage.this.notify();
			}
			return true;
		    }
		    return false;
		}
	    }) < 0) {
		synchronized(this) {
		    // The flags are checked while holding the lock, so a notify that came earlier is not
		    // missed. The wait happens at most once, and an interrupt just ends it, because the
		    // size is checked again below anyway.
		    try { if (!sized[0] && !error[0]) wait(); } catch(InterruptedException ef) { }
		}
	    } 
	}
	// A failed or aborted load ends here with IllegalArgumentException, before any dictionary
	// entry is written.
	if (error[0])
	    throw new IllegalArgumentException(strings[151]);

	int width, height;
	try {
	    // With a null observer these calls only report what is already known. A negative value
	    // still means unknown and is turned into IllegalArgumentException, like any other failure
	    // in this block.
	    width = image.getWidth(null);
	    height = image.getHeight(null);
	    if (width < 0 || height < 0)
		throw new Exception();
	} catch (Exception e) {
	    throw new IllegalArgumentException(strings[150]);
	}

	// The writer collects the sample bytes into this stream. It is closed only after every
	// dictionary entry, including the alpha image, has been set.
	PDFStreamWriter writer = new PDFStreamWriter(this);
	PDFDictionary dict = getDictionary();
	// Width and height go under the keys that getPixelWidth and getPixelHeight read.
	dict.put(strings[6], new PDFNumber(width));
	dict.put(strings[3], new PDFNumber(height));
	
	int[] pixelarray = new int[width*height];
	// With forceRGB false the grabber keeps the image's own colour model, so the branch below
	// depends on whether that model is direct or indexed. grabPixels blocks until all pixels are
	// delivered.
	PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, false);
	grabber.grabPixels();
	ColorModel cm = grabber.getColorModel();
	
	boolean needsalpha = false;
	// An alpha image is filled for every direct-colour pixel, but it is attached only if
	// needsalpha shows that some pixel is not fully opaque.
	PDFImage alphaimage = new PDFImage();
	PDFStreamWriter alphawriter = new PDFStreamWriter(alphaimage);
	
	// Each direct-colour pixel becomes three 8-bit samples in red, green, blue order, row by row,
	// and the colour space comes from the model. Each pixel's alpha is written to the side writer
	// at the same time.
	if (cm instanceof DirectColorModel) {
	    dict.put(strings[2], new PDFNumber(8));
	    dict.put(strings[0], PDFColorSpace.fromColorSpace(cm.getColorSpace()));
	    int[] pixels = (int[])grabber.getPixels();
	    byte[] b = new byte[3];
	    for (int y=0;y<height;y++) {
		for (int x=0;x<width;x++) {
		    b[0] = (byte)cm.getRed(pixels[y*width+x]);
		    b[1] = (byte)cm.getGreen(pixels[y*width+x]);
		    b[2] = (byte)cm.getBlue(pixels[y*width+x]);
		    writer.write(b);
		    byte alpha = (byte)cm.getAlpha(pixels[y*width+x]);
		    alphawriter.writeByte(alpha);
		    // One pixel with alpha other than 255 (for example 128) is enough to keep the whole
		    // alpha image.
		    if (alpha!=(byte)0xff) {
			needsalpha = true;
		    }
		}
	    }
	} else if (cm instanceof IndexColorModel) {
	    byte[] pixels = (byte[])grabber.getPixels();
	    int mapsize = ((IndexColorModel)cm).getMapSize();
	    if (mapsize==2) { // Pack two-colour images to one bit per pixel, each row padded to a whole byte
		dict.put(strings[2], new PDFNumber(1));
		for (int y=0;y<height;y++) {
		    // Each pass of the inner loop packs up to eight indices into one byte, with the first
		    // pixel in the high bit. For width 10, x=0 packs eight pixels and x=8 packs two into
		    // bits 7 and 6, so each row takes two bytes.
		    for (int x=0;x<width;x+=8) {
			byte b = 0;
			int offset = y*width+x;
			for (int bit=0;bit<8;bit++) {
			    if (x+bit<width) {
				// offset is the row-major index of the byte's first pixel. The x+bit<width test
				// stops the last byte of a row from reading pixels of the next row.
				b |= (pixels[offset+bit]<<(7-bit));
			    }
			}
			writer.writeByte(b);
		    }
		}
	    } else {
		// Larger palettes keep one byte per pixel, and the grabbed index array is written
		// unchanged.
		dict.put(strings[2], new PDFNumber(8));
		writer.write(pixels);
	    }
	    // The table holds three bytes per map entry (red, green, blue). It is wrapped in a palette
	    // colour space whose base is the model's own colour space.
	    byte[] table = new byte[mapsize*3];
	    for (int i=0;i<mapsize;i++) {
		table[i*3] = (byte)cm.getRed(i);
		table[i*3+1] = (byte)cm.getGreen(i);
		table[i*3+2] = (byte)cm.getBlue(i);
	    }
	    dict.put(strings[0], new PDFColorSpace(table, 0, mapsize, mapsize, PDFColorSpace.fromColorSpace(cm.getColorSpace())));
	} else 
	   throw new IllegalArgumentException(strings[149]+cm);
	
	// needsalpha is only ever set in the direct-colour branch, so the depth copied here is always
	// 8, matching the one byte per pixel the side writer received.
	if (needsalpha) {
	    PDFDictionary alphadict = alphaimage.getDictionary();
	    alphadict.put(strings[6], getDictionary().get(strings[6]));
	    alphadict.put(strings[3], getDictionary().get(strings[3]));
	    alphadict.put(strings[2], getDictionary().get(strings[2]));
	    alphadict.put(strings[0], PDFColorSpace.GRAY);
	    // The alpha stream is closed and validated before it is stored in the main dictionary; the
	    // main writer is closed last.
	    alphawriter.close();
	    alphaimage.validate();
	    dict.put(strings[37], alphaimage);
	}
	writer.close();
	validate();
    }

    /**
     * Create a PDFImage by reading a byte array
     */
    public PDFImage(byte[] data) throws IOException {
	this(BackedInputStream.getInstance(data));
    }

    /**
     * Create a PDFImage by reading an input stream
     */
    public PDFImage(InputStream in) throws IOException {
	BackedInputStream bis = BackedInputStream.getInstance(in, true);
	// Signatures are tried in order and the first match picks the reader. Both TIFF branches
	// convert only the first image in the file, and the three PNM branches differ only in the type
	// number they pass.
	if (bis.matches(new byte[] {})) {
	    // The JPEG and BMP readers seek to absolute positions, so they use the backed stream
	    // through its SeekableInputStream type.
	    readJPEG((SeekableInputStream)bis);
	} else if (bis.matches(new byte[] {})) {
	    readPNG(bis);
	} else if (bis.matches(new byte[] {})) { 
	    readGIF(bis);
	} else if (bis.matches(new byte[] {})) {
	    Tiff tiff = new Tiff(bis);
	    tiff.parse();
	    readTiff(tiff.getImage(0));
	} else if (bis.matches(new byte[] {})) {
	    Tiff tiff = new Tiff(bis);
	    tiff.parse();
	    readTiff(tiff.getImage(0));
	} else if (bis.matches(new byte[] {})) {
	    readPNM(4, bis);
	} else if (bis.matches(new byte[] {})) {
	    readPNM(5, bis);
	} else if (bis.matches(new byte[] {})) {
	    readPNM(6, bis);
	} else if (bis.matches(new byte[] {})) {
	    readJP2(bis);
	} else if (bis.matches(new byte[] {})) {
	    readBMP((SeekableInputStream)bis);
	} else {
	    // Unrecognised input is reported with the stream length and a dump of at most its first 16
	    // bytes.
	    byte[] buf = new byte[16];
	    int read = bis.read(buf);
	    throw new IOException(strings[141]+bis.length()+strings[142]+
		new ByteBuffer(buf, 0, read).dump());
	}
	// validate() checks what the chosen reader left in the dictionary, so a reader that misses a
	// required entry fails here.
	validate();
    }

    /**
     * Builds an image from one InputStream per colour component, plus one last stream for alpha
     * when hasAlpha is set. For example, an RGB space with alpha needs four streams, the alpha one
     * last. Each stream supplies its component's samples in row order, packed as packSamples
     * expects. The resolutions are stored as internal entries, which getDPIX and getDPIY read
     * back.
     */
    public PDFImage(int width, int height, int bitsPerComponent, double dpiX, double dpiY, boolean compress, boolean hasAlpha, ColorSpace cs, InputStream[] in) throws IOException {
	// The stream count must equal the space's component count, plus one for alpha. A mismatch
	// fails before anything is written.
	if (cs.getNumComponents() !=	in.length - (hasAlpha?1:0)) {
	    throw new IllegalArgumentException(strings[144]+cs.getNumComponents()+strings[147]+in.length+strings[145]);
	}
	if (!(bitsPerComponent==1||bitsPerComponent==2||bitsPerComponent==4||bitsPerComponent==8||bitsPerComponent==16))
	    throw new IllegalArgumentException(strings[146]);
        // Only zero is rejected. A value at or below 1 still passes here, but getDPIX and getDPIY
        // then report 72.
        if (dpiX==0||dpiY==0)
            throw new IllegalArgumentException(strings[143]);
	
	PDFStreamWriter writer = new PDFStreamWriter(this);
	PDFDictionary dict = getDictionary();
	
	dict.putInternal(strings[1], new PDFNumber(dpiX));
	dict.putInternal(strings[8], new PDFNumber(dpiY));

	// The alpha stream, if there is one, is in[ncomponents], after every colour stream.
	int ncomponents = in.length - (hasAlpha?1:0);

	dict.put(strings[2], new PDFNumber(bitsPerComponent));
	dict.put(strings[6], new PDFNumber(width));
	dict.put(strings[3], new PDFNumber(height));
	dict.putInternal(strings[4], new PDFNumber(ncomponents));
	dict.put(strings[0], PDFColorSpace.fromColorSpace(cs));
	dict.putInternal(strings[36], PDFBoolean.TRUE);
	// The extra internal entry is set only at depth 8; for other depths the compress flag has no
	// effect.
	if (compress && bitsPerComponent==8)
	    dict.putInternal(strings[27], new PDFName(strings[16]));
	packSamples(writer.getOutputStream(), width, height, ncomponents, bitsPerComponent, in);
	
	// The alpha image copies its size and depth from the main dictionary and is packed from the
	// last stream as a one-component gray image.
	if (hasAlpha) {
	    PDFImage alphaimage = new PDFImage();
	    PDFStreamWriter alphawriter = new PDFStreamWriter(alphaimage);
	    PDFDictionary alphadict = alphaimage.getDictionary();
	    alphadict.put(strings[6], dict.get(strings[6]));
	    alphadict.put(strings[3], dict.get(strings[3]));
	    alphadict.put(strings[2], dict.get(strings[2]));
	    alphadict.putInternal(strings[4], new PDFNumber(1));
	    alphadict.put(strings[0], PDFColorSpace.GRAY);
	    alphadict.putInternal(strings[36], PDFBoolean.TRUE);
	    InputStream[] alpha = new InputStream[]{in[ncomponents]};
	    packSamples(alphawriter.getOutputStream(), width, height, 1, bitsPerComponent, alpha);
	    alphawriter.close();
	    alphaimage.validate();
	    dict.put(strings[37], alphaimage);
	}

	writer.close();
	validate();
    }

    /**
     * Interleaves one sample of each component per pixel into out, taking component c from in[c].
     * Depths of 8 or more copy bits/8 bytes per sample with no padding, so 16 bits takes two bytes
     * per component. Smaller depths are repacked bit by bit, and each output row is padded to a
     * whole byte. If any stream runs out, an IOException names the pixel and the component.
     */
    private static void packSamples(OutputStream out, int width, int height, int ncomponents, int bits, InputStream[] in) throws IOException {
	if (bits>=8) {
	    // Samples of 8 bits or more are copied byte by byte without padding
	    for (int y=0;y<height;y++) {
		for (int x=0;x<width;x++) {
		    for (int c=0;c<ncomponents;c++) {
			// i steps by 8, so this loop runs once for 8 bits and twice for 16.
			for (int i=0;i<bits;i+=8) {
			    int data = in[c].read();
			    if (data<0)
				throw new IOException(strings[103]+x+strings[102]+y+strings[101]+c);
			    out.write(data);
			}
		    }
		}
	    }
	} else {
	    // Each input byte holds 8/bits samples, most significant first. A new byte is read from
	    // every component stream whenever the pixel's slot index wraps back to zero.
	    BitStreamOutputStream bos = new BitStreamOutputStream(out);
	    int[] data = new int[ncomponents];
	    int[] masks = new int[8/bits];
	    for (int i=0;i<masks.length;i++)
		masks[i] = (((1<<bits)-1)<<(8-((i+1)*bits)));
	    for (int y=0;y<height;y++) {
		for (int x=0;x<width;x++) {
		    // x starts again at zero on each row, so every input row begins on a fresh byte even
		    // when the width is not a multiple of the samples per byte.
		    int idx = x%masks.length;
		    if (idx==0) {
			for (int c=0;c<ncomponents;c++) {
			    data[c] = in[c].read();
			    if (data[c]<0)
				throw new IOException(strings[103]+x+strings[102]+y+strings[101]+c);
			}
		    }
		    for (int c=0;c<ncomponents;c++) {
			// The chosen sample is shifted down to the low bits. With bits=2 and idx=1, the byte
			// 0x6C gives (0x6C&0x30)>>4 = 2, which is written as bit 1 and then bit 0.
			int sample = (data[c]&masks[idx])>>(8-((idx+1)*bits));
			for (int b=bits-1;b>=0;b--)
			    bos.write(((sample>>b)&1)!=0);
		    }
		}
		// Each output row ends on a byte boundary. For width 3, one component and 2 bits, a row
		// has 6 bits, so two zero bits are added.
		int remaining = width*ncomponents*bits;
		while (remaining%8!=0) {
		    bos.write(false);
		    remaining++;
		}
	    }
	}
	// The stream is only flushed here; the writer that owns it closes it.
	out.flush();
    }

    // Inline image. Note this bypasses validate()
    PDFImage(PDFDictionary dict, ContentStreamParser parser, byte[] data) throws IOException {
	PDFStreamWriter writer = new PDFStreamWriter(this);
	
	boolean hasindexcolor = false;
	PDFDictionary.DictionaryIterator e = dict.iterator();
	// Each entry of the inline dictionary is copied into this stream's dictionary, with the chain
	// below turning short keys into full ones. A key that matches no case keeps its name.
	while (e.next()) {
	    String k = e.getKey();
	    PDFObject v = e.getObject();
	    if (k.equals(strings[139])) {
		k = strings[2];
	    } else if (k.equals("")) {
		k = strings[22];
	    } else if (k.equals(strings[137])) {
		k = strings[34];
	    } else if (k.equals("")) {
		k = strings[14];
	    } else if (k.equals("")) {
		k = strings[3];
	    } else if (k.equals(strings[135])) {
		k = strings[104];
	    } else if (k.equals("")) {
		k = strings[105];
	    } else if (k.equals("")) {
		k = strings[6];
	    } else if (k.equals(strings[131]) || k.equals(strings[0])) {
		k = strings[0];
		if (v.equals("") || v.equals(strings[132])) {
		    v = PDFColorSpace.GRAY;
		} else if (v.equals(strings[136]) || v.equals(strings[130])) {
		    v = PDFColorSpace.RGB;
		} else if (v.equals(strings[133]) || v.equals(strings[134])) {
		    v = PDFColorSpace.CMYK;
		} else if (v instanceof PDFName) {
		    v = parser.getResource(strings[0], ((PDFName)v).getValue());
		}
		try {
		    // For an array space, the first name (and for palette arrays the base name) is
		    // rewritten to its full form before parsing. Any error during that rewrite is ignored,
		    // and parsing is still tried.
		    if (v instanceof PDFArray) {
			try {
			PDFArray a = (PDFArray)v;
			if (a.getName(0).equals(""))
			    a.set(0, new PDFName(strings[138]));
			if (a.getName(0).equals(strings[138])) {
			    PDFName n = a.getName(1);
			    if (n.equals(strings[136]))
				a.set(1, new PDFName(strings[130]));
			    else if (n.equals(""))
				a.set(1, new PDFName(strings[132]));
			    else if (n.equals(strings[133]))
				a.set(1, new PDFName(strings[134]));
			}
			} catch (Exception ee) {
			}
		    }
		    v = PDFColorSpace.parse(v);
		} catch (Exception ee) {
		    v = ((PDFColorSpace)((PDFArray)PDFColorSpace.parse(v).getObject()).getStream(1).getDictionary().get(strings[140]));
	        }
                ((PDFColorSpace)v).getNumComponents();
	    }
	    getDictionary().put(k, v);
	}
	// The image bytes go through the raw output stream, the same path the JPEG and JPEG 2000
	// readers use for data they keep encoded.
	writer.getRawOutputStream().write(data);
	writer.close();
    }
    
    /**
     * Used for the alpha images built inside the other constructors. It sets nothing, so the
     * caller must fill in the dictionary.
     */
    private PDFImage() {
    }
    
    /**
     * Wraps an existing stream so that renderImage can treat a plain alpha or mask stream as an
     * image. No validation is done.
     */
    PDFImage(PDFStream stream) {
        copyFrom(stream, false);
    }

    /**
     * Reads one already parsed TIFF image, the same way the stream constructor handles the first
     * image of a file.
     */
    PDFImage(TiffImage tiff) throws IOException {
        readTiff(tiff);
        validate();
    }
    
    /**
     * Adds the two fixed entries every image gets, then checks the dictionary and throws
     * IllegalArgumentException at the first problem. If the filter entry holds the value readJP2
     * stores, the depth and colour space checks are skipped. Otherwise the depth must be 8 or less
     * and a colour space must be present. Every image needs a width and height of at least 1.
     */
    private void validate() {
        PDFDictionary dict = getDictionary();
        dict.put(strings[88], new PDFName(strings[93]));
        dict.put(strings[89], new PDFName(strings[94]));
        if (!dict.has(strings[14]) || !dict.getName(strings[14]).equals(strings[98])) {
            if (!dict.has(strings[2]))
                throw new IllegalArgumentException(strings[92]);
            if (dict.getNumber(strings[2]).intValue()>8)
                throw new IllegalArgumentException(strings[87]+dict.getNumber(strings[2]));
            PDFColorSpace cs = (PDFColorSpace)dict.get(strings[0]);
            if (cs==null)
                throw new IllegalArgumentException(strings[96]);
            // One-bit gray-compatible spaces and inverted gray spaces are replaced by plain gray.
            // In the inverted case a decode array of [1 0] is added first, so the samples keep
            // their meaning.
            if ((dict.getNumber(strings[2]).intValue()==1 && cs.isGrayCompatible()) || cs.isInvertedGray()) {
                if (cs.isInvertedGray()) {
		    PDFArray arr = new PDFArray(2);
		    arr.add(new PDFNumber(1));
		    arr.add(new PDFNumber(0));
		    dict.put(strings[22], arr);
                }
                dict.put(strings[0], PDFColorSpace.GRAY);
            }
        }    
        if (!dict.has(strings[6]))
            throw new IllegalArgumentException(strings[95]);
        if (!dict.has(strings[3]))
            throw new IllegalArgumentException(strings[91]);
        if (dict.getNumber(strings[6]).intValue()<1)
            throw new IllegalArgumentException(strings[90]);
        if (dict.getNumber(strings[3]).intValue()<1)
            throw new IllegalArgumentException(strings[97]);
    }
    
    /**
     * Get the width of this image in points
     */
    public float getWidth() { 
	// Points are pixels times 72 divided by the resolution: 600 pixels at 300 dpi give 144 points.
	// Without a stored resolution, points equal pixels.
	return (float)(getDictionary().getNumber(strings[6]).floatValue()*72f/getDPIX());
    }
    
    /**
     * Get the height of this image in points
     */
    public float getHeight() { 
	return (float)(getDictionary().getNumber(strings[3]).floatValue()*72f/getDPIY());
    }

    int getPixelWidth() {
        return getDictionary().getNumber(strings[6]).intValue();
    }

    int getPixelHeight() {
        return getDictionary().getNumber(strings[3]).intValue();
    }
    
    /**
     * Get the horizontal resolution of the source document in Dots Per Inch. Defaults to 72 if not set.
     */
    public double getDPIX() {
        // Readers set the resolution as an internal entry. A missing value, or one at or below 1
        // (such as a BMP that stores 0 pixels per metre), falls back to 72.
        PDFNumber n = (PDFNumber)getDictionary().getInternal(strings[1]);
        return (n==null || n.floatValue() <= 1) ? 72 : n.floatValue();
    }
    
    /**
     * Get the vertical resolution of the source document in Dots Per Inch. Defaults to 72 if not set.
     */
    public double getDPIY() {
        PDFNumber n = (PDFNumber)getDictionary().getInternal(strings[8]);
        return (n==null || n.floatValue() <= 1) ? 72 : n.floatValue();
    }

    /**
     * Sets the metadata associated with this image.
     */
    public void setMetaData(String xml) {
	getDictionary().setMetaData(xml);
    }

    /**
     * Get the metadata associated with this image
     */
    public Reader getMetaData() throws IOException {
	return getDictionary().getMetaData();
    }

    /**
     * Does nothing
     */
    public void close() {
    }

    /**
     * Returns the colour space entry as stored, without parsing it.
     */
    PDFColorSpace getColorSpace2() {
        return (PDFColorSpace)getDictionary().get(strings[0]);
    }

    /**
     * Fills in a missing width from the four-number array read as bbox: width is entry 2 minus
     * entry 0, and height is entry 3 minus entry 1, so [0 0 100 50] gives 100 by 50. With no such
     * array both become 0. Nothing changes when a width is already present.
     */
    void ensureSize() {
        if (!getDictionary().has(strings[6])) {
            PDFArray bbox = getDictionary().getArray(strings[148]);
            if (bbox==null) {             
                getDictionary().put(strings[6], new PDFNumber(0));
                getDictionary().put(strings[3], new PDFNumber(0));              
            } else {
                getDictionary().put(strings[6], new PDFNumber(bbox.getNumber(2).floatValue()-bbox.getNumber(0).floatValue()));
                getDictionary().put(strings[3], new PDFNumber(bbox.getNumber(3).floatValue()-bbox.getNumber(1).floatValue()));
            }
        }
    }

    /**
     * Copies a JPEG into the stream one marker segment at a time, collecting size, depth, colour
     * space and resolution along the way. A segment runs from start to end, where end covers the
     * marker, the two length bytes and the payload. Segments marked copy are written unchanged to
     * the raw stream, and the others are passed over by seeking. At the start-of-scan marker,
     * everything from there to the end of the input is copied and the loop stops.
     */
    private void readJPEG(SeekableInputStream in) throws IOException {
	int transform = 0;
	PDFStreamWriter out = new PDFStreamWriter(this);
	PDFDictionary dict = getDictionary();
	PDFColorSpace cs = null;
	InputStream[] icc = null;
	OutputStream data = out.getRawOutputStream();
	
        // start keeps the current marker's position, so a segment can be read again from its
        // beginning after its fields have been parsed.
        int c, start = (int)in.tell();
	do {
	    c = in.readUShort();
            boolean copy = true;
	    int end = start+2;
	    if (c==0xffda) { // SOS. Read the rest of the file into the PDFStream
                end = -1;
	    } else if (c!=0xff01 && (c<0xffd0 || c>0xffd8)) {
		int length = in.readUShort();
		end += length;
	    }
	   
            // In a start-of-frame segment the fields are precision, height, width and component
            // count, read in that order.
            if (c==0xffc0 || c==0xffc1 || c==0xffc2) { // Baseline or Progressive
		dict.put(strings[2], new PDFNumber(in.readeof()));
		dict.put(strings[3], new PDFNumber(in.readShort()));
		dict.put(strings[6], new PDFNumber(in.readShort()));
		int components = in.readeof();
		// ICC chunks seen before the frame header are joined in chunk order. If a chunk is
		// missing, a warning is logged and the profile is ignored; a profile that fails to load
		// also only logs a warning.
		if (icc!=null) {
		    Vector v = new Vector(icc.length);
                    int i;
		    for (i=0;i<icc.length;i++){
                        if (icc[i]==null) {
                            PDF.warning(strings[17], strings[21]+i+""+icc.length);
                            v=null;
                            break;
                        } else {
                            v.add(icc[i]);
                        }
                    }
                    if (v!=null) {
                        SequenceInputStream sis = new SequenceInputStream(v.elements());
                        try {
                            ICC_Profile profile = ICC_Profile.getInstance(sis);
                            ICC_ColorSpace colorspace = new ICC_ColorSpace(profile);
                            cs = PDFColorSpace.fromColorSpace(colorspace);
                        } catch (Throwable e) {
                            PDF.warning(strings[17], strings[19]+e);
                        }                        
                    }
		}
		// Without a usable profile, the component count chooses the space: 1 gives gray, 3 gives
		// RGB, and any other count gives CMYK.
		if (cs==null) {
		    if (components==1) {
			cs = PDFColorSpace.GRAY;
		    } else if (components==3) {
			cs = PDFColorSpace.RGB;
		    } else {
			cs = PDFColorSpace.CMYK;
		    }
		}
		dict.putInternal(strings[4], new PDFNumber(cs.getNumComponents()));
            } else if (c>=0xffe0 && c<=0xffef) { // APPn segments are only copied when recognised
                // copy stays false for an APPn segment unless one of the recognised cases below
                // sets it. Metadata and ICC segments are therefore consumed but not written to the
                // stream.
                copy = false;
                if (c==0xffe0 && in.readZeroString(null).equals(strings[12])) { // APP0
		    in.readUShort(); // Major, Minor version
		    // A unit byte of 2 means density per centimetre, which is multiplied by 2.54: 118 per
		    // centimetre becomes 299.72. Other units are stored unchanged.
		    double mult = in.read()==2 ? 2.54 : 1;
		    dict.putInternal(strings[1], new PDFNumber(in.readUShort()*mult));
		    dict.putInternal(strings[8], new PDFNumber(in.readUShort()*mult));
		    copy = true;
                } else if (c==0xffee && in.readFixedString(5, null).equals(strings[13])) { // APP14
                    in.readUShort();
                    in.readUShort();
                    in.readUShort();
                    // The byte is stored plus one, so zero still means no such segment was seen. A
                    // stored byte of 2 gives transform 3.
                    transform = in.readeof()+1;
                    copy = true;
                } else if (c==0xffe1 && in.readZeroString(null).equals(strings[10])) { // APP1
                    // remaining is the payload left after the identifier, and all of it becomes
                    // the raw metadata.
                    int remaining = end-(int)in.tell();
                    if (remaining>=0) {
                        byte[] buf = new byte[remaining];
                        in.read(buf);
                        dict.setRawMetaData(buf);
                    }
                } else if (c==0xffe2 && in.readZeroString(null).equals(strings[18])) { // APP2
                    // Each ICC chunk carries a 1-based sequence number and the chunk total. The
                    // array is sized from the first chunk seen, and chunks whose index falls
                    // outside it are dropped.
                    int index = in.read()-1;
                    int total  = in.read();
                    if (icc==null && total>0) 
                        icc = new InputStream[total];
                    int remaining = end-(int)in.tell();
                    if (icc!=null && index>=0 && index<icc.length && remaining>=0) {
                        byte[] buf = new byte[remaining];
                        in.read(buf);
                        icc[index] = new ByteArrayInputStream(buf);
                    }
                }
            }
            if (copy) {
		// Copied segments are read again from start, so the parsing above does not change what is
		// written. An end of -1 copies to the end of the input.
		in.seek(start);
		in.writeTo(data, (end<0) ? -1 : end-start);
	    } else {
		in.seek(end);
	    }
	    start = end;
	} while (c!=0xffda);
	int colorspaces = cs.getNumComponents();
        // When the transform byte is present and there are four components, a decode array of [1
        // 0] for each component inverts every sample.
        if (transform!=0 && colorspaces==4) {
	    PDFArray a = new PDFArray(colorspaces*2);
	    for (int i=0;i<colorspaces;i++) {
		a.add(new PDFNumber(1));
		a.add(new PDFNumber(0));
	    }
	    dict.put(strings[22], a);        
        }
	// A transform byte of 2 also adds a parameter dictionary with a single entry set to 1.
	if (transform==3) {
	    PDFDictionary d = new PDFDictionary();
	    d.put(strings[20], new PDFNumber(1));
	    dict.put(strings[9], d);
	}
	dict.put(strings[0], cs);
	
	// The filter is set and then the depth is checked: only 8-bit JPEG data is accepted, and any
	// other depth throws IOException.
	dict.put(strings[14], new PDFName(strings[16]));
	if (dict.getNumber(strings[2]).intValue()!=8)
	    throw new IOException(strings[15]+getDictionary().getNumber(strings[2])+strings[11]);
	out.close();
    }

    /**
     * Reads PNG chunks after the 8-byte signature. Non-interlaced images of depth 2 to 8 without
     * alpha keep their compressed IDAT data and get a filter with parameters, so the stream
     * decodes itself. All other images are inflated and unfiltered here, with alpha bytes moved to
     * a separate gray image and interlaced rows put back in order. Chunk CRCs are read but not
     * checked.
     */
    private void readPNG(BackedInputStream in) throws IOException {
	int interlaced = 0;
	int colortype = 0;
	PDFImage smaskimage = null;
	PDFStreamWriter out = new PDFStreamWriter(this);
	PDFDictionary dict = getDictionary();

	float gamma = 1;
	float whitex = 0, whitey = 0, redx = 0, redy = 0, greenx = 0, greeny = 0, bluex = 0, bluey = 0;
	Vector datavector = new Vector();
	byte[] trans = null;
	PDFColorSpace cs = null;

        in.seek(8);
	int i=0, chunk;
	do {
	    // Each chunk is a length, a type, the data and a CRC. The type is compared as a big-endian
	    // int of its four letters.
	    int len = in.readInt();
	    chunk = in.readInt();
	    // A length above ten million bytes stops reading with an Error rather than an IOException.
	    if (len>10*1000*1000)
		throw new Error();
	    if (chunk==0x49484452) { // IHDR
		dict.put(strings[6], new PDFNumber(in.readInt()));
		dict.put(strings[3], new PDFNumber(in.readInt()));
		int bitdepth = in.readeof();
		colortype = in.readeof();
		int compression = in.readeof();
		int filter = in.readeof();
		interlaced = in.readeof();
		if (compression!=0)
		    throw new IOException(strings[115]+compression);
		if (filter!=0)
		    throw new IOException(strings[109]+filter);
		if (bitdepth>8)
		    throw new IOException(strings[116]);
		if (interlaced!=0 && interlaced!=1)
		    throw new IOException(strings[108]+interlaced);
		dict.put(strings[2], new PDFNumber(bitdepth));	
		// Colour type bit 4 marks an alpha channel, which needs its own image. Masking with 3 then
		// leaves 0 for gray, 2 for RGB and 3 for palette, so type 6 becomes 2 with an alpha image.
		if ((colortype & 0x4)!=0) 
		    smaskimage = new PDFImage();
		colortype &= 0x3;
		// A null datavector selects the pass-through path, where IDAT bytes go straight into the
		// stream. Depth 1, interlacing or alpha keeps the collecting path, and a later tRNS chunk
		// with partial alpha can switch back to collecting.
		if (interlaced==0 && bitdepth!=1 && smaskimage==null) {
		    datavector = null;
		}
		// Palette images start as RGB; the PLTE chunk later uses this space as the palette's base.
		if (colortype==0) {
		    cs = PDFColorSpace.GRAY;
		} else {
		    cs = PDFColorSpace.RGB;
		}
	    } else if (chunk==0x70485973) { // pHYs
		int xppm = in.readInt();
		int yppm = in.readInt();
		int units = in.readeof();
		// Only unit 1 (per metre) is used: 11811 pixels per metre gives (int)(11811/39.37) = 300
		// dpi.
		if (units==1) {
		    dict.putInternal(strings[1], new PDFNumber((int)(xppm/39.37)));
		    dict.putInternal(strings[8], new PDFNumber((int)(yppm/39.37)));
		}
	    } else if (chunk==0x69434350) { // iCCP
		// The profile name ends with a zero byte and is followed by a compression byte, so the
		// profile data is len minus the name length minus 2 bytes. Those bytes are inflated
		// through a sub-stream that does not move the main stream, and the skip below then passes
		// over them.
		String s = in.readZeroString(null);
		if (in.readeof()==0) {
		    try {
			BackedInputStream profile = in.createSubStream(in.tell(), len-2-s.length());
                        ICC_Profile profile2 = ICC_Profile.getInstance(new InflaterInputStream(profile, new Inflater(false)));
                        ICC_ColorSpace icccs = new ICC_ColorSpace(profile2);
                        cs = PDFColorSpace.fromColorSpace(icccs);
		    } catch (Throwable e) {
		        PDF.warning(strings[113], strings[112]+e);
		    }
		}
		in.skip(len-2-s.length());
	    } else if (chunk==0x74524e53) { // tRNS
		PDFArray mask;
		// Palette images get one alpha byte per palette entry. Fully transparent entries become [i
		// i] ranges of a colour-key mask. The first value other than 0 or 255 switches to a full
		// alpha image; from then on trans is kept and the mask array is not stored.
		if (cs.isIndexed()) {
		    trans = new byte[len];
		    mask = new PDFArray(4);
		    for (i=0;i<len;i++) {
			int t = in.readeof();
			trans[i] = (byte)t;
			if (smaskimage==null) {
			    if (t==0x00) {
				mask.add(new PDFNumber(i));
				mask.add(new PDFNumber(i));
			    } else if (t!=0xff) {
				datavector = new Vector();
				smaskimage = new PDFImage();
			    }
			}
		    }
		    if (smaskimage==null)
			trans = null;
		} else {
		    // Gray and RGB images get one 16-bit key per component, stored twice as a range, so
		    // gray key 7 gives [7 7].
		    mask = new PDFArray(cs.getNumComponents());
		    for (i=0;i<cs.getNumComponents();i++) {
			int t = in.readUShort();
			mask.add(new PDFNumber(t));
			mask.add(new PDFNumber(t));
		    }
		}
		if (trans==null)
		    dict.put(strings[70], mask);
	    } else if (chunk==0x67414d41) { // gAMA
		// The stored value is gamma times 100000 and is inverted here, so 45455 gives about 2.2.
		// It only affects a cHRM chunk that comes after it.
		gamma = 1/((float)in.readInt()/100000);
	     } else if (chunk==0x6348524d && cs!=PDFColorSpace.GRAY) { // cHRM
		     whitex = in.readInt()/100000f;
		     whitey = in.readInt()/100000f;
		     redx = in.readInt()/100000f;
		     redy = in.readInt()/100000f;
		     greenx = in.readInt()/100000f;
		     greeny = in.readInt()/100000f;
		     bluex = in.readInt()/100000f;
		     bluey = in.readInt()/100000f;
		     // The white point and primaries are stored times 100000. They build a calibrated RGB
		     // space with the gamma read so far; gray images skip this chunk.
		     cs = new PDFColorSpace(whitex, whitey, redx, redy, greenx, greeny, bluex, bluey, gamma);
	     } else if (chunk==0x504c5445) { // PLTE
		byte[] buf = new byte[len];
		in.readFully(buf);
		// Each palette entry is three bytes, giving len/3 entries over the current space as the
		// base.
		cs = new PDFColorSpace(buf, 0, len/3, len/3, cs);
	    } else if (chunk==0x49444154) { // IDAT
		// On the collecting path each IDAT becomes a sub-stream over its bytes, so all of them can
		// later be inflated as one sequence.
		if (datavector!=null) {
			datavector.add(in.createSubStream(in.tell(), len));
			in.skip(len);
		} else {
		    in.writeTo(out.getRawOutputStream(), len);
		}
	    } else {
		in.skip(len);
	    }
            in.readInt(); // CRC
	} while (chunk!=0x49454e44); // IEND
	dict.put(strings[0], cs);

	// The collected IDAT data is joined and inflated, then each row is unfiltered. size is the row
	// length in bits, including any alpha channel in the data. pixelSize is the bytes per pixel,
	// rounded up and at least one. For RGBA at 8 bits and width 10 that gives 320 bits, pixelSize
	// 4 and 40-byte rows.
	if (datavector!=null) {
	    final SequenceInputStream seqin = new SequenceInputStream(datavector.elements());
	    final InputStream inflaterin = new InflaterInputStream(seqin, new Inflater());
	    InputStream frin = inflaterin;
	    int ncomponents = cs.getNumComponents();
	    dict.putInternal(strings[4], new PDFNumber(ncomponents));
	    int bpp = dict.getNumber(strings[2]).intValue();
	    int size = dict.getNumber(strings[6]).intValue()*bpp*(ncomponents+((trans==null&&smaskimage!=null)?1:0));
	    int height = dict.getNumber(strings[3]).intValue();
	    int bitsPerPixel = bpp*(ncomponents+((trans==null&&smaskimage!=null)?1:0));
	    int pixelSize = bitsPerPixel+7 >> 3;
	    int scanLineSize = size+7>>3;
	    byte[] curRow = new byte[scanLineSize];
	    byte[] priorRow = new byte[scanLineSize];
	    byte[] curPass = null;

	    final byte[] interlaceStartRow = new byte[]{};
	    final byte[] interlaceStartCol = new byte[]{};
	    final byte[] interlaceStepRow = new byte[]{};
	    final byte[] interlaceStepCol = new byte[]{};

	    if (interlaced==1) {
		// De-interlace all seven passes into unfiltered rows, each prefixed by a zero filter byte
		curPass = new byte[(scanLineSize+1)*height];
		int totalWidth = dict.getNumber(strings[6]).intValue();

		// curPass holds one row of scanLineSize+1 bytes for every image row. The first byte of
		// each row stays zero, so the later read treats every row as unfiltered.
		for (int p = 0;p<7;p++) 
		{
		    int startRow = interlaceStartRow[p];
		    int startCol = interlaceStartCol[p];
		    int stepRow = interlaceStepRow[p];
		    int stepCol = interlaceStepCol[p];
		    // The pixel count of a pass row is a ceiling division: width 10, start column 4 and
		    // step 8 give (10-4+7)/8 = 1.
		    int passWidthInPixels = (totalWidth-startCol+(stepCol-1)) / stepCol;
		    int passWidth = (bitsPerPixel * passWidthInPixels +7)>>3;
		    // Each pass is filtered on its own, so its first row must see a zero prior row.
		    for (i=0;i<passWidth;i++) 
			priorRow[i]=0;
		    int copyOffset = startCol*pixelSize;
		    for (int passRow = startRow;passRow<height; passRow+=stepRow) 
		    {
			unfilterRow(frin, curRow, priorRow, passWidth, pixelSize, passRow, height);
			for (int passCol=0; passCol<passWidth; passCol+=pixelSize) {
			    for (int pi=0;pi<pixelSize;pi++) {
				// Byte passCol of the pass row goes to its place in the full row: shifted by the
				// start column, spread out by the column step, and placed after the leading zero
				// byte.
				curPass[(passRow*(scanLineSize+1)) + passCol*stepCol+ pi + copyOffset + 1] = curRow[passCol+pi];
			    }
			}
			// The row just decoded becomes the prior row for the next row of the same pass.
			final byte[] buf = curRow;
			curRow = priorRow;
			priorRow = buf;
		    }    
		}
		// The prior row is cleared again before the buffered rows are read, because the first row
		// of the reordered image has no row before it.
		for (i=0;i<priorRow.length;i++)
			priorRow[i]=0;
		frin = new ByteArrayInputStream(curPass);
		
	    } 

	    PDFStreamWriter alpha = (smaskimage==null) ? null : new PDFStreamWriter(smaskimage);
            for (int y=0;y<height;y++) {
		// Each row is unfiltered against the previous one, and curRow and priorRow swap at the end
		// of the loop.
		unfilterRow(frin, curRow, priorRow, curRow.length, pixelSize, y, height);
		
		// For colour types with an alpha channel, alpha is the last byte of each pixel. The colour
		// bytes go to this stream and the alpha byte to the alpha image.
		if (trans==null && smaskimage!=null) {
		    for (i=0;i<curRow.length;) {
			out.writeBytes(curRow, i, ncomponents);
			i+=ncomponents;
			alpha.writeByte(curRow[i++]);
		    }
		} else {
		    out.write(curRow);
		    // For palettes with partial alpha, each index in the row is looked up in trans; an
		    // index past the end of the table is opaque.
		    if (trans!=null) {
			int mask = (1<<bpp)-1;
			for (i=0;i<size;i+=bpp) {
			    // i is the sample's bit position in the row. With bpp 4 and i=4 the shift is 8-4-4
			    // = 0, so the low nibble of byte 0 is used.
			    int cc = (curRow[i/8]>>(8-bpp-(i%8)))&mask;
			    alpha.writeByte((byte)((cc<trans.length) ? trans[cc] : 0xFF));
			}
		    }
		}
		final byte[] buf = curRow;
		curRow = priorRow;
		priorRow = buf;
	    }
	    if (alpha!=null)
		alpha.close();
	} else {
	    // On the pass-through path the stream keeps PNG's own compressed data. The parameter
	    // dictionary records the fixed value 15, 3 for colour type 2 or 1 otherwise, the depth and
	    // the width.
	    dict.put(strings[14], new PDFName(strings[110]));
	    PDFDictionary parm = new PDFDictionary();
	    parm.put(strings[111], new PDFNumber(15));
	    parm.put(strings[114], new PDFNumber((colortype==0x2) ? 3 : 1));
	    parm.put(strings[2], dict.getNumber(strings[2]));
	    parm.put(strings[35], dict.getNumber(strings[6]));
	    dict.put(strings[34], parm);
	}
	if (smaskimage!=null) {
	    PDFDictionary smdict = smaskimage.getDictionary();
	    smdict.put(strings[6], dict.get(strings[6]));
	    smdict.put(strings[3], dict.get(strings[3]));
	    // Alpha taken from a palette table is written as one byte per pixel, so its depth is 8; an
	    // alpha channel taken from the data keeps the image's depth.
	    if (trans!=null) {
		smdict.put(strings[2], new PDFNumber(8));
	    } else {
		smdict.put(strings[2], dict.get(strings[2]));
	    }
	    smdict.put(strings[0], PDFColorSpace.GRAY);
	    smaskimage.validate();
	    dict.put(strings[37], smaskimage);
	}
	out.close();	
    }

    /**
     * Reads one filter-type byte and then exactly scanLineSize bytes into curRow, and undoes the
     * filter in place. Byte sums wrap modulo 256. The left neighbour is pixelSize bytes back and
     * counts as zero for the first pixel. priorRow is the previous unfiltered row, all zero before
     * the first row. An unknown filter type throws IOException naming the row.
     */
    private static void unfilterRow(InputStream frin, byte[] curRow, byte[] priorRow, int scanLineSize, int pixelSize, int y, int height) throws IOException {
	int filterId = frin.read();
	int j = 0;
	// read may return fewer bytes than requested, so the loop runs until the row is full.
	do {
	    j+=frin.read(curRow, j, scanLineSize-j);
	} while (j!=scanLineSize);
	switch(filterId) {
	    case 0: 
	        break;
	    case 1:
		// Sub adds the byte one pixel to the left; the first pixel's bytes are already final.
		for (int x=pixelSize;x<scanLineSize;x++) {
		    curRow[x] += (curRow[x-pixelSize]);
		}
		break;
	    case 2: 
		for (int x=0;x<scanLineSize;x++)
		    curRow[x] += priorRow[x];
		break;
	    case 3:
		// Average adds the floor of the unsigned mean of left and up. Masking with 0xFF stops
		// negative byte values from distorting the mean.
		for (int x=0;x<scanLineSize;x++)
		    curRow[x]+=(((x<pixelSize)?0:curRow[x-pixelSize]&0xFF)+(priorRow[x]&0xFF))>>1;
		break;
	    case 4:
               for (int x=0;x<scanLineSize;x++) {
                   int a = (x<pixelSize) ? 0 : (curRow[x-pixelSize]&0xFF);
                   int b = (priorRow[x]&0xFF);
                   int c = (x<pixelSize) ? 0 : (priorRow[x-pixelSize]&0xFF);
                   // Paeth adds whichever of left a, up b or up-left c is closest to p = a+b-c,
                   // with ties going to a and then b. For a=10, b=20, c=15: p=15, the distances
                   // are 5, 5 and 0, so c is added.
                   int p = a+b-c;
                   int pa = p-a; if (pa<0) pa=-pa;
                   int pb = p-b; if (pb<0) pb=-pb;
                   int pc = p-c; if (pc<0) pc=-pc;
                   curRow[x] += ((pa<=pb && pa<=pc) ? a : (pb<=pc ? b : c));
               }
               break;
	    default: throw new IOException(strings[23]+filterId+strings[24]+y+""+height);
	}
    }
    
    /**
     * Turns the first image of a GIF into 8-bit palette samples. Data sub-blocks are LZW-decoded,
     * and rows of an interlaced image are put back in order. A local colour table overrides the
     * global one. A transparent index from a graphic control extension becomes a colour-key mask.
     */
    private void readGIF(BackedInputStream in) throws IOException {
        in.setBigEndian(false);
	PDFStreamWriter out = new PDFStreamWriter(this);
	PDFDictionary dict = getDictionary();
        
        dict.putInternal(strings[4], new PDFNumber(1));

	in.skip(3);
	in.skip(3); // Version
	in.readUShort(); // Width
	in.readUShort(); // Height
	int flags = in.readeof();
	boolean globaltable = (flags & 0x80) != 0;
	// The table has 2^bits entries of three bytes each: flags 0xF7 gives bits 8, so 256 entries
	// and 768 bytes.
	int bits = (flags & 0x7)+1;
	int bgcolor = in.readeof();
	int pixelaspect = in.readeof();
	int transparent = -1;

	if (globaltable) {
	    byte[] table = new byte[(2<<(bits-1))*3];
	    in.readFully(table);
	    dict.put(strings[0], new PDFColorSpace(table, 0, (2<<(bits-1)), 256, PDFColorSpace.RGB));
	}
	int id;
	// Extension blocks before the image descriptor are consumed, and only graphic control data is
	// kept.
	while((id = in.readeof())==0x21) {
	    int type = in.readeof();
	    int size = in.readeof();
	    // In a graphic control block the transparent index follows the packed byte and the delay,
	    // and it is kept only when bit 0 is set. The byte after it is the size of the next
	    // sub-block.
	    if (type==0xF9) {
		int packed = in.readeof();
		int delaytime = in.readUShort();
		if ((packed & 0x1)==0x1) {
		    transparent = in.readeof();
		} else {
		    in.readeof();
		}
		size = in.readeof();
	    }
	    while(size>0) {
		in.skip(size);
		size = in.readeof();
	    }
	}
	// Anything other than an image descriptor after the extensions fails, reporting its position
	// and id.
	if (id!=0x2c)
	    throw new IOException(strings[99]+in.tell()+strings[100]+Integer.toHexString(id));

	int left = in.readUShort();
	int top = in.readUShort();
	int width = in.readUShort();
	dict.put(strings[6], new PDFNumber(width));
	int height = in.readUShort();
	dict.put(strings[3], new PDFNumber(height));
	flags = in.readeof();
	// From here globaltable means that no local table is present. When the local flag is set, the
	// local table replaces the global one.
	globaltable = ((flags & 0x80)!=0x80);
	boolean interlaced = ((flags & 0x40)==0x40);
	if (!globaltable) {
	    bits = (flags & 7)+1;
	    byte[] table = new byte[(2<<(bits-1))*3];
	    in.readFully(table);
	    dict.put(strings[0], new PDFColorSpace(table, 0, (2<<(bits-1)), 256, PDFColorSpace.RGB));
	}
	// LZW output is one byte per index whatever the code size, so the depth is always 8.
	dict.put(strings[2], new PDFNumber(8));
	Vector v = new Vector();
	bits = in.readeof(); // min code size
	// The first code width is one more than the stored minimum code size.
	bits++;
	int i;
	// Data sub-blocks are collected up to the zero-length terminator, each as a sub-stream, so
	// they decode as one sequence.
	while((i = in.read())>0) {
	    v.add(in.createSubStream(in.tell(), i));
	    in.skip(i);
	}

	InputStream lzwin = new LZWInputStream(new SequenceInputStream(v.elements()), bits, (byte)2); 
	if (!interlaced) {
	    dict.putInternal(strings[36], PDFBoolean.TRUE);
	    PDFObject.copy(lzwin, out.getOutputStream());
	} else {
	    int w = dict.getNumber(strings[6]).intValue();
	    int h = dict.getNumber(strings[3]).intValue();
	    SeekableByteArrayOutputStream o = new SeekableByteArrayOutputStream(w*h);
	    PDFObject.copy(lzwin, o);
	    byte[] data = o.getUnderlyingByteArray();
	    byte[] newData = new byte[data.length];
	    // Interlaced GIFs store rows in four passes: every 8th from row 0, every 8th from 4, every
	    // 4th from 2, then every 2nd from 1. newY walks the decoded rows in that order. With h=10
	    // the rows are filled as 0 and 8, then 4, then 2 and 6, then 1, 3, 5, 7 and 9.
	    int newY = 0;
	    for (int y=0;y<h;y+=8) {
		System.arraycopy(data, newY*w, newData, y*w, w);
		newY++;
	    }
	    for (int y=4;y<h;y+=8) {
		System.arraycopy(data, newY*w, newData, y*w, w);
		newY++;
	    }
	    for (int y=2;y<h;y+=4) {
		System.arraycopy(data, newY*w, newData, y*w, w);
		newY++;
	    }
	    for (int y=1;y<h;y+=2) {
		System.arraycopy(data, newY*w, newData, y*w, w);
		newY++;
	    }
	    out.getOutputStream().write(newData);
	}
	// The transparent index becomes a one-entry range [t t] of a colour-key mask.
	if (transparent>=0) {
	    PDFArray a = new PDFArray(2);
	    a.add(new PDFNumber(transparent));
	    a.add(new PDFNumber(transparent));
	    dict.put(strings[70], a);
	}
	out.close();
    }

    /**
     * Copies one TIFF image into this stream, setting resolution, size, depth and colour space.
     * Single-strip one-bit Group 4 data and JFIF images keep their compressed strip with a
     * matching filter. All other images are decoded to samples, with any alpha channel split into
     * a separate gray image. The clip path is kept for getClipPathString.
     */
    private void readTiff(TiffImage tiff) throws IOException {
	PDFStreamWriter out = new PDFStreamWriter(this);
	PDFDictionary dict = getDictionary();

	// An alpha channel counts in the TIFF's component count but not in the colour space.
	int ncomponents = tiff.getNumComponents() - (tiff.isTranslucent() ? 1 : 0);

	dict.putInternal(strings[1], new PDFNumber(tiff.getXResolution()));
	dict.putInternal(strings[8], new PDFNumber(tiff.getYResolution()));

	dict.put(strings[6], new PDFNumber(tiff.getWidth()));
	dict.put(strings[3], new PDFNumber(tiff.getHeight()));
	dict.put(strings[2], new PDFNumber(tiff.getBitsPerComponent()));
	dict.putInternal(strings[4], new PDFNumber(ncomponents));
	
	PDFColorSpace cs;
	// 1, 3 and 4 colour components map to gray, RGB and CMYK; any other count throws IOException.
	if (ncomponents==1) {
	    cs = PDFColorSpace.GRAY;
	} else if (ncomponents==3) {
	    cs = PDFColorSpace.RGB;
	} else if (ncomponents==4) {
	    cs = PDFColorSpace.CMYK;
	} else {
	    throw new IOException(strings[33]+ncomponents+strings[31]);
	} 
	ICC_ColorSpace tcs = tiff.getColorSpace();
	if (tcs!=null)
	    cs = PDFColorSpace.fromColorSpace(tcs);
	// A colour map has three columns of equal length, so gray is promoted to RGB and the map gives
	// length/3 entries.
	if (tiff.getColorMap()!=null) {
	    byte[] colormap = tiff.getColorMap();
	    if (cs==PDFColorSpace.GRAY)
		cs = PDFColorSpace.RGB;
	    cs = new PDFColorSpace(colormap, 0, colormap.length/3, colormap.length/3, cs);
	}
        
        dict.put(strings[0], cs);
	boolean written = false;
        if (tiff.getCompressionType()==6 || tiff.getCompressionType()==7)
            dict.putInternal(strings[27], new PDFName(strings[16]));

	byte[] xmp = tiff.getXMPMetaData();
	if (xmp!=null) 
	    dict.setRawMetaData(xmp);
	
	int photometric = tiff.getPhotoMetric();
	// Photometric 0 on a gray image sets the same internal flag that readPNM sets for its one-bit
	// format.
	if (cs==PDFColorSpace.GRAY && photometric==0)
	    dict.putInternal(strings[30], PDFBoolean.TRUE);
        // Photometric 4 and 8 are rejected, and 6 is treated as 2 for the test below.
        if (photometric==4) {
     	    throw new IOException(strings[26]);
	} else if (photometric==8) {
	    throw new IOException(strings[28]);
	} else if (photometric==6) {
	    photometric = 2;
	}

	// The compressed strip is copied unchanged only when all of these hold: compression 4, one bit
	// and one sample per pixel, T6 options 0, photometric 0 or 1, exactly one strip, fill order
	// not 2, and no value set for the property checked last. Its parameters are -1 under the first
	// key, the width, and one extra flag for photometric 1.
	if (tiff.getTagInt(Tag.Compression)==4 && tiff.getTagInt(Tag.BitsPerSample)==1 && tiff.getTagInt(Tag.SamplesPerPixel)==1 && tiff.getTagInt(Tag.T6Options)==0 && (photometric==0||photometric==1) && tiff.getTagIntArray(Tag.StripOffsets)!=null && tiff.getTagIntArray(Tag.StripOffsets).length==1 && tiff.getTagInt(Tag.FillOrder)!=2 && PDF.getPropertyManager().getProperty(strings[32])==null) {
	    tiff.writeUncompressedSamplesTo(out.getRawOutputStream());
	    dict.put(strings[14], new PDFName(strings[29]));
	    PDFDictionary parm = new PDFDictionary();
	    parm.put("", new PDFNumber(-1));
	    parm.put(strings[35], new PDFNumber(tiff.getWidth()));
	    if (photometric==1)
		parm.put(strings[25], PDFBoolean.TRUE);
	    dict.put(strings[34], parm);
	    written = true;
	} else if (tiff.isJFIF()) {
	    tiff.writeUncompressedSamplesTo(out.getRawOutputStream());
	    dict.put(strings[14], new PDFName(strings[16]));
	    written = true;
	}
	
	if (!written) {
	    dict.putInternal(strings[36], PDFBoolean.TRUE);
	    // Otherwise samples are decoded through the writer; a second call with the two flags
	    // swapped fills the alpha image.
	    tiff.writeSamplesTo(out.getOutputStream(), true, false);
	    if (tiff.isTranslucent()) {
		PDFImage smaskimage = new PDFImage();
		PDFStreamWriter alpha = new PDFStreamWriter(smaskimage);
		PDFDictionary smdict = smaskimage.getDictionary();
		smdict.put(strings[6], getDictionary().get(strings[6]));
		smdict.put(strings[3], getDictionary().get(strings[3]));
		smdict.put(strings[2], getDictionary().get(strings[2]));
		smdict.put(strings[0], PDFColorSpace.GRAY);
		smdict.putInternal(strings[36], PDFBoolean.TRUE);
		tiff.writeSamplesTo(alpha.getOutputStream(), false, true);
		alpha.close();
		smaskimage.validate();
		dict.put(strings[37], smaskimage);
	    }
	}
        clipPath = tiff.getClipPath();
	
	out.close();
    }
    /**
     * Set by readTiff from the TIFF and returned by getClipPathString; it stays null for every
     * other source.
     */
    private String clipPath;

    /**
     * Reads a binary PNM header of tokens separated by whitespace: magic, width, height and,
     * except for type 4, a maximum value, skipping '#' comments. A comment that starts with one
     * specific text sets internal compression entries from the words after its first seven
     * characters. Type 4 data is copied as one-bit rows; types 5 and 6 are copied or scaled to 8
     * bits.
     */
    private void readPNM(int pnmtype, SeekableInputStream in) throws IOException {
	PDFStreamWriter out = new PDFStreamWriter(this);
	PDFDictionary dict = getDictionary();
	
	int p = in.read();
	String magic = null;
	String xs = null;
	String ys = null;
	// Type 4 has no maximum-value token, so sf is filled in advance and the loop stops after three
	// tokens.
	String sf = (pnmtype==4) ? strings[82] : null;
	// The loop also ends at end of input, which leaves later tokens null so that parsing them
	// below fails.
	while((magic==null || xs==null || ys==null || sf==null) && p>=0) {
	    while(p>=0 && (p=='#' || Character.isWhitespace((char)p))) {
		while(p=='#') {
		    StringBuffer sb = new StringBuffer();
		    p = in.read();
		    while (p>=0 && p!=0xd && p!=0xa) {
			sb.append((char)p);
			p = in.read();
		    }
		    if (sb.toString().trim().startsWith(strings[86])) {
			sb.toString().trim();
			String s2 = sb.substring(7).trim();
		        // If the rest starts with the checked name and contains a space, the number after
		        // the space goes under a second internal entry. Otherwise the whole rest becomes
		        // the compression name.
		        if (s2.indexOf(" ")>0 && s2.startsWith(strings[16])) {
			    dict.putInternal(strings[27], new PDFName(strings[16]));
			    dict.putInternal(strings[85], new PDFNumber(Integer.parseInt(s2.substring(s2.indexOf(" ")).trim())));
			} else {
			    dict.putInternal(strings[27], new PDFName(s2));
			}
			dict.putInternal(strings[4], new PDFNumber((pnmtype==6) ? 3 : 1));
		    }
		}
		while (p>=0 && Character.isWhitespace((char)p)) p = in.read();
	    }
	    // We have data now
	    StringBuffer sb = new StringBuffer(5);
	    // A token ends at the first whitespace byte, and that byte is consumed, so after the last
	    // token the sample data starts at the next byte.
	    while(p>=0 && !Character.isWhitespace(p)) {
		sb.append((char)p);
		p = in.read();
	    }
	    if (magic==null) 
		magic = sb.toString().trim();
	    else if (xs==null)
		xs = sb.toString().trim();
	    else if (ys==null)
		ys = sb.toString().trim();
	    else if (sf==null)
		sf = sb.toString().trim();
	}

	int width = Integer.parseInt(xs);
	int height = Integer.parseInt(ys);
	dict.put(strings[6], new PDFNumber(width));
	dict.put(strings[3], new PDFNumber(height));
	if (pnmtype==4) {
	    dict.put(strings[0], PDFColorSpace.GRAY);
	    dict.put(strings[2], new PDFNumber(1));
	    dict.putInternal(strings[4], new PDFNumber(1));
	    dict.putInternal(strings[30], PDFBoolean.TRUE);
	    OutputStream o = out.getOutputStream();
	    // One-bit rows are padded to whole bytes: width 10 and height 2 give 4 bytes.
	    int bytes = ((width+7)>>3)*height;
	    in.writeTo(o, bytes);
	    o.close();
	} else if (pnmtype==5 || pnmtype==6) {
	    int ncomponents = (pnmtype==5) ? 1 : 3;
	    dict.put(strings[0], (pnmtype==5) ? PDFColorSpace.GRAY : PDFColorSpace.RGB);
	    dict.putInternal(strings[4], new PDFNumber(ncomponents));
	    dict.put(strings[2], new PDFNumber(8));
	    OutputStream o = out.getOutputStream();
	    int bytes = width*height*ncomponents;
	    // Two specific maximum-value tokens mean the bytes are copied unchanged. Any other value
	    // is parsed, and each sample is scaled to 0..255 as value*255/maxval, so 8 with maxval 15
	    // gives 136. A maximum above 255 is rejected.
	    if (sf.equals(strings[83]) || sf.equals(strings[84])) {
		in.writeTo(o, bytes);
	    } else {
		int maxval = Integer.parseInt(sf);
		if (maxval>0xff)
		    throw new IOException(strings[81]);
		for (int i=0;i<bytes;i++) {
		    o.write((in.read()*0xff)/maxval);
		}
	    }
	    o.close();   
	}
	in.close();
	out.close();
    }

    /**
     * Walks the JPEG 2000 boxes to collect size, depth, colour space, palette, resolution and XML
     * metadata. It then copies the whole file into the stream, with the filter value that
     * validate() exempts from its depth and colour space checks. Each box is a length that
     * includes its 8-byte header, then a type, then content read through a sub-stream. A length of
     * 0 or less ends the walk.
     */
    private void readJP2(BackedInputStream in) throws IOException {
	PDFStreamWriter out = new PDFStreamWriter(this);
	PDFDictionary dict = getDictionary();

	boolean shouldApply = false;
	PDFColorSpace cs = null;
	String xmp = "";
	// Extract the metadata and the colour space information
	int j,len;
	int ncomponents=0, ncolors=0;
	BackedInputStream palette = null;
	while(in.available()>3 && (len = in.readInt())>0) {
	    int id = in.readInt();
	    BackedInputStream v = in.createSubStream(in.tell(), len-8);
	    in.skip(len-8);
	    // The header box contains its own sub-boxes, which are walked the same way.
	    if (id==0x6a703268) { // JPEG2000 header
		while (v.available()>0 && (len = v.readInt())>0) {
		    id = v.readInt();
		    BackedInputStream w = v.createSubStream(v.tell(), len-8);
		    v.skip(len-8);
		    len-=8;
		    // The image header gives height, width, component count, depth minus one, compression
		    // type and a flag byte. The flag decides whether a colour space is stored at the end.
		    if (id==0x69686472) { // Image header
                        int h = w.readInt();
                        int ww = w.readInt();
                        ncomponents = w.readShort();
                        int bitspercomponent = w.readeof()+1;
                        int compressiontype = w.readeof();
                        shouldApply = w.readeof()!=0;
                        dict.put(strings[6], new PDFNumber(ww));
                        dict.put(strings[3], new PDFNumber(h));
		        if (bitspercomponent!=256) // 256 means the components differ in depth
        	            dict.put(strings[2], new PDFNumber(bitspercomponent));
		    } else if (id==0x70636c72) { // Palette
		        ncolors = w.readShort();
		        int ncomponents2 = w.readeof();
		        if (ncomponents2!=3)
		            throw new IOException(strings[125]+ncomponents2+strings[127]);
		        if (ncolors>256)
		            throw new IOException(strings[125]+ncolors+strings[128]);
		        for (j=0;j<ncomponents2;j++) {
		            int bpc = w.readeof()+1;
		            if (bpc!=8)
		                throw new IOException(strings[125]+bpc+strings[119]);
                        }
		        palette = w;
		    } else if (id==0x636f6c72) { // colour specification
		        int m = w.readeof();
		        int prec = w.readShort();
		        // Method 1 names an enumerated space, where 16 maps to RGB and 17 to gray. Method
		        // 2 embeds an ICC profile; a profile that fails to load only logs a warning.
		        if (m==1) {
		            int enumcs = w.readInt();
		            if (enumcs==16) {
		                cs = PDFColorSpace.RGB;
		            } else if (enumcs==17) {
		                cs = PDFColorSpace.GRAY;
		            }
		        } else if (m==2) {
                            try {
                                ICC_Profile profile = ICC_Profile.getInstance(w);
                                ICC_ColorSpace colorspace = new ICC_ColorSpace(profile);
                                cs = PDFColorSpace.fromColorSpace(colorspace);
                            } catch (Throwable e) {
                                PDF.warning(strings[17], strings[124]+e);
                            }                        
                        }
                    } else if (id==0x72657320) { // Resolution
                        w.readInt();
                        int id2 = w.readInt();
			int n1,n2,d1,d2;
			// Both resolution sub-box types are read as numerator and denominator pairs, and the
			// exponent bytes are not read.
			if (id2==0x72657363 || id2==0x72657364) {
			    n1 = w.readUShort(); 
			    d1 = w.readUShort(); 
			    n2 = w.readUShort(); 
			    d2 = w.readUShort(); 
			    dict.putInternal(strings[1], new PDFNumber((int)(n1*254.0005/d1)));
			    dict.putInternal(strings[8], new PDFNumber((int)(n2*254.0005/d2)));
		        }
		    } 
		}
	    } else if (id==0x786d6c20) { // XML box
		// The encoding comes from a declaration in the first 50 bytes if one is found. mark and
		// reset return to the start of the box so the full text can be read.
		String enc = strings[122];
		v.mark(50);
		if (v.matches(PDFObject.toBytes(strings[117]))) {
		    if (v.search(PDFObject.toBytes(strings[121]))) {
			v.skip(10);
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c=v.read())!='"' && c!='\'')
			    sb.append((char)c);
			enc = sb.toString();
		    }
		}
		v.reset();
		String text;
		try {
		text = v.readFixedString(v.length(), enc);
		// A leading declaration is removed up to and including its closing marker.
		if (text.startsWith(strings[117])) {
		    text = text.substring(text.indexOf(strings[120])+2);
		}
		} catch (Exception e) {
		    throw PDFObject.wrapException(strings[123]+enc+"", e);
		}
		// Text from several XML boxes is joined. A prefix is added once, before the second box,
		// when the first box does not start with the expected text.
		if (xmp.length()>0 && !xmp.startsWith(strings[126]))
		    xmp = strings[129]+xmp;
		xmp += text;
	    } 
	}
	// The colour space is stored only when the header flag was set. A missing space is then chosen
	// from the component count, and a palette uses it as the base.
	if (shouldApply) {
	    if (cs==null) {
		if (ncomponents==1) {
		    cs = PDFColorSpace.GRAY;
		} else if (ncomponents==3) {
		    cs = PDFColorSpace.RGB;
		} else if (ncomponents==4) {
		    cs = PDFColorSpace.CMYK;
		}
	    }
	    if (ncolors!=0) {
		byte[] colormap = new byte[ncolors*3]; // the palette's three columns, checked above
		palette.readFully(colormap);
		cs = new PDFColorSpace(colormap, 0, ncolors, ncolors, cs);
	    }
            dict.put(strings[0], cs);
        }	
        // Metadata that starts with the expected opening text gets the matching closing text
        // appended.
        if (xmp.startsWith(strings[126])) 
            xmp += strings[118];
	if (xmp.length()>0)
	    setMetaData(xmp);
	// The box walk only read through sub-streams, so seeking to 0 copies the whole file.
	in.seek(0);
	in.writeTo(out.getRawOutputStream());
	dict.put(strings[14], new PDFName(strings[98]));
	out.close();
    }

    /**
     * Reads an uncompressed BMP in little-endian order. The file header gives the offset of the
     * pixel data; the info header gives size, planes, depth, compression, resolution in pixels per
     * metre and colour count. 24-bit images become RGB samples; other depths keep their indices,
     * with the colour table as a palette. Rows are stored bottom-up, so each output row seeks to
     * its own offset.
     */
    private void readBMP(SeekableInputStream in) throws IOException {
        in.setBigEndian(false);
	PDFStreamWriter out = new PDFStreamWriter(this);
	OutputStream data = out.getOutputStream();
	PDFDictionary dict = getDictionary();

	in.skip(2);
	int size = in.readInt();
	in.skip(4); // Reserved bytes
	int offset = in.readInt();
	in.skip(4);
	int width = in.readInt();
	int height = in.readInt();
	int planes = in.readUShort();
	int bpp = in.readUShort();
	int compression = in.readInt();
	int imagesize = in.readInt();
	// Pixels per metre divided by 39.37 gives dpi, so 2835 becomes 72.
	dict.putInternal(strings[1], new PDFNumber((int)(in.readInt()/39.37)));
	dict.putInternal(strings[8], new PDFNumber((int)(in.readInt()/39.37)));
	int colors = in.readInt();
	in.readInt(); // important colors
	
	// Compressed bitmaps and images with more than one plane are rejected with
	// IllegalArgumentException.
	if (compression!=0)
	    throw new IllegalArgumentException(strings[5]);
	if (planes!=1)
	    throw new IllegalArgumentException(strings[7]);

	dict.put(strings[6], new PDFNumber(width));
	dict.put(strings[3], new PDFNumber(height));
	// bytesperline is the stored row size, padded to four bytes; bytespersample is the unpadded
	// part. Depth 24 with width 5 gives 120 bits: 15 bytes of data in 16-byte rows.
	int bytesperline = (((bpp*width)+31)>>5)<<2; // Rows are padded to a multiple of four bytes
	int bytespersample = (bpp*width+7)>>3;
	if (bpp==24) {
	    // Rows are stored bottom-up in BGR order
	    dict.put(strings[0], PDFColorSpace.RGB);
	    dict.put(strings[2], new PDFNumber(8));
	    dict.putInternal(strings[4], new PDFNumber(3));
	    // Output row 0 is the last stored row, found by seeking to offset plus i rows.
	    for (int i=height-1;i>=0;i--) {
		in.seek(offset+i*bytesperline);
		// Stored order is blue, green, red, and the bytes are written as red, green, blue.
		for (int j=0;j<width*3;j+=3) {
		    int b = in.read();
		    int g = in.read();
		    int r = in.read();
		    data.write(r);
		    data.write(g);
		    data.write(b);
		}
	    }
	} else {
	    // A colour count of 0 means the full 2^bpp table. Each entry is four bytes: blue, green,
	    // red and one ignored byte.
	    if (colors==0)
		colors = 1<<bpp; 
	    byte[] colortable = new byte[colors*3];
	    // The table is read from the current position, right after the 54 header bytes read above.
	    for (int i=0;i<colors;i++) {
		colortable[i*3+2] = (byte)in.read();
		colortable[i*3+1] = (byte)in.read();
		colortable[i*3+0] = (byte)in.read();
		in.read();
	    }
	    dict.put(strings[0], new PDFColorSpace(colortable, 0, colors, colors, PDFColorSpace.RGB));
	    dict.put(strings[2], new PDFNumber(bpp));
	    dict.putInternal(strings[4], new PDFNumber(1));
	    for (int i=height-1;i>=0;i--) {
		in.seek(offset+i*bytesperline);
		// Index rows are copied at their own depth, without the row padding.
		in.writeTo(data, bytespersample);
	    }
	}
	out.close();
    } 

    /**
     * Reports the features this image uses to the output profile: bit depth, an alpha image, each
     * alternate image and whether it prints, interpolation, the colour space's own features, and
     * CMYK data with filter code 7. A failure while reading the depth is ignored.
     */
    void checkFeatures(OutputProfile target) {
	PDFDictionary dict = getDictionary();
	try {
	    if (dict.getNumber(strings[2])!=null) {
	        int bpc = dict.getNumber(strings[2]).intValue();
	        if (bpc==1) {
		    target.addFeature(OutputProfile.Feature.ImageDepth1);
	        } else if (bpc==2) {
		    target.addFeature(OutputProfile.Feature.ImageDepth2);
	        } else if (bpc==4) {
		    target.addFeature(OutputProfile.Feature.ImageDepth4);
	        } else if (bpc==8) {
		    target.addFeature(OutputProfile.Feature.ImageDepth8);
	        } else if (bpc==16) {
		    target.addFeature(OutputProfile.Feature.ImageDepth16);
	        }
	    }
	} catch (Exception e) {
	}
	if (dict.has(strings[37])) {
	    target.addFeature(OutputProfile.Feature.ImageTransparency);
	}
	if (dict.has(strings[107])) {
	    PDFArray a = dict.getArray(strings[107]);
	    for (int i=0;i<a.size();i++) {
		target.addFeature(OutputProfile.Feature.AlternateImage);
		PDFDictionary d = a.getDictionary(i);
		if (d.has(strings[106]) && d.getBoolean(strings[106]).booleanValue())
		    target.addFeature(OutputProfile.Feature.AlternateImagePrints);
	    }
	}
	if (dict.has(strings[105]) && dict.getBoolean(strings[105]).booleanValue())
	    target.addFeature(OutputProfile.Feature.InterpolatedImage);
	if (getColorSpace2()!=null) {
	    getColorSpace2().checkFeatures(target);
	    if (getColorSpace2().getNumComponents()==4) {
	        // getFilterMask packs one 4-bit code per filter, and the loop looks at each nibble in
	        // turn. A mask of 0x17 gives codes 7 and 1, and code 7 adds CMYKJPEG.
	        int filters = getFilterMask(dict.get(strings[14]));
	        while (filters>0) {
		    if ((filters & 0xf)==7) {
		        target.addFeature(OutputProfile.Feature.CMYKJPEG);
	    	    }
	    	    filters/=16;
	        }
	    }
	}
    }

    boolean isSupported() {
        return true;
    }

    /**
     * True only when the flag entry is present and true. Such images are rendered as 1-bit
     * stencils in the mask colour.
     */
    boolean isImageMask() {
        return getDictionary().has(strings[104]) && getDictionary().getBoolean(strings[104]).booleanValue();
    }
    
    String getClipPathString() {
        return clipPath;
    }

    /**
     * True when the filter mask is exactly code 7 or 9, meaning a single filter, and nothing else
     * changes the decoded pixels: no alpha image, mask, decode array, stencil flag or palette
     * space.
     */
    boolean isDirectlyExtractable() {
        int filters = getFilterMask(getDictionary().get(strings[14]));
        return (filters==7 || filters==9) && 
            !getDictionary().has(strings[37]) && 
            !getDictionary().has(strings[70]) &&
            !getDictionary().has(strings[22]) && 
            !isImageMask() && 
            !PDFColorSpace.parse(getDictionary().get(strings[0])).isIndexed();
    }

    synchronized RenderedImage render(Color maskcolor, boolean reparseOnException, boolean interpolate) throws IOException {
        return renderImage(maskcolor, reparseOnException, interpolate, 1, 0,0,getPixelWidth(),getPixelHeight());
    }
   
    /**
     * Returns renderImage's result directly if it is already a BufferedImage; otherwise its data
     * is copied into one with the same colour model.
     */
    BufferedImage renderBuffered(Color maskcolor, boolean reparseOnException, boolean interpolate, int scale, int x1, int y1, int x2, int y2) throws IOException {
        RenderedImage i = renderImage(maskcolor, reparseOnException, interpolate, scale,x1,y1,x2,y2);
        if (i instanceof BufferedImage)
            return (BufferedImage)i;
        return new BufferedImage(i.getColorModel(), i.copyData(null), false, null);
    }

    /**
     * Decodes the stream into a RenderedImage. The input is wrapped stage by stage: depths 2, 4
     * and 16 are expanded to 8, the decode array is applied, palettes are converted or expanded,
     * colours are converted, and an alpha channel is prepared. The bytes then pass through
     * optional crop and shrink streams into a buffer that backs a BufferedImage. Finally the alpha
     * band is filled from the alpha image or the mask stream.
     */
    synchronized RenderedImage renderImage(Color maskcolor, boolean reparseOnException, boolean interpolate, int imageScale, int cropx1, int cropy1, int cropx2, int cropy2) throws IOException {
        final boolean debug = PDF.isDebugEnabled(strings[73]);
        final boolean isimagemask = isImageMask();
        int width = getDictionary().getNumber(strings[6]).intValue();
        int height = getDictionary().getNumber(strings[3]).intValue();
        // Stencils are read at 1 bit per sample, whatever the depth entry says.
        int bpc = isimagemask ? 1 : getDictionary().getNumber(strings[2]).intValue();
        // Only an alpha image or a mask stream adds an alpha channel; a mask array is handled
        // later through the palette.
        boolean hasalpha = (getDictionary().has(strings[37]))||(getDictionary().has(strings[70]) && getDictionary().get(strings[70]) instanceof PDFStream);
        boolean convertalpha = isimagemask;
                
        PDFArray decode = getDictionary().getArray(strings[22]);	
        // Only a decode array of exactly two numbers, [1 0], counts as inversion.
        boolean decodeinvert = (decode!=null && decode.size()==2 && decode.getNumber(0).intValue()==1 && decode.getNumber(1).intValue()==0);
        PDFColorSpace pdfcs = null;
        ColorSpace awtcs;
        byte[] palette;
        if (isimagemask) {
            // The stencil palette has two RGBA entries: sample 0 is painted in the mask colour
            // with its alpha, and sample 1 is transparent white. An inverting decode array swaps
            // the two entries.
            palette = new byte[] { 
                (byte)(decodeinvert ? 0xff : maskcolor.getRed()), 
                (byte)(decodeinvert ? 0xff : maskcolor.getGreen()), 
                (byte)(decodeinvert ? 0xff : maskcolor.getBlue()), 
                (byte)(decodeinvert ? 0 : maskcolor.getAlpha()),
                (byte)(decodeinvert ? maskcolor.getRed() : 0xff), 
                (byte)(decodeinvert ? maskcolor.getGreen() : 0xff), 
                (byte)(decodeinvert ? maskcolor.getBlue() : 0xff), 
                (byte)(decodeinvert ? maskcolor.getAlpha() : 0) 
            };
            awtcs = PDFColorSpace.SRGB;
            decode = null; // The palette already handles the inversion
	} else {
            pdfcs = PDFColorSpace.parse(getDictionary().get(strings[0]));
	    awtcs = pdfcs.getColorSpace();
            palette = pdfcs.getPalette();
            // 1-bit images always end in sRGB. A palette is converted entry by entry with toRGB,
            // rounding each channel to the nearest byte. Without a palette an empty one is used
            // and the decode array is dropped.
            if (bpc==1) {
            	if(palette==null) {
            	    palette = new byte[0];
            	    decode = null;
                } else {
		    float[] f = new float[awtcs.getNumComponents()];
		    byte[] pal2 = new byte[palette.length/f.length*3];
		    for (int i=0;i<palette.length/f.length;i++) {
		        for (int j=0;j<f.length;j++) {
		            f[j] = ((palette[i*f.length+j] & 0xff)/255f);
		        }
		        float[] rgb = awtcs.toRGB(f);
		        pal2[i*3+0] = (byte)(rgb[0]*0xff+0.5f);
		        pal2[i*3+1] = (byte)(rgb[1]*0xff+0.5f);
		        pal2[i*3+2] = (byte)(rgb[2]*0xff+0.5f);
		    }
		    palette = pal2;
		}
		awtcs = PDFColorSpace.SRGB;
	    }
        }
        if (debug)
	    System.err.println(strings[69]+bpc+strings[51]+(palette==null ? ""+awtcs.getNumComponents() : strings[59]+awtcs.getNumComponents()+"")+strings[48]+width+strings[50]+height+strings[61]+imageScale+strings[40]+cropx1+" "+cropy1+" "+cropx2+" "+cropy2+""+(hasalpha ? strings[67] : "")+strings[52]+reparseOnException+strings[39]+(awtcs==PDFColorSpace.SRGB)+""+(pdfcs==null ? strings[54] : pdfcs.isCalibrated()+"")+" "+(isimagemask ? strings[55] : "")+(decodeinvert ? strings[62] : "")+strings[43]+getDictionary().get(strings[14])+strings[72]+this);

	
	// Obtain the source "raw" stream
        InputStream in=getInputStream();

        // Sub-byte and 16-bit samples are expanded to 8 bits. A palette image counts one sample
        // per pixel; other images count width times the component count.
        if (bpc==2 || bpc==4 || bpc==16) {
            in = new PredictorInputStream(in, bpc, width*(palette!=null ? 1 : awtcs.getNumComponents()), palette==null);
	    if (debug) System.err.println(strings[42]+bpc+strings[49]);
            bpc=8;
        }

        
        // Apply Decode transforms
        if (decode!=null) { 
            in = new DecodeInputStream(in, decode);
	     if (debug) System.err.println(strings[78]);
        }   

	boolean forceRGB = false;
	// Palette images are handled here when shrinking a multi-bit image, when there is alpha, or
	// when the palette is not sRGB. forceRGB is a local that is never set, so it is always false.
	if (palette!=null && (forceRGB||(imageScale>=8 && bpc!=1)||hasalpha||awtcs!=PDFColorSpace.SRGB)) {
	    // Convert the palette to RGB if requested
	    if (reparseOnException&&!forceRGB) {
		// With reparseOnException the palette entries are converted to 3-byte sRGB entries, the
		// same way as for 1-bit images.
		final int channels = awtcs.getNumComponents();
		float[] f = new float[channels];
		byte[] pal2 = new byte[palette.length/f.length*3];
		for (int i=0;i<palette.length/f.length;i++) {
		    for (int j=0;j<f.length;j++) {
			f[j] = ((palette[i*f.length+j] & 0xff)/255f);
		    }
		    float[] rgb = awtcs.toRGB(f);
		    pal2[i*3+0] = (byte)(rgb[0]*0xff+0.5f);
		    pal2[i*3+1] = (byte)(rgb[1]*0xff+0.5f);
		    pal2[i*3+2] = (byte)(rgb[2]*0xff+0.5f);
		}
		palette = pal2;
		if (debug) System.err.println(strings[58]);
		awtcs = PDFColorSpace.SRGB;
	    }
	    
	    // Indices are expanded into full samples when there is alpha, when the palette was not
	    // converted, or when shrinking. The entry count is the palette length divided by the
	    // channel count. For stencils the fourth palette byte becomes an alpha channel, so the
	    // 8-byte stencil palette over 4 channels gives 2 entries.
	    if (forceRGB || hasalpha || 	
			!reparseOnException || (imageScale>=8 && bpc!=1)) {
		// Expand the palette indices into full colour samples
	        int channels = awtcs.getNumComponents();
		if (convertalpha) {
		    channels+=1;
		    hasalpha = true;
		}
		in = new UnpredictInputStream(in, palette, (palette.length/channels), width, bpc, channels);
	        if (debug) System.err.println(strings[53]);
		bpc = 8;
		palette = null;
	    }
	} else if (reparseOnException && awtcs!=PDFColorSpace.SRGB) {
	    if (awtcs instanceof CalibratedColorSpace||awtcs.getNumComponents()==1) {
		in = new ColorConvertInputStream(in, awtcs);    
		if (debug) System.err.println(strings[41]);
		awtcs = PDFColorSpace.SRGB;
	    } else if (pdfcs.isCalibrated()) {
		awtcs = PDFColorSpace.SRGB;
	    }
	}

	if (awtcs instanceof ReleasableColorSpace) {
	    ((ReleasableColorSpace)awtcs).release();
	}
        // After this wrapper each row is expected to hold the colour channels plus one alpha
        // channel, which is the layout sl2 and the sample model assume. The alpha values are
        // filled in from the alpha image at the end.
        if (hasalpha && !convertalpha) {
	    if (debug) System.err.println(strings[74]);
            in = new AlphaStripInputStream(in, awtcs.getNumComponents());
        }

	int channels = (palette!=null) ? 1 : awtcs.getNumComponents();
	// sl2 is the row length in bytes, rounded up. Width 10 with 3 channels, alpha and 8 bits gives
	// 40 bytes; width 10 at 1 bit gives 2 bytes. buflen keeps this uncropped value.
	int sl2 = (width*(channels+(hasalpha?1:0))*bpc+7>>3);
        int buflen = sl2; // read buffer size, from the uncropped row length

	// destlength is the expected total number of uncropped bytes; it is used to detect short data.
	int destlength = sl2*height; 
	ByteArrayOutputStream bytearrayout = new ByteArrayOutputStream();
	OutputStream out = bytearrayout;

        // Crop the image if requested
        if (cropx1!=0 || cropy1!=0 || cropx2!=width || cropy2!=height) {
            // Cropping keeps rows cropy1 to cropy2 and, within each sl2-byte row, the bytes from
            // startoffset up to sl. For 8-bit RGB with cropx1=4 and cropx2=8, that is bytes 12 to
            // 24. Afterwards width, height and sl2 describe the cropped image.
            int startoffset = cropx1*(channels+(hasalpha?1:0))*bpc>>3;
            int sl = (cropx2*(channels+(hasalpha?1:0))*bpc+7>>3);
            out = new CropOutputStream(out, startoffset, cropy1, sl, cropy2, sl2);
            width = cropx2-cropx1;
            height = cropy2-cropy1;
            int newsl2 = (width*(channels+(hasalpha?1:0))*bpc+7>>3);
            if (debug) System.err.println(strings[56]+cropy1+strings[64]+cropy2+strings[68]+startoffset+strings[77]+sl+strings[60]+sl2+strings[71]+width+""+height+strings[60]+newsl2);
            sl2 = newsl2;
        }

	// Shrinking applies only to 1-bit images without alpha, or to 8-bit images without a palette.
	// Each ScaleOutputStream divides both sides by 8, rounding up; at 64 or more a second one
	// follows the first, so width 100 becomes 13 and then 2. 1-bit input comes out as 8-bit gray.
	if (imageScale>=8 && ((bpc==1 && !hasalpha)||(bpc==8 && palette==null))) {
            // Shrink the image without interpolation. 1-bit images are output as 8-bit.
	    if (imageScale>=64) {
		out = new ScaleOutputStream(bytearrayout, width>>3, channels + (hasalpha ? 1 : 0), 8, false);	
		if (debug) System.err.println(strings[80]+(width>>3)+strings[51]+channels+strings[46]);
	    }
	    out = new ScaleOutputStream(out, width, channels + (hasalpha?1:0), bpc, decodeinvert);	    
	    if (debug) System.err.println(strings[80]+width+strings[51]+channels+strings[76]+bpc+""); 
	
            width=(width+7)>>3;
            height=(height+7)>>3;
	    if (imageScale>=64) {
		width=(width+7)>>3;
		height=(height+7)>>3;
	    }
            if (bpc==1) {
                 bpc=8;
		 awtcs = DefaultColors.getGray();
		 palette = null;
             }
             sl2 = width*(channels+(hasalpha?1:0))*bpc+7>>3;
	}
        // If no output stream was wrapped and the raw stream can build an image itself, that image
        // is returned directly and the buffer steps below are skipped.
        if (in instanceof RawImageStream && out instanceof ByteArrayOutputStream && ((RawImageStream)in).canExtractRenderedImage()) {
            if (reparseOnException && pdfcs.isCalibrated())
                awtcs = PDFColorSpace.SRGB;
            RenderedImage img = ((RawImageStream)in).getRenderedImage(awtcs);
            if (debug) System.err.println(strings[47]+img+strings[44]+img.getColorModel().getColorSpace());
            return img;
        }
	byte[] data = null;
	int offset = 0, length=0;
	// With no output wrapper, the raw or backed stream's own array is used without copying; offset
	// and length locate the samples within it.
	if (in instanceof RawImageStream && out instanceof ByteArrayOutputStream) {
            ByteBuffer b = ((RawImageStream)in).getByteBuffer();
            if (b!=null) {
	        data = b.getUnderlyingByteArray();
                offset = b.getUnderlyingOffset();
                length = b.length();
	    }
        } else if (in instanceof BackedInputStream && out instanceof ByteArrayOutputStream) {
            ByteBuffer b = ((BackedInputStream)in).getByteBuffer();
            if (b!=null) {
	        data = b.getUnderlyingByteArray();
                offset = b.getUnderlyingOffset();
                length = b.length();
	    }
        } 
        // Otherwise the stream is read in sl2-sized chunks through the output chain. With
        // interpolate set, data more than 10 bytes short, or an EOFException, fails the render;
        // without it, an early end only logs a warning. The stream is closed in every case.
        if (data == null) {
            int totlen = 0;
	    try {
		final byte[] buf = new byte[buflen];
		int i;
		while ((i=in.read(buf, 0, buf.length))>=0) {
		    out.write(buf,0,i);
		    totlen+=i;
		}
		if (interpolate && destlength-totlen>10) {
		    throw new EOFException(strings[45]+destlength+strings[38]+totlen);
		}
	    } catch (IOException e) {
		if (interpolate || !(e instanceof EOFException)) throw e;
		PDF.warningException(strings[65], strings[63], e);
	    } finally {
		try {
		    in.close();
		} catch (IOException e) { PDF.warning(strings[65], strings[63]+e);  }
	    }
            // Short data is padded with zeros: with destlength 4000 and 3995 bytes read, 5 zero
            // bytes are added.
            if (destlength!=totlen) {
		if (debug) System.err.println(strings[75]+destlength+strings[38]+totlen);
		for (int i=0;i<destlength-totlen;i++) 
		    out.write(0);
            }
            out.close();
            data = bytearrayout.toByteArray();
            length = data.length;
        }
        byte[] copyData = null;

	// At this point, the uncompressed image stream has 
        // Bits Per Component	bpc
 	// Color space indicated by awtcs 
	// Bytes per row		sl2
	// Width                        width
	// Height			height
	// Raw uncompressed data	data[]
        DataBufferByte dbb;
        // The data buffer here starts at index 0, so data at a non-zero offset is copied first.
        if (offset==0) {
            dbb = new DataBufferByte(data, length);
        } else {
            // Copy the data so the buffer starts at offset zero
            copyData = new byte[length];
            System.arraycopy(data, offset, copyData, 0, length);
            dbb = new DataBufferByte(copyData, length);
        }
        
	if (debug) System.err.println(strings[66]+bpc+strings[51]+(palette==null ? ""+awtcs.getNumComponents() : strings[59]+awtcs.getNumComponents()+"")+strings[48]+width+strings[50]+height+strings[39]+(awtcs==PDFColorSpace.SRGB)+strings[60]+sl2+strings[79]+dbb.getSize()+strings[57]+ByteBuffer.debug(dbb.getData(), dbb.getOffset(), (dbb.getSize()<12 ? dbb.getSize() : 12))+"");

	ColorModel cm;
        int[] bits = new int[channels+(hasalpha?1:0)];
        for (int j=0;j<bits.length;j++)
            bits[j]=bpc;

        // ncolors is the number of 3-byte palette entries, capped at 2^bpc; the 8-byte stencil
        // palette still gives 2.
        if (palette!=null) {
            int ncolors = palette.length/3;
            if (ncolors>(1<<bpc))
                ncolors = 1<<bpc;
            // A mask array turns the palette into RGBA with the masked index ranges transparent:
            // [3 5] clears alpha for entries 3, 4 and 5.
            if (getDictionary().has(strings[70]) && getDictionary().get(strings[70]) instanceof PDFArray) {
        	byte[] palette2 = new byte[ncolors*4];
		for (int i=0;i<ncolors;i++) {
		    palette2[i*4+0] = palette[i*3+0];
		    palette2[i*4+1] = palette[i*3+1];
		    palette2[i*4+2] = palette[i*3+2];
		    palette2[i*4+3] = (byte)255;
		}
		PDFArray a = getDictionary().getArray(strings[70]);
		for (int i=0;i<a.size();i+=2) {
		    int x1 = a.getNumber(i).intValue();
		    int x2 = a.getNumber(i+1).intValue();
		    for (int j=x1;j<=x2;j++) {
			palette2[j*4+3] = 0;
		    }
		}
                palette = palette2;
		convertalpha = true;
            }
            // convertalpha tells the colour model that entries are 4 bytes with alpha, which is
            // the case for stencils and masked palettes.
            cm = new IndexColorModel(bpc, ncolors, palette, 0, convertalpha);
        } else {
            cm = new ComponentColorModel(awtcs, bits, hasalpha, false, (hasalpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE), DataBuffer.TYPE_BYTE);
        }

        SampleModel cs;
        if (cm instanceof IndexColorModel) {
            // 8-bit indices use one byte per pixel; smaller depths pack several pixels per byte,
            // with sl2 as the row stride.
            if (bpc==8) {
                cs = new SinglePixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, new int[]{0xff});
	    } else {
                cs = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, bpc, sl2, 0);
            }
        } else {
            // bits is reused as the band offsets 0..n-1, so the samples of a pixel are interleaved
            // in channel order.
            for (int j=0;j<bits.length;j++)
            	bits[j]=j;
	    cs = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
                                 width, 
                                 height,
                                 channels+(hasalpha?1:0), 
                                 sl2,
                                 bits);
        }
        final WritableRaster raster = WritableRaster.createWritableRaster(cs, dbb, null);
        final BufferedImage image = new BufferedImage(cm, raster, false, null);
        if (hasalpha) {
            WritableRaster alpharaster =image.getAlphaRaster();
            if (alpharaster!=null) {
                // The alpha image is rendered with the same scale and crop, and its raster is
                // copied into the alpha band. A plain stream is first wrapped and replaced in the
                // cross-reference table, so later renders find a PDFImage.
                if (getDictionary().has(strings[37])) {
		    PDFStream smask = getDictionary().getStream(strings[37]);
		    final PDFImage smaskimage = (smask instanceof PDFImage) ? (PDFImage)smask : new PDFImage(smask);
		    if (!(smask instanceof PDFImage)) {
			getPDF().getXRefTable().replace(getDictionary().put(strings[37], smaskimage), smaskimage);
		    }
                    alpharaster.setRect(smaskimage.renderBuffered(Color.black, false, interpolate, imageScale, cropx1,cropy1,cropx2,cropy2).getRaster());
                } else if (getDictionary().getStream(strings[70]) instanceof PDFStream) {
		    PDFStream smask = getDictionary().getStream(strings[70]);
		    final PDFImage smaskimage = (smask instanceof PDFImage) ? (PDFImage)smask : new PDFImage(smask);
		    if (!(smask instanceof PDFImage)) {
			getPDF().getXRefTable().replace(getDictionary().put(strings[70], smaskimage), smaskimage);
		    }
                    Raster r = smaskimage.renderBuffered(Color.black, false, interpolate, imageScale, cropx1,cropy1,cropx2,cropy2).getRaster();
		    final int mw = width;
		    final int mh = height;
                    for (int px=0;px<mw;px++) {
                        for (int py=0;py<mh;py++) {
                            if (r.getSample(px,py,0)!=0) {
                        	alpharaster.setSample(px,py,0,0);
                            }
                        }
                    }
                }
            }
        }
        return image;
    }

    private static char[] toChars(String s) {
        char[] c = s.toCharArray();
        if (c.length<2) 
            c[0]^='l';
        return c;
    }

   /**
    * XORs each char with a key that repeats every five positions, then interns the result.
    */
   private static String decode(char[] c) {
      int len = c.length;
      for (int i = 0;i<len;i++) {
         c[i] ^= (char)(i%5==0?'k':i%5==1?'I':i%5==2?2:i%5==3?'p':'l');
      }
      return new String(c).intern();
   }

   /**
    * Text table used throughout the class for dictionary keys, values and messages; it is built
    * once when the class loads.
    */
   private static final String[] strings = new String[] {
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
   };
}
