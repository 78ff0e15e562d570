package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.galteza.util.AESInputStream;
import org.galteza.util.AESOutputStream;
import org.galteza.util.ARC4InputStream;
import org.galteza.util.ARC4OutputStream;
import org.galteza.util.MD5;

/**
 * The standard password based security handler, using 40 or 128 bit RC4
 * or 128 bit AES encryption.
 */
public class StandardEncryptionHandler extends EncryptionHandler {

    private static final byte[] passwordPadding = new byte[] {};

    private static final byte[] extraBytes = new byte[] {};

    private String ownerPassword=null, userPassword = "";
    private int permissions;
    private int keyLength, version, revision;
    private transient byte[] encryptionKey;
    private boolean aesEncrypted;
    private boolean encryptStreams = true;
    private boolean encryptStrings = true;
    private boolean encryptEmbeddedFiles = true;
    private boolean encryptMetadata = true;
    private boolean authenticated;

    public static final int PRINT_NONE = 0;
    public static final int PRINT_LOWRES = 4;
    public static final int PRINT_HIGHRES = 2052;
    public static final int EXTRACT_NONE = 0;
    public static final int EXTRACT_ACCESSIBILITY = 512;
    public static final int EXTRACT_ALL = 528;
    public static final int CHANGE_NONE = 0;
    public static final int CHANGE_LAYOUT = 1024;
    public static final int CHANGE_FORMS = 256;
    public static final int CHANGE_ANNOTATIONS = 288;
    public static final int CHANGE_ALL = 1320;

    public StandardEncryptionHandler() {
        setAcrobat3Level(true, true, true, true);
        authenticated = true;
    }

    StandardEncryptionHandler(String password) {
        this();
        setUserPassword(password);
    }

    public boolean equals(Object o) {
        if(o instanceof StandardEncryptionHandler) {
            StandardEncryptionHandler e = (StandardEncryptionHandler)o;
            return Arrays.equals(encryptionKey, e.encryptionKey) && e.aesEncrypted==aesEncrypted;
        }
        return false;
    }

    public Object clone() {
        StandardEncryptionHandler e = (StandardEncryptionHandler) super.clone();
        if(encryptionKey!=null) {
            e.encryptionKey = new byte[encryptionKey.length];
            System.arraycopy(encryptionKey, 0, e.encryptionKey, 0, encryptionKey.length);
        }
        return e;
    }

    /**
     * Set the owner password (the "master" password). A <code>null</code>
     * value is treated as the empty string.
     */
    public void setOwnerPassword(String password) {
        markChanged();
        if(password==null)
            password = "";
        ownerPassword = password;
    }

    /**
     * Set the user password (required to view the document). This defaults
     * to the empty string, which means that by default, anyone can view the
     * document.
     */
    public void setUserPassword(String password) {
        markChanged();
        if(password==null)
            password = "";
        userPassword = password;
    }

    /**
     * Set the the document security level to an Acrobat 3-compatible security level
     * using 40 bit RC4.
     * @param printing sets permission bit 0x0004
     * @param extraction sets permission bit 0x0010
     * @param changesOK sets permission bit 0x0008
     * @param notesOK sets permission bit 0x0020
     */
    public void setAcrobat3Level(boolean printing, boolean extraction, boolean changesOK, boolean notesOK) {
        markChanged();
        version = 1;
        revision = 2;
        aesEncrypted = false;
        encryptMetadata = true;
        permissions = (printing ? 0x0004 : 0) +
                      (notesOK ? 0x0020 : 0) +
                      (changesOK ? 0x0008 : 0) +
                      (extraction ? 0x0010 : 0);
    }


    /**
     * Set the the document security level to an Acrobat 5-compatible security level
     * using 128 bit RC4.
     * @param printingBits One or more of the <code>PRINT_x</code> constants
     * @param changeBits One or more of the <code>CHANGE_x</code> constants
     * @param extractBits One or more of the <code>EXTRACT_x</code> constants
     */
    public void setAcrobat5Level(int printingBits, int extractBits, int changeBits) {
        markChanged();
        version = 2;
        revision = 3;
        aesEncrypted = false;
        encryptMetadata = true;
        permissions = printingBits & 0xF3C | extractBits & 0xF3C | changeBits & 0xF3C;
    }

