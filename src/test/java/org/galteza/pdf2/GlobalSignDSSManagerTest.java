/*
 * Tests signing through a signing service run locally over HTTP. A manager built from the service
 * URL, a key and a secret gives a factory and signing engine for each identity. Each engine signs
 * the shared test data through the CMS generator. The result is checked for a signature timestamp,
 * the identity's certificate chain and an OCSP status held in a signed attribute. The server is
 * started first and stopped in a finally block, so a failing assertion does not leave its port
 * open.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.URL;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.SignerInformation;
import org.galteza.standin.GlobalSignService;
import org.galteza.util.json.Json;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class GlobalSignDSSManagerTest {

    /**
     * Sign DATA as PKCS7SignatureHandler does, through the engine in its adapter
     */
    private static SignerInformation sign(PKCS7SignatureHandler.SigningEngine engine) throws Exception {
        // Runs the generator in its required order (start, update over the shared test data,
        // finish), then writes the PKCS#7 bytes. It returns the signer that
        // PKCS7GeneratorTest.verify checks, so a signature that does not verify fails here rather
        // than in the caller.
        PKCS7Generator pkcs7 = new PKCS7Generator(new SigningEngineAdapter(engine), 1);
        pkcs7.start();
        pkcs7.update(PKCS7GeneratorTest.DATA);
        pkcs7.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkcs7.writeTo(out);
        return PKCS7GeneratorTest.verify(out.toByteArray());
    }

    @Test
    void signsThroughTheServiceAsEachIdentityOfAKey() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server address to
        // build the URL.
        HttpServer server = new GlobalSignService().serve(0);
        try {
            GlobalSignDSSManager manager = new GlobalSignDSSManager(new URL("http://localhost:" + server.getAddress().getPort() + "/v2"), "key", "secret");
            Json identity = Json.read("{\"subject_dn\":{\"common_name\":\"Jo Bloggs\"}}");
            // Each identity gets its own factory and engine, while the manager and its credentials
            // are shared.
            PKCS7SignatureHandler.SigningEngine engine = manager.getSignatureHandlerFactory(identity).createSigningEngine(null, null, null, null);
            SignerInformation signer = sign(engine);
            // The timestamp must be among the unsigned attributes, since it is added over the
            // finished signature.
            assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
            assertEquals("CN=Jo Bloggs", engine.getCertificates().get(0).getSubjectX500Principal().getName());
            // The signer's certificate comes first, then one more certificate from the service.
            assertEquals(2, engine.getCertificates().size());

            // GlobalSign's engine is in revocation mode: the signer's OCSP status is signed in
            ASN1Sequence archival = ASN1Sequence.getInstance(signer.getSignedAttributes().get(new ASN1ObjectIdentifier("1.2.840.113583.1.1.8")).getAttrValues().getObjectAt(0));
            // The attribute's first value is a sequence whose first element is a tagged object.
            // Unwrapping it explicitly gives a sequence whose first item is the DER OCSP response.
            OCSPResponse ocsp = OCSPResponse.getInstance(ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(archival.getObjectAt(0)), true).getObjectAt(0));
            // The first single response must be for the signer's own certificate, which is matched
            // by serial number below.
            SingleResp status = ((BasicOCSPResp)new OCSPResp(ocsp).getResponseObject()).getResponses()[0];
            assertEquals(engine.getCertificates().get(0).getSerialNumber(), status.getCertID().getSerialNumber());
            assertNull(status.getCertStatus());   // good

            // A second identity under the same key signs as itself, not as the first
            Json second = Json.read("{\"subject_dn\":{\"common_name\":\"Second Person\"}}");
            // The engine variable is reused, so the check below reads the second identity's chain
            // from a second factory of the same manager.
            engine = manager.getSignatureHandlerFactory(second).createSigningEngine(null, null, null, null);
            sign(engine);
            assertEquals("CN=Second Person", engine.getCertificates().get(0).getSubjectX500Principal().getName());
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
