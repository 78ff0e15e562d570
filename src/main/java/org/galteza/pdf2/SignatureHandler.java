/*
 * Base for signature handlers that read and write entries of a form signature's PDF dictionary and
 * produce or check the signature bytes. Subclasses use the typed get and put helpers, which
 * resolve a path key through nested arrays, dictionaries and stream dictionaries via findValue and
 * setValue. The dictionary must be installed with setDictionary before any accessor runs, since
 * every helper dereferences it. Signing begins with prepareToSign, which calls setupDictionary to
 * write the filter, build and system entries. getVariables then reserves a space-filled
 * placeholder sized from sizeEstimate or from a trial call to sign.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <p>An object that extends this abstract class generates the cryptographic
 * signature for a {@link FormSignature}.</p>
 */
public abstract class SignatureHandler {

    /**
     * Signature dictionary that all path lookups start from; set by setDictionary and shared by
     * every accessor.
     */
    private PDFDictionary dictionary;
    /**
     * Expected signature length in bytes; zero or less makes getVariables size the placeholder by
     * calling sign once.
     */
    private int sizeEstimate;

    protected boolean containsKey(String key) {
        return findValue(key) != null;
    }
    
    /**
     * Returns the raw bytes of a string entry, or null if absent. decrypt is called only for keys
     * that isVariableEncrypted reports as false, and a non-string entry throws ClassCastException.
     */
    protected final byte[] getStringValue(String key) {
        PDFObject val = findValue(key);
        if (val != null && !isVariableEncrypted(key)) {
            ((PDFString)val).decrypt();
        }
        return val == null ? null : ((PDFString)val).getBytes();
    }

    protected final String getTextStringValue(String key) {
        PDFObject val = findValue(key);
        // Decodes the string as UCS text; as with the other getters, a value of another type
        // causes a ClassCastException from the cast.
        return val == null ? null : ((PDFString)val).decode(TextEncoding.UCS);
    }

    protected final String getNameValue(String key) {
        PDFObject val = findValue(key);
        return val == null ? null : ((PDFName)val).getValue();
    }

    protected final float getNumericValue(String key) {
        PDFObject val = findValue(key);
        // NaN stands for a missing entry, matching putNumericValue, which removes the entry when
        // given NaN.
        return val == null ? Float.NaN : ((PDFNumber)val).floatValue();
    }

    protected final boolean getBooleanValue(String key) {
        PDFObject val = findValue(key);
        // A missing entry reads as false, so absence and an explicit false cannot be told apart
        // here.
        return val == null ? false : ((PDFBoolean)val).booleanValue();
    }

    protected final int getArrayValueSize(String key) {
        PDFArray val = (PDFArray)findValue(key);
        // Returns -1 rather than 0 when the array is missing, so an empty array and an absent one
        // differ.
        return val == null ? -1 : val.size();
    }

    protected final Set getDictionaryValueKeys(String key) {
        PDFDictionary val = (PDFDictionary)findValue(key);
        return val == null ? null : val.keySet();
    }

    protected final InputStream getStreamValue(String key) {
        PDFStream val = (PDFStream)findValue(key);
        try {
            return val == null ? null : val.getInputStream();
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
    }

    /**
     * Wraps the bytes in a string marked encrypted; a null value removes the entry through
     * setValue.
     */
    protected final void putStringValue(String key,byte[] value) {
        PDFString s = null;
        if (value != null) {
            s = new PDFString(value);
            s.setEncrypted(true);
        }
        setValue(key, s);
    }

    protected final void putTextStringValue(String key,String value) {
        setValue(key, value == null ? null : new PDFString(value, TextEncoding.UCS));
    }
    
    protected final void putNumericValue(String key,float value) {
        PDFNumber n;
        // NaN is the only float not equal to itself, so this detects NaN and turns the call into a
        // removal.
        if (value != value) { // NaN
            n = null;
        } else if ((int)value == value) {
            n = new PDFNumber((int)value);
        } else {
            n = new PDFNumber(value);
        }
        setValue(key, n);
    }

    protected final void putNameValue(String key,String value) {
        setValue(key, value == null ? null : new PDFName(value));
    }
    
    protected final void putBooleanValue(String key,boolean value) {
        // Uses the shared TRUE and FALSE constants; unlike the other setters, this one can never
        // remove the entry.
        setValue(key, value ? PDFBoolean.TRUE : PDFBoolean.FALSE);
    }

    protected final void putArrayValue(String key) {
        setValue(key, new PDFArray(4));
    }

    protected final void putDictionaryValue(String key) {
        setValue(key, new PDFDictionary());
    }
    
    protected final void putStreamValue(String key,byte[] data) {
        if (data != null) {
            PDFStream p = new PDFStream();
            // Copies the caller's array so later changes to it do not alter the stored stream
            // data.
            byte[] data2 = new byte[data.length];
            System.arraycopy(data, 0, data2, 0, data.length);
            p.setData(data2);
            setValue(key, p);
        } else {
            setValue(key, null);
        }
    }

   /**
    * Convenience method to fetch a variable from the current
    * FormSignature dictionary, following the path given by the key.
    */
    PDFObject findValue(String key) {
        // An empty or null path is rejected rather than being treated as the root dictionary.
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException(strings[22]);
        }
        PDFObject value = dictionary;
        StringTokenizer st = new StringTokenizer(key, "");
        try {
            // Walks the key one token at a time: an array step parses the token as an index, while
            // a dictionary or stream step looks it up by name, the stream case using its own
            // dictionary.
            while (st.hasMoreTokens()) {
                String k = st.nextToken();
                // A missing intermediate entry ends the walk early, so the whole lookup returns
                // null instead of throwing.
                if (value == null) {
                    break;
                } else if (value instanceof PDFArray) {
                    value = ((PDFArray)value).get(Integer.parseInt(k));
                } else if (value instanceof PDFDictionary) {
                    value = ((PDFDictionary)value).get(k);
                } else if (value instanceof PDFStream) {
                    value = ((PDFStream)value).getDictionary().get(k);
                } else {
                    // Reaching a non-container value while tokens remain means the path goes
                    // through a leaf, which is rejected as an illegal key.
                    throw new IllegalArgumentException(strings[20]+key+"");
                }
            }
        } catch (NumberFormatException e) {
            // Raised when an array step gets a token that is not an integer.
            throw new IllegalArgumentException(strings[21]+key+"");
        }
        return value;
    }

