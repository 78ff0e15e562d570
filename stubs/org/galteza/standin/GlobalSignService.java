/*
 * Stand-in for the GlobalSign Digital Signing Service, the outside service that
 * GlobalSignDSSManager signs through. The real one cannot be reached here, so this one runs on
 * this machine, bound to the loopback address, and answers the same calls over plain HTTP:
 * POST /login, POST /identity, GET /identity/{id}/sign/{digest}, GET /timestamp/{digest} and
 * GET /certificate_path. It accepts any API key and secret, makes a CA when it starts and a key
 * and certificate for each identity, and answers OCSP for them (GET /ocsp/{request}, the URL
 * their Authority Information Access names). Point the manager's URL at it, eg
 * http://localhost:3190/v2
 *
 *   java -cp ... org.galteza.standin.GlobalSignService [port]   (3190)
 */
package org.galteza.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.galteza.util.json.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GlobalSignService {

    private final KeyPair ca;
    private final X509Certificate caCert;
    private final TimeStampAuthority tsa;
    private final Map<String, Boolean> tokens = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, PrivateKey> keys = new ConcurrentHashMap<String, PrivateKey>();
    private final Map<BigInteger, Boolean> issued = new ConcurrentHashMap<BigInteger, Boolean>();
    private final SecureRandom random = new SecureRandom();
    private String ocspUrl;

    public GlobalSignService() throws Exception {
        ca = newKeyPair();
        X500Name name = new X500Name("CN=Stand-in Signing CA,O=Galteza");
        caCert = certificate(name, name, ca.getPublic(), ca.getPrivate(), null);
        tsa = new TimeStampAuthority();
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /**
     * Make a certificate, naming the OCSP responder in its Authority Information Access unless
     * ocsp is null
     */
    private static X509Certificate certificate(X500Name issuer, X500Name subject, java.security.PublicKey key, PrivateKey signer, String ocsp) throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()), now,
                new Date(now.getTime() + 365L*86400000L), subject, key);
        if (ocsp != null) {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(ocsp))));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    private static String pem(X509Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    /**
     * Answer one call; return null for a call that is not known or not logged in
     */
    Json answer(String method, String path, String token, String body) throws Exception {
        if (method.equals("POST") && path.endsWith("/login")) {
            String t = HexFormat.of().formatHex(random.generateSeed(16));
            tokens.put(t, Boolean.TRUE);
            return Json.object().put("access_token", t);
        }
        if (token == null || !tokens.containsKey(token)) {
            return null;
        }
        String[] parts = path.split("/");
        if (method.equals("POST") && path.endsWith("/identity")) {
            Json dn = Json.read(body).get("subject_dn");
            Json cn = dn == null ? null : dn.get("common_name");
            X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, cn == null ? "Stand-in Signer" : cn.stringValue());
            KeyPair pair = newKeyPair();
            String id = HexFormat.of().formatHex(random.generateSeed(8));
            keys.put(id, pair.getPrivate());
            X509Certificate cert = certificate(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), subject.build(), pair.getPublic(), ca.getPrivate(), ocspUrl);
            issued.put(cert.getSerialNumber(), Boolean.TRUE);
            return Json.object().put("id", id).put("signing_cert", pem(cert));
        } else if (method.equals("GET") && parts.length >= 4 && parts[parts.length-2].equals("sign") && parts[parts.length-4].equals("identity")) {
            // The digest is SHA-256: sign its DigestInfo with PKCS#1 v1.5
            PrivateKey key = keys.get(parts[parts.length-3]);
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(key);
            s.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), HexFormat.of().parseHex(parts[parts.length-1])).getEncoded());
            return Json.object().put("signature", HexFormat.of().withUpperCase().formatHex(s.sign()));
        } else if (method.equals("GET") && parts.length >= 2 && parts[parts.length-2].equals("timestamp")) {
            TimeStampRequestGenerator g = new TimeStampRequestGenerator();
            g.setCertReq(true);
            byte[] response = tsa.respond(g.generate(TSPAlgorithms.SHA256, HexFormat.of().parseHex(parts[parts.length-1])).getEncoded());
            return Json.object().put("token", Base64.getEncoder().encodeToString(new TimeStampResponse(response).getTimeStampToken().getEncoded()));
        } else if (method.equals("GET") && path.endsWith("/certificate_path")) {
            return Json.object().put("path", pem(caCert));
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            Json json;
            try {
                json = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), token, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                json = null;
            }
            if (json == null) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, b.length);
            out.write(b);
        }
    }

    /**
     * Answer an OCSP request sent by GET: "good", signed by the CA, for each certificate it
     * issued, and "unknown" for any other
     */
    private void ocsp(HttpExchange exchange) throws IOException {
        byte[] b;
        try {
            String path = exchange.getRequestURI().getPath();
            OCSPReq request = new OCSPReq(Base64.getDecoder().decode(path.substring(path.indexOf("/ocsp/") + 6)));
            X509CertificateHolder issuer = new JcaX509CertificateHolder(caCert);
            BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(issuer.getSubject()));
            for (Req req : request.getRequestList()) {
                builder.addResponse(req.getCertID(), req.getCertID().matchesIssuer(issuer, new JcaDigestCalculatorProviderBuilder().build()) && issued.containsKey(req.getCertID().getSerialNumber()) ? CertificateStatus.GOOD : new UnknownStatus());
            }
            b = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate()), new X509CertificateHolder[] { issuer }, new Date())).getEncoded();
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
        exchange.sendResponseHeaders(200, b.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(b);
        }
    }

    /**
     * Serve the calls over HTTP on the port of the loopback address
     */
    public HttpServer serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.createContext("/ocsp", this::ocsp);
        ocspUrl = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/ocsp";
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3190;
        new GlobalSignService().serve(port);
        System.out.println("GlobalSign stand-in at http://localhost:" + port + "/v2");
    }
}
