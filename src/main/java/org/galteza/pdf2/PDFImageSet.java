package org.galteza.pdf2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.BackedInputStream;

/**
 * A class that decodes the contents of an {@link InputStream} into a number
 * of distinct images that can then be added to a {@link PDF} document.
 * Most commonly, these images are multipage TIFF documents. Only the
 * requested images are fully decoded.
 */
public final class PDFImageSet {

	/**
	 * Null when the input is not a TIFF.
	 */
	private final Tiff tiff;
	/**
	 * Holds TiffImage entries until they are requested, then the PDFImage made from each.
	 */
	private final List<Object> images;
	private boolean closed;

	/**
	 * Attempt to create an Image object from an InputStream. TIFF files
	 * are decoded using a special decoder and may contain several images;
	 * any other image is loaded as a single {@link PDFImage}.
	 */
	public PDFImageSet(InputStream in) throws IOException {
		// Plain streams are wrapped so the header test below can be made.
		BackedInputStream bin = in instanceof BackedInputStream ? (BackedInputStream)in : BackedInputStream.getInstance(in,true);
		// The two TIFF byte-order signatures, little-endian and big-endian.
		if(bin.matches(PDFObject.toBytes("II*\0")) || bin.matches(PDFObject.toBytes("MM\0*"))){
			this.tiff = new Tiff(bin);
			images = new ArrayList();
			// Only the first image is read now; later ones are read on demand.
			images.add(tiff.getNext());
		} else {
			tiff = null;
			// This list is immutable, but getImage only replaces TiffImage entries, so it is never
			// written.
			images = Collections.singletonList((Object)new PDFImage(bin));
		}
	}

	/**
	 * Attempt to create an Image object from an File. 
	 */
	public PDFImageSet(File file) throws IOException {
		this(BackedInputStream.getInstance(file));
	}

	/**
	 * Attempt to create an Image object from an URL. 
	 */
	public PDFImageSet(URL url) throws IOException {
		this(BackedInputStream.getInstance(url,false));
	}

	/**
	 * Attempt to create an Image object from a URLConnection. 
	 */
	public PDFImageSet(URLConnection conn) throws IOException {
		this(BackedInputStream.getInstance(conn,false));
	}

	/**
	 * Return the number of images in this set. For most image types this is 1, but
	 * for a multi-page TIFF it may be &gt; 1.
	 * <p>This method will attempt to count <i>all</i> the images in the set, so can be slow
	 * to return.
	 */
	public synchronized int getNumImages(){
		if(tiff==null)
			return 1;
		try {
			TiffImage t;
			// Reads every remaining image. An IOException ends the count, and only the images read
			// so far are counted.
			while((t=tiff.getNext())!=null){
				images.add(t);
			}
		} catch(IOException e){
		}
		return images.size();
	}

	/**
	 * Return a PDFImage object for the specified image in this set. If this set has
	 * already been closed, a newly decoded image is closed before it is returned.
	 *
	 * @param n The image number in this set
	 * @return the requested image, or <code>null</code> if there is no image with that index
	 * @exception ArrayIndexOutOfBoundsException if the number is negative
	 */
	public synchronized PDFImage getImage(int n) throws IOException {
		if(n<0)
			throw new ArrayIndexOutOfBoundsException(Integer.toString(n));
		if(tiff!=null){
			// Reads ahead just far enough to reach n, stopping early when the TIFF runs out.
			while(n>=images.size()){
				TiffImage t;
				if((t=tiff.getNext())!=null)
					images.add(t);
				else
					break;
			}
		}
		if(n<images.size()){
			Object x = images.get(n);
			if(x instanceof TiffImage){
				// Converted once and cached. An image made after close is closed too, matching
				// what close did to the others.
				images.set(n,x=new PDFImage((TiffImage)x));
				if(closed)
					((PDFImage)x).close();
			}
			return (PDFImage)x;
		} else {
			return null;
		}
	}

	/**
	 * Close this ImageSet, calling PDFImage.close() on any images
	 * that have already been created from it.
	 */
	public synchronized void close(){
		// Set first, so images created after this are closed as well.
		closed = true;
		for(int i=0;i<images.size();i++){
			Object x = images.get(i);
			if(x instanceof PDFImage)
				((PDFImage)x).close();
		}
	}

}