    /**
     * Set the the document security level to an Acrobat 6-compatible security level
     * using 128 bit RC4.
     * <p>
     * If the <code>encryptMetadata</code> parameter is set to <code>false</code>,
     * the document's Metadata is not encrypted.
     * @param printingBits One or more of the <code>PRINT_x</code> constants
     * @param changeBits One or more of the <code>CHANGE_x</code> constants
     * @param extractBits One or more of the <code>EXTRACT_x</code> constants
     * @param encryptMetadata If set false, metadata is not encrypted
     */
    public void setAcrobat6Level(int printingBits, int extractBits, int changeBits, boolean encryptMetadata) {
        setAcrobat5Level(printingBits, extractBits, changeBits);
        if(!encryptMetadata) {
            version = 4;
            revision = 4;
            this.encryptMetadata = false;
        }
    }

    /**
     * Set the the document security level to an Acrobat 7-compatible security level
     * using 128 bit AES.
     * @param printingBits One or more of the <code>PRINT_x</code> constants
     * @param changeBits One or more of the <code>CHANGE_x</code> constants
     * @param extractBits One or more of the <code>EXTRACT_x</code> constants
     * @param encryptMetadata If set false, metadata is not encrypted
     * @throws NoSuchAlgorithmException if the required cipher is not available
     */
    public void setAcrobat7Level(int printingBits, int extractBits, int changeBits, boolean encryptMetadata) throws NoSuchAlgorithmException {
        markChanged();
        try {
            Cipher.getInstance(strings[1]);
        } catch(Throwable t) {
            throw new NoSuchAlgorithmException(strings[0] + t.toString());
        }

        setAcrobat5Level(printingBits, extractBits, changeBits);
        version = 4;
        revision = 4;
        this.encryptMetadata = encryptMetadata;
        aesEncrypted = true;
    }

    /**
     * Return the version of the standard security handler - 1, 2 or 4.
     */
    public int getVersion() {
        return version;
    }

    /**
     * True if 128 bit AES encryption is used
     */
    boolean isAesEncrypted() {
        return aesEncrypted;
    }

    /**
     * Return true if streams are encrypted (this is the default).
     */
    public boolean isStreamEncrypted() {
        return encryptStreams;
    }

    /**
     * Return true if strings are encrypted (this is the default).
     */
    public boolean isStringEncrypted() {
        return encryptStrings;
    }

    /**
     * Return true if embedded files are encrypted (this is the default).
     */
    public boolean isEmbeddedFileEncrypted() {
        return encryptEmbeddedFiles;
    }

    /**
     * Return true if document Metadata is encrypted (this is the default).
     */
    public boolean isMetadataEncrypted() {
        return encryptMetadata;
    }

    /**
     * Return a bit mask of the change permissions for this document.
     * @return an integer consisting of a logical "or" of the permission bits
     * described in the <code>CHANGE</code> constants
     */
    public int getChange() {
        int change = (permissions & (CHANGE_ALL | CHANGE_LAYOUT));
        if(revision==2 && (change & 0xFF)==0)
            change = 0;     // Revision 2: no change bits in the low byte means no change rights
        return change;
    }

    /**
     * Return a bit mask of the extraction permissions for this document.
     * @return an integer consisting of a logical "or" of the permission bits
     * described in the <code>EXTRACT</code> constants
     */
    public int getExtract() {
        return permissions & (EXTRACT_ALL | EXTRACT_ACCESSIBILITY);
    }

    /**
     * Return a bit mask of the printing permissions for this document.
     * @return an integer consisting of a logical "or" of the permission bits
     * described in the <code>PRINT</code> constants
     */
    public int getPrint() {
        return permissions & (PRINT_LOWRES | PRINT_HIGHRES);
    }

    /**
     * Return true if the named right is granted. <code>right</code> is
     * one of the static String variables in EncryptionHandler.
     */
    public boolean hasRight(String right) {
        if(right==strings[21])
            return getPrint() != PRINT_NONE;
        else if(right==strings[20])
            return getExtract() == EXTRACT_ALL;
        else if(right==strings[23])
            return getChange() == CHANGE_ALL || getChange() == CHANGE_LAYOUT;
        else if(right==strings[24])
            return authenticated || (revision>=4 && strings[22].equals(getNameValue(strings[8])));
        else
            return true;
    }

    public String getFilterName() {
        return strings[3];
    }

    public String getSubFilterName() {
        return null;
    }

    public String getDescription() {
        return (getVersion() == 1 ? strings[28] : strings[27]) + (isAesEncrypted() ? strings[29] : strings[26]);
    }

