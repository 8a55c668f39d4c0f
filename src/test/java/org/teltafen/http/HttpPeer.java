package org.teltafen.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The HTTP server of a test: answers each request with the next of its replies, after the release
 * latch opens; a reply with Connection: close ends its connection, the last reply leaves it open.
 */
public class HttpPeer implements Runnable {
    public final ServerSocket server = new ServerSocket(0);
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final CountDownLatch release;
    /** Counted down when a client closes its connection, or the server is closed. */
    public final CountDownLatch closed = new CountDownLatch(1);
    final LinkedList<String> replies;
    public int connections;

    public HttpPeer(int held, String... replies) throws IOException {
        this.release = new CountDownLatch(held);
        this.replies = new LinkedList<>(List.of(replies));
        new Thread(this).start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                Socket socket = server.accept();
                connections++;
                InputStream in = socket.getInputStream();
                for (String reply = ""; !reply.contains("Connection: close"); ) {
                    StringBuilder head = new StringBuilder();
                    for (int c; !head.toString().endsWith("\r\n\r\n"); head.append((char) c))
                        if ((c = in.read()) == -1)
                            throw new IOException("closed");
                    requests.add(head.toString());
                    release.await();
                    reply = replies.remove();
                    socket.getOutputStream().write(reply.getBytes("ISO-8859-1"));
                }
                socket.close();
            }
        } catch (Exception e) {
            closed.countDown();
        }
    }
}
