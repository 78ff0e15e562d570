package org.galteza.tiff;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

import org.galteza.pdf2.CMYKColorSpace;
import org.galteza.util.CCITTOutputStream;
import org.galteza.util.LZWOutputStream;
import org.galteza.util.RLEOutputStream;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * A TIFF Image
 <p>
 To create a new TIFF Image, you can use the constructor <code>TiffImage(BufferedImage)</code>,
 (which takes a java.awt.image.BufferedImage and calculates all the relevant tags), or you can use
 one of <code>setTag()</code> methods to
 set the tags individually.
 */
public final class TiffImage {

   final Tiff tiff;

   private Decoder decoder;

   private BufferedImage image;
   private SeekableByteArrayOutputStream data;
   private Map tags; // Contains the tags in order
   private int nextIfdOffset;
   private int blackThreshold;

   /**
    * Create a new TiffImage from a BufferedImage.
    */
   public TiffImage(BufferedImage image) {
      this.tiff = null;
      tags = new TreeMap();
      
      this.image = image;
      this.data = null;
      blackThreshold = 128;
      
      ColorModel cm = image.getColorModel();
      ColorSpace cs = cm.getColorSpace();
      SampleModel sm = image.getSampleModel();
      
      setTagInt(Tag.ImageWidth, image.getWidth());
      setTagInt(Tag.ImageLength, image.getHeight());
      if (cm instanceof IndexColorModel) {
         setTagInt(Tag.SamplesPerPixel, 1);
         int n = ((IndexColorModel)cm).getMapSize();
         setTagInt(Tag.PhotometricInterpretation, 3);
         int[] colors = new int[n*3];
         for (int i=0;i<n;i++) {
            int color = ((IndexColorModel)cm).getRGB(i);
            colors[i] = ((color>>16)&255)<<8;
            colors[n+i] = ((color>>8)&255)<<8;
            colors[n+n+i] = (color&255)<<8;
         }
         setTagIntArray(Tag.ColorMap, colors);
      }
      else {
         if (cm.hasAlpha()) {
            setTagInt(Tag.ExtraSamples, cm.isAlphaPremultiplied() ? 1 : 2);
         }

         int ncomp = cs.getNumComponents();
         setTagInt(Tag.SamplesPerPixel, ncomp + (cm.hasAlpha() ? 1 : 0));
         // BlackIsZero, RGB or Separated (CMYK)
         setTagInt(Tag.PhotometricInterpretation, ncomp == 1 ? 1 : ncomp == 3 ? 2 : 5);
      }
      
      int[] bps = new int[getTagInt(Tag.SamplesPerPixel)];
      for (int i=0;i<bps.length;i++) {
         bps[i] = cm.getPixelSize()/bps.length;
      }
      setTagIntArray(Tag.BitsPerSample, bps);
   }

   /**
    * Create a new image taking raw samples from an InputStream (non-TIFF wrapped, just a linear stream of bytes)
    */
   public TiffImage(InputStream in, int width, int height, int compression, int photometricInterpretation, int[] bitsPerSample, boolean hasAlpha) throws IOException {
      this.tiff = null;
      tags = new TreeMap();
      
      setTagInt(Tag.ImageWidth, width);
      setTagInt(Tag.ImageLength, height);
      setTagInt(Tag.Compression, compression);
      if (hasAlpha) {
         setTagInt(Tag.ExtraSamples, 1);
      }
   
      int[] tmp = new int[bitsPerSample.length];
      System.arraycopy(bitsPerSample, 0, tmp, 0, tmp.length);
      setTagIntArray(Tag.BitsPerSample, tmp);
   
      setTagInt(Tag.PhotometricInterpretation, photometricInterpretation);
      setTagInt(Tag.SamplesPerPixel, bitsPerSample.length);
      
      setTagIntArray(Tag.RowsPerStrip, new int[] { height });

      data = new SeekableByteArrayOutputStream(in.available());
      byte[] buf = new byte[8192];
      int r;
      while ((r=in.read(buf))>=0) {
         data.write(buf, 0, r);
      }
      image = null;
   }
   
   /**
    * Create a new image taking raw samples from a byte array (non-TIFF wrapped, just a linear run of bytes)
    */
   public TiffImage(byte[] data, int width, int height, int compression, int photometricInterpretation, int[] bitsPerSample, boolean hasAlpha) throws IOException {
      this(new ByteArrayInputStream(data), width, height, compression, photometricInterpretation, bitsPerSample, hasAlpha);
   }

