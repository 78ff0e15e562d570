package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.galteza.util.AESInputStream;
import org.galteza.util.AESOutputStream;
import org.galteza.util.ARC4InputStream;
import org.galteza.util.ARC4OutputStream;
import org.galteza.util.asn1.ASN1InputStream;
import org.galteza.util.asn1.ASN1Oid;
import org.galteza.util.asn1.ASN1String;
import org.galteza.util.asn1.ContentInfo;
import org.galteza.util.asn1.EnvelopedData;
import org.galteza.util.asn1.RecipientInfo;

/**
 * <p>An <code>EncryptionHandler</code> implementation for
 * public-key (a.k.a. certificate-based) encryption.</p>
 *
 * <p>When encrypting, the encrypted file will
 * be accessible only using one of the certificates provided
 * to the <code>PublicKeyEncryptionHandler</code>.</p>
 */
public class PublicKeyEncryptionHandler extends EncryptionHandler {

    private KeyStore keyStore;
    private transient char[] password; // not persisted
    private List<Object> recipients;
    private int permissions, keyLength, version, revision;
    private boolean encryptMetadata, useAes;
    private boolean decrypting;
    private transient byte[] fileKey;
    private ARC4OutputStream rc4Stream;

    /**
     * Salt appended to the object key digest when AES is used
     */
    private static final byte[] aesSalt = new byte[] { 0x73, 0x41, 0x6C, 0x54 };

    /**
     * Create an unkeyed <code>PublicKeyEncryptionHandler</code> for reading.
     * The document can be decrypted by
     * {@link #setDecryptionKey calling setDecryptionKey()} with suitable parameters before use.
     */
    public PublicKeyEncryptionHandler() {
        decrypting = true;
        useAes = false;
    }

    /**
     * Create a <code>PublicKeyEncryptionHandler</code> for reading, which decrypts the document
     * using a matching private key from the provided KeyStore and <code>password</code>.
     */
    public PublicKeyEncryptionHandler(KeyStore keyStore, String alias, char[] password) throws GeneralSecurityException {
        this();
        setDecryptionKey(keyStore, alias, password);
    }

    /**
     * Create a new <code>PublicKeyEncryptionHandler</code> for writing.
     * Versions 5 and 6 use 128-bit RC4 encryption for the contents, versions 7 and 8
     * use 128-bit AES encryption.
     *
     * @param acrobatVersion the minimum version of Acrobat Reader which should be able to read
     * this file. This must be 5, 6, 7 or 8.
     * @throws IllegalArgumentException if <code>acrobatVersion</code> isn't one of 5, 6, 7 or 8,
     * or if AES is required but not available.
     */
    public PublicKeyEncryptionHandler(int acrobatVersion) {
        // Version 2 produces the adbe.pkcs7.s4 subfilter, with Recipients at the top level.
        // Version 4 produces adbe.pkcs7.s5, with Recipients inside the default crypt filter.
        if (acrobatVersion == 5) {
            this.version = 2;
            this.useAes = false;
            this.revision = 131095;
        } else if (acrobatVersion == 6) {
            this.version = 4;
            useAes = false;
            revision = 131102;
        } else if (acrobatVersion == 7 || acrobatVersion == 8) {
            this.version = 4;
            try {
                // Probing for AES here makes a missing cipher fail at construction rather than
                // when the first stream is opened.
                Cipher.getInstance("AES");
                this.useAes = true;
            } catch (Exception e) {
               throw new IllegalArgumentException("AES cipher not available", e);
            }
            this.revision = 131102;
        } else {
            throw new IllegalArgumentException("Acrobat version must be 5, 6, 7 or 8");
        }
        decrypting = false;
        keyLength = 16;
        encryptMetadata = true;
        recipients = new ArrayList<Object>(1);
    }

    /**
     * If this <code>PublicKeyEncryptionHandler</code> is being used for writing, specify whether
     * the document's metadata is to be encrypted. Calling this method sets the encryption
     * version to 4.
     * @param encryptMetadata if <code>true</code>, document metadata will be encrypted.
     * @see #isMetadataEncrypted isMetadataEncrypted()
     * @throws IllegalStateException if the document isn't being used to encrypt
     */
    public void setEncryptedMetadata(boolean encryptMetadata) {
        if (decrypting) {
            throw new IllegalStateException("This method can only be called when encrypting");
        }
        this.encryptMetadata = encryptMetadata;
        // This switches any handler, including one built for version 5, to the adbe.pkcs7.s5
        // layout with a crypt filter.
        this.version = 4;
    }

