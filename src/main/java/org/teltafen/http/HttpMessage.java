/*
 * Carries an HTTP message's protocol, version, headers and body bytes as mutable fields. The
 * public constructor sets only headers and content, leaving protocol and version null; the
 * protected one leaves every field null for subclasses to fill through setters.
 */
package org.teltafen.http;

import java.nio.ByteBuffer;

/**
 * Headers and content: a part of a multipart stream, and the base of requests and responses.
 */
public class HttpMessage {

	private String protocol;

	private HttpVersion version;

	private HttpHeaders headers;

	private ByteBuffer content;

	protected HttpMessage() {
	}

	public HttpMessage(HttpHeaders headers, ByteBuffer content) {
		this.headers = headers;
		this.content = content;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public HttpVersion getVersion() {
		return version;
	}

	public void setVersion(HttpVersion version) {
		this.version = version;
	}

	public HttpHeaders getHeaders() {
		return headers;
	}

	public void setHeaders(HttpHeaders headers) {
		this.headers = headers;
	}

	public ByteBuffer getContent() {
		return content;
	}

	public void setContent(ByteBuffer content) {
		this.content = content;
	}
}
