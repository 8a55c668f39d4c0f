/*
 * Pulls a multipart/x-mixed-replace stream over HTTP on its own worker thread and hands each part
 * to a callback as an HttpMessage. open() starts run() and waits until run() has created the
 * socket channel; run() connects, sends one GET, checks the response and its boundary, then loops
 * reading parts until an error or close() ends it. close() closes the channel from another thread,
 * which makes the blocked connect or read in run() fail, and then waits for run()'s cleanup to
 * signal. lock and cond guard channel and playing, which isOpen() and isOpening() read, while
 * listeners hear opening, open and closed events.
 */
package org.teltafen.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.teltafen.media.MediaException;
import org.teltafen.media.MediaSource;
import org.teltafen.media.MediaSourceCallback;
import org.teltafen.media.MediaStatistics;
import org.teltafen.media.Stream;
import org.teltafen.media.StreamListener;
import org.teltafen.media.util.Base64;

/**
 * This class represents a HTTP source that pushes video
 * frames downward the receiver.
 * It reads a multipart/x-mixed-replace stream and performs a
 * sort of simplified previewing.
 * 
 *
 */
@SuppressWarnings("unused")
public class HttpStream 
	extends HttpBase implements Stream, MediaSource<HttpMessage>, Runnable {

	private static final String CONTENT_TYPE 		= "Content-Type";
	private static final String CONTENT_LENGTH 		= "Content-Length";
	/**
	 * Only this media type is accepted; run() compares it exactly, case included, with the first
	 * Content-Type token.
	 */
	private static final String MULTIPART 			= "multipart/x-mixed-replace";
	private static final String BOUNDARY 			= "boundary";
	private static final String PROTOCOL 			= "HTTP";
	
	public String getHost() {
		return url.getHost();
	}

	/**
	 * Returns the port stored by connect(); it stays 0 until run() has reached connect() at least
	 * once.
	 */
	public int getPort() {
		return port;
	}

	public String getPath() {
		return url.getPath();
	}

	private URI url;
	/**
	 * Set only under lock: run() opens it, and run()'s cleanup or close() clears it; a non-null
	 * value makes open() skip starting another worker.
	 */
	private SocketChannel channel;
	private HttpVersion version = new HttpVersion(1, 1);
	private List<StreamListener> listeners = new CopyOnWriteArrayList<StreamListener>();
	/**
	 * Guards channel and playing; cond is signalled once after run() creates the channel and once
	 * after its cleanup, waking open() and close() respectively.
	 */
	private Lock lock = new ReentrantLock();
	private Condition cond = lock.newCondition();
	/**
	 * True from the moment the response and boundary pass their checks until run()'s cleanup.
	 */
	private boolean playing = false;
	private MediaSourceCallback<HttpMessage> callback;
	private MediaStatistics stat = new MediaStatistics();
	/**
	 * Wall-clock millis of the previous frame; 0 means no frame seen yet, which gives the first
	 * frame a delta of 0.
	 */
	private long latest;
	private int port;
	
	public HttpStream(ByteBuffer buffer, URI url) {
		super(buffer);
		// Only the lowercase scheme http passes; a URI with no scheme also fails, since
		// getScheme() then returns null.
		if (!"http".equals(url.getScheme())) {
			throw new IllegalArgumentException("Unsupported protocol: " + url.getScheme());
		}
		this.url = url;
	}

	@Override
	public MediaStatistics statement() {
		stat.statement();
		return stat;
	}

	@Override
	public MediaStatistics getStatistics() {
		return stat;
	}

	/**
	 * Falls back to port 80 when the URI has none (getPort() returns -1) and stores it so the Host
	 * header carries the same port. The channel from SocketChannel.open() is blocking, so
	 * connect() returns once connected.
	 */
	private SocketChannel connect(SocketChannel channel) throws IOException {
		port = url.getPort();
		if (port == -1)  port = 80;
		channel.connect(
			new InetSocketAddress(url.getHost(), port));
		return channel;
	}

	/**
	 * Expects the delimiter line as --, the boundary, then CRLF; with boundary myframe the bytes
	 * must read --myframe followed by CRLF. The && chain stops at the first mismatch.
	 */
	protected boolean matchBoundary(InputStream in, String boundary) throws IOException {
		return match(in, "--") && 
					match(in, boundary) &&
						match(in, "\r\n");
	}

	/**
	 * Narrows the base parser: the protocol must be HTTP and the status exactly 200, so any other
	 * code, redirects included, ends the stream.
	 */
	@Override
	protected HttpResponse receiveResponse(InputStream in) throws IOException {
		HttpResponse res = super.receiveResponse(in);
		if (!HttpStream.PROTOCOL.equals(res.getProtocol())) {
			throw new ProtocolException("Unexpected protocol: " + res.getProtocol());
		}
		if (res.getCode() != 200) {
			throw new IOException("Request failed: " + 
							res.getProtocol() + " " + 
								res.getReason());
		}
		return res;
	}

	/**
	 * Each part starts with a boundary line followed by its own header block, read into a fresh
	 * HttpHeaders.
	 */
	protected HttpHeaders receiveChunkHeaders(InputStream in, String boundary) throws IOException {
		if (!matchBoundary(in, boundary)) {
			throw new ProtocolException("Unexpected boundary.");
		}
		HttpHeaders headers = new HttpHeaders();
		receiveHeaders(in, headers);
		return headers;
	}

	protected HttpMessage receiveMessage(SocketChannel channel, String boundary) throws IOException {
		HttpHeaders headers = receiveChunkHeaders(channel.socket().getInputStream(), boundary);
		String clen = headers.get(HttpStream.CONTENT_LENGTH);
		if (clen == null) {
			throw new ProtocolException("Missing content-length header.");
		}
		int length;
		try {
			length = Integer.valueOf(clen);
		} catch (NumberFormatException ex) {
			throw new ProtocolException("Invalid content-length header");
		}		// read data
		// The same buffer field is cleared and refilled for every part. A Content-Length above the
		// buffer's capacity or below zero makes limit() throw IllegalArgumentException, which ends
		// run() with that cause.
		buffer.clear();		// mark start point
		buffer.limit(length);
		int len;
		// Reads until exactly length bytes are in the buffer, e.g. 5120 for Content-Length: 5120;
		// a read of 0 or -1 counts as a closed socket.
		while (buffer.remaining() > 0) {
			len = channel.read(buffer);
			if (len <= 0) {
				throw new IOException("Socket closed.");
			}
		}
		// flip() sets position 0 and the limit to the bytes read, so the message covers just this
		// part.
		buffer.flip();
		return new HttpMessage(headers, buffer);
	}

	@Override
	public void run() {
		Throwable cause = null;
		try {
			lock.lock();
			try {
				// A channel left from an earlier session is closed first.
				if (channel != null && channel.isOpen())  channel.close();
				// Set before the connect, so close() can cancel it.
				channel = SocketChannel.open();
				// Wakes open(), which is waiting on cond after starting this thread.
				cond.signal();
			} finally {  lock.unlock();  }
			fireOpening();	// notify
			// This local shadows the field only inside the try block. The finally block works on
			// the field, which was set under the lock so close() can close it.
			SocketChannel channel = connect(this.channel);
			
			HttpHeaders headers = new HttpHeaders();
			headers.clear();
			// Host always carries the port, e.g. host:80 even when the URI gave none.
			headers.set("Host", String.format("%s:%d", 
							url.getHost(), port));
			headers.set("User-Agent", this.getClass().getCanonicalName());
			// Basic auth built from the URI's user info, such as user:pw, Base64-encoded from its
			// bytes in the platform charset.
			if (url.getUserInfo() != null) {
				headers.set("Authorization", "Basic " + 
					Base64.encodeBytes(url.getUserInfo().getBytes()));
			}
			//! process query string
			String uri = url.getPath();
			// An empty path becomes /, and any query is appended after ?.
			if (uri.length() == 0) {
				uri = "/";
			}
			if (url.getQuery() != null) {
				uri += '?' + url.getQuery();
			}
			sendRequest(channel, "GET", uri, PROTOCOL, version, headers);
			HttpResponse res = receiveResponse(channel.socket().getInputStream());
			// extract boundary
			String ctype = res.getHeaders().get(CONTENT_TYPE);
			if (ctype == null) {
				throw new ProtocolException("Missing '" + CONTENT_TYPE + "' header.");
			}
			//! Check the content-type header
			StringTokenizer typeTokens = new StringTokenizer(ctype, "; ");
			// Splitting on spaces and semicolons must yield exactly two tokens, the media type and
			// boundary=value; any extra parameter fails the check.
			if (typeTokens.countTokens() != 2 || !MULTIPART.equals(typeTokens.nextToken())) {
				throw new ProtocolException("Unexpected '" + CONTENT_TYPE + "' header: " + ctype);
			}
			StringTokenizer boundaryTokens = new StringTokenizer(typeTokens.nextToken(), "=");
			// boundary=--myframe splits into boundary and --myframe; a value that itself contains
			// = gives more than two tokens and is rejected.
			if (boundaryTokens.countTokens() != 2 || !BOUNDARY.equals(boundaryTokens.nextToken())) {
				throw new ProtocolException("Unexpected '" + CONTENT_TYPE + "' header: " + ctype);
			}
			String boundary = boundaryTokens.nextToken();
			if (boundary.length() == 0) {
				throw new ProtocolException("Empty boundary: " + boundary);
			}
			// A leading -- in the declared value is dropped because matchBoundary() adds its own,
			// so declared --myframe and myframe both expect --myframe on the wire.
			if (boundary.startsWith("--")) {
				boundary = boundary.substring(2);
			}	// receive responses
			lock.lock();
			try {
				playing = true;
			} finally {	 lock.unlock();  }
			fireOpen();
			HttpMessage message;
			long time, delta;
			// Leaves only through an exception, from a stream error or from close() closing the
			// channel.
			while (true) {
				message = receiveMessage(channel, boundary);
				time = System.currentTimeMillis();
				delta = 0;
				// Frames arriving at 1000 and 1040 ms give deltas of 0 and then 40.
				if (latest != 0) {
					delta = time - latest;
				}
				latest = time;
				stat.accumulate(delta);
				fireMessage(message);
			}
		} catch (Exception ex) {
			// close() causes an AsynchronousCloseException by closing the channel: a close without a cause.
			cause = (ex instanceof AsynchronousCloseException) ? null : ex;	// mark
		} finally {
			lock.lock();
			try {
				// channel is the field here; close() may already have closed it, so only a
				// still-open one is closed again.
				if (channel != null) {
					if (channel.isOpen()) {
						try {
							channel.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
					channel = null;
					playing = false;
				}
				// Listeners run with the lock held; one that calls isOpen() re-enters the
				// ReentrantLock on this thread and sees false.
				fireClosed(cause);
				// Wakes close(), which waits on cond after closing the channel.
				cond.signal();	// notify 
			} finally {  lock.unlock();  }
		}
	}

	private void fireMessage(HttpMessage msg) {
		// Frames are dropped while no callback is set.
		if (callback != null) {
			callback.onFrame(this, msg);
		}
	}

	private void fireOpening() {
		for (StreamListener l : listeners) {
			l.onOpening(this);
		}
	}

	private void fireOpen() {
		for (StreamListener l : listeners) {
			l.onOpen(this);
		}
	}

	private void fireClosed(Throwable cause) {
		for (StreamListener l : listeners) {
			l.onClosed(this, cause);
		}
	}

	@Override
	public synchronized void setCallback(
			MediaSourceCallback<HttpMessage> callback) {
		this.callback = callback;
	}


	/**
	 * Starts a worker only when no channel is set, and blocks until run() signals. An interrupt
	 * ends the wait and stays set on the thread.
	 */
	@Override
	public void open() throws MediaException {
		lock.lock();
		try {
			if (channel == null) {
				Thread thread = new Thread(this);
				thread.start();
				cond.await();
			}	// the thread is running now
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} finally {  lock.unlock(); 	}
	}


	@Override
	public void close() throws MediaException {
		lock.lock();
		try {
			if (channel != null) {
				// Closing the channel fails the worker's pending connect or read, and await() then
				// waits for run()'s cleanup signal. A channel that is neither open nor pending is
				// just cleared without waiting.
				if (channel.isOpen() || channel.isConnectionPending()) {
					// trigger the thread
					channel.close();
					// wait the termination
					cond.await();
				}
				channel = null;
				playing = false;
			}
		} catch (InterruptedException ex) {
		} catch (IOException ex) {
			// failed to cancel the connection
			throw new MediaException("Failed to close socket.", ex);
		} finally {  lock.unlock();  }
	}

	@Override
	public boolean isOpening() {
		lock.lock();
		try {
			// Returns false only when a channel exists and playing is set, so it is true while
			// connecting and also when nothing is open.
			if (channel != null && playing) {
				return false;
			}
		} finally {
			lock.unlock();
		}
		return true;
	}




	@Override
	public boolean isOpen() {
		lock.lock();
		try {
			if (channel != null && playing) {
				return true;
			}
		} finally {  lock.unlock();  }
		return false;
	}

	/**
	 * listeners is a CopyOnWriteArrayList, so the fire methods iterate a snapshot while listeners
	 * are added or removed.
	 */
	@Override
	public synchronized void addListener(StreamListener l) {
		listeners.add(l);
	}

	@Override
	public synchronized void removeListener(StreamListener l) {
		listeners.remove(l);
	}

}