    /**
     * If this <code>PublicKeyEncryptionHandler</code> is being used for reading, specify a KeyStore
     * to retrieve keys from, and the password for those keys.
     * @throws IllegalStateException if this is being used to write PDFs
     */
    public void setDecryptionKey(KeyStore keyStore, String alias, char[] password) throws GeneralSecurityException {
        if (decrypting == false) {
            throw new IllegalStateException("This method can only be called when decrypting");
        }
        this.keyStore = keyStore;
        if (password == null) {
            this.password = null;
        } else {
            // The password is copied, so later changes to the caller's array do not affect this
            // handler. The copy is cleared in finishedDecrypt.
            this.password = new char[password.length];
            System.arraycopy(password, 0, this.password, 0, password.length);
        }
    }

    /**
     * <p>Add a recipient when encrypting, with the change, extract and print rights
     * to be granted to that recipient.</p>
     *
     * <p>Each recipient may have a different set of rights.</p>
     *
     * @throws IllegalStateException if this handler is being used for decryption
     */
    public void addRecipient(X509Certificate recipient, int change, int extract, int print) {
        // markChanged runs before the state check, so it happens even when this method throws.
        markChanged();
        if (decrypting) {
            throw new IllegalStateException("Cannot add recipients to decryption handler");
        }
        // The three rights are masked with 0xf3c and OR-ed into one value, so only their union is
        // kept per recipient.
        recipients.add(new Object[] { recipient, Integer.valueOf((change & 0xf3c) | (extract & 0xf3c) | (print & 0xf3c)) });
    }

    /**
     * The permissions are assigned only in prepareToDecrypt, so on a handler used for writing
     * these getters return 0.
     */
    public int getChange() {
        return permissions & 0x528;
    }

    public int getExtract() {
        return permissions & 0x210;
    }

    public int getPrint() {
        return permissions & 0x804;
    }

    @Override
    public boolean hasRight(String right) {
        if ("Print".equals(right)) {
            return getPrint() != 0;
        } else if ("Extract".equals(right)) {
            // Extract needs both bits of 0x210. Assemble needs all of 0x528, or exactly 0x400
            // within that mask.
            return getExtract() == 0x210;
        } else if ("Assemble".equals(right)) {
            return getChange() == 0x528 || getChange() == 0x400;
        }
        return super.hasRight(right);
    }

    @Override
    public String getFilterName() {
        return "Adobe.PubSec";
    }

    @Override
    public String getSubFilterName() {
        // Returns null for reading, so prepareToEncrypt must only run on a handler built for
        // writing.
        if (decrypting) {
            return null;
        } else {
            return version == 2 ? "adbe.pkcs7.s4" : "adbe.pkcs7.s5";
        }
    }

    public String getDescription() {
        return"128-bit "+(useAes? "AES" : "RC4");
    }

    @Override
    public boolean isRequired() {
        // An encrypting handler with no recipients reports that encryption is not required.
        return decrypting==false && recipients.size() > 0;
    }

    @Override
    public boolean isMetadataEncrypted() {
        return encryptMetadata;
    }

    @Override
    public int getEncryptedStreamLength(int length) {
        // AES output is the input rounded up to the next 16-byte block plus one more block. For
        // example, 20 becomes 20 + 32 - 4 = 48, 16 becomes 48, and 0 becomes 32.
        return useAes ? (length + 32 - length % 16) : length;
    }

    /**
     * Hashes the file key, then the low three bytes of the object number and the low two bytes of
     * the generation, least significant first, then the salt when AES is used. Object 0x012345
     * with generation 0 hashes as 45 23 01 00 00.
     */
    private byte[] computeObjectKey(int num, int gen) throws NoSuchAlgorithmException {
        byte[] b = new byte[5];
        b[0] = (byte) (num & 0xff);
        b[1] = (byte) ((num >> 8) & 0xff);
        b[2] = (byte) ((num >> 16) & 0xff);
        b[3] = (byte) (gen & 0xff);
        b[4] = (byte) ((gen >> 8) & 0xff);
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(fileKey);
        md.update(b);
        if (useAes) {
            md.update(aesSalt);
        }
        return md.digest();
    }

