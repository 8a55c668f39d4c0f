package org.teltafen.rtsp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The upstream RTSP server of a test: answers DESCRIBE with its SDP (URI in it stands for its own
 * URI), SETUP and PLAY, then sends interleaved frames.
 */
class RtspPeer implements Runnable {
    final ServerSocket server = new ServerSocket(0);
    final String sdp;
    final List<String> requests = new ArrayList<>();
    final CountDownLatch playing = new CountDownLatch(1);
    DataOutputStream out;

    RtspPeer(String sdp) throws IOException {
        this.sdp = sdp;
        new Thread(this).start();
    }

    String uri() {
        return "rtsp://127.0.0.1:" + server.getLocalPort() + "/11";
    }

    public void run() {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            out = new DataOutputStream(socket.getOutputStream());
            for (String request; (request = RtspPeer.read(in)) != null; ) {
                requests.add(request.substring(0, request.indexOf('\r')));
                Matcher cseq = Pattern.compile("CSeq: (\\d+)").matcher(request);
                cseq.find();
                String head = "RTSP/1.0 200 OK\r\nCSeq: " + cseq.group(1) + "\r\nSession: 7\r\n";
                byte[] body = request.startsWith("DESCRIBE") ? sdp.replace("URI", uri()).getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
                if (body.length > 0)
                    head += "Content-Type: application/sdp\r\nContent-Length: " + body.length + "\r\n";
                synchronized (this) {
                    out.write((head + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                }
                if (request.startsWith("PLAY"))
                    playing.countDown();
            }
        } catch (IOException closed) {
        }
    }

    /** Sends one interleaved frame: '$', the channel, the 2-byte length, the packet. */
    synchronized void send(int channel, byte[] packet) throws IOException {
        out.write('$');
        out.write(channel);
        out.writeShort(packet.length);
        out.write(packet);
        out.flush();
    }

    /** Reads one RTSP message head (up to the blank line) and any body, or null at the end. */
    static String read(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c; !text.toString().endsWith("\r\n\r\n"); text.append((char) c))
            if ((c = in.read()) == -1)
                return null;
        Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(text);
        if (length.find())
            for (int n = Integer.parseInt(length.group(1)); n > 0; n--)
                text.append((char) in.read());
        return text.toString();
    }

    /** An RTP packet of a sequence number and a marker byte, 16 bytes. */
    static byte[] rtp(int sequence, int marker) {
        return new byte[] { (byte) 0x80, 96, 0, (byte) sequence, 0, 0, 0, 9, 0, 0, 0, 1, (byte) marker, 1, 2, 3 };
    }
}
