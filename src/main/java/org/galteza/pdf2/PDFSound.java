package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.galteza.util.BackedInputStream;

/**
 * A class encapsulating a sound that can be played in a generic PDF Viewer.
 * The sound contains some audio data and associated data - a sample rate
 * and a type.<p>
 * Note that no attempt is made to validate or verify that
 * the sound will play on a PDF Viewer.
 */
public final class PDFSound extends PDFStream {

    private String type;

    /**
     * Create a new PDFSound from the raw data contained in some 
     * PDFStream. That stream must be in either the AIFF, WAV or 
     * SND audio formats.
     */
    PDFSound(PDFStream stream) {
        copyFrom(stream,false);
        type = strings[13];
    }
    
    /**
     * Construct a new PDFSound from the raw data in the specified InputStream. 
     * That stream must be in either the AIFF, WAV, AU or SND audio 
     * formats.
     */
    public PDFSound(InputStream in) throws IOException {
        getDictionary().put(strings[3],new PDFName(strings[4]));
        byte bytes[] = BackedInputStream.getInstance(in,false).getByteBuffer().toByteArray();
        setData(bytes);
        InputStream stream = getInputStream();
        getDictionary().put("",new PDFNumber(readRate(stream)));
        stream.close();
    }
    
    /**
     * Get the sample rate, in samples / second, eg 44100 for CD-quality audio. 
     */
    public int getRate() {
        return getDictionary().getNumber("").intValue();
    }
    
    /**
     * Get the MIME type of the sound contained within this stream, or null
     * if the content is not a recognised audio format.
     */
    public String getType() {
        if (type == strings[13] ) {
            // The type has not yet been detected from the stream header
            byte hdr[] = new byte[20];
            type = null;
            try {
                getStream().read(hdr);
                if (hdr[0] == 0x52 && hdr[1] == 0x49 && hdr[2] == 0x46 && hdr[3] == 0x46 
                    && hdr[8] == 0x57 && hdr[9] == 0x41 && hdr[10] == 0x56 && hdr[11] == 0x45) { 
                    type = strings[11];
                } else if(hdr[0] == 0x2e && hdr[1] == 0x73 && hdr[2] == 0x6e && hdr[3] == 0x64) {
                    type = strings[8];
                } else if(hdr[0] == 0x46 && hdr[1] == 0x4f && hdr[2] == 0x52 && hdr[3] == 0x4d 
                    && hdr[8] == 0x41 && hdr[9] == 0x49 && hdr[10] == 0x46 
                    && (hdr[11] == 0x46 || hdr[11] == 0x43)) { 
                    type = (hdr[11]==0x46) ? strings[6] : strings[10]; // Only AIFF and AIFC are supported
                } else {
                    type = null;
                }
            } catch (IOException e) { 
            }
        }
        return type;
    }
           
    /** Return the raw sound data */
    public InputStream getStream() {
        try {
            return getInputStream();
        } catch (IOException e) {
            throw wrapException(e);
        }
    }
    
