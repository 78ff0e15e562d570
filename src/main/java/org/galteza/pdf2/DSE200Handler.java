/*
 * Produces and checks a PDF signature whose value is a time-stamp token from a remote server
 * rather than one made with a local key. Signing runs in a fixed order: prepareToSign checks the
 * host and creates an MD5 digest, the caller feeds the signed bytes into getMessageDigest(),
 * sign() sends that hash in a request and keeps the returned token and its info, and only then can
 * getVariable build the Name and M values. Verification reuses the same token field, decoding it
 * lazily from Contents, then rehashes the data and compares hash, time and token signature.
 */
package org.galteza.pdf2;

import com.datum.tti.AlgorithmIdentifier;
import com.datum.tti.DataImprint;
import com.datum.tti.DecodingException;
import com.datum.tti.PolicyIdentifier;
import com.datum.tti.TSTInfo;
import com.datum.tti.TTIException;
import com.datum.tti.TimeStampRequest;
import com.datum.tti.TimeStampServerHTTP;
import com.datum.tti.TimeStampServerTCP;
import com.datum.tti.TimeStampToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

public class DSE200Handler extends SignatureHandler {

    private String host;
    /**
     * Read only by sign(), where 0 picks the HTTP client and any other value the TCP client.
     */
    private int transport;
    private int timeout;
    /**
     * Set by sign() to the server's reply, or filled lazily by parseToken() from Contents; once
     * set, verify and the getters use it and never decode Contents again.
     */
    private TimeStampToken token;
    /**
     * Set only by sign(), so getVariable cannot work before a reply has been parsed.
     */
    private TSTInfo tstInfo;
    /**
     * Created by prepareToSign; until then getMessageDigest returns null.
     */
    private MessageDigest digest;

    /**
     * A null host is accepted here and only rejected when signing starts, so such a handler can
     * still verify.
     */
    DSE200Handler(String host, int transport, int timeout) {
        this.host = host;
        this.timeout = timeout;
        this.transport = transport;
    }

    /**
     * {@inheritDoc} This will generally be &quot;nCipher.TimeSeal&quot;
     */
    public String getFilter() {
        return "nCipher.TimeSeal";
    }

    /**
     * {@inheritDoc} This will generally be &quot;ntse.dse.1&quot;
     */
    public String getSubFilter() {
        return "ntse.dse.1";
    }

    /**
     * {@inheritDoc}
     * @throws GeneralSecurityException not ever
     */
    public Map getVariables() throws GeneralSecurityException {
        // LinkedHashMap keeps the entries in the order Name, M, Contents; each value is a
        // zero-filled array of fixed length.
        Map<String,byte[]> variables = new LinkedHashMap<String,byte[]>();
        variables.put("Name",new byte[31]);
        variables.put("M",new byte[25]);
        variables.put("Contents",new byte[6146]);
        return variables;
    }

    public boolean isVariableEncrypted(String name) {
        // Answers true for every name, including ones not in getVariables.
        return true;
    }

    public byte[] getVariable(String name) throws GeneralSecurityException {
        try {
            byte[] value = null;
            if (name.equals("M")) {
                // The token time goes into a UTC calendar so the date string is written in UTC,
                // not the default zone.
                Calendar cal = Calendar.getInstance(new SimpleTimeZone(0,"UTC"));
                cal.setTime(tstInfo.getDate());
                value = new PDFString(cal).getBytes();
            }
            else if (name.equals("Name")) {
                String tsaname = tstInfo.getTsaName();
                // Tokens are split on ';' without trimming, and each one starting exactly with CN=
                // overwrites value, so the last wins: "O=Example;CN=Stamp" gives "Stamp".
                StringTokenizer st = new StringTokenizer(tsaname,";",false);
                while (st.hasMoreTokens()) {
                    String str = st.nextToken();
                    if (str.startsWith("CN="))
                        value = new PDFString(str.substring(3),TextEncoding.PDF_2).getBytes();
                }
            }
            // The bytes are wrapped in parentheses as a PDF literal string, passing through
            // PDFString's ASCII stream.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write('(');
            PDFString.asciiStream(baos).write(value);
            baos.write(')');
            return baos.toByteArray();
        }
        catch (IOException e) {
            return null; // Not possible, for a change
        }
        catch (TTIException e) {
            // Library errors become a GeneralSecurityException with the original as cause; a
            // failing initCause is ignored so the wrapper is still thrown.
            GeneralSecurityException e2 = new GeneralSecurityException("Error Signing");
            try {
                e2.initCause(e);
            } catch (Throwable t) {}
            throw e2;
        }
    }

