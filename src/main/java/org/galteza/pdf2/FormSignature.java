package org.galteza.pdf2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galteza.util.BackedInputStream;
import org.galteza.util.asn1.ASN1InputStream;
import org.galteza.util.asn1.DistinguishedName;

/**
 * A signature field of a form. A new field is unsigned until {@link #sign} is called; the
 * signature is then made when the PDF is written.
 */
public class FormSignature extends FormElement {

    /**
     * Sign with a detached PKCS#7 signature, which Acrobat 6 and later verify
     */
    public static final AcrobatSignatureHandlerFactory HANDLER_ACROBATSIX = new AcrobatSignatureHandlerFactory();

    private SignatureHandler handler;
    private boolean signing;
    private Map variables;

    /**
     * Return a factory whose handlers time-stamp the document at an nCipher TimeSeal authority
     * ("nCipher.TimeSeal"), where no key of the signer's is needed
     * @param host the URL of the authority over HTTP, or its host (with ":port" if not 318) over TCP
     * @param transport 0 to send the request over HTTP, another value over TCP
     * @param timeout how long to wait for the answer, in milliseconds, 0 for no limit
     */
    public static AcrobatSignatureHandlerFactory getTimeSealHandlerFactory(final String host, final int transport, final int timeout) {
        return new AcrobatSignatureHandlerFactory() {
            public SignatureHandler getSignatureHandler() {
                return new DSE200Handler(host, transport, timeout);
            }
        };
    }

    FormSignature(PDFDictionary dictionary) {
        super(dictionary);
    }

    /**
     * Create a new, unsigned signature field
     */
    public FormSignature() {
        put("FT", new PDFName("Sig"));
    }

    /**
     * Add a WidgetAnnotation that shows the field on the page at the given rectangle
     */
    public WidgetAnnotation addAnnotation(PDFPage page, float x1, float y1, float x2, float y2) {
        WidgetAnnotation annotation = new WidgetAnnotation();
        annotation.setRectangle(x1, y1, x2, y2);
        annotation.setPage(page);
        getAnnotations().add(annotation);
        return annotation;
    }

    /**
     * Prepare to sign the field with the private key under <code>alias</code> in the
     * KeyStore. The signature is made when the PDF is written.
     * @param factory makes the handler that signs, eg {@link #HANDLER_ACROBATSIX}
     */
    public void sign(KeyStore keystore, String alias, char[] password, AcrobatSignatureHandlerFactory factory) throws GeneralSecurityException {
        PDFDictionary v = new PDFDictionary();
        v.put("Type", new PDFName("Sig"));
        put("V", v);
        handler = factory.getSignatureHandler();
        handler.setDictionary(v, this);
        handler.prepareToSign(keystore, alias, password);
        handler.setSignatureDate(Calendar.getInstance());
        signing = true;
        if (getForm() != null) {
            handler.applyProfile(getForm().getPDF().getBasicOutputProfile());
        }
    }

    /**
     * Return 0 if the field is unsigned, 1 if it holds a signature, 2 if it is to be signed
     * when the PDF is written
     */
    public int getState() {
        if (signing) {
            return 2;
        }
        return getDictionary("V") == null ? 0 : 1;
    }

    /**
     * Return the handler of the signature, or null if the field is unsigned. A signature read
     * from a file gets the handler of its Filter.
     */
    public SignatureHandler getSignatureHandler() {
        if (handler == null && getDictionary("V") != null) {
            boolean timeSeal = new PDFName("nCipher.TimeSeal").equals(getDictionary("V").get("Filter"));
            handler = (timeSeal ? getTimeSealHandlerFactory(null, 0, 0) : HANDLER_ACROBATSIX).getSignatureHandler();
            handler.setDictionary(getDictionary("V"), this);
        }
        return handler;
    }

    /**
     * Reserve room in the signature dictionary, as the PDF is written, for the variables of the
     * handler, which are filled in by {@link #sign(byte[], EncryptionHandler)}. A variable that
     * is encrypted gets the room of its encrypted value: the Contents in hex, another value with
     * each byte escaped at most.
     */
    void reserve(PDFWriter writer) throws GeneralSecurityException {
        variables = handler.getVariables();
        Map rooms = new HashMap(variables);
        EncryptionHandler eh = writer.getEncryptionHandler();
        for (Object key : variables.keySet()) {
            if (eh != null && eh.isStringEncrypted() && handler.isVariableEncrypted((String)key)) {
                int size = ((byte[])variables.get(key)).length-2;
                rooms.put(key, new byte[eh.getEncryptedStreamLength(key.equals("Contents") ? size/2 : size)*2+2]);
            }
        }
        writer.reserve(getDictionary("V"), rooms);
    }

    /**
     * Make the signature in the file written: fill in its ByteRange, pass the bytes it covers
     * through the handler's digest, and fill in the Contents from the handler's signature and
     * the other variables from the handler
     * @param eh the handler that encrypts the file, or null
     */
    void sign(byte[] file, EncryptionHandler eh) throws GeneralSecurityException, IOException {
        PDFDictionary v = getDictionary("V");
        int[] range = PDFWriter.fillByteRange(v, file);
        MessageDigest md = handler.getMessageDigest();
        for (int i=0;i<range.length;i+=2) {
            md.update(file, range[i], range[i+1]);
        }
        byte[] signature = handler.sign();
        for (Object key : variables.keySet()) {
            String name = (String)key;
            PDFObject value;
            if (name.equals("Contents")) {
                // As hex, padded with zeros to fill the room
                int size = (((byte[])variables.get(name)).length-2)/2;
                PDFString s = new PDFString(signature.length < size ? Arrays.copyOf(signature, size) : signature);
                s.setHex(true);
                value = s;
            } else {
                value = new ObjectParser(new PdfLexer(BackedInputStream.getInstance(handler.getVariable(name))), null, null, null).readNext();
            }
            PDFWriter.fill(v, name, value, handler.isVariableEncrypted(name) ? eh : null, file);
        }
    }

    public void setName(String name) {
        getSignatureHandler().setName(name);
    }

    public void setReason(String reason) {
        getSignatureHandler().setReason(reason);
    }

    public void setLocation(String location) {
        getSignatureHandler().setLocation(location);
    }

    /**
     * Return a field of the subject of a certificate, such as "CN" or "O"; the first value if
     * the field is repeated; null if it is absent
     */
    public static String getSubjectField(X509Certificate cert, String field) {
        try {
            Object value = DistinguishedName.getInstance(new ASN1InputStream(cert.getSubjectX500Principal().getEncoded()).readObject()).getFields().get(field);
            return value instanceof List ? (String)((List)value).get(0) : (String)value;
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Return null: the value of a signature field is its signature dictionary
     */
    public String getValue() {
        return null;
    }

    /**
     * Rebuild the appearance of each annotation from the layers of the signature handler
     */
    public void rebuild() {
        List widgets = getAnnotations();
        for (int i=0;i<widgets.size();i++) {
            WidgetAnnotation widget = (WidgetAnnotation)widgets.get(i);
            PDFCanvas canvas = widget.createAppearance("N", (String)null);
            if (canvas != null) {
                if (getSignatureHandler() != null) {
                    String[] layers = handler.getLayerNames();
                    for (int j=0;j<layers.length;j++) {
                        PDFCanvas layer = handler.getLayerAppearance(layers[j], new PDFStyle(widget.getTextStyle()));
                        if (layer != null) {
                            canvas.drawCanvas(layer, 0, 0, canvas.getWidth(), canvas.getHeight());
                        }
                    }
                }
                canvas.flush();
            }
        }
    }
}
