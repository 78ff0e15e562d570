package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * A simple servlet to find a certificate chain and key store
 * and send back a PKCS#7 signature for a supplied file, configured
 * by the init parameters in the <code>web.xml</code> configuration
 * file.
 */
public class RemoteSigningServlet extends HttpServlet {

    private static final String strings[] = {
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
    };

    public void doPost(HttpServletRequest request, HttpServletResponse response) 
                       throws ServletException, IOException {
        ObjectInputStream in = new ObjectInputStream(request.getInputStream()) {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals("java.util.HashMap") && !name.equals("java.lang.String") && !name.equals("[B")) {
                    throw new InvalidClassException(name, "Unexpected class in request");
                }
                return super.resolveClass(desc);
            }
        };
        Map map;
        Map out = new HashMap();
        out.put(strings[18],new HashMap());
        try {
            map = (HashMap)in.readObject();
        } catch (ClassNotFoundException e) {
            map = Collections.EMPTY_MAP;
        }
        String command = (String)map.get(strings[21]);
        try {
            if (strings[25].equals(command)) {
                signPdf((Map)map.get(strings[24]),(Map)out.get(strings[18]),request);
            } else if (strings[23].equals(command)) {
                fillSignatureInfo((Map)map.get(strings[24]),(Map)out.get(strings[18]),request);
            } else {
                throw new ServletException(strings[19]);
            }
        } catch (IOException e) {
            out.put(strings[20],e);
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            out.put(strings[20],e);
            e.printStackTrace();
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ObjectOutputStream oout = new ObjectOutputStream(buffer);
        oout.writeObject(out);
        oout.close();
        response.setHeader(strings[22],PDF.VERSION);
        response.setContentLength(buffer.size());
        buffer.writeTo(response.getOutputStream());
        response.getOutputStream().flush();
    }
    
    private void signPdf(Map in, Map out, HttpServletRequest request) throws GeneralSecurityException,IOException,ServletException {
        String algorithm = (String)in.get(strings[3]);
        byte content[] = (byte[])in.get(strings[5]);
        KeyStore keystore = getKeyStore(request);
        String alias = getAlias(request);
        char password[] = getPassword(request);
        String tsaURL = getTimeStampServer(request);
        PKCS7Generator pkcs7 = new PKCS7Generator(keystore,alias,password,algorithm,1);
        if (tsaURL != null) {
            pkcs7.setTimeStampServer(new URL(tsaURL));
        }
        pkcs7.start();
        pkcs7.update(content);
        pkcs7.finish();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        pkcs7.writeTo(baos);
        byte signed[] = baos.toByteArray();
        out.put(strings[4],signed);
    }

    private void fillSignatureInfo(Map in, Map out, HttpServletRequest request) throws GeneralSecurityException,IOException {
        String name = getName(request);
        String reason = getReason(request);
        String location = getLocation(request);
        String contactInfo = getContactInfo(request);
        out.put(strings[6],name);
        out.put(strings[9],reason);
        out.put(strings[8],location);
        out.put(strings[7],contactInfo);
    }
    
    /**
     * Load the KeyStore described by the init parameters and store it
     * in the servlet context.
     */
    public void init() throws ServletException {
        String provider = getInitParameter(strings[28]);
        String type = getInitParameter(strings[31]);
        if (type == null)
            type = KeyStore.getDefaultType();
        String keyStoreFileName = getInitParameter(strings[30]);
        String keyStorePassword = getInitParameter(strings[17]);
        try {
            KeyStore ks = (provider == null) ? KeyStore.getInstance(type) : KeyStore.getInstance(type,provider);
            InputStream in = (keyStoreFileName == null) ? null : getServletContext().getResourceAsStream(keyStoreFileName);
            if (in == null && keyStoreFileName != null) {
                throw new ServletException(strings[27] + keyStoreFileName + strings[29]);
            }
            ks.load(in,(keyStorePassword == null) ? null : keyStorePassword.toCharArray());
            if (in != null)
                in.close();
            getServletContext().setAttribute(strings[10],ks);
        } catch (Exception e) {
            e.printStackTrace();
            if (keyStoreFileName != null || provider != null) {
                throw new ServletException(e);
            }
        }
    }

    /** Override to change the name of the signer */
    public String getName(HttpServletRequest request) {
        return getInitParameter(strings[0]);
    }
    /** Override to change the reason for signing */
    public String getReason(HttpServletRequest request) {
        return getInitParameter(strings[1]);
    }
    /** Override to change the location the document was signed */
    public String getLocation(HttpServletRequest request) {
        return getInitParameter(strings[12]);
    }
    /** Override to change the contact information of the signer */
    public String getContactInfo(HttpServletRequest request) {
        return getInitParameter(strings[2]);
    }

    /** 
     * Return the KeyStore which should be used to sign the document. The default
     * implementation returns the Keystore loaded from the init parameters
     * in the web.xml configuration file.
     * @throws ServletException if no keystore was loaded
     */
    public KeyStore getKeyStore(HttpServletRequest request) throws ServletException,IOException,GeneralSecurityException {
        KeyStore keystore = (KeyStore)getServletContext().getAttribute(strings[10]);
        if (keystore == null) {
            throw new ServletException(strings[11]);
        }
        return keystore;
    }

    /** 
     * The user can override this method to specify the certificate alias to
     * sign with. 
     */
    public String getAlias(HttpServletRequest request) throws ServletException {
        String alias = getInitParameter(strings[14]);
        if (alias == null) {
            throw new ServletException(strings[13]);
        }
        return alias;
    }

    /** 
     * The user can override this method to specify the password of the
     * key entry for the alias. The init parameter for the key entry password
     * takes priority, then the one for the keystore password.
     */
    public char[] getPassword(HttpServletRequest request) throws ServletException {
        String pw = getInitParameter(strings[15]);
        if (pw == null) {
            pw = getInitParameter(strings[17]);
        }
        if (pw == null) {
            throw new ServletException(strings[16]);
        }
        return pw.toCharArray();
    }
    
    /** 
     * The user can override this method to specify that a timestamp server
     * should be used to timestamp the signature. 
     */
    public String getTimeStampServer(HttpServletRequest request) throws ServletException {
        return getInitParameter(strings[26]);
    }

    private static char[] toXorChars(String str) {
        char chars[] = str.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 119;
        return chars;
    }

    private static String fromXorChars(char chars[]) {
        for (int i=0, l=chars.length;i<l;i++) {
            chars[i] ^= (i%5==0)?58:(i%5==1)?33:(i%5==2)?1:(i%5==3)?121:119;
        }
        return new String(chars).intern();
    }
}
