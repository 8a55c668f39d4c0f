/*
 * A stand-in for the IP camera (hi3510-style web interface) that the app talks to. It is not the
 * device: it serves one picture, on one TCP port, the way the app's callers use a camera.
 *   HTTP  GET  /web/tmpfs/auto.jpg                 the picture as a JPEG at the msize setting
 *         GET  /web/cgi-bin/hi3510/param.cgi?cmd=  var name="value"; lines
 *         POST /web/cgi-bin/hi3510/param.cgi       cmd=setmobilesnapattr&-msize=N (1 or 2)
 *   RTSP  DESCRIBE, SETUP, PLAY, TEARDOWN of /11   the picture as H.264 in RTP over UDP
 * Run: java camera.CameraStandIn [port] [picture]
 */
package camera;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.RgbToYuv420j;

public class CameraStandIn implements Runnable {

    static final String SNAPSHOT = "/web/tmpfs/auto.jpg";
    static final String PARAM = "/web/cgi-bin/hi3510/param.cgi";
    static final String STREAM = "/11";
    static final int FRAME_MS = 50;
    static final int FRAGMENT = 1400;

    private final ServerSocket server;
    private final BufferedImage picture;
    public volatile int msize = 1;
    /** The Authorization header of the last HTTP request. */
    public volatile String authorization;
    /** Pictures sent over RTP so far. */
    public volatile int pictures;
    private int sessions;

    public CameraStandIn(int port, File picture) throws IOException {
        BufferedImage read = ImageIO.read(picture);
        this.picture = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
        this.picture.createGraphics().drawImage(read, 0, 0, null);
        server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", port));
        new Thread(this, "camera").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File picture = new File(args.length > 1 ? args[1] : "stubs/camera/target.png");
        System.out.println("Camera stand-in on 127.0.0.1:" + new CameraStandIn(port, picture).getPort());
    }

