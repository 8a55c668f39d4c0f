package org.teltafen.rtsp;

import static org.junit.Assert.*;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.teltafen.media.StreamEvents;

public class RtspStreamTest {

    static final String SDP = "v=0\r\no=- 5 1 IN IP4 127.0.0.1\r\ns=URI\r\nt=0 0\r\n"
            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:track1\r\n"
            + "m=audio 0 RTP/AVP 0\r\na=control:URI/track2\r\n";

    static RtspStream open(RtspPeer peer, StreamEvents events) throws Exception {
        RtspStream stream = new RtspStream(ByteBuffer.allocate(65536), new URI(peer.uri()));
        stream.addListener(events);
        stream.open();
        assertTrue(peer.playing.await(5, TimeUnit.SECONDS));
        while (!stream.isOpen())
            Thread.sleep(10);
        return stream;
    }

    @Test
    public void closeRightAfterOpenEndsTheSession() throws Exception {
        StreamEvents.closeRightAfterOpen(port -> new RtspStream(ByteBuffer.allocate(1024), URI.create("rtsp://127.0.0.1:" + port + "/11")));
    }

    @Test
    public void setsUpEachTrackPlaysAndHandsOnEachFrame() throws Exception {
        RtspPeer peer = new RtspPeer(SDP);
        StreamEvents events = new StreamEvents();
        List<String> frames = new ArrayList<>();
        RtspStream stream = open(peer, events);
        stream.setCallback((source, frame) -> frames.add(frame.getType() + " " + frame.getTrack().getControl().getPath()
                + " " + frame.getTrack().getSequence() + " " + frame.getContent().remaining()));

        assertEquals("DESCRIBE " + peer.uri() + " RTSP/1.0", peer.requests.get(0));
        assertEquals("SETUP " + peer.uri() + "/track1 RTSP/1.0", peer.requests.get(1));   // relative control
        assertEquals("SETUP " + peer.uri() + "/track2 RTSP/1.0", peer.requests.get(2));                 // absolute control
        assertEquals("PLAY " + peer.uri() + " RTSP/1.0", peer.requests.get(3));
        assertNotNull(stream.getTrack("/11/track1"));
        assertEquals("5", stream.getSession());

        peer.send(0, RtspPeer.rtp(1, 0));
        peer.send(1, RtspPeer.rtp(2, 0));
        peer.send(2, RtspPeer.rtp(3, 0));
        for (long end = System.currentTimeMillis() + 5000; frames.size() < 3 && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertEquals(List.of("RTP /11/track1 1 16", "RTCP /11/track1 1 16", "RTP /11/track2 3 16"), frames);   // RTCP keeps the RTP sequence
        assertEquals(3, stream.getStatistics().getTotal());

        stream.close();
        assertEquals(List.of("opening", "open", "closed null"), events.events);
        peer.server.close();
    }
}
