package org.galteza.pdf2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

import org.galteza.util.MD5;

/**
 * Allows reading and writing the contents of an Embedded File.
 * <p>
 * This object gives access to the filename, MIME type, description,
 * creation and modification dates and size of an embedded file. It also
 * supports {@linkplain #isValid checking validity} of the file's checksum.
 */
public final class EmbeddedFile extends PDFDictionary {

    private static final String[] strings = {
        /* 0 */ decode(toChars("")),
        /* 1 */ decode(toChars("")),
        /* 2 */ decode(toChars("")),
        /* 3 */ decode(toChars("")),
        /* 4 */ decode(toChars("")),
        /* 5 */ decode(toChars("")),
        /* 6 */ decode(toChars("")),
        /* 7 */ decode(toChars("")),
        /* 8 */ decode(toChars("")),
        /* 9 */ decode(toChars("")),
        /* 10 */ decode(toChars("")),
        /* 11 */ decode(toChars("")),
        /* 12 */ decode(toChars("")),
        /* 13 */ decode(toChars("")),
        /* 14 */ decode(toChars("")),
        /* 15 */ decode(toChars("")),
        /* 16 */ decode(toChars("")),
        /* 17 */ decode(toChars("")),
    };

    /**
     * Create an EmbeddedFile object for the given dictionary.
     */
    EmbeddedFile(PDFDictionary dict) {
        super(dict, strings[1]);
        PDFDictionary ef = getDictionary(strings[10]);
        PDFStream stream = ef==null ? null : ef.getStream("");
        if (stream!=null && !stream.getDictionary().has(strings[11])) {
            stream.getDictionary().put(strings[11], new PDFName(strings[13]));
        }
    }
                
    /**
     * Create an EmbeddedFile from the given File.
     * @throws IOException if the file cannot be read.
     */
    public EmbeddedFile(File file) throws IOException {
        super(strings[1]);
        initialize();
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        writeData(in, file.getName());
        setModDate(new Date(file.lastModified()));
        in.close();
    }
    
    /**
     * Create an EmbeddedFile from the given InputStream.
     * @param filename the filename, normally the last component of the filename
     */
    public EmbeddedFile(InputStream in, String filename) throws IOException {
        super(strings[1]);
        initialize();
        writeData(in, filename);
    }

    /**
     * Create an EmbeddedFile from the given {@link PDF}.
     * @param pdf The PDF object to embed
     * @param filename the filename
     */
    public EmbeddedFile(PDF pdf, String filename) throws IOException {
        super(strings[1]);
        initialize();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        pdf.render(bout);
        byte[] bytes = bout.toByteArray();
        writeData(new ByteArrayInputStream(bytes), filename);
        setType(strings[17]);
        getParams().put(strings[2], pdf.getTrailerDictionary(strings[16]).getString(strings[2]));
        getParams().put(strings[15], pdf.getTrailerDictionary(strings[16]).getString(strings[15]));
    }
    
    private void writeData(InputStream in, String filename) throws IOException {
        if (filename==null) {
            throw new NullPointerException(strings[12]);
        }
        if (in==null) {
            throw new NullPointerException(strings[9]);
        }
        put("", new PDFString(filename, TextEncoding.PDF_2));

        PDFStream filestream = new PDFStream();
        filestream.getDictionary().put(strings[11], new PDFName(strings[13]));
        int totalbytes = 0;
        int bytesread;
        byte[] buffer = new byte[1024];
        MD5 digest = new MD5();
        PDFStreamWriter fout = new PDFStreamWriter(filestream);
        while( (bytesread = in.read(buffer)) != -1 ) {
            fout.write( buffer, 0, bytesread );
            digest.update(buffer, 0, bytesread);
            totalbytes += bytesread;
        }
        fout.close();
      
        PDFDictionary paramdict = new PDFDictionary();
        filestream.getDictionary().put(strings[3], paramdict);
      
        getOrCreateDictionary(strings[10]).put("", filestream);
        paramdict.put(strings[0], new PDFNumber(totalbytes));
        paramdict.put(strings[8], new PDFString(digest.getValue()));
    }
  
    /**
     * Record the features used by this file in the profile.
     */
    void updateProfile(OutputProfile profile) {
        profile.addFeature(OutputProfile.Feature.EmbeddedFiles);
    }

