package org.teltafen.http;

/**
 * A request: method and URI beside the message's protocol, version and headers.
 */
public class HttpRequest extends HttpMessage {

	private String method;

	private String uri;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
