/*
 * Drives an RTSP client session on a background thread. open() starts run(), which connects over
 * TCP and sends DESCRIBE. It then parses the returned SDP into tracks, sends one SETUP per track
 * and then PLAY, and loops reading interleaved frames and handing each to the callback. One lock
 * and condition guard the channel and the playing flag, and open() and close() block on that
 * condition until run() has created its channel or finished tearing down. The inherited buffer is
 * reused for the SDP body and for each frame, so its capacity bounds both. Listeners get opening
 * first, then open once PLAY succeeds, and closed whenever run() ends.
 */
package org.teltafen.rtsp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.teltafen.http.HttpBase;
import org.teltafen.http.HttpHeaders;
import org.teltafen.http.HttpResponse;
import org.teltafen.http.HttpVersion;
import org.teltafen.media.MediaException;
import org.teltafen.media.MediaSource;
import org.teltafen.media.MediaSourceCallback;
import org.teltafen.media.MediaStatistics;
import org.teltafen.media.Stream;
import org.teltafen.media.StreamListener;
import org.teltafen.media.util.Base64;
import org.teltafen.media.util.ByteBufferInputStream;

public class RtspStream extends HttpBase implements Stream, MediaSource<RtspMessage>, Runnable {

	private static final String PROTOCOL = "RTSP";

	private static final String MIME_SDP = "application/sdp";

	private static final String CONTENT_TYPE = "Content-Type";

	private static final String CONTENT_LENGTH = "Content-Length";

	private static final String TRANSPORT_ALT = "RTP/AVP;unicast";

	private static final String TRANSPORT_INTERLEAVED = "RTP/AVP/TCP;unicast";

	/**
	 * Version passed with every request; 1.0 here.
	 */
	private HttpVersion version = new HttpVersion(1, 0);

	private URI url;

	/**
	 * Port actually connected to. connect() sets it, using 554 when the URI gives none, and it is
	 * also written into the request URI.
	 */
	private int port;

	private SocketChannel channel;

	private MediaSourceCallback<RtspMessage> callback;

	/**
	 * Copy-on-write, so the fire methods iterate over a snapshot while listeners are added or
	 * removed.
	 */
	private List<StreamListener> listeners = new CopyOnWriteArrayList<StreamListener>();

	/**
	 * Guards channel and playing, which open(), close(), the state queries and run() all read or
	 * change.
	 */
	private Lock lock = new ReentrantLock();

	/**
	 * Signalled once run() has opened its channel and again when run() ends, waking a waiting
	 * open() or close().
	 */
	private Condition cond = lock.newCondition();

	private boolean playing = false;

	/**
	 * SDP session id from the o= line. processDescription fills it only while it is null, and it
	 * is cleared when run() ends.
	 */
	private String session;

	private String sessionDescription;

	/**
	 * Order matters: interleaved channel n belongs to tracks.get(n >> 1).
	 */
	private List<RtspTrack> tracks = new ArrayList<RtspTrack>();

	/**
	 * Keyed by the path of each track's control URI, e.g. /live/track1, for getTrack.
	 */
	private Map<String, RtspTrack> trackMap = new TreeMap<String, RtspTrack>();

	private MediaStatistics stat = new MediaStatistics();

	/**
	 * Arrival time in ms of the previous frame, 0 before any frame.
	 */
	private long latest;

	private static final String SESSION = "Session";

	public RtspStream(ByteBuffer buffer, URI url) {
		super(buffer);

		// The comparison is case-sensitive, so only a lowercase scheme passes.
		if (!"rtsp".equals(url.getScheme())) {
			throw new IllegalArgumentException("Unsupported protocol: " + url.getScheme());
		}

		this.url = url;
	}