   /**
    * Do all the work of writing the image to the Tiff at the current position
    */
   void writeImage(boolean reverseOrder, boolean isThumbnail, TiffWriter tw) throws IOException {
      // Encode the current image with the chosen compression, which is what we put in the file
      // and used to calculate the RowsPerStrip, and byte count
      if (image != null) {
         ColorModel cm = image.getColorModel();
         ColorSpace cs = cm.getColorSpace();
         SampleModel sm = image.getSampleModel();
         int ncomp = cm.getNumComponents();
         boolean hasAlpha = getTagInt(Tag.ExtraSamples)!=0;
         int width = getWidth();
         int height = getHeight();
         int compressionType = getCompressionType();
         if (compressionType==32773 && getTagInt(Tag.BitsPerSample)==1) {
            compressionType = 4; // Pack bitonal images with CCITT T.6
         }
         if (compressionType==0) {
            if (!(cm instanceof IndexColorModel) || ((IndexColorModel)cm).getMapSize()!=2) {
               compressionType = 5; // LZW
            }
            else {
               compressionType = 4;
            }
         }
 
         data = new SeekableByteArrayOutputStream(32768);
         OutputStream out;
         if (compressionType == 4 && (!(cm instanceof IndexColorModel) || ((IndexColorModel)cm).getMapSize()!=2)) {
            removeTag(Tag.ExtraSamples);
            setTagInt(Tag.SamplesPerPixel, 1);
            setTagInt(Tag.BitsPerSample, 1);
            setTagInt(Tag.PhotometricInterpretation, 0);
            out = new CCITTOutputStream(data, width, false);
            int p = 0;
            for (int y=0;y<height;y++) {
               int x = 0;
               while (x<width) {
                  int rgb = image.getRGB(x, y);
                  int v = ((rgb&0xFF0000)/218453) + ((rgb&0xFF00)/434) + ((rgb&0xFF)/10); // Approx gray value
                  if (v>=blackThreshold) {
                     p |= (1<<(7-(x&7)));
                  }
                  x++;
                  if ((x&7)==0 || x==width) {
                     out.write(p);
                     p = 0;
                  }
               }
            }
         }
         else {
            if (compressionType == 8) {
               out = new BufferedOutputStream(new DeflaterOutputStream(data));
            }
            else if (compressionType == 32773) {
               out = new RLEOutputStream(data, width);
            }
            else if (compressionType == 5) {
               out = new LZWOutputStream(data);
            }
            else if (compressionType == 4) {
               out = new CCITTOutputStream(data, width, ((IndexColorModel)cm).getRed(0) > ((IndexColorModel)cm).getRed(1));
               setTagInt(Tag.PhotometricInterpretation, 0);
            }
            else if (compressionType == 1) {
               out = data;
            }
            else {
               throw new IOException(strings[3] + Tag.compressionName(compressionType) + "");
            }
            
            // Write the raw samples of the raster's data buffer to the stream
            DataBuffer db = image.getRaster().getDataBuffer();
            image = null; // Hint that the GC can throw away the buffered image now
            if (db.getDataType() == DataBuffer.TYPE_BYTE) {
               byte[][] bd = ((DataBufferByte)db).getBankData();
               // Interleaved samples go out in band order (R, G, B, then alpha), whatever the
               // order they are stored in, such as the BGR and ABGR of decoded JPEGs
               int[] offsets = sm instanceof PixelInterleavedSampleModel ? ((PixelInterleavedSampleModel)sm).getBandOffsets() : null;
               for (int b=0;b<bd.length;b++) {
                  if (offsets == null) {
                     out.write(bd[b]);
                  } else {
                     for (int i=0;i<bd[b].length;i+=offsets.length) {
                        for (int j=0;j<offsets.length;j++) {
                           out.write(bd[b][i+offsets[j]]);
                        }
                     }
                  }
               }
            }
            else if (db.getDataType() == DataBuffer.TYPE_USHORT) {
               short[][] bd = ((DataBufferUShort)db).getBankData();
               for (int b=0;b<bd.length;b++) {
                  for (int i=0;i<bd[b].length;i++) {
                     out.write((bd[b][i]>>8)&255);
                     out.write((bd[b][i])&255);
                  }
               }
            }
            else if (db.getDataType() == DataBuffer.TYPE_INT) {
               int[][] bd = ((DataBufferInt)db).getBankData();
               for (int b=0;b<bd.length;b++) {
                  for (int i=0;i<bd[b].length;i++) {
                     if (ncomp>2) {
                        out.write((bd[b][i]>>16)&255);
                     }
                     if (ncomp>1) {
                        out.write((bd[b][i]>>8)&255);
                     }
                     out.write((bd[b][i])&255);
                     if (ncomp>3) {
                        out.write((bd[b][i]>>24)&255);
                     }
                  }
               }
            }
            else {
               throw new IllegalArgumentException(strings[24] + db.getDataType() + strings[25]);
            }
         }
         out.close();
   
         setTagInt(Tag.Compression, compressionType);
         
         // Only palette images keep their ColorMap
         if (getPhotoMetric()!=3) {
            removeTag(Tag.ColorMap);
         }
         setTagIntArray(Tag.RowsPerStrip, new int[] { height });
      }
      
      if (isThumbnail) {
         setTagInt(Tag.NewSubFileType, 2);
      }
      setTagInt(Tag.FillOrder, 1);
      setTagIntArray(Tag.StripByteCounts, new int[] { data.size() });
      
      // StripOffsets depends on the size of the IFD, which we don't know until
      // after we've written it. So set a placeholder StripOffsets array now so the
      // IFD has the correct length, write it once to measure it, fill in the
      // real offset and then write the real IFD.
      
      int[] offsets = new int[1];
      setTagIntArray(Tag.StripOffsets, offsets);
 
      SeekableByteArrayOutputStream tmpout = new SeekableByteArrayOutputStream(1024);
      TiffWriter wout = new TiffWriter(tmpout);
      writeIfd(wout, 0, tags);
      offsets[0] = tw.getPosition() + tmpout.size();
      tmpout = null;
      writeIfd(tw, reverseOrder ? data.size() : 0, tags);
      data.writeTo(tw);
      while ((tw.getPosition()&0x3)!=0) {
         tw.write(0);
      }
      tw.flush();
   }

