package org.teltafen.media;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/** Records what a stream tells its listener. */
public class StreamEvents implements StreamListener {
    public final List<String> events = new ArrayList<>();

    public synchronized void onOpening(Stream stream) { events.add("opening"); }

    public synchronized void onOpen(Stream stream) { events.add("open"); }

    public synchronized void onClosed(Stream stream, Throwable cause) { events.add("closed " + cause); notifyAll(); }

    /** The last event, once the stream has closed (or after five seconds). */
    public synchronized String last() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !events.toString().contains("closed") && System.currentTimeMillis() < end; )
            wait(100);
        return events.get(events.size() - 1);
    }

    /** Opens and at once closes twenty streams to a server (on the given port) that never answers: each tells of its close. */
    public static void closeRightAfterOpen(IntFunction<Stream> streamTo) throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            for (int i = 0; i < 20; i++) {
                StreamEvents events = new StreamEvents();
                Stream stream = streamTo.apply(silent.getLocalPort());
                stream.addListener(events);
                stream.open();
                stream.close();
                assertTrue(events.last().startsWith("closed"));
            }
        }
    }
}
