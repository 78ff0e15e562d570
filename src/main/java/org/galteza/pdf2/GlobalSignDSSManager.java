package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.bouncycastle.tsp.TimeStampRequest;
import org.galteza.util.asn1.ASN1InputStream;
import org.galteza.util.asn1.ASN1Integer;
import org.galteza.util.asn1.ASN1Sequence;
import org.galteza.util.json.Json;

/**
 * Signs through the GlobalSign Digital Signing Service, whose REST interface (version 2) is
 * at the URL given: <code>POST /login</code> with the API key and secret gives an access token;
 * <code>POST /identity</code> with the identity of the signer gives an identity id and its
 * signing certificate; <code>GET /identity/{id}/sign/{digest}</code> signs a digest;
 * <code>GET /timestamp/{digest}</code> time-stamps one; <code>GET /certificate_path</code>
 * gives the certificates of the issuing CA.
 */
public class GlobalSignDSSManager {

    final Client client;
    private final String apiKey;

    /**
     * @param url the base URL of the service, eg https://emea.api.dss.globalsign.com:8443/v2
     */
    public GlobalSignDSSManager(URL url, String apiKey, String apiSecret) {
        this.client = new Client(url, apiSecret);
        this.apiKey = apiKey;
    }

    /**
     * Return a factory whose signature handlers sign, with SHA-256, as the given identity,
     * eg <code>{"subject_dn":{"common_name":"Jo Bloggs"}}</code>
     */
    public AcrobatSignatureHandlerFactory getSignatureHandlerFactory(Json identity) {
        return new Sha256SigningEngineFactory(this, apiKey, identity);
    }

    /**
     * The calls of the service. Each API key keeps an identity for each signer it logs in for.
     */
    static class Client {

        private final URL url;
        private final String secret;
        private final Map<String, String[]> identities = new HashMap<String, String[]>();   // key and identity -> { token, id, certificate }
        private final Map<String, String[]> current = new HashMap<String, String[]>();      // key -> the identity it last logged in for
        private final Map<String, String> ids = new HashMap<String, String>();              // token -> id
        private String lastToken;

        Client(URL url, String secret) {
            this.url = url;
            this.secret = secret;
        }

        /**
         * Log in with the API key and, the first time for this signer, make an identity for
         * the signer; return the access token
         */
        synchronized String login(String key, Json identity) throws IOException {
            String token = call("POST", "/login", null, Json.object().put("api_key", key).put("api_secret", secret)).get("access_token").stringValue();
            String[] known = identities.get(key + " " + identity);
            if (known == null) {
                Json id = call("POST", "/identity", token, identity);
                known = new String[] { token, id.get("id").stringValue(), id.get("signing_cert").stringValue() };
                identities.put(key + " " + identity, known);
            }
            known[0] = token;
            current.put(key, known);
            ids.put(token, known[1]);
            lastToken = token;
            return token;
        }

        /**
         * Sign a digest with the identity the token was made for; return the signature value
         */
        byte[] sign(String token, byte[] digest) throws IOException {
            String id;
            synchronized (this) {
                id = ids.get(token);
            }
            Json json = call("GET", "/identity/" + id + "/sign/" + HexFormat.of().withUpperCase().formatHex(digest), token, null);
            return HexFormat.of().parseHex(json.get("signature").stringValue());
        }

        /**
         * Time-stamp the digest in an encoded RFC 3161 request; return an encoded response
         */
        byte[] timestamp(byte[] request) throws IOException {
            byte[] digest = new TimeStampRequest(request).getMessageImprintDigest();
            String token;
            synchronized (this) {
                token = lastToken;
            }
            Json json = call("GET", "/timestamp/" + HexFormat.of().withUpperCase().formatHex(digest), token, null);
            byte[] tst = Base64.getDecoder().decode(json.get("token").stringValue());
            // TimeStampResp: the status "granted" and the token
            return new ASN1Sequence(new ASN1Sequence(new ASN1Integer(0)), new ASN1InputStream(tst).readObject()).getEncoded();
        }

        /**
         * Return the signing certificate of the identity the key last logged in for, then
         * those of its CA
         */
        List<X509Certificate> getCertificates(String key) throws IOException, GeneralSecurityException {
            String[] identity;
            synchronized (this) {
                identity = current.get(key);
            }
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            List<X509Certificate> list = new ArrayList<X509Certificate>();
            list.add((X509Certificate)cf.generateCertificate(new ByteArrayInputStream(identity[2].getBytes(StandardCharsets.US_ASCII))));
            Json path = call("GET", "/certificate_path", identity[0], null).get("path");
            for (Object c : cf.generateCertificates(new ByteArrayInputStream(path.stringValue().getBytes(StandardCharsets.US_ASCII)))) {
                list.add((X509Certificate)c);
            }
            return list;
        }

        private Json call(String method, String path, String token, Json body) throws IOException {
            HttpURLConnection con = (HttpURLConnection)new URL(url + path).openConnection();
            con.setRequestMethod(method);
            con.setRequestProperty("Accept", "application/json");
            if (token != null) {
                con.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (con.getResponseCode() != 200) {
                throw new IOException("GlobalSign " + method + " " + path + " answered " + con.getResponseCode());
            }
            try (InputStream in = con.getInputStream()) {
                return Json.read(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