   // Write an IFD at current position.
   // Values over 4 bytes are written after the NextIFD
   private static void writeIfd(TiffWriter out, int extra, Map tags) throws IOException {
      int offset = out.getPosition();
      out.writeShort(tags.size());
      int start = ((out.getPosition()+(tags.size()*12)+4)+3)&~3;
      SeekableByteArrayOutputStream o = new SeekableByteArrayOutputStream();
      SeekableByteArrayOutputStream t = new SeekableByteArrayOutputStream();
      for (Iterator i=tags.entrySet().iterator();i.hasNext();) {
         Map.Entry entry = (Map.Entry)i.next();
         Tag tag = (Tag)entry.getKey();
         int type = tag.getType();
         int size = 0;
         t.reset();
         TiffWriter tw = new TiffWriter(t);
         if (type == 2) { // ASCII
            String str = (String)entry.getValue();
            size = str.length()+1;
            tw.writeString(str);
         }
         else if (type == 5) { // RATIONAL
            Rational[] r = (Rational[])entry.getValue();
            size = r.length;
            for (int j=0;j<r.length;j++) {
               tw.writeRational(r[j].num, r[j].den);
            }
         }
         else {
            Object o2 = entry.getValue();
            size = Array.getLength(o2);
            for (int j=0;j<size;j++) {
               int k = Array.getInt(o2, j);
               if (o2.getClass().getComponentType() == byte.class) {
                  k = k&255;
               }
               if (type == 1) { // BYTE
                  tw.write(k);
               }
               else if (type == 3) { // SHORT
                  tw.writeShort(k);
               }
               else if (type == 4) { // LONG
                  tw.writeInt(k);
               }
               else if (type == 7) { // UNDEFINED
                  tw.write(k);
               }
            }
         }
         out.writeShort(tag.getId());
         out.writeShort(type);
         out.writeInt(size);
         
         if (t.size()<5) {
            while (t.size() != 4) {
               t.write(0);
            }
            t.writeTo(out);
         }
         else {
            out.writeInt(start + o.size());
            t.writeTo(o);
            while ((o.tell()&0x3) != 0) {
               o.write(0);
            }
         }
      }
      if (extra == 0) {
         out.writeInt(0);
      }
      else {
         out.writeInt(((out.getPosition()+4+o.size()+3)&~3) + extra + 3 & ~3);
      }
      while (((out.getPosition()-offset)&3) != 0) {
         out.write(0);
      }
      o.writeTo(out);
   }

   // Read an image's IFD from the file at the given offset.
   TiffImage(Tiff tiff, int offset) throws IOException {
      this.tiff = tiff;
      this.image = null;
      this.data = null;
      
      tiff.reader.seek(offset);
      int n = tiff.reader.readShort();   // Number of tags
      tags = new TreeMap();
      boolean debug = false;

      for (int i=0;i<n;i++) {
         int tagint = tiff.reader.readShort();
         int type = tiff.reader.readShort();
         int count = tiff.reader.readInt();
         Tag tag = Tag.forId(tagint, type);
         if (tag == Tag.XMPMetaData || tag == Tag.Photoshop) {
            type = 7; // UNDEFINED
         }
         if (debug) System.err.print(i+""+n+strings[14]+tiff.reader.getOffset()+strings[13]+tag+strings[10]+type+strings[9]+count);
         int nextend = tiff.reader.getOffset();

         try {
            if (type == 2) { // ASCII
               if (count > 4) { 
                  tiff.reader.seek(tiff.reader.readInt()); 
               }
               checkLength(tiff, count, 1);
               char[] chars = new char[count-1];
               for (int j=0;j<count-1;j++) chars[j] = (char)tiff.reader.readByte();
               setTag(tag, new String(chars));
               if (debug) System.err.println(strings[12]+new String(chars));
               tiff.reader.seek(nextend+4);
            }
            else if (type == 7) { // UNDEFINED
               if (count > 4) { tiff.reader.seek(tiff.reader.readInt()); }
               checkLength(tiff, count, 1);
               byte[] chars = new byte[count];
               tiff.reader.readFully(chars, 0, chars.length);
               setTag(tag, chars);
               if (debug) System.err.println(strings[16]+count+strings[15]);
               tiff.reader.seek(nextend+4);
            }
            else {
               // Values that don't fit in the entry are stored at an offset
               if ((count > 4 && (type == 1 || type == 5)) ||
                   (count > 2 && (type == 8 || type == 3)) ||
                   (count > 1 && type != 1 && type != 5 && type != 8 && type != 3) ||
                   type == 12 || type == 10 || type == 5) {
                  tiff.reader.seek(tiff.reader.readInt());
               }
               int valuesize = (type == 3 || type == 8) ? 2 : (type == 4 || type == 9 || type == 11) ? 4 : (type == 5 || type == 10 || type == 12) ? 8 : 1;
               checkLength(tiff, count, valuesize);
               if (type != 5 && type != 10 && type != 11 && type != 12) {
                  int[] l = new int[count];
                  for (int x=0;x<l.length;x++) {
                     if (type == 1) { // BYTE
                        l[x] = tiff.reader.readByte();
                     }
                     else if (type == 3) { // SHORT
                        l[x] = tiff.reader.readShort();
                     }
                     else if (type == 4) { // LONG
                        l[x] = tiff.reader.readInt();
                     }
                     else if (type == 6) { // SBYTE
                        l[x] = tiff.reader.readSignedByte();
                     }
                     else if (type == 8) { // SSHORT
                        l[x] = tiff.reader.readSignedShort();
                     }
                     else if (type == 9) { // SLONG
                        l[x] = tiff.reader.readSignedInt();
                     }
                  }
                  setTag(tag, l);
                  if (debug) System.err.println(strings[12]+l[0]);
               }
               else {
                  double[] dl = new double[count];
                  for (int x=0;x<count;x++) {
                     if (type == 5) { // RATIONAL
                        dl[x] = tiff.reader.readRational();
                     }
                     else if (type == 10) { // SRATIONAL
                        dl[x] = tiff.reader.readSignedRational();
                     }
                     else if (type == 11) { // FLOAT
                        dl[x] = tiff.reader.readFloat();
                     }
                     else if (type == 12) { // DOUBLE
                        dl[x] = tiff.reader.readDouble();
                     }
                  }
                  setTag(tag, dl);
                  if (debug) System.err.println(strings[12]+dl[0]);
               }
               tiff.reader.seek(nextend+4);
            }
         }
         catch (Exception e) {
            e.printStackTrace();
            System.err.println(strings[11]+tag);
            tiff.reader.seek(nextend+4);
         }
      }
      nextIfdOffset = tiff.reader.readInt();
   }

   int getNextIfdOffset() {
      return nextIfdOffset;
   }

   // Make sure the file holds count values of the given size from the current position
   private static void checkLength(Tiff tiff, int count, int size) throws IOException {
      int here = tiff.reader.getOffset();
      long end = (long)here + (long)count * size;
      if (count < 0 || end > Integer.MAX_VALUE) {
         throw new IOException("Invalid tag length " + count);
      }
      if (end > here) {
         tiff.reader.seek((int)(end - 1));
         tiff.reader.readFully(new byte[1], 0, 1);
         tiff.reader.seek(here);
      }
   }
   