    public boolean isRequired() {
        return (ownerPassword != null && ownerPassword.length() != 0) ||
               (userPassword != null && userPassword.length() != 0) ||
               (version == 1 && permissions != 0x3C) ||
               ((version == 2 || version == 4) && permissions != (PRINT_HIGHRES | CHANGE_LAYOUT | CHANGE_ALL | EXTRACT_ALL)) ||
               (version == 4 && !encryptMetadata);
    }

    private byte[] computeObjectKey(int objectnum, int generation) {
        MD5 md5 = new MD5();
        md5.update(encryptionKey);
        md5.update(objectnum & 0xFF);
        md5.update((objectnum>>8) & 0xFF);
        md5.update((objectnum>>16) & 0xFF);
        md5.update(generation & 0xFF);
        md5.update((generation>>8) & 0xFF);
        if(aesEncrypted)
            md5.update(extraBytes);
        return md5.getValue();
    }

    /*
     * Return decrypted length of stream: unchanged for RC4, unknown (-1)
     * for AES.
     */
    public int getDecryptedStreamLength(final int length) {
        return aesEncrypted ? -1 : length;
    }

    /*
     * Return encrypted length of stream: unchanged for RC4, for AES
     * padded to the 16-byte block size plus one extra block.
     */
    public int getEncryptedStreamLength(final int length) {
        return !aesEncrypted ? length : (length + 32 - (length % 16));
    }

    public OutputStream getEncryptionStream(OutputStream out, int objectnum, int generation) {
        if(!authenticated)
            throw new IllegalStateException(strings[2]);

        final int keyLen = Math.min(16, keyLength + 5);
        byte[] key = computeObjectKey(objectnum, generation);
        try {
            if(aesEncrypted)
                return new AESOutputStream(out, key, 0, keyLen);
            else
                return new ARC4OutputStream(out, key, 0, keyLen);
        } catch(Exception e) {
            throw PDFObject.wrapException(e);
        }
    }

    public InputStream getDecryptionStream(InputStream in, int objectnum, int generation) {
        if(!authenticated)
            throw new IllegalStateException(strings[2]);

        final int keyLen = Math.min(16, keyLength + 5);
        byte[] key = computeObjectKey(objectnum, generation);
        try {
            if(aesEncrypted)
                return new AESInputStream(in, key, 0, keyLen);
            else
                return new ARC4InputStream(in, key, 0, keyLen);
        } catch(Exception e) {
            throw PDFObject.wrapException(e);
        }
    }