    private PDFStream getFileStream() {
        PDFDictionary ef = getDictionary(strings[10]);
        if (ef.has("")) {
            return ef.getStream("");
        }
        else if (ef.has(strings[7])) {
            return ef.getStream(strings[7]);
        }
        else if (ef.has(strings[5])) {
            return ef.getStream(strings[5]);
        }
        else {
            return ef.getStream(strings[6]);
        }
    }

    private PDFDictionary getParams() {
        return getFileStream().getDictionary().getDictionary(strings[3]);
    }
    
    /**
     * Returns the filename of this embedded file. This may not be the same as the name of the
     * tree entry that was used to save this file, and this method has nothing to do with
     * extracting files to the filesystem.
     */
    public String getName() {
        PDFString s = getString("");
        if (s==null) {
            s = getString(strings[7]);
        }
        if (s==null) {
            s = getString(strings[5]);
        }
        if (s==null) {
            s = getString(strings[6]);
        }
        return s.decode(TextEncoding.PDF_2);
    }

    /**
     * Set the Mime type of this file
     */
    public void setType(String type) {
        getFileStream().getDictionary().put(strings[14], new PDFName(type));
    }

    /**
     * Get the Mime type of this file
     */
    public String getType() {
        PDFName name = getFileStream().getDictionary().getName(strings[14]);
        return name==null ? null : name.getValue();
    }
    
    /**
     * Set a description for this embedded file
     */
    public void setDescription(String desc) {
        put(strings[4], new PDFString(desc, TextEncoding.UCS));
    }
    
    /**
     * Get a description for this embedded file, if set
     */
    public String getDescription() {
        PDFString s = getString(strings[4]);
        return s==null ? null : s.decode(TextEncoding.UCS);
    }

    /**
     * Set the creation date of the data - note this doesn't have to match the
     * file creation date, it is set separately
     */
    public void setCreationDate(Date date) {
        getParams().put(strings[15], new PDFString(date));
    }
    
    /**
     * Get the creation date of the data as set in the file, or null
     * if it is not set or cannot be read.
     */
    public Date getCreationDate() {
        try {
            return PDFString.toCalendar(getParams().getString(strings[15]).decode(TextEncoding.PDF_2)).getTime();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Set the last-modification date of the data - note this doesn't have to
     * match the file modification date, it is set separately
     */
    public void setModDate(Date date) {
        getParams().put(strings[2], new PDFString(date));
    }
    
    /**
     * Get the last-modification date of the data, or null if it is not
     * set or cannot be read.
     */
    public Date getModDate() {
        try {
            return PDFString.toCalendar(getParams().getString(strings[2]).decode(TextEncoding.PDF_2)).getTime();
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Get the size of the data, or -1 if the size is not recorded.
     */ 
    public int getSize() {
        try {
            return getParams().getNumber(strings[0]).intValue();
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Get an InputStream for the file contents, or null if the
     * contents cannot be read.
     */
    public InputStream getData() {
        try {
            return getFileStream().getInputStream();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Return true if the data file is consistent with the checksum value 
     * in the EmbeddedFile, or there is no checksum. Return false if the 
     * checksum is specified and does not match.
     * If an IOException occurs reading the file, false will be returned. 
     */
    public boolean isValid() {
        try {
            PDFDictionary params = getParams();
            if (params==null) {
                return true;
            }
            PDFString md5check = params.getString(strings[8]);
            if (md5check==null) {
                return true;
            }
            InputStream in = null;
            int bytesread;
            byte[] buffer = new byte[1024];
            MD5 digest = new MD5();
            in = getData();
            while( (bytesread = in.read(buffer)) != -1 ) {
                digest.update(buffer, 0, bytesread );
            }
            in.close();
            return Arrays.equals(digest.getValue(), md5check.getBytes());
        }
        catch (IOException e) {
            return false;
        }
    }

    private static char[] toChars(String encstr) {
        char[] arr = encstr.toCharArray();
        if (arr.length<2) { arr[0] ^= 0x43; }
        return arr;
    }
    
    // XOR-decodes an entry of the string table
    private static String decode(char[] enc) {
        char key;
        for (int i=0, l=enc.length;i<l;i++) {
            switch (i%5) {
                case 1: key = 41; break;
                case 2: key = 114; break;
                case 3: key = 1; break;
                case 0: key = 21; break;
                default: key = 67; break;
            }
            enc[i] = (char)(enc[i] ^ key);
        }
        return new String(enc).intern();
    }
}
