/*
 * Writes HTTP request and response heads to a SocketChannel and parses request lines, status lines
 * and header blocks from an InputStream one byte at a time. Every method shares the single
 * ByteBuffer: the senders fill it with the first line, the headers, the blank line and any
 * content, then flip it and write it once; the readers collect the current token in it and flip,
 * copy and clear it at each delimiter. Calls on one instance must therefore not overlap, and a
 * token or an outgoing message larger than the buffer fails. receiveRequest and receiveResponse
 * read the first line and then the headers up to the blank line, leaving any body on the stream.
 */
package org.teltafen.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.StringTokenizer;

/**
 * Base class to be extended by HTTP clients and servers.
 */
public class HttpBase {

	/** Internal connection character set. */
	protected static final Charset CHARSET = Charset.forName("ISO8859-1");

	/** Buffer used to receive socket data. */
	protected ByteBuffer buffer = ByteBuffer.allocateDirect(1048576); // 1mb

	public HttpBase(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * Produces for example "GET /index.html HTTP/1.1" followed by CRLF, one line per header and an
	 * empty line. Too much data makes buffer.put throw BufferOverflowException.
	 */
	protected void sendRequest(SocketChannel channel, String method, String uri,
			String protocol, HttpVersion version, HttpHeaders headers)
					throws IOException {

		// Send the request line.
		((Buffer) buffer).clear();
		buffer.put(String.format("%s %s %s/%d.%d\r\n", method, uri, protocol,
				version.getMajor(), version.getMinor()).getBytes());

		// Send the headers.
		for (HttpHeaders.HttpHeader header : headers)
			buffer.put(String
					.format("%s: %s\r\n", header.getName(), header.getValue())
					.getBytes());

		// Send the end of headers.
		buffer.put("\r\n".getBytes());
		((Buffer) buffer).flip();
		channel.write(buffer);
	}

	protected void sendResponse(SocketChannel channel, String protocol,
			HttpVersion version, int code, String reason, HttpHeaders headers)
					throws IOException {
		sendResponse(channel, protocol, version, code, reason, headers, null);
	}

	/**
	 * Content is copied after the blank line, and put advances the content buffer to its limit.
	 */
	protected void sendResponse(SocketChannel channel, String protocol,
			HttpVersion version, int code, String reason, HttpHeaders headers,
			ByteBuffer content) throws IOException {

		// Send the response line.
		((Buffer) buffer).clear();
		buffer.put(String.format("%s/%d.%d %d %s\r\n", protocol,
				version.getMajor(), version.getMinor(), code, reason)
				.getBytes());

		// Send the headers.
		for (HttpHeaders.HttpHeader header : headers)
			buffer.put(String
					.format("%s: %s\r\n", header.getName(), header.getValue())
					.getBytes());

		// Send the end of headers.
		buffer.put("\r\n".getBytes());

		// Send the content if included.
		if (content != null)
			buffer.put(content);

		((Buffer) buffer).flip();
		channel.write(buffer);
	}

	protected HttpRequest receiveRequest(InputStream in) throws IOException {
		HttpRequest req = new HttpRequest();

		req.setHeaders(new HttpHeaders());

		receiveRequestLine(in, req);
		receiveHeaders(in, req.getHeaders());

		return req;
	}

	protected HttpResponse receiveResponse(InputStream in) throws IOException {
		HttpResponse res = new HttpResponse();

		res.setHeaders(new HttpHeaders());

		receiveResponseLine(in, res);
		receiveHeaders(in, res.getHeaders());

		return res;
	}

	/**
	 * Stops at the first mismatch, so on false the stream has consumed up to and including the
	 * mismatching byte; end of stream gives -1, which matches no character.
	 */
	protected boolean match(InputStream in, String string) throws IOException {
		for (int i = 0; i < string.length(); i++)
			if (in.read() != string.charAt(i))
				return false;

		return true;
	}

	/**
	 * Throws instead of overflowing, so an overlong token fails with a ProtocolException.
	 */
	private void putByte(int byte_) throws ProtocolException {
		if (!buffer.hasRemaining())
			throw new ProtocolException("Line exceeds buffer capacity.");
		buffer.put((byte) (byte_ & 0xFF));
	}

	/**
	 * The first field still null picks the stage: method up to a space, URI after skipping spaces
	 * up to a space, protocol up to '/', major version up to '.', minor version up to CRLF. "GET
	 * /a HTTP/1.1" gives GET, /a, HTTP and version 1.1.
	 */
	private void receiveRequestLine(InputStream in, HttpRequest req)
			throws IOException {
		int byte_;

		((Buffer) buffer).clear();
		while ((byte_ = in.read()) != -1) {
			if (req.getMethod() == null) {
				if (byte_ == ' ') {
					((Buffer) buffer).flip();
					byte[] method = new byte[buffer.limit()];
					buffer.get(method);
					req.setMethod(new String(method, CHARSET));
					((Buffer) buffer).clear();
				} else
					putByte(byte_);
			} else if (req.getUri() == null) {
				if (buffer.position() == 0) {
					if (byte_ != ' ')
						putByte(byte_);
				} else {
					if (byte_ == ' ') {
						((Buffer) buffer).flip();
						byte[] uri = new byte[buffer.limit()];
						buffer.get(uri);
						req.setUri(new String(uri, CHARSET));
						((Buffer) buffer).clear();
					} else
						putByte(byte_);
				}
			} else if (req.getProtocol() == null) {
				if (buffer.position() == 0) {
					if (byte_ != ' ')
						putByte(byte_);
				} else {
					if (byte_ == '/') {
						((Buffer) buffer).flip();
						byte[] protocol = new byte[buffer.limit()];
						buffer.get(protocol);
						req.setProtocol(new String(protocol, CHARSET));
						((Buffer) buffer).clear();
					} else
						putByte(byte_);
				}
			} else if (req.getVersion() == null) {
				if (byte_ == '.') {
					((Buffer) buffer).flip();
					byte[] major = new byte[buffer.limit()];
					buffer.get(major);
					// Integer.valueOf throws NumberFormatException when the digits are not a
					// number.
					req.setVersion(new HttpVersion(Integer.valueOf(new String(
							major, CHARSET)), 0));
					((Buffer) buffer).clear();
				} else
					putByte(byte_);
			} else {
				if (byte_ == '\r') {
					// A CR not followed by LF is rejected.
					if (in.read() != '\n')
						throw new ProtocolException(
								"Unexpected end of request line.");
					((Buffer) buffer).flip();
					byte[] minor = new byte[buffer.limit()];
					buffer.get(minor);
					req.getVersion().setMinor(
							Integer.valueOf(new String(minor, CHARSET)));
					((Buffer) buffer).clear();
					break;
				} else
					putByte(byte_);
			}
		}

		// The loop ending without a break means the stream ran out mid-line.
		if (byte_ == -1)
			throw new IOException("End of stream.");
	}

	/**
	 * "HTTP/1.1 404 Not Found" gives protocol HTTP, version 1.1, code 404 and reason "Not Found";
	 * "HTTP/1.0 200" gives reason "".
	 */
	private void receiveResponseLine(InputStream in, HttpResponse res)
			throws IOException {
		int byte_;

		((Buffer) buffer).clear();
		while ((byte_ = in.read()) != -1) {
			if (res.getProtocol() == null) {
				if (byte_ == '/') {
					((Buffer) buffer).flip();
					byte[] protocol = new byte[buffer.limit()];
					buffer.get(protocol);
					res.setProtocol(new String(protocol, CHARSET));
					((Buffer) buffer).clear();
				} else
					putByte(byte_);
			} else if (res.getVersion() == null) {
				if (byte_ == ' ') {
					((Buffer) buffer).flip();
					byte[] version = new byte[buffer.limit()];
					buffer.get(version);

					String string = new String(version, CHARSET);
					StringTokenizer st = new StringTokenizer(string, ".");
					// Exactly two dot-separated parts are required, so "1.1" passes and "2" is
					// rejected.
					if (st.countTokens() != 2)
						throw new ProtocolException("Invalid protocol version: "
								+ string);

					res.setVersion(new HttpVersion(Integer.valueOf(st
							.nextToken()), Integer.valueOf(st.nextToken())));
					((Buffer) buffer).clear();
				} else
					putByte(byte_);
			} else if (res.getCode() == 0) {
				// This stage runs while the code is still 0, which marks it unparsed. Spaces
				// before the code are skipped; a line end right after it leaves the reason empty.
				if (buffer.position() == 0) {
					if (byte_ != ' ')
						putByte(byte_);
				} else {
					if (byte_ == ' ' || byte_ == '\r') {
						((Buffer) buffer).flip();
						byte[] code = new byte[buffer.limit()];
						buffer.get(code);
						res.setCode(Integer.valueOf(new String(code, CHARSET)));
						((Buffer) buffer).clear();
						if (byte_ == '\r') {
							if (in.read() != '\n')
								throw new ProtocolException(
										"Unexpected end of response line.");
							res.setReason("");
							break;
						}
					} else
						putByte(byte_);
				}
			} else if (res.getReason() == null) {
				// Spaces before the reason are skipped, later spaces are kept, and only CRLF ends
				// it; a CR at the start yields an empty reason.
				if (buffer.position() == 0 && byte_ != '\r') {
					if (byte_ != ' ')
						putByte(byte_);
				} else {
					if (byte_ == '\r') {
						if (in.read() != '\n')
							throw new ProtocolException(
									"Unexpected end of response line.");
						((Buffer) buffer).flip();
						byte[] reason = new byte[buffer.limit()];
						buffer.get(reason);
						res.setReason(new String(reason, CHARSET));
						((Buffer) buffer).clear();
						break;
					} else
						putByte(byte_);
				}
			}
		}

		if (byte_ == -1)
			throw new IOException("End of stream.");
	}

	/**
	 * Each line splits at its first ':' into a name and a value, with leading spaces dropped from
	 * the value and trailing ones kept. "Content-Length: 12" sets Content-Length to 12, a repeated
	 * name keeps the later value, and an empty line ends the block.
	 */
	protected void receiveHeaders(InputStream in, HttpHeaders headers)
			throws IOException {
		int byte_;
		byte[] name = null;

		((Buffer) buffer).clear();
		while ((byte_ = in.read()) != -1) {
			if (name == null) {
				if (buffer.position() != 0) {
					if (byte_ == ':') {
						// The name is sized from the position before flip, which is the number of
						// bytes collected.
						name = new byte[buffer.position()];
						((Buffer) buffer).flip();
						buffer.get(name);
						((Buffer) buffer).clear();
					} else
						putByte(byte_);
				} else {
					if (byte_ == '\r') {
						if (in.read() != '\n')
							throw new ProtocolException(
									"Unexpected end of headers.");
						break;
					} else
						putByte(byte_);
				}
			} else {
				if (byte_ == '\r') {
					if (in.read() != '\n')
						throw new ProtocolException(
								"Unexpected end of header.");
					byte[] value = new byte[buffer.position()];
					((Buffer) buffer).flip();
					buffer.get(value);
					((Buffer) buffer).clear();
					headers.set(new String(name, CHARSET), new String(value,
							CHARSET));
					name = null;
				} else {
					if (buffer.position() == 0) {
						if (byte_ != ' ')
							putByte(byte_);
					} else {
						putByte(byte_);
					}
				}
			}
		}

		if (byte_ == -1)
			throw new IOException("End of stream.");
	}

}
