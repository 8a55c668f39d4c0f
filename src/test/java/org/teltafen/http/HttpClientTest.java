package org.teltafen.http;

import static org.junit.Assert.*;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.teltafen.http.client.HttpClient;
import org.teltafen.http.client.HttpRequestCallback;

public class HttpClientTest {
    final List<String> answers = new ArrayList<>();
    final HttpRequestCallback callback = new HttpRequestCallback() {
        public synchronized void onComplete(HttpRequest req, HttpResponse res) {
            byte[] body = new byte[res.getContent().remaining()];
            res.getContent().get(body);
            answers.add(req.getUri() + " " + res.getCode() + " " + res.getHeaders().get("X-Part") + " " + new String(body));
        }

        public synchronized void onFailure(HttpRequest req, Throwable throwable) {
            answers.add(req.getUri() + " failed " + throwable.getClass().getSimpleName());
        }
    };

    static HttpRequest get(String uri) {
        HttpRequest req = new HttpRequest();
        req.setMethod("GET");
        req.setUri(uri);
        req.setProtocol("HTTP");
        req.setVersion(new HttpVersion(1, 1));
        req.setHeaders(new HttpHeaders());
        return req;
    }

    void await(int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; answers.size() < count && System.currentTimeMillis() < end; )
            Thread.sleep(10);
    }

    static String reply(String status, int part, String body, String more) {
        return "HTTP/1.1 " + status + "\r\nX-Part: " + part + "\r\nContent-Length: " + body.length() + "\r\n" + more + "\r\n" + body;
    }

    @Test
    public void answersQueuedRequestsInOrderOnOneConnection() throws Exception {
        HttpPeer peer = new HttpPeer(0, reply("200 OK", 1, "one", ""), reply("404 Not Found", 2, "two", "Connection: close\r\n"),
                reply("200 ", 3, "three", ""), reply("204", 4, "", ""));   // empty and missing reasons
        HttpClient client = new HttpClient(ByteBuffer.allocate(65536), new URI("http://user:pass@127.0.0.1:" + peer.port() + "/"));
        for (String uri : new String[] { "/1", "/2", "/3", "/4" })
            client.submit(get(uri), callback);
        await(4);
        assertEquals(List.of("/1 200 1 one", "/2 404 2 two", "/3 200 3 three", "/4 204 4 "), answers);
        assertEquals(2, peer.connections);   // the second answer closed the first connection
        String first = peer.requests.get(0);
        assertTrue(first, first.startsWith("GET /1 HTTP/1.1\r\n") && first.contains("Host: 127.0.0.1:" + peer.port() + "\r\n")
                && first.contains("Connection: Keep-Alive\r\n") && first.contains("User-Agent: " + HttpClient.class.getName() + "\r\n")
                && first.contains("Authorization: Basic dXNlcjpwYXNz\r\n"));
        client.dispose();
        assertTrue(peer.closed.await(5, TimeUnit.SECONDS));   // the kept-alive connection is closed
        peer.server.close();
    }

    @Test
    public void cancelsOnPendingAndReportsARefusedConnection() throws Exception {
        HttpPeer peer = new HttpPeer(1, reply("200 OK", 1, "one", ""), reply("200 OK", 2, "two", ""));
        HttpClient client = new HttpClient(ByteBuffer.allocate(65536), new URI("http://127.0.0.1:" + peer.port() + "/"));
        assertTrue(client.submit(get("/1"), callback, true));
        while (peer.requests.isEmpty())
            Thread.sleep(10);
        assertTrue(client.submit(get("/2"), callback, true));
        assertFalse(client.submit(get("/3"), callback, true));   // /2 is still queued
        peer.release.countDown();
        await(2);
        assertEquals(List.of("/1 200 1 one", "/2 200 2 two"), answers);
        client.dispose();
        peer.server.close();

        HttpClient refused = new HttpClient(ByteBuffer.allocate(1024), new URI("http://127.0.0.1:" + peer.port() + "/"));
        refused.submit(get("/4"), callback);
        await(3);
        assertEquals("/4 failed ConnectException", answers.get(2));
    }
}
