package org.teltafen.media;

import java.util.ArrayList;
import java.util.List;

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
}