   /**
    * Return an <code>Iterator</code> over all the tags which have values
    */
   public Iterator getTags() {
      return tags.keySet().iterator();
   }

   /**
    * Debugging method
    */
   public String toString() {
      String str = "";
      Map.Entry entry;
      Tag tag;
      for (Iterator i=tags.entrySet().iterator();i.hasNext();) {
         entry = (Map.Entry)i.next();
         tag = (Tag)entry.getKey();
         tag.getType();
         Object o = entry.getValue();
         if (o.getClass().isArray()) {
            int len = Array.getLength(o);
            if (len == 0) {
               o = strings[1];
            }
            else if (len == 1) {
               o = Array.get(o, 0);
            }
            else {
               String v = "";
               for (int j=0; j<Math.min(len, 4); j++) { v+=Array.get(o, j)+""; }
               if (len > 4) {
                  v += strings[0];
                  if (len > 6) { 
                     v += Array.get(o, len-2)+""+Array.get(o, len-1); 
                  }
               }
               else { 
                  v = v.substring(0, v.length()-1); 
               }
               o = "" + v + "";
            }
         }
         else if (o instanceof String) {
            o = "" + o + "";
         }
         if (tag == Tag.Compression) {
            o = Tag.compressionName(getTagInt(tag));
         }
         if (tag == Tag.PhotometricInterpretation) {
            o = Tag.photometricName(getTagInt(tag));
         }
         str += tag + "" + o + "\t";
      }
      str = str.substring(0, str.length()-1);
      return ""+str+"";
   }

   /**
    * Remove a tag value from the TiffImage
    */
   public void removeTag(Tag tag) {
      tags.remove(tag);
   }
   /**
    * Return true if the Tiff contains the specified tag
    */
   public boolean containsTag(Tag tag) {
      return tags.containsKey(tag);
   }

   /**
    * Return the first integer value of the specified tag.
    * @param tag a tag with an integer type
    * @return the value, 0 if the tag is not present
    */
   public int getTagInt(Tag tag) {
      int[] value = (int[])tags.get(tag);
      return value==null || value.length==0 ? 0 : value[0];
   }

   /**
    * Return the first floating point value of the specified tag. The tag should have a double, float, rational or srational type.
    * @param tag a tag with an floating point type
    * @return the value, 0 if the tag is not present
    */
   public double getTagDouble(Tag tag) {
      if (tags.get(tag) instanceof Rational[]) {
         Rational r = ((Rational[])tags.get(tag))[0];
         return (double)r.num / r.den;
      }
      double[] value = (double[])tags.get(tag);
      return value==null || value.length==0 ? 0 : value[0];
   }
   
   /**
    * Return the value of the specified String tag
    * @param tag a tag with a String value
    * @return the value, <code>null</code> if the tag is not present, otherwise the value as a <code>String</code>
    */
   public String getTagString(Tag tag) {
      return (String)tags.get(tag);
   }
   
   /**
    * Return the value of the specified array tag as a byte array
    * @param tag a tag with an array value (eg ICCProfile)
    */
   public byte[] getTagByteArray(Tag tag) {
      Object o = tags.get(tag);
      if (o != null && o.getClass().getComponentType() == int.class) {
         int i[] = (int[])o;
         byte b[] = new byte[i.length];
         for (int j=0;j<b.length;j++) {
            b[j] = (byte)i[j];
         }
         return b;
      }
      else {
         return (byte[])o; // Could throw ClassCastException
      }
   }

   /**
    * Return the value of the specified array tag as an int array
    * @param tag a tag of appropriate type
    */
   public int[] getTagIntArray(Tag tag) {
      return (int[])tags.get(tag);
   }

   /**
    * Return the value of the specified array tag as an double array
    * @param tag a tag of appropriate type
    */
   public double[] getTagDoubleArray(Tag tag) {
      return (double[])tags.get(tag);
   }
   
   /**
    * Set the value of the specified tag to a single <code>int</code> value.
    * Setting <code>Tag.BlackThreshold</code> sets the gray level used when converting to a bi-level image.
    * @param tag the tag
    * @param value the value to set
    * @exception ClassCastException if the tag has an ASCII or RATIONAL type
    */
   public void setTagInt(Tag tag, int value) {
      if (tag==Tag.BlackThreshold) {
         blackThreshold = value;
      }
      else {
         setTagIntArray(tag, new int[] { value });
      }
   }
   
   /**
    * Set the value of the specified tag to the supplied int[]
    * @param tag the tag, which must not have an ASCII or RATIONAL type
    * @param value the value to set
    * @exception ClassCastException if the tag has an ASCII or RATIONAL type
    */
   public void setTagIntArray(Tag tag, int[] value) {
      if (tag.getType() == 2 || tag.getType() == 5) {
         throw new ClassCastException();
      }
      setTag(tag, value);
   }

   /**
    * Set the value of the specified BYTE tag to the supplied byte[]
    * @param tag the tag, which must have type BYTE
    * @param value the value to set
    * @exception ClassCastException if the tag does not have type BYTE
    */
   public void setTagByteArray(Tag tag, byte[] value) {
      if (tag.getType() != 1) {
         throw new ClassCastException();
      }
      setTag(tag, value);
   }
   
   /**
    * Set the value of the specified RATIONAL tag
    * @param tag the tag, which must have type RATIONAL
    * @param n numerator
    * @param d denominator
    * @exception ClassCastException if the tag does not have type RATIONAL
    */
   public void setTagRational(Tag tag, int n, int d) {
      if (tag.getType() != 5) {
         throw new ClassCastException();
      }
      setTag(tag, new Rational[] { new Rational(n, d) });
   }

   /**
    * Set the value of the specified ASCII tag
    * @param tag the tag, which must have type ASCII
    * @param str the value
    * @exception ClassCastException if the tag does not have type ASCII
    */
   public void setTagString(Tag tag, String str) {
      if (tag.getType() != 2) {
         throw new ClassCastException();
      }
      setTag(tag, str);
   }

