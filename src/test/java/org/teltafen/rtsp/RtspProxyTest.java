package org.teltafen.rtsp;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.teltafen.media.StreamEvents;

public class RtspProxyTest {
    RtspPeer peer;
    RtspStream stream;
    RtspProxy proxy;
    int port;
    StreamEvents events = new StreamEvents();

    /** Opens a proxy of the stream on a free local port. */
    RtspProxy proxy(RtspStream stream) throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        RtspProxy proxy = new RtspProxy(() -> ByteBuffer.allocate(65536), stream, port);
        proxy.addListener(events);
        proxy.open();
        while (!proxy.isOpen())
            Thread.sleep(10);
        return proxy;
    }

    @Before
    public void open() throws Exception {
        peer = new RtspPeer("v=0\r\no=- 5 1 IN IP4 127.0.0.1\r\ns=URI\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=control:track1\r\n");
        stream = RtspStreamTest.open(peer, new StreamEvents());
        proxy = proxy(stream);
    }

    @After
    public void close() throws Exception {
        proxy.close();
        stream.close();
        peer.server.close();
    }

    String base() {
        return "rtsp://127.0.0.1:" + port + "/11";
    }

    /** Sends a request (its line and headers) and reads the reply. */
    static String ask(Socket socket, String request) throws IOException {
        socket.getOutputStream().write((request + "\r\n").getBytes());
        return RtspPeer.read(socket.getInputStream());
    }

    /** Sends the requests on one new connection and gives the status line of the last reply. */
    String status(String... requests) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            String reply = null;
            for (String request : requests)
                reply = ask(socket, request);
            return reply.substring(0, reply.indexOf('\r'));
        }
    }

    @Test
    public void servesTheStreamToClientsOverTcpAndUdp() throws Exception {
        Socket tcp = new Socket("127.0.0.1", port);
        assertTrue(ask(tcp, "OPTIONS " + base() + " RTSP/1.0\r\nCSeq: 1\r\n").matches("(?s)RTSP/1.0 200 OK\r\nCSeq: 1\r\n.*Public: .*"));
        String describe = ask(tcp, "DESCRIBE " + base() + " RTSP/1.0\r\nCSeq: 2\r\n");
        assertTrue(describe, describe.startsWith("RTSP/1.0 200") && describe.contains("s=" + base() + "\r\n"));
        String setup = ask(tcp, "SETUP " + base() + "/track1 RTSP/1.0\r\nCSeq: 3\r\nTransport: RTP/AVP/TCP;interleaved=0-1\r\n");
        assertTrue(setup, setup.startsWith("RTSP/1.0 200") && setup.contains("Session: 5"));
        String play = ask(tcp, "PLAY " + base() + " RTSP/1.0\r\nCSeq: 4\r\nSession: 5\r\n");
        assertTrue(play, play.startsWith("RTSP/1.0 200") && play.contains("RTP-Info: url=" + base() + "/track1;seq="));

        DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        udp.setSoTimeout(5000);
        int a = udp.getLocalPort();
        Socket control = new Socket("127.0.0.1", port);
        assertTrue(ask(control, "SETUP " + base() + "/track1 RTSP/1.0\r\nCSeq: 1\r\nTransport: RTP/AVP;unicast;client_port=" + a + "-" + (a + 1) + "\r\n").startsWith("RTSP/1.0 200"));
        assertTrue(ask(control, "PLAY " + base() + " RTSP/1.0\r\nCSeq: 2\r\n").startsWith("RTSP/1.0 200"));

        peer.send(0, RtspPeer.rtp(1, 11));
        peer.send(1, RtspPeer.rtp(2, 22));   // RTCP: not forwarded
        peer.send(0, RtspPeer.rtp(3, 33));
        DataInputStream in = new DataInputStream(tcp.getInputStream());
        for (int sequence : new int[] { 1, 3 }) {
            byte[] packet = new byte[16];
            assertEquals('$', in.read());
            assertEquals(0, in.read());
            assertEquals(16, in.readUnsignedShort());
            in.readFully(packet);
            assertArrayEquals(RtspPeer.rtp(sequence, sequence * 11), packet);
            DatagramPacket datagram = new DatagramPacket(new byte[100], 100);
            udp.receive(datagram);
            assertArrayEquals(RtspPeer.rtp(sequence, sequence * 11), Arrays.copyOf(datagram.getData(), datagram.getLength()));
        }

        assertTrue(ask(tcp, "TEARDOWN " + base() + " RTSP/1.0\r\nCSeq: 5\r\n").startsWith("RTSP/1.0 200"));
        tcp.setSoTimeout(5000);
        assertEquals(-1, tcp.getInputStream().read());   // the session closed the connection
        proxy.close();
        assertEquals("closed null", events.last());
    }

    @Test
    public void closeRightAfterOpenStopsTheProxy() throws Exception {
        proxy.close();
        for (int i = 0; i < 20; i++) {
            events.events.clear();
            proxy.open();
            proxy.close();
            assertEquals("closed null", events.last());
        }
    }

    @Test
    public void answersErrors() throws Exception {
        String setup = "SETUP " + base() + "/track1 RTSP/1.0\r\nCSeq: 1\r\nTransport: ";
        assertEquals("RTSP/1.0 400 Bad Request", status("OPTIONS " + base() + " RTSP/1.0\r\n"));
        assertEquals("RTSP/2.0 505 RTSP Version not supported", status("OPTIONS " + base() + " RTSP/2.0\r\nCSeq: 1\r\n"));
        assertEquals("RTSP/1.0 404 Not Found", status("DESCRIBE rtsp://127.0.0.1:" + port + "/12 RTSP/1.0\r\nCSeq: 1\r\n"));
        assertEquals("RTSP/1.0 404 Not Found", status("SETUP " + base() + "/track9 RTSP/1.0\r\nCSeq: 1\r\nTransport: RTP/AVP;client_port=5000-5001\r\n"));
        assertEquals("RTSP/1.0 400 Already Setup", status(setup + "RTP/AVP;client_port=5000-5001\r\n", setup + "RTP/AVP;client_port=5002-5003\r\n"));
        assertEquals("RTSP/1.0 400 Bad Request", status(setup + "RTP/AVP;client_port=5000\r\n"));
        assertEquals("RTSP/1.0 400 Bad Request", status(setup + "RTP/AVP;client_port=5000-5000\r\n"));
        assertEquals("RTSP/1.0 461 Unsupported transport", status(setup + "RTP/SAVP;client_port=5000-5001\r\n"));
        assertEquals("RTSP/1.0 460 Only aggregate operation allowed", status(setup + "RTP/AVP;client_port=5000-5001\r\n",
                "PLAY " + base() + "/track1 RTSP/1.0\r\nCSeq: 2\r\n"));
        assertEquals("RTSP/1.0 501 Not Implemented", status("PAUSE " + base() + " RTSP/1.0\r\nCSeq: 1\r\n"));

        RtspProxy idle = proxy(new RtspStream(ByteBuffer.allocate(1024), new URI(base())));
        assertEquals("RTSP/1.0 503 Service Unavailable", status("DESCRIBE " + base() + " RTSP/1.0\r\nCSeq: 1\r\n"));
        idle.close();
    }
}
