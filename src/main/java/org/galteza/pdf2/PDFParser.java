package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.IndexColorModel;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.lucene.document.Document;
import org.galteza.tiff.Tag;
import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;

/**
 * The PDFParser interprets a {@link PDF}, providing painters to render and
 * print its pages, extractors for their text, and conversion of the whole
 * document to TIFF.
 * <p>An instance of this class can be used as a {@link java.awt.print.Pageable} object
 * for sending to a printer.
 */

public class PDFParser implements Pageable {

   final PDF pdf;
   private Map resources;
   private FontRegistry fonts;
   int[] progress; // keep track of conversion to Tiff

   private WeakHashMap extractors;
   
  /**
   * The standard 1 bit bitonal (black and white) ColorModel, where "1" is white.
   */
   public static final ColorModel BLACKANDWHITE;

  /**
   * The standard 8-bit, greyscale (256 shade) ColorModel, where 255 is white.
   */
   public static final ColorModel GRAYSCALE;

  /**
   * A 24bit RGB ColorModel. No Alpha information is recorded.
   */
   public static final ColorModel RGB;

  /**
   * A 32bit RGBA ColorModel. Alpha information is recorded.
   */
   public static final ColorModel RGBA;

  /**
   * The standard 32bit CMYK ColorModel.
   */
   public static final ColorModel CMYK;

   static {
      byte[] bytes = { 0, (byte)0xff };
      BLACKANDWHITE = new IndexColorModel(1, 2, bytes, bytes, bytes);
      GRAYSCALE = new ComponentColorModel(DefaultColors.getGray(), new int[] { 8 }, false, false, Transparency.OPAQUE, 0);
      RGB = new ComponentColorModel(Color.red.getColorSpace(), new int[] { 8, 8, 8 }, false, false, Transparency.OPAQUE, 0);
      RGBA = new ComponentColorModel(Color.red.getColorSpace(), new int[] { 8, 8, 8, 8 }, true, false, Transparency.TRANSLUCENT, 0);
      CMYK = new ComponentColorModel(CMYKColorSpace.getInstance(), new int[] { 8, 8, 8, 8 }, false, false, Transparency.OPAQUE, 0);
   }

  /**
   * Create a new PDFParser object, which will interpret the given PDF.
   * @throws NullPointerException if pdf is null
   */

   public PDFParser(PDF pdf) {
      if (pdf==null) {
	 throw new NullPointerException(s(2));
      }
      if (helperClass==null) {
	 helperClass = loadClass(s(3));
      }
      PDF.registerClass(helperClass);
      extractors = new WeakHashMap();
      this.pdf = pdf;
      fonts = new FontRegistry();
      resources = new HashMap();
      progress = new int[2];
   }
   
  /**
   * Return a new PagePainter for the specified page. This method is an alternate form
   * of calling <code>getPagePainter(pdf.getPage(pagenumber))</code>, see
   * {@link #getPagePainter(PDFPage)} for details on operation.
   */

   public PagePainter getPagePainter(int pagenumber) {
      return getPagePainter(pdf.getPage(pagenumber));
   }

  /**
   * Return a new PagePainter, which can be used to render the specified page.
   * @throws IllegalArgumentException if the page does not belong to the
   * <code>PDF</code> of this object
   * @see #getPagePainter(int)
   * @see PagePainter
   */

   public PagePainter getPagePainter(PDFPage page) {
      if (page.getPDF()!=pdf) {
	 throw new IllegalArgumentException(s(5));
      }
      return new PagePainter(page, resources, isPrintable(), fonts);
   }

  /**
   * Return a PageExtractor, which can be used to extract text from the specified page.
   * This method is an alternate form of calling <code>getPageExtractor(pdf.getPage(pagenumber))</code>,
   * see {@link #getPageExtractor(PDFPage)} for details on operation.
   */

   public PageExtractor getPageExtractor(int pagenumber) {
      return getPageExtractor(pdf.getPage(pagenumber));
   }

  /**
   * Return a PageExtractor, which can be used to extract text from the specified page.
   * The PageExtractor is cached, so calling this method a second time with the same
   * page returns the same object.
   * @throws IllegalArgumentException if the page does not belong to the
   * <code>PDF</code> of this object
   * @throws SecurityException if the PDF does not give permission for text to be extracted from it
   */