    @Override
    public OutputStream getEncryptionStream(OutputStream out, int num, int gen) {
        if (decrypting) {
            throw new IllegalStateException("This filter can only be used for decryption");
        }
        // Per-object key length is the file key length plus five, capped at 16 because the MD5
        // object key is only 16 bytes. For example, a 16-byte file key gives 16 and a 5-byte one
        // gives 10.
        int keyLength = Math.min(16, this.keyLength + 5);
        try {
            byte[] key = computeObjectKey(num, gen);
            if (useAes) {
                return new AESOutputStream(out, key, 0, keyLength);
            } else {
                // The RC4 stream is created once and reset for each object
                if (rc4Stream == null) {
                    rc4Stream = new ARC4OutputStream(null, null);
                }
                rc4Stream.reset(out, key, 0, keyLength);
                return rc4Stream;
            }
        } catch (Exception e) {
            throw PDFObject.wrapException(e);
        }
    }

    @Override
    public InputStream getDecryptionStream(InputStream in, int num, int gen) {
        if (decrypting == false) {
            throw new IllegalStateException("This filter can only be used for encryption");
        }
        int keyLength = Math.min(16, this.keyLength + 5);
        try {
            byte[] key = computeObjectKey(num, gen);
            if (useAes) {
                return new AESInputStream(in, key, 0, keyLength);
            } else {
                return new ARC4InputStream(in, key, 0, keyLength);
            }
        } catch (Exception e) {
            throw PDFObject.wrapException(e);
        }
    }

