package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.StringTokenizer;

import org.galteza.util.IdentityMap;

/**
 * The abstract class that performs encryption and decryption of a PDF.
 * Subclasses supply the streams that encrypt and decrypt each object, and may
 * read and write the values of the encryption dictionary with the protected
 * get and put methods of this class.
 */
public abstract class EncryptionHandler implements Cloneable {

    private byte[] fileId;
    private PDFDictionary root = new PDFDictionary();
    private Object owner;

    protected EncryptionHandler() {
        root.initialize();
    }

    /**
     * Get the name of the encryption filter.
     */
    public abstract String getFilterName();

    /**
     * Get the SubFilter of the encryption filter.
     */
    public abstract String getSubFilterName();
    
    /**
     * Get an OutputStream that will encrypt data before writing to the wrapped 
     * OutputStream.
     * @param out the wrapped OutputStream
     * @param objnum the number of the object being encrypted
     * @param gen the generation of the object being encrypted
     */
    public abstract OutputStream getEncryptionStream(OutputStream out, int objnum, int gen);
    
    /**
     * Get an InputStream that will decrypt data read from the wrapped 
     * InputStream.
     * @param in the wrapped InputStream
     * @param objnum the number of the object being decrypted
     * @param gen the generation of the object being decrypted
     */
    public abstract InputStream getDecryptionStream(InputStream in, int objnum, int gen);

    /**
     * Get the length of a chunk of data once it has been encrypted.
     * The default implementation returns the parameter value unchanged.
     * @param len the original data length
     */
    public int getEncryptedStreamLength(int len) {
        return len;
    }

    /**
     * Get the length of a chunk of data once it has been decrypted.
     * The default implementation returns the parameter value unchanged.
     * @param len the encrypted data length
     */
    public int getDecryptedStreamLength(int len) {
        return len;
    }

    /**
     * This method is called before decrypting any content from this PDF.
     */
    public abstract void prepareToDecrypt() throws IOException;

    /**
     * This method is called before encrypting any content for this PDF.
     */
    public abstract void prepareToEncrypt() throws IOException;

    /**
     * This method is called after decrypting any content from this PDF.
     */
    public abstract void finishedDecrypt();

    /**
     * This method is called after encrypting any content for this PDF.
     */
    public abstract void finishedEncrypt();

    /**
     * Is this PDF actually required to be Encrypted? 
     * @return whether the PDF is actually required to be Encrypted.
     */
    public abstract boolean isRequired();
    
    /**
     * Return true if the encryption handler encrypts the Metadata stream.
     * The default returns true.
     */
    public boolean isMetadataEncrypted() {
        return true;
    }

    /**
     * Return true if the encryption handler actually encrypts strings.
     * The default returns true.
     */
    public boolean isStringEncrypted() {
        return true;
    }

    /**
     * Return true if the encryption handler actually encrypts streams.
     * The default returns true.
     */
    public boolean isStreamEncrypted() {
        return true;
    }
    
    /**
     * Return true if the encryption handler actually encrypts embedded files.
     * The default returns true.
     */
    public boolean isEmbeddedFileEncrypted() {
        return true;
    }

    /**
     * Called before the encryption properties are changed. Throws an
     * <code>IllegalStateException</code> if the associated PDF is digitally signed.
     */
    protected void markChanged() {
        if (owner instanceof PDF && ((PDF)owner).getBasicOutputProfile().isSet(OutputProfile.Feature.DigitallySigned))
            throw new IllegalStateException(stringTable[4]);
    }

    /**
     * Sets the fileId for this EncryptionHandler.
     */
    public void setFileId(byte[] id) {
        if (id == null) {
            this.fileId = null;
        } else {
            this.fileId = new byte[id.length];
            System.arraycopy(id,0,this.fileId,0,id.length);
        }
    }

    /** Returns whether the specified right is granted. The default returns <code>true</code>. */
    public boolean hasRight(String rightName) {
        return true;
    }

    protected byte[] getFileId() {
        return fileId;
    }

    final PDFDictionary getRoot() {
        return root;
    }

    final void setOwner(Object owner) {
        if (this.owner!=null && owner!=null && this.owner!=owner)
            throw new IllegalStateException(stringTable[6]);
        this.owner = owner;
    }

    /**
     * Create a copy of this <code>EncryptionHandler</code> which is not associated
     * with any PDF. The encryption dictionary and file ID are copied.
     */
    public Object clone() {
        EncryptionHandler clone=null;
        try {
            clone = (EncryptionHandler)super.clone();
        } catch(CloneNotSupportedException e) {
        }
        clone.owner = null;
        if (root != null)
            clone.root = (PDFDictionary)root.copy(new IdentityMap());
        
        if (this.fileId != null) {
            clone.fileId = new byte[this.fileId.length];
            System.arraycopy(this.fileId,0,clone.fileId,0,this.fileId.length);
        }
        return clone;
    }

    protected boolean containsKey(String key) {
        return resolvePath(key)!=null;
    }