    /*
     * Read the audio rate from the supplied InputStream, and initialize the "type" field.
     * which must be either of type .au, .wav or .aiff
     */
    private int readRate(InputStream in) throws IOException {
        int rate  = 0;
        
        byte hdr[] = new byte[12];
        in.read(hdr);

        if (hdr[0] == 0x52 && hdr[1] == 0x49 && hdr[2] == 0x46 && hdr[3] == 0x46 
            && hdr[8] == 0x57 && hdr[9] == 0x41 && hdr[10] == 0x56 && hdr[11] == 0x45) { // WAV
            /* 
                WAV files:

                char[4] id = "RIFF"
                int32 filesize
                char[4] id2 = "WAVE"
                    char[4] id3 = "fmt "
                    int32 sizeofchunk
                    int16 type
                    int16 numchannels
                    int32 rate
                        ... more stuff, not interesting.
             */
            type = strings[11];
            in.skip(12);                  
            in.read(hdr);
            rate  = (hdr[3] & 0xff) << 24;
            rate += (hdr[2] & 0xff) << 16;
            rate += (hdr[1] & 0xff) << 8;
            rate += (hdr[0] & 0xff);
        } else if(hdr[0] == 0x2e && hdr[1] == 0x73 && hdr[2] == 0x6e && hdr[3] == 0x64) { //AU
            /* 
                AU files look like this:
                
                char[4] id = ".snd"
                int32 offset
                int32 length
                int32 encoding
                    int32 rate    
                    int32 channels
            */
            in.skip(4);
            in.read(hdr);
            rate = ((hdr[0] & 0xff) << 24) + ((hdr[1] & 0xff) << 16) + ((hdr[2] & 0xff) << 8) + (hdr[3] & 0xff);
            type = strings[8];
        } else if(hdr[0] == 0x46 && hdr[1] == 0x4f && hdr[2] == 0x52 && hdr[3] == 0x4d
            && hdr[8] == 0x41 && hdr[9] == 0x49 && hdr[10] == 0x46
            && (hdr[11] == 0x46 || hdr[11] == 0x43)) { // AIFC or AIFF

            /* Apple AIFF files look like this:
                   char[4] id = "FORM"
                   int32 length
                   char[4] form = "AIFF" or "AIFC"
                       char[4] chunkid
                       int32 chunklength
                           ...chunk data
               The chunks are skipped until the one holding the rate is found;
               8 bytes into that chunk's data the rate is stored as a
               10-byte extended-precision float.
            */
            type = (hdr[11] == 0x46) ? strings[6] : strings[10]; // Only AIFF and AIFC are supported
            byte data[] = new byte[8];
            int skip = 0;
            String id;
            do {
                in.skip(skip);
                if (in.read(data) != 8)
                    throw new IOException(strings[5] + type + strings[9]);
                id = bytesToString(data,0,4);
                skip = ((data[4] & 0xff) << 24) + ((data[5] & 0xff) << 16) + ((data[6] & 0xff) << 8) + (data[7] & 0xff);
            } while(!id.equals(strings[7]));

            in.skip(8);
            byte data2[] = new byte[10];
            if (in.read(data2) != 10)
                throw new IOException(strings[5] + type + strings[9]);
            rate = (int)readExtendedDouble(data2);
        } else {
            throw new IOException(strings[12]);
        }
        return rate;
    }

    /**
     * Read an an Intel Extended Double value from a supplied byte array,
     * and return it as a Java double. This value is stored as a 10-byte
     * sized object, ie 1 bit sign, 15-bit exponent (with an offset
     * of 16383), and a 64-bit fraction (with an explicit initial bit).
     */
    private static final double readExtendedDouble(byte[] data) {
        // To convert, we need to change the bias from 16383 to 1023,
        // and the precision from 64 bits to 52.
        long bit=0,exp=0,frac=0;
        bit = (data[0] >> 7);
        exp = ((data[0] & 0xff) << 8) + (data[1] & 0xff);
        exp -= 16383;
        exp += 1023;
        for (int i=2;i<=9;i++) {
            frac = (frac << 8) + (data[i] & 0xff);
        }
        // drop the explicit initial bit and keep the next 52 bits
        frac = (frac >>> 11) & 0xFFFFFFFFFFFFFL;
        return Double.longBitsToDouble((bit << 63) | (exp << 52) | frac);    
    }
    
    /**
     * Attach some arbitrary metadata to this PDFSound. This metadata
     * may be a String describing the sound itself, an XML document, or any
     * other data. It can be interpreted by applications to provide a handler
     * for this sound, but has no direct effect on the rendered document. 
     * To remove metadata, supply <code>null</code> as the argument here.
     * @see #getMetaData
     */
    public void setMetaData(String metadata) {
        getDictionary().setMetaData(metadata);
    }
    
    /**
     * Return the Reader for the arbitrary metadata attached to
     * this PDFSound, or <code>null</code> if no metadata is attached.
     * @see #setMetaData
     */
    public Reader getMetaData() throws IOException {
        return getDictionary().getMetaData();
    }    

    public String toString() {
        return strings[2] + getType() + strings[0] + getRate() + strings[1];
    }

    /**
     * De-reference and clean up this object. This should be called after
     * the object is finished with.
     */
    public void close() {
        setData(new byte[0]);
    }

    private final static String strings[] = {
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
    };

    private static char[] toXorChars(String str) {
        char chars[] = str.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 10;
        return chars;
    }

    private static String fromXorChars(char chars[]) {
        for (int i=0, l=chars.length;i<l;i++) {
            chars[i] ^= (i%5==0)?29:(i%5==1)?32:(i%5==2)?113:(i%5==3)?120:10;
        }
        return new String(chars).intern();
    }
}