    /**
     * Prepare the EncryptionHandler that the document is about to be decrypted
     */
    public void prepareToDecrypt() throws IOException {
        byte[] ownerValue = getStringValue("");
        byte[] userValue  = getStringValue("");
        this.permissions   = (int)getNumericValue("");
        this.version = (int)getNumericValue("");
        this.revision = (int)getNumericValue("");
        aesEncrypted = (revision >= 4 && strings[5].equals(getNameValue(strings[14])));
        float l = getNumericValue(strings[4]);
        keyLength = (Float.isNaN(l) ? 40 : (int)l)/8;
        if(revision==4) {   
            encryptMetadata = !containsKey(strings[16]) || getBooleanValue(strings[16]);
            encryptStrings = containsKey(strings[19]) && !strings[10].equals(getNameValue(strings[19]));
            encryptStreams = containsKey(strings[17]) && !strings[10].equals(getNameValue(strings[17]));
            encryptEmbeddedFiles = containsKey(strings[18]) && !strings[10].equals(getNameValue(strings[18]));
        }

        byte[] v2;

        if(revision==2)
            v2 = computeUserValue(userPassword, ownerValue);
        else
            v2 = computeUserValueRevision3(userPassword, ownerValue);

        boolean same = true;
        for(int i=0;i<(revision==2?32:16);i++) {
            if(userValue[i] != v2[i])
                same = false;
        }
        if(same) {
            encryptionKey = computeFileKey(userPassword, ownerValue);
            authenticated = true;
        } else {
            // Try the supplied password as the owner password
            ownerPassword = userPassword;
            userPassword = null;
            byte[] a = computeBaseKey(ownerPassword);
            if(revision==2) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                ARC4OutputStream rc4 = new ARC4OutputStream(output, a);
                try {
                    rc4.write(ownerValue);
                    rc4.close();
                } catch(Exception e) {
                    // ByteArrayOutputStream doesn't have exceptions
                }
                a = output.toByteArray();
            } else {
                byte[] result = ownerValue;
                byte[] tempKey = new byte[a.length];

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                for (int i = 19; i >= 0; i--) {
                  output.reset();
                  for (int j = 0; j < tempKey.length; j++)
                    tempKey[j] = (byte) (a[j] ^ (byte) i);
                  ARC4OutputStream rc4 = new ARC4OutputStream(output, tempKey);
                  rc4.write(result);
                  rc4.close();
                  result = output.toByteArray();
                }

                a = result;
            }
            userPassword = PDFObject.bytesToString(a);

            if(revision==2)
                v2 = computeUserValue(userPassword, ownerValue);
            else
                v2 = computeUserValueRevision3(userPassword, ownerValue);

            same = true;
            for(int i=0;same && i<(revision==2?32:16);i++) {
                if(userValue[i] != v2[i])
                    same = false;
            }

            if(same) {
                encryptionKey = computeFileKey(userPassword, ownerValue);
                authenticated = true;
            } else if(ownerPassword.length()!=0) {
                // Finally try an empty user password
                userPassword = "";
                if(revision==2)
                    v2 = computeUserValue(userPassword, ownerValue);
                else
                    v2 = computeUserValueRevision3(userPassword, ownerValue);

                same = true;
                for(int i=0;same && i<(revision==2?32:16);i++) {
                    if(userValue[i] != v2[i])
                        same = false;
                }
                if(same) {
                    encryptionKey = computeFileKey(userPassword, ownerValue);
                    authenticated = true;
                }
            }
            if(!same) {
                authenticated = false;
                throw new PasswordException(strings[25]);
            }
        }
    }

    public void prepareToEncrypt() throws IOException {
        if(!authenticated)
            return;
        permissions &= (version==1 ? 0x3C : (CHANGE_ALL | CHANGE_LAYOUT | EXTRACT_ALL | PRINT_HIGHRES));
        permissions |= (version==1 ? 0xFFFFFFC0 : 0xFFFFF0C0);
        keyLength = (version==1 ? 5 : 16);
        byte[] ownervalue = computeUserPasswordValue(ownerPassword==null ? userPassword : ownerPassword, userPassword);
        byte[] uservalue  = (revision==2 ? computeUserValue(userPassword, ownervalue) : computeUserValueRevision3(userPassword, ownervalue));
        encryptionKey = computeFileKey(userPassword, ownervalue);

        putNameValue(strings[9], getFilterName());
        putNumericValue(strings[4], keyLength*8);
        putNumericValue("", version);
        putNumericValue("", revision);
        putStringValue("", uservalue);
        putStringValue("", ownervalue);
        putNumericValue("", permissions);
        if(revision==4) {
            putNameValue(strings[17], encryptStreams ? strings[12] : strings[10]);
            putNameValue(strings[19], encryptStrings ? strings[12] : strings[10]);
            putNameValue(strings[18], encryptEmbeddedFiles ? strings[12] : strings[10]);
            putBooleanValue(strings[16], encryptMetadata);
            putDictionaryValue(strings[15]);
            putDictionaryValue(strings[7]);
            putNumericValue(strings[11], 128f);
            putNameValue(strings[14], aesEncrypted ? strings[5] : strings[13]);
            putNameValue(strings[8], strings[6]);
        }
    }
    public void finishedEncrypt() {
    }
    public void finishedDecrypt() {
    }