   public PageExtractor getPageExtractor(PDFPage page) {
      if (page.getPDF()!=pdf) {
	 throw new IllegalArgumentException(s(5));
      }
      if (!isExtractable()) {
	 boolean ok = false;
	 try { // Permit extraction if a trusted class is on the call stack
	    StackTraceElement[] elements = new Exception().getStackTrace();
	    for (int ii=0; !ok && ii < elements.length; ii++) {
	       ok |= elements[ii].getClassName().startsWith(s(7));
	    } 
	 } catch (Throwable e) {
	 }
	 if (!ok) {
	    throw new SecurityException(s(6));
	 }
      }
      PageExtractor pe;
      synchronized(extractors) {
	 pe = (PageExtractor)extractors.get(page);
	 if (pe == null) {
	    pe = new PageExtractor(page, resources);
	    extractors.put(page, pe);
	 }
      }
      return pe;
   }
   
  /**
   * Override a font used in the document with a replacement font.
   * @param font The name of the original font, as specified in the PDF
   * @param newFont The replacement font
   */

   public void setFont(String font, Font newFont) {
      fonts.addFont(font, newFont);
   }

  /**
   * Return true if this PDF is not encrypted, or if its encryption
   * handler grants the right to print it.
   */

   public boolean isPrintable() {
      EncryptionHandler h = pdf.getEncryptionHandler();
      return h==null || h.hasRight(s(8));
   }

  /**
   * Return true if this PDF is not encrypted, or if its encryption
   * handler grants the right to extract its contents.
   */

   public boolean isExtractable() {
      EncryptionHandler h = pdf.getEncryptionHandler();
      return h==null || h.hasRight(s(9));
   }

  /**
   * Write this document as a multi-page TIFF file to the specified OutputStream.
   * <p>The low 16 bits of <code>dpi</code> give the horizontal resolution and the
   * high 16 bits the vertical resolution, which is the same as the horizontal
   * if zero. The values -1 and -2 select preset resolutions, and any value below
   * -2 selects Flate compression with the resolution given by its absolute value.
   * @throws IllegalStateException if the PDF has no pages
   */

   public void writeAsTIFF(OutputStream out, int dpi, ColorModel colorModel) throws IOException {
      writeAsTIFF(out, dpi, colorModel, null);
   }

   public void writeAsTIFF(OutputStream out, int dpi, ColorModel colorModel, RenderingHints hints) throws IOException {
      final int pagecount = getNumberOfPages();
      if (pagecount==0) {
	 throw new IllegalStateException(s(0));
      }
      progress[0] = 0;
      progress[1] = pagecount;
      Tiff tiff = new Tiff(out);
      boolean compress = false;
      if (dpi < -2) {
	 compress = true;
      }
      if (dpi==-1) {
	 dpi = 12845260;	// 204 x 196 dpi
      }
      if (dpi==-2) {
	 dpi = 6291660;		// 204 x 96 dpi
      }
      if (dpi < 0) {
	 dpi = -dpi;
      }
      final int dpix = dpi & 0xffff;
      final int dpiy = ((dpi >> 16) & 0xffff)==0 ? dpix : ((dpi >> 16) & 0xffff);
      int threads = PDF.getIntProperty(s(1), 1);
      if (threads==1) {
	 for (int index=0;index<pagecount;index++) {
	    PagePainter pp = getPagePainter(index);
	    pp.setRenderingHints(hints);
	    if (colorModel.getTransparency()==Transparency.TRANSLUCENT) {
	       pp.setBackground(null);
	    }
	    TiffImage image = pp.toTiffImage(dpix, dpiy, colorModel);
	    if (compress) {
	       image.setTagInt(Tag.Compression, 8);
	    }
	    tiff.addImage(image);
	    progress[0]++;
	 }
      } else { // Use multiple threads to generate pages
	 final Object[] output = new Object[pagecount];
	 for (int ii=0;ii<threads;ii++) {
            final boolean flate = compress;
	    new Thread() {
	       public void run() {
		  while (progress[0] < pagecount) {
		     int index;
		     synchronized(progress) {
			index = progress[0]++;
		     }
		     try {
		     PagePainter pp = getPagePainter(index);
                     pp.setRenderingHints(hints);
                     if (colorModel.getTransparency()==Transparency.TRANSLUCENT) {
                        pp.setBackground(null);
                     }
			TiffImage image = pp.toTiffImage(dpix, dpiy, colorModel);
			if (flate) {
			   image.setTagInt(Tag.Compression, 8);
			}
			output[index] = image;
			synchronized(output) {
			   output.notifyAll();
			}
		     } catch (Throwable e) {
			output[index] = e;
			synchronized(output) {
			   output.notifyAll();
			}
			return;
		     }
		  }
	       }
	    }.start();
	 }
	 for (int index=0; index<pagecount; index++) {
	    synchronized(output) {
	       while (output[index]==null) {
		  try {
		     output.wait();
		  } catch (InterruptedException e) {
		  }
	       }
	       Object image = output[index];
	       output[index] = null;
	       if (image instanceof TiffImage) {
		  tiff.addImage((TiffImage)image);
	       } else if (image instanceof IOException) {
		  throw (IOException)image;
	       } else if (image instanceof Error) {
		  throw (Error)image;
	       } else if (image instanceof RuntimeException) {
		  throw (RuntimeException)image;
	       }
	    }
	 }
      }
      tiff.close();
   }

