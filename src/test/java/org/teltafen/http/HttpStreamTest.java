package org.teltafen.http;

import static org.junit.Assert.*;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.teltafen.media.StreamEvents;

public class HttpStreamTest {
    static final String MULTIPART = "HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n";

    static HttpStream open(HttpPeer peer, StreamEvents events, List<String> parts) throws Exception {
        HttpStream stream = new HttpStream(ByteBuffer.allocate(65536), new URI("http://127.0.0.1:" + peer.port() + "/stream"));
        stream.addListener(events);
        stream.setCallback((source, part) -> {
            byte[] body = new byte[part.getContent().remaining()];
            part.getContent().get(body);
            parts.add(part.getHeaders().get("Content-Type") + " " + new String(body));
        });
        stream.open();
        return stream;
    }

    @Test
    public void handsOnEachPartOfTheMultipartStream() throws Exception {
        HttpPeer peer = new HttpPeer(0, MULTIPART + "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: 5\r\n\r\nhello"
                + "--frame\r\nContent-Type: text/plain\r\nContent-Length: 3\r\n\r\nabc");
        StreamEvents events = new StreamEvents();
        List<String> parts = new ArrayList<>();
        HttpStream stream = open(peer, events, parts);
        for (long end = System.currentTimeMillis() + 5000; parts.size() < 2 && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertEquals(List.of("image/jpeg hello", "text/plain abc"), parts);
        assertTrue(stream.isOpen());
        assertEquals(2, stream.statement().getTotal());
        assertEquals("GET /stream HTTP/1.1", peer.requests.get(0).substring(0, 20));

        stream.close();
        assertEquals(List.of("opening", "open", "closed null"), events.events);
        peer.server.close();
    }

    @Test
    public void asksForTheRootOfAUriWithoutPath() throws Exception {
        HttpPeer peer = new HttpPeer(0, MULTIPART);
        HttpStream stream = new HttpStream(ByteBuffer.allocate(1024), new URI("http://127.0.0.1:" + peer.port()));
        stream.open();
        while (peer.requests.isEmpty())
            Thread.sleep(10);
        assertEquals("GET / HTTP/1.1", peer.requests.get(0).substring(0, 14));
        stream.close();
        peer.server.close();
    }

    @Test
    public void closeRightAfterOpenEndsTheStream() throws Exception {
        StreamEvents.closeRightAfterOpen(port -> new HttpStream(ByteBuffer.allocate(1024), URI.create("http://127.0.0.1:" + port + "/")));
    }

    @Test
    public void endsOnAFailedAnswerOrAMalformedPart() throws Exception {
        String[][] cases = {
            { "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n", "java.io.IOException: Request failed: HTTP Not Found" },
            { "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n", "java.net.ProtocolException: Unexpected 'Content-Type' header: text/plain" },
            { MULTIPART + "--frame\r\nContent-Type: image/jpeg\r\n\r\n", "java.net.ProtocolException: Missing content-length header." } };
        for (String[] c : cases) {
            HttpPeer peer = new HttpPeer(0, c[0]);
            StreamEvents events = new StreamEvents();
            open(peer, events, new ArrayList<>());
            assertEquals("closed " + c[1], events.last());
            peer.server.close();
        }
    }
}