    @Override
    public void prepareToDecrypt() throws IOException {
        version = (int) getNumericValue("V");
        revision = (int) getNumericValue("R");
        String subFilter = containsKey("SubFilter") ? getNameValue("SubFilter") : null;
        // With no Length entry the value reads as NaN and 40 bits, or 5 bytes, is used.
        int keyLength = Float.isNaN(getNumericValue("Length")) ? 40 : (int) getNumericValue("Length");
        this.keyLength = keyLength / 8;
        PDFArray recipients;
        // The s3 and s4 subfilters keep Recipients at the top level and always use RC4 with
        // encrypted metadata. Every other subfilter reads them from the crypt filter named by
        // StmF.
        if ("adbe.pkcs7.s3".equals(subFilter) || "adbe.pkcs7.s4".equals(subFilter)) {
            recipients = getRoot().getArray("Recipients");
            encryptMetadata = true;
            useAes = false;
        } else {
            String cryptFilterName = getRoot().getName("StmF").getValue();
            PDFDictionary cryptFilter = getRoot().getDictionary("CF").getDictionary(cryptFilterName);
            recipients = cryptFilter.getArray("Recipients");
            encryptMetadata = cryptFilter.has("EncryptMetadata") ? cryptFilter.getBoolean("EncryptMetadata").booleanValue() : true;
            String cfm = cryptFilter.has("CFM") ? cryptFilter.getName("CFM").getValue() : "None";
            // Any CFM other than AESV2 leaves useAes as it was.
            if (cfm.equals("AESV2")) {
                useAes = true;
            }
            // A Length in the crypt filter overrides the top-level Length. For example, 128
            // becomes 16 bytes.
            if (cryptFilter.has("Length")) {
                this.keyLength = cryptFilter.getNumber("Length").intValue() / 8;
            }
        }
        // Get a list of X500Principal and Serial numbers
        List<X500Principal> issuers = new ArrayList<X500Principal>();
        List<BigInteger> serials = new ArrayList<BigInteger>();
        for (int i=0;i<recipients.size();i++) {
            PDFString bytes = recipients.getString(i);
            byte[] b = bytes.getBytes();
            try {
                collectRecipients(b, issuers, serials);
            } catch (Exception e) {}
        }

        // A subclass can refuse here before any KeyStore is needed. The arrays hold only entries
        // that parsed.
        if (!chooseRecipient(issuers.toArray(new X500Principal[0]), serials.toArray(new BigInteger[0]))) {
            throw new PasswordException("No valid recipient specified");
        }
        if (keyStore == null) {
            throw new PasswordException("KeyStore not specified");
        }
        byte[] key = null;
        // The first entry that yields a key sets the permissions and stops the loop. Later entries
        // are still hashed below.
        for (int i=0;i<recipients.size();i++) {
            PDFString s = recipients.getString(i);
            byte[] b = s.getBytes();
            try {
                key = decryptContentKey(new ByteArrayInputStream(b), keyStore, password);
            } catch (GeneralSecurityException e) {
                IOException e2 = new IOException("SecurityException while decrypting");
                e2.initCause(e);
                throw e2;
            }
            if (key != null) {
                // Bytes 20 to 23 of the decrypted content hold the permissions as a big-endian int
                // after the 20-byte seed, matching the layout written in prepareToEncrypt.
                int acl = (key[23] & 0xff) + ((key[22] & 0xff) << 8) + ((key[21] & 0xff) << 16) + ((key[20] & 0xff) << 24);
                permissions = acl;
                break;
            }
        }
        if (key == null) {
            throw new PasswordException("Recipient is not listed or key is invalid");
        }

        // Derive the file key from the 20-byte seed, every recipient entry and,
        // if metadata is not encrypted, four 0xFF bytes
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            throw PDFObject.wrapException(e);
        }
        // Only the first 20 bytes, the seed, are hashed here. The permission bytes are not part of
        // the file key.
        sha1.update(key, 0, 20);
        for (int i=0;i<recipients.size();i++) {
            sha1.update(recipients.getString(i).getBytes());
        }
        // Four 0xFF bytes are appended when metadata is left unencrypted.
        if (!encryptMetadata) {
            sha1.update((byte) 255);
            sha1.update((byte) 255);
            sha1.update((byte) 255);
            sha1.update((byte) 255);
        }
        byte[] sha1digest = sha1.digest();
        // The file key is the leading keyLength bytes of the 20-byte SHA-1 digest. For example,
        // 128 bits gives the first 16 bytes.
        fileKey = new byte[this.keyLength];
        System.arraycopy(sha1digest, 0, fileKey, 0, fileKey.length);
    }

    /**
     * Examine the information about the recipients of the document.
     * This can be overridden to decide whether decryption will be attempted at all.
     * It's called from the {@link #prepareToDecrypt} method, and if it returns <code>false</code>
     * a {@link PasswordException} is thrown.
     * <P>There are two arrays given, each the same length representing the issuer and
     * the serial number of a given recipient respectively.
     *
     * @param issuer the <code>X500Principal</code>s associated with each recipient key.
     * @param serial the serial numbers associated with each recipient key.
     */
    protected boolean chooseRecipient(X500Principal[] issuer, BigInteger[] serial) {
        return true;
    }

	@Override
	public void prepareToEncrypt() throws IOException {
        putNameValue("Filter", getFilterName());
        putNameValue("SubFilter", getSubFilterName());
        putNumericValue("Length", keyLength * 8);
        putNumericValue("V", version);
        putNumericValue("R", revision);

        // Compute the recipient array, and collate the recipient entries into the main sha1 hash
        // of the file key.
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            throw PDFObject.wrapException(e);
        }
        // The first step of generating the key is to generate a random 20-byte seed.
        // The same 20 bytes are used for all recipients.
        SecureRandom rand = new SecureRandom();
        byte[] fileCode = new byte[20];
        rand.nextBytes(fileCode);
        sha1.update(fileCode);
        PDFArray array = new PDFArray(recipients.size());
        for (int i=0;i<recipients.size();i++) {
        	Object[] pair = (Object[]) recipients.get(i);
        	X509Certificate certificate = (X509Certificate) pair[0];
        	// Mask the permissions and set the bits that are always required
        	int perm = ((Integer) pair[1]).intValue();
        	// Bits outside 0xf3f are dropped and 0xc3 is always set. For example, a stored value
        	// of 0x004 becomes 0xc7, written as 00 00 00 C7.
        	perm = (perm & 0xf3f) | 0xc3;
        	// Permissions are stored as a 4-byte big-endian number after the seed
        	byte[] key = new byte[24];
        	System.arraycopy(fileCode, 0, key, 0, fileCode.length);
        	key[23] = (byte) (perm & 255);
        	key[22] = (byte) ((perm >> 8) & 255);
        	key[21] = (byte) ((perm >> 16) & 255);
        	key[20] = (byte) ((perm >> 24) & 255);
        	try {
    	        byte[] certBytes = wrapKeyForCertificate(key, certificate);
        		PDFString bytes = new PDFString(certBytes);
        		bytes.setHex(true);
        		array.add(bytes);
    	        sha1.update(certBytes);
            } catch (GeneralSecurityException e) {
                IOException e2 = new IOException("Error Encrypting");
                e2.initCause(e);
                throw e2;
            }
        }
        // This check must match the branch in prepareToDecrypt, which reads top-level Recipients
        // for adbe.pkcs7.s4.
        if (getSubFilterName().equals("adbe.pkcs7.s4")) {
            getRoot().put("Recipients", array);
        } else {
            putNameValue("StmF", "DefaultCryptFilter");
            putNameValue("StrF", "DefaultCryptFilter");
            putDictionaryValue("CF");
            putDictionaryValue("CF.DefaultCryptFilter");
            // The crypt filter Length copies the top-level Length in bits. For example, 16 bytes
            // becomes 128.
            putNumericValue("CF.DefaultCryptFilter.Length", getNumericValue("Length"));
            String cfmEntry = useAes ? "AESV2" : "V2";
            putNameValue("CF.DefaultCryptFilter.CFM", cfmEntry);
            putNameValue("CF.DefaultCryptFilter.AuthEvent", "DocOpen");
            if (!encryptMetadata) {
                putBooleanValue("CF.DefaultCryptFilter.EncryptMetadata", false);
            }
            getRoot().getDictionary("CF").getDictionary("DefaultCryptFilter").put("Recipients", array);
        }

	    // The file key is SHA-1 over the seed followed by each encoded recipient entry in array
	    // order and, if metadata is not encrypted, four 0xFF bytes. Decryption hashes the
	    // Recipients array in the same order, so the two loops must stay aligned.
	    if (!encryptMetadata) {
	        sha1.update((byte) 255);
	        sha1.update((byte) 255);
	        sha1.update((byte) 255);
	        sha1.update((byte) 255);
	    }
	    byte[] b = sha1.digest();
        fileKey = new byte[keyLength];
        System.arraycopy(b, 0, fileKey, 0, fileKey.length);
	}

	@Override
	public void finishedEncrypt() {}

	/**
	 * Clears the password if it's been set.
	 */
	@Override
	public void finishedDecrypt() {
	    // Nulling the password drops this handler's reference to the copied array.
	    this.password = null;
	}

    private byte[] decryptContentKey(InputStream in, KeyStore keyStore, char[] password) throws GeneralSecurityException, IOException {
        // In PKCS7 debug mode the envelope is written to the file named by the debug.PKCS7
        // property, then read back from that file.
        if (PDF.isDebugEnabled("PKCS7")) {
            String file = PDF.getPropertyManager().getProperty("debug.PKCS7");
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    PDFObject.copy(in, out);
                } finally {
                    out.close();
                }
                in = new FileInputStream(file);
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
        }
        EnvelopedData enveloped;
        try {
            enveloped = (EnvelopedData) ContentInfo.getInstance(new ASN1InputStream(in).readObject()).getContent();
        } finally {
            in.close();
        }
        int recipientCount = enveloped.getNumRecipients();
        // Each recipient in the envelope is tried against every key entry in the KeyStore,
        // matching on both serial number and issuer. The method returns null when nothing matches,
        // so the caller moves on to the next Recipients string.
        for (int i = 0; i < recipientCount; i++) {
            RecipientInfo info = enveloped.getRecipientInfo(i);
            Enumeration e = keyStore.aliases();
            while (e.hasMoreElements()) {
                String alias = (String) e.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    if (!certificate.getSerialNumber().equals(info.getSerialNumber())) {
                        continue;
                    }
                    if (!certificate.getIssuerX500Principal().equals(info.getIssuer())) {
                        continue;
                    }
                    // Once a key entry matches, an unsupported key or content algorithm throws
                    // instead of trying further recipients.
                    if (info.getKeyEncryptionAlgorithm().equals(ASN1Oid.RSAENCRYPTION)) {
                        Cipher cipher = Cipher.getInstance("RSA");
                        cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(alias, password));
                        byte[] sKey = cipher.doFinal(info.getEncryptedKey());
                        Cipher contentCipher;
                        ASN1Oid encryptionAlgorithm = enveloped.getEncryptionAlgorithm();
                        byte[] encryptionAlgorithmParams = enveloped.getEncryptionAlgorithmParams();
                        if (encryptionAlgorithm.equals(ASN1Oid.DES_EDE3_CBC)) {
                            // When the envelope carries no IV parameters, an 8-byte zeroed IV is
                            // used.
                            if (encryptionAlgorithmParams == null) {
                                encryptionAlgorithmParams = new byte[8];
                            }
                            contentCipher = Cipher.getInstance("TripleDES/CBC/PKCS5Padding");
                            contentCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sKey, "TripleDES"), new IvParameterSpec(encryptionAlgorithmParams));
                        } else {
                            throw new GeneralSecurityException("PKCS#7 content encryption algorithm \"" + encryptionAlgorithm + "\" not implemented");
                        }
                        return contentCipher.doFinal(enveloped.getEncryptedContent());
                    } else {
                        throw new GeneralSecurityException("PKCS#7 key encryption algorithm \"" + info.getKeyEncryptionAlgorithm() + "\" not implemented");
                    }
                }
            }
        }
        return null;
    }

    private void collectRecipients(byte[] b, List<X500Principal> issuers, List<BigInteger> serials) throws GeneralSecurityException, IOException {
        EnvelopedData enveloped = (EnvelopedData) ContentInfo.getInstance(new ASN1InputStream(b).readObject()).getContent();
        int recipientCount = enveloped.getNumRecipients();
        for (int i = 0; i < recipientCount; i++) {
            RecipientInfo info = enveloped.getRecipientInfo(i);
            X500Principal issuer = info.getIssuer();
            BigInteger serialNo = info.getSerialNumber();
            issuers.add(issuer);
            serials.add(serialNo);
        }
    }

    /**
     * A fresh 168-bit DESede key and random IV are made for each recipient. The 24-byte seed and
     * permissions encrypt with PKCS5 padding to 32 bytes, because a full block is added when the
     * input is a multiple of 8.
     */
    private byte[] wrapKeyForCertificate(byte[] wrappingBytes, X509Certificate wrappingCert) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[8];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(iv);

        KeyGenerator kg = KeyGenerator.getInstance("DESede");
        kg.init(168);
        SecretKey key = kg.generateKey();
        Cipher cipher = Cipher.getInstance("TripleDES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] output = cipher.doFinal(wrappingBytes);

        String keyAlgo = wrappingCert.getPublicKey().getAlgorithm();
        ASN1Oid algorithmId;
        if (keyAlgo.equals("RSA")) {
            algorithmId = ASN1Oid.RSAENCRYPTION;
        } else if (keyAlgo.equals("DSA")) {
            algorithmId = ASN1Oid.ID_DSA;
        } else {
            throw new IllegalStateException("Unknown key algorithm "+keyAlgo);
        }
        cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, wrappingCert.getPublicKey());
        // The DESede key is encrypted with the certificate's public key and stored with the
        // certificate's issuer and serial, which decryptContentKey later matches against the
        // KeyStore.
        byte[] encryptedKey = cipher.doFinal(key.getEncoded());

        RecipientInfo info = new RecipientInfo(wrappingCert.getIssuerX500Principal(), wrappingCert.getSerialNumber(), algorithmId, encryptedKey);
        EnvelopedData data = new EnvelopedData(ASN1Oid.DATA, ASN1Oid.DES_EDE3_CBC, new ASN1String(iv), output, new RecipientInfo[] {info});
        ContentInfo pkcs7 = new ContentInfo(ASN1Oid.ENVELOPEDDATA, data);
        return pkcs7.getEncoded();
    }

    @Override
    void enableEncryptionFeatures(OutputProfile profile) {
        profile.addFeature(OutputProfile.Feature.Encryption);
        profile.addFeature(OutputProfile.Feature.PublicKeyEncryption);
        if (useAes) {
            profile.addFeature(OutputProfile.Feature.AESEncryption);
        }
    }

}