  /**
   * Return the progress that writeAsTIFF() is making as a fraction,
   * or 1.0 if it has not been called.
   */

   public float getWriteAsTIFFProgress() {
      return progress[1] == 0 ? 1f : (float)progress[0] / progress[1];
   }

  /**
   * Return the number of pages that this PDF contains.
   * @see #getPageFormat
   * @see #getPagePainter
   */

   public int getNumberOfPages() {
      return pdf.getNumberOfPages();
   }

  /**
   * Return a PageFormat object for the specified page. The PageFormat returned
   * has the size of the page and a portrait orientation unless the page has a
   * width greater than its height, in which case it is in a landscape orientation.
   * @param index The page to retrieve the format of (starting at 0)
   */

   public PageFormat getPageFormat(int index) {
      PDFPage page = pdf.getPage(index);
      float[] size = page.getBox(s(4));
      page.flush(); // conserve memory
      float w = size[2] - size[0];
      float h = size[3] - size[1];
      int orientation = PageFormat.PORTRAIT;
      if (w > h) {
	 orientation = PageFormat.LANDSCAPE;
	 float t = w;
	 w = h; h = t;
      }
      PageFormat pf = new PageFormat();
      Paper pp = new Paper();
      pp.setSize(w,h);
      pp.setImageableArea(0,0,pp.getWidth(),pp.getHeight());
      pf.setPaper(pp);
      pf.setOrientation(orientation);
      return pf;
   }

  /**
   * Return the Printable object that draws the page
   * specified by <code>pagenumber</code>.
   */

   public Printable getPrintable(int pagenumber) {
      return getPagePainter(pagenumber);
   }

  /**
   * Return a Lucene Document that represents the contents of this PDFParser.
   */

   public Document getLuceneDocument(boolean title, boolean subject, boolean text) {
      return new LuceneDocumentBuilder(this, title, subject, text).build();
   }
   
  /**
   * Return a ColorModel that carries the given threshold value, for use with
   * <code>writeAsTIFF</code>.
   * @param threshold The threshold value
   */

   public static ColorModel getBlackAndWhiteColorModel(int threshold) {
      return new BlackAndWhiteColorModel(threshold);
   }

   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   static Class helperClass;

   static final class BlackAndWhiteColorModel extends ColorModel {
      private final int bits;
      BlackAndWhiteColorModel(int bits) {
	 super(8);
	 this.bits = bits;
      }
      int getBits() { return bits; }
      public int getAlpha(int rgb) { return 0; }
      public int getBlue(int rgb) { return 0; }
      public int getRed(int rgb) { return 0; }
      public int getGreen(int rgb) { return 0; }
   }

   private static char[] prepareChars(String data) {
      char[] s = data.toCharArray();
      if (s.length < 2) {
         s[0] ^= 29;
      }
      return s;
   }

   private static String restoreString(char[] buffer) {
      for (int ii=0, l; ii<(l=buffer.length);ii++) {
         buffer[ii] ^= ii%5==0 ? 106 : ii%5==1 ? 10 : ii%5==2 ? 102 : ii%5==3 ? 37 : 29;
      }
      return new String(buffer).intern();
   }

   private static final String[] strings = new String[10];

   static {
      strings[0] = restoreString(prepareChars(""));
      strings[1] = restoreString(prepareChars(""));
      strings[2] = restoreString(prepareChars(""));
      strings[3] = restoreString(prepareChars(""));
      strings[4] = restoreString(prepareChars(""));
      strings[5] = restoreString(prepareChars(""));
      strings[6] = restoreString(prepareChars(""));
      strings[7] = restoreString(prepareChars(""));
      strings[8] = restoreString(prepareChars(""));
      strings[9] = restoreString(prepareChars(""));
   }

   private static String s(int index) {
      return strings[index];
   }
}