   private void setTag(Tag tag, Object value) {
      tags.put(tag, value);
   }

   /**
    * Set the resolution of the image using the XRESOLUTION and YRESOLUTION tags. Unless <code>ResolutionUnit</code> is changed, these values are interpreted as pixels per inch
    */
   public void setResolution(int x, int y) {
      setTagRational(Tag.XResolution, x, 1);
      setTagRational(Tag.YResolution, y, 1);
   }
   
   /**
    * Return the value of the <code>Compression</code> tag, or 0 if it is not set
    */
   public int getCompressionType() {
      return getTagInt(Tag.Compression);
   }
   
   /**
    * The X resolution of the image, in pixels per inch
    */
   public double getXResolution() {
      return getTagDouble(Tag.XResolution) * (getTagInt(Tag.ResolutionUnit) == 3 ? 2.54 : 1);
   }
   
   /**
    * The Y resolution of the image, in pixels per inch
    */
   public double getYResolution() {
      return getTagDouble(Tag.YResolution) * (getTagInt(Tag.ResolutionUnit) == 3 ? 2.54 : 1);
   }

   /**
    * The width of the image, in pixels
    */
   public int getWidth() {
      return getTagInt(Tag.ImageWidth);
   }
   
   /**
    * The height of the image, in pixels
    */
   public int getHeight() {
      return getTagInt(Tag.ImageLength);
   }

   /**
    * The number of raw image samples (color components and alpha) per pixel.
    */
   public int getNumComponents() {
      int i = getTagInt(Tag.SamplesPerPixel);
      return i==0 ? 1 : i;
   }

   /**
    * The number of bits of each sample (color component or alpha), taken from the first BitsPerSample value.
    */
   public int getBitsPerComponent() {
      int i = getTagInt(Tag.BitsPerSample);
      return i==0 ? 1 : i;
   }
   
   /**
    * Return the color interpretation of the samples
    */
   public int getPhotoMetric() {
      return getTagInt(Tag.PhotometricInterpretation);
   }

   /**
    * Return true if this image seems to contain an alpha channel, that is
    * if it has an <code>ExtraSamples</code> tag, or
    * if it has 4-channel RGB data.
    */
   public boolean isTranslucent() {
      return containsTag(Tag.ExtraSamples) ||
             ((getNumComponents()==4) && (getPhotoMetric()==2));
   }

   /**
    * Returns the ColorMap as interleaved 8-bit RGB triples, or <code>null</code> if there is none
    */
   public byte[] getColorMap() {
      int[] cmap = getTagIntArray(Tag.ColorMap);
      if (cmap == null || cmap.length == 0) {
         return null;
      }
      final byte[] domap = new byte[cmap.length];
      int rowlen = domap.length/3;
      for (int i=0; i<domap.length; i++) {
         domap[(i*3)%domap.length + (i/rowlen)]= (byte)(cmap[i]>>8);
      }
      return domap;
   }
   
   /**
    * Return the raw XMP metadata of the image
    */
   public byte[] getXMPMetaData() {
      return containsTag(Tag.XMPMetaData) ? getTagByteArray(Tag.XMPMetaData) : null;
   }

   /**
    * Return the ColorSpace of the image, if the <code>ICCProfile</code> tag is defined
    */
   public ICC_ColorSpace getColorSpace() {
      if (containsTag(Tag.ICCProfile)) {
         byte[] profile = getTagByteArray(Tag.ICCProfile);
         try {
            ICC_Profile iccprof = ICC_Profile.getInstance(profile);
            return new ICC_ColorSpace(iccprof);
         }
         catch (Throwable t) {
            t.printStackTrace();
            return null;
         }
      }
      return null;
   }
   
   /**
    * Returns <code>true</code> if the current image is a JPEG
    */
   public boolean isJFIF() {
      return getTagInt(Tag.JPEGInterchangeFormat) != 0 &&
             (getTagInt(Tag.Compression) == 6 || getTagInt(Tag.Compression) == 7) &&
             getTagIntArray(Tag.StripOffsets).length == 1;
   }
   
   /**
    * Write the decoded image data to an <code>OutputStream</code>. Nothing is written if both flags are <code>false</code>.
    * @param out the <code>OutputStream</code> to write to
    * @param jpegYCC If <code>true</code> YCbCr samples are converted to RGB
    * @param expandPacked passed on to the decoder
    */
   public void writeSamplesTo(OutputStream out, boolean jpegYCC, boolean expandPacked) throws IOException {
      if (!jpegYCC && !expandPacked) {
         return;
      }
      InputStream in;
      if (jpegYCC) {
         in = getYCbCrToRGBImageInputStream(expandPacked);
      }
      else {
         in = getImageInputStream(jpegYCC, expandPacked);
      }
      int total = 0;
      int n;
      byte[] buf = new byte[8192];
      while ((n=in.read(buf))>=0) {
         out.write(buf, 0, n);
         total += n;
      }
      in.close();
   }

   /**
    * Write the image data, without decoding it, to an <code>OutputStream</code>.
    */
   public void writeUncompressedSamplesTo(OutputStream out) throws IOException {
      byte[] buf = new byte[8192];
      for (InputStream in=getUncompressedImageInputStream();true;) {
         int n = in.read(buf);
         if (n<0) {
            break;
         }
         out.write(buf, 0, n);
      }
   }

   /**
    * Returns an <code>InputStream</code> containing the image data, decoded from whatever compression the image uses.
    @see #getUncompressedImageInputStream
    */
   public InputStream getImageInputStream(boolean jpegYCC, boolean expandPacked) throws IOException {
      return getDecoder().decode(jpegYCC, expandPacked);
   }