    public void run() {
        try {
            while (true) {
                final Socket socket = server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }).start();
            }
        } catch (IOException closed) {
        }
    }

    /** One connection: HTTP answers one request and closes, RTSP goes on until TEARDOWN or close. */
    private void serve(Socket socket) {
        Player player = null;
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                String[] request = line.split(" ");
                Map<String, String> headers = new LinkedHashMap<String, String>();
                for (String h; (h = readLine(in)) != null && h.length() > 0; ) {
                    int colon = h.indexOf(':');
                    headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                }
                if (request[2].startsWith("HTTP")) {
                    // Keeps the Authorization header for callers to inspect but never checks it,
                    // so a request without credentials is served as usual, unlike the camera's web
                    // interface, which refuses a request that lacks a valid login.
                    authorization = headers.get("authorization");
                    String length = headers.get("content-length");
                    byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
                    new DataInputStream(in).readFully(body);
                    http(out, request[0], request[1], new String(body, "ISO-8859-1"));
                    break;
                }
                String cseq = "CSeq: " + headers.get("cseq") + "\r\n";
                String path = request[1].replaceFirst("^rtsp://[^/]*", "");
                if (!path.startsWith(STREAM)) {
                    reply(out, "RTSP/1.0 404 Not Found\r\n" + cseq + "\r\n", null);
                } else if (request[0].equals("DESCRIBE")) {
                    String host = socket.getLocalAddress().getHostAddress();
                    byte[] sdp = ("v=0\r\no=- 1 1 IN IP4 " + host + "\r\ns=Camera\r\nc=IN IP4 " + host
                            + "\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:track1\r\n")
                            .getBytes("ISO-8859-1");
                    reply(out, "RTSP/1.0 200 OK\r\n" + cseq + "Content-Type: application/sdp\r\nContent-Length: "
                            + sdp.length + "\r\n\r\n", sdp);
                } else if (request[0].equals("SETUP")) {
                    String transport = headers.get("transport");
                    String ports = transport.replaceFirst(".*client_port=", "").replaceFirst(";.*", "");
                    player = new Player(new InetSocketAddress(socket.getInetAddress(),
                            Integer.parseInt(ports.split("-")[0])));
                    reply(out, "RTSP/1.0 200 OK\r\n" + cseq + "Session: " + session() + "\r\nTransport: "
                            + transport + "\r\n\r\n", null);
                } else if (request[0].equals("PLAY") && player != null) {
                    reply(out, "RTSP/1.0 200 OK\r\n" + cseq + "Session: " + headers.get("session") + "\r\n\r\n", null);
                    new Thread(player).start();
                } else if (request[0].equals("TEARDOWN")) {
                    reply(out, "RTSP/1.0 200 OK\r\n" + cseq + "\r\n", null);
                    break;
                } else {
                    reply(out, "RTSP/1.0 455 Method Not Valid in This State\r\n" + cseq + "\r\n", null);
                }
            }
        } catch (IOException e) {
        } finally {
            if (player != null) {
                player.playing = false;
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private synchronized int session() {
        return ++sessions;
    }

    private void http(OutputStream out, String method, String uri, String body) throws IOException {
        String path = uri.replaceFirst("\\?.*", "");
        if (method.equals("GET") && path.equals(SNAPSHOT)) {
            int w = picture.getWidth() / msize, h = picture.getHeight() / msize;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.drawImage(picture, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            reply(out, "HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size()
                    + "\r\nConnection: close\r\n\r\n", jpeg.toByteArray());
        } else if (method.equals("GET") && path.equals(PARAM)) {
            StringBuilder text = new StringBuilder();
            for (String param : uri.replaceFirst("^[^?]*\\??", "").split("&")) {
                if (param.equals("cmd=getmobilesnapattr")) {
                    text.append("var msize=\"").append(msize).append("\";\r\n");
                } else if (param.equals("cmd=getimagemaxsize")) {
                    text.append("var width=\"").append(picture.getWidth()).append("\";\r\nvar height=\"")
                            .append(picture.getHeight()).append("\";\r\n");
                }
            }
            text(out, "200 OK", text.toString());
        } else if (method.equals("POST") && path.equals(PARAM)) {
            String size = body.trim().replaceFirst("^cmd=setmobilesnapattr&-msize=", "");
            if (size.equals("1") || size.equals("2")) {
                msize = Integer.parseInt(size);
                text(out, "200 OK", "[Succeed]set parameters success\r\n");
            } else {
                text(out, "400 Bad Request", "[Error]set parameters failed\r\n");
            }
        } else {
            text(out, "404 Not Found", "Not Found\r\n");
        }
    }

    private static void text(OutputStream out, String status, String text) throws IOException {
        byte[] bytes = text.getBytes("ISO-8859-1");
        reply(out, "HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n", bytes);
    }

    private static void reply(OutputStream out, String head, byte[] body) throws IOException {
        out.write(head.getBytes("ISO-8859-1"));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** Sends the picture as H.264 over RTP to one client, a picture every FRAME_MS. */
    private class Player implements Runnable {
        final InetSocketAddress client;
        volatile boolean playing = true;
        int sequence;

        Player(InetSocketAddress client) {
            this.client = client;
        }

        public void run() {
            int w = picture.getWidth(), h = picture.getHeight();
            Picture rgb = Picture.create(w, h, ColorSpace.RGB);
            int[] data = rgb.getPlaneData(0);
            for (int y = 0, i = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = picture.getRGB(x, y);
                    data[i++] = (p >> 16) & 0xFF;
                    data[i++] = (p >> 8) & 0xFF;
                    data[i++] = p & 0xFF;
                }
            }
            Picture yuv = Picture.create(w, h, ColorSpace.YUV420J);
            new RgbToYuv420j().transform(rgb, yuv);
            H264Encoder encoder = new H264Encoder();
            ByteBuffer out = ByteBuffer.allocate(w * h * 4);
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                for (int frame = 0; playing; frame++) {
                    out.clear();
                    // Every picture is a key frame with SPS and PPS before it; the POC tells them apart.
                    ByteBuffer es = encoder.encodeFrame(yuv, out, true, frame % 64);
                    send(socket, es, frame * 90L * FRAME_MS);
                    pictures++;
                    Thread.sleep(FRAME_MS);
                }
            } catch (Exception e) {
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }

        /** Splits Annex B at its start codes: a NAL unit that fits a packet goes whole, a larger one as FU-A fragments. */
        void send(DatagramSocket socket, ByteBuffer es, long timestamp) throws IOException {
            byte[] b = new byte[es.remaining()];
            es.get(b);
            int start = -1;
            for (int i = 0; i + 3 <= b.length; i++) {
                if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                    if (start >= 0) {
                        nal(socket, b, start, i - (b[i - 1] == 0 ? 1 : 0), timestamp, false);
                    }
                    start = i + 3;
                }
            }
            nal(socket, b, start, b.length, timestamp, true);
        }

        void nal(DatagramSocket socket, byte[] b, int from, int to, long timestamp, boolean last) throws IOException {
            int type = b[from] & 0x1F;
            if (to - from <= FRAGMENT) {
                packet(socket, new byte[0], b, from, to, timestamp, last);
                return;
            }
            for (int i = from + 1; i < to; i += FRAGMENT) {
                int end = Math.min(to, i + FRAGMENT);
                byte fu = (byte) ((i == from + 1 ? 0x80 : 0) | (end == to ? 0x40 : 0) | type);
                packet(socket, new byte[] { (byte) ((b[from] & 0xE0) | 28), fu }, b, i, end, timestamp,
                        last && end == to);
            }
        }

        void packet(DatagramSocket socket, byte[] prefix, byte[] b, int from, int to, long timestamp, boolean marker)
                throws IOException {
            ByteBuffer p = ByteBuffer.allocate(12 + prefix.length + to - from);
            p.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | 96)).putShort((short) sequence++)
                    .putInt((int) timestamp).putInt(0x43414D31).put(prefix).put(b, from, to - from);
            socket.send(new DatagramPacket(p.array(), p.capacity(), client));
        }
    }
}
