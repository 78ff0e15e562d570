package com.datum.tti;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.MessageDigest;

import org.galteza.standin.TimeStampAuthority;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class TimeStampTokenTest {

    private static byte[] request(byte[] hash) throws Exception {
        DataImprint di = new DataImprint();
        di.setHashAlgorithm(new AlgorithmIdentifier(AlgorithmIdentifier.md5));
        di.setHashedData(hash);
        TimeStampRequest req = new TimeStampRequest();
        req.setDataImprint(di);
        req.setNonce(BigInteger.valueOf(42));
        req.setCertReq(true);
        req.setReqPolicy(new PolicyIdentifier(PolicyIdentifier.serviceClass));
        return req.encodeRequest();
    }

    private static void check(byte[] response, byte[] hash) throws Exception {
        TimeStampToken token = new TimeStampToken(response);
        assertTrue(token.verifySignature());
        assertArrayEquals(hash, token.getTSTInfo().getDataImprint().getHashedData());
        assertArrayEquals(AlgorithmIdentifier.md5, token.getTSTInfo().getDataImprint().getHashAlgorithm().getValue());
        assertEquals("CN=Stand-in Time-Stamp Authority;O=Galteza", token.getTSTInfo().getTsaName());
        assertTrue(Math.abs(token.getTSTInfo().getDate().getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    void overHttpAndTcp() throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(new byte[] { 1, 2, 3 });
        TimeStampAuthority tsa = new TimeStampAuthority();
        HttpServer http = tsa.serveHttp(0);
        ServerSocket tcp = tsa.serveTcp(0);
        try {
            check(new TimeStampServerHTTP("http://localhost:" + http.getAddress().getPort() + "/").submitRequest(request(hash), 10000), hash);
            check(new TimeStampServerTCP("localhost:" + tcp.getLocalPort()).submitRequest(request(hash), 10000), hash);
        } finally {
            http.stop(0);
            tcp.close();
        }
    }
}
