/*
 * Runs HTTP requests one at a time on a single worker thread, reusing one socket to the URI's host
 * and port across requests. submit() queues a request with its callback and starts a new worker if
 * the old one is not alive; run() takes commands in order, reconnects when needed, fills in
 * default headers, sends the request, reads any Content-Length body into the shared buffer and
 * reports onComplete or onFailure. The socket is dropped after a failure, an HTTP/1.0 reply or
 * Connection: Close. dispose() queues a null request that makes the worker close the socket and
 * exit.
 */
package org.teltafen.http.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URI;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.teltafen.http.HttpBase;
import org.teltafen.http.HttpRequest;
import org.teltafen.http.HttpResponse;
import org.teltafen.media.util.Base64;

/**
 * The HTTP/1.1 compliant client.
 * For simplicity, we assume the host and port defined by url,
 * are the same during the lifetime of this object.
 * 
 *
 */
public class HttpClient extends HttpBase implements Runnable {

	private static final String CONTENT_LENGTH 		= "Content-Length";

	private URI url;
	private SocketChannel channel;
	private BlockingQueue<HttpCommand> commands = new LinkedBlockingQueue<HttpCommand>();
	/**
	 * Created unstarted; the first submit() finds it not alive and starts a new thread in its
	 * place.
	 */
	private Thread processor = new Thread(this);
	private int port;


	public HttpClient(ByteBuffer buffer, URI url) {
		super(buffer);
		this.url = url;
		// -1 means the URI gave no port, so 80 is used; the port then stays fixed for the object's
		// lifetime.
		port = (url.getPort() == -1) ?  80 : url.getPort();
	}
	

	public String getHost() {
		return url.getHost();
	}

	public int getPort() {
		return port;
	}

	/**
	 * The null-request command is queued behind any pending commands, so those still run before
	 * the worker exits and closes the connection.
	 */
	public synchronized void dispose() {
		// Only a channel that is not connected is closed here; a connected one is closed by the
		// worker when it reaches the exit command.
		if (channel != null && !channel.isConnected()) {
			try {
				channel.close();
			} catch (IOException ex) {
			}
		}
		if (processor.isAlive()) {
			commands.offer(new HttpCommand(null, null));
		}
	}

	public void run() {
		try {
			while (true) {
				// take() blocks until a command arrives; an interrupt ends the worker through the
				// outer catch.
				HttpCommand command = commands.take();
				HttpRequest req = command.getRequest();
				if (req == null) {	// exit
					if (channel != null) {
						try {
							channel.close();
						} catch (IOException ex) {
						}
						channel = null;
					}
					return;
				}
				boolean needClose = false;
				try {
					// prepare channel
					if (channel != null && !channel.isConnected()) {
						channel.close();
						channel = null;
					}
					if (channel == null) {
						channel = SocketChannel.open();
						channel.configureBlocking(true);
						channel.connect(new InetSocketAddress(url.getHost(), port));
					}	// process the request
					// Only HTTP/1.1 requests get a default Host, e.g. host:8080, and Connection:
					// Keep-Alive; values the caller already set are kept.
					if (req.getVersion().getMajor() == 1 &&
							req.getVersion().getMinor() == 1) {
						// HTTP/1.1
						if (req.getHeaders().get("Host") == null) {
							req.getHeaders().set("Host", 
								String.format("%s:%d", url.getHost(), port));
						}	// enable keep-alive mode
						if (req.getHeaders().get("Connection") == null) {
							req.getHeaders().set("Connection", "Keep-Alive");
						}
					}
					if (req.getHeaders().get("User-Agent") == null) {
						req.getHeaders().set("User-Agent", this.getClass().getCanonicalName());
					}
					// Authorization is overwritten whenever the URI has user info, even if the
					// caller set one.
					if (url.getUserInfo() != null) {
						req.getHeaders().set("Authorization", "Basic " + 
							Base64.encodeBytes(url.getUserInfo().getBytes()));
					}	// send request
					sendRequest(channel, 
							req.getMethod(), 
							req.getUri(), 
							req.getProtocol(),
							req.getVersion(), 
							req.getHeaders());
					HttpResponse res = receiveResponse(channel.socket().getInputStream());
					if (!req.getProtocol().equals(res.getProtocol())) {
						throw new ProtocolException("Protocol mismatched: " + res.getProtocol());
					}
					// Either an HTTP/1.0 reply or Connection: Close, in any case, marks the socket
					// for closing after this command.
					if (res.getVersion().getMajor() == 1 &&
							res.getVersion().getMinor() == 0) {
						needClose = true;
					}
					if ("Close".equalsIgnoreCase(res.getHeaders().get("Connection")))  {
						needClose = true;
					}	//!	consume the entity
					String clen = res.getHeaders().get(CONTENT_LENGTH);
					// Without Content-Length no body is read, and the response is delivered with
					// no content set.
					if (clen != null) {
						int length;
						try {
							length = Integer.valueOf(clen);
						} catch (NumberFormatException ex) {
							throw new ProtocolException("Invalid content-length header");
						}	// check the content's length
						// A body larger than the buffer is skipped on the stream and reported as a
						// failure, which also closes the connection.
						if (length > buffer.capacity()) {
							channel.socket().getInputStream().skip(length);
							throw new BufferOverflowException();
							// TODO consider a larger buffer
						}	//	read data
						buffer.clear();		//	mark start point
						buffer.limit(length);
						int len;
						// Reads until exactly length bytes are in the buffer, e.g. 300 for
						// Content-Length: 300; a read of 0 or -1 counts as a closed socket.
						while (buffer.remaining() > 0) {
							len = channel.read(buffer);
							if (len <= 0) {
								throw new IOException("Socket closed.");
							}
						}
						buffer.flip();
						res.setContent(buffer);		// set the contents
					}	//	notify
					command.getCallback().onComplete(req, res);
				} catch (Exception ex) {
					// Any exception here, including one thrown by onComplete, leads to onFailure
					// and a fresh connection for the next command.
					needClose = true;
					command.getCallback().onFailure(command.getRequest(), ex);
				}
				if (needClose) {
					try {
						channel.close();
					} catch (IOException ex) {
					}
					channel = null;
				}
			}
		} catch (InterruptedException ex) {
		}
	}
	/**
	 * Sends a HTTP request to the server.
	 * Returns false if we have pending commands and cancelOnPending flag is on.
	 */
	public synchronized boolean submit(HttpRequest req, HttpRequestCallback callback, boolean cancelOnPending) {
		if (!processor.isAlive()) {
			// A dead worker's leftover commands are discarded before a new thread starts, since a
			// Thread cannot be started twice.
			commands.clear();
			processor = new Thread(this);
			processor.start();
		} else if (commands.size() > 0 && cancelOnPending) {
			return false;
		}
		commands.offer(new HttpCommand(req, callback));
		return true;
	}

	public void submit(HttpRequest req, HttpRequestCallback callback) {
		submit(req, callback, false);
	}

	/**
	 * Pairs a request with its callback; a null request is the exit signal queued by dispose().
	 */
	class HttpCommand {
		private HttpRequest request;
		private HttpRequestCallback callback;
		private HttpCommand(
				HttpRequest request, 
				HttpRequestCallback callback) {
			this.request = request;
			this.callback = callback;
		}
		public HttpRequest getRequest() {
			return request;
		}
		public void setRequest(HttpRequest request) {
			this.request = request;
		}
		public HttpRequestCallback getCallback() {
			return callback;
		}
		public void setCallback(HttpRequestCallback callback) {
			this.callback = callback;
		}
	}
}