    void setValue(String key,PDFObject obj) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException(strings[22]);
        }
        // Splits the key into its final component and the leading path; the parent is the root
        // dictionary when the leading path is empty, and otherwise the result of findValue.
        String k = key.substring(key.lastIndexOf("")+1);
        String startkey = key.substring(0,key.lastIndexOf("")+1);
        PDFObject value = (startkey.length() == 0 ? dictionary : findValue(startkey));
        try {
            if (value == null) {
                throw new IllegalArgumentException(strings[23]+key+"");
            } else if (value instanceof PDFArray) {
                PDFArray a = (PDFArray)value;
                int i = Integer.parseInt(k);
                // Arrays can only grow by one at the end: for size 3, index 3 appends, index 4
                // throws, and indexes 0 to 2 replace in place.
                if (i>a.size()) { throw new ArrayIndexOutOfBoundsException(a.size()); }
                if (i==a.size()) {
                    a.add(obj);
                } else if (obj == null) {
                    a.set(i, PDFObject.NULL);
                } else {
                    a.set(i,obj);
                }
            } else {
                if (value instanceof PDFStream) {
                    value = ((PDFStream)value).getDictionary();
                }
                // In a dictionary or stream dictionary, null removes the key and anything else
                // replaces it.
                if (obj == null) {
                    ((PDFDictionary)value).remove(k);
                } else {
                    ((PDFDictionary)value).put(k,obj);
                }
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(strings[24]+key+"");
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(strings[21]+key+"");
        }
    }

    /**
     * Key and message table built once when the class loads and indexed by position throughout the
     * class.
     */
    private static final String[] strings;
    static {
        strings = new String[] {
            decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
            decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
            decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
            decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")),
            decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars(""))
        };
    }
    
   /**
    * Convenience method to set the dictionary being used for
    * the current FormSignature
    */
    void setDictionary(PDFDictionary dictionary,FormSignature signature) {
        // Must be called before any accessor, since they all dereference this dictionary.
        this.dictionary = dictionary;
    }
    
    /**
     * Name, reason, contact info and location share the same shape: null removes the entry, and
     * anything else stores it as UCS text.
     */
    final void setName(String name) {
        if (name == null) {
            dictionary.remove(strings[2]);
        } else {
            dictionary.put(strings[2], new PDFString(name, TextEncoding.UCS));
        }
    }

    final String getName() {
        PDFString s = dictionary.getString(strings[2]);
        return s == null ? null : s.decode(TextEncoding.UCS);
    }

    final String getReason() {
        PDFString s = dictionary.getString(strings[0]);
        return s == null ? null : s.decode(TextEncoding.UCS);
    }

    final void setReason(String reason) {
        if (reason == null) {
            dictionary.remove(strings[0]);
        } else {
            dictionary.put(strings[0], new PDFString(reason, TextEncoding.UCS));
        }
    }

    final String getContactInfo() {
        PDFString s = dictionary.getString(strings[4]);
        return s == null ? null : s.decode(TextEncoding.UCS);
    }

    final void setContactInfo(String contactinfo) {
        if (contactinfo == null) {
            dictionary.remove(strings[4]);
        } else {
            dictionary.put(strings[4], new PDFString(contactinfo, TextEncoding.UCS));
        }
    }

    final String getLocation() {
        PDFString s = dictionary.getString(strings[3]);
        return s == null ? null : s.decode(TextEncoding.UCS);
    }

    final void setLocation(String location) {
        if (location == null) {
            dictionary.remove(strings[3]);
        } else {
            dictionary.put(strings[3], new PDFString(location, TextEncoding.UCS));
        }
    }

    Calendar getSignatureDate() {
        return PDFString.toCalendar(dictionary.getString("").decode(TextEncoding.PDF_2));
    }
    
    final void setSignatureDate(Calendar date) {
        dictionary.put("", new PDFString(date));
    }

    void setSizeEstimate(int size) {
        sizeEstimate = size;
    }

   /**
    * Returns the filter that should be set on the
    * FormSignature before signing.
    */
    public abstract String getFilter();

   /**
    * Returns the MessageDigest used by this handler
    */
    public abstract MessageDigest getMessageDigest();
    
   /**
    * Prepare the signature dictionary for signing with the
    * private key associated with <code>alias</code> within
    * the KeyStore <code>keystore</code>.
    */
    protected void prepareToSign(KeyStore keystore,String alias, char[] password) throws GeneralSecurityException {
        // Only sets up the standard entries by default; subclasses that override it should still
        // call this to keep those entries.
        setupDictionary();
    }
   
   /**
    * Returns the signature bytes.
    * @throws IOException if an error occurs while signing
    * @throws GeneralSecurityException if the data cannot be signed
    */
    public abstract byte[] sign() throws GeneralSecurityException,IOException;

    /**
    * Called before signing takes place to add the standard dictionary entries to
    * the form signature.
    */
    void setupDictionary() {

        // Writes the filter first, then creates empty nested dictionaries that later name and
        // numeric entries are placed into.
        putNameValue(strings[13], getFilter());

        putDictionaryValue(strings[19]);
        putDictionaryValue(strings[9]);
        putNameValue(strings[10], strings[15]);
        putNameValue(strings[14], PDF.VERSION);
        putNameValue(strings[10], strings[8]+PDF.VERSION);
        try {
            // If the version string does not parse as a number, the numeric version entry is
            // skipped rather than failing setup.
            putNumericValue(strings[18], Float.parseFloat(PDF.VERSION));
        } catch (Throwable e) { }

        try {    
            // Builds one text entry from several system properties joined with fixed separators.
            putTextStringValue(strings[11], System.getProperty(strings[7])+""+System.getProperty(strings[6])+
                    strings[12]+System.getProperty(strings[5])+""+System.getProperty(strings[17])+
                    ""+System.getProperty(strings[16]));
        } catch (Throwable t) {
            // Failing to read the system properties is not fatal
        }
    }

   /**
    * Returns the variables to reserve space for before signing. The default
    * implementation reserves the signature contents, filled with spaces and
    * sized from the size estimate or, if none was set, from a trial signature.
    * @throws GeneralSecurityException if an error occurs in preparing the variables.
    */
    public Map getVariables() throws GeneralSecurityException {
        Map map = new HashMap();
        // A positive estimate avoids a trial sign; otherwise a full sign() runs once just to
        // measure its length, and PKCS7 handlers add 80 bytes of slack.
        int l = sizeEstimate;
        if (l <= 0) {
            try {
                l = sign().length;
                if (this instanceof PKCS7SignatureHandler) {
                    l += 80;
                }
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
        }
        // Reserves two bytes per signature byte plus two, all spaces: a 1000-byte signature gives
        // a 2002-byte placeholder.
        byte[] hole = new byte[(l*2)+2];
        for (int i=0;i<hole.length;i++)
            hole[i] = 32;
        map.put(strings[1], hole);
        return map;
    }
    
   /**
    * Get the value of the given variable. The default implementation returns <i>null</i>.
    */
    public byte[] getVariable(String code) throws GeneralSecurityException {
        return null;
    }

 /**
  * Returns <i>true</i> if the variable at <i>path</i>
  * should be encrypted.
  */
    public boolean isVariableEncrypted(String path) {
        // Every path except the reserved contents entry from getVariables counts as encrypted.
        return !path.equals(strings[1]);
    }

   /**
    * Verify the signature of <code>data</code>
    */
    public abstract boolean verify(InputStream data) throws GeneralSecurityException,IOException;

   /**
    * Returns the names of the appearance layers of the signature.
    */
    public abstract String[] getLayerNames();

   /**
    * Returns the layer with the specified name.
    * @param name the layer name
    * @param s the PDFStyle object expected to be used to render the layer.
    */
    public abstract PDFCanvas getLayerAppearance(String name,PDFStyle s);

   /**
    * Hook for subclasses to adjust the output profile. The default
    * implementation does nothing.
    */
    void applyProfile(OutputProfile profile) {
    }
    
    /**
     * decodeString XORs each character in place with a repeating five-character key and returns
     * the interned result.
     */
    private static char[] toChars(String s){ char[] r=s.toCharArray();if(r.length<2){r[0]^='\\';}return r;}private static String decodeString(char[] r) {int x=r.length;for(int i=0; i < (x=x);i++){char[] t=r;int h=i; char c= t[h];char o;switch(i%5){case 0:o='%';break;case 1:o='q';break; case 2:o='\u001D';break; case 3:o='H';break;default: o='\\';} t[h] = (char)(c^o); }return new String(r).intern();}
}