   /**
    * Returns an <code>InputStream</code> containing the image data,
    * extracted without performing any decoding on it - if the file
    * contains JPEG data, it will contain JPEG data, and if the file
    * contains CCITT data it will contain CCITT data.
    * Only images stored in a single strip are supported.
    */
   public InputStream getUncompressedImageInputStream() throws IOException {
      if (isJFIF()) {
         int offset = getTagInt(Tag.JPEGInterchangeFormat);
         int length = getTagInt(Tag.JPEGInterchangeFormatLength);
         if (length == 0) {
            int s = getTagInt(Tag.StripOffsets);
            int l = getTagInt(Tag.StripByteCounts);
            length = l - (offset-s);
         }
         return tiff.reader.getSource().createSubStream(offset, length);
      }
      else {
         int[] xref = getTagIntArray(Tag.StripOffsets);
         int[] len = getTagIntArray(Tag.StripByteCounts);
         if (xref!=null && xref.length==1) {
            return tiff.reader.getSource().createSubStream(xref[0], len[0]);
         }
         throw new IOException(strings[32]);
      }
   }
   
   /**
    * <b>Recommended</b>: Returns a java.awt.image.BufferedImage containing a representation of the image, with transparency if
    * it contains an alpha channel 
    */
   public BufferedImage getImage(boolean reqalpha) throws IOException {
      // DEBUG
      if (getBitsPerComponent()!=1 && getBitsPerComponent() != 8) {
         System.out.println(strings[31]);
      }
      boolean alpha = reqalpha & isTranslucent();
      int nComponents = getNumComponents() - (isTranslucent() && !alpha ? 1 : 0); // Number of components, less an alpha the decoder drops
      int n = nComponents - (alpha?1:0); // Number of color components
      int bpc = getBitsPerComponent();
      int w = getWidth();
      int h = getHeight();
      int photo = getPhotoMetric();

      int bpl = (int)Math.ceil((w*nComponents*bpc)/8.0);  // Bytes per line of uncompressed data
      ColorSpace cs = getColorSpace(); 
      byte[] domap = getColorMap();
      ByteArrayOutputStream bout = new ByteArrayOutputStream(bpl*h);
      writeSamplesTo(bout, true, alpha);
      byte[] bits = bout.toByteArray();
      if (photo == 0) { // WhiteIsZero
         for (int i=0;i<bits.length;i++) bits[i] = (byte)(bits[i] ^ 255);
         photo = 1; // Now BlackIsZero
      }
      if (alpha && domap!=null) {
         byte[] tmpbits = new byte[w*h*4];
         for (int row=0;row<h;row++) {
            for (int x=0;x<w;x++) {
               int index = (bits[(row*w+x)*2]&255);
               tmpbits[(row*w+x)*4+0] = domap[index*3+0];
               tmpbits[(row*w+x)*4+1] = domap[index*3+1];
               tmpbits[(row*w+x)*4+2] = domap[index*3+2];
               tmpbits[(row*w+x)*4+3] = bits[(row*w+x)*2+1];
            }
         }
         bits = tmpbits;
         domap = null;
         photo = 2; // RGB
         n = 3;
         nComponents = 4;
         bpl = w*nComponents;
      }
      if (cs == null) {
         if (n==1) {
            cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
         }
         else if (n==3) {
            if (photo == 6) { // YCbCr
               cs = ColorSpace.getInstance(ColorSpace.CS_PYCC);
            }
            else {
               cs = Color.red.getColorSpace(); // RGB
            }
         }
         else if (n==4) {
            cs = CMYKColorSpace.getInstance();
         }
      }      
      if (cs == null) {
         throw new IOException(strings[29] + n + strings[30]);
      }
      int[] nbits = new int[nComponents];
      for (int i=0;i<nbits.length;i++) {
         nbits[i] = bpc;
      }
      final ColorModel cm;
      if (bpc == 1) {
         byte[] v = {(byte)0, (byte)255};
         cm = new IndexColorModel(1, 2, v, v, v);
      }
      else if (domap != null) {
         cm = new IndexColorModel(8, domap.length/3, domap, 0, false);
      }
      else {
         cm = new ComponentColorModel(cs, nbits, alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
      }
      final SampleModel sm;
      if (cm instanceof IndexColorModel) {
         sm = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, w, h, bpc, bpl, 0);
      }
      else {
         for (int i=0;i<nbits.length;i++) nbits[i] = i;
         sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, w, h, nComponents, bpl, nbits);
      }
      WritableRaster ras = Raster.createWritableRaster(sm, new DataBufferByte(bits, bits.length), null);
      return new BufferedImage(cm, ras, false, new Hashtable());
   }
   
   /**
    * Returns an <code>InputStream</code> of the decoded image data, with YCbCr samples converted
    * to RGB if the image is YCbCr.
    * @param skipAlpha passed on to the decoder and the conversion
    */
   public InputStream getYCbCrToRGBImageInputStream(boolean skipAlpha) throws IOException {
      if (getPhotoMetric() == 6) {
         double[] cm = containsTag(Tag.YCbCrCoefficients) ? getTagDoubleArray(Tag.YCbCrCoefficients) : new double[] { 0.299d, 0.587d, 0.114d };
         return new YCbCrToRGBInputStream(getImageInputStream(true, skipAlpha), skipAlpha, cm);
      }
      else {
         return getImageInputStream(true, skipAlpha);
      }
   }

   /**
    * Return the ClipPath as an SVG ClipPath path. If there is no clip path, return <code>null</code>.
    * If you get an array index exception from this method, it probably means there is a problem in the TIFF.
    */
   public String getClipPath() {
      try {
         byte[] bytes = getTagByteArray(Tag.ClipPath);
         if (bytes != null) {
            return convertClipPath(bytes);
         }
         bytes = getTagByteArray(Tag.Photoshop);
         if (bytes == null) {
            return null;
         }
         return parsePhotoshopClipPath(bytes);
      }
      catch (Exception e) {
         System.out.println(strings[26]);
         e.printStackTrace();
         return null;
      }
   }

   // Convert the records of the ClipPath tag to path operators
   private String convertClipPath(byte[] bytes) {
      double xfactor = getTagDouble(Tag.XClipPathUnits);
      double yfactor = getTagDouble(Tag.YClipPathUnits);
      StringBuffer clippath = new StringBuffer();
      for (int i=0; i<bytes.length; ) {
         int itemtype = bytes[i++]&0xFF;
         int valtype = bytes[i++]&0xFF;
         i++; // padding
         int npaths = bytes[i++]&0xFF;
         switch (itemtype) {
            case 0x02:
               clippath.append(strings[27]); break;
            case 0x03: {
               int x1 = (valtype==6) ? (int)bytes[i++] : (valtype==7) ? (bytes[i++]<<8) + (bytes[i++]&0xFF) : (bytes[i++]<<24) + ((bytes[i++]&0xFF)<<16) + ((bytes[i++]&0xFF)<<8) + (bytes[i++]&0xFF);
               int y1 = (valtype==6) ? (int)bytes[i++] : (valtype==7) ? (bytes[i++]<<8) + (bytes[i++]&0xFF) : (bytes[i++]<<24) + ((bytes[i++]&0xFF)<<16) + ((bytes[i++]&0xFF)<<8) + (bytes[i++]&0xFF);
               clippath.append(new Float((x1*xfactor))+" "+new Float((y1*yfactor))+strings[17]); break;
            }
            case 0x04: {
               int x1 = (valtype==6) ? (int)bytes[i++] : (valtype==7) ? (bytes[i++]<<8) + (bytes[i++]&0xFF) : (bytes[i++]<<24) + ((bytes[i++]&0xFF)<<16) + ((bytes[i++]&0xFF)<<8) + (bytes[i++]&0xFF);
               int y1 = (valtype==6) ? (int)bytes[i++] : (valtype==7) ? (bytes[i++]<<8) + (bytes[i++]&0xFF) : (bytes[i++]<<24) + ((bytes[i++]&0xFF)<<16) + ((bytes[i++]&0xFF)<<8) + (bytes[i++]&0xFF);
               clippath.append(new Float((x1*xfactor))+" "+new Float((y1*yfactor))+strings[28]); break;
            }
            case 0x08: {
               int x1 = (valtype==6) ? (int)bytes[i++] : (valtype==7) ? (bytes[i++]<<8) + (bytes[i++]&0xFF) : (bytes[i++]<<24) + ((bytes[i++]&0xFF)<<16) + ((bytes[i++]&0xFF)<<8) + (bytes[i++]&0xFF);
               int y1 = (valtype==6) ? (int)bytes[i++] : (valtype==7) ? (bytes[i++]<<8) + (bytes[i++]&0xFF) : (bytes[i++]<<24) + ((bytes[i++]&0xFF)<<16) + ((bytes[i++]&0xFF)<<8) + (bytes[i++]&0xFF);
               int x2 = (valtype==6) ? (int)bytes[i++] : (valtype==7) ? (bytes[i++]<<8) + (bytes[i++]&0xFF) : (bytes[i++]<<24) + ((bytes[i++]&0xFF)<<16) + ((bytes[i++]&0xFF)<<8) + (bytes[i++]&0xFF);
               int y2 = (valtype==6) ? (int)bytes[i++] : (valtype==7) ? (bytes[i++]<<8) + (bytes[i++]&0xFF) : (bytes[i++]<<24) + ((bytes[i++]&0xFF)<<16) + ((bytes[i++]&0xFF)<<8) + (bytes[i++]&0xFF);
               int x3 = (valtype==6) ? (int)bytes[i++] : (valtype==7) ? (bytes[i++]<<8) + (bytes[i++]&0xFF) : (bytes[i++]<<24) + ((bytes[i++]&0xFF)<<16) + ((bytes[i++]&0xFF)<<8) + (bytes[i++]&0xFF);
               int y3 = (valtype==6) ? (int)bytes[i++] : (valtype==7) ? (bytes[i++]<<8) + (bytes[i++]&0xFF) : (bytes[i++]<<24) + ((bytes[i++]&0xFF)<<16) + ((bytes[i++]&0xFF)<<8) + (bytes[i++]&0xFF);
               clippath.append(new Float(x1*xfactor)+" "+new Float(y1*yfactor)+" "+new Float((x2*xfactor))+" "+new Float((y2*yfactor))+" "+new Float((x3*xfactor))+" "+new Float((y3*yfactor))+strings[20]); break;
            }
            case 0x09: {
               int end = i + npaths;
               while (i < end) {
                  int x1 = (valtype==6) ? (int)bytes[i++] : (valtype==7) ? (bytes[i++]<<8) + (bytes[i++]&0xFF) : (bytes[i++]<<24) + ((bytes[i++]&0xFF)<<16) + ((bytes[i++]&0xFF)<<8) + (bytes[i++]&0xFF);
                  int y1 = (valtype==6) ? (int)bytes[i++] : (valtype==7) ? (bytes[i++]<<8) + (bytes[i++]&0xFF) : (bytes[i++]<<24) + ((bytes[i++]&0xFF)<<16) + ((bytes[i++]&0xFF)<<8) + (bytes[i++]&0xFF);
                  clippath.append(new Float((x1*xfactor))+" "+new Float((y1*yfactor))+strings[28]);
               }
               break;
            }
            case 0x0a: {
               int end = i + npaths;
               int x = 0, y = 0;
               while (i < end) {
                  x += (valtype==6) ? (int)bytes[i++] : (valtype==7) ? (bytes[i++]<<8) + (bytes[i++]&0xFF) : (bytes[i++]<<24) + ((bytes[i++]&0xFF)<<16) + ((bytes[i++]&0xFF)<<8) + (bytes[i++]&0xFF);
                  y += (valtype==6) ? (int)bytes[i++] : (valtype==7) ? (bytes[i++]<<8) + (bytes[i++]&0xFF) : (bytes[i++]<<24) + ((bytes[i++]&0xFF)<<16) + ((bytes[i++]&0xFF)<<8) + (bytes[i++]&0xFF);
                  clippath.append(new Float((x*xfactor))+" "+new Float((y*yfactor))+strings[28]);
               }
               break;
            }
            default:
               // Do nothing
         }
      }
      return clippath.toString();
   }

   // Read the clipping paths from the Photoshop image resource blocks
   private String parsePhotoshopClipPath(byte[] bytes) {
      try {
         String chosenpath = null;
         Map clippaths = new HashMap();
         int pos = 0;
         while (pos < bytes.length) {
            if (bytes[pos]!=0x38 || bytes[pos+1]!=0x42 || bytes[pos+2]!=0x49 || bytes[pos+3]!=0x4D) { // 8BIM
               throw new IllegalArgumentException(strings[21]+pos);
            }
            int id = ((bytes[pos+4]&0xFF)<<8)+(bytes[pos+5]&0xFF);
            String name = new String(bytes, pos+7, bytes[pos+6]&0xFF, strings[18]);
            int datapos = (pos + 7 + name.length() + 1) & ~1;
            int datalen = ((bytes[datapos]&0xFF)<<24)+((bytes[datapos+1]&0xFF)<<16)+((bytes[datapos+2]&0xFF)<<8)+((bytes[datapos+3]&0xFF)<<0);
            datapos += 4;
            if (id >= 2000 && id < 2999) {
               boolean newsubpath = true;
               boolean outputnewsubpath = false;
               byte[] tmp = new byte[26];
               float[] coords = new float[6];
               String coords2 = "";
               StringBuffer chosenpathbytes = new StringBuffer();
               DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.ENGLISH);
               df.applyPattern(strings[22]);
               for (int idpos = 0; idpos < datalen; idpos += 26 ) {
                  System.arraycopy(bytes, datapos+idpos, tmp, 0, 26);
                  int resid = ((tmp[0]&0xFF)<<8)+(tmp[1]&0xFF);
                  for (int i=0; i<6; i++) {
                     coords[i] = (tmp[i*4+2])+(((tmp[i*4+3]&0xFF)<<16)+((tmp[i*4+4]&0xFF)<<8)+(tmp[i*4+5]&0xFF)) / 16777216f;
                     if (i%2==0) coords[i] = 1-coords[i];
                  }
                  if (resid==1 || resid==2 || resid==4 || resid==5) {
                     if (newsubpath) {
                        if (outputnewsubpath) {
                           chosenpathbytes.append(strings[23]);
                        }
                        chosenpathbytes.append(df.format(coords[3])+" "+df.format(coords[2])+strings[17]);
                        newsubpath = false;
                        outputnewsubpath = (resid==1 || resid==2);
                     }
                     else {
                        chosenpathbytes.append(coords2+df.format(coords[1])+" "+df.format(coords[0])+" "+df.format(coords[3])+" "+df.format(coords[2])+strings[20]);
                     }
                     coords2 = df.format(coords[5])+" "+df.format(coords[4])+" ";
                     continue;
                  }
                  else {
                     newsubpath = true;
                  }
               }
               chosenpathbytes.append("");
               clippaths.put(name, chosenpathbytes.toString());
               chosenpath = name;
            }
            else if (id == 2999) {
               int rnamelen = bytes[datapos] & 255;
               chosenpath = new String(bytes, datapos+1, rnamelen, strings[18]);
            }
            pos = ((datapos + datalen + 1) & ~1);
         }
         return (String)clippaths.get(chosenpath);
      }
      catch (IOException e) {
         throw new Error(strings[19]);
      }
   }
   
   private Decoder getDecoder() throws IOException {
      if (decoder == null) {
         int[] bits_s = getTagIntArray(Tag.BitsPerSample);
         int bits = bits_s==null ? 1 : bits_s[0]; // First entry
         for (int j=1; bits_s!=null && j<bits_s.length; j++) {
            if (bits_s[j] != bits) {
               throw new IOException(strings[6]);
            }
         }
         if (bits != 1 && bits != 2 && bits != 4 && bits != 8) {
            throw new IOException(strings[7]+bits+strings[8]);
         }
         int compression = getTagInt(Tag.Compression);
         switch (compression) {
         case 1 : // None
            decoder = new UncompressedDecoder(this); break;
         case 2 : // CCITT modified Huffman
            decoder = new CCITTDecoder(this, true, false, false); break;
         case 3 : // CCITT T.4
            if ((getTagInt(Tag.T4Options) & 2)!=0) {
               throw new IOException(strings[2]);
            }
            decoder = new CCITTDecoder(this, false, (getTagInt(Tag.T4Options) & 1)!=0, false);
            break;
         case 4 : // CCITT T.6
            if ((getTagInt(Tag.T6Options) & 2)!=0) {
               throw new IOException(strings[5]);
            }
            decoder = new CCITTDecoder(this, false, true, true);
            break;
         case 5 : // LZW
            decoder = new LZWDecoder(this); break;
         case 6 : // Old-style JPEG
            if (!isJFIF()) {
               throw new IOException(strings[4]);
            }
            // Fall through
         case 7 : // JPEG
            decoder = new JPEGDecoder(this); break;
         case 32773 : // PackBits
            decoder = new PackBitsDecoder(this); break;
         case 8 : // Deflate
         case 32946 :
            decoder = new DeflateDecoder(this); break;
         default:
            throw new IOException(strings[3]+Tag.compressionName(compression)+"");
         }
      }
      return decoder;
   }

   private static char[] toObfuscatedChars(String str) {
      char[] c = str.toCharArray();

      if (c.length<2)
           c[0]^=91;
      return c;
   }
   
   private static String decodeString(final char[] c) {
      for (int i=0;i<c.length;i++) {
         c[i]^=(i%5==0?67:i%5==1?81:i%5==2?86:i%5==3?29:91);
      }
      return new String(c).intern();
   }

   private static final String[] strings = {
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
       decodeString(toObfuscatedChars("")),
   };
   
   private static class Rational {
      int num, den;
      Rational(int n, int d) { this.num = n; this.den = d; }
   }

}