    protected void prepareToSign(KeyStore keystore, String alias, char[] keypassword) throws GeneralSecurityException {
        try {
            // Checked before the superclass call, so a missing host fails first.
            if (host == null)
                throw new IllegalStateException("No host specified, so cannot be used for signing");

            super.prepareToSign(keystore, alias, keypassword);
            putNameValue("SubFilter", getSubFilter());
            // Can't really prepare until we hash the data
            digest = MessageDigest.getInstance("MD5");
        }
        catch (GeneralSecurityException e) {
            throw e;
        }
    }

    public MessageDigest getMessageDigest() {
        return digest;
    }

    public byte[] sign() throws GeneralSecurityException {
        try {
            // digest() hashes everything fed in since prepareToSign and resets the digest.
            byte[] hash = digest.digest();
            DataImprint di = new DataImprint();
            // The imprint names MD5 to match the digest made in prepareToSign; verify later picks
            // its algorithm from this identifier.
            di.setHashAlgorithm(new AlgorithmIdentifier(AlgorithmIdentifier.md5));
            di.setHashedData(hash);
            TimeStampRequest req = new TimeStampRequest();
            req.setDataImprint(di);
            // A random 64-bit nonce; asking for the certificate puts it in the token, where
            // getSignerCertificate finds it.
            req.setNonce(BigInteger.valueOf(new SecureRandom().nextLong()));
            req.setCertReq(true);
            req.setReqPolicy(new PolicyIdentifier(PolicyIdentifier.serviceClass));
            byte[] response;
            if (this.transport == 0)
                response = new TimeStampServerHTTP(host).submitRequest(req.encodeRequest(),timeout);
            else
                response = new TimeStampServerTCP(host).submitRequest(req.encodeRequest(),timeout);
            // The raw response bytes are what sign() returns; token and info are stored before the
            // signature check.
            token = new TimeStampToken(response);
            tstInfo = token.getTSTInfo();
            if (token.verifySignature() == false)
                throw new GeneralSecurityException("TimeStampToken signature invalid!");
            return response;
        }
        catch (TTIException e) {
            GeneralSecurityException e2 = new GeneralSecurityException("Error Signing");
            try {
                e2.initCause(e);
            } catch (Throwable t) {}
            throw e2;
        }
        catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean verify(InputStream in) throws GeneralSecurityException {
        try {
            // Returns the cached token if sign() or an earlier call set it, otherwise decodes
            // Contents.
            TimeStampToken token = parseToken();
            DataImprint di = token.getTSTInfo().getDataImprint();
            AlgorithmIdentifier alg = di.getHashAlgorithm();
            byte[] value;
            try {
                MessageDigest md;
                // Only SHA-1 and MD5 imprints are accepted; any other identifier fails with
                // GeneralSecurityException.
                if (Arrays.equals(alg.getValue(), AlgorithmIdentifier.sha_1))
                    md = MessageDigest.getInstance("SHA1");
                else if (Arrays.equals(alg.getValue(), AlgorithmIdentifier.md5))
                    md = MessageDigest.getInstance("MD5");
                else
                    throw new GeneralSecurityException("Unknown hash algorithm "+alg);
                // Reads one byte at a time until end of stream; an empty stream gives the digest
                // of no data.
                for (;;) {
                    int c = in.read();
                    if (c < 0)
                        break;
                    md.update((byte)c);
                }
                value = md.digest();
            }
            catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
            if (Arrays.equals(value, di.getHashedData()) == false) {
                return false;
            }
            // Uses the superclass date stored with the signature, not this class's override, which
            // would substitute the token time.
            long tsaDate = super.getSignatureDate().getTime().getTime();
            long tstTime = token.getTSTInfo().getDate().getTime();
            // Example: a token time ending in 1500 ms becomes 1000 ms, matching a stored date in
            // whole seconds.
            tstTime -= (tstTime % 1000L); // The signature date has no millis, so round off.
            if (tsaDate != tstTime) {
                return false;
            }
            try {
                if (token.verifySignature() == false)
                    return false;
            }
            catch (TTIException e) {
                // A library failure during the check becomes IllegalArgumentException rather than
                // a false result.
                throw new IllegalArgumentException("Cannot verify signature: "+e);
            }
            return true;
        }
        catch (Throwable t) {
            // Any other exception, checked or not, is passed on unchanged
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to the type parameter is erased at runtime, so a checked exception leaves without
     * being declared; the RuntimeException return type only lets callers write throw
     * sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Decoding errors from Contents surface as IllegalArgumentException.
     */
    private TimeStampToken parseToken() {
        try {
            if (token == null)
                token = new TimeStampToken(getStringValue("Contents"));
            return token;
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Cannot parse token: "+e);
        } catch (DecodingException e) {
            throw new IllegalArgumentException("Cannot parse token: "+e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public X509Certificate getSignerCertificate() {
        try {
            return parseToken().getSignerCertificate();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot parse certificate: "+e);
        } catch (TTIException e) {
            throw new IllegalArgumentException("Cannot parse certificate: "+e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Calendar getSignatureDate() {
        Calendar cal = super.getSignatureDate();
        // Keeps the superclass calendar object but replaces its time with the token's.
        cal.setTime(parseToken().getTSTInfo().getDate());
        return cal;
    }
    
    /**
     * Return the actual token returned by the TimeSeal Authority, encoded as an 
     * array of bytes. This is what identifies this as an &quot;nCipher.TimeSeal&quot; signature - 
     * although this should generally not need to be used by calling code, it does 
     * contain fairly useful information, eg. the TSA that processed the timestamp,
     * and the processing time.
     */
    public byte[] getTimeStampToken() {
        return parseToken().getEncodedTST();
    }

    public String[] getLayerNames() {
        return new String[] { "n0", "n1", "n2", "n3", "n4" };
    }

    public PDFCanvas getLayerAppearance(String layer, PDFStyle style) {
        // An unknown layer leaves canvas null, so null is returned and nothing is flushed.
        PDFCanvas canvas = null;
        if (layer.equals("n0")) {
            canvas = new PDFCanvas(100,100);
        }
        else if (layer.equals("n1")) {
            canvas = new PDFCanvas("logo.nCipher1",1f);
        }
        else if (layer.equals("n2")) {
            canvas = new PDFCanvas(100,100);
            float fontsize = 10f;
            // Shrink the font until the text fits
            for (;;) {
                LayoutBox box = new LayoutBox(79);
                // setFont changes the caller's style, and the change stays after return.
                style.setFont(new StandardFont(4),fontsize);
                box.addText("nCipher TimeSeal\n", style, null);
                box.addText("Reason: "+getReason()+"\n", style, null);
                box.flush();
                fontsize -= 0.5;
                if (box.getHeight() <= 40f) {
                    canvas.drawLayoutBox(box, 20, 99);
                    break;
                }
            }
        }
        else if (layer.equals("n3")) {
            canvas = new PDFCanvas(100,100);
            LayoutBox box = new LayoutBox(98);
            style.setFont(new StandardFont(4),10f);
            box.addText("Validate TimeSeal to display additional information.",style,null);
            canvas.drawLayoutBox(box,1,50);
        }
        else if (layer.equals("n4")) {
            canvas = new PDFCanvas("logo.nCipher4",1f);
        }
        if (canvas != null)
            canvas.flush();
        return canvas;
    }
}