	public String getHost() {
		return url.getHost();
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return url.getPath();
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getSessionDescription() {
		return sessionDescription;
	}

	public RtspTrack getTrack(String path) {
		return trackMap.get(path);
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

	private void connect(SocketChannel channel) throws IOException {
		port = url.getPort();
		
		if(port == -1)
			port = 554;
		
		channel.connect(new InetSocketAddress(url.getHost(), port));
	}

	/**
	 * Reads one interleaved frame: a 0x24 byte, a channel byte, a two-byte big-endian length, then
	 * that many bytes into the shared buffer. Even channels carry RTP and odd ones RTCP for track
	 * chan >> 1. With two tracks, channels 0 to 3 are valid, and channel 3 maps to track 1 as
	 * RTCP.
	 */
	private RtspMessage receiveMessage(SocketChannel channel) throws IOException {
		RtspMessage message = null;
		InputStream in = channel.socket().getInputStream();
		
		int magic = in.read();
		if(magic != 0x24) {
			throw new ProtocolException(String.format("Invalid interleaved magic: 0x%02x != 0x%02x", (magic & 0xFF), 0x24));
		}
		
		int chan = in.read();
		if(chan < 0 || chan >= tracks.size() << 1) {
			throw new ProtocolException("Invalid interleaved channel number: " + chan + "> " + (tracks.size() << 1));
		}
		
		message = new RtspMessage();
		message.setTrack(tracks.get(chan >> 1));
		message.setType(chan % 2 == 0 ? RtspMessage.Type.RTP : RtspMessage.Type.RTCP);
		
		// Example: bytes 0x01 0x2C give 300. Lengths under 8 or above the buffer capacity are
		// rejected.
		int length = ((in.read() & 0xff) << 8) | (in.read() & 0xff);
		if (length < 8 || length > buffer.capacity()) {
			throw new ProtocolException("Invalid interleaved frame length: " + length);
		}

		buffer.clear();
		buffer.limit(length);
		// A read returning 0 or -1 ends the stream with an IOException instead of spinning.
		while (buffer.remaining() > 0) {
			int count = channel.read(buffer);
			if (count > 0) {
				continue;
			}
			throw new IOException("Socket closed.");
		}
		buffer.flip();
		
		// Skip the first header field.
		buffer.getShort();
		
		// Extract sequence and timestamp; an RTCP packet has neither.
		if (message.getType() == RtspMessage.Type.RTP) {
			// The masks make the values unsigned: bytes 0xFF 0xFE give 65534, not -2.
			message.getTrack().setSequence(buffer.getShort() & 0xFFFF);
			message.getTrack().setTimestamp(buffer.getInt() & 0xFFFFFFFFL);
		}

		// Rewinds so the consumer sees the frame from its first byte; the limit stays at the frame
		// length.
		buffer.position(0);
		message.setContent(buffer);

		return message;
	}

	@Override
	protected HttpResponse receiveResponse(InputStream in) throws IOException {
		HttpResponse res = super.receiveResponse(in);
		if (!PROTOCOL.equals(res.getProtocol())) {
			throw new ProtocolException("Unexpected protocol: " + res.getProtocol());
		}

		if (res.getCode() != 200) {
			throw new IOException("Request failed: " + res.getProtocol() + " " + res.getReason());
		}

		return res;
	}

	@Override
	public void run() {

		Throwable cause = null;
		SocketChannel channel = null;

		try {
			// Closes a channel left from an earlier run, then publishes the new one under the lock
			// and signals, so a waiting open() returns before the connect.
			lock.lock();
			try {
				if (this.channel != null) {
					System.out.println("Previous channel remains: " + this.channel);
					if (this.channel.isOpen()) {
						this.channel.close();
					}
				}
				// Set before the connect, so close() can cancel it.
				this.channel = channel = SocketChannel.open();
				cond.signal();
			} finally {
				lock.unlock();
			}

			fireOpening();

			connect(channel);

			// Prepare request
			String uri = String.format("%s://%s:%d%s", url.getScheme(), url.getHost(), port, url.getPath());
			// CSeq counts up across all requests. With two tracks, DESCRIBE is 1, the SETUPs are 2
			// and 3, and PLAY is 4.
			int cseq = 1;
			HttpHeaders headers = new HttpHeaders();
			headers.clear();
			headers.set("CSeq", String.valueOf(cseq++));
			headers.set("Accept", MIME_SDP);
			headers.set("Bandwidth", "512000");
			headers.set("Accept-Language", "en-US");
			headers.set("User-Agent", getClass().getCanonicalName());

			if (url.getUserInfo() != null) {
				// User info such as user:pass is sent as Basic credentials, encoded with the
				// platform default charset.
				headers.set("Authorization", "Basic " + Base64.encodeBytes(url.getUserInfo().getBytes()));
			}

			sendRequest(channel, "DESCRIBE", uri, PROTOCOL, version, headers);

			InputStream inputStream = channel.socket().getInputStream();

			HttpResponse res = receiveResponse(inputStream);

			// Content Type should be "application/sdp".
			String ctype = res.getHeaders().get(CONTENT_TYPE);
			if (ctype == null || !ctype.startsWith(MIME_SDP)) {
				throw new ProtocolException("Unexpected 'Content-Type' header: " + ctype);
			}

			// Check Content Length
			String clen = res.getHeaders().get(CONTENT_LENGTH);
			if (clen == null) {
				throw new ProtocolException("Missing 'Content-Length' header");
			}
			// A non-numeric value throws NumberFormatException, which ends up as the close cause
			// like any other failure.
			int length = Integer.valueOf(clen).intValue();
			if (length < 0 || length > buffer.capacity()) {
				throw new ProtocolException("Invalid 'Content-Length' header: " + clen);
			}

			// The SDP body is read straight from the channel until exactly Content-Length bytes
			// are in the buffer.
			buffer.clear();
			buffer.limit(length);
			while (buffer.remaining() > 0) {
				int count = channel.read(buffer);
				if (count > 0) {
					continue;
				}
				throw new IOException("Socket closed.");
			}
			buffer.flip();

			// Process description to identify the tracks.
			processDescription(uri, buffer);

			if (tracks.size() == 0) {
				throw new ProtocolException("No track was identified.");
			}

			// processDescription consumed the buffer, so it is rewound to keep the whole body as
			// sessionDescription.
			buffer.position(0);
			byte[] descrBytes = new byte[buffer.remaining()];
			buffer.get(descrBytes);
			sessionDescription = new String(descrBytes);

			// Each track gets the next pair of client ports: the first gets 6970 and 6971, the
			// second 6972 and 6973.
			int rtpPort = 6970;
			// Session id returned by the server, kept apart from the SDP session id.
			String session = null;
			for (RtspTrack track : tracks) {
				track.setRtpPort(rtpPort++);
				track.setRtcpPort(rtpPort++);

				// Discuss port setup

				headers.clear();
				headers.set("CSeq", String.valueOf(cseq++));
				headers.set("Transport", String.format("%s;client_port=%d-%d", TRANSPORT_ALT, track.getRtpPort(),
						track.getRtcpPort()));
				headers.set("x-retransmit", "our-retransmit");
				headers.set("x-dynamic-rate", "1");
				headers.set("x-transport-options", "late-tolerance=2.900000");

				// The first SETUP has no Session header. Each later one repeats the id from the
				// previous response, and PLAY uses the last one.
				if (session != null) {
					headers.set(SESSION, session);
				}

				headers.set("User-Agent", getClass().getCanonicalName());
				headers.set("Accept-Language", "en-US");

				sendRequest(channel, "SETUP", track.getControl().toString(), PROTOCOL, version, headers);

				res = receiveResponse(channel.socket().getInputStream());
				session = res.getHeaders().get(SESSION);
			}

			headers.clear();
			headers.set("CSeq", String.valueOf(cseq++));
			headers.set("Session", session);
			headers.set("Range", "npt=0.000000-");
			headers.set("x-prebuffer", "maxtime=2.000000");
			headers.set("User-Agent", getClass().getCanonicalName());

			sendRequest(channel, "PLAY", uri, PROTOCOL, version, headers);

			res = receiveResponse(channel.socket().getInputStream());

			lock.lock();
			try {
				// Set only after the PLAY response succeeded, so isOpen() turns true from here.
				playing = true;
			} finally {
				lock.unlock();
			}

			fireOpen();

			// Loops until receiveMessage throws, including when close() shuts the channel.
			while (true) {
				RtspMessage message = receiveMessage(channel);
				long time = System.currentTimeMillis();
				long interval = 0;
				// With latest still 0, the first frame accumulates an interval of 0.
				if (latest != 0)
					interval = time - latest;
				latest = time;
				stat.accumulate(interval);
				fireMessage(message);
			}

		} catch (Exception e) {
			cause = e;

			// An AsynchronousCloseException comes from the channel being closed under a blocked
			// call, so it is reported as a normal close with no cause.
			if (cause != null && cause instanceof AsynchronousCloseException) {
				cause = null;
			}
		} finally {
			// Teardown under the lock: closes the channel, clears the session and track state,
			// reports the cause, and signals so a close() waiting on cond can return.
			lock.lock();
			try {
				if (this.channel != null) {
					if (this.channel.isOpen()) {
						try {
							this.channel.close();
						} catch (IOException x) {
							x.printStackTrace();
						}
					}
					this.channel = null;
				}
				this.session = null;
				sessionDescription = null;
				tracks.clear();
				trackMap.clear();
				playing = false;
				fireClosed(cause);
				cond.signal();
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Parses SDP line by line. While the session field is null, lines are skipped until an o= line
	 * fills it from its second token. After that, each m= line starts a new track and each
	 * a=control: line sets the control of the latest track. Example: m=video 0 RTP/AVP 96 gives a
	 * VIDEO track with format 96. A track is added before its media type is checked, so other
	 * media types still count as tracks, with no type.
	 */
	private void processDescription(String uri, ByteBuffer buffer) throws IOException, URISyntaxException {
		ByteBufferInputStream in = new ByteBufferInputStream(buffer);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		RtspTrack track = null;

		while ((line = reader.readLine()) != null) {

			if (session == null) {
				if (line.startsWith("o=")) {
					StringTokenizer st = new StringTokenizer(line.substring(2), " ");
					if (st.countTokens() != 6) {
						throw new ProtocolException("Unexpected owner/creator information: " + line);
					}

					st.nextToken();
					session = st.nextToken();
				}
				continue;
			}

			if (line.startsWith("m=")) {
				StringTokenizer st = new StringTokenizer(line.substring(2), " ");
				// Exactly four tokens are required, so a media line listing several formats is
				// rejected.
				if (st.countTokens() != 4) {
					throw new ProtocolException("Unexpected media description: " + line);
				}

				track = new RtspTrack();
				tracks.add(track);

				String type = st.nextToken();
				if ("video".equals(type)) {
					track.setType(RtspTrack.Type.VIDEO);
				} else if ("audio".equals(type)) {
					track.setType(RtspTrack.Type.AUDIO);
				} else {
					continue;
				}

				// Media port
				st.nextToken();

				String protocol = st.nextToken();
				if ("RTP/AVP".equals(protocol)) {
					String format = st.nextToken();
					track.setFormat(Integer.valueOf(format));
				}
			} else if (line.startsWith("a=control:")) {
				if (track != null) {
					String control = line.substring("a=control:".length());
					try {
						// A relative control, e.g. track1, is resolved against the stream's URI.
						URI absolute = new URI(control);
						track.setControl(absolute.isAbsolute() ? absolute : new URI(uri + '/' + control));
					} catch (URISyntaxException x) {
						// A control that fails to parse is still joined to the base. If that also
						// fails, the URISyntaxException leaves processDescription and ends run().
						track.setControl(new URI(uri + '/' + control));
					}
					trackMap.put(track.getControl().getPath(), track);
				}
			}
		}
	}

	/**
	 * Runs on the reader thread, so a slow callback delays the next frame read.
	 */
	private void fireMessage(RtspMessage msg) {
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
	public synchronized void setCallback(MediaSourceCallback<RtspMessage> callback) {
		this.callback = callback;
	}

	@Override
	public void open() throws MediaException {
		lock.lock();
		try {
			if (channel == null) {
				Thread thread = new Thread(this);
				thread.start();
				cond.await();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void close() throws MediaException {
		lock.lock();
		try {
			if (channel != null) {
				if (channel.isOpen() || channel.isConnectionPending()) {
					channel.close();
					cond.await();
				}
				channel = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			throw new MediaException("Failed to close socket.", e);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean isOpening() {
		lock.lock();
		try {
			return (channel == null || !playing);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean isOpen() {
		lock.lock();
		try {
			return (channel != null && playing);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public synchronized void addListener(StreamListener l) {
		listeners.add(l);
	}

	@Override
	public synchronized void removeListener(StreamListener l) {
		listeners.remove(l);
	}
}
