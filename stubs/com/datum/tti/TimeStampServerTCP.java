/*
 * Stand-in for the outside com.datum.tti library (an RFC 3161 time-stamp client), which no
 * package registry serves. Only the members that org.galteza.pdf2.DSE200Handler calls are here;
 * the encoding and checking is handed on to Bouncy Castle (org.bouncycastle:bcpkix-jdk18on).
 */
package com.datum.tti;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A time-stamp authority reached over TCP (RFC 3161 section 3.3): each message is its length
 * (four bytes), a flag byte and the value. A request goes as tsaMsg (0), the response comes
 * back as finalMsgRep (5).
 */
public class TimeStampServerTCP {

    private final String host;
    private final int port;

    /**
     * @param host the host of the authority, with ":port" if it is not 318
     */
    public TimeStampServerTCP(String host) {
        int i = host.lastIndexOf(':');
        this.host = i < 0 ? host : host.substring(0, i);
        this.port = i < 0 ? 318 : Integer.parseInt(host.substring(i+1));
    }

    /**
     * Send an encoded request and return the encoded response
     * @param timeout the connect and read timeout in milliseconds, 0 for none
     */
    public byte[] submitRequest(byte[] request, int timeout) throws IOException, TTIException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(request.length + 1);
            out.writeByte(0);
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] value = new byte[in.readInt() - 1];
            int flag = in.readUnsignedByte();
            in.readFully(value);
            if (flag != 5) {
                throw new TTIException("Time-stamp authority " + host + ":" + port + " sent message type " + flag);
            }
            return value;
        }
    }
}