/**
 * Compute the file encryption key.
 */
    private byte[] computeFileKey(String userPassword, byte[] ownerValue) {
        byte[] paddedbytes = padPassword(userPassword);
        // initialize MD5 hash object
        MD5 md5;
        md5 = new MD5();

        // pass the padded password
        md5.update(paddedbytes);

        // pass the owner key
        md5.update(ownerValue);

        // pass the permissions (padded to 4 bytes, low byte first)
        for(int i=0; i<4; i++)
        {
            byte[] permissionBytes = new byte[1];
            permissionBytes[0] = (byte)((permissions >> (i*8)) & 0xff);
            md5.update(permissionBytes);
        }

        // pass in the file id from the trailer dictionary
        if(getFileId() != null)
            md5.update(getFileId());

        // Revision 4 with unencrypted metadata: add four 0xFF bytes
        if(revision > 3) {
            if(!encryptMetadata) {
                md5.update(0xff);
                md5.update(0xff);
                md5.update(0xff);
                md5.update(0xff);
            }
        }

        // for revision 3 and up, rehash fifty times
        if(revision > 2) {
            for(int j=0; j<50; j++) {
                byte[] value = md5.getValue();
                md5.reset();
                md5.update(value);
            }
        }

        byte[] mdbytes = md5.getValue();
        byte[] key = new byte[keyLength];
        System.arraycopy(mdbytes, 0, key, 0, key.length);

        return key;
    }


    private byte[] padPassword(String password) {
        byte[] paddedbytes = new byte[32];
        int i=0;
        // copy the password into the array, at most 32 bytes
        for(i=0; i<password.length() && i<32; i++)
        {
            paddedbytes[i] = (byte)password.charAt(i);
        }

        // pad the array with the standard padding bytes
        for(; i<32; i++)
        {
            paddedbytes[i] = passwordPadding[i-password.length()];
        }
        return paddedbytes;
    }

    private byte[] computeUserPasswordValue(String ownerPassword, String userPassword)
        throws IOException
    {
        byte[] passbytes = computeBaseKey(ownerPassword);
        return encryptPassword(passbytes, userPassword);
    }

    private byte[] computeBaseKey(String password)
        throws IOException
    {
        byte[] paddedbytes = padPassword(password);

        MD5 md5;
        md5 = new MD5();

        md5.update(paddedbytes);

        if(revision > 2) {
            for(int j=0; j<50; j++) {
                byte[] value = md5.getValue();
                md5.reset();
                md5.update(value);
            }
        }

        byte[] mdbytes = md5.getValue();
        byte[] key = new byte[keyLength];
        System.arraycopy(mdbytes, 0, key, 0, key.length);
        return key;
    }


    private byte[] encryptPassword(byte[] key, String password) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        ARC4OutputStream rc4 = new ARC4OutputStream(output, key);
        rc4.write(padPassword(password));
        rc4.close();

        if(revision > 2) {
            byte[] tempKey = new byte[key.length];
            for(int i=1; i<20; i++) {
                byte[] intermediate = output.toByteArray();
                output.reset();
                for(int j=0; j<tempKey.length; j++)
                    tempKey[j] = (byte)(key[j] ^ (byte)i);

                rc4 = new ARC4OutputStream(output, tempKey);
                rc4.write(intermediate);
                rc4.close();
            }
        }

        byte[] ret = output.toByteArray();

        return ret;
    }

    private byte[] computeUserValue(String userPassword, byte[] ownerValue)
        throws IOException
    {
        byte[] key = computeFileKey(userPassword, ownerValue);

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        ARC4OutputStream rc4 = new ARC4OutputStream(output, key);
        rc4.write(passwordPadding);
        rc4.close();

        byte[] ret = output.toByteArray();
        return ret;
    }


    private byte[] computeUserValueRevision3(String userPassword, byte[] ownerValue) throws IOException
    {
        byte[] key = computeFileKey(userPassword, ownerValue);

        MD5 md5;
        md5 = new MD5();
        md5.update(passwordPadding);
        if(getFileId() != null)
            md5.update(getFileId());

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        ARC4OutputStream rc4 = new ARC4OutputStream(output, key);
        rc4.write(md5.getValue());
        rc4.close();

        byte[] tempKey = new byte[key.length];
        for(int i=1; i<20; i++) {
            byte[] intermediate = output.toByteArray();
            output.reset();
            for(int j=0; j<tempKey.length; j++)
                tempKey[j] = (byte)(key[j] ^ (byte)i);

            rc4 = new ARC4OutputStream(output, tempKey);
            rc4.write(intermediate);
            rc4.close();
        }

        byte[] ret = new byte[32];
        System.arraycopy(output.toByteArray(), 0, ret, 0, 16);

        return ret;
    }

    void enableEncryptionFeatures(OutputProfile p) {
        p.clearFeature(OutputProfile.Feature.NonStandardEncryption);
        p.addFeature(OutputProfile.Feature.Encryption);
        if(getVersion() == 2)
            p.addFeature(OutputProfile.Feature.Acrobat5Encryption);
        else if(getVersion() == 4)
            p.addFeature(OutputProfile.Feature.Acrobat6Encryption);
        if(isAesEncrypted())
            p.addFeature(OutputProfile.Feature.AESEncryption);
    }
    private static char[] toCharArrayXor(String s) {
        char[] c = s.toCharArray();
        if(c.length < 2)
            c[0] ^= 7;
        return c;
    }

    private static String decodeString(char[] c) {
        for(int i=0,il=c.length;i<il;i++) {
            c[i] = (char)(c[i] ^ ((i%5==0)?22:(i%5==1)?26:(i%5==2)?58:(i%5==3)?90:7));
        }
        return (new String(c)).intern();
    }

    private static final String[] strings = new String[] {
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor("")),
         decodeString(toCharArrayXor(""))
    };

}