    protected byte[] getStringValue(String key) {
        PDFObject obj = resolvePath(key);
        return obj==null ? null : ((PDFString)obj).getBytes();
    }

    protected String getTextStringValue(String key) {
        PDFObject obj = resolvePath(key);
        return obj==null ? null : ((PDFString)obj).decode(TextEncoding.UCS);
    }

    protected String getNameValue(String key) {
        PDFObject obj = resolvePath(key);
        return obj==null ? null : ((PDFName)obj).getValue();
    }

    protected float getNumericValue(String key) {
        PDFObject obj = resolvePath(key);
        return obj==null ? Float.NaN : ((PDFNumber)obj).floatValue();
    }

    protected boolean getBooleanValue(String key) {
        PDFObject obj = resolvePath(key);
        return obj==null ? false : ((PDFBoolean)obj).booleanValue();
    }

    protected int getArrayValueSize(String key) {
        PDFArray array = (PDFArray)resolvePath(key);
        return array == null ? -1 : array.size();
    }

    protected Set getDictionaryValueKeys(String key) {
        PDFDictionary dict = (PDFDictionary)resolvePath(key);
        return dict == null ? null : dict.keySet();
    }

    protected void putStringValue(String key, byte[] value) {
        PDFString str = null;
        if (value != null) {
            str = new PDFString(value);
            str.setHex(true);
        }
        storeValue(key, str);
    }

    protected void putTextStringValue(String key, String value) {
        storeValue(key, value==null ? null : new PDFString(value, TextEncoding.UCS));
    }

    protected void putNumericValue(String key, float value) {
        storeValue(key, value!=value ? null : (int)value==value ? new PDFNumber((int)value) : new PDFNumber(value) );
    }

    protected void putNameValue(String key, String value) {
        storeValue(key, value==null ? null : new PDFName(value));
    }

    protected void putBooleanValue(String key, boolean value) {
        storeValue(key, value ? PDFBoolean.TRUE : PDFBoolean.FALSE);
    }

    protected void putArrayValue(String key) {
        storeValue(key, new PDFArray(4));
    }

    protected void putDictionaryValue(String key) {
        storeValue(key, new PDFDictionary());
    }

    // Walk the path from the root dictionary, returning null if any step is missing
    private PDFObject resolvePath(String key) {
        if (key == null || key.length() == 0)
            throw new IllegalArgumentException(stringTable[3]);
        PDFObject context = root;
        StringTokenizer st = new StringTokenizer(key, "");
        try {
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (context == null) break;
                if (context instanceof PDFArray)
                    context = ((PDFArray)context).get(Integer.parseInt(token));
                else if (context instanceof PDFDictionary)
                    context = ((PDFDictionary)context).get(token);
                else
                    throw new IllegalArgumentException(stringTable[5] + key + "");
            }
        } 
        catch(NumberFormatException e) { throw new IllegalArgumentException(stringTable[0] + key + ""); } 
        return context;
    }

    // Set or remove the value at the end of the path; a null value removes it
    private void storeValue(String key, PDFObject value) {
        if (key == null || key.length() == 0)
            throw new IllegalArgumentException(stringTable[3]);
        
        String last = key.substring(key.lastIndexOf("") + 1);
        String first = key.substring(0,key.lastIndexOf("") + 1);
        
        PDFObject context = first.length()==0 ? root : resolvePath(first);
        try {
            if (context == null)
                throw new IllegalArgumentException(stringTable[2] + key + "");
            if (context instanceof PDFArray) {
                PDFArray array = (PDFArray)context;
                int index = Integer.parseInt(last);
                if (index > array.size())
                    throw new ArrayIndexOutOfBoundsException(array.size());
                if (index == array.size())
                    array.add(value);
                else if (value == null)
                    array.set(index, PDFObject.NULL);
                else
                    array.set(index, value);
            }
            else {
                if (value == null)
                    ((PDFDictionary)context).remove(last);
                else
                    ((PDFDictionary)context).put(last, value);
            }
        } catch(ClassCastException e) { 
            throw new IllegalArgumentException(stringTable[1] + key + ""); 
        } catch(NumberFormatException e) { 
            throw new IllegalArgumentException(stringTable[0] + key + ""); 
        }
    }
    
    void enableEncryptionFeatures(OutputProfile profile) {
        profile.addFeature(OutputProfile.Feature.Encryption);
        profile.addFeature(OutputProfile.Feature.NonStandardEncryption);
    }

    private static final String[] stringTable = {
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), 
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), 
        decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), 
        decodeString(toCharArrayXor(""))
    };

    private static char[] toCharArrayXor(String s) {
        char[] ch = s.toCharArray();
        if (ch.length<2) ch[0]^=0x70;
        return ch;
    }
    private static String decodeString(char[] ch) {
        for (int i=0,l;(l=ch.length)>i;i++) 
            ch[i] ^= (new int[] { 0x00000021, 0x0000003e, 0x00000059, 0x0000007a, 0x00000070 })[i%5];
        return new String(ch).intern();
    }

}
