/*
 * Stand-in for a time-stamp authority, the outside service that DSE200Handler (through
 * com.datum.tti) and PKCS7Generator send RFC 3161 requests to. No real authority can be reached
 * here, so this one runs on this machine, bound to the loopback address: it answers requests
 * over HTTP (POST, application/timestamp-query) and over the RFC 3161 TCP protocol, signing the
 * tokens with a key and self-signed certificate it makes when it starts. Point the clients'
 * time-stamp setting at it, eg http://localhost:3180/ (or localhost:3181 for TCP).
 *
 *   java -cp ... org.galteza.standin.TimeStampAuthority [httpPort [tcpPort]]   (3180, 3181)
 */
package org.galteza.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpServer;

public class TimeStampAuthority {

    private final TimeStampResponseGenerator generator;
    private final AtomicLong serial = new AtomicLong(1);

    /**
     * Make the authority's key and certificate
     */
    public TimeStampAuthority() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair pair = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in Time-Stamp Authority,O=Galteza");
        Date now = new Date();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 3650L*86400000L), name, pair.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", pair.getPrivate(), cert),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("0.4.0.2023.1.1"));
        tokens.addCertificates(new JcaCertStore(List.of(cert)));
        tokens.setTSA(new GeneralName(name));
        generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
    }

    /**
     * Answer an encoded request with an encoded response
     */
    public byte[] respond(byte[] request) throws IOException, GeneralSecurityException {
        try {
            return generator.generate(new TimeStampRequest(request), BigInteger.valueOf(serial.getAndIncrement()), new Date()).getEncoded();
        } catch (org.bouncycastle.tsp.TSPException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * Serve requests over HTTP on the port of the loopback address
     */
    public HttpServer serveHttp(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                byte[] response = respond(in.readAllBytes());
                exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
                exchange.sendResponseHeaders(200, response.length);
                out.write(response);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            }
        });
        server.start();
        return server;
    }

    /**
     * Serve requests over the RFC 3161 TCP protocol on the port of the loopback address
     */
    public ServerSocket serveTcp(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] request = new byte[in.readInt() - 1];
                    in.readUnsignedByte();
                    in.readFully(request);
                    byte[] response = respond(request);
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeInt(response.length + 1);
                    out.writeByte(5);
                    out.write(response);
                    out.flush();
                } catch (Exception e) {
                    // the next connection is served
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int http = args.length > 0 ? Integer.parseInt(args[0]) : 3180;
        int tcp = args.length > 1 ? Integer.parseInt(args[1]) : 3181;
        TimeStampAuthority tsa = new TimeStampAuthority();
        tsa.serveHttp(http);
        tsa.serveTcp(tcp);
        System.out.println("Time-stamp authority at http://localhost:" + http + "/ and localhost:" + tcp);
    }
}
